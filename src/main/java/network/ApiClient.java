/*
 * Client of the e-invoice ("factor") REST server. execute posts one request object as JSON (no
 * object gives "{}") with the terminal id and the factor key as headers, and reads the reply into
 * the response class with Gson whatever the HTTP status, since the server reports a refused key
 * (401) in the JSON responseCode too. The call runs on the caller's thread, so callers start it
 * on a worker thread; the callback runs on the main thread, where it may touch views. Only the
 * path of the given URL is used: it goes to the base URL kept in AppPreferences.getRestBaseUrl.
 */
package network;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;

import app.prefs.AppPreferences;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiClient<Req, Resp> {

    static final String HEADER_TERMINAL_ID = "terminalId";
    static final String HEADER_FACTOR_KEY = "factorKey";

    private final Class<Req> requestClass;
    private final Class<Resp> responseClass;
    private final Callback<Resp> callback;

    public ApiClient(Class<Req> requestClass, Class<Resp> responseClass, Callback<Resp> callback) {
        this.requestClass = requestClass;
        this.responseClass = responseClass;
        this.callback = callback;
    }

    public void execute(String url, Req body, String terminalId, String factorKey) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        try {
            Gson gson = new Gson();
            String json = body == null ? "{}" : gson.toJson(body, requestClass);
            Request request = new Request.Builder()
                    .url(AppPreferences.getInstance().getRestBaseUrl() + HttpUrl.get(url).encodedPath())
                    .post(RequestBody.create(MediaTypes.JSON, json))
                    .addHeader(HEADER_TERMINAL_ID, terminalId)
                    .addHeader(HEADER_FACTOR_KEY, factorKey)
                    .build();
            Resp result;
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                result = gson.fromJson(response.body().string(), responseClass);
                if (result == null) {
                    throw new IOException("empty reply, HTTP " + response.code());
                }
            }
            mainHandler.post(() -> callback.onSuccess(result));
        } catch (Exception e) {
            mainHandler.post(() -> callback.onError(e));
        }
    }
}
