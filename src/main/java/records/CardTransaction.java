/*
 * Snapshot of a TransactionRecord as a result object. Fields are copied at construction, and only
 * some of them are exposed through getters.
 */
package records;

import app.bankcard.CardUtils;
import listitem.ResultBase;
import app.transactions.TransactionRecord;

public class CardTransaction extends ResultBase {
    private String authCode;
    private int bin;
    private int batchNo;
    private String reference;
    private String location;
    private String merchant;
    private String cardNo;
    private String serialNo;
    private String terminalId;

    public CardTransaction(int requestCode, TransactionRecord record, int batchNo, int flags) {
        // ResultBase receives flags before requestCode, the reverse of this constructor's
        // parameter order.
        super(flags, requestCode);
        terminalId = record.getTerminalId();
        serialNo = record.getSerialNo();
        cardNo = record.getBatchNo();
        merchant = record.getMerchantName();
        location = record.getLocation();
        this.batchNo = batchNo;
        // bin stays -1 when the PAN is null or empty. Otherwise the first six characters select a
        // logo value through CardUtils, so a non-empty PAN shorter than six characters makes
        // substring throw StringIndexOutOfBoundsException.
        bin = -1;
        if (!(record.getPan() == null || record.getPan().isEmpty())) {
            bin = CardUtils.getBankLogo(record.getPan().substring(0, 6));
        }
        reference = record.getReference();
        authCode = record.getAuthCode();
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getReference() {
        return reference;
    }

    public String getMerchant() {
        return merchant;
    }

    public String getLocation() {
        return location;
    }
}
