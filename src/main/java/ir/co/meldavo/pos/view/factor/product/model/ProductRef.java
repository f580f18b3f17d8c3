/*
 * Holds an id and title pair with no setters. It is Serializable, so lists of it can be carried as
 * intent extras between the product screens.
 */
package ir.co.meldavo.pos.view.factor.product.model;

import java.io.Serializable;

//Lightweight class used inside FactorProduct to represent a referenced model (category or unit) by its ID and title only.
public class ProductRef implements Serializable {

    @com.google.gson.annotations.SerializedName("id")
    int id;

    @com.google.gson.annotations.SerializedName("title")
    String title;

    public ProductRef(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getName() { return getTitle(); }


}
