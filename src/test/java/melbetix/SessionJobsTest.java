/*
 * Exercises the Input and Output panes of the running program in a fixed order. Keys are simulated
 * by calling the Input pane's key listeners and input-map actions directly on the EDT, buttons are
 * clicked by their text, and each AI reply is awaited by polling the Output text. All tests share
 * one program instance and its session Project. Before each test, dialogs are closed, the test
 * waits until the resource view is ready for chat, and both panes are emptied. The order matters:
 * test 9 leaves auto-suggestion off, and test 13 relies on that.
 */
package melbetix;

import static melbetix.TestApp.find;
import static melbetix.TestApp.onEdt;
import static melbetix.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * The AI session jobs of the Input and Output panes, run in the started program against the AI stand-in.
 */
@Timeout(60)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SessionJobsTest {

    static MainView mv;
    static JTextPane input;
    static JTextPane output;

    @BeforeAll
    static void startApp() {
        mv = TestApp.start();
        input = onEdt(() -> mv.getSourcePane());
        output = onEdt(() -> mv.getTargetPane());
    }

    @BeforeEach
    void clearPanes() {
        TestApp.closeDialogs();
        waitFor(() -> mv.getResourceView().isReadyForChat(), 30000, "AI ready");
        onEdt(() -> {
            mv.getSourceView().showShortcuts(false); // what focusing the Input pane does
            input.setText("");
            output.setText("");
        });
    }

    static void press(int key, int modifiers) {
        onEdt(() -> {
            // Each listener gets the event until one consumes it. Focus and the input map are
            // bypassed, so only listeners attached to the pane react.
            KeyEvent e = new KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, key, KeyEvent.CHAR_UNDEFINED);
            for (KeyListener l : input.getKeyListeners()) {
                if (!e.isConsumed()) {
                    l.keyPressed(e);
                }
            }
        });
    }

    static void type(String s) {
        onEdt(() -> {
            for (char c : s.toCharArray()) {
                // Each character goes to every listener as KEY_TYPED, regardless of consumption,
                // and is then inserted at the caret with replaceSelection, because calling
                // listeners directly does not edit the document.
                KeyEvent e = new KeyEvent(input, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c);
                for (KeyListener l : input.getKeyListeners()) {
                    l.keyTyped(e);
                }
                input.replaceSelection(Character.toString(c));
            }
        });
    }

    static void binding(KeyStroke ks) {
        onEdt(() -> {
            // Runs the action bound to the keystroke in the pane's input map; if the keystroke has
            // no action, the test fails with an exception.
            Object name = input.getInputMap().get(ks);
            Action a = input.getActionMap().get(name);
            a.actionPerformed(new ActionEvent(input, ActionEvent.ACTION_PERFORMED, ""));
        });
    }

    static void click(String text) {
        onEdt(() -> {
            // Unlike LicenseActivationTest.click, the click runs synchronously on the EDT, so a
            // button that opened a modal dialog would block this call.
            AbstractButton b = find(mv.getContentPane(), AbstractButton.class, x -> text.equals(x.getText()));
            assertNotNull(b, text);
            b.doClick();
        });
    }

    static String out() {
        return onEdt(() -> output.getText());
    }

    /** Chats with Enter and waits until the answer is in the chat history (same EDT step as the prompt history). */
    static void chat(String prompt) {
        onEdt(() -> {
            // The removal ensures the wait below is satisfied only by this run's answer.
            mv.getSessionView().getProject().getChatHistory().remove(prompt); // left by an earlier run
            input.setText(prompt);
        });
        // Plain Enter sends a chat; Ctrl+Enter, in test 1, translates instead.
        press(KeyEvent.VK_ENTER, 0);
        waitFor(() -> mv.getSessionView().getProject().getChatHistory().containsKey(prompt), 30000, "answer to " + prompt);
    }

    static void waitForOutput(String part) {
        waitFor(() -> output.getText().contains(part), 30000, "output with " + part);
    }

    @Test
    @Order(1)
    void ctrlEnterTranslatesTheInputIntoOutputAndClipboard() {
        onEdt(() -> input.setText("Good morning"));
        press(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK);
        waitForOutput("reply to:");
        assertTrue(out().contains("Good morning"), out());
        // Polls until the trimmed Output equals the trimmed clipboard text, with a null clipboard
        // counting as empty.
        waitFor(() -> out().trim().equals(TestApp.clipboardText() == null ? "" : TestApp.clipboardText().trim()), 10000,
                "answer on the clipboard");
        assertEquals("Good morning", onEdt(() -> input.getText()), "translation keeps the Input text");
    }

    @Test
    @Order(2)
    void translateButtonTranslatesTheInput() {
        onEdt(() -> input.setText("See you later"));
        click("Translate");
        // The reply is expected to contain the prompt, so waiting for the prompt text in Output is
        // enough.
        waitForOutput("See you later");
    }

    @Test
    @Order(3)
    void enterChatsAndTheChatButtonShowsTheHistory() {
        chat("What is XLIFF?");
        waitForOutput("What is XLIFF?");
        assertEquals("", onEdt(() -> input.getText()), "chat empties the Input pane");
        // The answer is taken from the chat history. AI Chat must then show both question and
        // answer in the emptied Output.
        String answer = mv.getSessionView().getProject().getChatHistory().get("What is XLIFF?");
        onEdt(() -> output.setText(""));
        click("AI Chat");
        String shown = out();
        assertTrue(shown.contains("What is XLIFF?") && shown.contains(answer), shown);
    }

    @Test
    @Order(4)
    void regenerateAsksAgain() {
        chat("Tell me a colour");
        waitForOutput("Tell me a colour");
        // Output is emptied first, so the prompt appearing again proves that Regenerate produced a
        // new reply.
        onEdt(() -> output.setText(""));
        click("Regenerate");
        waitForOutput("Tell me a colour");
    }

    @Test
    @Order(5)
    void shiftUpAndDownBringBackEarlierPrompts() {
        chat("first question");
        chat("second question");
        // Shift+Up steps from the newest prompt to older ones and Shift+Down steps back; one step
        // past the newest leaves the pane empty.
        press(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK);
        assertEquals("second question", onEdt(() -> input.getText()));
        press(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK);
        assertEquals("first question", onEdt(() -> input.getText()));
        press(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK);
        assertEquals("second question", onEdt(() -> input.getText()));
        press(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK);
        assertEquals("", onEdt(() -> input.getText()), "past the newest prompt the pane is empty");
    }

    @Test
    @Order(6)
    void swapExchangesThePairAndSendsTheOutputBack() {
        Object sl = onEdt(() -> Options.comboSL.getSelectedItem());
        Object tl = onEdt(() -> Options.comboTL.getSelectedItem());
        // The languages must differ for the swap to be visible. The swap button exchanges the
        // combo boxes, moves Output into Input and translates it at once.
        assertNotEquals(sl, tl);
        onEdt(() -> output.setText("Buenos dias"));
        click("\u21c4");
        assertEquals(tl, onEdt(() -> Options.comboSL.getSelectedItem()));
        assertEquals(sl, onEdt(() -> Options.comboTL.getSelectedItem()));
        assertEquals("Buenos dias", onEdt(() -> input.getText()));
        waitForOutput("reply to:");
        assertTrue(out().contains("Buenos dias"), out());
        String back = out();
        click("\u21c4");
        assertEquals(sl, onEdt(() -> Options.comboSL.getSelectedItem()));
        // Swapping back must bring a new reply, so the wait also requires Output to differ from
        // the first one.
        waitFor(() -> output.getText().contains("reply to:") && !output.getText().equals(back), 30000, "answer after swapping back");
    }

    @Test
    @Order(7)
    void newSessionClearsThePanes() {
        onEdt(() -> {
            input.setText("some source");
            output.setText("some target");
            // The item is found by its component name rather than its text.
            AbstractButton item = find(mv.getSessionView().getMenu(), AbstractButton.class,
                    x -> "MenuProjectNewProject".equals(x.getName()));
            item.doClick();
        });
        // Both panes are expected to be empty right after the click, with no wait.
        assertEquals("", onEdt(() -> input.getText()));
        assertEquals("", out());
    }

    @Test
    @Order(8)
    void undoAndRedoInTheInputPane() {
        // Typing "one two" is expected to give one undo step per word: undo leaves "one" and then
        // "", and redo reverses those steps.
        type("one two");
        KeyStroke undo = KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
        KeyStroke redo = KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK);
        binding(undo);
        assertEquals("one", onEdt(() -> input.getText()), "a word is one undo step");
        binding(undo);
        assertEquals("", onEdt(() -> input.getText()));
        binding(redo);
        assertEquals("one", onEdt(() -> input.getText()));
        binding(redo);
        assertEquals("one two", onEdt(() -> input.getText()));
    }

    @Test
    @Order(9)
    void promptAutoSuggestionOffersTheShortPrompts() {
        onEdt(() -> {
            // The item is matched by case-insensitive text and switched on only if it is off, so
            // the test works from either state.
            AbstractButton box = find(mv.getSessionView().getMenu(), AbstractButton.class,
                    x -> x.getText() != null && x.getText().toUpperCase().contains("AUTO-SUGGESTION"));
            if (!box.isSelected()) {
                box.doClick();
            }
        });
        Prompter prompter = onEdt(() -> mv.getSourceView().getPrompter());
        assertNotNull(prompter);
        String title = Options.getShortPrompts()[0];
        // The first two letters of the first short prompt must open the popup; Enter then replaces
        // them with AppPreferences.chatGPTPromptM1 and closes the popup.
        type(title.substring(0, 2));
        waitFor(prompter::isPopUpVisible, 5000, "suggestion popup");
        press(KeyEvent.VK_ENTER, 0);
        assertFalse(onEdt(prompter::isPopUpVisible));
        assertEquals(AppPreferences.chatGPTPromptM1, onEdt(() -> input.getText()), "Enter takes the suggested prompt");
        // No short prompt begins with "zq", so the popup must stay hidden.
        type(" zq");
        assertFalse(onEdt(prompter::isPopUpVisible), "no popup for words no prompt begins");
        // Switching the option off is expected to drop the Prompter, so getPrompter returns null
        // and later typing gets no suggestions.
        onEdt(() -> find(mv.getSessionView().getMenu(), AbstractButton.class,
                x -> x.getText() != null && x.getText().toUpperCase().contains("AUTO-SUGGESTION")).doClick());
        assertEquals(null, onEdt(() -> mv.getSourceView().getPrompter()));
    }

    @Test
    @Order(10)
    void historiesAreStoredOnExitAndLoadedAtTheNextStart() {
        chat("remember this prompt");
        Project old = mv.getSessionView().getProject();
        // what MainView.exitApplication does, then MainClass's start of a session
        onEdt(() -> {
            // Both stores and the new session run in one EDT step. The new Project must be a
            // different object with equal chat history, and Shift+Up must bring back the prompt
            // from the stored prompt history.
            old.storeChatHistory();
            old.storePromptHistory();
            mv.getSessionView().startSession();
            mv.getSessionView().getProject().loadChatHistory();
        });
        Project p = mv.getSessionView().getProject();
        assertNotEquals(old, p);
        assertEquals(old.getChatHistory(), p.getChatHistory());
        onEdt(() -> input.setText(""));
        press(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK);
        assertEquals("remember this prompt", onEdt(() -> input.getText()));
    }

    @Test
    @Order(11)
    void aGrabbedTextTakesThePlaceOfTheOutputSelection() {
        onEdt(() -> {
            output.setText("Hello world");
            // Offsets 6 to 11 select "world" in "Hello world"; grabSelection puts "there" in its
            // place, giving "Hello there".
            output.select(6, 11);
            mv.getTargetView().grabSelection("there");
        });
        assertEquals("Hello there", out());
    }

    @Test
    @Order(12)
    void theGridSplitAndProjectMessagesWork() {
        onEdt(() -> {
            // Turning the split grid on and off must not throw; the project message is HTML, and
            // the pane's text must contain its words.
            mv.getSessionView().setSplitGrid(true);
            mv.getSessionView().setSplitGrid(false);
            mv.getSessionView().showProjectMessage("<p>No units yet</p>");
        });
        assertTrue(onEdt(() -> mv.getSessionView().getProjectPane().getText()).contains("No units yet"));
    }

    @Test
    @Order(13)
    void aSuggestionTakesThePlaceOfItsWordAfterTheCaretMoved() {
        AbstractButton box = onEdt(() -> find(mv.getSessionView().getMenu(), AbstractButton.class,
                x -> x.getText() != null && x.getText().toUpperCase().contains("AUTO-SUGGESTION")));
        // Test 9 left auto-suggestion off, so this click turns it on, and the click at the end
        // turns it off again.
        onEdt(() -> box.doClick());
        Prompter prompter = onEdt(() -> mv.getSourceView().getPrompter());
        type(Options.getShortPrompts()[0].substring(0, 2));
        waitFor(prompter::isPopUpVisible, 5000, "suggestion popup");
        // Enter must still replace the two typed letters with the full prompt after the caret has
        // moved to 0.
        onEdt(() -> input.setCaretPosition(0)); // Home
        press(KeyEvent.VK_ENTER, 0);
        assertEquals(AppPreferences.chatGPTPromptM1, onEdt(() -> input.getText()), "the typed word is replaced");
        onEdt(() -> box.doClick());
    }
}
