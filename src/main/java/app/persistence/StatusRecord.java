/*
 * One row of the status table as read by StatusDao.fromCursor: the pending-work flags, each "1"
 * or "0" as stored.
 */
package app.persistence;

/**
 * Every field is final and set only in the constructor, so a record shows the row as it was when
 * read; later changes to the table need a new read.
 */
public class StatusRecord {
    private final String id;
    private final String reversal;
    private final String reversalPrint;
    private final String advice;
    private final String transactionPrint;
    private final String reversalSokht;
    private final String reversalPrintSokht;
    private final String adviceSokht;
    private final String transactionPrintSokht;
    private final String extra1;

    /**
     * The values are stored as passed, without checks. A null or any value other than "1" or "0"
     * is kept as it is.
     */
    public StatusRecord(String id, String reversal, String reversalPrint, String advice, String transactionPrint,
                        String reversalSokht, String reversalPrintSokht, String adviceSokht,
                        String transactionPrintSokht, String extra1) {
        this.id = id;
        this.reversal = reversal;
        this.reversalPrint = reversalPrint;
        this.advice = advice;
        this.transactionPrint = transactionPrint;
        this.reversalSokht = reversalSokht;
        this.reversalPrintSokht = reversalPrintSokht;
        this.adviceSokht = adviceSokht;
        this.transactionPrintSokht = transactionPrintSokht;
        this.extra1 = extra1;
    }

    /**
     * Each getter returns the stored string, not a boolean, so a caller tests a flag with
     * "1".equals(...) rather than by parsing it.
     */
    public String getAdvice() {
        return advice;
    }

    public String getReversal() {
        return reversal;
    }

    public String getReversalPrint() {
        return reversalPrint;
    }

    public String getTransactionPrint() {
        return transactionPrint;
    }
}
