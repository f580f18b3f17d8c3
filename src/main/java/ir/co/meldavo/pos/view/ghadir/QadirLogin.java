/*
 * Holds a login reply that Gson reads from JSON under the names data, errors, message and
 * successful; the national code screen reads successful, message and the access token held in
 * data.
 */
package ir.co.meldavo.pos.view.ghadir;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class QadirLogin
{
    @Expose
    @SerializedName("data")
    private Data data;

    @Expose
    @SerializedName("errors")
    private ArrayList<String> errors;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("successful")
    private boolean successful;

    public Data getData() {
        return data;
    }

    public ArrayList<String> getErrors() {
        return errors;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
