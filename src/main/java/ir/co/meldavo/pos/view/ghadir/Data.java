/*
 * The data object of the Ghadir sign-in reply; it carries the access token that the other requests
 * send as a Bearer token.
 */
package ir.co.meldavo.pos.view.ghadir;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Data {
    @Expose
    @SerializedName("accessToken")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
