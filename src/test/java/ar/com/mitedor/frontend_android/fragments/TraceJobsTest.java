/*
 * Drives the app under Robolectric from login to the traces screen inside the main menu, then
 * types a code or feeds back a scanner result, and checks the trace details screen against the
 * backend replacement's answers. The helpers log in and open that screen, tell whether
 * TraceDetailsActivity is in front, and read a TextView's text by view id. One test skips the
 * screens and reads the request URL that TraceDetailsService builds from its parameters.
 */
package ar.com.mitedor.frontend_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import ar.com.mitedor.frontend_android.AppDriver;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
import ar.com.mitedor.frontend_android.activities.traces.TraceDetailsActivity;
import ar.com.mitedor.frontend_android.services.TraceDetailsService;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** A medicine's trace, by typed code or scanned Data Matrix, from the app's start against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class TraceJobsTest {
    /**
     * ASCII 29, the GS character that separates variable-length fields in GS1 Data Matrix text;
     * the scanned text carries it.
     */
    private static final char GROUP_SEPARATOR = 29;
    /**
     * JUnit makes a new test instance for each test, so each test gets its own driver, closed
     * after it.
     */
    private final AppDriver driver = new AppDriver();

    @After
    public void close() {
        driver.close();
    }

    private void openTraces() {
        driver.logIn("25123456", "clave123");
        driver.click("linear_traces");
    }

    private boolean detailsShown() {
        return driver.current() instanceof TraceDetailsActivity;
    }

    private String shown(String id) {
        return ((TextView) driver.view(id)).getText().toString();
    }

    @Test
    public void aTypedCodeOpensItsTraceDetails() {
        openTraces();
        driver.type("code", "7791234000017").click("send");

        // The details depend on a backend answer, so the test waits for them instead of checking
        // at once.
        assertTrue(driver.waitFor(this::detailsShown, 5000));
        assertEquals("Enalapril 10 mg x 30 comprimidos", shown("product"));
        assertEquals("Laboratorio Andino", shown("laboratory"));
        assertEquals("L2231", shown("batch"));
        assertEquals("31/12/2026", shown("due_date"));
        assertEquals("Droguería Central", shown("provider"));
        assertEquals("R-0001-00012345", shown("receipt"));
        assertEquals("Farmacia Central Palermo", shown("destination"));
        assertEquals("CABA", shown("province"));
    }

    @Test
    public void anEmptyOrUnknownCodeStaysWithItsMessage() {
        openTraces();
        driver.click("send");
        // This is checked without waiting: an empty code is refused before any request, so the
        // toast is up right after the click.
        assertEquals("Ingrese el código del medicamento", driver.toast());

        driver.type("code", "0000000000000").click("send");
        // The unknown code does reach the backend, whose not-found message the app shows, and the
        // menu stays in front.
        assertTrue(driver.waitFor(() -> "No se encontraron resultados.".equals(driver.toast()), 5000));
        assertTrue(driver.current() instanceof MainMenuActivity);
    }

    @Test
    public void aScannedDataMatrixOpensItsTraceDetails() {
        openTraces();
        Activity menu = driver.current();
        driver.view("scan_qr").performClick();

        // The scan button starts the scanner for a result from the menu activity, so the menu is
        // the one that receives the answer.
        ShadowActivity.IntentForResult scan = shadowOf(menu).getNextStartedActivityForResult();
        // The scanner is the device's camera app: it isn't run here.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals("DATA_MATRIX", scan.intent.getStringExtra("SCAN_FORMATS"));

        // The scanner answers as zxing's CaptureActivity does: the text, group separators included, and its format.
        Intent result = new Intent()
                .putExtra("SCAN_RESULT", GROUP_SEPARATOR + "01077912340000242110000000067890" + GROUP_SEPARATOR + "17270630")
                .putExtra("SCAN_RESULT_FORMAT", "DATA_MATRIX");
        // Delivers the built Intent to the menu as the scanner's RESULT_OK answer to the same
        // request Intent.
        shadowOf(menu).receiveResult(scan.intent, Activity.RESULT_OK, result);

        assertTrue(driver.waitFor(this::detailsShown, 5000));
        assertEquals("Metformina 850 mg x 60 comprimidos", shown("product"));
    }

    @Test
    public void aDataMatrixIsSentWithoutItsLeadingCharacterAndWithItsGroupsJoined() {
        TraceDetailsService service = TraceDetailsService.getInstance();

        // The leading separator is dropped and the inner one goes out as "+": GS 0107791234000017
        // GS 17261231 gives QRcode=0107791234000017+17261231, with code left empty.
        service.setParams("DATA_MATRIX", GROUP_SEPARATOR + "0107791234000017" + GROUP_SEPARATOR + "17261231");
        String scanned = service.getRequest(RuntimeEnvironment.getApplication(), null).getUrl();
        assertTrue(scanned, scanned.endsWith("trace/details?code=&QRcode=0107791234000017+17261231"));

        // Each setParams call replaces both parameters: after the scanned code, the typed request
        // carries an empty QRcode.
        service.setParams("code", "7791234000017");
        String typed = service.getRequest(RuntimeEnvironment.getApplication(), null).getUrl();
        assertTrue(typed, typed.endsWith("trace/details?code=7791234000017&QRcode="));
    }

    @Test
    public void leavingBeforeTheTraceArrivesOpensNothing() {
        openTraces();
        driver.type("code", "7791234000017");
        driver.view("send").performClick();
        // Back is pressed while the request is still out; after the pause, a late answer must not
        // have brought TraceDetailsActivity to the front.
        driver.current().onBackPressed();
        driver.pause(1000);
        assertTrue(driver.current() instanceof MainMenuActivity);
    }
}
