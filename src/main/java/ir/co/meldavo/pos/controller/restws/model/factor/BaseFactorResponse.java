/*
 * Common base for factor API replies, holding the numeric responseCode and description read from
 * JSON; subclasses add their payload.
 */
package ir.co.meldavo.pos.controller.restws.model.factor;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class BaseFactorResponse implements Serializable {
    //  response code
    @SerializedName("responseCode")
    int responseCode;
    //  response description
    @SerializedName("description")
    String description;

    public String getDescription() {
        return description;
    }

    public int getResponseCode() {
        return responseCode;
    }

}
