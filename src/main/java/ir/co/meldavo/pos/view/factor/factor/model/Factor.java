/*
 * A serializable invoice record holding a buyer, its product lines, a total price, sent flag, id,
 * and issue and create dates, with serial and reference numbers. It exposes only getters and has
 * no setters, so the fields are filled from outside this class. Each field carries a @SerializedName key
 * equal to its own name.
 */
package ir.co.meldavo.pos.view.factor.factor.model;

import com.google.gson.annotations.SerializedName;

import ir.co.meldavo.pos.controller.restws.model.factor.customer.Buyer;
import ir.co.meldavo.pos.view.factor.product.model.FactorProduct;

import java.io.Serializable;
import java.util.ArrayList;

public class Factor implements Serializable {
    @SerializedName("buyer")
    Buyer buyer;
    @SerializedName("products")
    ArrayList<FactorProduct> products;
    @SerializedName("isSent")
    boolean isSent;
    @SerializedName("totalPrice")
    double totalPrice;
    @SerializedName("issueDate")
    String issueDate;
    @SerializedName("referenceNumber")
    String referenceNumber;
    @SerializedName("serialNumber")
    String serialNumber;
    @SerializedName("id")
    int id;
    @SerializedName("createDate")
    String createDate;

    /**
     * The only constructor leaves every field at its default: null objects, false, 0 and 0.0.
     */
    public Factor() {
    }

    public Buyer getBuyer() {
        return buyer;
    }

    /**
     * Both dates are stored and returned as plain strings, with no parsing.
     */
    public String getCreateDate() {
        return createDate;
    }

    public int getId() {
        return id;
    }

    public boolean isSent() {
        return isSent;
    }

    public String getIssueDate() {
        return issueDate;
    }

    /**
     * Returns the field itself, so changes a caller makes to the list change this invoice.
     */
    public ArrayList<FactorProduct> getProducts() {
        return products;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public double getTotalPrice() {
        return totalPrice;
    }
}
