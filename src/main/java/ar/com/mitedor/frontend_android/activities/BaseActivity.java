package ar.com.mitedor.frontend_android.activities;

import com.google.android.material.snackbar.Snackbar;
import com.onesignal.OSNotification;

import ar.com.mitedor.frontend_android.activities.main.Loader;
import ar.com.mitedor.frontend_android.activities.main.Navigation;

/**
 * Base of every screen. While resumed it is the application's current activity, which is where
 * foreground push notifications are shown.
 */
public class BaseActivity extends Navigation {

    @Override
    protected void onResume() {
        super.onResume();
        ((Loader) getApplication()).setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Loader loader = (Loader) getApplication();
        // Another screen may already have registered itself in its own onResume.
        if (loader.getCurrentActivity() == this) {
            loader.setCurrentActivity(null);
        }
    }

    public void showSnackBar(OSNotification notification) {
        // OneSignal leaves the title null when the push has none.
        String text = notification.getTitle() == null ? notification.getBody()
                : notification.getTitle() + "\n" + notification.getBody();
        Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show();
    }
}
