/*
 * Builds Volley POST requests for account operations: reporting a registration error, requesting
 * password recovery, binding a user, and registering. Each builder joins the fixed API base with a
 * path from string resources, sends the given JSON as the body, and uses the ServiceCallback for
 * both success and error. The builders differ only in their path and header source. The
 * registration, registration-error and recovery requests take NetworkCacheSingleton's logged-out
 * headers, while the bind request takes logged-in headers. None of them uses the selected-user
 * headers that the other services send.
 */
package ar.com.mitedor.frontend_android.services;

import android.content.Context;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.utils.NetworkCacheSingleton;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

public class UserService {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static UserService instance = null;

    public static UserService getInstance() {
        if (instance == null)
            instance = new UserService();

        return instance;
    }

    private UserService() {
    }

    public JsonObjectRequest buildRegisterErrorRequest(
            Context context,
            JSONObject json,
            ServiceCallback callback
    ) {
        String URL = context.getString(R.string.registration_error_url);
        URL = "https://backend.example:8100/api/" + URL;
        return new JsonObjectRequest(Request.Method.POST, URL, json, callback, callback){
            @Override
            public Map<String, String> getHeaders() {
                // Logged-out headers are read when Volley sends the request.
                return NetworkCacheSingleton.getLoggedOutHeaders();
            }
        };
    }

    public JsonObjectRequest buildPasswordRecoveryRequest(
            Context context,
            JSONObject json,
            ServiceCallback callback
    ) {
        String URL = context.getString(R.string.password_recovery_url);
        URL = "https://backend.example:8100/api/" + URL;
        return new JsonObjectRequest(Request.Method.POST, URL, json, callback, callback) {
            @Override
            public Map<String, String> getHeaders() {
                // Password recovery is sent with logged-out headers, like registration.
                return NetworkCacheSingleton.getLoggedOutHeaders();
            }
        };
    }

    public JsonObjectRequest buildBindRequest(
            Context context,
            JSONObject json,
            ServiceCallback callback
    ) {
        String URL = context.getString(R.string.bind_user_url);
        URL = "https://backend.example:8100/api/" + URL;
        return new JsonObjectRequest(Request.Method.POST, URL, json, callback, callback) {
            @Override
            public Map<String, String> getHeaders() {
                // The only builder in this class that sends logged-in headers, so it depends on a
                // login having already set them up.
                return NetworkCacheSingleton.getLoggedInHeaders();
            }
        };
    }

    public JsonObjectRequest buildRegisterRequest(
            Context context,
            JSONObject json,
            ServiceCallback callback
    ) {
        String URL = context.getString(R.string.registration_url);
        URL = "https://backend.example:8100/api/" + URL;

        return new JsonObjectRequest(Request.Method.POST, URL, json, callback, callback) {
            @Override
            public Map<String, String> getHeaders() {
                // Registration sends logged-out headers, the same as the registration-error
                // report.
                return NetworkCacheSingleton.getLoggedOutHeaders();
            }
        };
    }
}
