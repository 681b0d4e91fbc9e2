// Stand-in for Google Places' AutocompleteActivity: the Places SDK (2.x) is not served here.
// Shows a text field; IME "done" reads the typed text as an Argentine address is written,
// "street number, locality, province[, postal code]", and returns a Place with its address
// components. With no map data, its coordinates are the device's last known location, read as the
// FusedLocationProviderClient stand-in reads it. Text of fewer than three parts, or no known
// location, ends with RESULT_ERROR and a Status that says why.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    /** A street and the number at its end, e.g. "Bv. Oroño 2100" or "Mitre 10-20". */
    private static final Pattern STREET_AND_NUMBER = Pattern.compile("(.+?)\\s+(\\d\\S*)");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText search = new EditText(this);
        search.setSingleLine(true);
        search.setImeOptions(EditorInfo.IME_ACTION_DONE);
        search.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) {
                return false;
            }
            search(view.getText().toString());
            finish();
            return true;
        });
        setContentView(search);
        search.requestFocus();
    }

    private void search(String text) {
        String[] parts = text.split(",");
        if (parts.length < 3) {
            fail("Escriba la dirección como \"calle número, localidad, provincia[, código postal]\"");
            return;
        }
        Location location;
        try {
            location = LocationServices.getFusedLocationProviderClient(this).getLastLocation().getResult();
        } catch (SecurityException e) {
            location = null;
        }
        if (location == null) {
            fail("No se conoce la ubicación del dispositivo");
            return;
        }
        List<AddressComponent> components = new ArrayList<>();
        String street = parts[0].trim();
        Matcher streetAndNumber = STREET_AND_NUMBER.matcher(street);
        if (streetAndNumber.matches()) {
            components.add(component(streetAndNumber.group(2), "street_number"));
            components.add(component(streetAndNumber.group(1), "route"));
        } else {
            components.add(component(street, "route"));
        }
        components.add(component(parts[1].trim(), "locality", "sublocality"));
        components.add(component(parts[2].trim(), "administrative_area_level_1"));
        if (parts.length > 3) {
            components.add(component(parts[3].trim(), "postal_code"));
        }
        Place place = new Place(street, text.trim(), new LatLng(location.getLatitude(), location.getLongitude()),
                new AddressComponents(components));
        setResult(RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_PLACE, place));
    }

    private static AddressComponent component(String name, String... types) {
        return new AddressComponent(name, name, List.of(types));
    }

    private void fail(String message) {
        setResult(RESULT_ERROR, new Intent().putExtra(Autocomplete.EXTRA_STATUS, new Status(CommonStatusCodes.ERROR, message)));
    }
}
