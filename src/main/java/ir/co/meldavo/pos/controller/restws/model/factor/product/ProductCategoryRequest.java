/*
 * Request body pairing the seller's MerchantInfo with one product category id. Both are set once
 * in the constructor, and no accessor exposes them.
 */
package ir.co.meldavo.pos.controller.restws.model.factor.product;

import com.google.gson.annotations.SerializedName;

import ir.co.meldavo.pos.controller.restws.model.factor.MerchantInfo;

public class ProductCategoryRequest {

    @SerializedName("sellerInfo")
    private MerchantInfo sellerInfo;

    @SerializedName("productCategoryId")
    private int productCategoryId;

    public ProductCategoryRequest(MerchantInfo sellerInfo, int productCategoryId) {
        this.sellerInfo = sellerInfo;
        this.productCategoryId = productCategoryId;
    }
}
