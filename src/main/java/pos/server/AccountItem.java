/*
 * One entry of the account list that PosRequestHandler answers on /pnapos/getaccounts: the
 * account's IBAN (sheba), its bank name and its type, written out as JSON by Gson.
 */
package pos.server;

public class AccountItem {
    private final String accountNumber;
    private final String bankName;
    private final String type;

    public AccountItem(String accountNumber, String bankName, String type) {
        this.accountNumber = accountNumber;
        this.bankName = bankName;
        this.type = type;
    }
}
