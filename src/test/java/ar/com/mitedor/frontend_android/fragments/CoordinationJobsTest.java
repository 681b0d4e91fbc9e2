/*
 * Runs delivery coordination from login for member 40900001: choosing an address, date and
 * payment, rejecting, and changing the pharmacy on a map. Order navigation and text reading go
 * through OrderJobsTest's static helpers. startCoordination opens an order and waits for the
 * proposal's options, and acceptResult backs out to the orders screen to check the order's new
 * state. Most tests use their own order, so the server state one test leaves behind does not
 * affect the others.
 */
package ar.com.mitedor.frontend_android.fragments;

import static ar.com.mitedor.frontend_android.fragments.OrderJobsTest.clickRow;
import static ar.com.mitedor.frontend_android.fragments.OrderJobsTest.openOrder;
import static ar.com.mitedor.frontend_android.fragments.OrderJobsTest.openOrders;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.ViewGroup;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.AppDriver;
import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.orders.CoordinationResultActivity;
import ar.com.mitedor.frontend_android.activities.orders.OrdersActivity;
import ar.com.mitedor.frontend_android.activities.orders.PharmacyChangeActivity;
import ar.com.mitedor.frontend_android.services.retrofit.RetrofitClient;
import ar.com.mitedor.frontend_android.services.retrofit.dto.CoordinationConfirmationRequestDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.PharmacyResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.service.OrderService;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Coordinating, rejecting and changing the pharmacy of a delivery, from the app's start, against the
 * backend replacement. Each test answers a proposal of its own order (member 40900001).
 */
@RunWith(RobolectricTestRunner.class)
public class CoordinationJobsTest {
    private final AppDriver driver = new AppDriver();

    @After
    public void close() {
        driver.close();
    }

    private String text(String id) {
        return OrderJobsTest.text(driver, id);
    }

    private boolean shown(String id) {
        return OrderJobsTest.shown(driver, id);
    }

    /** Opens the order from the menu's orders tile and taps its coordinate button. */
    private void startCoordination(String number) {
        openOrders(driver, "40900001", "linear_order");
        openOrder(driver, number);
        driver.click("coordinateOrderButton");
        // Ready only when the coordination fragment is in the container, the loading wheel is gone
        // and the options list has items.
        assertTrue(driver.waitFor(() -> driver.fragment(R.id.orders_container) instanceof CoordinationFragment
                && !driver.view("loadingWheel").isShown() && optionsShown(), 5000));
    }

    /** The proposal's options are in the list, as its answer fills it. */
    private boolean optionsShown() {
        RecyclerView options = driver.view("coordinationOptionsList");
        // The list or its adapter may not exist yet while this is polled, so both are null-checked
        // before the item count is read.
        return options != null && options.getAdapter() != null && options.getAdapter().getItemCount() > 0;
    }

    private void choose(String option) {
        // Clicks the list row showing that text, then continues to the next step.
        clickRow(driver, "coordinationOptionsList", option);
        driver.click("continueButton");
    }

    /** Accepts the result screen; the orders screen opens again at the order. */
    private void acceptResult(String number) {
        driver.click("confirm_button");
        // The result screen may sit on top of the pharmacy change screen, so back is pressed until
        // neither is current.
        while (driver.current() instanceof CoordinationResultActivity || driver.current() instanceof PharmacyChangeActivity) {
            driver.back();
        }
        assertTrue(driver.current() instanceof OrdersActivity);
        // The orders screen reloads the order, so it waits for its number in the toolbar and for
        // the wheel to hide.
        assertTrue(driver.waitFor(() -> ("Pedido #" + number).equals(text("order_number_or_text_toolbar"))
                && !driver.view("loadingWheel").isShown(), 5000));
    }

