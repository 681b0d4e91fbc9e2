/*
 * Holds a login response object from construction. When resolve is called, it hands the response
 * to UserManagerSingleton.login with the flag true, then logs success. The log line is written
 * only if login returns without throwing.
 */
package ar.com.mitedor.frontend_android.events;

import android.content.Context;
import android.util.Log;

import ar.com.mitedor.frontend_android.services.retrofit.dto.LoginResponseDto;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;

import org.json.JSONException;

public class HTTPLoginSuccess implements HTTPSuccess {
    private LoginResponseDto response;
    public static String SAP_ID = "sapId";

    public HTTPLoginSuccess(LoginResponseDto response) {
        this.response = response;
    }

    @Override
    public void resolve(Context context) throws JSONException {
        UserManagerSingleton.getInstance().login(response, true);
        Log.i("Runtime", "Login successful");
    }
}
