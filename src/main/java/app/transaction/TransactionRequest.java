/*
 * Carries one transaction's details, all set in a single constructor call with no setters or
 * getters. Each field carries a_2 and a b_2 key equal to its own name.
 */
package app.transaction;

import e3.a_2;
import e3.b_2;

public class TransactionRequest {
    @a_2
    @b_2("accountType")
    private int accountType;

    @a_2
    @b_2("accountId")
    private long accountId;

    @a_2
    @b_2("amount")
    private int amount;

    @a_2
    @b_2("terminalId")
    private String terminalId;

    @a_2
    @b_2("transactionId")
    private long transactionId;

    @a_2
    @b_2("rrn")
    private String rrn;

    @a_2
    @b_2("cardNumber")
    private String cardNumber;

    @a_2
    @b_2("transactionDateTime")
    private String transactionDateTime;

    @a_2
    @b_2("shenaseGhabz")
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
