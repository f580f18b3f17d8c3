/*
 * Gson target for the info object of the inquiry reply, with public fields and plain accessors.
 * GhadirActivity reads amount, name and shenaseGhabz from it to fill the payment extras.
 */
package ir.co.meldavo.pos.view.ghadir;

public class Info {

    public int accountId;
    public int amount;
    public String name;
    public String shenaseGhabz;
    public String shenasePardakht;
    public String terminalId;
    public String typeName;

    public int getAccountId() {
        return accountId;
    }

    /**
     * Stored as an int but returned widened to long. An amount absent from the JSON stays 0, which
     * GhadirActivity treats as no server amount.
     */
    public long getAmount() {
        return amount;
    }

    public String getName() {
        return name;
    }

    public String getShenaseGhabz() {
        return shenaseGhabz;
    }

    public String getShenasePardakht() {
        return shenasePardakht;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShenaseGhabz(String shenaseGhabz) {
        this.shenaseGhabz = shenaseGhabz;
    }

    public void setShenasePardakht(String shenasePardakht) {
        this.shenasePardakht = shenasePardakht;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
