/*
 * One loan record with id, name, price, date string, installment price and loanRemaint; only id
 * and name have getters.
 */
package app.pos;

import com.google.gson.annotations.SerializedName;

public class LoanEntry {

    @SerializedName("loanId")
    private int loanId;

    @SerializedName("loanName")
    private String loanName;

    @SerializedName("loanPrice")
    private int loanPrice;

    @SerializedName("loanDate")
    private String loanDate;

    @SerializedName("loanInstallmentPrice")
    private int loanInstallmentPrice;

    @SerializedName("loanRemaint")
    private int loanRemaint;

    public int getLoanId() {
        return loanId;
    }

    public String getLoanName() {
        return loanName;
    }

}
