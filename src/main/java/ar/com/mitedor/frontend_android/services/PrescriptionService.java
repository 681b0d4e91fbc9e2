/*
 * Builds Volley JSON requests for the prescription endpoints: POSTs that upload an image or a PDF
 * payload, and a GET that lists prescriptions. Each builder joins the fixed API base with a path
 * read from string resources and returns a request that has not been sent. The given
 * ServiceCallback serves as both the success and the error listener. Headers come from
 * NetworkCacheSingleton's selected-user headers, read when Volley sends the request. The single
 * shared instance is reached through getInstance.
 */
package ar.com.mitedor.frontend_android.services;

import android.content.Context;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.utils.NetworkCacheSingleton;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

public class PrescriptionService {
    /**
     * Created on the first getInstance call and kept in this static field afterwards.
     */
    private static PrescriptionService instance = null;

    public static PrescriptionService getInstance() {
        if (instance == null)
            instance = new PrescriptionService();

        return instance;
    }

    private PrescriptionService() {
    }

    public JsonObjectRequest buildImageSendRequest(
            Context context,
            JSONObject json,
            ServiceCallback callback
    ) {
        // The resource holds only the relative path; the base URL is prepended next.
        String URL = context.getString(R.string.send_image_prescription);
        URL = "https://backend.example:8100/api/" + URL;
        // The caller's json becomes the POST body, and the callback handles both responses and
        // network errors.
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
        String URL = context.getString(R.string.send_pdf_prescription);
        URL = "https://backend.example:8100/api/" + URL;
        return new JsonObjectRequest(Request.Method.POST, URL, json, callback, callback) {
            @Override
            public Map<String, String> getHeaders() {
                return NetworkCacheSingleton.getSelectedUserHeaders();
            }
        };
    }

    /**
     * Lists prescriptions with a GET whose body is an empty JSONObject.
     */
    public JsonObjectRequest buildListPrescriptionRequest(Context context, ServiceCallback callback) {
        String URL = context.getString(R.string.list_prescription);
        URL = "https://backend.example:8100/api/" + URL;
        return new JsonObjectRequest(Request.Method.GET, URL, new JSONObject(), callback, callback) {
            @Override
            public Map<String, String> getHeaders() {
                // Selected-user headers are read at send time, not when the request is built.
                return NetworkCacheSingleton.getSelectedUserHeaders();
            }
        };
    }
}
