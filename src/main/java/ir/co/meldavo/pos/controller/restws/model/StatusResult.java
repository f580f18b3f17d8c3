/*
 * Read-only JSON result with a status flag and a description; it has getters only, no setters.
 */
package ir.co.meldavo.pos.controller.restws.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StatusResult {
    @Expose
    @SerializedName("Description")
    private String description;

    @Expose
    @SerializedName("Status")
    private Boolean status;

    public String getDescription() {
        return description;
    }

    public Boolean getStatus() {
        return status;
    }
}
