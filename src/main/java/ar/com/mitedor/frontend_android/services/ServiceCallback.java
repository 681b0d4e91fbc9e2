/*
 * Adapts Volley's listener interfaces to the backend's response envelope, where each response
 * carries a "header" object whose "code" decides what happens. onResponse logs the response and
 * passes code 0 to the caller's success listener. For codes 1 and 3 it shows the header's "error"
 * text as a toast, and for code 3 it also logs the user out and opens LoginActivity. Unless code 3
 * or a parse failure stops it, an optional PostServiceAction then runs. onErrorResponse handles
 * transport failures, either passing them to the caller's error listener or showing a generic
 * connection-error toast.
 */
package ar.com.mitedor.frontend_android.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.main.Loader;
import ar.com.mitedor.frontend_android.activities.main.LoginActivity;
import ar.com.mitedor.frontend_android.exceptions.ExpiredTokenException;
import ar.com.mitedor.frontend_android.utils.Logger;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCallback implements Response.Listener<JSONObject>, Response.ErrorListener {
    /**
     * Used for toasts and to start the login screen. When it is a Loader with a current activity,
     * it is also finished on token expiry.
     */
    private Context mContext;
    /**
     * Null unless one of the constructors that take a PostServiceAction was used; then it is
     * skipped.
     */
    private PostServiceAction postService;
    private Response.Listener<JSONObject> successCallback;
    /**
     * Null for the constructors without an error listener, which makes onErrorResponse fall back
     * to a toast.
     */
    private Response.ErrorListener errorCallback;

    public ServiceCallback(
            Context context,
            Response.Listener<JSONObject> success,
            Response.ErrorListener error,
            PostServiceAction postService
    ) {
        mContext = context;
        successCallback = success;
        errorCallback = error;
        this.postService = postService;
    }

    public ServiceCallback(
            Context context,
            Response.Listener<JSONObject> success,
            PostServiceAction postService
    ) {
        mContext = context;
        successCallback = success;
        this.postService = postService;
    }

    public ServiceCallback(
            Context context,
            Response.Listener<JSONObject> success
    ) {
        mContext = context;
        successCallback = success;
    }

    public ServiceCallback(
            Context context,
            Response.Listener<JSONObject> success,
            Response.ErrorListener error
    ) {
        mContext = context;
        successCallback = success;
        errorCallback = error;
    }

    /**
     * @param response Full response; its "header" object carries the status code.
     */
    @Override
    public void onResponse(JSONObject response) {
        Logger.logResponse(response);

        try {
            JSONObject header = response.getJSONObject("header");
            int code = header.getInt("code");

            // Codes other than 0, 1 and 3 fall through without calling any listener; only
            // postService runs for them.
            switch (code) {
                case 0:
                    // successCallback must be non-null by the time a code 0 arrives, since it is
                    // called without a check.
                    successCallback.onResponse(response);
                    break;
                // The server reported an error: a short toast is shown and the success listener is
                // not called, but postService still runs.
                case 1:
                    String error = header.getString("error");
                    Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
                    break;
                // Expired token: a long toast is shown, then the throw jumps to the logout
                // handling and skips postService.
                case 3:
                    error = header.getString("error");
                    Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
                    throw new ExpiredTokenException();
            }

            if (postService != null)
                postService.onPost(response);
        } catch (JSONException e) {
            // A missing or mistyped "header", "code" or "error" field ends here. Neither the
            // success listener nor postService runs in that case.
            e.printStackTrace();
        } catch (ExpiredTokenException e) {
            // Expired session: log the user out and return to the login screen.
            UserManagerSingleton.getInstance().logout();

            // Opens the login screen after the session has been cleared.
            Intent intent = new Intent(mContext, LoginActivity.class);
            mContext.startActivity(intent);

            // The screen that got the expired token is finished only when the context is a Loader
            // that reports a current activity, so Back does not return to it.
            if (mContext instanceof Loader && ((Loader) mContext).getCurrentActivity() != null) {
                ((Activity) mContext).finish();
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (errorCallback != null)
            errorCallback.onErrorResponse(error);
        else
            Toast.makeText(mContext, mContext.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
    }
}
