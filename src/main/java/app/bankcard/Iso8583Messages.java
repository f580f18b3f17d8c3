/*
 * Builds the requests and reads the replies of switch type 0 ("S2M"): binary ISO 8583 (1987
 * message types), handled as hex text of the frame (layout, fields and sub-TLV: Iso8583Frame).
 * Also holds the TPDU and MTI part of the frame (pack, unpack) that SipaMessageBuilder uses for
 * switch type 1.
 *
 * S2M MESSAGES (reply MTI = request MTI + 10, 39 "00" = approved)
 *   0800 network: 3 = 920000 logon (reply 63: 01; 48: 23, 24), 930000 configuration (reply 48:
 *        configuration payload), 940000 master key (48: 40, 41; reply 63: 01), 950000 master key
 *        approval (48: 42; reply 48: 01), 960000 destruction notice, 970000 paper roll request;
 *        with 11, 12, 13, 41, 42
 *   0200 financial: 3 = 000000 purchase, 170000 bill payment (48: 53, 54), 310000 balance
 *        (no 4; reply 48: 30, 31); with 4, 11, 12, 13, 35, 41, 42, 52, 48 (50), 59
 *   0220 advice: 3, 4, 11 (the original STAN, else a new one), 12, 13, 37 (original RRN), 41,
 *        42, 48 (51, 52)
 *   0400 reversal of the last financial request: its 3, 4, 11, 12, 13, 41, 42
 */
package app.bankcard;

import static app.bankcard.Iso8583Frame.readSubTlv;
import static app.bankcard.Iso8583Frame.subTlv;

