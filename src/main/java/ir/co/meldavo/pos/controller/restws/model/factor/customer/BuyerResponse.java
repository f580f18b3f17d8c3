/*
 * Reply to a single buyer lookup, adding the buyer object to the base response code and
 * description.
 */
package ir.co.meldavo.pos.controller.restws.model.factor.customer;

import com.google.gson.annotations.SerializedName;

//  Buyer response is common class to get buyer information by API
public class BuyerResponse extends ir.co.meldavo.pos.controller.restws.model.factor.BaseFactorResponse {

    //  buyer details data
    @SerializedName("buyer")
    Buyer buyer;

    public Buyer getBuyer() {
        return buyer;
    }
}
