/*
 * Customer record built through setters. Its fields use the same JSON keys as Buyer, but id is the
 * only one with a getter. Because it is Serializable, it can be passed as a whole, for example
 * between components.
 */
package ir.co.meldavo.pos.controller.restws.model.factor.customer;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class CustomerInfo implements Serializable {
    //  customer id
    @SerializedName("id")
    private int id;
    //  customer name
    @SerializedName("firstName")
    private String name;
    //  customer last name
    @SerializedName("lastName")
    private String lastName;
    //  customer national code
    @SerializedName("nationalCode")
    private String nationalCode;
    //  customer postal code
    @SerializedName("postalCode")
    private String postalCode;
    //  customer mobile number
    @SerializedName("mobileNumber")
    private String mobile;
    //  customer phone number
    @SerializedName("phoneNumber")
    private String phone;
    //  customer economic code
    @SerializedName("economicalCode")
    private String economicCode;
    //  customer email
    @SerializedName("email")
    private String email;

    /**
     * id is the only field that can be read back from this class; the other fields are write-only
     * here.
     */
    public int getId() {
        return id;
    }

    public void setEconomicCode(String economicCode) {
        this.economicCode = economicCode;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The id is an int, so a customer that was never assigned one keeps 0.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNationalCode(String nationalCode) {
        this.nationalCode = nationalCode;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }
}
