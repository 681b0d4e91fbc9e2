/*
 * Callback contract for handling a successful HTTP result; resolve may throw JSONException.
 */
package ar.com.mitedor.frontend_android.events;

import android.content.Context;

import org.json.JSONException;

public interface HTTPSuccess {
    void resolve(Context context) throws JSONException;
}
