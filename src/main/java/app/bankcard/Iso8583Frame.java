/*
 * The frame engine of both switch dialects (S2M, SIPA): the field table, the packing and unpacking
 * of the bitmap and fields, and the sub-TLV. Plain Java, no Android, so the switch stand-in
 * (server.BankSwitchStandIn) reads and writes its frames with it as well. Iso8583Messages adds and
 * reads the TPDU and MTI and builds the S2M messages, SipaMessageBuilder the SIPA ones.
 *
 * FRAME (both dialects; the builders return the hex of everything after the length header,
 * FormatUtils.frame adds the header; the parsers take the whole received frame as hex)
 *   length   2 bytes, binary big-endian: number of bytes that follow
 *   TPDU     5 bytes: 60, NII (2 bytes BCD, AppPreferences.getNii(): S2M "0212", SIPA "0300"),
 *            00 00. A reply's TPDU is skipped unread.
 *   MTI      2 bytes BCD
 *   bitmap   8 bytes, primary only (bit 1 = field 1 .. bit 64 = field 64, high bit first)
 *   fields   in number order, formats:
 *     2  PAN                 LLVAR n..19   1-byte BCD digit count, digits BCD, odd count padded F
 *     3  processing code     n6            3 bytes BCD
 *     4  amount (rial)       n12           6 bytes BCD
 *     11 STAN                n6            3 bytes BCD
 *     12 local time hhmmss   n6            3 bytes BCD
 *     13 local date MMDD     n4            2 bytes BCD
 *     32 IIN                 LLVAR n..11   as field 2
 *     35 track 2             LLVAR z..37   as field 2, '=' written as D
 *     37 RRN                 an12          ASCII, space padded
 *     39 response code       an2           ASCII
 *     41 terminal id         ans8          ASCII, space padded
 *     42 merchant id         ans15         ASCII, space padded
 *     48 additional data     LLLVAR        2-byte BCD byte count, then the bytes (sub-TLV below)
 *     52 PIN block           b8            8 bytes
 *     55 ICC data            LLLVAR        request: EMV BER-TLV (Field55Data); reply: sub-TLV
 *     59 accounts            LLLVAR        ASCII, entries joined by ';' -- request: index|sheba|
 *                                          amount|share per chosen account; configuration reply:
 *                                          caption|sheba|index|owner|bank per account
 *     61 bill data           LLLVAR        ASCII, shown as is
 *     62 discount            LLLVAR        ASCII digits: the amount payable after a discount
 *     63 tagged data         LLLVAR        sub-TLV
 *   A reply carries the request's fields 3, 4, 11, 41, 42 back, plus 12, 13, 37, 39.
 * SUB-TLV (fields 48, 55 in replies, 63): repeated [2-byte BCD L = 2 + value bytes][tag, 2 ASCII
 *   digits][value, UTF-8 text]. Tags: 01 year yy (63 of the logon and master-key replies, 48 of
 *   the master-key approval reply; joined with fields 13 and 12 into the switch time), 02 switch
 *   time yyMMddHHmmss, 10 shop name, 11 address, 12 postal code, 13 shop phone, 14/15 first/second
 *   receipt type, 16 masked PAN, 17 holder name, 18 bill title, 19 charge serial, 20 charge code
 *   (3DES under the DP key, digits padded F), 21 kala-barg code, 22 kala-barg bill code, 23/24/25
 *   PIN/MAC/DP key (32 hex each, under the master key), 26/27 server EC points A/B (hex),
 *   28 master key (32 hex, 3DES under the key derived from A), 30/31 real/available balance,
 *   32 credit amount; requests: 40 OTP (S2M: its SHA-1 hex), 41 terminal EC point
 *   (FormatUtils.toLengthPrefixed hex), 42 master key data, 50 purchase id, 51 advice code
 *   (2112 purchase, 2114 bill, 2117 kala-barg), 52 paid amount, 53 bill id, 54 payment id,
 *   55 invoice number, 56 operator code, 57 phone number, 58 products (barcode|count|amount;...).
 *   The S2M configuration reply's 48 uses the same form with its own types (PosChecks).
 */
package app.bankcard;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import util.codec.HexUtils;

public class Iso8583Frame {

    // field number -> format: n<digits> fixed BCD, a<chars> fixed text, b<bytes> fixed binary,
    // LL BCD-count digits, LLL BCD-count bytes
    private static final Map<Integer, String> FORMATS = new TreeMap<>();

