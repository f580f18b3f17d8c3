/*
 * One account share (tashim row): an IBAN (sheba) of the merchant with its index, type, bank,
 * holder, caption and percent; a share built from an app-to-app request carries the amount for
 * its index instead.
 */
package sheba;

public class Account {
    private String id;
    private String idx;
    private String sheba;
    private String extra1;
    private String bankName;
    private String holder;
    private String caption;
    private String percent;
    private String amount;

    public Account(String id, String idx, String sheba, String extra1, String bankName, String holder,
                   String caption, String percent) {
        this.id = id;
        this.idx = idx;
        this.sheba = sheba;
        this.extra1 = extra1;
        this.bankName = bankName;
        this.holder = holder;
        this.caption = caption;
        this.percent = percent;
    }

    public Account(String id, String idx, String sheba, String extra1, String bankName, String holder,
                   String caption, String percent, String amount) {
        this(id, idx, sheba, extra1, bankName, holder, caption, percent);
        this.amount = amount;
    }

    public String getIndex() {
        return idx;
    }

    public String getSheba() {
        return sheba;
    }

    /**
     * extra1; "1" marks the main account of a SIPA terminal.
     */
    public String getType() {
        return extra1;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getOwnerName() {
        return holder;
    }

    public String getTitle() {
        return caption;
    }

    /**
     * The account's share of each payment, in percent.
     */
    public String getShare() {
        return percent;
    }

    public String getPercent() {
        return percent;
    }

    /**
     * The amount an app-to-app request assigns to this account's index, for the message builders.
     */
    public String getAmount() {
        return amount;
    }
}
