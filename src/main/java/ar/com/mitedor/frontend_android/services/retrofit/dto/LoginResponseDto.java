package ar.com.mitedor.frontend_android.services.retrofit.dto;

import ar.com.mitedor.frontend_android.entities.User;

import java.util.ArrayList;

/**
 * Session data answered by login, registration, password recovery and unbinding. It is also
 * stored whole as JSON by UserManagerSingleton, which reads the "user" and "relatedUsers" keys
 * back, so these field names must not change.
 */
public class LoginResponseDto {

    /**
     * Token de sesión que se envía en el header Token
     */
    private String token;

    private String role;

    /**
     * Titular de la cuenta
     */
    private User user;

    /**
     * Familiares vinculados a la cuenta. The server sends an empty list rather than null.
     */
    private ArrayList<User> relatedUsers;

    public String getToken() {
        return token;
    }

    public String getRole() {
        return role;
    }

    public User getUser() {
        return user;
    }

    public ArrayList<User> getRelatedUsers() {
        return relatedUsers;
    }
}
