/*
 * Exercises the toolbar of the shared main window. The shortcut tests go through two nested modal
 * dialogs, enter a modifier and a key by calling the key field's listeners directly, then press
 * OK. They then check the saved preference strings, the key strokes in KeyPreferences and the hint
 * in the source pane. Every test undoes what it changes: restore resets the shortcut preferences
 * after each test and re-applies them on the EDT, and the slider and language tests put back the
 * old values in finally blocks. The speak-shortcut test writes a one-second silent WAV and passes
 * its path to recording through the melbetix.mic.wav system property.
 */
package melbetix;

import static melbetix.ShellStartTest.button;
import static melbetix.ShellStartTest.clickLater;
import static melbetix.ShellStartTest.dialog;
import static melbetix.ShellStartTest.find;
import static melbetix.ShellStartTest.openDialog;
import static melbetix.ShellStartTest.tooltipButton;
import static melbetix.TestApp.onEdt;
import static melbetix.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import melbetix.audio.VoiceCapture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The toolbar's keyboard-shortcut dialogs, the "Aa" text-size slider and the language-pair combos.
 */
@Timeout(60)
class ShellToolbarTest {

    /**
     * TestApp.start returns the same window to every test class in the JVM, so state set here is
     * seen by the others.
     */
    static MainView mv;

    @BeforeAll
    static void startApp() {
        mv = TestApp.start();
    }

    @AfterEach
    void restore() {
        TestApp.closeDialogs();
        // Empty shortcut strings and action 1 are the baseline the tests compare against, e.g.
        // shortcutInUseIsRefused expects speakShortcut to still be "".
        AppPreferences.copyShortcut = "";
        AppPreferences.copyAction = 1;
        AppPreferences.autoPaste = false;
        AppPreferences.speakShortcut = "";
        AppPreferences.speakAction = 1;
        // Re-applies the reset values so that the key strokes, the clipboard handler's speak key
        // and the source-pane hint match the preferences again; this touches Swing state, so it
        // runs on the EDT.
        onEdt(() -> {
            KeyPreferences.setKeyPreferences();
            mv.getResourceView().getClipboardHandler().setSpeakActionKey();
            mv.getSourceView().setShortcutText();
        });
    }

    /** Keyboard button → shortcut button → KeyPreferences dialog: enters modifier and key, returns the dialog. */
    static JDialog shortcutDialog(String which, int modifierIndex, int keyCode) {
        return shortcutDialog(mv, which, modifierIndex, keyCode);
    }

