/*
 * Drives the member's queries screens from login onward, through one AppDriver, against the
 * backend replacement and a PubNub channel. Helpers open the list and read rows by their ticket
 * text. Taps and long presses on those rows select, delete or open queries. Chat tests wait for
 * the detail to subscribe before publishing, using a second PubNub client that plays the service.
 * Most checks poll with waitFor because replies arrive off the UI thread. Each test starts from a
 * fresh AppDriver, which the @After method closes.
 */
package ar.com.mitedor.frontend_android.activities.queries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.AppDriver;
import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
import ar.com.mitedor.frontend_android.fragments.NewQueryFragment;
import ar.com.mitedor.frontend_android.fragments.QueriesFragment;
import ar.com.mitedor.frontend_android.fragments.QueryDetailFragment;

import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.PubNubException;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Queries from the app's start against the backend and PubNub replacements: the WhatsApp chat
 * screen, the list and its batch deletion, a new query, and the query chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class QueryJobsTest {
    /** Subscribe key that the backend replacement hands out with each query's detail. */
    private static final String CHAT_SUBSCRIBE_KEY = "sub-c-consultas";

    /**
     * JUnit builds a new instance for every test, so each test gets its own driver and app state.
     */
    private final AppDriver driver = new AppDriver();

    @After
    public void close() {
        // Also runs after a test that closed and relaunched the driver itself, so the relaunched
        // app is closed too.
        driver.close();
    }

    /**
     * Casts to TextView, so it throws ClassCastException for a view id that is not a text view.
     */
    private String shown(String idName) {
        return ((TextView) driver.view(idName)).getText().toString();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false, and unlike isShown the parents'
     * visibility is not checked.
     */
    private boolean visible(String idName) {
        return driver.view(idName).getVisibility() == View.VISIBLE;
    }

    /** Logs in and opens the list as the app does, with MainMenuActivity.goToQueriesActivity's intent. */
    private void openQueries(String document) {
        // Every member in these tests logs in with the same password; only the document number
        // picks the data.
        driver.logIn(document, "clave123");
        ((MainMenuActivity) driver.current()).goToQueriesActivity();
        // Lets the driver act on the started intent, so that current() is the activity it opened.
        driver.follow();
        assertTrue(driver.current() instanceof QueriesActivity);
        // The list is filled after the activity opens, so the container is polled for up to five
        // seconds before any row is read.
        assertTrue(driver.waitFor(() -> visible("queriesContainer"), 5000));
    }

    /** The list's rows, as the tickets they show. */
    private List<String> tickets() {
        // Reads the attached child views, not the adapter, so only rows that are laid out count,
        // in on-screen order.
        RecyclerView list = driver.view("requests");
        List<String> tickets = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's ticket text is read from its ticketNumber view.
            tickets.add(((TextView) list.getChildAt(i).findViewById(R.id.ticketNumber)).getText().toString());
        }
        return tickets;
    }

    private View row(String ticket) {
        RecyclerView list = driver.view("requests");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.ticketNumber)).getText().toString().equals(ticket)) {
                return row;
            }
        }
        // The message lists the tickets that are shown, which tells a missing row apart from an
        // empty list.
        throw new AssertionError("No row " + ticket + " in " + tickets());
    }

    private void tap(String ticket) {
        row(ticket).performClick();
        // A tap may open another fragment or activity, so the driver follows it before the caller
        // looks at the screen.
        driver.follow();
    }

    private void longPress(String ticket) {
        // A long press starts selection mode, or is refused with a toast for a query that cannot
        // be deleted.
        row(ticket).performLongClick();
        driver.follow();
    }

    @Test
    public void theQueriesTileAndDrawerEntryOpenTheWhatsAppChatScreen() {
        driver.logIn("41300001", "clave123");
        driver.click("linear_requests");
        // Kept so the back button's effect on this same activity can be checked after it loses
        // focus.
        Activity outbound = driver.current();
        assertTrue(outbound instanceof OutboundActivity);

        driver.view("initConversation").performClick();
        // Under Robolectric the chat intent is not opened; the shadow application records it, and
        // this reads back the last one started.
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("https://api.whatsapp.com/send?phone=541100000000", chat.getDataString());

        driver.click("backButtonMain");
        assertTrue(outbound.isFinishing());

        // Relaunches from the start to reach the same screen by the drawer entry instead of the
        // menu tile.
        driver.close();
        driver.launch();
        driver.click("nav_query");
        assertTrue(driver.current() instanceof OutboundActivity);
    }

    @Test
    public void selectedQueriesAreDeletedAfterAConfirmationThatCountsThem() {
        openQueries("41300000");
        // This member has three queries, listed with the highest ticket first.
        assertEquals(List.of("#T-3103", "#T-3102", "#T-3101"), tickets());
        assertFalse(visible("deleteIcon"));

        // After cancel the selection of #T-3103 is kept, so the next tap on #T-3102 adds a second
        // one and the dialog counts 2.
        longPress("#T-3103");
        assertTrue(visible("deleteIcon"));
        driver.click("deleteIcon");
        // With one query selected the dialog uses the singular sentence, without a count.
        assertEquals("¿Desea eliminar esta solicitud?", shown("dialogText"));
        driver.click("cancel");

        tap("#T-3102");
        driver.click("deleteIcon");
        assertEquals("¿Desea eliminar estas 2 solicitudes?", shown("dialogText"));
        driver.click("confirm");
        // The deletion is answered by the server, so the toast is polled; after it only the
        // unselected row remains and selection mode ends.
        assertTrue(driver.waitFor(() -> driver.string(R.string.queries_deleted).equals(driver.toast()), 5000));
        assertEquals(List.of("#T-3101"), tickets());
        assertFalse(visible("deleteIcon"));

        // The server no longer lists them.
        driver.start(new Intent(RuntimeEnvironment.getApplication(), QueriesActivity.class));
        assertTrue(driver.waitFor(() -> visible("queriesContainer"), 5000));
        assertEquals(List.of("#T-3101"), tickets());
    }

    @Test
    public void aMemberWithoutQueriesSeesTheEmptyListMessage() {
        openQueries("41300001");
        assertTrue(visible("empty_list_message"));
        assertEquals(List.of(), tickets());
    }

    @Test
    public void onlyClosedQueriesCanBeSelectedAndUnselectingTheLastLeavesDeletingMode() {
        // #T-3121 is finished and #T-3120 is still open, as the two toasts below show.
        openQueries("41300004");
        assertEquals(List.of("#T-3121", "#T-3120"), tickets());

        longPress("#T-3120");
        // A long press on an open query starts no selection, so the delete icon stays hidden.
        assertEquals("Solicitud en curso. No puede ser eliminada.", driver.toast());
        assertFalse(visible("deleteIcon"));

        longPress("#T-3121");
        assertTrue(visible("deleteIcon"));
        tap("#T-3120");
        // In selection mode a tap on an open query is refused with a different toast and does not
        // open it.
        assertEquals("Esta consulta no puede ser eliminada porque no ha sido finalizada", driver.toast());
        // Tapping the only selected query unselects it, and with none left the delete icon hides.
        tap("#T-3121");
        assertFalse(visible("deleteIcon"));

        // Back in normal mode, a tap opens the query.
        tap("#T-3121");
        assertTrue(driver.fragment(R.id.queriesContainer) instanceof QueryDetailFragment);
    }

    @Test
    public void withNoNetworkNeitherTheFormOpensNorAMessageGoesOut() {
        openQueries("41300004");
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes the app's connectivity check report no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        driver.click("create_request");
        assertEquals(driver.string(R.string.connection_error), driver.toast());
        // The refusal leaves the list fragment in place; no form is opened.
        assertTrue(driver.fragment(R.id.queriesContainer) instanceof QueriesFragment);

        tap("#T-3120");
        // Opening an existing chat still works here; only the send below is refused.
        assertTrue(driver.waitFor(() -> visible("appbarChat") && visible("queriesContainer"), 5000));
        driver.type("inputMessage", "¿Me responden?").click("sendMessageButton");
        assertEquals(driver.string(R.string.message_error), driver.toast());
        // The typed text is left in the input, so the member can send it again later.
        assertEquals("¿Me responden?", shown("inputMessage"));
    }

    private Spinner spinner(String idName) {
        return driver.view(idName);
    }

    /**
     * Builds each option's view from the adapter with a null convertView and reads its
     * spinnerOption text, so every option is listed, not just the selected one.
     */
    private List<String> options(Spinner spinner) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            TextView option = (TextView) spinner.getAdapter().getView(i, null, spinner).findViewById(R.id.spinnerOption);
            names.add(option.getText().toString());
        }
        return names;
    }

    @Test
    public void aNewQueryIsCreatedWithTheChosenCategoryAndOpensItsChat() {
        openQueries("41300002");
        driver.click("create_request");
        assertTrue(driver.fragment(R.id.queriesContainer) instanceof NewQueryFragment);
        assertEquals(driver.string(R.string.query_creation_title), shown("titleToolbarQueries"));
        // The category spinner's adapter is set after the form opens, so it is polled before the
        // options are read.
        assertTrue(driver.waitFor(() -> spinner("query_category").getAdapter() != null, 5000));
        assertEquals(List.of("Pedidos", "Cobertura"), options(spinner("query_type")));
        assertEquals(List.of("Estado de un pedido", "Cambio de domicilio de entrega"), options(spinner("query_category")));

        // Index 1 is the second type, "Cobertura"; idle runs the selection listener, which
        // replaces the category options.
        spinner("query_type").setSelection(1);
        driver.idle();
        assertEquals(List.of("Medicamentos cubiertos", "Reintegros"), options(spinner("query_category")));
        spinner("query_category").setSelection(1);
        driver.idle();

        driver.click("submit");
        // With the description empty, the form refuses the submit before anything is sent.
        assertEquals("Debe completar todos los campos", driver.toast());

        driver.type("query_description", "¿Cómo pido el reintegro de una compra en farmacia?").click("submit");
        assertTrue(driver.waitFor(() -> driver.fragment(R.id.queriesContainer) instanceof QueryDetailFragment, 5000));
        assertTrue(driver.waitFor(() -> visible("appbarChat"), 5000));
        assertTrue(shown("titleToolbarChatNumber").startsWith("#T-"));
        assertEquals("Pendiente", shown("toolbarState"));
        // The new chat's only row is the description, shown on the sent (END) side.
        assertEquals(List.of("¿Cómo pido el reintegro de una compra en farmacia?"), messages(Gravity.END));

        String ticket = shown("titleToolbarChatNumber");
        driver.click("backButton");
        // The ticket comes from the chat's toolbar, and the list must contain it after going back.
        assertTrue(driver.waitFor(() -> visible("queriesContainer") && tickets().contains(ticket), 5000));
        assertEquals("Cobertura", ((TextView) row(ticket).findViewById(R.id.queryType)).getText().toString());
        assertEquals("Reintegros", ((TextView) row(ticket).findViewById(R.id.queryCategory)).getText().toString());
    }

    @Test
    public void aDeletionAnsweredAfterTheListWasRebuiltShowsNothingAndARefusedNewQueryCanBeSentAgain() {
        openQueries("41300002");
        longPress("#T-3130");
        driver.click("deleteIcon");
        // The system rebuilds the screen (a change of the device's settings) before the server answers.
        driver.view("confirm").performClick();
        driver.recreate();
        // Gives the late deletion answer time to arrive; the form must still open normally
        // afterwards.
        driver.pause(1000);
        driver.click("create_request");
        assertTrue(driver.waitFor(() -> spinner("query_category").getAdapter() != null, 5000));
        driver.idle();
        // Blanks pass the form's check; the server refuses them and the member corrects the text.
        driver.type("query_description", "   ").click("submit");
        // The server's refusal ends with a period, which tells it apart from the form's own
        // message in the earlier test.
        assertTrue(driver.waitFor(() -> "Debe completar todos los campos.".equals(driver.toast()), 5000));
        // After the refusal the submit button is enabled again, so the corrected text can be sent.
        assertTrue(driver.view("submit").isEnabled());
        driver.type("query_description", "¿Cubren la vacuna antigripal?").click("submit");
        assertTrue(driver.waitFor(() -> driver.fragment(R.id.queriesContainer) instanceof QueryDetailFragment, 5000));
    }

    /** Texts of the chat's rows on one side: Gravity.END for sent, Gravity.START for received. */
    private List<String> messages(int side) {
        // Builds every row from the adapter, so rows that are scrolled out of view are included.
        ListView list = driver.view("messagesList");
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            LinearLayout row = (LinearLayout) list.getAdapter().getView(i, null, list);
            // Only the horizontal bits are compared. For example, a row with END | CENTER_VERTICAL
            // masks to END and matches side END.
            if ((row.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == (side & Gravity.HORIZONTAL_GRAVITY_MASK)) {
                texts.add(((TextView) row.findViewById(R.id.message)).getText().toString());
            }
        }
        return texts;
    }

    /** Opens one of the member's queries from the list and lets its chat subscribe. */
    private void openChat(String document, String ticket) {
        openQueries(document);
        tap(ticket);
        // Waits until the chat's app bar is shown and the toolbar carries the tapped ticket.
        assertTrue(driver.waitFor(() -> visible("appbarChat") && visible("queriesContainer"), 5000));
        assertEquals(ticket, shown("titleToolbarChatNumber"));
        // The detail loads twice (from onCreateView and onResume), and each load subscribes a
        // PubNub client in the background; a message published before that is not delivered.
        driver.pause(1500);
    }

    /** Publishes on the query's channel as the service does, with its own PubNub client. */
    private void servicePublishes(String channel, Map<String, Object> message) throws PubNubException {
        // A client separate from the app's, with the same subscribe key the backend gives the app,
        // so both meet on the same channel.
        PNConfiguration configuration = new PNConfiguration();
        configuration.setPublishKey("pub-c-consultas");
        configuration.setSubscribeKey(CHAT_SUBSCRIBE_KEY);
        configuration.setUuid("servicio-consultas");
        configuration.setSecure(true);
        PubNub service = new PubNub(configuration);
        try {
            // sync blocks until PubNub answers the publish, so the message is out before the test
            // starts polling the screen.
            service.publish().channel(channel).message(message).sync();
        } finally {
            // Stopped in finally, so the client's threads end even when the publish throws.
            service.stop();
        }
    }

    private Map<String, Object> serviceMessage(String type, String toolbar, String footer) {
        // LinkedHashMap keeps the keys in insertion order in the published message.
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", type);
        message.put("sapId", -1);
        message.put("toolbarDescription", toolbar);
        // The footer may be null, as in the ASSIGN message, where the footer view ends up hidden.
        message.put("footerDescription", footer);
        return message;
    }

    private void send(String message) {
        driver.type("inputMessage", message).click("sendMessageButton");
        // Sending goes over the network, so the sent row is polled for up to ten seconds; a
        // cleared input then shows that the send went through.
        assertTrue(driver.waitFor(() -> messages(Gravity.END).contains(message), 10000));
        assertEquals("", shown("inputMessage"));
    }

    @Test
    public void theChatShowsTheHistorySendsOverPubNubAndFollowsTheServiceUntilFinished() throws PubNubException {
        // This query has one sent and one received message in its history, and its state is
        // "Respondida".
        openChat("41300003", "#T-3110");
        assertEquals("Respondida", shown("toolbarState"));
        assertEquals(List.of("¿Cuándo entregan mi pedido 50400?"), messages(Gravity.END));
        assertEquals(List.of("Lo estamos revisando."), messages(Gravity.START));

        // With an empty input the send is refused with a toast and nothing is published.
        driver.click("sendMessageButton");
        assertEquals(driver.string(R.string.message_input_empty), driver.toast());

        send("Gracias, quedo a la espera.");

        // An ASSIGN message changes only the toolbar state; with no footer, the queryState view
        // stays hidden.
        servicePublishes("consulta-3110", serviceMessage("ASSIGN", "Asignada a un operador", null));
        assertTrue(driver.waitFor(() -> shown("toolbarState").equals("Asignada a un operador"), 10000));
        assertFalse(visible("queryState"));

        // FINISH sets both the toolbar state and the footer text, and hides the input and the send
        // button.
        servicePublishes("consulta-3110", serviceMessage("FINISH", "Finalizada", "La consulta fue finalizada."));
        assertTrue(driver.waitFor(() -> shown("toolbarState").equals("Finalizada"), 10000));
        assertEquals("La consulta fue finalizada.", shown("queryState"));
        assertTrue(visible("queryState"));
        assertFalse(visible("inputMessage"));
        assertFalse(visible("sendMessageButton"));
    }

    @Test
    public void aSendTappedBeforeTheChatLoadsAsksForTextEvenAfterAFinishedQueryWasOpen() {
        openQueries("41300003");
        tap("#T-3111");
        // Opening a finished query first hides the chat's input, and the open query opened next
        // must not carry that over.
        assertTrue(driver.waitFor(() -> shown("toolbarState").equals("Finalizada"), 5000));
        driver.click("backButton");
        assertTrue(driver.waitFor(() -> visible("queriesContainer") && visible("requests"), 5000));

        // An open query's chat, its send tapped before the detail arrives.
        row("#T-3110").performClick();
        ((QueriesActivity) driver.current()).getSupportFragmentManager().executePendingTransactions();
        driver.view("sendMessageButton").performClick();
        // Tapped before the detail loads, send still gives the empty-input toast.
        assertEquals(driver.string(R.string.message_input_empty), driver.toast());
    }

    @Test
    public void theServiceSeesTheMembersMessagesFromItsSapIdNotFromItsSession() throws PubNubException {
        openChat("41300003", "#T-3112");
        PNConfiguration configuration = new PNConfiguration();
        configuration.setSubscribeKey(CHAT_SUBSCRIBE_KEY);
        configuration.setUuid("servicio-consultas");
        configuration.setSecure(true);
        PubNub service = new PubNub(configuration);
        // The listener runs on PubNub's thread while the test reads from its own, hence a
        // thread-safe list.
        List<String> publishers = new CopyOnWriteArrayList<>();
        service.addListener(new SubscribeCallback() {
            @Override
            public void status(PubNub pubnub, PNStatus status) {
            }

            @Override
            public void message(PubNub pubnub, PNMessageResult message) {
                // Records the publisher id of every message received on the channel.
                publishers.add(message.getPublisher());
            }

            @Override
            public void presence(PubNub pubnub, PNPresenceEventResult presence) {
            }
        });
        try {
            service.subscribe().channels(List.of("consulta-3112")).execute();
            // Gives the service's subscription time to take effect before the member sends.
            driver.pause(1500);
            send("¿Me confirman el turno?");
            assertTrue(driver.waitFor(() -> !publishers.isEmpty(), 10000));
            // Exactly one message arrived, and it carries this publisher id instead of the
            // member's document number used to log in.
            assertEquals(List.of("10001303"), publishers);
        } finally {
            service.stop();
        }
    }

    @Test
    public void theServicesRepliesShowAsReceivedAndAnErrorEndsTheChat() throws PubNubException, InterruptedException {
        openChat("41300003", "#T-3112");
        send("¿Tienen novedades?");

        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("type", "MESSAGE");
        reply.put("sapId", -1);
        reply.put("description", "Envíe la factura y el troquel.");
        servicePublishes("consulta-3112", reply);
        // The reply comes on PubNub's thread and hands the UI thread a task. Until that runs, the
        // list, which draws and scrolls meanwhile, and its adapter agree on the rows.
        long end = System.currentTimeMillis() + 10000;
        // Polls every 25 ms, for up to ten seconds, until the main looper has a pending task,
        // which is the reply being handed to the UI thread.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(25);
        }
        ListView list = driver.view("messagesList");
        // Checked while that task is still pending, so the list's count must match its adapter's
        // before the row is added.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        assertTrue(driver.waitFor(() -> messages(Gravity.START).contains("Envíe la factura y el troquel."), 10000));

        // An ERROR message ends the chat in the same way FINISH does, with its own toolbar state
        // and footer text.
        servicePublishes("consulta-3112", serviceMessage("ERROR", "Con error", "No pudimos procesar su consulta."));
        assertTrue(driver.waitFor(() -> shown("toolbarState").equals("Con error"), 10000));
        assertEquals("No pudimos procesar su consulta.", shown("queryState"));
        assertFalse(visible("inputMessage"));
        assertFalse(visible("sendMessageButton"));
    }

    @Test
    public void aFinishedQueryOpensWithItsFooterAndNoInput() {
        openQueries("41300003");
        // This query is already finished, so its chat opens with the footer and without an input.
        tap("#T-3111");
        assertTrue(driver.waitFor(() -> visible("appbarChat") && visible("queriesContainer"), 5000));
        assertEquals("Finalizada", shown("toolbarState"));
        assertEquals("La consulta fue cerrada.", shown("queryState"));
        assertFalse(visible("inputMessage"));
        assertFalse(visible("sendMessageButton"));
    }
}
