/*
 * One account record with id, name, fatherName and amount; only the id and name are exposed
 * through getters.
 */
package app.pos;

import e3.b_2;

public class AccountEntry {
    @b_2("accountId")
    private int accountId;

    @b_2("accountName")
    private String accountName;

    @b_2("fatherName")
    private String fatherName;

    @b_2("amount")
    private int amount;

    public int getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

}
