/*
 * Converts between byte arrays and uppercase hex text. hexToBytes decodes pairs of digits through
 * the HEX_VALUES lookup table. The dump and bytesToHex methods emit two HEX_DIGITS characters per
 * byte, over the whole array or a range.
 */
package app.emv.tlv;

import androidx.annotation.NonNull;

public class HexUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Indexed by character code 0 to 127. Entries that are never set stay 0, so a character
     * without an entry decodes as digit 0.
     */
    private static final byte[] HEX_VALUES = new byte[128];

    static {
        for (int i = 0; i < 10; i++) {
            HEX_VALUES['0' + i] = (byte) i;
            HEX_VALUES['A' + i] = (byte) (0xA + i);
            HEX_VALUES['a' + i] = (byte) (0xA + i);
        }
    }

    @NonNull
    public static byte[] hexToBytes(@NonNull String hexStr) {
        // Newlines and spaces are removed before pairing. An odd trailing digit is dropped by the
        // length/2 division, so "0A1f" gives {0x0A, 0x1F} and "ABC" gives {0xAB}.
        hexStr = hexStr.replace("\n", "").replace(" ", "");
        hexStr = hexStr.toUpperCase();
        char[] hex = hexStr.toCharArray();
        int length = hex.length / 2;
        byte[] rawData = new byte[length];
        for (int i = 0, j = 0; i < length; i++) {
            // The & 0x7F keeps the index inside the 128-entry table for characters above ASCII.
            int high = (HEX_VALUES[hex[j++] & 0x7F] << 4);
            int low = HEX_VALUES[hex[j++] & 0x7F];
            rawData[i] = (byte) (high + low);
        }
        return rawData;
    }

    @NonNull
    public static String dumpBytes(@NonNull byte[] data) {
        return dumpBytesRange(data, 0, data.length);
    }

    @NonNull
    public static String dumpBytesRange(@NonNull byte[] data, int offset, int len) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(len);
        sb.append("] :");
        int i = 0;
        for (int x = offset; x < offset + len; x++) {
            byte c = data[x];
            // A double space opens every group of four bytes, so bytes 01 to 05 dump as "[5] :  01
            // 02 03 04  05".
            if ((i++ % 4) == 0) {
                sb.append("  ");
            } else {
                sb.append(' ');
            }
            sb.append(HEX_DIGITS[(c & 0xF0) >>> 4]);
            sb.append(HEX_DIGITS[c & 0x0F]);
        }
        return sb.toString();
    }

    @NonNull
    public static String bytesToHex(@NonNull byte[] data) {
        return bytesToHexRange(data, 0, data.length);
    }

    @NonNull
    public static String bytesToHexRange(@NonNull byte[] data, int offset, int len) {
        char[] chars = new char[len * 2];

        int i = 0;
        for (int x = offset; x < offset + len; x++) {
            byte c = data[x];
            chars[i++] = HEX_DIGITS[(c & 0xF0) >>> 4];
            chars[i++] = HEX_DIGITS[(c & 0x0F)];
        }

        return new String(chars);
    }
}