    @Test
    public void coordinateChoosesAddressDateAndPaymentThenTheOrderIsCoordinated() {
        startCoordination("60924");
        assertEquals("Coordinar entrega", text("title_toolbar_orders"));
        assertTrue(driver.visibleTexts().containsAll(List.of("Afiliado", "Farmacia", "Av. Rivadavia 5100, CABA", "Farmacia Central Palermo")));

        driver.click("continueButton");
        // Continuing with no option chosen is refused with a toast.
        assertEquals("Para continuar, debe seleccionar una opción.", driver.toast());

        choose("Afiliado");
        assertTrue(shown("selectedAddressLayout"));
        // Choosing an address shows it as selected and lists the dates offered.
        assertTrue(driver.visibleTexts().containsAll(List.of("Lunes 16/06", "Martes 17/06", "Tarde (14 a 19 h)")));
        choose("Martes 17/06");
        // This order has a payment due, so choosing a date shows the amount and the payment
        // methods.
        assertEquals("$850.0", text("paymentAmount"));
        assertTrue(driver.visibleTexts().containsAll(List.of("Efectivo", "Tarjeta de débito")));

        // Back undoes one step: the date and payment disappear and the date options are listed
        // again.
        driver.current().onBackPressed();
        driver.idle();
        assertFalse(shown("paymentAmount"));
        assertFalse(shown("selectedDateLayout"));
        assertTrue(driver.visibleTexts().contains("Lunes 16/06"));
        choose("Martes 17/06");
        choose("Efectivo");

        assertTrue(driver.fragment(R.id.orders_container) instanceof SummaryFragment);
        assertEquals("Av. Rivadavia 5100, CABA", text("selectedAddressText"));
        assertEquals("Farmacia Central Palermo", text("selectedAddressSubtext"));
        assertEquals("Martes 17/06", text("selectedDateText"));
        assertEquals("Tarde (14 a 19 h)", text("selectedDateSubtext"));
        assertEquals("$850.0", text("selectedPaymentText"));
        assertEquals("Efectivo", text("selectedPaymentSubtext"));

        driver.click("confirm");
        assertTrue(driver.waitFor(() -> driver.current() instanceof CoordinationResultActivity, 5000));
        assertEquals("¡Coordinación exitosa!", text("result_info"));
        assertEquals("Pablo, estamos preparando su pedido.", text("result_sub_info"));

        // The order now has its one delivery, which its detail opens straight away.
        acceptResult("60924");
        // Once coordinated, the order's single delivery opens at once, showing the full date with
        // its year.
        assertEquals("Coordinado", text("title_toolbar_orders"));
        assertTrue(driver.waitFor(() -> shown("delivery_number"), 5000));
        assertEquals("17/06/2025", text("date_name"));
        assertEquals("Tarde (14 a 19 h)", text("date_text"));
        assertEquals("Efectivo", text("payment_method"));
        assertEquals("$850.0", text("payment_text"));
    }

    @Test
    public void withoutPaymentDueTheDateLeadsToTheSummaryAndBackReturnsToTheFirstStep() {
        startCoordination("60921");
        // Order 60921 has no payment due, so no payment method is offered.
        assertFalse(driver.visibleTexts().contains("Efectivo"));
        choose("Farmacia");
        assertEquals("Farmacia Central Palermo", text("selectedAddressSubtext"));
        choose("Miércoles 18/06");
        // Without a payment due, choosing the date goes straight to the summary.
        assertTrue(driver.fragment(R.id.orders_container) instanceof SummaryFragment);
        assertFalse(shown("selectedPaymentLayout"));

        driver.current().onBackPressed();
        driver.idle();
        // From the summary, back returns to the first step, the address options.
        assertTrue(driver.waitFor(() -> driver.fragment(R.id.orders_container) instanceof CoordinationFragment
                && driver.visibleTexts().contains("Afiliado"), 5000));
        choose("Farmacia");
        choose("Miércoles 18/06");
        driver.click("confirm");
        assertTrue(driver.waitFor(() -> driver.current() instanceof CoordinationResultActivity, 5000));

        // Accepted with no payment method: the delivery shows none.
        acceptResult("60921");
        assertTrue(driver.waitFor(() -> shown("delivery_number"), 5000));
        // The delivery keeps the address of the pharmacy chosen.
        assertEquals("Av. Santa Fe 3450, CABA", text("address_name"));
        assertEquals("Farmacia Central Palermo", text("address_text"));
        assertFalse(shown("payment_method"));
    }

    @Test
    public void rejectNeedsACommentThenTheOrderGoesToRevision() {
        startCoordination("60923");
        driver.click("rejectButton");
        assertTrue(driver.fragment(R.id.orders_container) instanceof CoordinationRejectFragment);
        assertEquals("Rechazar coordinación", text("title_toolbar_orders"));

        driver.click("confirm");
        // An empty comment is refused before anything is sent.
        assertEquals("Para continuar, debe escribir un comentario.", driver.toast());
        // Blanks pass the screen's check; the server refuses them and the screen stays.
        driver.type("rejectText", "   ");
        driver.click("confirm");
        assertTrue(driver.waitFor(() -> "Debe indicar el motivo del rechazo.".equals(driver.toast()), 5000));
        assertTrue(driver.fragment(R.id.orders_container) instanceof CoordinationRejectFragment);
        driver.type("rejectText", "No estaré en casa esa semana.");
        // The counter shows the characters left out of 500: the comment is 29 characters long, and
        // 500 - 29 gives 471.
        assertEquals("471/500", text("countdown"));
        driver.click("confirm");
        assertTrue(driver.waitFor(() -> driver.current() instanceof CoordinationResultActivity, 5000));
        assertEquals("Coordinación rechazada", text("result_info"));
        assertEquals("Rechazó la entrega propuesta. Nos comunicaremos con usted.", text("result_sub_info"));

        acceptResult("60923");
        assertEquals("En revisión", text("title_toolbar_orders"));
        // In revision, the order no longer offers the coordinate button.
        assertFalse(shown("coordinateOrderButton"));
    }

