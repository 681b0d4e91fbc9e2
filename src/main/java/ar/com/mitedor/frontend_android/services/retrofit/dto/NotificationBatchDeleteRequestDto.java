package ar.com.mitedor.frontend_android.services.retrofit.dto;

import java.util.ArrayList;

/**
 * Request body listing, as strings, the ids of the notifications to delete.
 */
public class NotificationBatchDeleteRequestDto {

    private ArrayList<String> notifications;

    public void setNotifications(ArrayList<String> notifications) {
        this.notifications = notifications;
    }
}
