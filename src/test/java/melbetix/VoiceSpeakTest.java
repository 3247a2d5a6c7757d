package melbetix;

import static melbetix.TestApp.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import melbetix.audio.VoiceCapture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Voice prompts (issue 8): the Speak button in each mode and the speak shortcut record from the microphone
 * stand-in (stubs/melbetix/stub/mic, fed the WAV named by melbetix.mic.wav) and send the recording to the
 * OpenAI stand-in, whose answer describes the audio it received ("[audio N bytes, S s at 16000 Hz ...]").
 */
@Timeout(value = 90, unit = TimeUnit.SECONDS)
class VoiceSpeakTest {

    /**
     * Names the WAV file the microphone reads; idle() points it at the spoken file before each
     * test and cleanUp() clears it after.
     */
    private static final String MIC = "melbetix.mic.wav";
    /**
     * Takes the recorded length from the answer, e.g. "4.2 s at 16000 Hz 16-bit mono" gives 4.2.
     */
    private static final Pattern SECONDS = Pattern.compile("([0-9.]+) s at 16000 Hz 16-bit mono");

    private static MainView view;
    private static JTextPane output;
    private static File dir;
    private static File spoken;
    private static double spokenSeconds;

    @BeforeAll
    static void startApp() throws Exception {
        view = TestApp.start();
        output = TestApp.onEdt(view::getTargetPane);
        dir = new File(System.getProperty("user.home"), "voice");
        dir.mkdirs();
        spoken = new File(dir, "spoken.wav");
        // If espeak-ng is missing, fails, runs past 20 s or writes nothing beyond a WAV header, a
        // 2.5 s tone at amplitude 8000 is used instead.
        if (!espeak(spoken, "Good morning. Please tell me how the weather will be tomorrow.")) {
            tone(spoken, 2.5, 8000);
        }
        try (AudioInputStream in = AudioSystem.getAudioInputStream(spoken)) {
            // Frames divided by frame rate, e.g. the fallback tone has 55125 frames at 22050 Hz,
            // which gives 2.5 s.
            spokenSeconds = in.getFrameLength() / in.getFormat().getFrameRate();
        }
    }

    @BeforeEach
    void idle() {
        // A recording or request left over from the previous test would otherwise put its answer
        // in this test's Output pane.
        TestApp.waitFor(() -> !VoiceCapture.isRunning()
                && !view.getResourceView().getAIService().connectionInProgress(), 20000, "the AI service to be idle");
        System.setProperty(MIC, spoken.getPath());
    }

    @AfterEach
    void cleanUp() {
        System.clearProperty(MIC);
        TestApp.closeDialogs();
    }

    // Speak button, modes Translate, Transcribe and Voice chat: the whole recording (speech, then 3 s of silence)
    // is answered in the Output pane; the first modes also put the answer on the clipboard, Voice chat does not.
    @ParameterizedTest
    @CsvSource({"0, Translate this", "2, Transcribe this recording", "3, reply to: [audio"})
    void speakButtonAnswersTheRecording(int mode, String prompt) {
        String answer = speak(mode);
        assertTrue(answer.contains(prompt), answer);
        double s = seconds(answer);
        // The lower bound is the full spoken length. The upper bound allows the trailing 3 s of
        // silence plus 2 s of slack.
        assertTrue(s >= spokenSeconds && s < spokenSeconds + 5, "recorded " + s + " s of " + spokenSeconds + " s: " + answer);
        // Modes 0 and 2 copy the answer to the clipboard; mode 3 is Voice chat.
        if (mode < 3) {
            assertEquals(answer, TestApp.clipboardText());
        } else {
            assertNotEquals(answer, TestApp.clipboardText());
        }
    }

    // Another service selected after ChatGPT was used: ChatGPT only transcribes, the selected service translates.
    @Test
    void theSelectedServiceAnswersTheRecording() {
        TestApp.onEdt(() -> view.getResourceView().setAIService(2));
        try {
            String answer = speak(0);
            assertTrue(answer.startsWith("[claude-") && answer.contains("Transcribe this recording"), answer);
        } finally {
            // Restores service 1 even if the assertion fails, so later tests do not run against
            // the other service.
            TestApp.onEdt(() -> view.getResourceView().setAIService(1));
        }
    }

