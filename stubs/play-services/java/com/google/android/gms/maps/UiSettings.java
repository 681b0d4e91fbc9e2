// Stand-in for Google Maps' UiSettings: Google Play services' map renderer can't run here.
// The plain map view has no toolbar or buttons, so the settings change nothing.
package com.google.android.gms.maps;

public class UiSettings {
    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
