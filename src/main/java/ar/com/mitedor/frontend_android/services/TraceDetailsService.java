/*
 * Builds the GET request that fetches trace details for a scanned code. Callers first store the
 * barcode format and the raw scanned text with setParams, then call getRequest. getRequest fills
 * either the QRcode or the code query parameter of a URL template and sends selected-user headers.
 * The stored values live on the shared singleton, and for DATA_MATRIX getRequest rewrites the
 * stored code in place, so call setParams before each getRequest.
 */
package ar.com.mitedor.frontend_android.services;

import android.content.Context;
import android.net.Uri;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.utils.Logger;
import ar.com.mitedor.frontend_android.utils.NetworkCacheSingleton;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

public class TraceDetailsService {
    private static TraceDetailsService instance;
    /**
     * Appended to the resource path. Both placeholders are always replaced, one with the encoded
     * code and the other with empty text, so one parameter is always sent empty.
     */
    private String URL_PARAMS = "code=@code@&QRcode=@qrcode@";
    private String format;
    private String code;

    private TraceDetailsService() {
    }

    public static TraceDetailsService getInstance() {
        if (instance != null)
            return instance;

        instance = new TraceDetailsService();
        return instance;
    }

    public void setParams(String format, String code) {
        this.format = format;
        this.code = code;
    }

    public JsonObjectRequest getRequest(Context context, ServiceCallback callback) {
        String URL = context.getString(R.string.trace_details_url) + URL_PARAMS;
        URL = "https://backend.example:8100/api/" + URL;

        // format is null until setParams has been called, and then this comparison throws.
        if (format.equals("DATA_MATRIX")) {
            // Group separators (0x1D) become spaces, then '+' for the query string;
            // the leading character is dropped. Other reserved characters are escaped.
            code = code.replace((char) 29, ' ');
            code = code.replace(" ", "+");
            code = code.substring(1).trim();

            // Passing "+" as allowed keeps the separators unescaped: "AB+CD" stays as it is, while
            // a "/" would become "%2F".
            URL = URL.replace("@qrcode@", Uri.encode(code, "+"))
                    .replace("@code@", "");
        } else {
            // Other formats send the whole code URL-encoded in "code" and leave QRcode empty; for
            // example "A B" becomes "A%20B".
            URL = URL.replace("@qrcode@", "")
                    .replace("@code@", Uri.encode(code));
        }

        // Logs the full URL, including the encoded code.
        Logger.logInfo("URL: " + URL);

        return new JsonObjectRequest(Request.Method.GET, URL, new JSONObject(), callback, callback) {
            @Override
            public Map<String, String> getHeaders() {
                return NetworkCacheSingleton.getSelectedUserHeaders();
            }
        };
    }

}
