/*
 * Reply with a list of buyers. It declares its own responseCode and description instead of
 * extending BaseFactorResponse. It maps the JSON key buyers to the customers list that
 * getCustomers returns.
 */
package ir.co.meldavo.pos.controller.restws.model.factor.customer;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class CustomerListResponse {
    //  response code
    @SerializedName("responseCode")
    int responseCode;
    //  response description
    @SerializedName("description")
    String description;

    //  response buyer list
    @SerializedName("buyers")
    List<Buyer> customers;

    public List<Buyer> getCustomers() {
        return customers;
    }

    public String getDescription() {
        return description;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