    // Voice edit: the text selected in another window is sent with the recording, and with auto-paste the answer
    // replaces that selection.
    @Test
    void voiceEditRewritesTheSelectionOfAnotherWindow() throws Exception {
        JTextArea area = TestApp.onEdt(() -> new JTextArea("Please fix this sentence"));
        JFrame other = TestApp.onEdt(() -> {
            JFrame f = new JFrame("Another program");
            f.add(area);
            f.setBounds(200, 200, 400, 150);
            f.setVisible(true);
            return f;
        });
        // This is a static preference shared by all tests, so the finally block turns it off
        // again.
        AppPreferences.autoPaste = true;
        try {
            TestApp.waitFor(area::isShowing, 5000, "the other window");
            Point p = TestApp.onEdt(area::getLocationOnScreen);
            Robot robot = new Robot();
            // Clicking inside the other window moves the focus to it, and the recording is then
            // taken from that window's selection.
            robot.mouseMove(p.x + 30, p.y + 10);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            robot.waitForIdle();   // the click's own caret move must not undo the selection below
            TestApp.waitFor(area::isFocusOwner, 5000, "the other window to have the focus");
            TestApp.onEdt(area::selectAll);

            String answer = speak(1);
            // The selected text comes before the audio in the prompt.
            assertTrue(answer.contains("reply to: Please fix this sentence [audio"), answer);
            assertEquals(answer, TestApp.clipboardText());
            TestApp.waitFor(() -> area.getText().equals(answer), 10000, "the answer pasted over the selection");
        } finally {
            AppPreferences.autoPaste = false;
            TestApp.onEdt(other::dispose);
        }
    }

    // Voice chat after a typed chat: the earlier exchange goes before the new spoken question, so the model
    // answers the recording, not the earlier question.
    @Test
    void voiceChatAnswersTheNewQuestionAfterTheEarlierExchanges() {
        TestApp.onEdt(() -> view.getResourceView().chatAI("What is a cat?"));
        TestApp.waitFor(() -> output.getText().contains("reply to: What is a cat?"), 20000, "the chat answer");
        // Waits again, this time for the typed chat to finish, so its request is not still running
        // when the recording starts.
        idle();
        String answer = speak(3);
        assertTrue(answer.contains("reply to: [audio") && answer.contains("earlier messages"), answer);
    }

    // Speak shortcut (Ctrl+M, single or double press): pressing it starts a recording, pressing it again while the
    // speaker is still talking stops that same recording, which is then sent at once.
    @ParameterizedTest
    @ValueSource(ints = {1, 2})
    void speakShortcutStartsAndStopsTheSameRecording(int presses) throws Exception {
        // The 20 s tone never falls silent, so only the shortcut can end this recording.
        System.setProperty(MIC, tone(new File(dir, "long.wav"), 20, 8000).getPath());
        ClipboardHandler ch = view.getResourceView().getClipboardHandler();
        AppPreferences.speakShortcutActive = true;
        AppPreferences.speakShortcut = "M 2";
        AppPreferences.speakAction = presses;
        ch.setSpeakActionKey();
        TestApp.onEdt(() -> output.setText(""));

        // For a double press, this sends the first press alone, which must not start a recording.
        // For a single press, it sends nothing.
        pressCtrlM(ch, presses - 1);
        Thread.sleep(1000);
        assertFalse(VoiceCapture.isRunning(), "started before the shortcut was complete");
        pressCtrlM(ch, 1);
        TestApp.waitFor(VoiceCapture::isRunning, 5000, "the recording to start");
        Thread.sleep(1500);
        // The full shortcut again, pressed while the tone is still playing, stops the recording.
        pressCtrlM(ch, presses);
        TestApp.waitFor(() -> output.getText().contains("[audio"), 15000, "the answer to the stopped recording");
        double s = seconds(TestApp.onEdt(() -> output.getText()));
        // About 1.5 s is recorded between the start and stop presses. The bounds allow for latency
        // and stay far below the 20 s tone.
        assertTrue(s > 1 && s < 5, "recorded " + s + " s");
    }

