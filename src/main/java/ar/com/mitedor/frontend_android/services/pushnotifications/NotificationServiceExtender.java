/*
 * Handles OneSignal notifications that arrive while the app is in the background by writing one
 * info line to the log under the tag OSNot, leaving the event untouched.
 */
package ar.com.mitedor.frontend_android.services.pushnotifications;

import android.content.Context;
import android.util.Log;

import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

/**
 * Recibe notificaciones de onesignal en segundo plano
 */
class NotificationServiceExtender implements OneSignal.OSRemoteNotificationReceivedHandler {

    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent) {
        Log.i("OSNot", "notification received on background");
    }
}
