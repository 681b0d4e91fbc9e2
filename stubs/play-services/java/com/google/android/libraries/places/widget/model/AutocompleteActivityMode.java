// Stand-in for Google Places' AutocompleteActivityMode: the Places SDK (2.x) is not served here.
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    FULLSCREEN
}
