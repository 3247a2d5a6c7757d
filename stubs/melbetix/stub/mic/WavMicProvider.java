/*
 * Stand-in for a microphone (a Java Sound capture device) on machines without sound hardware.
 * Registered in META-INF/services/javax.sound.sampled.spi.MixerProvider. Only while the system property
 * melbetix.mic.wav names a WAV file does it offer a mixer with a TargetDataLine; that line delivers the file's
 * samples, converted to the format it is opened with (VoiceCapture: 16 kHz, 16-bit, mono), at real-time pace,
 * then silence. With the property unset it offers nothing, so a real microphone is used where there is one.
 */
package melbetix.stub.mic;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Each getMixer call builds a fresh WavMixer, and each getLine call on it builds a fresh WavLine,
 * so lines share no state; a line's output is paced by the wall clock measured from its start.
 */
public class WavMicProvider extends MixerProvider {

    static final String PROPERTY = "melbetix.mic.wav";

    static final Mixer.Info INFO = new Mixer.Info("Melbetix WAV microphone", "Melbetix",
            "Plays the WAV file named by " + PROPERTY + " as microphone input", "1.0") {
    };

    // 16-bit signed little-endian PCM at any rate and channel count; the line converts the file to it
    static final DataLine.Info LINE = new DataLine.Info(TargetDataLine.class, new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
            AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false));

    @Override
    public Mixer.Info[] getMixerInfo() {
        String wav = System.getProperty(PROPERTY);
        return wav == null || wav.isEmpty() ? new Mixer.Info[0] : new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (getMixerInfo().length > 0 && (info == null || info == INFO)) {
            return new WavMixer();
        }
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }

    /** What both lines lack: controls and line listeners. */
    abstract static class PlainLine implements Line {

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("Unsupported control type: " + control);
        }

        /**
         * Listeners are dropped, so no OPEN, CLOSE, START or STOP events are ever sent, unlike
         * Java Sound lines, which notify registered listeners.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    static class WavMixer extends PlainLine implements Mixer {

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[] {LINE};
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.matches(LINE);
        }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("Line not supported: " + info);
            }
            return new WavLine();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        /**
         * Always empty, even while a WavLine is open, unlike a Java Sound mixer, which lists its
         * open target lines here.
         */
        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("Synchronization not supported");
        }

        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("Synchronization not supported");
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        /**
         * Opening and closing the mixer do nothing, and isOpen always reports true.
         */
        public void open() {
        }

        public void close() {
        }

        public boolean isOpen() {
            return true;
        }

    }

    static class WavLine extends PlainLine implements TargetDataLine {

        private AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
        private AudioInputStream in;
        private int bufferSize;
        private boolean open;
        private boolean running;
        private long startNanos;
        private long delivered;

        private int byteRate() {
            return (int) format.getFrameRate() * format.getFrameSize();
        }

        // bytes the "microphone" has produced since start and not yet read
        private long ready() {
            return (System.nanoTime() - startNanos) / 1000 * byteRate() / 1_000_000 - delivered;
        }

        public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (open) {
                return;
            }
            try {
                in = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(System.getProperty(PROPERTY))));
            } catch (Exception e) {
                throw (LineUnavailableException) new LineUnavailableException("Cannot read " + System.getProperty(PROPERTY) + ": " + e).initCause(e);
            }
            this.format = format;
            this.bufferSize = bufferSize;
            delivered = 0;
            open = true;
        }

        public void open(AudioFormat format) throws LineUnavailableException {
            open(format, (int) format.getFrameRate() * format.getFrameSize() / 2);
        }

        public void open() throws LineUnavailableException {
            open(format);
        }

        public synchronized int read(byte[] b, int off, int len) {
            int frame = format.getFrameSize();
            // A length that is not a whole number of frames is rounded down here, where Java Sound
            // throws IllegalArgumentException.
            len -= len % frame;
            int n = 0;
            while (n < len && running) {
                // The backlog is not capped at bufferSize, so a late reader gets every byte since
                // start; a real capture line overruns and loses data that is not read in time.
                int k = (int) Math.min(len - n, ready());
                k -= k % frame;
                fill(b, off + n, k);
                n += k;
                delivered += k;
                if (n < len) {
                    try {
                        wait((len - n) * 1000L / byteRate() + 1);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            return n;
        }

        // the file's next samples, then silence
        private void fill(byte[] b, int off, int k) {
            int got = 0;
            try {
                while (in != null && got < k) {
                    int r = in.read(b, off + got, k - got);
                    if (r <= 0) {
                        in.close();
                        in = null;
                    } else {
                        got += r;
                    }
                }
            } catch (IOException e) {
                in = null;
            }
            Arrays.fill(b, off + got, off + k, (byte) 0);
        }

        public synchronized void start() {
            if (open && !running) {
                startNanos = System.nanoTime() - delivered * 1_000_000_000L / byteRate();
                running = true;
            }
        }

        public synchronized void stop() {
            running = false;
            notifyAll();
        }

        public synchronized void close() {
            running = false;
            open = false;
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
            in = null;
            notifyAll();
        }

        public synchronized boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return isRunning();
        }

        public synchronized boolean isOpen() {
            return open;
        }

        public synchronized int available() {
            return running ? (int) Math.min(bufferSize, ready()) : 0;
        }

        public void drain() {
        }

        /**
         * Nothing is discarded, since pending bytes come from the clock; Java Sound's flush drops
         * buffered unread data.
         */
        public void flush() {
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        public synchronized long getLongFramePosition() {
            return delivered / format.getFrameSize();
        }

        public long getMicrosecondPosition() {
            return (long) (getLongFramePosition() * 1_000_000L / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line.Info getLineInfo() {
            return LINE;
        }

    }
}
