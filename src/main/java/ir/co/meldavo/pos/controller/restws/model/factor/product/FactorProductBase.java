/*
 * Holds one product's details together with the seller's MerchantInfo, each field tagged with b_2
 * and a string equal to its own name. The class has no getters or setters, so every value is fixed
 * when the constructor runs.
 */
package ir.co.meldavo.pos.controller.restws.model.factor.product;

import e3.b_2;

import ir.co.meldavo.pos.controller.restws.model.factor.MerchantInfo;

public class FactorProductBase {

    /**
     * Holds whatever reference the constructor is given, including null.
     */
    @b_2("sellerInfo")
    private MerchantInfo sellerInfo;

    @b_2("id")
    private int id;

    @b_2("title")
    private String title;

    @b_2("unitId")
    private int unitId;

    @b_2("unitOfMeasurementId")
    private int unitOfMeasurementId;

    /**
     * All amounts and taxPercent are plain ints, so fractional prices or rates cannot be held.
     * Nothing here ties fixedSellingPrice to price.
     */
    @b_2("fixedSellingPrice")
    private int fixedSellingPrice;

    @b_2("productCategoryId")
    private int productCategoryId;

    @b_2("tag")
    private String tag;

    @b_2("orderPoint")
    private String orderPoint;

    @b_2("productTaxCode")
    private String productTaxCode;

    @b_2("taxPercent")
    private int taxPercent;

    @b_2("price")
    private int price;

    @b_2("storeId")
    private int storeId;

    /**
     * Copies each argument into the field of the same name without checks. Several neighbouring
     * int parameters have the same type, so swapping two of them still compiles and goes
     * unnoticed.
     */
    public FactorProductBase(MerchantInfo sellerInfo,
                             int id,
                             String title,
                             int unitId,
                             int unitOfMeasurementId,
                             int fixedSellingPrice,
                             int productCategoryId,
                             String tag,
                             String orderPoint,
                             String productTaxCode,
                             int taxPercent, int price, int storeId) {
        this.sellerInfo = sellerInfo;
        this.id = id;
        this.title = title;
        this.unitId = unitId;
        this.unitOfMeasurementId = unitOfMeasurementId;
        this.fixedSellingPrice = fixedSellingPrice;
        this.productCategoryId = productCategoryId;
        this.tag = tag;
        this.orderPoint = orderPoint;
        this.productTaxCode = productTaxCode;
        this.taxPercent = taxPercent;
        this.price = price;
        this.storeId = storeId;
    }

}
