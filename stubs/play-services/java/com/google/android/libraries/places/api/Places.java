// Stand-in for Google Places' Places: the Places SDK (2.x) is not served here. Only records
// that initialize was called; the key is not used.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static boolean initialized;

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
