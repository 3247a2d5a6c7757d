/*
 * Checks whether a file's bytes decode cleanly in a chosen charset. The constructor builds a
 * decoder set to report errors instead of substituting characters, and validateFile streams the
 * whole file through it, treating any decoding failure as invalid.
 */
package melbetix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class EncodingValidator {
    private final CharsetDecoder decoder;

    public EncodingValidator(String charsetName) {
        
        // Charset.forName throws for an unknown or unsupported name, so an invalid charset fails
        // at construction.
        Charset charset = Charset.forName(charsetName);
        decoder = charset.newDecoder();
        // REPORT makes the reader throw CharacterCodingException on bad or unmappable bytes
        // instead of silently inserting replacement characters.
        decoder.onMalformedInput(CodingErrorAction.REPORT);
        decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
    }

    /**
     * Returns false on a decoding error and also on any other I/O failure, such as a missing file,
     * so false does not distinguish the two.
     */
    public boolean validateFile(File file)  {
        boolean result = true;
        long total = 0;
        InputStreamReader isr = null;
        char[] buf = new char[65536];
        int chars;

        try {
            isr = new InputStreamReader(new FileInputStream(file), decoder);
            while ((chars = isr.read(buf)) >= 0) {
                total += chars;
            }
        } catch(CharacterCodingException ex) {
            result = false;
        } catch (IOException ex) {
            result = false;
        } finally {
            // A close failure is only logged and leaves the result unchanged.
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException ex) {
                    System.err.println("Failed to close file: " + ex.toString());
                }
            }
        }

        return result;
    }
}
