/*
 * Drives the running Melbetix window end to end through its capture jobs: text copied by a
 * simulated other program reaches Melbetix through the system clipboard, and the AI answer is
 * expected back on the clipboard. The @BeforeAll hook seeds the stored AI service only when no
 * main window is open yet, and the flag it sets tells both the start test and the @AfterAll hook
 * whether Claude can be demanded and ChatGPT must be restored. The static helpers clear focus,
 * write the clipboard as a foreign owner and poll for the answer; CaptureRulesTest imports them
 * too. Tests that change autoPaste, pause, the copy shortcut or the source language reset them in
 * finally blocks.
 */
package melbetix;

import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.util.concurrent.TimeUnit;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;

import melbetix.ai.claude.Claude;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static melbetix.TestApp.clipboardText;
import static melbetix.TestApp.onEdt;
import static melbetix.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The capture jobs of issue 5: text copied in another program is translated by the active AI service and the
 * answer is on the clipboard; the AI service chosen last is active at start; pause/resume listening.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS)
class CaptureJobsTest {

    /** The owner of a copy made by some other program. */
    static final ClipboardOwner OTHER = (c, t) -> { };

    static MainView mv;
    static boolean seeded;
    /**
     * Read right after start, before any test can switch service, so the start test sees the
     * service that was active at launch.
     */
    static Object serviceAtStart;

    @BeforeAll
    static void startWithClaudeChosenLast() {
        // A displayable MainView means the app is already up, and a seed written now would come
        // too late to affect its start.
        boolean running = false;
        for (Window w : Window.getWindows()) {
            running |= w instanceof MainView && w.isDisplayable();
        }
        if (!running) {
            // the user chose Claude in an earlier session
            onEdt(() -> {
                // The seed is saved before TestApp.start, because the service chosen last is what
                // the app reads when it starts.
                AppPreferences.setAppPreferences();
                AppPreferences.aiService = 2;
                AppPreferences.savePreferences();
            });
            seeded = true;
        }
        mv = TestApp.start();
        serviceAtStart = onEdt(() -> mv.getResourceView().getAIService());
        // Captures happen only once the workflow is in mode 1, which the wait message calls
        // listening. Without this wait, a test's first copy could be missed.
        waitFor(() -> mv.getWorkflowView().getWorkflowManager().getWorkflow() != null
                && mv.getWorkflowView().getWorkflowManager().getWorkflow().getMode() == 1, 30000, "listening");
    }

    @AfterAll
    static void chooseChatGPTAgain() {
        // Only a seeded run changed the stored service, so only then is ChatGPT chosen again and
        // saved for later sessions.
        if (seeded) {
            onEdt(() -> radio(mv, "ChatGPT").doClick());
            // The preferences are saved only after the switch has finished connecting.
            waitFor(() -> !mv.getResourceView().getAIService().connectionInProgress(), 30000, "ChatGPT idle");
            onEdt(AppPreferences::savePreferences);
        }
    }

    /**
     * The label is trimmed before the comparison, so a label with padding spaces still matches the
     * plain service name.
     */
    static JRadioButton radio(java.awt.Container c, String text) {
        return TestApp.find(c, JRadioButton.class, r -> r.getText().trim().equals(text));
    }
    /** The user works in another program: no Melbetix component has the focus. */
    static void leaveMelbetix() {
        // With no global focus owner, Melbetix acts as if the user were working in another
        // program.
        onEdt(() -> java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner());
    }

