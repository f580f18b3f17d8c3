/*
 * Invoice body for the API, grouping the buyer, invoice id, product list and issue date under
 * their JSON keys.
 */
package ir.co.meldavo.pos.controller.restws.model.factor.factor;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class Invoice {
    @SerializedName("buyer")
    ir.co.meldavo.pos.controller.restws.model.factor.customer.Buyer buyer;

    @SerializedName("id")
    int id;

    @SerializedName("products")
    List<ir.co.meldavo.pos.view.factor.product.model.FactorProduct> products;

    @SerializedName("issueDate")
    String issueDate;


    /**
     * The constructor takes its arguments in the order buyer, products, issueDate, id, which
     * differs from the field order; id comes last. The product list is stored by reference, so
     * later changes by the caller show up in this invoice.
     */
    public Invoice(ir.co.meldavo.pos.controller.restws.model.factor.customer.Buyer buyer,
                   List<ir.co.meldavo.pos.view.factor.product.model.FactorProduct> products,
                   String issueDate, int id) {
        //  buyer information
        this.buyer = buyer;
        //  invoice id
        this.id = id;
        //  product list
        this.products = products;
        //  issue date
        this.issueDate = issueDate;
    }
}
