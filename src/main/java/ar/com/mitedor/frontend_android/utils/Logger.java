/*
 * Writes debug log lines for outgoing Volley JSON requests and their JSON responses, framed by
 * asterisk rules under the HTTP tag, plus free-form messages under INFO.
 */
package ar.com.mitedor.frontend_android.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class Logger {

    public static void logRequest(JsonObjectRequest request, Context context) {

        try {
            Log.d("HTTP", "*******************************************");
            Log.d("HTTP", "************* Sending Query *************");
            Log.d("HTTP", "Context: " + context.getClass().getSimpleName());
            Log.d("HTTP", "Url: " + request.getUrl());
            // Solo los nombres de los headers, sus valores incluyen el token de sesión
            Log.d("HTTP", "Headers: " + request.getHeaders().keySet().toString());
            // The UTF-8 charset constant needs API 19, so on older devices the body is left out.
            if (request.getBody() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                Log.d("HTTP", "Body: " + new String(request.getBody(), StandardCharsets.UTF_8));
            Log.d("HTTP", "*******************************************");
        } catch (AuthFailureError authFailureError) {
            authFailureError.printStackTrace();
        }
    }

    /**
     * Prints the entire JSON response on one line, without the header-name filtering done for
     * requests.
     */
    public static void logResponse(JSONObject response) {
        Log.d("HTTP", "*******************************************");
        Log.d("HTTP", "**************** RESPONSE *****************");
        Log.d("HTTP", "RESPONSE: " + response.toString());
        Log.d("HTTP", "*******************************************");
    }

    public static void logInfo(String message) {
        Log.d("INFO", message);
    }

}
