/*
 * Holds one product's details together with the seller's MerchantInfo, each field tagged with SerializedName
 * and a string equal to its own name. The class has no getters or setters, so every value is fixed
 * when the constructor runs.
 */
package ir.co.meldavo.pos.controller.restws.model.factor.product;

import com.google.gson.annotations.SerializedName;

import ir.co.meldavo.pos.controller.restws.model.factor.MerchantInfo;

public class FactorProductBase {

    /**
     * Holds whatever reference the constructor is given, including null.
     */
    @SerializedName("sellerInfo")
    private MerchantInfo sellerInfo;

    @SerializedName("id")
    private int id;

    @SerializedName("title")
    private String title;

    @SerializedName("unitId")
    private int unitId;

    @SerializedName("unitOfMeasurementId")
    private int unitOfMeasurementId;

    /**
     * All amounts and taxPercent are plain ints, so fractional prices or rates cannot be held.
     * Nothing here ties fixedSellingPrice to price.
     */
    @SerializedName("fixedSellingPrice")
    private int fixedSellingPrice;

    @SerializedName("productCategoryId")
    private int productCategoryId;

    @SerializedName("tag")
    private String tag;

    @SerializedName("orderPoint")
    private String orderPoint;

    @SerializedName("productTaxCode")
    private String productTaxCode;

    @SerializedName("taxPercent")
    private int taxPercent;

    @SerializedName("price")
    private int price;

    @SerializedName("storeId")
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
