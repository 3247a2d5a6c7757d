/*
 * Drives the running program through its menu to activate a licence, and checks that a refused
 * activation still stores the account fields and keeps the trial, both in this JVM and in a
 * freshly launched one. One program instance is started once for the class through TestApp.start
 * and shared by the tests. Each test saves the four account preferences beforehand, then writes
 * them back and flushes them afterwards. The static helpers at the end find windows by title and
 * buttons by text, reading Swing components on the EDT, and the other License tests import them.
 */
package melbetix;

import static melbetix.TestApp.findAll;
import static melbetix.TestApp.onEdt;
import static melbetix.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import melbetix.stub.AIServerStub;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Help > Activate license against the licence server's stand-in, which refuses: the program stays in trial,
 * now and at the next start. Also holds the small UI helpers the other License tests use.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS)
class LicenseActivationTest {

    /**
     * The main window from TestApp.start; menuItem calls TestApp.start again rather than reading
     * this field.
     */
    static MainView mv;
    private String userid, password, email;
    private int orderNo;

    @BeforeAll
    static void startApp() {
        mv = TestApp.start();
    }

    @BeforeEach
    void keep() {
        // Leftover dialogs are closed first so that a lookup by title cannot find a window from an
        // earlier test.
        TestApp.closeDialogs();
        userid = AppPreferences.userid;
        password = AppPreferences.password;
        email = AppPreferences.emailAddress;
        orderNo = AppPreferences.orderNo;
    }

    @AfterEach
    void restore() throws Exception {
        TestApp.closeDialogs();
        AppPreferences.userid = userid;
        AppPreferences.password = password;
        AppPreferences.emailAddress = email;
        AppPreferences.orderNo = orderNo;
        // The flush pushes the restored values to the backing store, so later runs and child
        // processes read the original account.
        AppPreferences.savePreferences();
        AppPreferences.getPreferences().flush();
    }

    @Test
    void activateLicenseStoresTheAccountAndTheRefusalKeepsTheTrial() {
        // dialog queues the menu click with invokeLater, so the modal dialog it opens does not
        // block this thread; the fields are then read on the EDT.
        JDialog dlg = dialog(() -> menuItem("Activate license").doClick(), "Activate License");
        List<JTextField> fields = onEdt(() -> findAll(dlg, JTextField.class, f -> true));
        // Exactly four text fields are expected, filled in the order findAll returns them as user
        // id, password, e-mail and order number.
        assertEquals(4, fields.size());
        onEdt(() -> {
            fields.get(0).setText("anna");
            fields.get(1).setText("secret");
            fields.get(2).setText("anna@example.com");
            // The assertions below expect the order number "#4711" to be stored as 4711, so the
            // leading '#' must be dropped.
            fields.get(3).setText("#4711");
        });
        // The OK text comes from the resource bundle in the user's locale, so the button is found
        // under any UI language.
        click(dlg, bundle("OK"));
        // The refusal arrives as an option pane in a dialog titled "Melbetix Message"; message
        // waits up to 15 seconds for it.
        String msg = message("Melbetix Message");
        assertTrue(msg.contains("license server is not reachable"), msg);
        assertEquals("anna", AppPreferences.userid);
        assertEquals("secret", AppPreferences.password);
        assertEquals("anna@example.com", AppPreferences.emailAddress);
        assertEquals(4711, AppPreferences.orderNo);
        // Despite the refusal the account fields stay stored, isTrialVersion stays set and no
        // active licence is reported.
        assertTrue(AppPreferences.isTrialVersion);
        assertFalse(AppPreferences.hasActiveLicense());
        assertFalse(onEdt(() -> dlg.isShowing()));
    }

