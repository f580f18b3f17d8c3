/*
 * Converts between byte arrays and uppercase hex text. decode maps pairs of digits through a
 * 128-entry lookup table, and encodeRange emits two characters per byte from a digit array.
 */
package util.codec;

public class HexCodec {
    private static final char[] hexChars = "0123456789ABCDEF".toCharArray();
    private static final byte[] nibbleValues = new byte[128];

    // lookup table from an ASCII hex digit to its value
    static {
        // Each pass sets one digit and two letters. For 3, '3' (48+3) maps to 3, and both 'D'
        // (65+3) and 'd' (97+3) map to 13.
        for (int digit = 0; digit < 10; digit++) {
            byte[] table = nibbleValues;
            table[digit + 48] = (byte) digit;
            byte letter = (byte) (digit + 10);
            table[digit + 65] = letter;
            table[digit + 97] = letter;
        }
    }

    public static byte[] decode(String hex) {
        // Newlines and spaces are removed and the text is uppercased. An odd count drops the last
        // character, and & 127 keeps every index inside the table. For "0a ff", the pair 'F','F'
        // gives (15<<4)+15 = 255, which is stored as byte -1.
        char[] chars = hex.replace("\n", "").replace(" ", "").toUpperCase().toCharArray();
        byte[] decoded = new byte[chars.length / 2];
        int charPosition = 0;
        for (int position = 0; position < decoded.length; position++) {
            byte[] table = nibbleValues;
            decoded[position] = (byte) ((table[chars[charPosition] & 127] << 4) + table[chars[charPosition + 1] & 127]);
            charPosition += 2;
        }
        return decoded;
    }

    public static String encode(byte[] bytes) {
        return encodeRange(bytes, 0, bytes.length);
    }

    public static String encodeRange(byte[] bytes, int offset, int length) {
        char[] chars = new char[length * 2];
        int charPosition = 0;
        for (int position = offset; position < offset + length; position++) {
            byte b = bytes[position];
            int charPosition2 = charPosition + 1;
            char[] digits = hexChars;
            // For byte 0xA7 (-89) the int form is 0xFFFFFFA7. Masking with 240 and shifting gives
            // 10, which is 'A'; masking with 15 gives 7.
            chars[charPosition] = digits[(b & 240) >>> 4];
            charPosition = charPosition2 + 1;
            chars[charPosition2] = digits[b & 15];
        }
        return new String(chars);
    }
}
