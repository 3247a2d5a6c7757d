package melbetix;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes the key strings shipped with the program.
 */
public class EncryptUtils {

    /**
     * Decodes a Base64 string whose bytes were XOR-ed with the passphrase.
     * Returns "" if the string is not valid Base64.
     */
    public static String decodeKey(String encoded, String passphrase) {
        byte[] data;
        try {
            data = Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException ex) {
            return "";
        }
        byte[] pass = passphrase.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ pass[i % pass.length]);
        }
        return new String(data, StandardCharsets.UTF_8);
    }
}
