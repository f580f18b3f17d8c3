/*
 * Collects selected EMV values from a parsed TLV list and writes them back as one hex TLV string.
 * The constructor walks the node list and stores each known tag's trimmed value in its field. It
 * also logs each entry, with card data masked. buildTlvString later emits the stored fields in a
 * fixed order, each as tag, hex length and value. Setters can change fields between construction
 * and building. Absent fields are skipped, except issuer script results and form factor indicator,
 * which get defaults once at least one node has been seen.
 */
package app.emv.tlv;

import android.util.Log;

import app.bankcard.FormatUtils;

/**
 * Field 55 data, collected from TLV nodes and written back as a TLV string
 * CVM Result           9F34
 * Form Factor Indicator  9F6E
 */
public class Field55Data {

    //5F2A Currency Code
    private String currencyCode;
    //82 Application Interchange Profile
    private String applicationInterchangeProfile;
    //84 Dedicated File Name
    private String dedicatedFileName;
    //95 TVR
    private String terminalVerificationResults;
    //9A Transaction Date
    private String transactionDate;
    //9C Transaction Type
    private String transactionType;
    //9F02 Amount, authorized (Numeric)
    private String amountAuthorized;
    //9F03 Amount, Other (Numeric)
    private String amountOther;
    //9F10 Issuer Application Data
    private String issuerApplicationData;
    //9F1A Terminal Country Code
    private String terminalCountryCode;
    //"9F26"Application ARQC
    private String applicationCryptogram;
    //"9F27"Cryptogram Information Data
    private String cryptogramInformationData;
    //9F34 CVM Result
    private String cvmResults;
    //9F36 Application Transaction Counter
    private String applicationTransactionCounter;
    //9F37 Unpredictable Number
    private String unpredictableNumber;
    //9F6E Form Factor Indicator
    private String formFactorIndicator;
    //DF70 Issuer Script Results
    private String issuerScriptResults;
    //Track 2 Equivalent Data
    private String track2Equivalent;
    //Application PAN
    private String applicationPan;



    /**
     * Read by the constructor's default check; getIssuerScriptResults is the only other public
     * getter.
     */
    public String getFormFactorIndicator() {
        return formFactorIndicator;
    }

    /**
     * Tags are matched as trimmed text exactly as written in the cases, so a lowercase "9f02"
     * would match no field. Unknown tags are ignored, and when a tag repeats, the later node
     * overwrites the earlier value.
     */
    public Field55Data(TlvNodeList tlvNodeList) {
        for (TlvEntry node : tlvNodeList.getNodes()) {
            // Values for tags 56, 57, 5A and 5F20 are replaced in the log by their length, via
            // loggableValue. The tag is left-justified in a four-character column so the entries
            // line up.
            Log.d("creatingFiled55:", String.format("%1$-4s", node.getTag().asText()) + " : " + loggableValue(node.getTag().asText().trim(), node.getValue()));
            String tag = node.getTag().asText().trim();
            switch (tag) {
                case "5F2A":
                    setCurrencyCode(node.getValue().trim());
                    break;
                case "82":
                    setApplicationInterchangeProfile(node.getValue().trim());
                    break;
                case "84":
                    setDedicatedFileName(node.getValue().trim());
                    break;
                case "95":
                    setTerminalVerificationResults(node.getValue().trim());
                    break;
                case "9A":
                    setTransactionDate(node.getValue().trim());
                    break;
                case "9C":
                    setTransactionType(node.getValue().trim());
                    break;
                case "9F02":
                    setAmountAuthorized(node.getValue().trim());
                    break;
                case "9F03":
                    setAmountOther(node.getValue().trim());
                    break;
                case "9F10":
                    setIssuerApplicationData(node.getValue().trim());
                    break;
                case "9F1A":
                    setTerminalCountryCode(node.getValue().trim());
                    break;
                case "9F26":
                    setApplicationCryptogram(node.getValue().trim());
                    break;
                case "9F27":
                    setCryptogramInformationData(node.getValue().trim());
                    break;
                case "9F34":
                    setCvmResults(node.getValue().trim());
                    break;
                case "9F36":
                    setApplicationTransactionCounter(node.getValue().trim());
                    break;
                case "9F37":
                    setUnpredictableNumber(node.getValue().trim());
                    break;
                case "9F6E":
                    setFormFactorIndicator(node.getValue().trim());
                    break;
                case "DF70":
                    setIssuerScriptResults(node.getValue().trim());
                    break;
                case "57":
                    setTrack2Equivalent(node.getValue().trim());
                    break;
                case "5A":
                    setApplicationPan(node.getValue().trim());
                    break;

            }

            // These checks run after every node, so on an empty list neither default is applied. A
            // later 9F6E or DF70 node still replaces the default, because its case runs before the
            // check.
            if (getIssuerScriptResults() == null || getIssuerScriptResults().isEmpty()) setIssuerScriptResults("00");
            if (getFormFactorIndicator() == null || getFormFactorIndicator().isEmpty()) setFormFactorIndicator("10300000");

        }
    }

