/*
 * These tests drive the orders screens through an AppDriver that logs a member in, taps views by
 * their id names and waits on conditions. Each test starts with openOrders to reach the list, and
 * the detail tests then call openOrder. The static helpers take the driver as a parameter instead
 * of reading the field, so they work without an instance of this class. Rows are found by
 * scrolling the RecyclerView to each adapter position, because a holder exists only for a row that
 * has been laid out.
 */
package ar.com.mitedor.frontend_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.AppDriver;
import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.orders.OrdersActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The orders list, an order's detail and its deliveries, from the app's start, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own driver and no
     * screen state carries over between tests.
     */
    private final AppDriver driver = new AppDriver();

    @After
    public void close() {
        // Runs after every test, including one whose assertion failed, so the driver is always
        // closed.
        driver.close();
    }

    /** Logs the member in (every member of these tests has the password pedidos9) and taps the menu entry. */
    static void openOrders(AppDriver driver, String document, String entry) {
        driver.logIn(document, "pedidos9");
        driver.click(entry);
        // The list counts as loaded only when OrdersActivity is current and its loadingWheel is
        // hidden. Asserting the result of waitFor makes a timeout fail the test here, instead of
        // failing later with a less clear message.
        assertTrue(driver.waitFor(() -> driver.current() instanceof OrdersActivity && !driver.view("loadingWheel").isShown(), 5000));
    }

    /** The numbers of the order rows, in list order. */
    private List<String> orderNumbers() {
        List<String> numbers = new ArrayList<>();
        RecyclerView list = driver.view("order_recycler");
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The row must be scrolled into place first, because findViewHolderForAdapterPosition
            // returns null for a row that is not laid out.
            list.scrollToPosition(i);
            // The scroll only takes effect on the next layout pass, so the driver is idled before
            // the holder is read.
            driver.idle();
            numbers.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.number_order)).getText().toString());
        }
        // This leaves the list at its first row for whatever the caller checks next.
        list.scrollToPosition(0);
        driver.idle();
        return numbers;
    }

    private String text(String id) {
        return text(driver, id);
    }

    static String text(AppDriver driver, String id) {
        return ((TextView) driver.view(id)).getText().toString();
    }

    private boolean shown(String id) {
        return shown(driver, id);
    }

    static boolean shown(AppDriver driver, String id) {
        View view = driver.view(id);
        // A null view, meaning one not found on the current screen, counts as not shown instead of
        // throwing.
        return view != null && view.isShown();
    }

    /** Taps the row of that list that shows the text, as a user does. */
    static void clickRow(AppDriver driver, String listId, String text) {
        RecyclerView list = driver.view(listId);
        // Rows are checked in adapter order, and the first row that shows the text is tapped. If
        // no row matches, the AssertionError names the text.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            driver.idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (shows(row, text)) {
                row.performClick();
                driver.follow();
                return;
            }
        }
        throw new AssertionError("No row shows " + text);
    }

    private static boolean shows(View view, String text) {
        // Only an exact match on a whole TextView counts. A row holding "60912" matches "60912",
        // but a label reading "Pedido 60912" would not.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // The search goes depth first through nested layouts, so the text can sit at any depth in
        // the row.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the order's row and waits for the screen it opens. */
    static void openOrder(AppDriver driver, String number) {
        clickRow(driver, "order_recycler", number);
        // The detail screen is open when its toolbar reads "Pedido #" followed by the number, for
        // example "Pedido #60912", and the loading wheel is hidden.
        assertTrue(driver.waitFor(() -> ("Pedido #" + number).equals(text(driver, "order_number_or_text_toolbar"))
                && !driver.view("loadingWheel").isShown(), 5000));
    }

    @Test
    public void ordersListLoadsTheNextPageWhenScrolledToItsEnd() {
        openOrders(driver, "40900000", "linear_order");
        assertEquals("Mis pedidos", text("title_toolbar_orders"));
        RecyclerView list = driver.view("order_recycler");
        // The first page holds ten orders.
        assertEquals(10, list.getAdapter().getItemCount());
        assertTrue(driver.visibleTexts().contains("60912"));

        // Position 9 is the last row of the first page. Scrolling there is what asks for the next
        // page, which brings the count to 12.
        list.scrollToPosition(9);
        assertTrue(driver.waitFor(() -> list.getAdapter().getItemCount() == 12, 5000));
        // The two pages must join in descending order with no number repeated across the page
        // boundary.
        assertEquals(List.of("60912", "60911", "60910", "60909", "60908", "60907", "60906", "60905", "60904", "60903", "60902", "60901"),
                orderNumbers());
        assertFalse(driver.view("empty_list_message").isShown());
    }

    @Test
    public void anAccountWithoutOrdersSeesTheEmptyMessage() {
        openOrders(driver, "40900002", "nav_order");
        assertTrue(shown("empty_list_message"));
        // The empty message and a zero-row adapter must appear together.
        assertEquals(0, ((RecyclerView) driver.view("order_recycler")).getAdapter().getItemCount());
    }

    @Test
    public void partialOrderShowsItsDeliveriesAndItsPendingMedications() {
        openOrders(driver, "40900000", "linear_order");
        openOrder(driver, "60912");
        // The detail replaces the list inside orders_container.
        assertTrue(driver.fragment(R.id.orders_container) instanceof OrderDetailFragment);
        assertEquals("Entrega parcial", text("title_toolbar_orders"));
        assertTrue(shown("addPrescriptionArea"));
        assertTrue(text("addPrescriptionInfo").startsWith("Elena, puede subir la receta"));
        assertTrue(shown("pending_medications_layout"));
        // For a partial order, the pending medications section is shown while the plain
        // medications list stays hidden.
        assertFalse(shown("medicationsList"));
        assertTrue(driver.visibleTexts().containsAll(List.of("880913", "Entregado", "05/06/2025")));
        // The row of the delivery in distribution, its holder bound to the delivered one as a
        // recycled row is, shows the delivered one's icon.
        RecyclerView deliveries = driver.view("deliveriesList");
        deliveries.scrollToPosition(1);
        driver.idle();
        RecyclerView.ViewHolder row = deliveries.findViewHolderForAdapterPosition(1);
        // Before any rebinding, position 1 shows the in-distribution icon.
        assertEquals(R.drawable.ic_delivery_distribution, icon(row));
        ((RecyclerView.Adapter) deliveries.getAdapter()).bindViewHolder(row, 0);
        assertEquals(R.drawable.ic_order_image, icon(row));

        driver.click("pendingMedicationsButton");
        // The pending medications screen also opens inside orders_container, replacing the detail.
        assertTrue(driver.fragment(R.id.orders_container) instanceof PendingMedicationsFragment);
        assertEquals("Elena, estos son los medicamentos pendientes de su pedido:", text("pending_medications_header"));
        assertTrue(driver.visibleTexts().containsAll(List.of("Atorvastatina 20 mg", "Levotiroxina 100 mcg")));
    }

    private static int icon(RecyclerView.ViewHolder row) {
        // getCreatedFromResId is Robolectric's record of the resource a drawable was inflated
        // from, so icons are compared by R.drawable id rather than by pixels.
        return shadowOf(((ImageView) row.itemView.findViewById(R.id.delivery_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void backFromAnOrderShowsTheListOnce() {
        openOrders(driver, "40900000", "linear_order");
        openOrder(driver, "60910");
        driver.click("back_button");
        assertTrue(driver.waitFor(() -> !driver.view("loadingWheel").isShown(), 5000));
        assertEquals("Mis pedidos", text("title_toolbar_orders"));
        // Exactly one OrderFragment in the activity's fragment manager shows that going back
        // reuses the list instead of stacking a second copy over it.
        assertEquals(1, ((FragmentActivity) driver.current()).getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof OrderFragment).count());
    }

    @Test
    public void orderWithOneDeliveryOpensItsDetailsWithTheLocation() {
        openOrders(driver, "40900000", "linear_order");
        openOrder(driver, "60911");
        // An order with a single delivery skips the order detail and opens that delivery's details
        // directly. The location appears only once those details have loaded, so the test waits
        // for it.
        assertTrue(driver.waitFor(() -> shown("location_layout"), 5000));
        assertTrue(driver.fragment(R.id.orders_container) instanceof DeliveryDetailsFragment);
        assertEquals("En distribución", text("title_toolbar_orders"));
        assertEquals("880912", text("delivery_number"));
        assertEquals("En distribución", text("delivery_status"));
        assertEquals("Av. Rivadavia 5100, CABA", text("address_name"));
        assertEquals("10/06/2025", text("date_name"));
        assertEquals("Tarde (14 a 19 h)", text("date_text"));
        assertEquals("Tarjeta de débito", text("payment_method"));
        // The amount is expected with one decimal place, "$350.0", and not as formatted currency.
        assertEquals("$350.0", text("payment_text"));
        assertEquals("Transportes del Oeste", text("distributor"));
        assertEquals("AC456FG", text("plate"));

        // The medication barcodes stay hidden until see_more expands the list.
        assertFalse(driver.visibleTexts().contains("7791234009010"));
        driver.click("see_more");
        assertTrue(driver.visibleTexts().containsAll(List.of("Losartán 50 mg", "LA120", "03/2027", "7791234009010", "7791234009027")));
    }

    @Test
    public void finishedOrderListsItsDeliveriesAndOneWithoutLocationOrPaymentHidesThem() {
        openOrders(driver, "40900000", "linear_order");
        openOrder(driver, "60910");
        assertEquals("Finalizado", text("title_toolbar_orders"));
        assertFalse(shown("addPrescriptionArea"));
        assertFalse(shown("pending_medications_layout"));
        assertFalse(shown("coordinateOrderButton"));
        assertTrue(driver.visibleTexts().containsAll(List.of("Losartán 50 mg", "Atorvastatina 20 mg", "880910")));
        RecyclerView deliveries = driver.view("deliveriesList");
        assertEquals(2, deliveries.getAdapter().getItemCount());

        // The tap goes to the delivery_details view inside the first row, not to the row itself.
        deliveries.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delivery_details).performClick();
        driver.follow();
        assertTrue(driver.fragment(R.id.orders_container) instanceof DeliveryDetailsFragment);
        assertEquals("880910", text("delivery_number"));
        assertEquals("12/05/2025", text("date_name"));
        // A delivery without a location or a payment hides those views rather than showing them
        // empty.
        assertFalse(shown("location_layout"));
        assertFalse(shown("payment_method"));
        assertFalse(shown("payment_text"));
    }
}
