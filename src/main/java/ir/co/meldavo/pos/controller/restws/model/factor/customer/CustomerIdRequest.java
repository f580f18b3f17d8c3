/*
 * Request body carrying one customer id under the JSON key id.
 */
package ir.co.meldavo.pos.controller.restws.model.factor.customer;

import com.google.gson.annotations.SerializedName;

public class CustomerIdRequest {
    @SerializedName("id")
    int id;

    public CustomerIdRequest(int id) {
        this.id = id;
    }
}
