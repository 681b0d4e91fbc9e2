// Stand-in for Google Places' AddressComponents: the Places SDK (2.x) is not served here.
package com.google.android.libraries.places.api.model;

import java.io.Serializable;
import java.util.List;

public final class AddressComponents implements Serializable {
    private final List<AddressComponent> components;

    public AddressComponents(List<AddressComponent> components) {
        this.components = components;
    }

    public List<AddressComponent> asList() {
        return components;
    }
}