import org.json.JSONException;
import org.json.JSONObject;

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

    /**
     * Unlike the other builders this is an instance method, and it sends processing code 930000,
     * the configuration request in the message table.
     */
    public String buildSignOn() {
        return pack("0800", plain("930000"));
    }

    /**
     * Processing code 920000 is the logon request, and its reply carries the PIN and MAC keys in
     * sub-TLV tags 23 and 24.
     */
    public static String buildEchoRequest() {
        return pack("0800", plain("920000"));
    }

    /**
     * The OTP goes out only as its SHA-1 hex under tag 40, with the terminal's public point under
     * tag 41. If hashing fails, an IllegalStateException is thrown and no request is built.
     */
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

    /**
     * Processing code 950000 approves the master key, and the key data is sent under sub-TLV tag
     * 42.
     */
    public static String buildMasterKeyMessage(String keyData) {
        TreeMap<Integer, String> f = plain("950000");
        f.put(48, subTlv("42", keyData));
        return pack("0800", f);
    }

    public static String buildDestructionMessage() {
        return pack("0800", plain("960000"));
    }

    public static String buildRollRequest() {
        return pack("0800", plain("970000"));
    }

    /**
     * financial() draws a new STAN and overwrites the stored last transaction as a side effect, so
     * each purchase built this way becomes the one a later reversal repeats.
     */
    public static String buildPurchaseMessage(String amount, String track2, String pinBlock, ArrayList<Account> accounts) {
        return pack("0200", card(financial("000000", amount), track2, pinBlock, accounts));
    }

    public static String buildTokenPurchaseMessage(String amount, String track2, String pinBlock, String purchaseId, ArrayList<Account> accounts) {
        TreeMap<Integer, String> f = card(financial("000000", amount), track2, pinBlock, accounts);
        // card() never sets field 48, so the purchase id under tag 50 is the only sub-TLV entry.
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
        // This request uses plain() and not financial(), so it has no field 4 and leaves the
        // stored last transaction untouched, and a reversal after it still repeats the earlier
        // financial request.
        return pack("0200", card(plain("310000"), track2, pinBlock, null));
    }

    // bill payment; repeat marks a resent request (MTI 0201)
    public static String buildRequest(String track2, String amount, String pinBlock, String billId, String paymentId, boolean repeat) {
        // financial() records advice code 2114 for processing code 170000. A repeated request also
        // draws a new STAN and overwrites the stored transaction.
        TreeMap<Integer, String> f = card(financial("170000", amount), track2, pinBlock, null);
        f.put(48, subTlv("53", billId, "54", paymentId));
        return pack(repeat ? "0201" : "0200", f);
    }

    public static String buildAdviceMessage(String amount, String paidAmount, String rrn, String stan, int adviceCode) {
        // The processing code is always 000000, and the caller picks the advice code.
        return pack("0220", advice("000000", amount, paidAmount, rrn, stan, adviceCode));
    }

    public static String buildReversalRequest() {
        return pack("0400", reversal());
    }

    /**
     * The message is the whole received frame as hex, length header included, because unpack skips
     * a fixed-size prefix.
     */
    public static Transaction parseMessage(String message) {
        return toTransaction(unpack(message));
    }

    public static Transaction parseResponse(String message) { return parseMessage(message); }

    // ---- shared with SipaMessageBuilder ----

    static TreeMap<Integer, String> plain(String processingCode) {
        TreeMap<Integer, String> f = new TreeMap<>();
        f.put(3, processingCode);
        f.put(11, nextStan());
        // The time is taken once as MMddHHmmss in Tehran time, so date and time come from the same
        // instant. For example, "0315142530" gives field 13 "0315" and field 12 "142530".
        // Locale.ENGLISH keeps the digits ASCII.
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
            // Processing code 170000 maps to advice 2114 and 690002 to 2117, and every other code
            // maps to 2112.
            info.put("adviceCode", processingCode.equals("170000") ? "2114" : processingCode.equals("690002") ? "2117" : "2112");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        AppPreferences.getInstance().setLastTransactionInfo(info.toString());
        return f;
    }

    static TreeMap<Integer, String> card(TreeMap<Integer, String> f, String track2, String pinBlock, ArrayList<Account> accounts) {
        f.put(35, track2);
        // A null or empty PIN block leaves field 52 out of the bitmap entirely, and the same holds
        // for field 59 when there are no accounts.
        if (pinBlock != null && !pinBlock.isEmpty())
            f.put(52, pinBlock);
        if (accounts != null && !accounts.isEmpty())
            f.put(59, accounts(accounts));
        return f;
    }

    static TreeMap<Integer, String> advice(String processingCode, String amount, String paidAmount, String rrn, String stan, int adviceCode) {
        TreeMap<Integer, String> f = plain(processingCode);
        f.put(4, amount);
        // Without an original STAN the one from plain() stays, and plain() has already advanced
        // the counter either way.
        if (stan != null && !stan.isEmpty())
            f.put(11, stan);
        f.put(37, rrn);
        f.put(48, subTlv("51", String.valueOf(adviceCode), "52", paidAmount));
        return f;
    }

    // the last financial request, as financial() kept it
    static TreeMap<Integer, String> reversal() {
        // The fields come from the stored JSON, with no new STAN or time, so the reversal repeats
        // the original request's identifiers exactly.
        TreeMap<Integer, String> f = new TreeMap<>();
        try {
            // If nothing is stored, String.valueOf gives "null", which JSONObject does not accept.
            // The resulting JSONException surfaces as IllegalStateException.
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

    /**
     * This returns the stored STAN and stores the next one, wrapping after 999999. For example, 5
     * is sent as "000005" and 6 is stored, while 999999 % 999999 + 1 stores 1.
     */
    static String nextStan() {
        int stan = AppPreferences.getInstance().getStan();
        AppPreferences.getInstance().setStan(stan % 999999 + 1);
        return HexUtils.padLeft("" + stan, 6);
    }

    /**
     * Each account becomes index|sheba|amount|share, with a null amount or share left empty, and
     * the entries are joined with ';'.
     */
    static String accounts(ArrayList<Account> accounts) {
        StringBuilder sb = new StringBuilder();
        for (Account account : accounts) {
            if (sb.length() > 0)
                sb.append(';');
            sb.append(account.getIndex()).append('|').append(account.getSheba()).append('|')
                    .append(account.getAmount() == null ? "" : account.getAmount()).append('|')
                    .append(account.getShare() == null ? "" : account.getShare());
        }
        // Field 59 is an LLL field, which Iso8583Frame.pack takes as hex, so the text is sent as
        // the hex of its UTF-8 bytes.
        return FormatUtils.stringToHex(sb.toString());
    }

    // field number -> value (digits, text, or hex for binary and LLL fields) -> hex after the
    // length header
    static String pack(String mti, TreeMap<Integer, String> fields) {
        // The TPDU is "60", then the configured NII, then "0000", and the MTI follows before the
        // bitmap.
        return "60" + AppPreferences.getInstance().getNii() + "0000" + mti + Iso8583Frame.pack(fields);
    }

    // a received frame, as hex with its length header -> field number -> value; 0 holds the MTI
    static TreeMap<Integer, String> unpack(String message) {
        // The 4 hex digits skipped first are the length header and the next 10 are the TPDU. The
        // MTI is the following 4, and it is kept under key 0.
        TreeMap<Integer, String> fields = Iso8583Frame.unpack(message.substring(4 + 10 + 4));
        fields.put(0, message.substring(4 + 10, 4 + 10 + 4));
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
        // The PAN is taken from field 2 when present, otherwise from the part of track 2 before
        // '=', and otherwise it is empty, so it is never null.
        t.pan = f.containsKey(2) ? f.get(2) : t.track2 != null ? t.track2.split("=")[0] : "";
        t.cardNumber = t.pan;
        // A PAN longer than 10 digits keeps its first 6 and last 4 digits, so "1234561234567890"
        // becomes "123456******7890". Shorter values are shown unmasked.
        t.maskedPan = t.pan.length() > 10 ? t.pan.substring(0, 6) + "******" + t.pan.substring(t.pan.length() - 4) : t.pan;
        t.rrn = f.get(37);
        t.responseCode = f.get(39);
        t.terminalId = t.terminalInfo = f.get(41);
        t.merchantId = f.get(42);
        t.additionalData = f.get(48);
        t.field55 = f.get(55);
        t.field59 = f.get(59);
        // Fields 61 and 62 arrive as hex, like every LLL field, and are turned back into text
        // here, while fields 59 and 63 stay hex.
        t.field61 = f.containsKey(61) ? FormatUtils.hexToString(f.get(61)) : null;
        t.field62 = f.containsKey(62) ? FormatUtils.hexToString(f.get(62)) : null;
        t.field63 = f.get(63);
        // A missing field 48 yields an empty map, so every key field below is then null.
        Map<String, String> data = readSubTlv(t.additionalData);
        t.pinKey = data.get("23");
        t.macKey = data.get("24");
        t.dpKey = data.get("25");
        t.peerKeyA = data.get("26");
        t.peerKeyB = data.get("27");
        t.encryptedKey = data.get("28");
        // Only tag 31 is read for the balance, and tag 30 is never read.
        t.balance = data.get("31");
        // Tag 32 fills both paidAmount and creditAmount.
        t.paidAmount = t.creditAmount = data.get("32");
        return t;
    }
}
