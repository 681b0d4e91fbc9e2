/*
 * These tests drive log in, sign up, password recovery, log out, the terms page and session
 * expiry, starting from launch. Session state is read directly from the UserData
 * SharedPreferences. Tests that relaunch close the driver first, and some clear those preferences
 * so that launch shows the login screen again. The form tests submit bad input one step at a time,
 * each step expecting one toast, so the order of each form's checks matters. The last tests press
 * back right after submit to check answers that arrive once the form is gone.
 */
package ar.com.mitedor.frontend_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import ar.com.mitedor.frontend_android.AppDriver;
import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.main.LoginActivity;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
import ar.com.mitedor.frontend_android.entities.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Log in, sign up, recover the password and log out, from the app's start, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    private final AppDriver driver = new AppDriver();

    @After
    public void close() {
        driver.close();
    }

    private SharedPreferences session() {
        // This is the preferences file where the app keeps the session, and the tests clear it to
        // force a new log in.
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserData", Context.MODE_PRIVATE);
    }

    private boolean menuShown() {
        return driver.current() instanceof MainMenuActivity;
    }

    private void logIn(String document, String password) {
        // Chained calls rely on type returning the driver.
        driver.type("documentNumber", document).type("password", password).click("login");
    }

    @Test
    public void logInSavesTheSessionAndTheNextStartOpensTheMenu() {
        driver.launch();
        logIn("25123456", "clave123");

        assertTrue(driver.waitFor(this::menuShown, 5000));
        // Defaulting to "" makes a missing token fail the isEmpty check.
        assertFalse(session().getString("token", "").isEmpty());
        assertEquals("TITULAR", session().getString("role", null));
        assertEquals("10000001", session().getString(User.SAP_ID, null));
        assertTrue(session().getString("loginData", "").contains("Juan"));
        // The badge counts the member's unread notifications, from the server's home answer.
        assertTrue(driver.waitFor(() -> "2".equals(((TextView) driver.view("notification_count")).getText().toString()), 5000));

        // The driver is closed while the preferences are kept, so the relaunch must go straight to
        // the menu.
        driver.close();
        driver.launch();
        assertTrue(menuShown());
    }

    @Test
    public void logInChecksTheFormThenShowsTheServersRefusal() {
        driver.launch();

        logIn("25123456", "");
        assertEquals(driver.string(R.string.incomplete_form_error), driver.toast());
        // Five digits and nine digits are both refused as identification, while the eight-digit
        // document passes the local check.
        logIn("12345", "clave123");
        assertEquals(driver.string(R.string.invalid_identification_error), driver.toast());
        logIn("123456789", "clave123");
        assertEquals(driver.string(R.string.invalid_identification_error), driver.toast());

        // The wrong password passes the local checks, so the refusal toast comes from the server,
        // and the member stays on the login form.
        logIn("25123456", "otra-clave");
        assertTrue(driver.waitFor(() -> "Documento o contraseña incorrectos.".equals(driver.toast()), 5000));
        assertTrue(driver.current() instanceof LoginActivity);
        assertTrue(driver.view("login").isShown());
    }

    @Test
    public void helpOpensADialogThatItsButtonCloses() {
        driver.launch();
        driver.click("helpText");
        // ShadowDialog.getLatestDialog returns the most recently created dialog, here the help
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        driver.click("confirm");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private void fillSignUp(String sapId, String document, String password, String confirmation) {
        driver.type("sap_id", sapId).type("documentNumber", document).type("password", password).type("password_confirm", confirmation);
    }

    @Test
    public void signUpChecksTheFormInOrderThenLogsTheNewMemberIn() {
        driver.launch();
        driver.click("registrationText");
        assertTrue(driver.fragment(R.id.login_container) instanceof SignUpFragment);

        fillSignUp("10000006", "", "nueva123", "nueva123");
        driver.click("submit");
        assertEquals(driver.string(R.string.incomplete_form_error), driver.toast());
        // "corta" and "otra" are both too short and also differ, and the short password error
        // wins, so length is checked before matching.
        fillSignUp("10000006", "28999888", "corta", "otra");
        driver.click("submit");
        assertEquals(driver.string(R.string.short_password_error), driver.toast());
        fillSignUp("10000006", "28999888", "nueva123", "nueva124");
        driver.click("submit");
        assertEquals(driver.string(R.string.password_match_error), driver.toast());
        // A nine-digit SAP id fails, while the eight-digit one is accepted.
        fillSignUp("100000060", "28999888", "nueva123", "nueva123");
        driver.click("submit");
        assertEquals(driver.string(R.string.sap_id_error), driver.toast());
        fillSignUp("10000006", "28999888", "nueva123", "nueva123");
        driver.click("submit");
        assertEquals(driver.string(R.string.terms_and_conditions_error), driver.toast());

        ((CheckBox) driver.view("terms_and_conditions_checkbox")).setChecked(true);
        driver.click("submit");
        // A successful sign up logs the member in and opens the menu at once.
        assertTrue(driver.waitFor(this::menuShown, 5000));
        assertEquals("10000006", session().getString(User.SAP_ID, null));

        driver.close();
        // Clearing the session proves the new password works in a fresh log in.
        session().edit().clear().apply();
        driver.launch();
        logIn("28999888", "nueva123");
        assertTrue(driver.waitFor(this::menuShown, 5000));
    }

    @Test
    public void aBindingErrorLeadsToTheContactFormWhichReportsTheTypedData() {
        driver.launch();
        driver.click("registrationText");
        fillSignUp("10009999", "31222333", "clave123", "clave123");
        ((CheckBox) driver.view("terms_and_conditions_checkbox")).setChecked(true);
        driver.click("submit");

        assertTrue(driver.waitFor(() -> driver.fragment(R.id.login_container) instanceof SignUpErrorFragment, 5000));
        assertEquals("10009999", driver.fragment(R.id.login_container).getArguments().getString(User.SAP_ID));
        assertEquals("31222333", driver.fragment(R.id.login_container).getArguments().getString(User.IDENTIFICATION));
        assertEquals("clave123", driver.fragment(R.id.login_container).getArguments().getString(User.PASSWORD));

        driver.type("name", "Pedro").type("lastname", "Ruiz").type("phone", "1144556677");
        driver.click("submit");
        // Without an email, the contact form is still incomplete.
        assertEquals(driver.string(R.string.incomplete_form_error), driver.toast());

        driver.type("email", "pedro@correo.example").click("submit");
        assertTrue(driver.waitFor(() -> driver.fragment(R.id.login_container) instanceof LoginFragment, 5000));
        assertTrue(driver.toast().startsWith("Recibimos sus datos"));
    }

    @Test
    public void passwordRecoveryChecksTheFormThenLogsInWithTheNewPassword() {
        driver.launch();
        driver.click("passwordRecovery");
        assertTrue(driver.fragment(R.id.login_container) instanceof PasswordRecoveryFragment);

        // The recovery form uses the same field ids as sign up, so fillSignUp fills it too.
        fillSignUp("10000004", "30222333", "", "");
        driver.click("submit");
        assertEquals(driver.string(R.string.incomplete_form_error), driver.toast());
        fillSignUp("10000004", "30222333", "corta", "corta");
        driver.click("submit");
        assertEquals(driver.string(R.string.short_password_error), driver.toast());
        fillSignUp("100000040", "30222333", "renovada1", "renovada1");
        driver.click("submit");
        assertEquals(driver.string(R.string.sap_id_error), driver.toast());
        // Here the SAP id is checked before the passwords are matched, the reverse of the sign-up
        // order.
        fillSignUp("10000004", "30222333", "renovada1", "renovada2");
        driver.click("submit");
        assertEquals(driver.string(R.string.password_match_error), driver.toast());

        fillSignUp("10000004", "30222333", "renovada1", "renovada1");
        driver.click("submit");
        assertTrue(driver.waitFor(this::menuShown, 5000));

        driver.close();
        session().edit().clear().apply();
        driver.launch();
        logIn("30222333", "renovada1");
        assertTrue(driver.waitFor(this::menuShown, 5000));
    }

    @Test
    public void logOutFromTheDrawerEndsTheSession() {
        driver.launch();
        logIn("25123456", "clave123");
        assertTrue(driver.waitFor(this::menuShown, 5000));

        driver.click("logout");
        assertTrue(driver.waitFor(() -> driver.current() instanceof LoginActivity, 5000));
        // The default of true makes a missing key fail this check, so log out must write false.
        assertFalse(session().getBoolean("isLoggedIn", true));
        assertFalse(session().contains("token"));

        driver.close();
        driver.launch();
        assertTrue(driver.current() instanceof LoginActivity);
        assertNotNull(driver.view("login"));
    }

    private String termsPage() {
        // Robolectric's WebView shadow records the last URL given to the view.
        return shadowOf((WebView) driver.view("terms_and_conditions_view")).getLastLoadedUrl();
    }

    @Test
    public void theTermsOpenFromSignUpAndFromTheDrawersHelpMenu() {
        driver.launch();
        driver.click("registrationText").click("terms_and_conditions_label");
        assertTrue(driver.fragment(R.id.login_container) instanceof TermsAndConditionsFragment);
        assertTrue(driver.view("toolbar").isShown());
        assertEquals("https://app.example/terms-and-conditions", termsPage());

        driver.close();
        driver.launch();
        logIn("25123456", "clave123");
        assertTrue(driver.waitFor(this::menuShown, 5000));
        driver.click("nav_help").click("terms_and_conditions");
        assertTrue(driver.fragment(R.id.active_fragment) instanceof TermsAndConditionsFragment);
        assertEquals("https://app.example/terms-and-conditions", termsPage());
    }

    @Test
    public void withNoNetworkTheTermsShowTheConnectionError() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        driver.launch();
        driver.click("registrationText").click("terms_and_conditions_label");

        assertEquals(driver.string(R.string.connection_error), driver.toast());
        // Without a network the page stays at about:blank and only the connection toast is shown.
        assertEquals("about:blank", termsPage());
    }

    @Test
    public void aVolleyCallAnsweredAsAnExpiredSessionLogsTheUserOut() {
        driver.launch();
        logIn("25123456", "clave123");
        assertTrue(driver.waitFor(this::menuShown, 5000));
        // The server no longer knows the saved token.
        session().edit().putString("token", "vencido").apply();

        // Sending a trace code makes a server call with the stale token, and that answer is what
        // logs the user out.
        driver.click("nav_traces").type("code", "7791234000017").click("send");

        assertTrue(driver.waitFor(() -> driver.current() instanceof LoginActivity, 5000));
        // Expiry clears isLoggedIn just as an explicit log out does.
        assertFalse(session().getBoolean("isLoggedIn", true));
        assertTrue(driver.toast().startsWith("Su sesión ha expirado"));
    }

    @Test
    public void answersThatArriveAfterLeavingTheFormsStillLogTheMemberIn() {
        driver.launch();
        driver.click("registrationText").click("terms_and_conditions_label");
        WebView terms = driver.view("terms_and_conditions_view");
        driver.current().onBackPressed();
        driver.follow();
        // The page's load error arrives once the member is back on the sign-up form.
        shadowOf(terms).getWebViewClient().onReceivedError(terms, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED",
                "https://app.example/terms-and-conditions");
        assertTrue(driver.fragment(R.id.login_container) instanceof SignUpFragment);

        fillSignUp("10000007", "33444555", "nueva123", "nueva123");
        ((CheckBox) driver.view("terms_and_conditions_checkbox")).setChecked(true);
        // Each form is left with the back key before the server answers it.
        driver.view("submit").performClick();
        driver.current().onBackPressed();
        // The sign-up success arrives after back was pressed and still opens the menu.
        assertTrue(driver.waitFor(this::menuShown, 5000));

        driver.close();
        session().edit().clear().apply();
        driver.launch();
        driver.click("passwordRecovery");
        fillSignUp("10000004", "30222333", "renovada1", "renovada1");
        driver.view("submit").performClick();
        driver.current().onBackPressed();
        assertTrue(driver.waitFor(this::menuShown, 5000));
    }

    @Test
    public void refusalsThatArriveAfterLeavingTheFormsShowTheLoginFormAgain() {
        driver.launch();
        driver.click("registrationText");
        fillSignUp("10009999", "31222333", "clave123", "clave123");
        ((CheckBox) driver.view("terms_and_conditions_checkbox")).setChecked(true);
        driver.view("submit").performClick();
        driver.current().onBackPressed();
        // A refusal arriving after back shows its toast and returns to LoginFragment with the
        // login container visible.
        assertTrue(driver.waitFor(() -> driver.toast() != null && driver.toast().startsWith("No encontramos un afiliado"), 5000));
        assertTrue(driver.fragment(R.id.login_container) instanceof LoginFragment);
        assertTrue(driver.view("login_container").isShown());

        driver.click("passwordRecovery");
        fillSignUp("10000004", "30222999", "renovada1", "renovada1");
        driver.view("submit").performClick();
        driver.current().onBackPressed();
        // The recovery refusal for an unknown document also leaves the login container showing.
        assertTrue(driver.waitFor(() -> "Los datos ingresados no corresponden a un usuario registrado.".equals(driver.toast()), 5000));
        assertTrue(driver.view("login_container").isShown());
    }
}
