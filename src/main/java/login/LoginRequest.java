/*
 * Sign-in request body of the Ghadir server: a remember-me flag, the user name and the password,
 * fixed at construction.
 */
package login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginRequest {
    @Expose
    @SerializedName("rememberMe")
    private boolean rememberMe;

    @Expose
    @SerializedName("username")
    private String username;

    @Expose
    @SerializedName("password")
    private String password;

    public LoginRequest(boolean rememberMe, String username, String password) {
        this.rememberMe = rememberMe;
        this.username = username;
        this.password = password;
    }
}
