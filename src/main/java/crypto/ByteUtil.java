/*
 * Computes SHA-1 digests of strings or byte arrays and returns them as lowercase hex text, two
 * characters per byte.
 */
package crypto;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ByteUtil {

    public static String sha1Hex(String message) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // ISO-8859-1 maps each character to one byte, so message.length() equals the number of
        // bytes hashed.
        md.update(message.getBytes("iso-8859-1"), 0, message.length());
        byte[] digest = md.digest();
        return toHex(digest);
    }

    public static String sha1OfBytes(byte[] data) {
        byte[] result = null;
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
            sha1.reset();
            result = sha1.digest(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

        }
        return toHex(result);
    }

    /**
     * Emits the high nibble, then the low nibble, of each byte; masking with 0xf after the shift
     * removes sign extension, so byte 0xAB (-85) gives 'a' then 'b'.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder buffer = new StringBuilder();
        int j = 0;
        for (byte b : bytes) {
            j = (b >>> 4) & 0xf;
            for (int i = 0; i < 2; i++) {
                if (j >= 0 && j <= 9)
                    buffer.append((char) ('0' + j));
                else
                    buffer.append((char) ('a' + (j - 10)));
                j = b & 0xf;
            }
        }
        return buffer.toString();
    }
}
