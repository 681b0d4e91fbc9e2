/*
 * Builds Volley requests for a user's profile: fetching profile data for a given sapID, posting
 * edited profile JSON, and listing cell phone companies. Each builder reads a path from string
 * resources, prefixes the fixed API base, and returns a JsonObjectRequest that has not been sent.
 * The ServiceCallback is both listeners, and NetworkCacheSingleton supplies the selected-user
 * headers when Volley sends the request. The shared instance comes from getInstance.
 */
package ar.com.mitedor.frontend_android.services;

import android.content.Context;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.utils.NetworkCacheSingleton;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

public class ProfileService {
    /**
     * Created lazily by getInstance and reused after that.
     */
    private static ProfileService instance = null;

    public static ProfileService getInstance() {
        if (instance == null)
            instance = new ProfileService();

        return instance;
    }

    private ProfileService() {
    }

    public JsonObjectRequest buildGetUserDataRequest(Context context, ServiceCallback callback, String sapID) {
        String URL = context.getString(R.string.profile_get_url);
        URL = "https://backend.example:8100/api/" + URL;
        // Every "@sapid@" in the resource path is replaced by sapID as given, without URL
        // encoding. A null sapID makes String.replace throw NullPointerException.
        URL = URL.replace("@sapid@", sapID);

        // A null body means this GET carries no JSON payload.
        return new JsonObjectRequest(Request.Method.GET, URL, null, callback, callback) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return NetworkCacheSingleton.getSelectedUserHeaders();
            }
        };
    }

    public JsonObjectRequest buildSubmitRequest(Context context, JSONObject json, ServiceCallback callback) {
        String URL = context.getString(R.string.profile_edition_url);
        URL = "https://backend.example:8100/api/" + URL;
        // The edited profile json is posted as the body of the request.
        return new JsonObjectRequest(Request.Method.POST, URL, json, callback, callback) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return NetworkCacheSingleton.getSelectedUserHeaders();
            }
        };
    }

    public JsonObjectRequest buildCellCompaniesRequest(Context context, ServiceCallback callback) {
        String URL = context.getString(R.string.get_cell_companies);
        URL = "https://backend.example:8100/api/" + URL;
        // Bodiless GET for the list of cell companies, using the same header source as the other
        // builders.
        return new JsonObjectRequest(Request.Method.GET, URL, null, callback, callback) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return NetworkCacheSingleton.getSelectedUserHeaders();
            }
        };
    }
}
