/*
 * One parsed switch reply (both switch types), filled by Iso8583Messages.toTransaction from the
 * frame fields (layout: Iso8583Messages). Field-48 values the clients need directly (keys, server
 * EC points, balances, credit) are taken out here; the other sub-TLV values are read through
 * SipaMessageBuilder.parseTlvFields. The screens' several names for one value are kept as
 * one-line getters. The Ghadir loan fields are set by the purchase screen, not by the switch.
 */
package app.bankcard;

import java.io.Serializable;

import app.persistence.PersistenceFlags;

public class Transaction implements Serializable {
    public String responseCode;
    public String additionalData;
    public String terminalId;
    public String terminalInfo;
    public String merchantId;
    public String pan;
    public String cardNumber;
    public String maskedPan;
    public String track2;
    public String iin;
    public String peerKeyA;
    public String peerKeyB;
    public String encryptedKey;
    // the master key a master-key exchange installed, for its approval
    public String masterKey;
    public String paidAmount;
    public String creditAmount;

    String mti;
    String amount;
    String stan;
    String time;
    String date;
    String rrn;
    String field55;
    String field59;
    String field61;
    String field62;
    String field63;
    String pinKey;
    String macKey;
    String dpKey;
    String balance;
    private String familyName;
    private String shenaseGhabz;
    private String sandoghId;

    public String getResponseCode() {
        return responseCode;
    }

    public String getCode() { return responseCode; }

    // 37
    public String getRrn() {
        return rrn;
    }

    public String getReferenceNumber() { return rrn; }

    // 11
    public String getStan() {
        return stan;
    }

    public String getTraceNumber() { return stan; }
    public String getTraceId() { return stan; }
    public String getReverseData() { return stan; }
    public String getAdviceData() { return stan; }
    public String getOriginalData() { return stan; }

    // 13, MMDD
    public String getDate() {
        return date;
    }

    public String getTransDate() { return date; }
    public String getTransactionDate() { return date; }
    public String getResponseDate() { return date; }

    // 12, hhmmss
    public String getTime() {
        return time;
    }

    public String getTransTime() { return time; }
    public String getTransactionTime() { return time; }
    public String getResponseTime() { return time; }

    // 4, twelve digits
    public String getAmount() {
        return amount;
    }

    public String getAmountString() { return amount; }

    // 41
    public String getTerminalId() {
        return terminalId;
    }

    public String getTerminalNumber() { return terminalId; }
    public String getTerminalInfo() { return terminalInfo; }

    // 42
    public String getMerchantId() {
        return merchantId;
    }

    public String getGroupId() { return merchantId; }

    // 2, or the PAN part of 35
    public String getPan() {
        return pan;
    }

    public String getCardNumber() { return pan; }

    public String getLastFourDigits() {
        return pan.length() > 4 ? pan.substring(pan.length() - 4) : pan;
    }

    // 35
    public String getTrack2() {
        return track2;
    }

    // 48, hex of the sub-TLV
    public String getAdditionalData() {
        return additionalData;
    }

    public String getTlvData() { return additionalData; }
    public String getConfigPayload() { return additionalData; }
    public String getField48() { return additionalData; }
    public String getKalabargData() { return additionalData; }
    public String getBalanceData() { return additionalData; }
    public String getAdditionalAmounts() { return additionalData; }

    // 55, hex
    public String getField55() {
        return field55;
    }

    // 59, hex
    public String getField59() {
        return field59;
    }

    // 61, text
    public String getField61() {
        return field61;
    }

    // 62: the amount payable after a discount
    public boolean hasField62() {
        return field62 != null;
    }

    public String getField62() {
        return field62;
    }

    public boolean hasDiscount() { return hasField62(); }
    public String getDiscount() { return field62; }
    public String getDiscountAmount() { return field62; }
    public String getDiscountedAmount() { return field62; }

    // 63, hex of the sub-TLV
    public String getTaggedData() {
        return field63;
    }

    public String getDataField() { return field63; }
    public String getMessageField() { return field63; }

    public String getPinKey() {
        return pinKey;
    }

    public String getMacKey() {
        return macKey;
    }

    public String getDpKey() {
        return dpKey;
    }

    public String getBalance() {
        return balance;
    }

    public String getCreditAmount() {
        return creditAmount;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getHolderName() { return familyName; }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    // bill id of a Ghadir payment
    public String getQabzId() {
        return shenaseGhabz;
    }

    public String getQadirBillId() { return shenaseGhabz; }
    public String getBillId() { return shenaseGhabz; }
    public String getBillIdentifier() { return shenaseGhabz; }

    public void setShenaseGhabz(String shenaseGhabz) {
        this.shenaseGhabz = shenaseGhabz;
    }

    // fund tracking number of a Ghadir payment
    public String getTrackingCode() {
        return sandoghId;
    }

    public String getFundTrackingNumber() { return sandoghId; }
    public String getTrackingNumber() { return sandoghId; }

    public void setSandoghId(String sandoghId) {
        this.sandoghId = sandoghId;
    }

    // a code that leaves the outcome open, so the request must be reversed
    public boolean needsReversal() {
        return CardUtils.isRetryResponse(responseCode);
    }

    // marks the reversal receipt for printing
    public void printReversal() {
        PersistenceFlags.setReversalPrintNeeded(true);
    }
}
