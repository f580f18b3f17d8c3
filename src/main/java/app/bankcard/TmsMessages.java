/*
 * Builds the requests and reads the replies of the TMS (update server).
 *
 * TMS LAYOUT: plain TCP, one request and one reply per connection.
 *   frame    2 bytes, binary big-endian: number of bytes that follow; then ASCII text.
 *            A built request starts with two placeholder characters ("00") that the client
 *            overwrites with the length.
 *   text     KEY=VALUE pairs joined by ';'
 *   request  MT  message: BEGIN (check in), UPDATE (ask for the download), STATUS (status report)
 *            NII AppPreferences.getNiiTms(), SN device serial, TID terminal id, MID merchant id,
 *            VER installed version code, RT 1 for a retry, 0 otherwise;
 *            STATUS also LAT and LON (degrees) when a location is known
 *   reply    RC result code ("00" = success), VER offered version code, PVER parameter version,
 *            URL download address of the APK, BT and ET first and last day of the download
 *            window (yyyyMMdd)
 */
package app.bankcard;

import android.location.Location;

import app.device.DeviceSerial;
import app.prefs.AppPreferences;
import app.util.AppUtils;

public class TmsMessages {

    public static String buildTmsBegin(boolean retry) {
        return request("BEGIN", retry);
    }

    public static String buildCheckUpdate(boolean retry) {
        return request("UPDATE", retry);
    }

    public static String buildStatus(Location location) {
        String message = request("STATUS", false);
        if (location != null)
            message += ";LAT=" + location.getLatitude() + ";LON=" + location.getLongitude();
        return message;
    }

    public static ServerResponse parseResponse(String message) {
        ServerResponse response = new ServerResponse();
        for (String pair : message.split(";")) {
            int split = pair.indexOf('=');
            if (split < 0)
                continue;
            String value = pair.substring(split + 1);
            switch (pair.substring(0, split).trim()) {
                case "RC":
                    response.responseCode = value;
                    break;
                case "VER":
                    response.version = value;
                    break;
                case "PVER":
                    response.parameterVersion = value;
                    break;
                case "URL":
                    response.downloadUrl = value;
                    break;
                case "BT":
                    response.beginTime = value;
                    break;
                case "ET":
                    response.endTime = value;
                    break;
            }
        }
        return response;
    }

    private static String request(String type, boolean retry) {
        return "00MT=" + type + ";NII=" + AppPreferences.getInstance().getNiiTms()
                + ";SN=" + DeviceSerial.getInstance().getSerialNumber()
                + ";TID=" + AppPreferences.getInstance().getTerminalId(-1)
                + ";MID=" + AppPreferences.getInstance().getMerchantId(-1)
                + ";VER=" + AppUtils.getVersionNumber() + ";RT=" + (retry ? 1 : 0);
    }
}
