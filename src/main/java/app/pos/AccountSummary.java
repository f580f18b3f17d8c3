/*
 * Groups a terminal id with lists of AccountEntry and LoanEntry records.
 */
package app.pos;

import e3.b_2;

import java.util.List;

public class AccountSummary {
    @b_2("terminalId")
    private String terminalId;

    /**
     * Keyed accounts though the field and getter use hesabs; the getter returns this list itself.
     */
    @b_2("accounts")
    private List<AccountEntry> hesabs;

    @b_2("loans")
    private List<LoanEntry> loans;

    public List<AccountEntry> getHesabs() {
        return hesabs;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public List<LoanEntry> getLoans() {
        return loans;
    }

}
