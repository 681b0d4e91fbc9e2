package ar.com.mitedor.frontend_android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Checks and requests runtime permissions. The answer comes back in the
 * onRequestPermissionsResult of the activity, or of the fragment when one is given.
 */
public class PermissionsUtil {

    public static final String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static PermissionsUtil instance;

    public static PermissionsUtil getInstance() {
        if (instance == null)
            instance = new PermissionsUtil();

        return instance;
    }

    private PermissionsUtil() {
    }

    /**
     * True only when every permission is granted.
     */
    public boolean hasPermissions(String[] permissions, Context context) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void askForPermissions(int requestCode, String[] permissions, Activity activity, Fragment fragment) {
        if (fragment != null) {
            fragment.requestPermissions(permissions, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }
}
