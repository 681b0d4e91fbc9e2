/*
 * Marker event whose constructor only writes one info log line.
 */
package ar.com.mitedor.frontend_android.events;

import android.util.Log;

public class UnverifiedProfileEvent {

    public UnverifiedProfileEvent() {
        Log.i("Runtime", "Unverified profile, moving to profile");
    }
}
