/*
 * Request body pairing the seller's MerchantInfo with one product category id. Both are set once
 * in the constructor, and no accessor exposes them.
 */
package ir.co.meldavo.pos.controller.restws.model.factor.product;

import e3.b_2;

import ir.co.meldavo.pos.controller.restws.model.factor.MerchantInfo;

public class ProductCategoryRequest {

    @b_2("sellerInfo")
    private MerchantInfo sellerInfo;

    @b_2("productCategoryId")
    private int productCategoryId;

    public ProductCategoryRequest(MerchantInfo sellerInfo, int productCategoryId) {
        this.sellerInfo = sellerInfo;
        this.productCategoryId = productCategoryId;
    }
}
