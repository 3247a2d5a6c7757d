/*
 * Records speech from the microphone and returns it as a base64-encoded WAV, and plays base64
 * audio sent back as a reply. captureMic opens the shared static microphone line and reads it in a
 * blocking loop. The loop ends after about three seconds without loud input, or when stopCapture,
 * called from another thread, closes the line. Captured PCM is wrapped in a WAV header by
 * convertPcmToWav and then encoded. Playback decodes base64 and writes the bytes to a 24 kHz
 * output line after a short fade-in.
 */
package melbetix.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class VoiceCapture {
	
    private static final int SAMPLE_RATE = 16000;
    /**
     * 4096 bytes is 2048 16-bit mono samples, or 128 ms at 16 kHz, so silence is judged per 128 ms
     * chunk.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * Compared with the mean absolute sample value of a chunk, on the signed 16-bit scale.
     */
    private static final int SILENCE_THRESHOLD = 500;
    private static final int SILENCE_DURATION = 3000;
    
    /**
     * Shared between captureMic, which assigns it, and isRunning/stopCapture, which let another
     * thread query or end a recording.
     */
    private static TargetDataLine microphone;

     

    public static String captureMic() {
    	
        try {
        	
            // The format is 16-bit signed little-endian mono. isSilent and the WAV header both
            // depend on this byte order and layout.
            AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);

            if (!AudioSystem.isLineSupported(info)) {
                System.out.println("Microphone not supported!");
                return null;
            }

            microphone = (TargetDataLine) AudioSystem.getLine(info);
            microphone.open(format);
            microphone.start();

            System.out.println("Recording...");
            
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];

            long lastSoundTime = System.currentTimeMillis();
            boolean soundDetected = false;
        
            while (true) {
            	
                int bytesRead = microphone.read(buffer, 0, buffer.length);
                // Every chunk is kept, silent ones included, so the returned audio contains the
                // trailing pause.
                out.write(buffer, 0, bytesRead);

                // The isOpen check lets a line closed by stopCapture end the loop, and what was
                // captured up to then is still returned.
                if (isSilent(buffer) || !microphone.isOpen()) {
                	
                    // The time is measured from the last loud chunk, or from the start. A
                    // recording that is silent throughout therefore ends after about 3 s.
                    if (System.currentTimeMillis() - lastSoundTime > SILENCE_DURATION || !microphone.isOpen()) {
                        microphone.stop();
                        microphone.close();
                        
                        System.out.println("Converting wave...");
                        byte[] audioData = out.toByteArray();
                        byte[] audioWav = convertPcmToWav(audioData, SAMPLE_RATE, 16, 1); // mono 16kHz 16-bit
                        String base64Wav = Base64.getEncoder().encodeToString(audioWav);
                        System.out.println("Done.");
                        
                        // If no chunk ever crossed the threshold, null is returned even though a
                        // WAV was built.
                        if(soundDetected)
                        	return base64Wav;
                        else
                        	return null;
                    }
                } else {
                    lastSoundTime = System.currentTimeMillis();
                    soundDetected = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static boolean isRunning() {
    	
    	// True only while the line has been started and not yet stopped.
    	if(microphone != null && microphone.isRunning()) {
    		
    		return true;
   		}
    	return false;
    }
    
    public static void stopCapture() {
    	
    	// Stopping and closing the line makes the capture loop see it as closed and finish its
    	// recording.
    	if(microphone != null && microphone.isRunning()) {
    		microphone.stop();
    		microphone.close();
    		System.out.println("Stopped recording");
    	}
    }
    		
    

    private static void saveToWav(byte[] audioData, AudioFormat format, String filename) throws IOException {
    	
        ByteArrayInputStream bais = new ByteArrayInputStream(audioData);
        
        // The frame count is the byte length divided by the frame size, which is 2 bytes for
        // 16-bit mono.
        AudioInputStream audioInputStream = new AudioInputStream(
            bais, format, audioData.length / format.getFrameSize()
        );
        
        File wavFile = new File(filename);
        AudioSystem.write(audioInputStream, AudioFileFormat.Type.WAVE, wavFile);

        audioInputStream.close();
        System.out.println("WAV file saved: " + wavFile.getAbsolutePath());
    }

    private static String encodeWavToBase64(String filename) throws IOException, Exception {
    	
        byte[] wavBytes = Files.readAllBytes(Paths.get(filename));
        return Base64.getEncoder().encodeToString(wavBytes);
    }
    

    private static boolean isSilent(byte[] buffer) {
    	
        int sum = 0;
        
        for (int i = 0; i < buffer.length; i += 2) {
        	
            // Joins a little-endian pair. The high byte keeps its sign and the low byte is masked:
            // bytes 0x10, 0xFF give (−1 << 8) | 0x10 = −240.
            int sample = (buffer[i + 1] << 8) | (buffer[i] & 0xFF);
            sum += Math.abs(sample);
        }
        
        // Divides by the sample count, so 4096 bytes gives 2048 samples. An average below 500
        // counts as silence.
        int average = sum / (buffer.length / 2);
        return average < SILENCE_THRESHOLD;
    }
    


    private static void playWavBytes(byte[] audioBytes) throws Exception {
        // Assume 16-bit PCM, 24kHz, mono
        AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                24000f, 16, 1, 2, 24000f, false);

        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
        // The bytes are played as raw PCM in the format above, with no header parsing.
        SourceDataLine line = (SourceDataLine) AudioSystem.getLine(info);
        line.open(format);
        line.start();

        // fade-in to reduce pops
        applyFadeIn(audioBytes, 500); // 500 samples (~20ms) fade-in

        // Write data
        line.write(audioBytes, 0, audioBytes.length);
        // drain blocks until every queued byte has played, so closing the line does not cut off
        // the end.
        line.drain();
        line.stop();
        line.close();

        System.out.println("Playback finished.");
    }

    private static void applyFadeIn(byte[] audio, int fadeSamples) {
        // Scales the first samples in place with a linear gain i/fadeSamples. Sample 250 of 500 is
        // halved and sample 0 becomes 0. The loop stops early on short arrays.
        for (int i = 0; i < fadeSamples && i * 2 < audio.length; i++) {
            float gain = (float) i / fadeSamples;
            int index = i * 2;
            short sample = (short) ((audio[index + 1] << 8) | (audio[index] & 0xFF));
            sample = (short) (sample * gain);
            audio[index] = (byte) (sample & 0xFF);
            audio[index + 1] = (byte) ((sample >> 8) & 0xFF);
        }
    }
    
    public static void playAIResponse(String base64Audio) throws Exception {
        byte[] audioBytes = java.util.Base64.getDecoder().decode(base64Audio.getBytes("UTF-8"));
        playWavBytes(audioBytes);
    }
    

    /**
     * Builds a 44-byte PCM WAV header followed by the data. DataOutputStream writes big-endian, so
     * each numeric field is byte-reversed to give the little-endian order WAV requires.
     */
    public static byte[] convertPcmToWav(byte[] pcmData, int sampleRate, int bitsPerSample, int channels) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

        // For 16 kHz, mono, 16-bit: 16000 × 1 × 2 = 32000 bytes per second.
        int byteRate = sampleRate * channels * (bitsPerSample / 8);
        int subChunk2Size = pcmData.length;
        // 36 counts the header bytes after the ChunkSize field up to the data: "WAVE" (4), the fmt
        // chunk (24) and the data chunk's id and size (8).
        int chunkSize = 36 + subChunk2Size;

        // RIFF header
        dataOutputStream.writeBytes("RIFF"); // ChunkID
        dataOutputStream.writeInt(Integer.reverseBytes(chunkSize)); // ChunkSize
        dataOutputStream.writeBytes("WAVE"); // Format

        // fmt subchunk
        dataOutputStream.writeBytes("fmt "); // Subchunk1ID
        dataOutputStream.writeInt(Integer.reverseBytes(16)); // Subchunk1Size
        dataOutputStream.writeShort(Short.reverseBytes((short) 1)); // AudioFormat (PCM)
        dataOutputStream.writeShort(Short.reverseBytes((short) channels)); // NumChannels
        dataOutputStream.writeInt(Integer.reverseBytes(sampleRate)); // SampleRate
        dataOutputStream.writeInt(Integer.reverseBytes(byteRate)); // ByteRate
        dataOutputStream.writeShort(Short.reverseBytes((short) (channels * (bitsPerSample / 8)))); // BlockAlign
        dataOutputStream.writeShort(Short.reverseBytes((short) bitsPerSample)); // BitsPerSample

        // data subchunk
        dataOutputStream.writeBytes("data"); // Subchunk2ID
        dataOutputStream.writeInt(Integer.reverseBytes(subChunk2Size)); // Subchunk2Size
        dataOutputStream.write(pcmData); // Audio data
        dataOutputStream.flush();

        return outputStream.toByteArray();
    }
}
