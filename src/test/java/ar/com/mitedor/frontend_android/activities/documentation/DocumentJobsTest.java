/*
 * Runs the documents flows end to end in Robolectric: each test logs a seed member in through an
 * AppDriver, moves between screens by view id names, and checks the counts, lists, toasts and
 * started intents that follow. The camera, the gallery, the permission request and the download
 * are never really opened; the test takes their intents from the application's started list and
 * answers in their place with receiveResult or onRequestPermissionsResult. FileChooser is pointed
 * at a folder by reflection and its chosen file goes back to the screen below through
 * driver.back(). Lists are laid out by hand before their rows are read, and every wait polls the
 * driver, which runs the main looper and starts newly asked activities each round.
 */
package ar.com.mitedor.frontend_android.activities.documentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.AppDriver;
import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.fragments.DocFragment;
import ar.com.mitedor.frontend_android.fragments.MenuFragment;
import ar.com.mitedor.frontend_android.utils.FileChooser;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Documents: the documents screen, the clinic history and the prescriptions, from the app's start
 * against the backend replacement. The seed members 10001000 to 10001004 are this class's own;
 * only 10001002, 10001003 and 10001004 receive sends, each from one test.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own driver, and with it its
     * own start of the backend replacement.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * The same application the driver uses; its shadow holds granted permissions and the intents
     * of activities asked for but not yet started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after each test, failed or not, so no activity or sticky event of one test reaches the
     * next.
     */
    @After
    public void close() {
        driver.close();
        // Volley's image loader, which the app keeps across tests, hands its answers over in a
        // post delayed by 100 ms and waits for that post before making another: it is let run
        // here, before the looper is emptied for the next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Reads the view with that id name, in the open dialog first, then in the current activity; an
     * id that names no view on screen ends in a NullPointerException.
     */
    private String text(String id) {
        return ((TextView) driver.view(id)).getText().toString();
    }

    /**
     * Polls for up to 5 seconds, during which the driver keeps running the main looper and
     * starting asked activities, so network answers can arrive and fill the view.
     */
    private void waitForText(String id, String expected) {
        assertTrue(id + " should read " + expected + ", reads " + text(id), driver.waitFor(() -> expected.equals(text(id)), 5000));
    }

    /** Opens a documents screen from the shown documents menu and waits for its list. */
    private void open(String frame) {
        driver.click(frame);
        // Both counts start empty and are only filled once the list answers arrive. When they
        // never are, as without a network, this wait fails after 5 seconds, which is why the
        // offline test clicks the frame directly.
        assertTrue(driver.waitFor(() -> !text("image_count").isEmpty() && !text("pdf_count").isEmpty(), 5000));
    }

    /** The row at that position of a list on screen, which is laid out first so that its rows exist. */
    private View row(String list, int position) {
        // Rows only exist once the RecyclerView has been measured and laid out. Here it is 1080 px
        // wide and at most 1920 px high, so only positions that fit in that height get a view
        // holder; any other position returns null and throws here.
        RecyclerView recycler = driver.view(list);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        recycler.layout(0, 0, 1080, recycler.getMeasuredHeight());
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private int rows(String list) {
        // Counts the adapter's items, not the laid-out rows, so no layout is needed.
        return ((RecyclerView) driver.view(list)).getAdapter().getItemCount();
    }

    /** Taps a line of the dialog's list (the photo's source). */
    private void choose(int which) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, which, which);
        driver.idle();
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 40 by 30 bitmap compressed at quality 90 gives real JPEG bytes, which the
        // content resolver serves as the picked gallery image.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static byte[] fetch(String url) throws IOException {
        // Reads the whole body served at that URL, to compare what the backend replacement kept
        // with what was sent.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * FileChooser opens at /sdcard, a device path this host lacks: the test points it at a folder
     * of the device's storage instead, as browsing there would.
     */
    private static void browse(FileChooser chooser, File folder) throws ReflectiveOperationException {
        // Reflection ties the test to FileChooser's private field and method names; renaming
        // either makes getDeclaredField or getDeclaredMethod throw.
        Field current = FileChooser.class.getDeclaredField("currentDir");
        current.setAccessible(true);
        current.set(chooser, folder);
        Method fill = FileChooser.class.getDeclaredMethod("fill", File.class);
        fill.setAccessible(true);
        // Setting the field alone would not change the list; fill builds the listing for the
        // folder.
        fill.invoke(chooser, folder);
    }

    private static int icon(View row) {
        // The Robolectric shadow tells which drawable resource the row's icon was created from, so
        // it can be compared with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.img1)).getDrawable()).getCreatedFromResId();
    }

    /** A PDF in the device's Download folder, next to a folder, a text file and a hidden PDF. */
    private static File devicePdf(String name) throws IOException {
        // Builds a folder with one subfolder, a text file, a hidden PDF and the named PDF. The
        // listing test expects exactly three rows from this: "..", the subfolder and the visible
        // PDF.
        File folder = new File(Environment.getExternalStorageDirectory(), "Download");
        new File(folder, "informes").mkdirs();
        Files.write(new File(folder, "notas.txt").toPath(), "nota".getBytes());
        Files.write(new File(folder, ".oculto.pdf").toPath(), "%PDF-1.4 oculto".getBytes());
        File pdf = new File(folder, name);
        // A minimal PDF header and trailer around the name. The download check later compares
        // these exact bytes with what the server serves.
        Files.write(pdf.toPath(), ("%PDF-1.4\n" + name + "\n%%EOF\n").getBytes());
        return pdf;
    }

    @Test
    public void theDocumentsScreenShowsTheHomeCountsAndOpensTheClinicHistoryAndThePrescriptions() {
        driver.logIn("41000000", "clave123");
        // The counts come with the home answer.
        assertTrue(driver.waitFor(() -> UserManagerSingleton.getInstance().getOtherStudiesCount() == 3, 5000));

        driver.click("linear_doc");
        assertTrue(driver.fragment(R.id.active_fragment) instanceof DocFragment);
        // One reads "1 foto" and three read "3 fotos", so the count's wording changes with the
        // number.
        assertEquals("1 foto", text("prescription_count"));
        assertEquals("3 fotos", text("other_studies_count"));

        open("frame_history");
        assertTrue(driver.current() instanceof ClinicHistoryActivity);
        assertEquals("2 fotos", text("image_count"));
        assertEquals("1 documento", text("pdf_count"));

        // Back returns to the menu activity, where the documents fragment is still shown, so the
        // next frame can be clicked.
        driver.back();
        open("frame_prescription");
        assertTrue(driver.current() instanceof PrescriptionActivity);
        assertEquals("1 foto", text("image_count"));
        // Zero documents reads "No hay documentos" instead of a number.
        assertEquals("No hay documentos", text("pdf_count"));
        driver.back();
        // The prescription count shown after coming back still matches the home answer.
        assertEquals("1 foto", text("prescription_count"));
    }

    @Test
    public void aFamilyMemberWithoutTheGrantIsSentBackToTheMenu() {
        driver.logIn("41000000", "clave123");
        // The first home answer is awaited: arriving after the switch, it would go to the new
        // menu before its views exist.
        assertTrue(driver.waitFor(() -> UserManagerSingleton.getInstance().getOtherStudiesCount() == 3, 5000));
        driver.click("nav_doc");
        assertTrue(driver.fragment(R.id.active_fragment) instanceof DocFragment);

        driver.click("profiles");
        // The list is searched by shown name rather than by position, so the seed order does not
        // matter; each row is laid out before it is read.
        RecyclerView users = driver.view("user_list");
        for (int i = 0; i < users.getAdapter().getItemCount(); i++) {
            TextView name = row("user_list", i).findViewById(R.id.name);
            if ("Mateo".equals(name.getText().toString())) {
                name.performClick();
            }
        }
        // Switching member can start activities; follow starts them before the menu is checked.
        driver.follow();

        assertTrue(driver.fragment(R.id.active_fragment) instanceof MenuFragment);
        assertFalse(driver.view("linear_doc").isShown());
        assertEquals(View.GONE, driver.view("nav_doc").getVisibility());
    }

    @Test
    public void aPhotoFromTheCameraIsSentHeadsTheClinicHistoryAndOpensFullScreen() throws IOException {
        // Granted beforehand, so choosing the camera opens it without a permission request; the
        // last test covers the request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        driver.logIn("41000002", "clave123");
        driver.click("linear_doc");
        open("frame_history");
        // The count taken before sending keeps the check independent of the seed's photo count,
        // for example 2 before and "3 fotos" after.
        int photos = rows("image_list");

        driver.click("add_image");
        // The confirmation dialog names the family member the photo will be filed under.
        assertTrue(driver.visibleTexts().contains("¿Desea subir este estudio para Carlos?"));
        driver.click("confirm");
        choose(0);
        // Taken off the started list here, before any follow could start it; the test then answers
        // in the camera's place.
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Without EXTRA_OUTPUT, the camera answers with a small bitmap under "data".
        shadowOf(driver.current()).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));

        waitForText("image_count", (photos + 1) + " fotos");
        assertEquals(app.getString(R.string.document_response_ok), driver.toast());
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        // The new photo heads the list, dated today in dd/MM/yyyy.
        assertEquals(today, ((TextView) row("image_list", 0).findViewById(R.id.textOrDate)).getText().toString());

        row("image_list", 0).performClick();
        // The row's click asks for ShowImageActivity; follow starts it and makes it current.
        driver.follow();
        assertTrue(driver.current() instanceof ShowImageActivity);
        String url = driver.current().getIntent().getStringExtra("url");
        // The full-screen view loads the photo from the backend replacement's documents path.
        assertTrue(url.startsWith("https://backend.example:8100/documents/"));
        // Volley's image loader hands its answers over after 100 ms of the device's clock.
        assertTrue(driver.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ((ImageView) driver.view("image_clinic")).getDrawable() != null;
        }, 5000));
        // Once the image is shown, the loading wheel is hidden.
        assertEquals(View.GONE, driver.view("loading_wheel").getVisibility());
        // The server keeps the JPEG the app made of the camera's bitmap.
        byte[] kept = fetch(url);
        // Every JPEG begins with these two bytes, so the server stored the compressed image and
        // not raw bitmap data.
        assertEquals((byte) 0xFF, kept[0]);
        assertEquals((byte) 0xD8, kept[1]);
    }

    @Test
    public void aPdfPickedInFileChooserIsSentListedAndDownloadable() throws Exception {
        File pdf = devicePdf("estudio.pdf");
        driver.logIn("41000002", "clave123");
        driver.click("linear_doc");
        open("frame_history");
        // The current count is read first, for the same reason as the photo count above.
        int files = rows("pdf_list");

        // Confirming starts FileChooser, which the click's follow makes current.
        driver.click("add_pdf").click("confirm");
        FileChooser chooser = (FileChooser) driver.current();
        browse(chooser, pdf.getParentFile());
        ListView listing = chooser.getListView();
        // The ".." row first, then folders, then the PDFs; the text file and the hidden file are left out.
        assertEquals(3, listing.getAdapter().getCount());
        // A null convertView makes the adapter build each row fresh.
        View up = listing.getAdapter().getView(0, null, listing);
        View folder = listing.getAdapter().getView(1, null, listing);
        View file = listing.getAdapter().getView(2, null, listing);
        assertEquals("..", ((TextView) up.findViewById(R.id.TextView01)).getText().toString());
        assertEquals(R.drawable.back32, icon(up));
        assertEquals("informes", ((TextView) folder.findViewById(R.id.TextView01)).getText().toString());
        assertEquals(R.drawable.folder, icon(folder));
        assertEquals("estudio.pdf", ((TextView) file.findViewById(R.id.TextView01)).getText().toString());
        assertEquals(R.drawable.pdf, icon(file));

        // Picking the file finishes the chooser. driver.back() then brings the history screen
        // forward and hands it the chooser's result.
        listing.performItemClick(file, 2, 2);
        assertTrue(chooser.isFinishing());
        driver.back();

        assertTrue(driver.current() instanceof ClinicHistoryActivity);
        waitForText("pdf_count", (files + 1) + " documentos");
        assertEquals("estudio.pdf", ((TextView) row("pdf_list", 0).findViewById(R.id.filename)).getText().toString());

        row("pdf_list", 0).findViewById(R.id.download_button).performClick();
        assertEquals("Descargando...", driver.toast());
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request is enqueued after the toast, so the test waits for it and then reads the
        // newest one.
        assertTrue(driver.waitFor(() -> shadowOf(downloads).getRequestCount() > 0, 5000));
        DownloadManager.Request request = shadowOf(downloads).getRequest(shadowOf(downloads).getRequestCount() - 1);
        Uri asked = shadowOf(request).getUri();
        assertEquals("estudio.pdf", shadowOf(request).getTitle().toString());
        // The server kept the file's bytes and serves them at the URL handed to the DownloadManager.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), fetch(asked.toString()));
    }

    @Test
    public void prescriptionsFromTheDrawerSendAGalleryPhotoAndTheDocumentsScreenCountsIt() {
        driver.logIn("41000003", "clave123");
        driver.click("nav_doc");
        open("frame_prescription");
        // This member starts with nothing, and zero photos reads "No hay imagenes".
        assertEquals("No hay imagenes", text("image_count"));
        assertEquals("No hay documentos", text("pdf_count"));

        driver.click("add_image").click("confirm");
        choose(1);
        Intent gallery = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        Uri picked = Uri.parse("content://media/external/images/media/31");
        // The picked URI is registered with the JPEG bytes, so the app gets them when it opens the
        // URI through the content resolver.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
        shadowOf(driver.current()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));

        // A single photo reads "1 foto".
        waitForText("image_count", "1 foto");
        assertEquals("Su receta fue enviada exitosamente", driver.toast());
        assertEquals(1, rows("image_list"));

        driver.back();
        assertTrue(driver.fragment(R.id.active_fragment) instanceof DocFragment);
        // Back on the documents fragment, the prescription count already includes the photo just
        // sent.
        assertEquals("1 foto", text("prescription_count"));
    }

    @Test
    public void aPrescriptionPdfIsSentAndListedFirst() throws Exception {
        File pdf = devicePdf("receta.pdf");
        driver.logIn("41000004", "clave123");
        driver.click("linear_doc");
        open("frame_prescription");

        driver.click("add_pdf");
        // The dialog's wording changes with the screen: prescriptions ask about a prescription.
        assertTrue(driver.visibleTexts().contains("¿Desea subir esta receta para Jorge?"));
        driver.click("confirm");
        FileChooser chooser = (FileChooser) driver.current();
        browse(chooser, pdf.getParentFile());
        ListView listing = chooser.getListView();
        // Position 2 is the PDF, after ".." and the subfolder, as the listing test shows.
        listing.performItemClick(null, 2, 2);
        driver.back();

        waitForText("pdf_count", "1 documento");
        assertEquals("receta.pdf", ((TextView) row("pdf_list", 0).findViewById(R.id.filename)).getText().toString());
        assertEquals("Su receta fue enviada exitosamente", driver.toast());
    }

    @Test
    public void theCameraWaitsForItsPermissionAndACancelledOrDeclinedPickSendsNothing() {
        driver.logIn("41000004", "clave123");
        driver.click("linear_doc");
        open("frame_history");
        // The count text and the history activity are kept so that, after each path, the test can
        // check that nothing was sent and answer on that activity.
        String photos = text("image_count");
        Activity history = driver.current();

        // Cancel in the confirmation dialog: nothing opens.
        driver.click("add_image").click("cancel");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The camera's permission is asked for first; declined, the camera stays closed.
        driver.click("add_image").click("confirm");
        choose(0);
        // Robolectric records the permission request as an asked activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.CAMERA, shadowOf(history).getLastRequestedPermission().requestedPermissions[0]);
        // Both answers reuse the request's own code, as the system would, so the activity treats
        // them as replies to its request.
        int code = shadowOf(history).getLastRequestedPermission().requestCode;
        history.onRequestPermissionsResult(code, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        // Declined, the activity asks for no camera.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Granted, the camera opens; the user backs out of it and nothing is sent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        history.onRequestPermissionsResult(code, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A cancelled result with no data, as when the user backs out of the camera.
        shadowOf(history).receiveResult(camera, Activity.RESULT_CANCELED, null);
        // Leaves 300 ms for any send to happen before the count is compared.
        driver.pause(300);
        assertEquals(photos, text("image_count"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutANetworkTheClinicHistoryShowsTheConnectionError() {
        driver.logIn("41000000", "clave123");
        driver.click("linear_doc");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A null active network reads as no connection; it is set after login so that login and
        // the menu still work.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        driver.click("frame_history");
        assertTrue(driver.current() instanceof ClinicHistoryActivity);
        assertEquals(app.getString(R.string.connection_error), driver.toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // With the request never made, the count stays empty.
        assertEquals("", text("image_count"));
    }
}