    @Test
    public void changePharmacyPicksAPinOnTheMapAndConfirmsIt() {
        // Location permissions are granted before the map screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        startCoordination("60922");
        driver.click("choosePharmacy");
        assertTrue(driver.current() instanceof PharmacyChangeActivity);
        assertEquals("Pedido #10922", text("order_number_or_text_toolbar"));
        assertEquals("Pablo, elija una farmacia en el mapa.", text("subtitle"));

        // A one-element array lets the async callback store the map where the lambda can write to
        // it.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) driver.current()).getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        // The map is ready once its three pharmacy markers are placed; the camera starts at
        // latitude -35.0 with zoom 4.
        assertTrue(driver.waitFor(() -> map[0] != null && map[0].getMarkers().size() == 3, 5000));
        assertEquals(-35.0, map[0].getCameraPosition().target.latitude, 0.001);
        assertEquals(4f, map[0].getCameraPosition().zoom, 0);
        // Each marker's tag is the PharmacyResponseDto it shows, so the names come from the tags
        // in marker order.
        List<String> names = map[0].getMarkers().stream().map(m -> ((PharmacyResponseDto) m.getTag()).getName()).collect(Collectors.toList());
        assertEquals(List.of("Farmacia Central Palermo", "Farmacia Plaza Italia", "Farmacia San Juan"), names);

        // The map's search puts a pin at the searched place, here the device's last known location.
        ProfileJobsTest.locateDevice(-34.5880, -58.4110);
        ProfileJobsTest.searchOnMap(driver, "Av. Santa Fe 3200, Palermo, CABA");
        assertTrue(driver.current() instanceof PharmacyChangeActivity);
        // The search adds a fourth marker at the located point and moves the camera there with
        // zoom 16.
        assertEquals(4, map[0].getMarkers().size());
        assertEquals(-58.4110, map[0].getMarkers().get(3).getPosition().longitude, 0.0001);
        assertEquals(-34.5880, map[0].getCameraPosition().target.latitude, 0.0001);
        assertEquals(16f, map[0].getCameraPosition().zoom, 0);

        // A summary left with back gives way to the next pharmacy's.
        map[0].clickMarker(map[0].getMarkers().get(2));
        driver.idle();
        driver.click("continue_button");
        driver.click("back_button");
        // Back from the summary of the third pharmacy hides the summary container.
        assertFalse(shown("fragment_container"));

        Marker pin = map[0].getMarkers().get(1);
        map[0].clickMarker(pin);
        driver.idle();
        assertTrue(shown("info_window"));
        assertEquals("Farmacia Plaza Italia", text("pharmacy_name"));
        assertEquals("Av. Las Heras 4000, CABA", text("pharmacy_address"));
        assertEquals("Abierta las 24 horas\n", text("pharmacy_text"));

        driver.click("continue_button");
        assertTrue(shown("fragment_container"));
        // The container holds one child, so the earlier summary was replaced, not stacked.
        assertEquals(1, ((ViewGroup) driver.view("fragment_container")).getChildCount());
        assertEquals("Av. Las Heras 4000, CABA", text("selectedAddressText"));
        assertEquals("Farmacia Plaza Italia", text("selectedAddressSubtext"));
        // The summary also lists the order's medicines.
        assertTrue(driver.visibleTexts().contains("Losartán 50 mg"));

        driver.click("confirm");
        assertTrue(driver.waitFor(() -> driver.current() instanceof CoordinationResultActivity, 5000));
        assertEquals("Cambio de farmacia confirmado", text("result_info"));
        assertEquals("Pablo, su pedido será enviado a la farmacia elegida.", text("result_sub_info"));

        acceptResult("60922");
        assertEquals("En revisión", text("title_toolbar_orders"));
    }

    @Test
    public void refusalsArrivingAfterLeavingTheRejectOrTheSummaryScreenShowNothing() throws IOException {
        startCoordination("60925");
        driver.click("rejectButton");
        // Each screen is left with the back key before the server's refusal arrives.
        driver.type("rejectText", "   ").view("confirm").performClick();
        driver.current().onBackPressed();
        driver.follow();
        // Gives the late refusal time to arrive; the coordination fragment must still be in place.
        driver.pause(1000);
        assertTrue(driver.fragment(R.id.orders_container) instanceof CoordinationFragment);

        choose("Afiliado");
        choose("Lunes 16/06");
        assertTrue(driver.fragment(R.id.orders_container) instanceof SummaryFragment);
        // Answered meanwhile from another device with the same session: the server refuses the confirmation.
        CoordinationConfirmationRequestDto other = new CoordinationConfirmationRequestDto();
        other.setOrderId(10925);
        other.setProposalId(7925);
        other.setAccepted(false);
        other.setChangePharmacy(false);
        other.setRejectComment("Lo coordiné por teléfono.");
        // Sends the request straight through the app's Retrofit client, so it goes out with the
        // same session as the app.
        OrderService service = RetrofitClient.getRetrofitInstance(RuntimeEnvironment.getApplication()).buildService(OrderService.class);
        // This direct answer must come back with header code 0 before the app sends its own
        // confirmation.
        assertEquals(0, service.confirmOrRejectCoordination(other).execute().body().getHeader().getCode());
        driver.view("confirm").performClick();
        // Leaves the summary before the server answers; the test then expects the orders screen
        // with nothing shown over it.
        driver.current().onBackPressed();
        driver.pause(1000);
        assertTrue(driver.current() instanceof OrdersActivity);
    }
}