    /** Another program takes the system clipboard with this text. */
    static void copyInOtherProgram(String text) {
        leaveMelbetix();
        // The no-op OTHER owner stands for a foreign program. CaptureRulesTest relies on Melbetix
        // telling its own clipboard writes apart from these.
        onEdt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), OTHER));
    }

    static void waitForAnswerTo(String text) {
        waitFor(() -> {
            // An answer from the test AI service contains "reply to:" plus the text it was sent.
            // The untouched copy lacks the marker, so this passes only once the answer has
            // replaced it, for example a copy ending in "rtl" answered with a text holding both
            // "reply to:" and "rtl".
            String c = clipboardText();
            return c != null && c.contains("reply to:") && c.contains(text);
        }, 30000, "the answer to '" + text + "' on the clipboard");
    }

    static JMenuItem menuItem(String text) {
        JMenuBar bar = mv.getMainMenubar();
        // Only the items directly in each top-level menu are searched, not those of nested
        // submenus. JMenu.getItem returns null for separators, hence the null check.
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu m = bar.getMenu(i);
            for (int j = 0; j < m.getItemCount(); j++) {
                if (m.getItem(j) != null && text.equals(m.getItem(j).getText())) {
                    return m.getItem(j);
                }
            }
        }
        // null tells the caller that no item has exactly that text.
        return null;
    }

    @Test
    void lastChosenServiceIsActiveAtStartWithItsAssistantMenu() {
        // A seeded run must start with Claude. Otherwise any stored service is accepted, as long
        // as one is active.
        if (seeded) {
            assertTrue(serviceAtStart instanceof Claude, "service at start: " + serviceAtStart);
        } else {
            assertTrue(serviceAtStart != null, "no AI service at start");
        }
        assertTrue(onEdt(() -> mv.getResourceView().isReadyForChat()));
        assertTrue(onEdt(() -> menuItem("Create AI assistant") != null), "Assistant menu in the menu bar");
    }

    @Test
    void textCopiedInAnotherProgramIsTranslatedAndAutoPastedBack() throws Exception {
        String text = "Good morning from the other program";
        // Auto-paste makes Melbetix paste the answer into the other program's field rather than
        // only leaving it on the clipboard.
        AppPreferences.autoPaste = true;
        // OtherProgram runs in its own JVM with the same class path, so its window, focus and
        // clipboard copy really come from another process.
        Process other = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), OtherProgram.class.getName(), text).start();
        // A StringBuffer is used because the reader thread appends while the test thread reads.
        StringBuffer shown = new StringBuffer();
        // Drains the child's standard output. The IOException path is taken when the stream breaks
        // as the process is destroyed.
        Thread reader = new Thread(() -> {
            try (java.io.BufferedReader in = other.inputReader()) {
                in.lines().forEach(l -> shown.append(l).append('\n'));
            } catch (java.io.IOException e) {
                // the program ended
            }
        });
        reader.start();
        try {
            waitForAnswerTo(text);
            // the answer is pasted over the copied text in the other program's field
            waitFor(() -> shown.toString().contains("field: [") && shown.toString().contains("reply to:"), 15000,
                    "the answer pasted into the other program");
        } finally {
            AppPreferences.autoPaste = false;
            other.destroy();
        }
    }

    @Test
    void copyAndTranslateShortcutCatchesTheNextCopy() throws Exception {
        ClipboardHandler ch = onEdt(() -> mv.getResourceView().getClipboardHandler());
        onEdt(() -> {
            // Both values are set before setCopyActionKey, which applies them to the clipboard
            // handler.
            AppPreferences.copyShortcut = "J 2";
            AppPreferences.copyAction = 1;
            ch.setCopyActionKey();
        });
        try {
            // a plain copy is left alone while a shortcut is set
            copyInOtherProgram("plain copy left alone");
            // The pause gives a capture time to happen. A clipboard still holding the plain text
            // shows that the copy was left alone.
            Thread.sleep(2000);
            assertEquals("plain copy left alone", clipboardText());

            // The Robot sends Control+J system-wide before the copy. The test then expects the
            // following copy to be translated.
            Robot robot = new Robot();
            robot.keyPress(KeyEvent.VK_CONTROL);
            robot.keyPress(KeyEvent.VK_J);
            robot.keyRelease(KeyEvent.VK_J);
            robot.keyRelease(KeyEvent.VK_CONTROL);
            Thread.sleep(1000);
            copyInOtherProgram("copied with the shortcut");
            waitForAnswerTo("copied with the shortcut");
        } finally {
            onEdt(() -> {
                // Only the shortcut is cleared; copyAction keeps the value 1, and setCopyActionKey
                // is not called again.
                AppPreferences.copyShortcut = "";
            });
        }
    }

    @Test
    void nothingIsCaughtWhilePaused() throws Exception {
        JMenuItem pause = onEdt(() -> menuItem("Pause session"));
        // The same menu item toggles: this click pauses, which is checked through chatGPTPause,
        // and the click in the finally block resumes.
        onEdt(() -> pause.doClick());
        try {
            assertTrue(AppPreferences.chatGPTPause);
            copyInOtherProgram("copied while paused");
            Thread.sleep(2500);
            assertEquals("copied while paused", clipboardText());
            // Both the unchanged clipboard and the source pane show that nothing was captured
            // during the pause.
            assertFalse(onEdt(() -> mv.getSourcePane().getText()).contains("copied while paused"));
        } finally {
            onEdt(() -> pause.doClick());
        }
        assertFalse(AppPreferences.chatGPTPause);
        // After resuming, a new copy must be answered again, which proves that listening
        // restarted.
        copyInOtherProgram("copied after resuming");
        waitForAnswerTo("copied after resuming");
    }

    @Test
    void rightToLeftSourceLanguageTurnsTheInputPane() {
        List<Throwable> errors = new ArrayList<>();
        // Exceptions thrown on any thread, including the EDT while the pane turns, are collected
        // here and asserted empty. The previous handler is put back in the finally block.
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
        String english = onEdt(() -> (String) Options.comboSL.getSelectedItem());
        try {
            // The name is looked up by its code so the combo gets the entry it displays. Selecting
            // it must set fileSLang to "ar-SA".
            String arabic = LanguageCodes.getName("ar-SA");
            onEdt(() -> Options.comboSL.setSelectedItem(arabic));
            assertEquals("ar-SA", AppPreferences.fileSLang);
            // The copy mixes right-to-left text with the ASCII marker "rtl", so waitForAnswerTo
            // can find the answer by that marker.
            copyInOtherProgram("\u0645\u0631\u062d\u0628\u0627 rtl");
            waitForAnswerTo("rtl");
            assertFalse(onEdt(() -> mv.getSourcePane().getComponentOrientation().isLeftToRight()),
                    "Input pane right-to-left");
            assertTrue(errors.isEmpty(), "errors: " + errors);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
            onEdt(() -> Options.comboSL.setSelectedItem(english));
            // Resets the source language, then waits for the answer to a left-to-right copy. Later
            // tests thus start only after this capture has finished.
            copyInOtherProgram("back to ltr");
            waitForAnswerTo("back to ltr");
        }
    }

    /** The other program: a window whose text field copies its argument and reports its text; it ends after 20 s. */
    public static class OtherProgram {
        public static void main(String[] args) throws Exception {
            javax.swing.JTextField field = new javax.swing.JTextField(args[0]);
            javax.swing.SwingUtilities.invokeAndWait(() -> {
                javax.swing.JFrame f = new javax.swing.JFrame("Other program");
                f.add(field);
                f.pack();
                f.setVisible(true);
            });
            // Waits for the window to be shown before it takes focus and copies.
            Thread.sleep(1500);
            javax.swing.SwingUtilities.invokeAndWait(() -> {
                field.requestFocusInWindow();
                field.selectAll();
                // Puts the selected argument on the system clipboard as this process's copy, which
                // is the copy Melbetix is expected to catch.
                field.copy();
                // The listener is added after the copy, so only later inserts, such as the pasted
                // answer, are printed.
                field.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
                    public void insertUpdate(javax.swing.event.DocumentEvent e) {
                        System.out.println("field: [" + field.getText() + "]");
                    }

                    public void removeUpdate(javax.swing.event.DocumentEvent e) {
                    }

                    public void changedUpdate(javax.swing.event.DocumentEvent e) {
                    }
                });
            });
            // Keeps the process alive long enough for the answer and the paste. The test usually
            // destroys it earlier, and System.exit ends it even while the frame is open.
            Thread.sleep(20000);
            System.exit(0);
        }
    }
}
