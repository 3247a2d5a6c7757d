/*
 * Each test starts a separate JVM through run, with its own preferences root and home folder, and
 * passes a job name to Child.main. The child runs that job against the real window and prints
 * results as "@@key=value" lines. It exits with 0, with 3 after printing a failure's stack trace,
 * or with 4 when a job meant to end the program is still running after its wait. run gathers the
 * lines into a map, adds "exit" and "log", and the tests compare values from that map. The exit
 * test runs two children on one root, so the second start reads what the first one saved.
 */
package melbetix;

import static melbetix.ShellStartTest.button;
import static melbetix.ShellStartTest.clickLater;
import static melbetix.ShellStartTest.dialog;
import static melbetix.ShellStartTest.find;
import static melbetix.ShellStartTest.menuItem;
import static melbetix.ShellStartTest.tooltipButton;
import static melbetix.TestApp.onEdt;
import static melbetix.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import javax.swing.JDialog;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import melbetix.stub.AIServerStub;
import melbetix.ui.HTMLFormat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Jobs that end or replace the program (first start, exit and the next start, ghost mode, reset), each run in
 * its own JVM with its own preferences; the child prints "@@key=value" lines.
 */
@Timeout(240)
class ShellRestartTest {

    // First start with the install folder given as argument: Welcome, then Language Pair Setup, before the window.
    @Test
    void firstStartShowsWelcomeThenLanguagePairSetup() throws Exception {
        // A new folder per test, so preferences saved by one child never reach another test's
        // child.
        Path root = childHome("shell-first");
        // The resources folder two levels above the location MainClass was loaded from; it is
        // passed to the child as its first program argument.
        Path install = Path.of(MainClass.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParent().getParent().resolve("resources");
        Map<String, String> r = run(root, "first", install.toString());
        // The child's whole output is the failure message, so a stack trace printed by the child
        // shows in the report.
        assertEquals("0", r.get("exit"), r.get("log"));
        assertEquals("false", r.get("windowWithWelcome"));
        assertEquals("false", r.get("windowWithPairSetup"));
        // The pair held while Language Pair Setup is open; "pair" is read after French (France) is
        // chosen and OK is clicked.
        assertEquals("en-US es-ES", r.get("pairBefore"));
        assertEquals("en-US fr-FR", r.get("pair"));
        assertEquals("true", r.get("styles"));
        // The stored package path is the install folder given at start, with "/" appended.
        assertEquals(install + "/", r.get("packagePath"));
    }

    // Exit (closing the window) saves geometry, preferences and shortcuts; the next start restores them and
    // uses the dark theme chosen before.
    @Test
    void exitSavesAndTheNextStartRestores() throws Exception {
        Path root = childHome("shell-exit");
        // The first child sets the window state, shortcut and theme and then closes the window;
        // the second child, on the same root, starts as main() does and reports what came back.
        Map<String, String> r = run(root, "change");
        assertEquals("0", r.get("exit"), r.get("log"));
        assertEquals("closing", r.get("state"));
        r = run(root, "report");
        assertEquals("0", r.get("exit"), r.get("log"));
        // The bounds given to setBounds in change(), read back after a full exit and restart.
        assertEquals("130,90,900,560", r.get("bounds"));
        assertEquals("true", r.get("onTop"));
        // Three checks from report(): FlatLaf reports a dark look and feel, the main panel
        // background equals the stored colour, and the icons colour is light gray.
        assertEquals("true true true", r.get("dark"));
        assertEquals("16 16", r.get("fontSize"));
        // The copy shortcut is stored as "F9 1", and the keystroke under "k1" prints as "shift
        // pressed F9".
        assertEquals("F9 1 shift pressed F9", r.get("copy"));
        assertEquals("true", r.get("hint"));
    }

    // Ghost mode restarts the program in an undecorated window with an opacity slider.
    @Test
    void ghostModeRestartsTheWindowTranslucent() throws Exception {
        Path root = childHome("shell-ghost");
        Map<String, String> r = run(root, "ghost");
        assertEquals("0", r.get("exit"), r.get("log"));
        // The first window must no longer be displayable once ghost mode has replaced it.
        assertEquals("false", r.get("oldDisplayable"));
        assertEquals("true true true", r.get("ghost"));
    }

    // Settings > Reset wipes the preferences and ends the program; only the trial clock and token count stay.
    @Test
    void resetSettingsClearsAllButTheTrialClock() throws Exception {
        Path root = childHome("shell-reset");
        Map<String, String> r = run(root, "reset");
        assertEquals("0", r.get("exit"), r.get("log"));
        // After the reset only these two keys remain, sorted by name in the child.
        assertEquals("countAITokens,epoch", r.get("keys"));
        // The values that reset() saved before clicking Reset.
        assertEquals("41000 20001", r.get("trial"));
    }

    /** A fresh home folder for a child program, inside the test home (made if no test made it yet). */
    static Path childHome(String prefix) throws IOException {
        // createDirectories does not fail if the folder already exists, so it works whether or not
        // another test made the home folder.
        Path home = Files.createDirectories(Path.of(System.getProperty("user.home")));
        return Files.createTempDirectory(home, prefix);
    }

    static Map<String, String> run(Path root, String... args) throws Exception {
        // Same java binary and class path as this JVM, a visible display, preferences under
        // root/prefs and root as the home folder; Child's name is the main class.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=false",
                "-Djava.util.prefs.userRoot=" + root.resolve("prefs"), "-Duser.home=" + root, Child.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, so one reader sees every line and a stack
        // trace lands in the log.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Map<String, String> out = new HashMap<>();
        StringBuilder log = new StringBuilder();
        // Output is read while the child runs; otherwise the child could block on a full pipe
        // while this thread waits for it to end.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    // The map and the log are filled by the reader thread and read by the test
                    // thread, so both use the lock on out.
                    synchronized (out) {
                        log.append(line).append('\n');
                        if (line.startsWith("@@")) {
                            int i = line.indexOf('=');
                            // The split is at the first "=": "@@bounds=130,90,900,560" gives key
                            // "bounds" and value "130,90,900,560", so a value may itself contain
                            // "=".
                            out.put(line.substring(2, i), line.substring(i + 1));
                        }
                    }
                }
            } catch (Exception e) {
                // the child ended
            }
        });
        reader.start();
        // A child still running after 100 seconds is killed.
        if (!p.waitFor(100, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        // Up to five seconds for the reader to take the output left after the child ends.
        reader.join(5000);
        synchronized (out) {
            // exitValue throws while the process is alive, so a child that has not ended yet is
            // recorded as "hung".
            out.put("exit", p.isAlive() ? "hung" : Integer.toString(p.exitValue()));
            out.put("log", log.toString());
            return out;
        }
    }

    static boolean mainViewShowing() {
        return onEdt(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof MainView && w.isShowing()));
    }

    /** The program in a JVM of its own. */
    public static class Child {

        static void print(String key, Object value) {
            System.out.println("@@" + key + "=" + value);
        }

        public static void main(String[] args) {
            try {
                // The job name is the first argument; an unknown name throws and so ends with
                // status 3.
                switch (args[0]) {
                    case "first" -> first(args[1]);
                    case "change" -> change();
                    case "report" -> report();
                    case "ghost" -> ghost();
                    case "reset" -> reset();
                    default -> throw new IllegalArgumentException(args[0]);
                }
                // Swing's threads keep the JVM alive, so the child ends itself once the job
                // returns.
                System.exit(0);
            } catch (Throwable t) {
                t.printStackTrace(System.out);
                System.exit(3);
            }
        }

        static void first(String install) {
            // The AI stub is started here because this job calls MainClass.main directly instead
            // of TestApp.start().
            AIServerStub.start();
            MainClass.main(new String[]{install});
            waitFor(() -> dialog("Welcome") != null, 30000, "Welcome");
            // Printed while Welcome is open, so "false" means the main window had not appeared
            // yet.
            print("windowWithWelcome", mainViewShowing());
            clickLater(onEdt(() -> button(dialog("Welcome"), "Next >")));
            waitFor(() -> dialog("Language Pair Setup") != null, 30000, "Language Pair Setup");
            print("windowWithPairSetup", mainViewShowing());
            print("pairBefore", AppPreferences.fileSLang + " " + AppPreferences.fileTLang);
            // Choosing the target language by name; after OK the stored pair becomes en-US fr-FR.
            onEdt(() -> Options.comboTL.setSelectedItem("French (France)"));
            clickLater(onEdt(() -> button(dialog("Language Pair Setup"), "OK")));
            waitFor(ShellRestartTest::mainViewShowing, 30000, "main window");
            print("pair", AppPreferences.fileSLang + " " + AppPreferences.fileTLang);
            print("styles", HTMLFormat.styles != null && HTMLFormat.projectStyles != null);
            print("packagePath", AppPreferences.packagePath);
        }

        static void change() throws Exception {
            MainView mv = TestApp.start();
            onEdt(() -> {
                // These bounds, the on-top state and the text size of 16 are what report() must
                // find after the restart.
                mv.setBounds(130, 90, 900, 560);
                menuItem(mv, "Stay always on top").doClick();
                tooltipButton(mv, "Change the size of text").doClick();
                find(mv, JSlider.class, JSlider::isShowing).setValue(16);
            });
            clickLater(onEdt(() -> menuItem(mv, "Dark theme")));
            waitFor(() -> dialog("Melbetix Message") != null, 10000, "theme message");
            TestApp.closeDialogs();
            JDialog kp = ShellToolbarTest.shortcutDialog(mv, "Copy and Translate", 1, KeyEvent.VK_F9);
            clickLater(onEdt(() -> button(kp, "OK")));
            // Continues only once the new shortcut is stored and no dialog is left open.
            waitFor(() -> AppPreferences.copyShortcut.equals("F9 1") && TestApp.dialogs().isEmpty(), 10000, "shortcut");
            print("state", "closing");
            // Closing the window is expected to save everything and end the JVM with status 0; the
            // sleep and exit(4) below run only if it does not.
            SwingUtilities.invokeLater(() -> mv.dispatchEvent(new WindowEvent(mv, WindowEvent.WINDOW_CLOSING)));
            Thread.sleep(30000);
            System.exit(4);
        }

        static void report() {
            // the next start, as main() makes it (TestApp.start() would reset the preferences)
            AIServerStub.start();
            MainClass.main(new String[0]);
            // The resource loader must also be set before values are read from the window.
            waitFor(() -> MainClass.getMainView() != null && MainClass.getMainView().isShowing()
                    && MainClass.getMainView().getResourceLoader() != null, 60000, "main window");
            MainView mv = MainClass.getMainView();
            onEdt(() -> {
                java.awt.Rectangle b = mv.getBounds();
                print("bounds", b.x + "," + b.y + "," + b.width + "," + b.height);
                print("onTop", mv.isAlwaysOnTop());
                print("dark", com.formdev.flatlaf.FlatLaf.isLafDark() + " "
                        + mv.getMainPanelBackgroundColor().equals(new java.awt.Color(-14671840)) + " "
                        + melbetix.ui.Colors.getIconsColor().equals(java.awt.Color.LIGHT_GRAY));
                print("copy", AppPreferences.copyShortcut + " " + KeyPreferences.getKeyStroke("k1"));
                print("hint", mv.getSourcePane().getText().contains("'Shift+F9' to translate"));
                mv.getSourceView().showShortcuts(false); // what focusing the Input pane does
                print("fontSize", mv.getSourcePane().getFont().getSize() + " " + mv.getTargetPane().getFont().getSize());
            });
        }

        static void ghost() {
            // Ghost mode replaces the main window, so the old reference is kept to tell the two
            // apart.
            MainView old = TestApp.start();
            onEdt(() -> menuItem(old, "Ghost mode").doClick());
            waitFor(() -> MainClass.getMainView() != old && MainClass.getMainView().isShowing(), 30000, "restart");
            MainView mv = MainClass.getMainView();
            print("oldDisplayable", old.isDisplayable());
            print("ghost", onEdt(() -> mv.isUndecorated() + " " + AppPreferences.transparent + " "
                    + !TestApp.findAll(mv, JSlider.class, JSlider::isShowing).isEmpty()));
        }

        static void reset() throws Exception {
            MainView mv = TestApp.start();
            // the trial values an earlier session counted and saved
            AppPreferences.countAITokens = 41000;
            AppPreferences.epoch = 20001;
            AppPreferences.savePreferences();
            // The reset ends the program itself, so the remaining preferences are read in a
            // shutdown hook, which runs during that exit.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    Preferences p = AppPreferences.getPreferences();
                    String[] keys = p.keys();
                    // Sorted so the printed list has a fixed order.
                    Arrays.sort(keys);
                    print("keys", String.join(",", keys));
                    print("trial", p.get("countAITokens", "") + " " + p.get("epoch", ""));
                } catch (Exception e) {
                    // A failure to read the preferences is printed as the keys value, so the
                    // assertion shows the exception.
                    print("keys", e);
                }
            }));
            clickLater(onEdt(() -> menuItem(mv, "Settings")));
            waitFor(() -> dialog("Melbetix setup") != null, 10000, "Settings");
            clickLater(onEdt(() -> button(dialog("Melbetix setup"), "Reset")));
            waitFor(() -> dialog("Melbetix Message") != null, 10000, "confirmation");
            clickLater(onEdt(() -> button(dialog("Melbetix Message"), "Yes")));
            // Reached only if the confirmed reset did not end the program; status 4 then fails the
            // test.
            Thread.sleep(30000);
            System.exit(4);
        }
    }
}
