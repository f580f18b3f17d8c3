/*
 * Request body that wraps a MerchantInfo under the JSON key sellerInfo; the object is stored by
 * reference, not copied.
 */
package ir.co.meldavo.pos.controller.restws.model.factor.customer;

import com.google.gson.annotations.SerializedName;

public class SellerRequest {
    @SerializedName("sellerInfo")
    ir.co.meldavo.pos.controller.restws.model.factor.MerchantInfo sellerInfo;

    public SellerRequest(ir.co.meldavo.pos.controller.restws.model.factor.MerchantInfo merchantInfo) {
        this.sellerInfo = merchantInfo;
    }
}
