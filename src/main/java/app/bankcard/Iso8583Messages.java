/*
 * Builds the requests and reads the replies of switch type 0 ("S2M"): binary ISO 8583 (1987
 * message types), handled as hex text of the frame. Also holds the frame engine (pack, unpack,
 * field table, sub-TLV) that SipaMessageBuilder uses for switch type 1.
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
 * S2M MESSAGES (reply MTI = request MTI + 10, 39 "00" = approved)
 *   0800 network: 3 = 920000 logon (reply 63: 01; 48: 23, 24), 930000 configuration (reply 48:
 *        configuration payload), 940000 master key (48: 40, 41; reply 63: 01), 950000 master key
 *        approval (48: 42; reply 48: 01); with 11, 12, 13, 41, 42
 *   0200 financial: 3 = 000000 purchase, 170000 bill payment (48: 53, 54), 310000 balance
 *        (no 4; reply 48: 30, 31); with 4, 11, 12, 13, 35, 41, 42, 52, 48 (50), 59
 *   0220 advice: 3, 4, 11 (the original STAN, else a new one), 12, 13, 37 (original RRN), 41,
 *        42, 48 (51, 52)
 *   0400 reversal of the last financial request: its 3, 4, 11, 12, 13, 41, 42
 */
package app.bankcard;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import app.prefs.AppPreferences;
import crypto.ByteUtil;
import sheba.Account;
import util.codec.HexUtils;

public class Iso8583Messages {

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

    public String buildSignOn() {
        return pack("0800", plain("930000"));
    }

    public static String buildEchoRequest() {
        return pack("0800", plain("920000"));
    }

