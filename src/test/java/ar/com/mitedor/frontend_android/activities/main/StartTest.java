/*
 * Launches the app with no saved session under Robolectric. Checks that the start lands on
 * LoginActivity with a LoginFragment in its login container, and that each control of the login
 * form is shown.
 */
package ar.com.mitedor.frontend_android.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ar.com.mitedor.frontend_android.AppDriver;
import ar.com.mitedor.frontend_android.fragments.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withNoSavedSessionTheLauncherOpensTheLoginForm() {
        AppDriver driver = new AppDriver();
        driver.launch();

        assertEquals(LoginActivity.class, driver.current().getClass());
        assertTrue(driver.fragment(driver.id("login_container")) instanceof LoginFragment);
        // Each name is passed as the assertion message, so a failure reports which control was not
        // shown.
        for (String name : new String[] {"documentNumber", "password", "login", "registrationText", "passwordRecovery", "helpText"}) {
            assertTrue(name, driver.view(name).isShown());
        }
    }
}
