package melbetix;

import static melbetix.TestApp.onEdt;
import static melbetix.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The session Workflow splits text handed to it into segments and sends each, in turn, to the AI service;
 * the piece after the last separator is a segment too.
 */
@Timeout(60)
class SessionSegmentsTest {

    @Test
    void eachSegmentOfTheTextIsTranslatedInTurn() {
        MainView mv = TestApp.start();
        waitFor(() -> mv.getResourceView().isReadyForChat(), 30000, "AI ready");
        Project p = mv.getSessionView().getProject();
        assertEquals(3, p.mode, "the start session listens for text");
        List<String> segments = List.of("Alpha one.", "Beta two?", "Gamma three");
        onEdt(() -> {
            p.getChatHistory().keySet().removeAll(segments); // left by an earlier run
            Workflow w = mv.getWorkflowView().getWorkflowManager().getWorkflow();
            assertTrue(w.setClipboardSource("Alpha one. Beta two?\nGamma three"));
            mv.getWorkflowView().next(0);
        });
        waitFor(() -> p.getChatHistory().keySet().containsAll(segments), 30000, "answers to the three segments");
        List<String> keys = onEdt(() -> new ArrayList<>(p.getChatHistory().keySet()));
        assertEquals(segments, keys.subList(keys.size() - 3, keys.size()), "sent one by one, in order");
        assertTrue(onEdt(() -> mv.getTargetPane().getText()).contains("Gamma three"));
    }
}
