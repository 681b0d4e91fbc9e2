// Stand-in for Google Places' Places: the Places SDK (2.x) is not served here. The key is
// not used.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        // Nothing to set up: the stand-ins need no key.
    }
}
