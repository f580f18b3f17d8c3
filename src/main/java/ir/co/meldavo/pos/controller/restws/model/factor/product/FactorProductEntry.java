/*
 * Response that adds one FactorProduct under the key product to the BaseFactorResponse fields;
 * getProduct returns null while it is unset.
 */
package ir.co.meldavo.pos.controller.restws.model.factor.product;

import com.google.gson.annotations.SerializedName;

import ir.co.meldavo.pos.controller.restws.model.factor.BaseFactorResponse;
import ir.co.meldavo.pos.view.factor.product.model.FactorProduct;

public class FactorProductEntry extends BaseFactorResponse {

    @SerializedName("product")
    FactorProduct product;

    public FactorProduct getProduct() {
        return product;
    }
}
