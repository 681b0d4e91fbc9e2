/*
 * Application subclass that runs app-wide setup once per process. It initialises the user manager
 * first, then OneSignal with this context. It then registers handlers for opened notifications and
 * for notifications arriving in the foreground, each built with this application. It also keeps
 * one Activity reference that other code sets and reads.
 */
package ar.com.mitedor.frontend_android.activities.main;

import android.app.Activity;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import ar.com.mitedor.frontend_android.services.pushnotifications.OSNotificationOpenedHandler;
import ar.com.mitedor.frontend_android.services.pushnotifications.OSNotificationReceivedHandler;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;

import com.onesignal.OneSignal;

public class Loader extends MultiDexApplication {
    /**
     * Null until setCurrentActivity is called; nothing here clears it, so it holds whatever
     * Activity was set last.
     */
    private Activity mCurrentActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);

        Log.i("Runtime", "Initializing OneSignal");
        UserManagerSingleton.init(this);
        OneSignal.initWithContext(this);
        OneSignal.setNotificationOpenedHandler(new OSNotificationOpenedHandler(this));
        OneSignal.setNotificationWillShowInForegroundHandler(new OSNotificationReceivedHandler(this));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }
}
