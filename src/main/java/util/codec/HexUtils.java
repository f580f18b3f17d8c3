/*
 * Converts bytes to uppercase hex and back, and pads or strips the leading zeros of number
 * strings.
 */
package util.codec;

public class HexUtils {
    protected static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static String toHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff turns a negative byte such as -1 into 255. value >>> 4 and value &
            // 15 then stay within 0 to 15, giving "FF".
            int value = bytes[i] & 0xff;
            chars[i * 2] = HEX_DIGITS[value >>> 4];
            chars[(i * 2) + 1] = HEX_DIGITS[value & 15];
        }
        return new String(chars);
    }

    public static byte[] fromHexString(String s) {
        // Testing "".equals(s) first avoids a NullPointerException, so both null and empty input
        // throw IllegalArgumentException. An odd length drops the last character.
        if ("".equals(s) || s == null) {
            throw new IllegalArgumentException("this hexString must not be empty");
        }
        String lower = s.toLowerCase();
        int len = lower.length() / 2;
        byte[] bytes = new byte[len];
        int charIndex = 0;
        for (int i = 0; i < len; i++) {
            byte high = (byte) (Character.digit(lower.charAt(charIndex), 16) & 255);
            byte low = (byte) (Character.digit(lower.charAt(charIndex + 1), 16) & 255);
            bytes[i] = (byte) ((high << 4) | low);
            charIndex += 2;
        }
        return bytes;
    }

    public static String padLeft(String input, int fullLength) {
        StringBuffer result = new StringBuffer();
        // Zeros are added until the input fits fullLength, so padLeft("42", 5) gives "00042".
        // Input already at or over fullLength is returned unchanged.
        while (result.length() < fullLength - input.length()) {
            result.append("0");
        }
        return result.append(input).toString();
    }

    public static String stripLeadingZeros(String input) {
        String stripped = "0";
        if (input != null && !input.isEmpty()) {
            // The lookahead stops the regex from consuming the final character, so "000" becomes
            // "0" and "0012" becomes "12". Null or empty input yields "0".
            String stripped2 = input.replaceFirst("^0+(?!$)", "");
            if (!stripped2.isEmpty()) {
                stripped = stripped2;
            }
        }
        return stripped;
    }
}
