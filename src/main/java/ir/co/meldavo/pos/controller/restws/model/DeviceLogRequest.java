/*
 * Request body for one device log, holding the serial, model, terminal id, log date and file
 * content as exposed JSON fields.
 */
package ir.co.meldavo.pos.controller.restws.model;

import json.JsonExpose;
import json.JsonName;

public class DeviceLogRequest {

    @JsonExpose
    @JsonName("DeviceSerial")
    private String DeviceSerial;
    @JsonExpose
    @JsonName("DeviceModel")
    private String DeviceModel;
    @JsonExpose
    @JsonName("TerminalId")
    private String TerminalId;
    @JsonExpose
    @JsonName("LogDate")
    private String LogDate;
    @JsonExpose
    @JsonName("Base64File")
    private String Base64File;

    /**
     * Each argument is stored unchanged, in the order given; str goes into Base64File as is, and
     * no encoding happens here.
     */
    public DeviceLogRequest(String deviceSerial, String deviceModel, String terminalId, String date, String str) {
        DeviceSerial = deviceSerial;
        DeviceModel = deviceModel;
        TerminalId = terminalId;
        LogDate = date;
        Base64File = str;
    }
}