    static JDialog shortcutDialog(MainView mv, String which, int modifierIndex, int keyCode) {
        // Both dialogs are modal, so each is opened through openDialog; the second is found by the
        // button text, which is also its title.
        JDialog list = openDialog(() -> tooltipButton(mv, "Set the Copy and Translate").doClick(), "Keyboard shortcuts");
        JDialog kp = openDialog(() -> button(list, which).doClick(), which);
        onEdt(() -> {
            // The modifier combo is the dialog's first JComboBox; index 1 gives Shift, as the
            // "Shift+F9+F9" hint below shows.
            find(kp, JComboBox.class, c -> true).setSelectedIndex(modifierIndex);
            JTextField field = find(kp, JTextField.class, f -> true);
            // A synthetic KEY_RELEASED with no modifiers and an undefined char, so only the key
            // code, e.g. VK_F9, carries the key.
            KeyEvent e = new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED);
            // The listeners are called directly instead of posting the event, so the key is taken
            // at once without the field needing keyboard focus.
            for (var l : field.getKeyListeners()) {
                l.keyReleased(e);
            }
        });
        // The dialog is still open; the caller sets any check boxes and presses OK.
        return kp;
    }

    @Test
    void copyShortcutDialogSetsTheShortcutAndTheHint() {
        JDialog kp = shortcutDialog("Copy and Translate", 1, KeyEvent.VK_F9);
        onEdt(() -> {
            // With Double press, copyAction becomes 2 and the hint repeats the key: "Shift+F9+F9".
            find(kp, JCheckBox.class, b -> b.getText().equals("Double press")).setSelected(true);
            find(kp, JCheckBox.class, b -> b.getText().equals("Paste automatically")).setSelected(true);
        });
        // Clicked through invokeLater because the OK handler can open a modal message dialog, as
        // shortcutInUseIsRefused shows, and that would block this thread.
        clickLater(onEdt(() -> button(kp, "OK")));
        waitFor(() -> mv.getSourcePane().getText().contains("'Shift+F9+F9' to translate"), 10000, "new hint");
        // The saved form is the key text, a space, then the old-style modifier mask: Shift is 1,
        // giving "F9 1"; Alt is 8, giving "F9 8" below.
        assertEquals("F9 1", AppPreferences.copyShortcut);
        assertEquals(2, AppPreferences.copyAction);
        assertTrue(AppPreferences.autoPaste);
        assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_F9, InputEvent.SHIFT_DOWN_MASK), KeyPreferences.getKeyStroke("k1"));
    }

    // The Alt entry gives an Alt shortcut, which the dialog shows again as Alt and keeps on OK.
    @Test
    void altEntrySavesAnAltShortcutThatStaysAlt() {
        KeyStroke alt = KeyStroke.getKeyStroke(KeyEvent.VK_F9, InputEvent.ALT_DOWN_MASK);
        JDialog kp = shortcutDialog("Copy and Translate", 0, KeyEvent.VK_F9);
        // Selects by item text, the name getModifiersExText gives for ALT_DOWN_MASK, replacing the
        // index 0 chosen above.
        onEdt(() -> find(kp, JComboBox.class, c -> true).setSelectedItem(KeyEvent.getModifiersExText(InputEvent.ALT_DOWN_MASK)));
        clickLater(onEdt(() -> button(kp, "OK")));
        // Waiting for the dialog to close means the OK handler has finished saving before the
        // checks run.
        waitFor(() -> !kp.isShowing(), 10000, "dialog closed");
        assertEquals("F9 8", AppPreferences.copyShortcut);
        assertEquals(alt, KeyPreferences.getKeyStroke("k1"));
        // Reopening the dialog and pressing OK without edits must keep Alt+F9, so the reopened
        // dialog must show the saved modifier.
        JDialog list = openDialog(() -> tooltipButton(mv, "Set the Copy and Translate").doClick(), "Keyboard shortcuts");
        JDialog again = openDialog(() -> button(list, "Copy and Translate").doClick(), "Copy and Translate");
        clickLater(onEdt(() -> button(again, "OK")));
        waitFor(() -> !again.isShowing(), 10000, "dialog closed again");
        assertEquals(alt, KeyPreferences.getKeyStroke("k1"));
    }

    // The new speak shortcut is armed in the global keyboard hook: pressing it anywhere starts a recording.
    @Test
    void speakShortcutDialogReArmsTheGlobalHook() throws Exception {
        File silence = new File(System.getProperty("user.home"), "shell-silence.wav");
        // One second of silence at 16000 frames of 2 bytes each (16-bit mono, little-endian) is
        // 32000 zero bytes.
        byte[] pcm = new byte[16000 * 2];
        AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, 16000), AudioFileFormat.Type.WAVE, silence);
        JDialog kp = shortcutDialog("Speak to AI", 1, KeyEvent.VK_J);
        clickLater(onEdt(() -> button(kp, "OK")));
        // No repeated key in the hint, because restore left speakAction at 1.
        waitFor(() -> mv.getSourcePane().getText().contains("'Shift+J' to speak"), 10000, "new hint");
        // The key text J followed by Shift's mask, 1.
        assertEquals("J 1", AppPreferences.speakShortcut);
        // Points recording at the silent file; it is cleared in finally so later tests are not fed
        // silence.
        System.setProperty("melbetix.mic.wav", silence.getPath());
        try {
            ClipboardHandler ch = mv.getResourceView().getClipboardHandler();
            // Calls the global hook's handler directly with a native Shift+J press, so no real
            // keyboard event is needed.
            ch.nativeKeyPressed(new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_PRESSED, NativeKeyEvent.SHIFT_L_MASK, 0,
                    NativeKeyEvent.VC_J, NativeKeyEvent.CHAR_UNDEFINED, NativeKeyEvent.KEY_LOCATION_STANDARD));
            waitFor(VoiceCapture::isRunning, 5000, "recording started by Shift+J");
            // Up to 15 s is allowed for the silent recording to stop on its own.
            waitFor(() -> !VoiceCapture.isRunning(), 15000, "recording of silence to end");
        } finally {
            System.clearProperty("melbetix.mic.wav");
        }
    }

    @Test
    void shortcutInUseIsRefused() {
        // The speak key stroke before the attempt, kept to show that the refusal leaves it
        // unchanged.
        KeyStroke speak = KeyPreferences.getKeyStroke("k2");
        // Modifier index 2 with C makes a shortcut that the dialog reports as already in use.
        JDialog kp = shortcutDialog("Speak to AI", 2, KeyEvent.VK_C);
        clickLater(onEdt(() -> button(kp, "OK")));
        // The refusal shows a dialog titled "Message" while the shortcut dialog stays open, and
        // nothing is saved.
        waitFor(() -> dialog("Message") != null, 10000, "in-use message");
        assertTrue(onEdt(() -> kp.isShowing()));
        assertEquals(speak, KeyPreferences.getKeyStroke("k2"));
        assertEquals("", AppPreferences.speakShortcut);
    }

    @Test
    void textSizeSliderResizesInputAndOutput() {
        int old = AppPreferences.tfontsize;
        onEdt(() -> tooltipButton(mv, "Change the size of text").doClick());
        // The isShowing test picks the slider that the toggle has just shown.
        JSlider slider = onEdt(() -> find(mv, JSlider.class, JSlider::isShowing));
        try {
            // Uses a size that differs from the current one, 16 when it is already 18 and 18
            // otherwise, so the change can be seen.
            onEdt(() -> slider.setValue(old == 18 ? 16 : 18));
            // Read back from the slider, since JSlider clamps a value to its range.
            int v = slider.getValue();
            assertEquals(v, onEdt(() -> mv.getSourcePane().getFont().getSize()));
            assertEquals(v, onEdt(() -> mv.getTargetPane().getFont().getSize()));
            assertEquals(v, AppPreferences.tfontsize);
            assertEquals(v, AppPreferences.sfontsize);
        } finally {
            // Restores the saved size, then toggles the button again to hide the slider, so later
            // tests see the original font.
            onEdt(() -> slider.setValue(old));
            onEdt(() -> tooltipButton(mv, "Change the size of text").doClick());
        }
        assertFalse(onEdt(() -> slider.isShowing()));
    }

    @Test
    void languageCombosSetThePair() {
        try {
            // Selecting an item fires the combo's listeners synchronously on the EDT, so the
            // preferences can be checked right after.
            onEdt(() -> Options.comboTL.setSelectedItem("French (France)"));
            assertEquals("fr-FR", AppPreferences.fileTLang);
            assertEquals("French", LanguagePairSetup.getTargetLanguage());
            // After French and then German, workingLanguages ends with "French (France)|German
            // (Germany)", as checked below.
            assertTrue(AppPreferences.workingLanguages.endsWith("French (France)"), AppPreferences.workingLanguages);
            onEdt(() -> Options.comboSL.setSelectedItem("German (Germany)"));
            assertEquals("de-DE", AppPreferences.fileSLang);
            assertEquals("German", LanguagePairSetup.getSourceLanguage());
            assertTrue(AppPreferences.workingLanguages.endsWith("French (France)|German (Germany)"), AppPreferences.workingLanguages);
        } finally {
            // Puts back the en-US to es-ES pair that ShellStartTest expects.
            onEdt(() -> {
                Options.comboSL.setSelectedItem("English (United States)");
                Options.comboTL.setSelectedItem("Spanish (Spain)");
            });
        }
        assertEquals("en-US", AppPreferences.fileSLang);
        assertEquals("es-ES", AppPreferences.fileTLang);
    }
}
