/*
 * Request body holding a single product id, fixed at construction.
 */
package ir.co.meldavo.pos.controller.restws.model.factor.product;

import com.google.gson.annotations.SerializedName;

public class ProductIdRequest {

    @SerializedName("id")
    int id;

    public ProductIdRequest(int id) {
        this.id = id;
    }
}