    public static String buildHashedRequest(String otp, String publicKey) {
        TreeMap<Integer, String> f = plain("940000");
        String hashedOtp;
        try {
            hashedOtp = ByteUtil.sha1Hex(otp);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        f.put(48, subTlv("40", hashedOtp, "41", publicKey));
        return pack("0800", f);
    }

    public static String buildMasterKeyMessage(String keyData) {
        TreeMap<Integer, String> f = plain("950000");
        f.put(48, subTlv("42", keyData));
        return pack("0800", f);
    }

    public static String buildPurchaseMessage(String amount, String track2, String pinBlock, ArrayList<Account> accounts) {
        return pack("0200", card(financial("000000", amount), track2, pinBlock, accounts));
    }

    public static String buildTokenPurchaseMessage(String amount, String track2, String pinBlock, String purchaseId, ArrayList<Account> accounts) {
        TreeMap<Integer, String> f = card(financial("000000", amount), track2, pinBlock, accounts);
        f.put(48, subTlv("50", purchaseId));
        return pack("0200", f);
    }

    // the purchases of the app-to-app, PC-to-POS and web-pay screens
    public static String buildBatchUpload(String amount, String track2, String pinBlock, ArrayList<Account> accounts) {
        return buildPurchaseMessage(amount, track2, pinBlock, accounts);
    }

    public static String buildBatchUploadWithTotals(String amount, String track2, String pinBlock, String purchaseId, ArrayList<Account> accounts) {
        return buildTokenPurchaseMessage(amount, track2, pinBlock, purchaseId, accounts);
    }

    // balance inquiry
    public static String buildAuthRequest(String track2, String pinBlock) {
        return pack("0200", card(plain("310000"), track2, pinBlock, null));
    }

    // bill payment; repeat marks a resent request (MTI 0201)
    public static String buildRequest(String track2, String amount, String pinBlock, String billId, String paymentId, boolean repeat) {
        TreeMap<Integer, String> f = card(financial("170000", amount), track2, pinBlock, null);
        f.put(48, subTlv("53", billId, "54", paymentId));
        return pack(repeat ? "0201" : "0200", f);
    }

    public static String buildAdviceMessage(String amount, String paidAmount, String rrn, String stan, int adviceCode) {
        return pack("0220", advice("000000", amount, paidAmount, rrn, stan, adviceCode));
    }

    public static String buildReversalRequest() {
        return pack("0400", reversal());
    }

    public static Transaction parseMessage(String message) {
        return toTransaction(unpack(message));
    }

    public static Transaction parseResponse(String message) { return parseMessage(message); }

    // ---- shared with SipaMessageBuilder ----

    static TreeMap<Integer, String> plain(String processingCode) {
        TreeMap<Integer, String> f = new TreeMap<>();
        f.put(3, processingCode);
        f.put(11, nextStan());
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
        String now = format.format(new Date());
        f.put(12, now.substring(4));
        f.put(13, now.substring(0, 4));
        f.put(41, AppPreferences.getInstance().getTerminalId(-1));
        f.put(42, AppPreferences.getInstance().getMerchantId(-1));
        return f;
    }

    // a financial request: kept as the last transaction, for its reversal and its advice
    static TreeMap<Integer, String> financial(String processingCode, String amount) {
        TreeMap<Integer, String> f = plain(processingCode);
        f.put(4, amount);
        JSONObject info = new JSONObject();
        try {
            info.put("processCode", processingCode);
            info.put("amount", amount);
            info.put("stan", f.get(11));
            info.put("time", f.get(12));
            info.put("date", f.get(13));
            info.put("terminalId", f.get(41));
            info.put("merchantId", f.get(42));
            info.put("adviceCode", processingCode.equals("170000") ? "2114" : processingCode.equals("690002") ? "2117" : "2112");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        AppPreferences.getInstance().setLastTransactionInfo(info.toString());
        return f;
    }

    static TreeMap<Integer, String> card(TreeMap<Integer, String> f, String track2, String pinBlock, ArrayList<Account> accounts) {
        f.put(35, track2);
        if (pinBlock != null && !pinBlock.isEmpty())
            f.put(52, pinBlock);
        if (accounts != null && !accounts.isEmpty())
            f.put(59, accounts(accounts));
        return f;
    }

    static TreeMap<Integer, String> advice(String processingCode, String amount, String paidAmount, String rrn, String stan, int adviceCode) {
        TreeMap<Integer, String> f = plain(processingCode);
        f.put(4, amount);
        if (stan != null && !stan.isEmpty())
            f.put(11, stan);
        f.put(37, rrn);
        f.put(48, subTlv("51", String.valueOf(adviceCode), "52", paidAmount));
        return f;
    }

    // the last financial request, as financial() kept it
    static TreeMap<Integer, String> reversal() {
        TreeMap<Integer, String> f = new TreeMap<>();
        try {
            JSONObject info = new JSONObject(String.valueOf(AppPreferences.getInstance().getLastTransactionInfo()));
            f.put(3, info.getString("processCode"));
            f.put(4, info.getString("amount"));
            f.put(11, info.getString("stan"));
            f.put(12, info.getString("time"));
            f.put(13, info.getString("date"));
            f.put(41, info.getString("terminalId"));
            f.put(42, info.getString("merchantId"));
        } catch (JSONException e) {
            throw new IllegalStateException("no transaction to reverse", e);
        }
        return f;
    }

    static String nextStan() {
        int stan = AppPreferences.getInstance().getStan();
        AppPreferences.getInstance().setStan(stan % 999999 + 1);
        return HexUtils.padLeft("" + stan, 6);
    }

    static String accounts(ArrayList<Account> accounts) {
        StringBuilder sb = new StringBuilder();
        for (Account account : accounts) {
            if (sb.length() > 0)
                sb.append(';');
            sb.append(account.getIndex()).append('|').append(account.getSheba()).append('|')
                    .append(account.getAmount() == null ? "" : account.getAmount()).append('|')
                    .append(account.getShare() == null ? "" : account.getShare());
        }
        return FormatUtils.stringToHex(sb.toString());
    }

    // tag, value, tag, value ... -> hex of the sub-TLV; null values are left out, and null when
    // none is left
    static String subTlv(String... tagsAndValues) {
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
    static Map<String, String> readSubTlv(String hex) {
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

    // field number -> value (digits, text, or hex for binary and LLL fields) -> hex after the
    // length header
    static String pack(String mti, TreeMap<Integer, String> fields) {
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
        return "60" + AppPreferences.getInstance().getNii() + "0000" + mti + FormatUtils.bytesToHex(bitmap) + data;
    }

    // a received frame, as hex with its length header -> field number -> value; 0 holds the MTI
    static TreeMap<Integer, String> unpack(String message) {
        TreeMap<Integer, String> fields = new TreeMap<>();
        int pos = 4 + 10;
        fields.put(0, message.substring(pos, pos + 4));
        pos += 4;
        byte[] bitmap = FormatUtils.hexToBytes(message.substring(pos, pos + 16));
        pos += 16;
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

    static Transaction toTransaction(TreeMap<Integer, String> f) {
        Transaction t = new Transaction();
        t.mti = f.get(0);
        t.amount = f.get(4);
        t.stan = f.get(11);
        t.time = f.get(12);
        t.date = f.get(13);
        t.iin = f.get(32);
        t.track2 = f.get(35);
        t.pan = f.containsKey(2) ? f.get(2) : t.track2 != null ? t.track2.split("=")[0] : "";
        t.cardNumber = t.pan;
        t.maskedPan = t.pan.length() > 10 ? t.pan.substring(0, 6) + "******" + t.pan.substring(t.pan.length() - 4) : t.pan;
        t.rrn = f.get(37);
        t.responseCode = f.get(39);
        t.terminalId = t.terminalInfo = f.get(41);
        t.merchantId = f.get(42);
        t.additionalData = f.get(48);
        t.field55 = f.get(55);
        t.field59 = f.get(59);
        t.field61 = f.containsKey(61) ? FormatUtils.hexToString(f.get(61)) : null;
        t.field62 = f.containsKey(62) ? FormatUtils.hexToString(f.get(62)) : null;
        t.field63 = f.get(63);
        Map<String, String> data = readSubTlv(t.additionalData);
        t.pinKey = data.get("23");
        t.macKey = data.get("24");
        t.dpKey = data.get("25");
        t.peerKeyA = data.get("26");
        t.peerKeyB = data.get("27");
        t.encryptedKey = data.get("28");
        t.balance = data.get("31");
        t.paidAmount = t.creditAmount = data.get("32");
        return t;
    }
}
