/*
 * One account record with id, name, fatherName and amount; only the id and name are exposed
 * through getters.
 */
package app.pos;

import com.google.gson.annotations.SerializedName;

public class AccountEntry {
    @SerializedName("accountId")
    private int accountId;

    @SerializedName("accountName")
    private String accountName;

    @SerializedName("fatherName")
    private String fatherName;

    @SerializedName("amount")
    private int amount;

    public int getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

}
