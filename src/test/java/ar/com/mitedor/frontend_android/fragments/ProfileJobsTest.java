/*
 * These tests drive the verification screen and the profile form through AppDriver, along with
 * Robolectric shadows for location, permissions, connectivity and dialogs. The form helper looks
 * up views only inside the fragment in active_fragment, because the drawer has views with the same
 * id names; texts, tap and openProfileLoaded all build on it. The map tests grant location
 * permissions, set a last known location and open ProfileMapActivity. They then search through
 * AutocompleteActivity and return to the form, whose address fields are read back in ADDRESS
 * order.
 */
package ar.com.mitedor.frontend_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ar.com.mitedor.frontend_android.AppDriver;
import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.main.ProfileMapActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.libraries.places.widget.AutocompleteActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Verification and my profile, from the app's start, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * Three tests wait for this toast after a successful submit.
     */
    private static final String EDIT_MESSAGE = "Recibimos sus datos. Serán validados y nos comunicaremos con usted a la brevedad.";
    /**
     * These are the address fields in form order, so texts(ADDRESS) can be compared with a single
     * expected list. An empty string there means that field was left blank.
     */
    private static final List<String> ADDRESS = Arrays.asList("province", "locality", "address", "addressNumber", "floor", "department", "zipCode");

    private final AppDriver driver = new AppDriver();

    @After
    public void close() {
        driver.close();
    }

    private Fragment shown() {
        // The fragment currently hosted in active_fragment, which changes as the member moves
        // between menu, verification and profile.
        return driver.fragment(R.id.active_fragment);
    }

    /** A view of the screen in the menu's fragment (the drawer holds views of the same names). */
    @SuppressWarnings("unchecked")
    private <T extends View> T form(String name) {
        // The cast is unchecked, so the caller chooses T. If the view is of another type, the
        // ClassCastException shows up at the call site.
        return (T) shown().getView().findViewById(driver.id(name));
    }

    private List<String> texts(List<String> names) {
        List<String> texts = new ArrayList<>();
        for (String name : names) {
            // Each named view must be a TextView (an EditText qualifies); naming a Spinner here
            // would throw.
            texts.add(((TextView) form(name)).getText().toString());
        }
        return texts;
    }

    private void tap(String name) {
        form(name).performClick();
        driver.follow();
    }

    private void openProfileLoaded(String firstName) {
        driver.click("my_profile");
        // The fragment appears before the server's data fills it, so the form only counts as
        // loaded once the name field holds the expected first name.
        assertTrue(driver.waitFor(() -> shown() instanceof ProfileFragment && firstName.equals(texts(List.of("name")).get(0)), 5000));
    }

    /** The device's last known location, which the map's search gives the searched place. */
    static void locateDevice(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // This uses Robolectric's LocationManager shadow to set the GPS provider's last known
        // location.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Opens the map from the form, on a device whose last known location is given. */
    private void openMap(double latitude, double longitude) {
        // Both location permissions are granted through the shadow application so the app's
        // permission checks pass before the map opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locateDevice(latitude, longitude);
        tap("geolocate");
        assertTrue(driver.current() instanceof ProfileMapActivity);
    }

    /** Taps the map's search button, types the address and presses done. */
    static void searchOnMap(AppDriver driver, String typed) {
        driver.click("location_fab");
        assertTrue(driver.current() instanceof AutocompleteActivity);
        // The search field has no id used here, so it is reached as the first child of the
        // autocomplete screen's content view.
        EditText search = (EditText) ((ViewGroup) driver.current().findViewById(android.R.id.content)).getChildAt(0);
        search.setText(typed);
        // This plays the keyboard's done key to submit the text, then goes back to the map.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        driver.back();
    }

    @Test
    public void aProfileToVerifyOpensVerificationWhoseButtonOpensTheFormWhereBackDoesNothing() {
        driver.logIn("40820000", "perfil820");
        assertTrue(shown() instanceof VerificationFragment);
        // A member who still has to verify stays on VerificationFragment when back is pressed.
        driver.current().onBackPressed();
        driver.follow();
        assertTrue(shown() instanceof VerificationFragment);

        tap("continueButton");
        assertTrue(driver.waitFor(() -> "Marta".equals(texts(List.of("name")).get(0)), 5000));
        assertTrue(shown() instanceof ProfileFragment);
        assertTrue(form("appBarUnverifiedProfile").isShown());
        assertTrue(form("submit").isShown());
        // On the unverified form, back also keeps ProfileFragment in place.
        driver.current().onBackPressed();
        driver.follow();
        assertTrue(shown() instanceof ProfileFragment);
    }

    @Test
    public void myProfileLoadsTheFormTakesTheAddressFromTheMapAndSendsTheEdit() {
        driver.logIn("40820001", "perfil821");
        openProfileLoaded("Diego");
        // The expected values line up position by position with the view names in the second list.
        assertEquals(Arrays.asList("Diego", "Ferreyra", "Diego Ferreyra", "DNI: 40820001", "40820001", "04/12/1985",
                        "CABA", "Belgrano", "Av. Cabildo", "2000", "3", "C", "1428",
                        "11", "48218211", "11", "55558211", "diego.ferreyra@correo.example"),
                texts(Arrays.asList("name", "lastname", "affiliate_full_name", "affiliate_document", "documentNumber", "birthdate",
                        "province", "locality", "address", "addressNumber", "floor", "department", "zipCode",
                        "personalPhoneCode", "personalPhone", "cellPhoneCode", "cellPhone", "email")));
        assertEquals("Masculino", ((Spinner) form("gender")).getSelectedItem());
        // The cell company spinner holds JSONObjects, and the displayed company name is read from
        // their "description".
        assertEquals("Movistar", ((JSONObject) ((Spinner) form("cellCompany")).getSelectedItem()).optString("description"));

        openMap(-34.6037, -58.3816);
        // A one-element array lets the lambda store the map, because a local captured by a lambda
        // must be effectively final.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) driver.current()).getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        // A second search leaves only its own marker, which shows its address.
        searchOnMap(driver, "Av. Callao 500, Balvanera, CABA");
        searchOnMap(driver, "Av. Corrientes 1234, San Nicolás, CABA, C1043");
        assertEquals(1, map[0].getMarkers().size());
        map[0].clickMarker(map[0].getMarkers().get(0));
        // The search's "C1043" becomes "CP: 1043", with the letter prefix dropped.
        assertEquals("Av. Corrientes 1234, San Nicolás, CABA, CP: 1043", ((TextView) driver.view("address")).getText().toString());
        driver.click("continue_button");
        driver.back();
        // Continue and back return to the form. The street number 1234 is split from the street,
        // and floor and department come back empty.
        assertEquals(Arrays.asList("CABA", "San Nicolás", "Av. Corrientes", "1234", "", "", "1043"), texts(ADDRESS));

        tap("submit");
        // A successful submit is confirmed only by this toast.
        assertTrue(driver.waitFor(() -> EDIT_MESSAGE.equals(driver.toast()), 5000));
    }

    @Test
    public void anEditIsKeptPendingAndEndsTheRequestToVerifyWhileThePendingFormIsBlocked() {
        driver.logIn("40820002", "perfil822");
        tap("continueButton");
        assertTrue(driver.waitFor(() -> "Lucía".equals(texts(List.of("name")).get(0)), 5000));
        ((TextView) form("email")).setText("lucia.romero@otro.example");
        tap("submit");
        assertTrue(driver.waitFor(() -> EDIT_MESSAGE.equals(driver.toast()), 5000));

        driver.close();
        // Closing the driver and clearing UserData forces a fresh log in, so the pending edit seen
        // afterwards must come from the server and not from local storage.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserData", Context.MODE_PRIVATE).edit().clear().apply();
        driver.logIn("40820002", "perfil822");
        // Once the edit is sent, this member lands on the menu instead of verification.
        assertTrue(shown() instanceof MenuFragment);
        openProfileLoaded("Lucía");
        assertEquals("lucia.romero@otro.example", texts(List.of("email")).get(0));
        // While an edit is pending, submit is hidden and the fields are disabled.
        assertFalse(form("submit").isShown());
        assertFalse(form("email").isEnabled());
        assertFalse(form("cellCompany").isEnabled());
    }

    @Test
    public void theFormIsCheckedBeforeSendingAndAnUnchangedOneIsAnsweredNoChanges() {
        driver.logIn("40820003", "perfil823");
        openProfileLoaded("Pablo");

        ((TextView) form("email")).setText("");
        tap("submit");
        // Each step fixes the previous error and breaks the next check, so the order of the form's
        // checks decides which toast appears.
        assertEquals(driver.string(R.string.complete_mandatory_inputs_error), driver.toast());
        ((TextView) form("email")).setText("pablo.medina@correo.example");
        ((TextView) form("cellPhoneCode")).setText("");
        tap("submit");
        assertEquals(driver.string(R.string.area_cellphone_code_error), driver.toast());
        ((TextView) form("cellPhoneCode")).setText("299");
        ((TextView) form("personalPhone")).setText("4430000");
        tap("submit");
        // A personal phone number typed without its area code triggers area_code_error.
        assertEquals(driver.string(R.string.area_code_error), driver.toast());
        ((TextView) form("personalPhone")).setText("");

        // Because the final submit is answered with no changes, the values typed back must equal
        // the loaded ones.
        tap("submit");
        assertTrue(driver.waitFor(() -> driver.string(R.string.no_changes_detected).equals(driver.toast()), 5000));
    }

    @Test
    public void outsideTheCityTheMapTakesTheLocalityAndDropsARangeOfNumbersAndUnreadableTextChangesNothing() {
        driver.logIn("40820003", "perfil823");
        openProfileLoaded("Pablo");

        openMap(-32.95, -60.65);
        searchOnMap(driver, "Bv. Oroño 2100 Rosario");
        // A search without a usable address keeps the map open with its info window hidden.
        assertTrue(driver.current() instanceof ProfileMapActivity);
        assertFalse(driver.view("info_window").isShown());
        searchOnMap(driver, "Bv. Oroño 1200-1300, Rosario, Santa Fe, S2000ABC");
        // The range 1200-1300 is dropped from the street, and "S2000ABC" gives "CP: 2000".
        assertEquals("Bv. Oroño, Rosario, Santa Fe, CP: 2000", ((TextView) driver.view("address")).getText().toString());
        driver.click("continue_button");
        driver.back();
        // Outside the city, the province and locality come from the searched place, and the number
        // is left empty.
        assertEquals(Arrays.asList("Santa Fe", "Rosario", "Bv. Oroño", "", "", "", "2000"), texts(ADDRESS));
    }

    @Test
    public void withoutAStoredBirthdateTheMemberPicksOneAndTheEditIsSent() {
        driver.logIn("40820004", "perfil824");
        openProfileLoaded("Irene");
        assertEquals(List.of(""), texts(List.of("birthdate")));

        tap("datepicker_button");
        ((DatePicker) driver.view("date_picker")).updateDate(1990, 2, 5);
        assertEquals(List.of("05/03/1990"), texts(List.of("birthdate")));
        tap("submit");
        assertTrue(driver.waitFor(() -> EDIT_MESSAGE.equals(driver.toast()), 5000));
    }

    @Test
    public void verifyingWithNoNetworkShowsTheConnectionErrorAndNoEndlessWait() {
        driver.logIn("40820000", "perfil820");
        // With no active network info, the app sees no connection.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        tap("continueButton");
        assertTrue(shown() instanceof ProfileFragment);
        assertEquals(driver.string(R.string.connection_error), driver.toast());
        // The latest dialog must not be left showing, so no wait stays on screen after the error.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
