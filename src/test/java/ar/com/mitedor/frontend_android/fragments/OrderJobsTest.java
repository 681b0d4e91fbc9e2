package ar.com.mitedor.frontend_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.AppDriver;
import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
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
    private final AppDriver driver = new AppDriver();

    @After
    public void close() {
        driver.close();
    }

    /** Logs the member in (every member of these tests has the password pedidos9) and taps the menu entry. */
    private void openOrders(String document, String entry) {
        driver.launch();
        driver.type("documentNumber", document).type("password", "pedidos9").click("login");
        assertTrue(driver.waitFor(() -> driver.current() instanceof MainMenuActivity, 5000));
        driver.click(entry);
        assertTrue(driver.waitFor(() -> driver.current() instanceof OrdersActivity && !driver.view("loadingWheel").isShown(), 5000));
    }

    /** The numbers of the order rows, in list order. */
    private List<String> orderNumbers() {
        List<String> numbers = new ArrayList<>();
        RecyclerView list = driver.view("order_recycler");
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            driver.idle();
            numbers.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.number_order)).getText().toString());
        }
        list.scrollToPosition(0);
        driver.idle();
        return numbers;
    }

    private String text(String id) {
        return ((TextView) driver.view(id)).getText().toString();
    }

    @Test
    public void ordersListLoadsTheNextPageWhenScrolledToItsEnd() {
        openOrders("40900000", "linear_order");
        assertEquals("Mis pedidos", text("title_toolbar_orders"));
        RecyclerView list = driver.view("order_recycler");
        assertEquals(10, list.getAdapter().getItemCount());
        assertTrue(driver.visibleTexts().contains("60912"));

        list.scrollToPosition(9);
        assertTrue(driver.waitFor(() -> list.getAdapter().getItemCount() == 12, 5000));
        assertEquals(List.of("60912", "60911", "60910", "60909", "60908", "60907", "60906", "60905", "60904", "60903", "60902", "60901"),
                orderNumbers());
        assertFalse(driver.view("empty_list_message").isShown());
    }
}
