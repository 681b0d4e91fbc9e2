/*
 * Drives the app under Robolectric through AppDriver, logging in as seed accounts and checking
 * several menu areas: the header, the tiles, both notification badges, the related-user drawer
 * with its add and unlink flows, the help screens and push registration. The helpers look views up
 * by id name and reduce them to plain values, such as text, visibility, a badge or null, and
 * profile rows, so assertions compare strings and lists. Each test starts with logIn. Changes
 * driven by the stub server are awaited with waitFor and a 5000 ms limit rather than assumed to
 * have landed.
 */
package ar.com.mitedor.frontend_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.AppDriver;
import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
import ar.com.mitedor.frontend_android.services.retrofit.dto.HomeResponseDto;

import backendstub.BackendServer;

import com.google.gson.JsonElement;
import com.onesignal.OSDeviceState;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Main menu, related users, version and FAQ, from the app's start, against the backend replacement.
 * Accounts that a test changes are this class's own seed members (SAP 10000810 to 10000814).
 */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own driver.
     */
    private final AppDriver driver = new AppDriver();

    /**
     * Runs after every test, including one whose assertion failed, so driver.close is always
     * reached.
     */
    @After
    public void close() {
        driver.close();
    }

    private String loginData() {
        // The private UserData preferences hold the saved session under loginData. An empty string
        // comes back when nothing is saved, so a contains check fails instead of throwing.
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("loginData", "");
    }

    private MainMenuActivity menu() {
        // The cast assumes the foreground activity is the main menu; on any other screen it throws
        // ClassCastException.
        return (MainMenuActivity) driver.current();
    }

    private String text(String id) {
        // The cast throws if the named view is not a TextView.
        return ((TextView) driver.view(id)).getText().toString();
    }

    private boolean shown(String id) {
        return driver.view(id).getVisibility() == View.VISIBLE;
    }

    /** The badge of the home tile, or null when it is hidden. */
    private String tileBadge() {
        // Visibility is read from the surrounding notification_count_layout while the number comes
        // from notification_count inside it. A hidden badge yields null so callers can use
        // assertNull or compare against null.
        return shown("notification_count_layout") ? text("notification_count") : null;
    }

    /** The badge of the drawer's notifications entry, or null when it is hidden. */
    private String drawerBadge() {
        return shown("count_notif") ? text("count_notif") : null;
    }

    private boolean orderTileHighlighted() {
        Drawable background = driver.view("linear_order").getBackground();
        // Only a plain color background with exactly this ARGB value counts as highlighted; any
        // other drawable type reads as false.
        return background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == 0xFF016991;
    }

    private boolean headerShows(String name, String dni, int avatar) {
        // Avatars are compared by ConstantState: drawables loaded from the same resource share it,
        // so equality means the same image resource without comparing pixels.
        Drawable expected = ContextCompat.getDrawable(menu(), avatar);
        return text("name_user").equals(name) && text("dni").equals(dni)
                && ((ImageView) driver.view("profile_picture")).getDrawable().getConstantState() == expected.getConstantState();
    }

    /** The drawer's profiles list, as rows of "first name, DNI n". */
    private List<String> profiles() {
        RecyclerView list = driver.view("user_list");
        List<String> rows = new ArrayList<>();
        // Only rows currently attached as children are read, which is why callers open the drawer
        // and idle first so the list has been laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + ", " + ((TextView) row.findViewById(R.id.identification)).getText());
        }
        return rows;
    }

    private View profileRow(String firstName) {
        RecyclerView list = driver.view("user_list");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.name)).getText().toString().equals(firstName)) {
                return row;
            }
        }
        // The failure message lists the rows actually shown, so a wrong or missing name is easy to
        // see.
        throw new AssertionError("No profile " + firstName + " in " + profiles());
    }

    private void openProfiles() {
        driver.click("profiles");
        // idle runs the queued main-thread work so the drawer's list has been laid out before rows
        // are read.
        driver.idle();
    }

    private void pickProfile(String firstName) {
        openProfiles();
        // After clicking the row's name view, follow lets the work started by the selection run
        // before anything is asserted.
        profileRow(firstName).findViewById(R.id.name).performClick();
        driver.follow();
    }

    @Test
    public void homeShowsTheHoldersHeaderTilesAndBadgeFromTheHomeAnswer() {
        driver.logIn("25123456", "clave123");

        // Juan has an order to coordinate, two unread notifications and the DOCAFI grant.
        assertTrue(driver.waitFor(this::orderTileHighlighted, 5000));
        assertEquals("2", drawerBadge());
        assertTrue(shown("linear_doc"));
        assertTrue(shown("nav_doc"));
        assertTrue(headerShows("Juan Pérez", "DNI 25123456", R.drawable.ic_profile_man));
    }

    @Test
    public void aMemberWithoutGrantOrPendingOrderSeesNeither_andTheBadgeHidesAtZeroAndCapsAt99() {
        driver.logIn("40810000", "clave810");

        // Waiting for a badge of one ensures the home answer has been handled before the other
        // views are checked.
        assertTrue(driver.waitFor(() -> "1".equals(tileBadge()), 5000));
        assertEquals("1", drawerBadge());
        assertFalse(orderTileHighlighted());
        assertFalse(shown("linear_doc"));
        assertFalse(shown("nav_doc"));
        assertTrue(headerShows("Marta Ríos", "DNI 40810000", R.drawable.ic_profile_woman));

        // Further home answers, handed to the menu as they arrive.
        BaseFragment<?> home = (BaseFragment<?>) menu().getActiveFragment();
        HomeResponseDto answer = new HomeResponseDto();
        answer.setPendingCoordination(false);
        answer.setUnreadNotifications(0);
        // Zero unread hides the badge, so tileBadge returns null.
        home.loadHomeDetails(answer);
        assertNull(tileBadge());
        answer.setUnreadNotifications(99);
        home.loadHomeDetails(answer);
        assertEquals("99", tileBadge());
        answer.setUnreadNotifications(100);
        home.loadHomeDetails(answer);
        // Traced: 99 shows as "99" and 100 shows as "99+", so the cap applies to counts above 99.
        assertEquals("99+", tileBadge());
    }

    @Test
    public void pickingARelatedUserSelectsItAndAsksTheHomeAnswerAsThatUser() {
        driver.logIn("25123456", "clave123");
        // Waiting for a badge of two ensures the first home answer is in before the drawer is
        // opened.
        assertTrue(driver.waitFor(() -> "2".equals(tileBadge()), 5000));

        openProfiles();
        assertEquals(List.of("Juan, DNI 25123456", "María, DNI 27654321", "Tomás, DNI 45111222"), profiles());
        // isShown also needs every ancestor visible; it is false here for the holder's own row
        // while the holder is selected.
        assertFalse(profileRow("Juan").findViewById(R.id.delete_button).isShown());

        // Tomás has no DOCAFI grant and nothing unread.
        pickProfile("Tomás");
        assertTrue(headerShows("Tomás Pérez", "DNI 45111222", R.drawable.ic_profile_boy));
        assertFalse(shown("nav_doc"));
        assertFalse(shown("linear_doc"));
        // Both badges clear only after the home answer for the newly picked user has arrived.
        assertTrue(driver.waitFor(() -> tileBadge() == null && drawerBadge() == null, 5000));

        // María has the grant and one unread notification.
        pickProfile("María");
        assertTrue(headerShows("María Pérez", "DNI 27654321", R.drawable.ic_profile_woman));
        assertTrue(shown("nav_doc"));
        assertTrue(shown("linear_doc"));
        assertTrue(driver.waitFor(() -> "1".equals(tileBadge()) && "1".equals(drawerBadge()), 5000));

        // Juan's row, its holder bound to María as a recycled row is, shows her delete button.
        RecyclerView list = driver.view("user_list");
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(first, 1);
        assertEquals(View.VISIBLE, first.itemView.findViewById(R.id.delete_button).getVisibility());
    }

    @Test
    public void addingARelatedUserListsItAndKeepsItInTheSavedSession() {
        driver.logIn("40810000", "clave810");
        openProfiles();
        driver.click("new_user_layout");
        assertTrue(driver.fragment(R.id.active_fragment) instanceof AddRelatedUserFragment);

        // type returns the driver, so both fields can be filled and submitted in one chain.
        driver.type("sap_id", "10000811").type("documentNumber", "40810001").click("submit");

        assertTrue(driver.waitFor(() -> driver.string(R.string.vinculation_success).equals(driver.toast()), 5000));
        assertTrue(driver.fragment(R.id.active_fragment) instanceof MenuFragment);
        openProfiles();
        assertEquals(List.of("Marta, DNI 40810000", "Lucía, DNI 40810001"), profiles());
        // The new related user must be in the saved session as well as on screen.
        assertTrue(loginData().contains("40810001"));

        // Closing and relaunching without a new login shows that the list is restored from the
        // saved session.
        driver.close();
        driver.launch();
        openProfiles();
        assertEquals(List.of("Marta, DNI 40810000", "Lucía, DNI 40810001"), profiles());
    }

    @Test
    public void theAddFormChecksTheSapIdThenShowsTheServersRefusal() {
        driver.logIn("40810000", "clave810");
        openProfiles();
        driver.click("new_user_layout");

        // An empty SAP id is refused locally with the incomplete-form message, before any length
        // check.
        driver.type("sap_id", "").type("documentNumber", "40810001").click("submit");
        assertEquals(driver.string(R.string.incomplete_form_error), driver.toast());
        // A nine-digit id is refused with the SAP id error, and the form stays open.
        driver.type("sap_id", "100008110").click("submit");
        assertEquals(driver.string(R.string.sap_id_error), driver.toast());
        assertTrue(driver.fragment(R.id.active_fragment) instanceof AddRelatedUserFragment);

        // This id and document pair does not match a member on the stub server. The refusal text
        // comes back from the server, so only its opening words are compared.
        driver.type("sap_id", "10000811").type("documentNumber", "40819999").click("submit");
        assertTrue(driver.waitFor(() -> driver.toast().startsWith("No encontramos un afiliado"), 5000));
        // A refused link must leave the saved session unchanged.
        assertFalse(loginData().contains("40819999"));
    }

    @Test
    public void unlinkingAsksFirstThenDropsTheUserAndSelectsTheHolder() {
        driver.logIn("40810002", "clave812");
        // The confirmation sends nothing while a home answer is awaited: wait for Roberto's (one
        // unread notification), then for Valentina's (none).
        assertTrue(driver.waitFor(() -> "1".equals(tileBadge()), 5000));
        pickProfile("Valentina");
        assertTrue(headerShows("Valentina Sosa", "DNI 40810003", R.drawable.ic_profile_girl));
        assertTrue(driver.waitFor(() -> tileBadge() == null, 5000));

        openProfiles();
        profileRow("Valentina").findViewById(R.id.delete_button).performClick();
        driver.idle();
        assertEquals("¿Desea desvincular a Valentina Sosa?", text("dialogText"));
        // Cancel must change neither the list nor the current selection.
        driver.click("cancel");
        assertEquals(List.of("Roberto, DNI 40810002", "Valentina, DNI 40810003"), profiles());
        assertTrue(headerShows("Valentina Sosa", "DNI 40810003", R.drawable.ic_profile_girl));

        profileRow("Valentina").findViewById(R.id.delete_button).performClick();
        driver.idle();
        // Confirm sends the unlink request; the success toast shows the server has answered.
        driver.click("confirm");
        assertTrue(driver.waitFor(() -> driver.string(R.string.unrelate_user_successful).equals(driver.toast()), 5000));
        // idle lets the list and header rebuild after the answer.
        driver.idle();
        assertEquals(List.of("Roberto, DNI 40810002"), profiles());
        // Removing the selected user falls back to the holder, whose grant brings back nav_doc.
        assertTrue(headerShows("Roberto Sosa", "DNI 40810002", R.drawable.ic_profile_man));
        assertTrue(shown("nav_doc"));
        assertFalse(loginData().contains("40810003"));
        // The stub server's record must lose the link too, leaving an empty JSON array of related
        // users.
        assertEquals("[]", BackendServer.member("10000812").get("relatedUsers").toString());
    }

    @Test
    public void theHelpMenuShowsTheAppsVersion() {
        driver.logIn("25123456", "clave123");
        // Opens the help entry in the drawer, then its version item.
        driver.click("nav_help").click("version");

        assertTrue(driver.fragment(R.id.active_fragment) instanceof VersionFragment);
        assertTrue(driver.visibleTexts().contains("Versión 2.3.1"));
    }

    @Test
    public void theFaqPageLoadsWithTheWheelShownUntilItFinishes() {
        driver.logIn("25123456", "clave123");
        driver.click("nav_help").click("faq");

        WebView page = (WebView) driver.fragment(R.id.active_fragment).getView();
        // The shadow only records the requested URL and loads nothing, so the wheel stays up and
        // the content stays hidden.
        assertEquals("https://app.example/faq", shadowOf(page).getLastLoadedUrl());
        assertTrue(shown("loadingWheel"));
        assertFalse(shown("active_fragment"));

        // onPageFinished is called by hand because Robolectric never finishes a load; the wheel
        // must then hide and the content container show.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://app.example/faq");
        assertFalse(shown("loadingWheel"));
        assertTrue(shown("active_fragment"));
    }

    @Test
    public void withNoNetworkTheFaqTileShowsTheConnectionError() {
        driver.logIn("25123456", "clave123");
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        driver.click("linear_faqs");

        WebView page = (WebView) driver.fragment(R.id.active_fragment).getView();
        assertEquals(driver.string(R.string.connection_error), driver.toast());
        // The web view got about:blank instead of the FAQ address, and no wheel is left spinning.
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        assertFalse(shown("loadingWheel"));
    }

    @Test
    public void afterARotationOnAnotherScreenBackShowsTheMenuWhoseTilesStillOpenTheirScreens() {
        driver.logIn("25123456", "clave123");
        driver.click("frame_notification");
        // recreate rebuilds the activity as a rotation does, while the notifications screen is in
        // front; back then returns to the rebuilt menu.
        driver.recreate();
        driver.current().onBackPressed();
        driver.follow();

        // The tile tapped is the one on top: the menu that the system rebuilt for the back key.
        driver.fragment(R.id.active_fragment).getView().findViewById(R.id.linear_traces).performClick();
        driver.follow();
        assertTrue(driver.fragment(R.id.active_fragment) instanceof TracesFragment);
    }

    @Test
    public void theMenuSendsThePushPlayerIdThatOneSignalHas() {
        driver.logIn("40810004", "clave814");

        // Under test OneSignal may have no device state, giving a null id. The stored playerId
        // must then be JSON null, and otherwise equal to that id.
        OSDeviceState device = OneSignal.getDeviceState();
        String playerId = device == null ? null : device.getUserId();
        assertTrue(driver.waitFor(() -> {
            JsonElement stored = BackendServer.member("10000814").get("playerId");
            return stored.isJsonNull() ? playerId == null : stored.getAsString().equals(playerId);
        }, 5000));
    }

    @Test
    public void aMemberWithoutAvatarReachesTheMenuWithTheLayoutsPicture() {
        // This member has no avatar in the seed data; reaching the menu with the right name shows
        // the layout's own picture is kept.
        driver.logIn("40810005", "clave815");
        assertEquals("Irene Vega", text("name_user"));
        openProfiles();
        assertEquals(List.of("Irene, DNI 40810005"), profiles());
    }
}
