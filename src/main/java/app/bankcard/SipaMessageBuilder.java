/*
 * Builds the requests and reads the replies of switch type 1 ("SIPA").
 *
 * SIPA LAYOUT: the frame, field formats and sub-TLV of Iso8583Frame (length header, TPDU with
 * the SIPA NII, default "0300", BCD MTI, primary bitmap), with ISO 8583:1993 message types; a
 * reply is MTI + 10 with field 39 "00" when approved, and must carry field 41 equal to the stored
 * terminal id (isValid). Requests carry 11, 12, 13, 41, 42 besides the fields below.
 *   1804 network, field 3: 920000 logon (920001 from a terminal without a key store)
 *        -> reply 32 IIN, 41 terminal id, 48 {02 time, 23 PIN, 24 MAC, 25 DP key};
 *        930000 configuration (930001 without a key store) -> reply 41, 42, 48 {10..13},
 *        59 accounts; 940000 master key, 48 {40 OTP, 41 terminal EC point} -> reply 41, 32,
 *        48 {26, 27 server EC points, 28 master key}, 63 {02 time}; 950000 master key
 *        approval, 48 {42 key}; 960000 destruction notice; 970000 paper roll request
 *   1200 financial, field 3:
 *        000000 purchase: 4, 35, 52, 59, 48 {50 purchase id, 55 invoice}; the contactless form
 *          adds 2 PAN and 55 EMV data -> reply 4, 37, 48 {14, 15, 16}, 55 {14, 15}, 62
 *        170000 bill payment: 4, 35, 52, 48 {53, 54} -> reply 37, 61
 *        180000 charge: 4, 35, 52, 48 {56 operator, 57 phone} -> reply 37, 48 {19, 20}
 *        310000 balance: 35, 52 (contactless: 2, 55) -> reply 48 {30, 31}, 55 {17}
 *        690002 kala-barg purchase: 4, 35, 52, 59, 48 {21 code, 52 paid amount, 58 products}
 *   1100 inquiry, field 3: 170000 bill, 48 {53, 54} -> reply 4 amount, 48 {18 title};
 *        690001 kala-barg credit: 4, 35, 48 {58} -> reply 11, 48 {21 code, 32 credit}
 *   1220 advice: 3, 4, 11 (original), 37 (original RRN), 48 {51, 52}; kala-barg also 35
 *   1420 reversal: of the last 1200 (its 3, 4, 11, 12, 13, 41, 42), or of a kala-barg credit
 *        inquiry (690001 with 4, 11, 35)
 */
package app.bankcard;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import app.emv.tlv.Field55Data;
import app.prefs.AppPreferences;
import products.ProductItem;
import sheba.Account;

public class SipaMessageBuilder {

    public static String buildLogOn() {
        return Iso8583Messages.pack("1804", Iso8583Messages.plain("920000"));
    }

    public static String buildDisabledLogOn() {
        return Iso8583Messages.pack("1804", Iso8583Messages.plain("920001"));
    }

    public static String buildKeyRequest() {
        return Iso8583Messages.pack("1804", Iso8583Messages.plain("930000"));
    }

    public static String buildLogonMessage() {
        return Iso8583Messages.pack("1804", Iso8583Messages.plain("930001"));
    }

    public static String buildDataRequest(String otp, String publicKey) {
        TreeMap<Integer, String> f = Iso8583Messages.plain("940000");
        f.put(48, Iso8583Frame.subTlv("40", otp, "41", publicKey));
        return Iso8583Messages.pack("1804", f);
    }

    public static String buildMasterKeyMessage(String keyData) {
        TreeMap<Integer, String> f = Iso8583Messages.plain("950000");
        f.put(48, Iso8583Frame.subTlv("42", keyData));
        return Iso8583Messages.pack("1804", f);
    }

    public static String buildDestructionMessage() {
        return Iso8583Messages.pack("1804", Iso8583Messages.plain("960000"));
    }

    public static String buildRollRequest() {
        return Iso8583Messages.pack("1804", Iso8583Messages.plain("970000"));
    }

    // repeat marks a resent request (MTI 1201)
    public static String buildPurchaseMessage(String amount, String track2, String pinBlock, ArrayList<Account> accounts, boolean repeat, String invoiceNumber) {
        return buildTokenPurchaseMessage(amount, track2, pinBlock, null, accounts, repeat, invoiceNumber);
    }

    public static String buildTokenPurchaseMessage(String amount, String track2, String pinBlock, String purchaseId, ArrayList<Account> accounts, boolean repeat, String invoiceNumber) {
        TreeMap<Integer, String> f = Iso8583Messages.card(Iso8583Messages.financial("000000", amount), track2, pinBlock, accounts);
        f.put(48, Iso8583Frame.subTlv("50", purchaseId, "55", invoiceNumber));
        return Iso8583Messages.pack(repeat ? "1201" : "1200", f);
    }

