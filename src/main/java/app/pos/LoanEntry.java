/*
 * One loan record with id, name, price, date string, installment price and loanRemaint; only id
 * and name have getters.
 */
package app.pos;

import e3.b_2;

public class LoanEntry {

    @b_2("loanId")
    private int loanId;

    @b_2("loanName")
    private String loanName;

    @b_2("loanPrice")
    private int loanPrice;

    @b_2("loanDate")
    private String loanDate;

    @b_2("loanInstallmentPrice")
    private int loanInstallmentPrice;

    @b_2("loanRemaint")
    private int loanRemaint;

    public int getLoanId() {
        return loanId;
    }

    public String getLoanName() {
        return loanName;
    }

}