    static {
        FORMATS.put(2, "LL");
        FORMATS.put(3, "n6");
        FORMATS.put(4, "n12");
        FORMATS.put(11, "n6");
        FORMATS.put(12, "n6");
        FORMATS.put(13, "n4");
        FORMATS.put(32, "LL");
        FORMATS.put(35, "LL");
        FORMATS.put(37, "a12");
        FORMATS.put(39, "a2");
        FORMATS.put(41, "a8");
        FORMATS.put(42, "a15");
        FORMATS.put(48, "LLL");
        FORMATS.put(52, "b8");
        FORMATS.put(55, "LLL");
        FORMATS.put(59, "LLL");
        FORMATS.put(61, "LLL");
        FORMATS.put(62, "LLL");
        FORMATS.put(63, "LLL");
    }

    // tag, value, tag, value ... -> hex of the sub-TLV; null values are left out, and null when
    // none is left
    public static String subTlv(String... tagsAndValues) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            if (tagsAndValues[i + 1] == null)
                continue;
            byte[] value = tagsAndValues[i + 1].getBytes(StandardCharsets.UTF_8);
            sb.append(HexUtils.padLeft("" + (value.length + 2), 4)).append(FormatUtils.stringToHex(tagsAndValues[i]))
                    .append(FormatUtils.bytesToHex(value));
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    // hex of a sub-TLV -> tag -> value text; stops at the first entry that does not fit
    public static Map<String, String> readSubTlv(String hex) {
        Map<String, String> values = new TreeMap<>();
        while (hex != null && hex.length() >= 8) {
            int end;
            try {
                end = 4 + Integer.parseInt(hex.substring(0, 4)) * 2;
            } catch (NumberFormatException e) {
                break;
            }
            if (end < 8 || end > hex.length())
                break;
            values.put(FormatUtils.hexToString(hex.substring(4, 8)), FormatUtils.hexToString(hex.substring(8, end)));
            hex = hex.substring(end);
        }
        return values;
    }

    // field number -> value (digits, text, or hex for binary and LLL fields) -> hex of the
    // bitmap and fields
    public static String pack(TreeMap<Integer, String> fields) {
        byte[] bitmap = new byte[8];
        StringBuilder data = new StringBuilder();
        for (Map.Entry<Integer, String> field : fields.entrySet()) {
            if (field.getValue() == null)
                continue;
            int no = field.getKey();
            bitmap[(no - 1) / 8] |= (byte) (0x80 >> ((no - 1) % 8));
            String format = FORMATS.get(no);
            String value = field.getValue();
            if (format.equals("LL")) {
                String digits = value.replace('=', 'D');
                data.append(HexUtils.padLeft("" + digits.length(), 2)).append(digits.length() % 2 == 0 ? digits : digits + "F");
            } else if (format.equals("LLL")) {
                data.append(HexUtils.padLeft("" + value.length() / 2, 4)).append(value.toUpperCase());
            } else if (format.charAt(0) == 'n') {
                data.append(HexUtils.padLeft(value, Integer.parseInt(format.substring(1))));
            } else if (format.charAt(0) == 'a') {
                StringBuilder text = new StringBuilder(value);
                while (text.length() < Integer.parseInt(format.substring(1)))
                    text.append(' ');
                data.append(FormatUtils.stringToHex(text.toString()));
            } else {
                data.append(value.toUpperCase());
            }
        }
        return FormatUtils.bytesToHex(bitmap) + data;
    }

    // hex of the bitmap and fields -> field number -> value
    public static TreeMap<Integer, String> unpack(String message) {
        TreeMap<Integer, String> fields = new TreeMap<>();
        byte[] bitmap = FormatUtils.hexToBytes(message.substring(0, 16));
        int pos = 16;
        for (int no = 2; no <= 64; no++) {
            if ((bitmap[(no - 1) / 8] & (0x80 >> ((no - 1) % 8))) == 0)
                continue;
            String format = FORMATS.get(no);
            if (format == null)
                throw new IllegalArgumentException("field " + no + " is not in the layout");
            int length;
            String value;
            if (format.equals("LL")) {
                length = Integer.parseInt(message.substring(pos, pos + 2));
                pos += 2;
                value = message.substring(pos, pos + length).replace('D', '=');
                pos += length + length % 2;
            } else if (format.equals("LLL")) {
                length = Integer.parseInt(message.substring(pos, pos + 4)) * 2;
                pos += 4;
                value = message.substring(pos, pos + length);
                pos += length;
            } else if (format.charAt(0) == 'n') {
                length = Integer.parseInt(format.substring(1));
                value = message.substring(pos, pos + length);
                pos += length + length % 2;
            } else if (format.charAt(0) == 'a') {
                length = Integer.parseInt(format.substring(1)) * 2;
                value = FormatUtils.hexToString(message.substring(pos, pos + length)).trim();
                pos += length;
            } else {
                length = Integer.parseInt(format.substring(1)) * 2;
                value = message.substring(pos, pos + length);
                pos += length;
            }
            fields.put(no, value);
        }
        return fields;
    }
}
