/*
 * The JSON media type of the app's REST bodies, and the upload of a device log to the log server:
 * one HTTPS POST of a DeviceLogRequest in JSON, answered with a StatusResult in JSON, whose text
 * is returned. The client trusts the platform's certificates; the two security exceptions are
 * part of the signature the callers catch.
 */
package network;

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

    /** Log server endpoint; the code names none, so this placeholder follows its other REST hosts. */
    static final String LOG_URL = "https://logs.example/device/log";

    public static String post(String json) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = new Request.Builder().url(LOG_URL).post(RequestBody.create(JSON, json)).build();
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }
}
