package melbetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.TimeUnit;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Translate, chat and regenerate through each AI service (issue 6), answered by the servers' stand-in
 * (melbetix.stub.AIServerStub), whose replies name the model and what it was sent ("[model] reply to: <text>",
 * DeepL "[EN>ES] <text>"). The static helpers serve the other AIService tests too.
 */
@Timeout(value = 90, unit = TimeUnit.SECONDS)
class AIServiceChatTest {

    /**
     * Static and package-visible so the shared helpers below work from other test classes;
     * AIServiceSettingsTest sets it to its own window before calling them.
     */
    static MainView view;

    @BeforeAll
    static void startApp() {
        view = TestApp.start();
    }

    @AfterEach
    void cleanUp() {
        TestApp.closeDialogs();
    }

    @AfterAll
    static void backToChatGPT() {
        // Leaves ChatGPT selected so test classes run after this one start from that service.
        use("ChatGPT");
    }

    // Translate: the Input pane's text goes with the main prompt; the answer fills the Output pane, goes to the
    // clipboard and into the project's chat history under the source text.
    @ParameterizedTest
    @CsvSource({"ChatGPT, '[gpt-', 'Translate the following text from English to Spanish: '",
        "Claude, '[claude-haiku-4-5-20251001] reply to: ', ''", "DeepL, '[EN>ES] ', ''"})
    void translateAnswersInOutputClipboardAndHistory(String service, String head, String prompt) {
        use(service);
        String source = "The " + service + " cat sleeps.";
        String answer = translate(source);
        // Only ChatGPT gets the translate prompt in its message. Claude and DeepL get the bare
        // text, so their prompt column is empty and only the source after the head is checked.
        assertTrue(answer.startsWith(head) && answer.contains(prompt + source), answer);
        assertEquals(answer, TestApp.clipboardText());
        // The chat history is keyed by the source text, not by the prompt sent.
        assertEquals(answer, TestApp.onEdt(() -> view.getSessionView().getProject().getChatHistory().get(source)));
    }

    // Regenerate after a translation sends the Output pane's text again (with the rephrase prompt) and shows
    // the new answer in its place.
    @ParameterizedTest
    @ValueSource(strings = {"ChatGPT", "Claude", "DeepL"})
    void regenerateAnswersTheOutputAgain(String service) {
        use(service);
        String first = translate("Regenerate the " + service + " dog.");
        click("Regenerate");
        String second = answer();
        // The reply echoes the text it was sent, so a regenerated answer contains the first one,
        // e.g. "[EN>ES] [EN>ES] Regenerate the DeepL dog.".
        assertTrue(!second.equals(first) && second.contains(first), second);
        assertEquals(second, TestApp.clipboardText());
    }

    // AI Chat: the question shows as the user's line, the answer follows it; the next question goes with the
    // earlier exchange. DeepL cannot chat: it translates the question.
    @ParameterizedTest
    @CsvSource({"ChatGPT, 'reply to: What about birds? (after ', 'earlier messages)'",
        "Claude, 'reply to: What about birds? (after ', 'earlier messages)'", "DeepL, '[EN>ES] What about birds?', ''"})
    void chatSendsTheEarlierExchangeWithTheNextQuestion(String service, String answer, String tail) {
        use(service);
        chat("What about cats?");
        assertTrue(answer().contains("What about cats?"));
        chat("What about birds?");
        String out = answer();
        // Keeps the block after the last blank line. If there is none, lastIndexOf gives -1, +1
        // gives 0, and the whole text is kept; trim drops the newline the +1 leaves in front.
        String last = out.substring(out.lastIndexOf("\n\n") + 1).trim();
        // DeepL's tail is empty, and every string ends with "", so for DeepL only the translated
        // question is checked.
        assertTrue(last.contains(answer) && last.endsWith(tail), out);
        assertEquals(last, TestApp.onEdt(() -> view.getSessionView().getProject().getChatHistory()
                .get("What about birds?")));
    }

    // A key the server refuses (401) ends in the service's own error message, an empty Output pane and clipboard.
    @ParameterizedTest
    @CsvSource({"ChatGPT, 'Server returned HTTP response code: 401'",
        "Claude, 'There’s an issue with your API key. Please switch to ChatGPT or Gemini AI service.'",
        "DeepL, 'There’s an issue with your API key. Please switch to another AI service.'"})
    void refusedKeyShowsTheServiceMessage(String service, String message) {
        use(service);
        // All three keys are set because the blank key must reach whichever service is selected;
        // the finally block restores the key the other tests use.
        AppPreferences.chatGPTAPIKey = AppPreferences.claudeAPIKey = AppPreferences.deepLAPIKey = " ";
        try {
            TestApp.onEdt(() -> {
                view.getSourceView().showShortcuts(false);
                view.getSourcePane().setText("Refused " + service);
            });
            // If the click shows a modal message, running it through onEdt would not return until
            // the message closed, so the click is queued and the test thread waits for the dialog.
            SwingUtilities.invokeLater(() -> find(view, AbstractButton.class, "Translate").doClick());
            assertTrue(message(message).contains(message));
            closeMessage("OK");
            assertEquals("", TestApp.onEdt(() -> view.getTargetPane().getText()));
            assertEquals("", TestApp.clipboardText());
        } finally {
            AppPreferences.chatGPTAPIKey = AppPreferences.claudeAPIKey = AppPreferences.deepLAPIKey = "test-key";
        }
    }

