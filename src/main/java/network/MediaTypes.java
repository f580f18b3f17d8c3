/*
 * The JSON media type of the app's REST bodies, and the upload of a device log to the log server:
 * one POST of a DeviceLogRequest in JSON, answered with a StatusResult in JSON, whose JSON text
 * is returned for the callers to parse. The client trusts the platform's certificates; the two security exceptions are
 * part of the signature the callers catch.
 */
package network;

import app.prefs.AppPreferences;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MediaTypes {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /** Log server path; the code names no host, so it goes to the REST base-URL setting. */
    static final String LOG_PATH = "/device/log";

    public static String post(String json) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = new Request.Builder().url(AppPreferences.getInstance().getRestBaseUrl() + LOG_PATH).post(RequestBody.create(JSON, json)).build();
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }
}