    /**
     * Returns "<n chars>" instead of the text for the masked tags; for example, a 16-character 5A
     * value logs as "<16 chars>". Null stays null, and values for other tags are returned
     * unchanged.
     */
    private static String loggableValue(String tag, String value) {
        switch (tag) {
            case "56":
            case "57":
            case "5A":
            case "5F20":
                return value == null ? null : "<" + value.length() + " chars>";
            default:
                return value;
        }
    }

    /**
     * Null or empty values write nothing at all, not even the tag, so unset fields simply vanish
     * from the output.
     */
    private void appendTlv(StringBuilder sb, String tag, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        sb.append(tag);
        sb.append(encodeLength(value));
        sb.append(value);
    }

    /**
     * The length is the count of hex characters halved, then written in hex and passed to
     * FormatUtils.padLeft with width 2. For example, a 12-character value such as 000000001000
     * gives 6 bytes, hex "6". The "00" branch is never reached from appendTlv, which already skips
     * empty values.
     */
    private String encodeLength(String value) {
        if (value == null || value.isEmpty()) {
            return "00";
        }
        int byteLength = value.length() / 2;
        String length = Integer.toHexString(byteLength);
        return FormatUtils.padLeft("" + length, 2);
    }

    /**
     * Output order is fixed here, not taken from the input list; 84, 9F34, 9F6E and 5A come last,
     * after DF70. For example, a 4-character currencyCode contributes 5F2A, then the padded length
     * for 2 bytes, then the value.
     */
    public String buildTlvString() {
        StringBuilder sb = new StringBuilder();
        appendTlv(sb, "57", track2Equivalent);
        appendTlv(sb, "5F2A", currencyCode);
        appendTlv(sb, "82", applicationInterchangeProfile);
        appendTlv(sb, "95", terminalVerificationResults);
        appendTlv(sb, "9A", transactionDate);
        appendTlv(sb, "9C", transactionType);
        appendTlv(sb, "9F02", amountAuthorized);
        appendTlv(sb, "9F03", amountOther);
        appendTlv(sb, "9F10", issuerApplicationData);
        appendTlv(sb, "9F1A", terminalCountryCode);
        appendTlv(sb, "9F26", applicationCryptogram);
        appendTlv(sb, "9F27", cryptogramInformationData);
        appendTlv(sb, "9F36", applicationTransactionCounter);
        appendTlv(sb, "9F37", unpredictableNumber);
        appendTlv(sb, "DF70", issuerScriptResults);

        appendTlv(sb, "84", dedicatedFileName);
        appendTlv(sb, "9F34", cvmResults);
        appendTlv(sb, "9F6E", formFactorIndicator);
        appendTlv(sb, "5A", applicationPan);
        return sb.toString();
    }

    public String getIssuerScriptResults() {
        return issuerScriptResults;
    }

    public void setTrack2Equivalent(String track2Equivalent) {
        this.track2Equivalent = track2Equivalent;
    }

    public void setApplicationPan(String applicationPan) {
        this.applicationPan = applicationPan;
    }


    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }


    public void setApplicationInterchangeProfile(String applicationInterchangeProfile) {
        this.applicationInterchangeProfile = applicationInterchangeProfile;
    }


    public void setDedicatedFileName(String dedicatedFileName) {
        this.dedicatedFileName = dedicatedFileName;
    }


    public void setTerminalVerificationResults(String terminalVerificationResults) {
        this.terminalVerificationResults = terminalVerificationResults;
    }


    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }


    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }


    public void setAmountAuthorized(String amountAuthorized) {
        this.amountAuthorized = amountAuthorized;
    }


    public void setAmountOther(String amountOther) {
        this.amountOther = amountOther;
    }


    public void setIssuerApplicationData(String issuerApplicationData) {
        this.issuerApplicationData = issuerApplicationData;
    }


    public void setTerminalCountryCode(String terminalCountryCode) {
        this.terminalCountryCode = terminalCountryCode;
    }


    public void setApplicationCryptogram(String applicationCryptogram) {
        this.applicationCryptogram = applicationCryptogram;
    }


    public void setCryptogramInformationData(String cryptogramInformationData) {
        this.cryptogramInformationData = cryptogramInformationData;
    }

    public void setCvmResults(String cvmResults) {
        this.cvmResults = cvmResults;
    }

    /**
     * Delegates to buildTlvString, so the result holds the 57 and 5A values in full, unlike the
     * constructor's masked log.
     */
    @Override
    public String toString() {
        return buildTlvString();
    }

    public void setApplicationTransactionCounter(String applicationTransactionCounter) {
        this.applicationTransactionCounter = applicationTransactionCounter;
    }


    public void setUnpredictableNumber(String unpredictableNumber) {
        this.unpredictableNumber = unpredictableNumber;
    }


    public void setFormFactorIndicator(String formFactorIndicator) {
        this.formFactorIndicator = formFactorIndicator;
    }


    public void setIssuerScriptResults(String issuerScriptResults) {
        this.issuerScriptResults = issuerScriptResults;
    }
}
