/*
 * Response carrying one product id beside the BaseFactorResponse fields; getId returns zero while
 * it is unset.
 */
package ir.co.meldavo.pos.controller.restws.model.factor.product;

import com.google.gson.annotations.SerializedName;

import ir.co.meldavo.pos.controller.restws.model.factor.BaseFactorResponse;

public class ProductIdEntry extends BaseFactorResponse {

    @SerializedName("id")
    int id;

    public int getId() {
        return id;
    }
}
