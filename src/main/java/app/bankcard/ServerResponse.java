/*
 * One TMS reply, read by TmsMessages.parseResponse: result code, the application version the TMS
 * offers and its parameter version, and where and when to download it.
 */
package app.bankcard;

public class ServerResponse {
    String responseCode;
    String version;
    String parameterVersion;
    String downloadUrl;
    String beginTime;
    String endTime;

    public String getResponseCode() {
        return responseCode;
    }

    public String getResultCode() { return responseCode; }

    // the offered application version code
    public String getVersion() {
        return version;
    }

    public String getAppVersion() { return version; }
    public String getNewVersion() { return version; }
    public String getVersionA() { return version; }

    public String getVersionB() {
        return parameterVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    // first and last day of the download window, yyyyMMdd
    public String getBeginTime() {
        return beginTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
