/*
 * Response holding the products list beside the BaseFactorResponse fields. getProducts returns the
 * list itself rather than a copy, so callers' changes affect this object; it returns null while
 * unset.
 */
package ir.co.meldavo.pos.controller.restws.model.factor.product;

import com.google.gson.annotations.SerializedName;

import ir.co.meldavo.pos.controller.restws.model.factor.BaseFactorResponse;
import ir.co.meldavo.pos.view.factor.product.model.FactorProduct;

import java.util.ArrayList;

public class FactorProductList extends BaseFactorResponse {

    @SerializedName("products")
    ArrayList<FactorProduct> products;

    public ArrayList<FactorProduct> getProducts() {
        return products;
    }
}
