/*
 * Holds the POS model, project and Android version under their JSON names.
 */
package ir.co.meldavo.pos.controller.restws.model;

import com.google.gson.annotations.SerializedName;

public class VersionInfo {
    @SerializedName("posModelId")
    int posModelId;
    @SerializedName("projectId")
    int projectId;
    @SerializedName("androidVersion")
    String androidVersion;
}
