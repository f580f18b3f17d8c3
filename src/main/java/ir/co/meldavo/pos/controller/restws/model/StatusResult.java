/*
 * Read-only JSON result with a status flag and a description; it has getters only, no setters.
 */
package ir.co.meldavo.pos.controller.restws.model;

import json.JsonExpose;
import json.JsonName;

public class StatusResult {
    @JsonExpose
    @JsonName("Description")
    private String description;

    @JsonExpose
    @JsonName("Status")
    private Boolean status;

    public String getDescription() {
        return description;
    }

    public Boolean getStatus() {
        return status;
    }
}
