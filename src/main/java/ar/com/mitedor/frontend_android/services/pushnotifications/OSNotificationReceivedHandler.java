/*
 * Runs when a OneSignal notification arrives while the app is in the foreground. It shows the
 * notification as a snack bar on the current screen. It then refreshes that screen's data if the
 * screen is the main menu, or the queries screen while it shows its queries fragment.
 */
package ar.com.mitedor.frontend_android.services.pushnotifications;

import android.content.Context;
import android.util.Log;

import ar.com.mitedor.frontend_android.activities.BaseActivity;
import ar.com.mitedor.frontend_android.activities.main.Loader;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
import ar.com.mitedor.frontend_android.activities.queries.QueriesActivity;

import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

/**
 * Se ejecuta cuando se recibe una notificacion mientras la activity esta abierta
 */
public class OSNotificationReceivedHandler implements OneSignal.OSNotificationWillShowInForegroundHandler {

    private Context mContext;

    public OSNotificationReceivedHandler(Context context){
        mContext = context;
    }

    @Override
    public void notificationWillShowInForeground(OSNotificationReceivedEvent osNotificationReceivedEvent) {
        Log.i("OneSignal", "notificationReceived!!!!!!");
        // mContext must be the Loader, and the current activity it returns must be a BaseActivity,
        // or these casts throw ClassCastException.
        BaseActivity activity = (BaseActivity) ((Loader) mContext).getCurrentActivity();
        activity.showSnackBar(osNotificationReceivedEvent.getNotification());

        if (activity instanceof MainMenuActivity) {
            ((MainMenuActivity) activity).getHomeInfo();
        } else if (activity instanceof QueriesActivity) {
            QueriesActivity queriesActivity = (QueriesActivity) activity;
            // Other fragments of QueriesActivity get only the snack bar, with no reload.
            if (queriesActivity.isFragmentQueries()) {
                queriesActivity.reloadFragmentOnNewMessage();
            }
        }
    }
}