    // Nothing but silence: the recording ends 3 s after it started and nothing is sent.
    @Test
    void silenceEndsTheRecordingAndSendsNothing() throws Exception {
        // Amplitude 0 gives 1 s of all-zero samples, so there is silence from the start.
        System.setProperty(MIC, tone(new File(dir, "silence.wav"), 1, 0).getPath());
        int prompts = AppPreferences.countAIPrompts;
        TestApp.onEdt(() -> output.setText("before"));
        TestApp.onEdt(() -> button("Speak").doClick());
        TestApp.waitFor(VoiceCapture::isRunning, 5000, "the recording to start");
        long start = System.currentTimeMillis();
        TestApp.waitFor(() -> !VoiceCapture.isRunning(), 10000, "the recording to end");
        // 2500 ms rather than 3000 allows for timing slack in the 3 s silence limit.
        assertTrue(System.currentTimeMillis() - start >= 2500, "ended before 3 s of silence");
        // Gives a late request time to show up in the prompt count or in the Output pane.
        Thread.sleep(1500);
        assertEquals(prompts, AppPreferences.countAIPrompts);
        assertEquals("before", TestApp.onEdt(() -> output.getText()));
    }

    private static String speak(int mode) {
        TestApp.onEdt(() -> {
            combo().setSelectedIndex(mode);
            output.setText("");
            button("Speak").doClick();
        });
        // An answer counts as arrived once it names this model.
        TestApp.waitFor(() -> output.getText().contains("gpt-4o-mini-audio-preview"), 30000, "the answer to the recording");
        return TestApp.onEdt(() -> output.getText());
    }

    private static void pressCtrlM(ClipboardHandler ch, int times) {
        for (int i = 0; i < times; i++) {
            // Sends only a key-pressed event with left Ctrl held, and no release event.
            ch.nativeKeyPressed(new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_PRESSED, NativeKeyEvent.CTRL_L_MASK, 0,
                    NativeKeyEvent.VC_M, NativeKeyEvent.CHAR_UNDEFINED, NativeKeyEvent.KEY_LOCATION_STANDARD));
        }
    }

    private static double seconds(String answer) {
        Matcher m = SECONDS.matcher(answer);
        assertTrue(m.find(), answer);
        return Double.parseDouble(m.group(1));
    }

    private static AbstractButton button(String text) {
        return find(view, AbstractButton.class, b -> text.equals(b.getText()));
    }

    private static JComboBox<?> combo() {
        // Identifies the mode box by its four items, the last being "Voice chat". The mode numbers
        // used in these tests are indices into it.
        return find(view, JComboBox.class, c -> c.getItemCount() == 4 && "Voice chat".equals(c.getItemAt(3)));
    }

    private static boolean espeak(File wav, String text) {
        try {
            Process p = new ProcessBuilder("espeak-ng", "-w", wav.getPath(), text).inheritIO().start();
            // A file of 44 bytes or fewer is at most a WAV header and holds no audio.
            return p.waitFor(20, TimeUnit.SECONDS) && p.exitValue() == 0 && wav.length() > 44;
        } catch (Exception e) {
            return false;
        }
    }

    // a 440 Hz tone (silence at amplitude 0), 22.05 kHz 16-bit mono, so the microphone converts it
    private static File tone(File wav, double seconds, int amplitude) throws Exception {
        int rate = 22050;
        // Two bytes per mono 16-bit frame, e.g. 2.5 s gives 55125 frames and 110250 bytes.
        byte[] pcm = new byte[(int) (seconds * rate) * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / rate));
            // The low byte goes first, matching the little-endian format (bigEndian false) below.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
        // The length is given in frames, which is half the byte count.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2),
                AudioFileFormat.Type.WAVE, wav);
        return wav;
    }
}
