/*
 * Holds the POS model, project and Android version under their JSON names.
 */
package ir.co.meldavo.pos.controller.restws.model;

import json.JsonName;

public class VersionInfo {
    @JsonName("posModelId")
    int posModelId;
    @JsonName("projectId")
    int projectId;
    @JsonName("androidVersion")
    String androidVersion;
}
