/*
 * Reply with reference data for products. On top of the base code and description, it carries
 * three ProductRef lists: categories, stores and units of measurement.
 */
package ir.co.meldavo.pos.controller.restws.model.factor;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class ProductListResponse extends ir.co.meldavo.pos.controller.restws.model.factor.BaseFactorResponse {

    //  categories        list of product categories in return
    @SerializedName("productCategories")
    ArrayList<ir.co.meldavo.pos.view.factor.product.model.ProductRef> categories;


    //  stores base information's
    //  stores        list of product stores in return
    @SerializedName("stores")
    ArrayList<ir.co.meldavo.pos.view.factor.product.model.ProductRef> stores;


    //  units base information's
    //  productUnits        list of product units in return
    @SerializedName("unitOfMeasurements")
    ArrayList<ir.co.meldavo.pos.view.factor.product.model.ProductRef> units;


    /**
     * @return the categories
     */
    public ArrayList<ir.co.meldavo.pos.view.factor.product.model.ProductRef> getCategories() {
        // The getters return the stored list objects directly, not copies, so changes made by
        // callers show up here.
        return categories;
    }


    /**
     * @return the stores
     */
    public ArrayList<ir.co.meldavo.pos.view.factor.product.model.ProductRef> getStores() {
        return stores;
    }

    /**
     * @return the units
     */
    public ArrayList<ir.co.meldavo.pos.view.factor.product.model.ProductRef> getUnits() {
        return units;
    }
}
