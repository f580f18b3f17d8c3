/*
 * Groups a terminal id with lists of AccountEntry and LoanEntry records.
 */
package app.pos;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AccountSummary {
    @SerializedName("terminalId")
    private String terminalId;

    /**
     * Keyed accounts though the field and getter use hesabs; the getter returns this list itself.
     */
    @SerializedName("accounts")
    private List<AccountEntry> hesabs;

    @SerializedName("loans")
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
