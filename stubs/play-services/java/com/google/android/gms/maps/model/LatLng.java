// Stand-in for Google Maps' LatLng: Google Play services' maps library is not served here.
// Serializable so that a Place can travel in an Intent.
package com.google.android.gms.maps.model;

import java.io.Serializable;

public final class LatLng implements Serializable {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
