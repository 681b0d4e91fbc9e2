/*
 * Lets the user pick an address on a map and return it to the calling activity. Location
 * permission is checked first; once it is granted, or the request is answered, the map loads.
 * onMapReady then styles the map, centres it on the country and, with permission, jumps to the
 * last device location. The search button opens full-screen place autocomplete; its result becomes
 * selectedPlace, gets the only marker and fills the info window, whose continue button returns
 * selectedPlace as the "addressDto" extra. forceMovedCamera lets onCameraMove tell code-driven
 * camera moves, which keep the info window, from user moves, which hide it.
 */
package ar.com.mitedor.frontend_android.activities.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.BaseActivity;
import ar.com.mitedor.frontend_android.services.retrofit.dto.UserProfileAddressDto;
import ar.com.mitedor.frontend_android.utils.PermissionsUtil;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProfileMapActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveListener {
    /**
     * These request codes only tell the permission request and the autocomplete result apart; any
     * other code reaching onActivityResult falls into its default branch.
     */
    private static final int LOCATION_PERMISSION_CODE = 666;
    private static final int AUTOCOMPLETE_REQUEST_CODE = 777;

    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 126;

    public static final String TAG = "PharmacyChangeActivity";

    private ConstraintLayout mMainLayout;
    private FrameLayout mFragmentContainer;

    private FusedLocationProviderClient fusedLocationClient;
    private FloatingActionButton mLocationSearchButton;
    private TextView mSelectButton;

    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;

    private boolean hasPermission = false;
    /**
     * True while the next camera-move callback is expected to come from moveCamera; onCameraMove
     * then clears it instead of hiding the info window.
     */
    private boolean forceMovedCamera = true;

    private AppBarLayout mToolbar;

    private ConstraintLayout mInfowindow;
    /**
     * Address of the last place picked in full-screen autocomplete; null until one is picked, and
     * read by loadInfoWindow and finishSelection.
     */
    private UserProfileAddressDto selectedPlace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_map);

        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.mapToolbarBackground));
        }

        mMainLayout = findViewById(R.id.main_layout);
        mFragmentContainer = findViewById(R.id.fragment_container);
        mToolbar = findViewById(R.id.toolbar);

        TextView subtitle = findViewById(R.id.subtitle);
        // Needs a selected user in UserManagerSingleton; the subtitle is that user's first name
        // followed by the string resource.
        subtitle.setText(UserManagerSingleton.getInstance().getSelectedUser().getFirstName() + getString(R.string.address_map_subtitle));

        mInfowindow = findViewById(R.id.info_window);
        mSelectButton = mInfowindow.findViewById(R.id.continue_button);

        mLocationSearchButton = findViewById(R.id.location_fab);

        mSelectButton.setOnClickListener(btn -> {
            finishSelection();
        });

        initMap();
        initAutocomplete();
    }

    private void initMap() {
        // With permission already granted the map loads now; otherwise the map is requested only
        // from onRequestPermissionsResult, after the user answers.
        if (PermissionsUtil.getInstance().hasPermissions(PermissionsUtil.PERMISSIONS_LOCATION, this)) {
            hasPermission = true;

            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            mMapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            mMapFragment.getMapAsync(this);
        } else {
            PermissionsUtil.getInstance().askForPermissions(LOCATION_PERMISSION_CODE, PermissionsUtil.PERMISSIONS_LOCATION, this, null);
        }
    }

    /**
     * Wires two search paths: the embedded autocomplete fragment, whose picks are only logged, and
     * the floating button, which opens full-screen autocomplete limited to country "AR" and whose
     * result onActivityResult handles.
     */
    private void initAutocomplete() {
        Places.initialize(getApplicationContext(), "YOUR_PLACES_API_KEY");

        // Get the AutocompleteSupportFragment.
        AutocompleteSupportFragment autocompleteFragment = (AutocompleteSupportFragment)
                getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);

        // Log the place selected in the fragment.
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(@NonNull Place place) {
                Log.i("PLACES", "Place: " + place.getAddress());
            }

            @Override
            public void onError(@NonNull Status status) {
                Log.i("PLACES", "An error occurred: " + status);
            }
        });

        mLocationSearchButton.setOnClickListener(btn -> {
            // Set the fields to specify which types of place data to
            // return after the user has made a selection.
            List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.ADDRESS, Place.Field.LAT_LNG, Place.Field.NAME, Place.Field.ADDRESS_COMPONENTS);

            // Start the autocomplete intent.
            Intent intent = new Autocomplete.IntentBuilder(
                    AutocompleteActivityMode.FULLSCREEN, fields)
                    .setCountry("AR")
                    .build(this);
            // LAT_LNG is among the requested fields because onActivityResult reads
            // place.getLatLng() to move the camera and place the marker.
            startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);
        });
    }

    /**
     * Any marker click shows selectedPlace's details, which fits because onActivityResult clears
     * the map before adding one marker. Returning true consumes the click, so the map skips its
     * own centring and info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        moveCamera(marker.getPosition(), 16.0F);
        loadInfoWindow();
        return true;
    }

    /**
     * Builds a comma-joined address from selectedPlace, skipping empty parts, then shows the info
     * window. selectedPlace and all its getters used here must be non-null. Example: street
     * "Main", number "120", empty department, province "North", zip "1000" gives "Main 120, North,
     * CP: 1000".
     */
    private void loadInfoWindow() {
        TextView address = mInfowindow.findViewById(R.id.address);

        List<String> addressParts = new ArrayList<>();

        // Street
        if (!selectedPlace.getStreet().isEmpty() && !selectedPlace.getNumber().isEmpty()) {
            addressParts.add(selectedPlace.getStreet() + " " + selectedPlace.getNumber());
        } else {
            // Without a number the street is used alone.
            addressParts.add(selectedPlace.getStreet());
        }

        // Department
        if (!selectedPlace.getDepartment().isEmpty())
            addressParts.add(selectedPlace.getDepartment());

        // Province
        if (!selectedPlace.getProvince().isEmpty())
            addressParts.add(selectedPlace.getProvince());

        // ZipCode
        if (!selectedPlace.getZipCode().isEmpty())
            addressParts.add("CP: " + selectedPlace.getZipCode());

        address.setText(TextUtils.join(", ", addressParts));

        mInfowindow.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case AUTOCOMPLETE_REQUEST_CODE:
                // A cancelled search is neither RESULT_OK nor RESULT_ERROR and leaves the map and
                // selectedPlace unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    Place place = Autocomplete.getPlaceFromIntent(data);
                    selectedPlace = new UserProfileAddressDto(place);
                    // These calls need mMap, so onMapReady must already have run. moveCamera sets
                    // forceMovedCamera, so this move does not hide the info window shown next.
                    moveCamera(place.getLatLng(), 16.0F);
                    // The marker of an earlier search goes, so the one left is selectedPlace's.
                    mMap.clear();
                    mMap.addMarker(new MarkerOptions().position(place.getLatLng()));
                    loadInfoWindow();
                } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                    Status status = Autocomplete.getStatusFromIntent(data);
                    Log.i("Autocomplete", status.getStatusMessage());
                }
                break;
            // Any other request code with RESULT_OK passes its data straight back to this
            // activity's caller and closes the screen; other results are ignored.
            default:
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
        }
    }

    private void finishSelection() {
        // The result goes back in the intent that started this activity, with selectedPlace under
        // "addressDto".
        getIntent().putExtra("addressDto", selectedPlace);
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    /**
     * The map is requested whatever the answer or request code. Without a grant hasPermission
     * stays false, so onMapReady skips the my-location layer and the map still works for
     * searching.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == LOCATION_PERMISSION_CODE) {
            // If successful
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true;

                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            }
        }

        mMapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mMapFragment.getMapAsync(this);
    }

    /**
     * The camera listener is set before any programmatic move. centerToArgentina runs at once,
     * while getDeviceLocation's success callback comes later, so a found device location replaces
     * the country view.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        try {
            // Customise the styling of the base map using a JSON object defined
            // in a raw resource file.
            boolean success = mMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                            this, R.raw.map_style));

            // False means the style JSON was not applied; only a log entry records it.
            if (!success) {
                Log.e("MAP", "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Log.e("MAP", "Can't find style. Error: ", e);
        }

        mMap.setOnCameraMoveListener(this);

        if (hasPermission) {
            initLocation();
        }

        forceMovedCamera = true;

        centerToArgentina();

        // Hides the map toolbar that would otherwise appear when a marker is tapped.
        mMap.getUiSettings().setMapToolbarEnabled(false);

        mMap.setOnMarkerClickListener(this);
    }

    /**
     * Only called when hasPermission is true, since the my-location layer needs location
     * permission.
     */
    private void initLocation() {
        // Show/Initialize my location controls
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);

        // Set map default location data.
        getDeviceLocation();
    }

    private void centerToArgentina() {
        // Centre of these bounds: latitude (-55 + -15) / 2 = -35 and, since the west edge is less
        // than the east edge, longitude (-113.135 + -7.315) / 2 ≈ -60.225, shown at zoom 4.
        LatLng mArgentinaNorthEast = new LatLng(-15, -7.314810703450007);
        LatLng mArgentinaSouthWest = new LatLng(-55, -113.13512320345001);
        LatLngBounds mArgentinaBounds = new LatLngBounds(mArgentinaSouthWest, mArgentinaNorthEast);

        moveCamera(mArgentinaBounds.getCenter(), 4f);
    }

    @Override
    public void onBackPressed() {
        // When the fragment container is shown, back first brings the map layout back, hides the
        // toolbar and resets the status bar colour instead of leaving.
        if (mFragmentContainer.getVisibility() == View.VISIBLE) {
            mMainLayout.setVisibility(View.VISIBLE);

            mToolbar.setVisibility(View.GONE);
            mFragmentContainer.setVisibility(View.GONE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setStatusBarColor(getResources().getColor(R.color.mapToolbarBackground));
            }
        } else {
            finish();
        }
    }

    /**
     * getLastLocation can give null when the device has no cached fix; then a toast asks the user
     * to record a location and the camera stays put. The listener is scoped to this activity, so
     * it is dropped once the activity stops.
     */
    private void getDeviceLocation() {
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, location -> {
                    // Got last known location. In some rare situations this can be null.
                    if (location != null) {
                        moveCamera(new LatLng(location.getLatitude(), location.getLongitude()), 16f);
                    } else {
                        Toast.makeText(this, "El dispositivo nunca ha grabado la ubicación, inicie la aplicación Google Maps y presione el botón de ubicación.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onCameraMove() {
        // Example: after moveCamera the flag is true, so the next callback only resets it to false
        // and the info window stays; a later drag arrives with the flag false and hides a visible
        // window.
        if (!forceMovedCamera && mInfowindow.getVisibility() == View.VISIBLE) {
            mInfowindow.setVisibility(View.GONE);
        } else {
            forceMovedCamera = false;
        }
    }

    /**
     * Every code-driven move goes through here so the flag is raised before the camera changes;
     * mMap must already be set, so callers run only after onMapReady.
     */
    private void moveCamera(final LatLng latLng, final Float zoom) {
        forceMovedCamera = true;

        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
        mMap.moveCamera(update);
    }
}