    // the purchases of the app-to-app, PC-to-POS and web-pay screens
    public static String buildBillPayment(String amount, String track2, String pinBlock, ArrayList<Account> accounts, boolean repeat, String reference) {
        return buildPurchaseMessage(amount, track2, pinBlock, accounts, repeat, reference);
    }

    public static String buildBillPaymentWithList(String amount, String track2, String pinBlock, String purchaseId, ArrayList<Account> accounts, boolean repeat, String reference) {
        return buildTokenPurchaseMessage(amount, track2, pinBlock, purchaseId, accounts, repeat, reference);
    }

    public static String buildPurchaseWithData(String amount, String track2, String pinBlock, String purchaseId, ArrayList<Account> accounts, boolean repeat, String invoiceNumber) {
        return buildTokenPurchaseMessage(amount, track2, pinBlock, purchaseId, accounts, repeat, invoiceNumber);
    }

    // contactless purchase
    public static String buildPurchase(String amount, String track2, String pinBlock, String pan, Field55Data emvData, ArrayList<Account> accounts) {
        TreeMap<Integer, String> f = Iso8583Messages.card(Iso8583Messages.financial("000000", amount), track2, pinBlock, accounts);
        f.put(2, pan);
        if (emvData != null)
            f.put(55, emvData.buildTlvString());
        return Iso8583Messages.pack("1200", f);
    }

    // contactless balance
    public static String buildKahrobaBalance(String track2, String pinBlock, String pan, Field55Data emvData) {
        TreeMap<Integer, String> f = Iso8583Messages.card(Iso8583Messages.plain("310000"), track2, pinBlock, null);
        f.put(2, pan);
        if (emvData != null)
            f.put(55, emvData.buildTlvString());
        return Iso8583Messages.pack("1200", f);
    }

    public static String buildInquiryRequest(String track2, String pinBlock) {
        return Iso8583Messages.pack("1200", Iso8583Messages.card(Iso8583Messages.plain("310000"), track2, pinBlock, null));
    }

    public static String buildChargeMessage(String track2, String amount, String pinBlock, String operatorCode, String phoneNumber, boolean repeat) {
        TreeMap<Integer, String> f = Iso8583Messages.card(Iso8583Messages.financial("180000", amount), track2, pinBlock, null);
        f.put(48, Iso8583Frame.subTlv("56", operatorCode, "57", phoneNumber));
        return Iso8583Messages.pack(repeat ? "1201" : "1200", f);
    }

    // bill payment
    public static String buildRequest(String track2, String amount, String pinBlock, String billId, String paymentId, boolean repeat) {
        TreeMap<Integer, String> f = Iso8583Messages.card(Iso8583Messages.financial("170000", amount), track2, pinBlock, null);
        f.put(48, Iso8583Frame.subTlv("53", billId, "54", paymentId));
        return Iso8583Messages.pack(repeat ? "1201" : "1200", f);
    }

    // bill inquiry
    public static String buildQueryRequest(String billId, String paymentId) {
        TreeMap<Integer, String> f = Iso8583Messages.plain("170000");
        f.put(48, Iso8583Frame.subTlv("53", billId, "54", paymentId));
        return Iso8583Messages.pack("1100", f);
    }

    // kala-barg credit inquiry
    public static String buildAuthorizationRequest(String amount, String track2, ArrayList<ProductItem> products) {
        TreeMap<Integer, String> f = Iso8583Messages.card(Iso8583Messages.plain("690001"), track2, null, null);
        f.put(4, amount);
        f.put(48, Iso8583Frame.subTlv("58", products(products)));
        return Iso8583Messages.pack("1100", f);
    }

    // kala-barg purchase: the amount split between the credit (paidAmount) and the card
    public static String buildSplitPurchase(String amount, String kalabargCode, String paidAmount, String track2, String pinBlock, ArrayList<Account> accounts, ArrayList<ProductItem> products) {
        TreeMap<Integer, String> f = Iso8583Messages.card(Iso8583Messages.financial("690002", amount), track2, pinBlock, accounts);
        f.put(48, Iso8583Frame.subTlv("21", kalabargCode, "52", paidAmount, "58", products(products)));
        return Iso8583Messages.pack("1200", f);
    }

    public static String buildReversalRequest() {
        return Iso8583Messages.pack("1420", Iso8583Messages.reversal());
    }

    public static String buildAdviceMessage(String amount, String paidAmount, String rrn, String stan, int adviceCode) {
        return Iso8583Messages.pack("1220", Iso8583Messages.advice("000000", amount, paidAmount, rrn, stan, adviceCode));
    }

