/*
 * Builds Volley JSON requests for the clinic-history endpoints: a GET that lists records, and
 * POSTs that upload an image or a PDF payload. Each builder reads a relative path from string
 * resources, puts the fixed API base in front of it, and returns a request that has not been sent.
 * The given ServiceCallback is both the success and the error listener of that request. Headers
 * come from NetworkCacheSingleton's selected-user headers when Volley asks for them, so they match
 * the user selected when the request runs, not when it was built. Callers get the shared instance
 * through getInstance and queue the request themselves.
 */
package ar.com.mitedor.frontend_android.services;

import android.content.Context;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.utils.NetworkCacheSingleton;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

public class ClinicHistoryService {
    /**
     * Created on the first getInstance call and then reused, because the field is static.
     */
    private static ClinicHistoryService instance = null;

    public static ClinicHistoryService getInstance() {
        if (instance == null)
            instance = new ClinicHistoryService();

        return instance;
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private ClinicHistoryService() {
    }

    public JsonObjectRequest buildClinicHistoryListRequest(
            Context context,
            ServiceCallback callback
    ) {
        // The resource holds only the path relative to the API base, which is added next.
        String URL = context.getString(R.string.list_clinic_history);
        URL = "https://backend.example:8100/api/" + URL;
        // The GET sends an empty JSONObject as its body. The callback is passed twice so it
        // handles both server-level header codes and transport failures.
        return new JsonObjectRequest(Request.Method.GET, URL, new JSONObject(), callback, callback) {
            // Overridden so every send of this request carries the current selected-user headers.
            @Override
            public Map<String, String> getHeaders() {
                return NetworkCacheSingleton.getSelectedUserHeaders();
            }
        };
    }

    public JsonObjectRequest buildImageSendRequest(
            Context context,
            JSONObject json,
            ServiceCallback callback
    ) {
        String URL = context.getString(R.string.send_image_clinic);
        URL = "https://backend.example:8100/api/" + URL;
        // The caller's json is posted as the request body as given.
        return new JsonObjectRequest(Request.Method.POST, URL, json, callback, callback) {
            @Override
            public Map<String, String> getHeaders() {
                return NetworkCacheSingleton.getSelectedUserHeaders();
            }
        };
    }

    public JsonObjectRequest buildPDFSendRequest(
            Context context,
            JSONObject json,
            ServiceCallback callback
    ) {
        String URL = context.getString(R.string.send_pdf_clinic);
        URL = "https://backend.example:8100/api/" + URL;
        // Same setup as the image upload; only the resource path differs.
        return new JsonObjectRequest(Request.Method.POST, URL, json, callback, callback) {
            @Override
            public Map<String, String> getHeaders() {
                return NetworkCacheSingleton.getSelectedUserHeaders();
            }
        };
    }

}
