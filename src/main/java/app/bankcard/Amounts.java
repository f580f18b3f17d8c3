/*
 * Plain mutable holder pairing an amount with a balance, both long values that default to zero and
 * are never validated.
 */
package app.bankcard;

public class Amounts {
    private long amount;
    private long balance;

    public long getAmount() {
        return amount;
    }

    public long getBalance() {
        return balance;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setBalance(long balance) {
        this.balance = balance;
    }

    // The balance screens' names: the amount is the real balance, the balance the removable one.
    public long getRealBalance() { return getAmount(); }
    public long getRemovableBalance() { return getBalance(); }
}
