/*
 * Buyer details read from JSON, with getters only. Since it extends BaseFactorResponse, every
 * buyer also carries responseCode and description fields.
 */
package ir.co.meldavo.pos.controller.restws.model.factor.customer;

import json.JsonName;

public class Buyer extends ir.co.meldavo.pos.controller.restws.model.factor.BaseFactorResponse {
    @JsonName("id")
    private int id;

    /**
     * Field names differ from the JSON keys: name is firstName, mobile is mobileNumber, phone is
     * phoneNumber, and economicCode is economicalCode.
     */
    @JsonName("firstName")
    private String name;

    @JsonName("lastName")
    private String lastName;

    @JsonName("nationalCode")
    private String nationalCode;

    @JsonName("postalCode")
    private String postalCode;

    @JsonName("mobileNumber")
    private String mobile;

    @JsonName("phoneNumber")
    private String phone;

    @JsonName("economicalCode")
    private String economicCode;

    @JsonName("email")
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
