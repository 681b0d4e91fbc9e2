/*
 * Wraps a JSON object and reads values from it by key. Each accessor catches JSONException, prints
 * it and falls back: null for getProperty, 0 for the two counters, false for canUploadDocs. As a
 * result, a missing key cannot be told apart from a real zero or false.
 */
package ar.com.mitedor.frontend_android.events;

import org.json.JSONException;
import org.json.JSONObject;

// Carries the menu badge counts and upload docs permission.
public class UpdateMenuDetailsEvent {
    private JSONObject details;

    public UpdateMenuDetailsEvent(JSONObject details) {
        this.details = details;
    }

    /**
     * Returns the raw stored value, which is JSONObject.NULL rather than Java null when the key
     * holds a JSON null.
     */
    public Object getProperty(String key) {
        try {
            return details.get(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getQueryCount() {
        try {
            return details.getInt("unreadQueries");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getNotificationCount() {
        try {
            return details.getInt("unreadNotifications");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public Boolean canUploadDocs() {
        try {
            return details.getBoolean("allowUploadDocumentation");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