    // kala-barg purchase advice
    public static String buildAdviceMessage(String amount, String paidAmount, String track2, String rrn, String stan, int adviceCode) {
        TreeMap<Integer, String> f = Iso8583Messages.advice("690002", amount, paidAmount, rrn, stan, adviceCode);
        f.put(35, track2);
        return Iso8583Messages.pack("1220", f);
    }

    // reversal of a kala-barg credit inquiry
    public static String buildAdviceMessage(String amount, String track2, String stan) {
        TreeMap<Integer, String> f = Iso8583Messages.card(Iso8583Messages.plain("690001"), track2, null, null);
        f.put(4, amount);
        f.put(11, stan);
        return Iso8583Messages.pack("1420", f);
    }

    // a reply to one of this terminal's requests
    public static boolean isValid(String message) {
        try {
            TreeMap<Integer, String> f = Iso8583Messages.unpack(message);
            String terminalId = AppPreferences.getInstance().getTerminalId(-1);
            return (f.get(0).charAt(2) - '0') % 2 == 1 && f.get(39) != null
                    && (terminalId == null || terminalId.trim().equals(f.get(41)));
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean isValidMessage(String message) { return isValid(message); }
    public static boolean isValidResponse(String message) { return isValid(message); }
    public static boolean verifyMessage(String message) { return isValid(message); }

    public static Transaction parseMessage(String message) {
        return Iso8583Messages.toTransaction(Iso8583Messages.unpack(message));
    }

    public static Transaction parseResponse(String message) { return parseMessage(message); }
    public static Transaction parseMessageAlt(String message) { return parseMessage(message); }
    public static Transaction parseMessageResponse(String message) { return parseMessage(message); }
    public static Transaction parseAdviceResponse(String message) { return parseMessage(message); }

    // hex of a sub-TLV -> its named values; null for no data
    public static MerchantData parseTlvFields(String hex) {
        if (hex == null)
            return null;
        Map<String, String> v = Iso8583Frame.readSubTlv(hex);
        MerchantData data = new MerchantData();
        data.dateTime = data.date = v.get("02");
        data.storyName = v.get("10");
        data.merchantAddress = v.get("11");
        data.postalCode = v.get("12");
        data.storyPhone = v.get("13");
        data.firstReceiptType = data.printMode = data.firstPrintType = v.get("14");
        data.secondReceiptType = data.printRequirement = data.secondPrintType = v.get("15");
        data.maskedPan = v.get("16");
        data.merchantName = v.get("17");
        data.title = v.get("18");
        data.serial = data.serialNumber = v.get("19");
        data.encryptedContractNumber = data.chargeCode = v.get("20");
        data.merchantCode = v.get("21");
        return data;
    }

    public static MerchantData parseAdditionalData(String hex) { return parseTlvFields(hex); }
    public static MerchantData parseMerchantData(String hex) { return parseTlvFields(hex); }

    // real (30) and available (31) balance
    public static Amounts parseTlvPairs(String hex) {
        Map<String, String> v = Iso8583Frame.readSubTlv(hex);
        Amounts amounts = new Amounts();
        if (v.containsKey("30"))
            amounts.setAmount(Long.parseLong(v.get("30")));
        if (v.containsKey("31"))
            amounts.setBalance(Long.parseLong(v.get("31")));
        return amounts;
    }

    public static Amounts parseAmounts(String hex) { return parseTlvPairs(hex); }

    // kala-barg bill code (22); null when the reply has none
    public static Receipt parseKalaBarg(String hex) {
        String code = Iso8583Frame.readSubTlv(hex).get("22");
        if (code == null)
            return null;
        Receipt receipt = new Receipt();
        receipt.text = code;
        return receipt;
    }

    // field 59 of the configuration reply: caption|sheba|index|owner|bank entries joined by ';'
    public static ItemList parseShebaList(String hex) {
        List<LineItem> items = new ArrayList<>();
        for (String entry : FormatUtils.hexToString(hex).split(";")) {
            String[] parts = entry.split("\\|", -1);
            if (parts.length == 5)
                items.add(new LineItem(parts[0], parts[1], parts[2], parts[3], parts[4]));
        }
        return new ItemList(items);
    }

    // switch time yyMMddHHmmss (Tehran) -> milliseconds since 1970
    public static long parseDateTime(String dateTime) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
        return format.parse(dateTime).getTime();
    }

    public static long parseTimestamp(String dateTime) throws ParseException { return parseDateTime(dateTime); }

    // barcode|count|amount entries joined by ';'
    private static String products(ArrayList<ProductItem> products) {
        if (products == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (ProductItem item : products) {
            if (sb.length() > 0)
                sb.append(';');
            sb.append(item.getBarcode()).append('|').append(item.getCount()).append('|').append(item.getAmount());
        }
        return sb.toString();
    }
}
