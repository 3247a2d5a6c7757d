/*
 * Checks the chat and prompt histories that a Project writes to files and reads back, with a fresh
 * Project taking the place of a restart. The first test covers order, the replacement of a
 * repeated question, the dropping of blank and repeated prompts, and text that needs escaping or
 * is not ASCII. The second test covers missing and unparsable files, which must give empty
 * histories and still allow a new store.
 */
package melbetix;

import static melbetix.TestApp.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The chat and prompt history store: what is written at exit comes back at the next start.
 */
@Timeout(60)
class SessionHistoryTest {

    @Test
    void chatAndPromptHistoryRoundTrip() {
        MainView mv = TestApp.start();
        Project p = new Project(mv, null);
        // Newline, quote, backslash, braces, non-ASCII letters and HTML entities, so the round
        // trip must survive JSON escaping and character encoding.
        String tricky = "Line one\n\"quoted\" \\ {json} \u00e9\u4e2d <b>&amp;</b>";
        p.addToChatHistory("q1", "a1");
        p.addToChatHistory(tricky, "answer\twith tab");
        // Asking "q1" again replaces its answer and makes it newest, so the keys come back as
        // tricky, then "q1".
        p.addToChatHistory("q1", "a1 again"); // asked again: newest, new answer
        p.addToPromptHistory("old prompt");
        p.addToPromptHistory(tricky);
        // After the blank and the repeat, two prompts are expected: "old prompt" as newest and
        // tricky as oldest.
        p.addToPromptHistory("  ");
        p.addToPromptHistory("old prompt");
        p.storeChatHistory();
        p.storePromptHistory();

        Project q = new Project(mv, null);
        q.loadChatHistory();
        assertEquals(List.of(tricky, "q1"), new ArrayList<>(q.getChatHistory().keySet()));
        assertEquals("a1 again", q.getChatHistory().get("q1"));
        assertEquals("answer\twith tab", q.getChatHistory().get(tricky));
        // setPreviousPrompt writes into the Input pane, so it runs on the EDT. It returns true
        // while it has a prompt to show, and it stays on the oldest one.
        onEdt(() -> {
            assertTrue(q.setPreviousPrompt());
            assertEquals("old prompt", mv.getSourcePane().getText(), "newest first; repeats and blanks not kept");
            assertTrue(q.setPreviousPrompt());
            assertEquals(tricky, mv.getSourcePane().getText());
            assertTrue(q.setPreviousPrompt());
            assertEquals(tricky, mv.getSourcePane().getText(), "stays at the oldest");
            // Empties the pane, which the shared program instance keeps for the next test.
            mv.getSourcePane().setText("");
        });
    }

    @Test
    void missingOrDamagedStoreGivesEmptyHistories() throws Exception {
        MainView mv = TestApp.start();
        File chat = Project.getChatHistoryFile();
        File prompts = Project.getPromptHistoryFile();
        try {
            // delete just returns false when a file is absent.
            chat.delete();
            prompts.delete();
            Project p = new Project(mv, null);
            p.loadChatHistory();
            assertTrue(p.getChatHistory().isEmpty());
            // With no stored prompts setPreviousPrompt returns false.
            assertFalse(onEdt(p::setPreviousPrompt), "Shift+Up is left to the pane when there is no history");

            chat.getParentFile().mkdirs();
            // Both files get truncated JSON. Loading must not throw and must give an empty chat
            // history, and a later store must replace the damaged chat file.
            Files.writeString(chat.toPath(), "{not json");
            Files.writeString(prompts.toPath(), "[\"ok\"");
            Project d = new Project(mv, null);
            d.loadChatHistory();
            assertTrue(d.getChatHistory().isEmpty());
            d.addToChatHistory("after", "damage");
            d.storeChatHistory();
            Project e = new Project(mv, null);
            e.loadChatHistory();
            assertEquals("damage", e.getChatHistory().get("after"));
        } finally {
            // Deleted in finally so damaged content never reaches other tests.
            chat.delete();
            prompts.delete();
        }
    }
}
