/*
 * Response holder: a status flag, a service description and an AccountSummary keyed info; the
 * fields are public despite the getters.
 */
package app.pos;

import com.google.gson.annotations.SerializedName;

public class PosResponse {

    @SerializedName("status")
    public boolean status;

    @SerializedName("posServiceDescription")
    public String posServiceDescription;

    @SerializedName("info")
    public AccountSummary info;

    public String getPosServiceDescription() {
        return posServiceDescription;
    }

    public boolean getStatus() {
        return status;
    }

}
