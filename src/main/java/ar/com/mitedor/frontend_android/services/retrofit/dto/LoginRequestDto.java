package ar.com.mitedor.frontend_android.services.retrofit.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Login credentials. The document number typed by the user goes in as the user name, under the
 * same "userName" key as User.USERNAME.
 */
public class LoginRequestDto {

    @SerializedName("userName")
    private String username;

    private String password;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
