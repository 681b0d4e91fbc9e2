/*
 * Start-up screen with no layout that sends a logged-in user, after registering the saved user, to
 * the main menu, and anyone else to login.
 */
package ar.com.mitedor.frontend_android.activities.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import ar.com.mitedor.frontend_android.activities.BaseActivity;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;

public class SplashActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (UserManagerSingleton.getInstance().isLoggedIn()) {
            UserManagerSingleton.getInstance().registerSavedUser();

            Log.i("Runtime", "Starting MainMenuActivity");
            Intent activityIntent = new Intent(this, MainMenuActivity.class);
            startActivity(activityIntent);
        } else {
            Log.i("Runtime", "Starting LoginActivity");
            Intent activityIntent = new Intent(this, LoginActivity.class);
            startActivity(activityIntent);
        }

        // Finishing removes the splash from the back stack, so pressing back on the next screen
        // does not return here.
        finish();
    }
}
