/*
 * Result object that copies the fields of one TransactionRecord, with a bank logo value derived
 * from the PAN's first six characters. issuer and terminal are public fields read directly; the
 * rest are reached through getters.
 */
package records;

import app.bankcard.CardUtils;
import listitem.ResultBase;
import app.transactions.TransactionRecord;

public class CardInfo extends ResultBase {
    private String authCode;
    private String merchant;
    public String issuer;
    public String terminal;
    private int bin;
    private int batchIndex;
    private String batchNo;
    private String reference;
    private String location;
    private String cardNo;
    private String serialNo;
    private String pan;
    private String status;

    public CardInfo(int requestCode, TransactionRecord record, int batchIndex, int flags) {
        // flags goes to ResultBase first and requestCode second.
        super(flags, requestCode);

        cardNo = record.getTerminalId();
        serialNo = record.getSerialNo();
        batchNo = record.getBatchNo();
        pan = record.getPan();
        location = record.getLocation();
        authCode = record.getAuthCode();
        this.batchIndex = batchIndex;
        // -1 marks no logo. The length check means a PAN shorter than six characters also leaves
        // -1 instead of throwing: "12345" keeps -1, while "1234567890123456" passes "123456" to
        // CardUtils.
        bin = -1;
        if (record.getPan() != null && record.getPan().length() >= 6) {
            bin = CardUtils.getBankLogo(record.getPan().substring(0, 6));
        }

        reference = record.getReference();
        status = record.getStatus();
        merchant = record.getMerchantId();
        issuer = record.getIssuer();
        terminal = record.getTerminalName();
        merchant = record.getMerchantId();
        issuer = record.getIssuer();
        terminal = record.getTerminalName();
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public String getCardNo() {
        return cardNo;
    }

    /**
     * Holds -1 when the record had no PAN of six or more characters at construction.
     */
    public int getBin() {
        return bin;
    }

    public String getPan() {
        return pan;
    }

    public String getReference() {
        return reference;
    }

    public String getStatus() {
        return status;
    }


    public String getLocation() {
        return location;
    }

    public String getAuthCode() {
        return authCode;
    }

}
