/*
 * Reacts to the user opening a OneSignal notification by logging it and handing the notification's
 * additional data to the PushHandlerService singleton, which opens the screen for that
 * notification type.
 */
package ar.com.mitedor.frontend_android.services.pushnotifications;

import android.content.Context;
import android.util.Log;

import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

/**
 * Se ejecuta cuando se abre la notificacion
 */
public class OSNotificationOpenedHandler implements OneSignal.OSNotificationOpenedHandler {

    private Context mContext;

    public OSNotificationOpenedHandler(Context context) {
        mContext = context;
    }

    @Override
    public void notificationOpened(OSNotificationOpenedResult openedResult) {
        openedResult.getAction().getType();
        Log.i("OSNot", "notification opened");
        JSONObject data = openedResult.getNotification().getAdditionalData();
        // The singleton stores mContext only if no instance exists yet, and later calls keep that
        // first context.
        PushHandlerService.getInstance(mContext).handleNotification(mContext, data, false);

    }
}
