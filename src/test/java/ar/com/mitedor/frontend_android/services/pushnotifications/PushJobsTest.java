/*
 * Hands OneSignal notifications to the handlers the app registered with the SDK, read by
 * reflection from OneSignal's static fields, and checks where the app goes. open imitates a tap on
 * a push whose additional data names a type, an id and usually a member's SAP id; receive imitates
 * a push arriving while the app is in the foreground. Taps are judged by the
 * NotificationDetailFragment shown or by the Intents the app starts, read from Robolectric's queue
 * of started activities. Foreground pushes are judged by the snackbar text and by the requests the
 * current screen makes again.
 */
package ar.com.mitedor.frontend_android.services.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ar.com.mitedor.frontend_android.AppDriver;
import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
import ar.com.mitedor.frontend_android.activities.orders.OrdersActivity;
import ar.com.mitedor.frontend_android.activities.queries.OutboundActivity;
import ar.com.mitedor.frontend_android.activities.queries.QueriesActivity;
import ar.com.mitedor.frontend_android.fragments.NotificationDetailFragment;
import ar.com.mitedor.frontend_android.services.retrofit.RetrofitClient;
import ar.com.mitedor.frontend_android.services.retrofit.service.NotificationService;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationController;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push notifications, handed to the app's OneSignal handlers as the SDK hands them (built with the
 * SDK's own classes), from the app's start against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();

    /**
     * PushHandlerService keeps the context of its first use for the life of the process; here the
     * class outlives each test's application, so each test starts without one.
     */
    @Before
    public void forgetThePreviousApplication() throws ReflectiveOperationException {
        Field instance = PushHandlerService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the object passed to set is null.
        instance.set(null, null);
    }

    @After
    public void close() {
        driver.close();
    }

    /** The handler that the app gave OneSignal under that name (the SDK keeps it in a package field). */
    private static <T> T registered(String field) throws ReflectiveOperationException {
        Field handler = OneSignal.class.getDeclaredField(field);
        handler.setAccessible(true);
        // The cast is unchecked: T is whatever the caller assigns to, so a handler of another type
        // fails there with ClassCastException.
        @SuppressWarnings("unchecked")
        T registered = (T) handler.get(null);
        return registered;
    }

    private static OSNotification notification(String title, String body, String data) throws JSONException {
        // Every notification built here shares this id; what the app shows comes from the
        // additional data, as the detail title "Perfil aceptado" for id 1231 differs from the
        // push's own title "Mi plan".
        return new OSNotification.OSNotificationBuilder()
                .setNotificationId("6a4c1f2e-0000-4000-8000-000000000001")
                .setTitle(title)
                .setBody(body)
                .setAdditionalData(data == null ? null : new JSONObject(data))
                .build();
    }

    /** The user taps a push whose additional data is the given JSON. */
    private void open(String data) throws ReflectiveOperationException, JSONException {
        // An Opened action with a null action id stands for a tap on the notification itself
        // rather than on a button.
        OSNotificationOpenedResult result = new OSNotificationOpenedResult(notification("Mi plan", "Novedades", data),
                new OSNotificationAction(OSNotificationAction.ActionType.Opened, null));
        OneSignal.OSNotificationOpenedHandler handler = registered("notificationOpenedHandler");
        handler.notificationOpened(result);
    }

    /**
     * A push arrives while the app is in the foreground. The SDK makes the event through its
     * controller, whose constructor is package-private, hence reflection.
     */
    private void receive(String title, String body) throws Exception {
        OSNotification notification = notification(title, body, null);
        Constructor<OSNotificationController> constructor = OSNotificationController.class.getDeclaredConstructor(
                Context.class, OSNotification.class, JSONObject.class, boolean.class, boolean.class, Long.class);
        constructor.setAccessible(true);
        // The raw payload uses the SDK's keys: alert holds the body and custom.i the notification
        // id.
        JSONObject payload = new JSONObject().put("title", title).put("alert", body)
                .put("custom", new JSONObject().put("i", "6a4c1f2e-0000-4000-8000-000000000002"));
        // The last argument is a timestamp in seconds, hence the milliseconds divided by 1000.
        OSNotificationReceivedEvent event = constructor.newInstance(app, notification, payload, false, false,
                System.currentTimeMillis() / 1000).getNotificationReceivedEvent();
        OneSignal.OSNotificationWillShowInForegroundHandler handler = registered("notificationWillShowInForegroundHandler");
        handler.notificationWillShowInForeground(event);
        driver.follow();
    }

    private String text(String view) {
        return ((TextView) driver.view(view)).getText().toString();
    }

    private boolean detailShown(String title) {
        // Both the fragment and its title are checked, so a detail left on screen by an earlier
        // open in the same test cannot pass for the next one.
        return driver.waitFor(() -> driver.fragment(R.id.active_fragment) instanceof NotificationDetailFragment
                && title.equals(text("title_notif")), 5000);
    }

    // Push opened

    @Test
    public void openingAProfilePushShowsItsNotificationToTheFamilyMemberItNames() throws Exception {
        driver.logIn("41200004", "clave123");

        // The push names SAP id 10001205, not the logged-in account holder, so the detail shows
        // that family member, Lucía Herrera, rather than Pablo Herrera.
        open("{\"type\":\"PROFILE_ACCEPTED\",\"id\":1231,\"sapId\":\"10001205\"}");

        assertTrue(detailShown("Perfil aceptado"));
        assertEquals("Lucía Herrera", text("name_user"));
    }

    @Test
    public void anAdminMessageIsTheAccountHoldersAndAMissingNotificationOpensNothing() throws Exception {
        driver.logIn("41200004", "clave123");
        open("{\"type\":\"PROFILE_REJECTED\",\"id\":1232,\"sapId\":\"10001205\"}");
        assertTrue(detailShown("Perfil rechazado"));

        // MENSAJE_ADMIN names no member: it is read as the account holder.
        open("{\"type\":\"MENSAJE_ADMIN\",\"id\":1230}");
        assertTrue(detailShown("Aviso del plan"));
        assertEquals("Pablo Herrera", text("name_user"));

        open("{\"type\":\"MENSAJE_ADMIN\",\"id\":1299}");
        // Id 1299 is unknown to the backend, which answers with this message; the app only shows
        // it and starts no activity.
        assertTrue(driver.waitFor(() -> "La notificación no existe.".equals(driver.toast()), 5000));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The menu that a push opens, started without following what it opens in turn. */
    private Intent openedMenu(String data, String action, int id) throws Exception {
        open(data);
        Intent menu = shadowOf(app).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), menu.getComponent().getClassName());
        // Exactly these two flags: the menu starts in a new task that replaces any earlier one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, menu.getFlags());
        assertEquals(action, menu.getStringExtra("action"));
        // getIntExtra falls back to 0, so an Intent without the id fails against any non-zero id
        // such as 51230.
        assertEquals(id, menu.getIntExtra("id", 0));
        // The menu is started without following on, so the Intent it starts next, for the order or
        // query screen, is left in the queue for the caller to check.
        driver.startOnly(menu);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void deliveryPushesOpenTheOrderQueryPushesTheQueryAndOthersTheMenu() throws Exception {
        driver.logIn("41200004", "clave123");

        for (String type : List.of("CERCANIA_ENTREGA", "DISTRIB_ENTREGA")) {
            // Both delivery types go through the menu with action order, and 51230 passes from the
            // push data to the menu's id extra and on as the order screen's orderId.
            Intent order = openedMenu("{\"type\":\"" + type + "\",\"id\":51230,\"sapId\":\"10001204\"}", "order", 51230);
            assertEquals(OrdersActivity.class.getName(), order.getComponent().getClassName());
            assertEquals(51230, order.getIntExtra("orderId", 0));
        }
        for (String type : List.of("CONSULTA_ASIGNADA", "RTA_CONSULTA_ADMIN")) {
            // Both query types go through the menu with action query and open OutboundActivity
            // with the same id as queryId.
            Intent query = openedMenu("{\"type\":\"" + type + "\",\"id\":3160,\"sapId\":\"10001204\"}", "query", 3160);
            assertEquals(OutboundActivity.class.getName(), query.getComponent().getClassName());
            assertEquals(3160, query.getIntExtra("queryId", 0));
        }

        open("{\"type\":\"RECORDATORIO\",\"id\":7,\"sapId\":\"10001205\"}");
        // A reminder still starts the menu, but without the notificationOpened extra and with
        // nothing started after it; the menu then shows the member the push names.
        Intent menu = shadowOf(app).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), menu.getComponent().getClassName());
        assertFalse(menu.hasExtra("notificationOpened"));
        driver.startOnly(menu);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Lucía Herrera", text("name_user"));

        // Every type but MENSAJE_ADMIN must name its member; without one nothing opens.
        open("{\"type\":\"DISTRIB_ENTREGA\",\"id\":51230}");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // Push while the app is open

    @Test
    public void aPushOnTheMenuShowsASnackbarAndTheMenuAsksForItsCountsAgain() throws Exception {
        driver.logIn("41200007", "clave123");
        // The backend counts one unread notification for this member at first; the badge shows it
        // once the menu's home request has answered.
        assertTrue(driver.waitFor(() -> "1".equals(text("notification_count")), 5000));
        // Read meanwhile on another device with the same session.
        NotificationService service = RetrofitClient.getRetrofitInstance(app).buildService(NotificationService.class);
        // Reading a notification through the backend marks it read, so the server's unread count
        // drops to 0 while the badge still shows 1.
        assertTrue(service.getNotificationDetails(1250).execute().isSuccessful());

        receive("Consulta respondida", "Respondimos su consulta #3150.");

        // The snackbar joins the push's title and body with a line break.
        assertTrue(driver.visibleTexts().contains("Consulta respondida\nRespondimos su consulta #3150."));
        // The hidden badge shows that the menu asked for its counts again after the push and got
        // 0.
        assertTrue(driver.waitFor(() -> !driver.view("notification_count_layout").isShown(), 5000));
    }

    @Test
    public void onTheQueriesListAPushShowsASnackbarAndReloadsTheList() throws Exception {
        driver.logIn("41200007", "clave123");
        driver.start(new Intent(app, QueriesActivity.class));
        // The list shows once its first load has an answer.
        assertTrue(driver.waitFor(() -> driver.view("queriesContainer").isShown(), 5000));
        // The handler may publish from the HTTP client's threads while waitFor reads on the test
        // thread, hence a thread-safe list.
        List<String> requests = new CopyOnWriteArrayList<>();
        // Keeps each log record's message; flush and close have nothing to do, as nothing is
        // buffered or held.
        Handler listener = new Handler() {
            @Override
            public void publish(LogRecord record) {
                requests.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The app's HTTP client logs each request it sends.
        Logger log = Logger.getLogger("okhttp3.OkHttpClient");
        log.addHandler(listener);
        // Loggers are shared by name across the process, so the handler is removed even when an
        // assertion fails, and later tests don't feed this list.
        try {
            receive("Nueva respuesta", "Respondimos su consulta #3160.");

            assertTrue(driver.visibleTexts().contains("Nueva respuesta\nRespondimos su consulta #3160."));
            // The handler was added only after the first load had answered, so this line can only
            // come from a new load of the list, which the push must cause.
            assertTrue(driver.waitFor(() -> requests.contains("--> GET https://api.example:8100/api/query/list"), 5000));
        } finally {
            log.removeHandler(listener);
        }
    }
}
