/*
 * Lets the user pick a replacement pharmacy for an order on a map, using the "orderId" and
 * serialized "proposal" extras. Location permission is checked or requested first, and either way
 * the map is requested afterwards. onMapReady styles the map, centers it on Argentina, jumps to
 * the device location when permitted, and fetches the order's pharmacies to draw as tagged
 * markers. Tapping a marker selects it and fills the info window, whose continue button swaps the
 * map layout for a PharmacyChangeSummaryFragment; back swaps it out again. The forceMovedCamera
 * flag tells the code's own camera moves apart from the user's, and only the user's close the info
 * window. A successful result for PHARMACY_CHANGE_REQUEST_CODE is passed back to this activity's
 * caller.
 */
package ar.com.mitedor.frontend_android.activities.orders;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.BaseActivity;
import ar.com.mitedor.frontend_android.activities.orders.maps.PharmacyMarkerFactory;
import ar.com.mitedor.frontend_android.fragments.PharmacyChangeSummaryFragment;
import ar.com.mitedor.frontend_android.services.retrofit.RetrofitClient;
import ar.com.mitedor.frontend_android.services.retrofit.MitedorRequestObject;
import ar.com.mitedor.frontend_android.services.retrofit.dto.CoordinationResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.PharmacyResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.service.OrderService;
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

import java.util.Arrays;
import java.util.List;

public class PharmacyChangeActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveListener{

    public final static String TAG = "PharmacyChangeActivity";

    private Integer mOrderId;
    /**
     * Passed unchanged to each summary fragment, together with the chosen pharmacy.
     */
    private CoordinationResponseDto mCoordinationProposal;
    /**
     * Replaced by each successful fetch in getPharmacies and read by loadMarkers.
     */
    private List<PharmacyResponseDto> mPharmacies;

    private ConstraintLayout mMainLayout;
    private FrameLayout mFragmentContainer;
    private SupportMapFragment mMapFragment;
    private AppBarLayout mToolbar;
    private FloatingActionButton mLocationSearchButton;
    private ConstraintLayout mInfowindow;

    private static final int LOCATION_PERMISSION_CODE = 666;
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 126;
    private FusedLocationProviderClient fusedLocationClient;
    private GoogleMap mMap;