    // A stored order number is checked again when the program starts (MainClass), with the same refusal.
    @Test
    void aStoredOrderIsCheckedAgainAtTheNextStart() throws Exception {
        // The stored order number is flushed so that the child process, which reads the same
        // preferences root, finds it at its start.
        AppPreferences.userid = "anna";
        AppPreferences.password = "secret";
        AppPreferences.orderNo = 4711;
        AppPreferences.savePreferences();
        AppPreferences.getPreferences().flush();
        // The child uses the launcher of the running JVM, so it gets the same runtime as the test.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child gets this JVM's user.home and preferences root, so it reads the account just
        // stored. Headless mode is forced off because the program opens windows.
        // redirectErrorStream merges stderr into stdout, so a single read sees all output.
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + System.getProperty("user.home"),
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                "-Djava.awt.headless=false", NextStart.class.getName())
                .redirectErrorStream(true).start();
        // The read ends when the child's output closes, which happens when NextStart halts;
        // waitFor then only confirms the exit within 60 seconds.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // NextStart prints "REFUSED: null" when no message appeared, so the second condition is
        // what proves the refusal was shown.
        assertTrue(out.contains("REFUSED: ") && out.contains("license server is not reachable"), out);
        assertTrue(out.contains("TRIAL: true"), out);
    }

    /** The next start: runs the program as main() does and reports the activation message it shows. */
    static class NextStart {
        public static void main(String[] args) throws Exception {
            // AIServerStub is started in the child before MainClass.main, so the program's AI
            // connection has a server to reach.
            AIServerStub.start();
            MainClass.main(new String[0]);
            // Every 100 ms, for up to 45 seconds, the windows are read on the EDT for a showing
            // dialog with that title, and the first option pane's message is taken; msg stays null
            // if none appears.
            long end = System.currentTimeMillis() + 45000;
            String msg = null;
            while (msg == null && System.currentTimeMillis() < end) {
                Thread.sleep(100);
                msg = onEdt(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JDialog d && d.isShowing() && "Melbetix Message".equals(d.getTitle())) {
                            return String.valueOf(findAll(d, JOptionPane.class, o -> true).get(0).getMessage());
                        }
                    }
                    return null;
                });
            }
            System.out.println("REFUSED: " + msg);
            System.out.println("TRIAL: " + !AppPreferences.hasActiveLicense());
            System.out.flush();
            // halt ends the JVM at once without running shutdown hooks, so the program's open
            // windows and threads cannot keep the child alive.
            Runtime.getRuntime().halt(0);
        }
    }

    // ---------------------------------------------------------------- helpers shared by the License tests

    static String bundle(String key) {
        // A key missing from melbetix/Bundle for that locale throws MissingResourceException.
        return ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString(key);
    }

    static AbstractButton menuItem(String text) {
        // Menu items are AbstractButton subclasses, so they are matched by exact text; the test
        // fails if none matches, otherwise the first match is returned.
        List<AbstractButton> l = findAll(TestApp.start().getJMenuBar(), AbstractButton.class, b -> text.equals(b.getText()));
        assertFalse(l.isEmpty(), text);
        return l.get(0);
    }

    /** Clicks the button with that text inside root, later on the EDT (it may open a modal dialog). */
    static void click(Container root, String text) {
        // The lookup runs on the EDT and gives null when nothing matches, so assertNotNull fails
        // with the button text as its message.
        AbstractButton b = onEdt(() -> {
            List<AbstractButton> l = findAll(root, AbstractButton.class, x -> text.equals(x.getText()));
            return l.isEmpty() ? null : l.get(0);
        });
        assertNotNull(b, text);
        // doClick is queued instead of run here, so a modal dialog it opens does not block the
        // caller.
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Runs the action later on the EDT and returns the dialog with that title it opens. */
    static JDialog dialog(Runnable action, String title) {
        // A null action only waits, which is how message finds a dialog that something else
        // opened.
        if (action != null) {
            SwingUtilities.invokeLater(action);
        }
        // Waits up to 15 seconds, then fetches the window again on the EDT; the cast fails if the
        // match is a frame.
        waitFor(() -> window(title) != null, 15000, "dialog " + title);
        return (JDialog) onEdt(() -> window(title));
    }

    /** Waits for the option pane dialog with that title and returns its message text. */
    static String message(String title) {
        JDialog d = dialog(null, title);
        // String.valueOf also turns a non-string message, or null, into text.
        return onEdt(() -> String.valueOf(findAll(d, JOptionPane.class, o -> true).get(0).getMessage()));
    }

    static Window window(String title) {
        for (Window w : Window.getWindows()) {
            // Only showing windows count. Dialogs and frames are checked separately because
            // java.awt.Window has no title, and the first match in Window.getWindows order wins.
            if (w.isShowing() && w instanceof java.awt.Dialog d && title.equals(d.getTitle())) {
                return w;
            }
            if (w.isShowing() && w instanceof java.awt.Frame f && title.equals(f.getTitle())) {
                return w;
            }
        }
        return null;
    }
}
