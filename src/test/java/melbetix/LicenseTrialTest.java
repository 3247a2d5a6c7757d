/*
 * Exercises the trial limits through the toolbar. Before each test the token count and elapsed
 * days are zeroed, the expiry marker file is deleted, AI service 1 is selected and the test waits
 * until it is idle. A test then sets a counter at or past its limit and presses Translate or AI
 * Chat. Counters, uuid and the AI service are restored after each test and the marker is deleted
 * again, so a marker one test creates does not block the next.
 */
package melbetix;

import static melbetix.LicenseActivationTest.click;
import static melbetix.LicenseActivationTest.dialog;
import static melbetix.TestApp.findAll;
import static melbetix.TestApp.onEdt;
import static melbetix.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextPane;
import melbetix.ai.AIService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The trial gate: without a licence, past 14 days or 50,000 AI tokens, Translate and Chat show the trial
 * dialog and send nothing to the AI stand-in; the expiry marker keeps it closed; ProZ.com sign-in does not open it.
 */
@Timeout(60)
class LicenseTrialTest {

    static MainView mv;
    static JTextPane input, output;
    /**
     * The tests expect this file in the user's home to appear once the trial has ended, and to
     * keep the gate closed even after the counters are reset.
     */
    static final File MARKER = new File(System.getProperty("user.home"), ".pst_2");
    private int tokens, days;
    private String uuid;

    @BeforeAll
    static void startApp() {
        mv = TestApp.start();
        input = onEdt(() -> mv.getSourcePane());
        output = onEdt(() -> mv.getTargetPane());
    }

    @BeforeEach
    void ready() {
        TestApp.closeDialogs();
        // A marker left by an earlier test or run would block every prompt, so it is deleted
        // first.
        ResourceView.deleteTrialExpirationFile();
        tokens = AppPreferences.countAITokens;
        days = AppPreferences.trialDaysElapsed;
        uuid = AppPreferences.uuid;
        AppPreferences.countAITokens = 0;
        AppPreferences.trialDaysElapsed = 0;
        onEdt(() -> mv.getResourceView().setAIService(1));
        // Waiting for idle keeps a connection started by setAIService from being mistaken for one
        // the test caused.
        waitFor(() -> !ai().connectionInProgress(), 30000, "AI idle");
        onEdt(() -> {
            mv.getSourceView().showShortcuts(false);
            output.setText("");
        });
    }

    @AfterEach
    void restore() {
        TestApp.closeDialogs();
        ResourceView.deleteTrialExpirationFile();
        AppPreferences.countAITokens = tokens;
        AppPreferences.trialDaysElapsed = days;
        AppPreferences.uuid = uuid;
        onEdt(() -> mv.getResourceView().setAIService(AppPreferences.aiService));
    }

    static AIService ai() {
        return mv.getResourceView().getAIService();
    }

    /** Presses the toolbar button with the text in the Input pane; expects the trial dialog and nothing sent. */
    static JDialog pressBlocked(String button, String text) {
        onEdt(() -> input.setText(text));
        click(mv.getContentPane(), button);
        JDialog d = dialog(null, "License activation");
        // Only buttons with non-empty text are listed, and they must be exactly these four in this
        // order.
        List<String> options = onEdt(() -> findAll(d, AbstractButton.class, b -> b.getText() != null && !b.getText().isEmpty()).stream().map(AbstractButton::getText).toList());
        assertEquals(List.of("Sign in to ProZ.com", "Join or Upgrade", "Purchase license", "Close"), options);
        assertFalse(onEdt(() -> ai().connectionInProgress()));
        // getSource is compared with the text, so a prompt that reached the service is caught even
        // if no reply came.
        assertNotEquals(text, onEdt(() -> ai().getSource()), "prompt reached the AI service");
        assertEquals(text, onEdt(() -> input.getText()), "Input pane kept");
        assertFalse(onEdt(() -> output.getText()).contains("reply to: " + text), "answer arrived");
        return d;
    }

    @Test
    void after14DaysTranslateIsBlockedAndTheMarkerKeepsItBlocked() {
        // 15 days is one past the limit; atTheLimitsThePromptIsStillSent shows that 14 still
        // passes.
        AppPreferences.trialDaysElapsed = 15;
        click(pressBlocked("Translate", "Trial day fifteen"), "Close");
        // Closing the dialog must be followed by the marker file appearing within 10 seconds.
        waitFor(MARKER::exists, 10000, "trial expiry marker");
        AppPreferences.trialDaysElapsed = 0;   // e.g. preferences reset: the marker file still ends the trial
        pressBlocked("Translate", "After a reset");
    }

    @Test
    void after50000TokensChatIsBlockedAndAProzSignInDoesNotUnlock() {
        // 50001 tokens is one past the 50,000 limit. Signing in from the trial dialog must then
        // neither give a licence nor remove the marker, so the next chat is blocked again.
        AppPreferences.countAITokens = 50001;
        JDialog d = pressBlocked("AI Chat", "Too many tokens");
        LicenseProzTest.signIn(() -> click(d, "Sign in to ProZ.com"));
        assertFalse(AppPreferences.hasActiveLicense());
        assertTrue(MARKER.exists());
        pressBlocked("AI Chat", "Signed in basic");
    }

    @Test
    void atTheLimitsThePromptIsStillSent() {
        // Exactly 50,000 tokens and 14 days are still inside the trial: the prompt is sent and
        // answered, and no marker is written.
        AppPreferences.countAITokens = 50000;
        AppPreferences.trialDaysElapsed = 14;
        onEdt(() -> input.setText("Last trial prompt"));
        click(mv.getContentPane(), "Translate");
        waitFor(() -> output.getText().contains("reply to:") && output.getText().contains("Last trial prompt"), 30000, "answer");
        assertFalse(MARKER.exists());
    }
}
