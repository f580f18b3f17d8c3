/*
 * Request body for one device log, holding the serial, model, terminal id, log date and file
 * content as exposed JSON fields.
 */
package ir.co.meldavo.pos.controller.restws.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceLogRequest {

    @Expose
    @SerializedName("DeviceSerial")
    private String DeviceSerial;
    @Expose
    @SerializedName("DeviceModel")
    private String DeviceModel;
    @Expose
    @SerializedName("TerminalId")
    private String TerminalId;
    @Expose
    @SerializedName("LogDate")
    private String LogDate;
    @Expose
    @SerializedName("Base64File")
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
