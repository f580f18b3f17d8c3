/*
 * Account or loan inquiry body of the Ghadir server: the account type (1 account, 5 loan), the
 * account or loan number, the amount and the device serial as terminal id.
 */
package inquiry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccountInquiryRequest {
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

    public AccountInquiryRequest(int accountType, long accountId, int amount, String terminalId) {
        this.accountType = accountType;
        this.accountId = accountId;
        this.amount = amount;
        this.terminalId = terminalId;
    }
}