    // Switching service with the radio buttons sends the pending prompt to the new one; Gemini refuses a trial
    // user before sending anything, and the last answer stays.
    @Test
    void switchingServiceResendsThePendingPrompt() {
        use("ChatGPT");
        String source = "Switch the horse.";
        translate(source);
        // Radio button labels end with a space; find matches the whole text.
        click("Claude ");
        String claude = answer();
        assertTrue(claude.startsWith("[claude-") && claude.contains(source), claude);
        click("DeepL ");
        String deepL = answer();
        assertEquals("[EN>ES] " + source, deepL);
        // Queued for the same reason as the Translate click above: the refusal is a message
        // dialog.
        SwingUtilities.invokeLater(() -> find(view, AbstractButton.class, "Gemini ").doClick());
        message("Gemini AI is not available in the trial version of Melbetix.");
        closeMessage("Close");
        assertEquals(deepL, TestApp.onEdt(() -> view.getTargetPane().getText()));
    }

    // ---- helpers shared by the AIService tests ----

    /** Selects the service's radio button (re-sending a pending prompt) and waits until it is idle. */
    static void use(String service) {
        TestApp.onEdt(() -> {
            AbstractButton b = find(view, AbstractButton.class, service + " ");
            // A click on the already selected button would still fire its action and send the
            // pending prompt again.
            if (!b.isSelected()) {
                b.doClick();
            }
        });
        // Waits on the test thread; the service needs the event thread free to finish.
        idle();
    }

    static void idle() {
        // Both must hold. Because a request changes the label at once (see click), a wait started
        // right after a click does not pass before the request has begun.
        TestApp.waitFor(() -> MainView.listenMessage.equals(view.getButtonPauseStateLabel().getText())
                && !view.getResourceView().getAIService().connectionInProgress(), 20000, "the AI service to be idle");
    }

    /** Types the text in the Input pane, presses Translate and returns the answer shown in the Output pane. */
    static String translate(String source) {
        TestApp.onEdt(() -> {
            view.getSourceView().showShortcuts(false);
            view.getSourcePane().setText(source);
        });
        click("Translate");
        return answer();
    }

    static void chat(String question) {
        TestApp.onEdt(() -> {
            view.getSourceView().showShortcuts(false);
            view.getSourcePane().setText(question);
        });
        // Returns without waiting; callers read the result through answer().
        click("AI Chat");
    }

    /** The Output pane's text once the request started by the last click has ended. */
    static String answer() {
        idle();
        return TestApp.onEdt(() -> view.getTargetPane().getText());
    }

    /** Clicks a button of the main window (a request it starts shows "Waiting for AI response" at once). */
    static void click(String text) {
        TestApp.onEdt(() -> find(view, AbstractButton.class, text).doClick());
    }

    /** The first component of the type whose text (for buttons) is the given one, menus excluded. */
    static <T extends Component> T find(Container c, Class<T> type, String text) {
        // A null text matches any component of the type. JMenuItem is an AbstractButton, so menu
        // items are excluded to keep a menu entry from matching a button's text.
        return TestApp.find(c, type, x -> !(x instanceof JMenuItem)
                && (text == null || x instanceof AbstractButton b && text.equals(b.getText())));
    }

    /** Waits for a message dialog whose text contains the given part and returns its text. */
    static String message(String part) {
        // One-element array because the lambda cannot assign a local variable.
        String[] text = new String[1];
        TestApp.waitFor(() -> {
            for (JDialog d : TestApp.dialogs()) {
                JOptionPane p = find(d, JOptionPane.class, null);
                if (p != null && String.valueOf(p.getMessage()).contains(part)) {
                    // getMessage returns an Object; String.valueOf also turns a null message into
                    // "null" instead of throwing.
                    text[0] = String.valueOf(p.getMessage());
                    return true;
                }
            }
            return false;
        }, 20000, "a message with \"" + part + "\"");
        return text[0];
    }

    /** Presses the button of the showing message dialog. */
    static void closeMessage(String button) {
        // Only the first dialog holding a JOptionPane is closed; if none is showing, this returns
        // at once.
        for (JDialog d : TestApp.dialogs()) {
            if (find(d, JOptionPane.class, null) != null) {
                AbstractButton b = TestApp.onEdt(() -> find(d, AbstractButton.class, button));
                // Queued so the test thread can wait below for the dialog to close, rather than
                // blocking inside a modal event loop.
                SwingUtilities.invokeLater(b::doClick);
                TestApp.waitFor(() -> !d.isShowing(), 5000, "the message to close");
                return;
            }
        }
    }
}
