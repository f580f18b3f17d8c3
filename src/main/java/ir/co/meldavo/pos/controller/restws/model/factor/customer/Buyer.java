/*
 * Buyer details read from JSON, with getters only. Since it extends BaseFactorResponse, every
 * buyer also carries responseCode and description fields.
 */
package ir.co.meldavo.pos.controller.restws.model.factor.customer;

import com.google.gson.annotations.SerializedName;

public class Buyer extends ir.co.meldavo.pos.controller.restws.model.factor.BaseFactorResponse {
    @SerializedName("id")
    private int id;

    /**
     * Field names differ from the JSON keys: name is firstName, mobile is mobileNumber, phone is
     * phoneNumber, and economicCode is economicalCode.
     */
    @SerializedName("firstName")
    private String name;

    @SerializedName("lastName")
    private String lastName;

    @SerializedName("nationalCode")
    private String nationalCode;

    @SerializedName("postalCode")
    private String postalCode;

    @SerializedName("mobileNumber")
    private String mobile;

    @SerializedName("phoneNumber")
    private String phone;

    @SerializedName("economicalCode")
    private String economicCode;

    @SerializedName("email")
    private String email;

    public String getEconomicCode() {
        return economicCode;
    }

    public String getEmail() {
        return email;
    }

    public int getId() {
        return id;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }

    public String getNationalCode() {
        return nationalCode;
    }

    public String getPhone() {
        return phone;
    }

    public String getPostalCode() {
        return postalCode;
    }
}
