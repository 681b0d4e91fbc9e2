/*
 * Holds one notification, built either by Gson through the SerializedName mappings or by hand with
 * notificationFromJSON, which reads the same JSON keys. Two UI flags for delete mode, whether the
 * item is selected and whether the list is in deleting mode, start false and are never read from
 * JSON.
 */
package ar.com.mitedor.frontend_android.entities;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification extends BaseEntity {
    @SerializedName("idNotification")
    private Integer notificationId;
    private String title;
    private String message;
    @SerializedName("dateNotification")
    private String date;
    @SerializedName("new")
    private Boolean unread;
    /**
     * UI-only state; false by default until a setter changes it.
     */
    private Boolean isSelectedForDelete = false;
    private Boolean isOnDeletingMode = false;

    public Boolean getOnDeletingMode() {
        return isOnDeletingMode;
    }

    public void setOnDeletingMode(Boolean onDeletingMode) {
        isOnDeletingMode = onDeletingMode;
    }

    public void setSelectedForDelete(Boolean selectedForDelete) {
        isSelectedForDelete = selectedForDelete;
    }

    public Boolean getSelectedForDelete() {
        return isSelectedForDelete;
    }

    public static Notification notificationFromJSON(JSONObject jsonObject) {
        Notification notification = new Notification();

        try {
            // Keys are read in order and the first failing one stops the rest, so a missing
            // message leaves message, date and unread null.
            notification.notificationId = jsonObject.getInt("idNotification");
            notification.title = jsonObject.getString("title");
            notification.message = jsonObject.getString("message");
            notification.date = jsonObject.getString("dateNotification");
            notification.unread = jsonObject.getBoolean("new");
        } catch (JSONException err) {
            // The error is printed and swallowed, so a partly filled Notification is still
            // returned.
            err.printStackTrace();
        }

        return notification;
    }

    public Integer getNotificationId() {
        return notificationId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) { this.title = title; }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }

    /**
     * Returns a Boolean that is null when the "new" key was absent or could not be parsed.
     */
    public Boolean isUnread() {
        return unread;
    }
}
