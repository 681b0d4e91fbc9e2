/*
 * Logs in through AppDriver under Robolectric and works the notifications screen. It checks
 * listing with unread marks and badges, selecting rows for deletion, cancelling and confirming, a
 * deletion refused by the server, the detail page with its links, and answers that arrive after
 * the user has left. The helpers read notif_recycler's attached rows as titles, adding " (Nueva)"
 * when a row's unread label is visible. They tap or long-press rows by title, then call follow so
 * the list lays out again. Changes that come from the server are awaited with waitFor and a 5000
 * ms limit.
 */
package ar.com.mitedor.frontend_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.AppDriver;
import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.orders.OrdersActivity;
import ar.com.mitedor.frontend_android.services.retrofit.RetrofitClient;
import ar.com.mitedor.frontend_android.services.retrofit.dto.NotificationBatchDeleteRequestDto;
import ar.com.mitedor.frontend_android.services.retrofit.service.NotificationService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Notifications: the list and its badge, deleting, and a notification's detail, from the app's
 * start against the backend replacement. Each test logs in as a seed member of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    /**
     * The application context supplies string resources, the Retrofit client and Robolectric's
     * record of started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();

    @After
    public void close() {
        driver.close();
    }

    private String text(String view) {
        TextView shown = driver.view(view);
        // isShown needs every ancestor visible, so a view that is hidden or off screen reads as
        // "".
        return shown.isShown() ? shown.getText().toString() : "";
    }

    /** The drawer's badge (the drawer is closed, so it is not on screen), "" when hidden. */
    private String drawerBadge() {
        TextView badge = driver.view("count_notif");
        // The view's own visibility is checked because isShown is false for anything in a closed
        // drawer.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** The menu tile's badge, "" when hidden. */
    private boolean tileBadge(String count) {
        // Returns whether the tile shows this count within five seconds; passing "" waits for a
        // hidden badge.
        return driver.waitFor(() -> count.equals(text("notification_count")), 5000);
    }

    private List<View> rows() {
        RecyclerView list = driver.view("notif_recycler");
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Each row as its title, with " (Nueva)" when it is marked unread. */
    private List<String> shownRows() {
        List<String> shown = new ArrayList<>();
        for (View row : rows()) {
            String title = ((TextView) row.findViewById(R.id.title_notif)).getText().toString();
            // A visible text_new label marks the row as unread.
            shown.add(row.findViewById(R.id.text_new).getVisibility() == View.VISIBLE ? title + " (Nueva)" : title);
        }
        return shown;
    }

    private View row(String title) {
        for (View row : rows()) {
            if (title.equals(((TextView) row.findViewById(R.id.title_notif)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("No row " + title + " in " + shownRows());
    }

    /** Taps a row, or presses it long, and lets the list lay out again. */
    private void tap(String title, boolean longPress) {
        if (longPress) {
            row(title).performLongClick();
        } else {
            row(title).performClick();
        }
        // follow lets the click's effects and the relayout run before the next row lookup.
        driver.follow();
    }

    private void openNotifications(int rows) {
        driver.click("frame_notification");
        // Waiting for exactly this many rows also means the server's list has been bound.
        assertTrue(driver.waitFor(() -> rows().size() == rows, 5000));
    }

    private void back() {
        // Calls onBackPressed on the current activity directly, as the system back key would.
        driver.current().onBackPressed();
        driver.follow();
    }

    @Test
    public void theTileListsTheUsersNotificationsMarkingTheUnreadOnes() {
        driver.logIn("41200000", "clave123");
        // A badge of two, matching the two unread rows below, shows the home answer is in before
        // navigating.
        assertTrue(tileBadge("2"));

        openNotifications(3);

        assertTrue(driver.fragment(R.id.active_fragment) instanceof NotificationFragment);
        assertEquals(List.of("Turno de entrega (Nueva)", "Nueva respuesta (Nueva)", "Pedido entregado"), shownRows());
        assertEquals("12/06/2025 10:00", ((TextView) rows().get(0).findViewById(R.id.textOrDate)).getText().toString());
        assertEquals("2", drawerBadge());
        assertFalse(driver.view("empty_list_message").isShown());
    }

    @Test
    public void theDrawerEntryListsTheSelectedFamilyMembersOwnAndShowsWhenThereAreNone() {
        driver.logIn("41200000", "clave123");
        assertTrue(tileBadge("2"));
        driver.click("profiles");
        // Scans the drawer's user rows by name; a row without a name view is skipped, and the last
        // match wins.
        TextView familyMember = null;
        RecyclerView users = driver.view("user_list");
        for (int i = 0; i < users.getChildCount(); i++) {
            TextView name = users.getChildAt(i).findViewById(R.id.name);
            if (name != null && name.getText().toString().contains("Tomás")) {
                familyMember = name;
            }
        }
        assertNotNull(familyMember);
        familyMember.performClick();
        // The menu asks for the home answer of the member now selected: Tomás has no notifications.
        assertTrue(tileBadge(""));

        // The drawer entry opens the list for the member now selected.
        driver.click("nav_notif");

        assertTrue(driver.waitFor(() -> driver.view("empty_list_message").isShown(), 5000));
        assertTrue(rows().isEmpty());
        assertEquals("", drawerBadge());
    }

    private String dialogText() {
        return ((TextView) driver.view("dialogText")).getText().toString();
    }

    @Test
    public void selectedNotificationsAreDeletedOnTheServerOnceConfirmed() {
        driver.logIn("41200002", "clave123");
        assertTrue(tileBadge("2"));
        openNotifications(3);
        // The delete icon stays hidden until a row is selected.
        assertFalse(driver.view("deleteIcon").isShown());

        // A long press starts selection; after it, a plain tap adds another row instead of opening
        // its detail.
        tap("Pedido en camino", true);
        tap("Documentación recibida", false);
        assertTrue(driver.view("deleteIcon").isShown());
        driver.click("deleteIcon");
        // With two rows selected, the confirmation text names the count in the plural.
        assertEquals("¿Desea eliminar estas 2 notificaciones?", dialogText());
        driver.click("cancel");
        // Cancel closes the dialog and deletes nothing, so all three rows remain.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, rows().size());

        driver.click("deleteIcon").click("confirm");

        assertTrue(driver.waitFor(() -> rows().size() == 1, 5000));
        assertEquals(List.of("Pedido entregado"), shownRows());
        assertEquals(app.getString(R.string.notifications_deleted), driver.toast());
        // After a successful deletion, selection ends and the icon hides.
        assertFalse(driver.view("deleteIcon").isShown());
        // The server forgot them: the menu's badge has no unread left, and the list stays short.
        back();
        assertTrue(tileBadge(""));
        // Reopening waits for exactly one row, so the server no longer returns the two deleted
        // ones.
        openNotifications(1);
    }

    @Test
    public void oneSelectionIsNamedUnselectingEndsDeleteModeAndARefusalKeepsTheRow() throws IOException {
        driver.logIn("41200006", "clave123");
        openNotifications(2);

        tap("Receta vencida", true);
        driver.click("deleteIcon");
        // With a single row selected, the wording is singular and has no count.
        assertEquals("¿Desea eliminar esta notificación?", dialogText());
        driver.click("cancel");
        // Tapping the only selected row again leaves delete mode.
        tap("Receta vencida", false);
        assertFalse(driver.view("deleteIcon").isShown());
        assertEquals(View.GONE, row("Receta vencida").findViewById(R.id.selectItemIcon).getVisibility());

        // Deleted meanwhile from another device with the same session: the server refuses.
        NotificationService service = RetrofitClient.getRetrofitInstance(app).buildService(NotificationService.class);
        // Deletes this id through the app's own Retrofit service, outside the UI and synchronously
        // via execute; the answer's header code must be 0.
        assertEquals(0, service.deleteNotifications(request("1241")).execute().body().getHeader().getCode());
        tap("Pedido entregado", true);
        driver.click("deleteIcon").click("confirm");

        assertTrue(driver.waitFor(() -> app.getString(R.string.notification_deleted_error).equals(driver.toast()), 5000));
        assertEquals(List.of("Receta vencida (Nueva)", "Pedido entregado"), shownRows());
        // The refused deletion keeps both rows and the selection, so the delete icon stays shown.
        assertTrue(driver.view("deleteIcon").isShown());
    }

    private static NotificationBatchDeleteRequestDto request(String id) {
        // Builds a batch delete request holding one notification id.
        NotificationBatchDeleteRequestDto request = new NotificationBatchDeleteRequestDto();
        request.setNotifications(new ArrayList<>(List.of(id)));
        return request;
    }

    private WebView webView() {
        return driver.view("web_view");
    }

    private void openDetail(String title) {
        row(title).performClick();
        // The detail fragment is swapped in after the click, so its arrival is awaited.
        assertTrue(driver.waitFor(() -> driver.fragment(R.id.active_fragment) instanceof NotificationDetailFragment, 5000));
    }

    @Test
    public void aRowOpensItsDetailWhichMarksItReadOnTheServer() {
        driver.logIn("41200003", "clave123");
        openNotifications(2);

        openDetail("Pedido para coordinar");

        assertEquals("Pedido para coordinar", text("title_notif"));
        // getLastLoadData holds the HTML the detail passed to loadData. It must open with the
        // expected styled paragraph and order link, and contain no newline characters.
        String html = shadowOf(webView()).getLastLoadData().data;
        assertTrue(html, html.startsWith("<p style=\"background-color:FFF3E0\">Su pedido <a href=\"pedido:51220\">#51220</a>"));
        assertFalse(html.contains("\n"));
        back();
        // Back on the list, the row no longer has its unread mark, and the tile badge then clears:
        // the detail marked it read on the server.
        assertTrue(driver.waitFor(() -> shownRows().equals(List.of("Pedido para coordinar", "Pedido entregado")), 5000));
        back();
        assertTrue(tileBadge(""));
    }

    @Test
    public void anOrderLinkOpensThatOrderAndAnotherLinkShowsItsAddress() {
        driver.logIn("41200003", "clave123");
        openNotifications(2);
        openDetail("Pedido para coordinar");
        WebView page = webView();

        // The shadow hands back the app's WebViewClient, whose URL handling is called directly.
        // For the order link it returns true and starts OrdersActivity with the id as orderId.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "pedido:51220"));
        Intent order = shadowOf(app).getNextStartedActivity();
        assertEquals(OrdersActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(51220, order.getIntExtra("orderId", 0));

        // Any other URL returns false, shows a toast with the address and starts no activity.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://ayuda.example/entregas"));
        assertEquals("URL: https://ayuda.example/entregas", driver.toast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aDeletionAnsweredAfterLeavingShowsNothingAndAListEmptiedMeanwhileClearsTheBadge() {
        driver.logIn("41200008", "clave123");
        openNotifications(3);
        tap("Pedido entregado", true);
        driver.click("deleteIcon");
        // The member goes back before the server answers the deletion.
        driver.view("confirm").performClick();
        back();
        driver.pause(1000);

        // Two rows left shows that the earlier deletion did reach the server, with one unread
        // remaining.
        openNotifications(2);
        assertEquals("1", drawerBadge());
        tap("Pedido listo", true);
        tap("Receta cargada", false);
        driver.click("deleteIcon").click("confirm");
        assertTrue(driver.waitFor(() -> rows().isEmpty(), 5000));
        // Back from another app, the list loads again, empty: nothing is unread.
        driver.leaveAndReturn();
        // Reloading the now empty list leaves no unread, so the drawer badge hides and the empty
        // message shows.
        assertTrue(driver.waitFor(() -> drawerBadge().isEmpty(), 5000));
        assertTrue(driver.view("empty_list_message").isShown());
    }
}
