/*
 * Carries one transaction's details, all set in a single constructor call with no setters or
 * getters. Each field carries Expose and a SerializedName key equal to its own name.
 */
package app.transaction;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TransactionRequest {
    @Expose
    @SerializedName("accountType")
    private int accountType;

    @Expose
    @SerializedName("accountId")
    private long accountId;

    @Expose
    @SerializedName("amount")
    private int amount;

    @Expose
    @SerializedName("terminalId")
    private String terminalId;

    @Expose
    @SerializedName("transactionId")
    private long transactionId;

    @Expose
    @SerializedName("rrn")
    private String rrn;

    @Expose
    @SerializedName("cardNumber")
    private String cardNumber;

    @Expose
    @SerializedName("transactionDateTime")
    private String transactionDateTime;

    @Expose
    @SerializedName("shenaseGhabz")
    private String shenaseGhabz;

    /**
     * Arguments are stored as given, without checks, in this order: account type, account id,
     * amount, terminal, transaction id, rrn, card number, date-time string and shenaseGhabz.
     */
    public TransactionRequest(int accountType, long accountId, int amount, String terminalId, long transactionId, String rrn, String cardNumber, String transactionDateTime, String shenaseGhabz) {
        this.accountType = accountType;
        this.accountId = accountId;
        this.amount = amount;
        this.terminalId = terminalId;
        this.transactionId = transactionId;
        this.rrn = rrn;
        this.cardNumber = cardNumber;
        this.transactionDateTime = transactionDateTime;
        this.shenaseGhabz = shenaseGhabz;
    }
}