    /**
     * Set to true only when location permission is already held or is granted. onMapReady enables
     * the my-location layer only when it is true.
     */
    private boolean hasPermission  = false;
    /**
     * True while a camera move was started by moveCamera, so the next onCameraMove callback clears
     * it instead of closing the info window. It starts true and is raised again before each
     * programmatic move.
     */
    private boolean forceMovedCamera = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pharmacy_change);

        // Set toolbar
        Toolbar toolbar = findViewById(R.id.toolbar_pharmacy_change);

        setSupportActionBar(toolbar);

        // Check if sdk is 21 (Lollipop) or more
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Set status bar color
            getWindow().setStatusBarColor(getResources().getColor(R.color.mapToolbarBackground));
        }

        // The proposal arrives as a Serializable extra and is cast without a type check, so an
        // extra of another type would throw ClassCastException here.
        this.mCoordinationProposal = (CoordinationResponseDto) getIntent().getExtras().getSerializable("proposal");

        // Bundle.getInt returns 0 when "orderId" is missing. That 0 would then appear in the title
        // and be sent in the pharmacy request.
        mOrderId = getIntent().getExtras().getInt("orderId");

        this.mMainLayout = findViewById(R.id.main_layout);
        this.mToolbar = findViewById(R.id.toolbar);
        this.mFragmentContainer = findViewById(R.id.fragment_container);

        TextView orderNumber = findViewById(R.id.order_number_or_text_toolbar);
        orderNumber.setText("Pedido #" + mOrderId);
        TextView subtitle = findViewById(R.id.subtitle);
        // The selected user's first name is joined straight to the string resource, with no
        // separator added here.
        subtitle.setText(UserManagerSingleton.getInstance().getSelectedUser().getFirstName() + getString(R.string.map_subtitle));

        // Get back button.
        View backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(view -> this.onBackPressed());

        // Get pharmacy Infowindow data.
        mInfowindow = findViewById(R.id.info_window);

        // Get the location search button.
        mLocationSearchButton = findViewById(R.id.location_fab);


        // initMap either requests the map at once or leaves that to the permission answer.
        // initAutocomplete uses mLocationSearchButton, which is found just above.
        initMap();

        initAutocomplete();
    }

    private void initMap() {
        // map
        if(PermissionsUtil.getInstance().hasPermissions(PermissionsUtil.PERMISSIONS_LOCATION, this)) {
            this.hasPermission = true;

            // Get Client
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            // Get google map fragment
            mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

            // When fragment is ready call onMapReady.
            mMapFragment.getMapAsync(this);
        } else {
            PermissionsUtil.getInstance().askForPermissions(LOCATION_PERMISSION_CODE, PermissionsUtil.PERMISSIONS_LOCATION, this, null);
        }
    }

    private void initAutocomplete() {
        // Places must be initialized before the autocomplete fragment and the Autocomplete intent
        // are used. The fragment's selection listener below only logs.
        Places.initialize(getApplicationContext(), "YOUR_PLACES_API_KEY");

        AutocompleteSupportFragment autocompleteFragment = (AutocompleteSupportFragment) getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);


        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                Log.i("PLACES", "Place: " + place.getAddress());
            }


            @Override
            public void onError(Status status) {
                Log.i("PLACES", "An error occurred: " + status);
            }
        });

        mLocationSearchButton.setOnClickListener(view -> {
            // LAT_LNG has to be among the fields, because onActivityResult reads getLatLng from
            // the returned place. The intent limits predictions to Argentina with the country code
            // "AR".
            List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.ADDRESS, Place.Field.LAT_LNG, Place.Field.NAME);

            // Start the autocomplete intent.
            Intent intent = new Autocomplete.IntentBuilder(
                    AutocompleteActivityMode.FULLSCREEN, fields)
                    .setCountry("AR")
                    .build(this);
            startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Delivers the results of the fragments' requests to them.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The chosen place gets a plain marker with no tag, so tapping it later only moves
                // the camera in onMarkerClick. This step needs mMap to have been set by
                // onMapReady.
                Place place = Autocomplete.getPlaceFromIntent(data);
                LatLng location = place.getLatLng();
                mMap.addMarker(new MarkerOptions()
                        .position(location));
                moveCamera(location, 16f);
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.i("Autocomplete", status.getStatusMessage());
            }
            return;
        }

        // A successful result of the summary's request (9000) is passed to this activity's caller
        // with the same data, and the screen closes.
        if (resultCode == RESULT_OK && requestCode == OrdersActivity.PHARMACY_CHANGE_REQUEST_CODE) {
            setResult(RESULT_OK, data);
            finish();
        }

    }

    /**
     * Function to get pharmacies.
     */
    private void getPharmacies() {
        OrderService pharmaciesService = RetrofitClient.getRetrofitInstance(this).buildService(OrderService.class);


        // The call is wrapped in a MitedorRequestObject, and its onSuccess or onError runs once
        // execute has been called. This fetch is started from onMapReady.
        new MitedorRequestObject<List<PharmacyResponseDto>>(pharmaciesService.getPharmacies(mOrderId)) {

            @Override
            protected void onSuccess(List<PharmacyResponseDto> response) {// set pharmacies
                // Each successful fetch replaces the list. loadMarkers adds markers without
                // removing the ones already on the map.
                mPharmacies = response;

                // Call to load markers with pharmacies.
                loadMarkers();

            }

            @Override
            protected void onError(String errorMessage) {
                // Show message
                Toast.makeText(PharmacyChangeActivity.this, errorMessage , Toast.LENGTH_SHORT).show();

                // On failure, back follows onBackPressed. With the map layout showing, that
                // finishes the activity without setting a result, so the caller gets
                // RESULT_CANCELED.
                PharmacyChangeActivity.this.onBackPressed();
            }
        }.execute();


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant for this request code sets hasPermission and creates the location client.
        // After a denial the map below still loads, just without the device location.
        if (requestCode == LOCATION_PERMISSION_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.hasPermission = true;

            // Get Client
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        }

        // Get google map fragment
        mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        // When fragment is ready call onMapReady.
        mMapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Save map in a variable.
        this.mMap = googleMap;

        try {
            // A false return means the style did not parse and the default style stays. A missing
            // resource is caught and logged instead.
            boolean success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
            if (!success) {
                Log.e("MAP", "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Log.e("MAP", "Can't find style. Error: ", e);
        }

        // Set listeners.
        mMap.setOnCameraMoveListener(this);

        // The camera listener was set just above, before centerToArgentina runs. So that move's
        // callback clears forceMovedCamera and leaves the info window alone.
        if(hasPermission)  {
            // get device location & listener for the location button
            initLocation();
        }

        // Set flag
        forceMovedCamera = true;
        // set zoom and center to Argentina
        centerToArgentina();

        // Hides the map toolbar that would otherwise appear for a tapped marker. Marker clicks are
        // handled by onMarkerClick instead.
        this.mMap.getUiSettings().setMapToolbarEnabled(false);
        this.mMap.setOnMarkerClickListener(this);

        // Load the pharmacy pins.
        getPharmacies();

    }

    /**
     * Needs mMap to be set and location permission to be held. setMyLocationEnabled throws a
     * SecurityException without the permission, which is why onMapReady calls this only when
     * hasPermission is true.
     */
    private void initLocation()  {
        // enable device location
        mMap.setMyLocationEnabled(true);

        mMap.getUiSettings().setMyLocationButtonEnabled(true);

        getDeviceLocation();
    }

    private void centerToArgentina() {
        // Center the camera over Argentina
        LatLngBounds ARGENTINA = new LatLngBounds(
                new LatLng(-55, -113.13512320345001), new LatLng(-15, -7.314810703450007));
        // The center is the midpoint of each coordinate. Latitude is (-55 + -15) / 2 = -35 and
        // longitude is (-113.135 + -7.315) / 2 ≈ -60.225, shown at zoom 4.
        moveCamera(ARGENTINA.getCenter(), 4f);
    }

    private void loadMarkers() {
        // Each marker carries its PharmacyResponseDto as its tag. onMarkerClick and onCameraMove
        // read the tag back to redraw the icon and fill the info window.
        for(PharmacyResponseDto pharmacy : mPharmacies) {
            LatLng point = new LatLng(pharmacy.getLatitude(), pharmacy.getLongitude());
            addMarker(point, pharmacy, false);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // The info window's tag holds the currently selected marker, and its icon is first set
        // back to the unselected form. If the same marker is tapped again, it is this same marker,
        // which is then replaced below.
        if(mInfowindow.getTag() != null){
            // Remove older unselected icon.
            Marker oldMarker = (Marker) mInfowindow.getTag();
            oldMarker.setIcon(PharmacyMarkerFactory.bitmapDescriptorFromVector(this, (PharmacyResponseDto) oldMarker.getTag(), false));
        }

        // The tag is null for the plain marker added from an autocomplete result, and in that case
        // only the camera moves.
        PharmacyResponseDto pharmacyResponseDto = (PharmacyResponseDto) marker.getTag();
        // Set position and zoom.
        moveCamera(marker.getPosition(), 16f);

        if(pharmacyResponseDto != null){
            // Replace marker.
            marker.remove();
            // The tapped marker is replaced by a new one at the same position with the selected
            // icon and the same tag. The new marker then becomes the info window's tag.
            Marker selectedMarker = mMap.addMarker(new MarkerOptions()
                    .position(marker.getPosition())
                    .icon(PharmacyMarkerFactory.bitmapDescriptorFromVector(this, pharmacyResponseDto, true)));
            selectedMarker.setTag(pharmacyResponseDto);

            // Set InfoWindow.
            mInfowindow.setTag(selectedMarker);

            TextView pharmacyName = mInfowindow.findViewById(R.id.pharmacy_name);
            TextView pharmacyAddress = mInfowindow.findViewById(R.id.pharmacy_address);
            TextView pharmacyFullText = mInfowindow.findViewById(R.id.pharmacy_text);
            TextView continueButton = mInfowindow.findViewById(R.id.continue_button);

            pharmacyName.setText(pharmacyResponseDto.getName());
            pharmacyAddress.setText(pharmacyResponseDto.getAddress());
            pharmacyFullText.setText(pharmacyResponseDto.getFullText());
            // The listener captures this pharmacy, so continuing summarizes the pharmacy last
            // shown in the window.
            continueButton.setOnClickListener(v -> {
                initSummaryFragment(pharmacyResponseDto);
            });
            mInfowindow.setVisibility(View.VISIBLE);
        }
        // Returning true consumes the click, so the map does not run its default centering and
        // info window on top of this handling.
        return true;
    }

    /**
     * Function  to init Summary Fragment
     */
    public void initSummaryFragment(PharmacyResponseDto pharmacy) {
        // Hides the map layout and reveals the fragment container and toolbar. onBackPressed
        // reverses these three visibility changes and the status bar color.
        mMainLayout.setVisibility(View.GONE);
        mFragmentContainer.setVisibility(View.VISIBLE);
        mToolbar.setVisibility(View.VISIBLE);
        // Check if sdk is 21 (Lollipop) or more
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Set status bar color
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        // Replaces the summary shown before, without a back stack entry. Back is handled by the
        // visibility toggle in onBackPressed.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, PharmacyChangeSummaryFragment.newInstance(mOrderId, mCoordinationProposal, pharmacy))
                .commit();
    }

    @Override
    public void onBackPressed() {
        // The fragment container's visibility tells whether a summary is showing. If it is, back
        // returns to the map; otherwise the activity closes without setting a result here.
        if(mFragmentContainer.getVisibility() ==  View.VISIBLE) {
            mMainLayout.setVisibility(View.VISIBLE);
            mToolbar.setVisibility(View.GONE);
            mFragmentContainer.setVisibility(View.GONE);
            // Check if sdk is 21 (Lollipop) or more
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                // Set status bar color
                getWindow().setStatusBarColor(getResources().getColor(R.color.mapToolbarBackground));
            }
        } else{
            finish();
        }
    }

    /**
     * The anchor (0.5, 1) puts the bottom center of the icon on the coordinate, so the pin's tip
     * marks the pharmacy.
     */
    private void addMarker(LatLng latLng, PharmacyResponseDto pharmacy, Boolean selected) {
        // Create marker option and set properties
        mMap.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(PharmacyMarkerFactory.bitmapDescriptorFromVector(this, pharmacy, selected))
                .anchor(0.5f, 1)
                ).setTag(pharmacy);

    }

    /**
     * Function to get  the device location
     */
    private void getDeviceLocation()  {
        // find device location
        fusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
            // getLastLocation can give null when no location has been stored. In that case only a
            // message is shown and the camera stays over Argentina.
            if (location != null) {
                // Logic to handle location object
                LatLng latLngUser = new LatLng(location.getLatitude(), location.getLongitude());
                moveCamera(latLngUser, 16f);
            } else {
                Toast.makeText(this, "El dispositivo nunca ha grabado la ubicación, inicie la aplicación Google Maps y presione el botón de ubicación.", Toast.LENGTH_SHORT).show();

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onCameraMove() {
        // Example: moveCamera raises the flag, and the first onCameraMove after it clears the flag
        // and keeps the window open. A later user pan finds the flag false with the window
        // visible. The selected marker then gets its unselected icon back and the window is
        // hidden.
        if(!forceMovedCamera && mInfowindow.getVisibility() == View.VISIBLE) {
            Marker oldMarker = (Marker) mInfowindow.getTag();
            oldMarker.setIcon(
                    PharmacyMarkerFactory.bitmapDescriptorFromVector(this, (PharmacyResponseDto) oldMarker.getTag(), false));

            mInfowindow.setVisibility(View.GONE);

        } else {
            // Unset  flag
            forceMovedCamera = false;
        }
    }


    /**
     * Needs mMap to be set. The flag is raised before the move so that the callback it triggers is
     * not taken for a user pan.
     */
    private void moveCamera(LatLng coord, Float zoom) {
        // Set flag
        forceMovedCamera = true;

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(coord, zoom);
        // set camera
        mMap.moveCamera(cameraUpdate);
    }

    /**
     * Differs from PHARMACY_CHANGE_REQUEST_CODE, so onActivityResult can tell autocomplete results
     * apart from the summary's result.
     */
    private static final int AUTOCOMPLETE_REQUEST_CODE = 777;
}
