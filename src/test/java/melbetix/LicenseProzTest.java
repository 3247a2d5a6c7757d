/*
 * Signs in through the ProZ.com login frame and checks that the account is basic and the trial
 * stays. It also checks that the "gpt-4 via ProZ.com API" model answers through that connection,
 * and that a later answer is written as a JSON line to a usage log in the user's home. The program
 * is started once for the class. The model and uuid preferences are saved first, then restored
 * after all tests together with the preferred AI service. signIn is static so the trial tests can
 * reuse it from the trial dialog's sign-in button.
 */
package melbetix;

import static melbetix.LicenseActivationTest.click;
import static melbetix.LicenseActivationTest.menuItem;
import static melbetix.LicenseActivationTest.message;
import static melbetix.LicenseActivationTest.window;
import static melbetix.TestApp.onEdt;
import static melbetix.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import melbetix.web.Proz;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Help > Sign in to ProZ.com: the login frame signs in a basic account (the trial stays), the
 * "gpt-4 via ProZ.com API" model goes through ProZ.com, and AI answers are logged to ProZ.com.
 */
@Timeout(60)
class LicenseProzTest {

    static MainView mv;
    static String model, uuid;

    @BeforeAll
    static void startApp() {
        mv = TestApp.start();
        model = AppPreferences.chatGPTModel;
        uuid = AppPreferences.uuid;
    }

    @AfterAll
    static void restore() {
        TestApp.closeDialogs();
        AppPreferences.chatGPTModel = model;
        AppPreferences.uuid = uuid;
        onEdt(() -> mv.getResourceView().setAIService(AppPreferences.aiService));
    }

    /** Signs in through the ProZ.com login frame the given action opens. */
    static void signIn(Runnable open) {
        // The action runs on the calling thread. A direct doClick on the EDT does not block here,
        // because the login window is a frame, not a modal dialog.
        open.run();
        waitFor(() -> window("ProZ.com - Authorization") != null, 15000, "ProZ.com login frame");
        JFrame frame = onEdt(() -> (JFrame) window("ProZ.com - Authorization"));
        onEdt(() -> {
            // Only editable fields are filled, the first with the user name and the second with
            // the password, in the order findAll returns them.
            List<JTextField> f = TestApp.findAll(frame, JTextField.class, x -> x.isEditable());
            f.get(0).setText("Anna Translator");
            f.get(1).setText("pw");
        });
        click(frame, "Sign in");
        // After Sign in, a dialog titled "Message" must report a basic account, and the login
        // frame must be gone once TestApp.closeDialogs has run.
        String info = message("Message");
        assertTrue(info.contains("basic account"), info);
        TestApp.closeDialogs();
        assertFalse(onEdt(() -> frame.isShowing()));
    }

    @Test
    void signInGivesABasicAccountAndTheProzModelGoesThroughProz() throws Exception {
        signIn(() -> onEdt(() -> menuItem("Sign in to ProZ.com").doClick()));
        Proz proz = mv.getResourceView().getProzService();
        assertTrue(proz.isConnected());
        assertFalse(Proz.benefitMelbetix);
        assertFalse(AppPreferences.hasActiveLicense());
        // 36 characters is the length of a hyphenated UUID string; the sign-in is expected to have
        // stored one.
        assertEquals(36, AppPreferences.uuid.length(), "kept so the next start reconnects");

        JTextPane input = onEdt(() -> mv.getSourcePane());
        JTextPane output = onEdt(() -> mv.getTargetPane());
        // Waits until an AI service exists and no connection is in progress, so the service switch
        // below does not overlap a running connection.
        waitFor(() -> mv.getResourceView().getAIService() != null && !mv.getResourceView().getAIService().connectionInProgress(),
                30000, "AI idle");
        onEdt(() -> {
            // Service 1 plus the ProZ.com model name; the "[gpt-4]" prefix expected in the reply
            // shows which model was asked.
            mv.getResourceView().setAIService(1);
            AppPreferences.chatGPTModel = "gpt-4 via ProZ.com API";
            mv.getSourceView().showShortcuts(false);
            input.setText("Hello via ProZ");
            output.setText("");
        });
        click(mv.getContentPane(), "Translate");
        waitFor(() -> output.getText().contains("reply to:"), 30000, "answer through ProZ.com");
        assertTrue(onEdt(() -> output.getText()).contains("[gpt-4] reply to:"), onEdt(() -> output.getText()));

        // with ProZ.com signed in, each answer is logged there
        File log = new File(System.getProperty("user.home"), ".melbetix_proz_usage.log");
        // Switches to an ordinary model while still signed in; this answer is the one expected in
        // the usage log.
        onEdt(() -> {
            AppPreferences.chatGPTModel = "gpt-4o-mini";
            input.setText("Log this answer");
            output.setText("");
        });
        click(mv.getContentPane(), "Translate");
        waitFor(() -> output.getText().contains("Log this answer"), 30000, "answer");
        String answer = onEdt(() -> output.getText()).trim();
        // The record may be written after the answer appears, so the log is polled for up to 10
        // seconds.
        waitFor(() -> log.exists() && record(log, "Log this answer") != null, 10000, "usage record");
        JSONObject r = record(log, "Log this answer");
        // The logged content must equal the trimmed Output text, and total_tokens, stored as a
        // string, must parse to a positive number.
        assertEquals(answer, r.getString("content"));
        assertTrue(Integer.parseInt(r.getString("total_tokens")) > 0, r.toString());
    }

    /**
     * Returns the first JSON line whose text_source contains the source text, or null when none
     * matches. Any read or parse error, including a partly written last line, also gives null, so
     * waitFor simply tries again.
     */
    static JSONObject record(File log, String source) {
        try {
            for (String line : Files.readAllLines(log.toPath())) {
                JSONObject o = new JSONObject(line);
                if (o.optString("text_source").contains(source)) {
                    return o;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
