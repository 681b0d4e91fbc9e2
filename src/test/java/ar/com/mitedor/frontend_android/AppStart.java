package ar.com.mitedor.frontend_android;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the app through its launcher in Robolectric, against
 * the backend replacement, runs the steps given in -Dstart.steps, then prints what the screen
 * shows and writes a screenshot. Steps, separated by ';': type:ID=TEXT, click:ID, wait:MILLIS.
 * Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.pause(500);

        String steps = System.getProperty("start.steps", "");
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            String[] parts = step.split(":", 2);
            System.out.println("> " + step);
            switch (parts[0]) {
                case "type":
                    String[] field = parts[1].split("=", 2);
                    driver.type(field[0], field[1]);
                    break;
                case "click":
                    driver.click(parts[1]);
                    break;
                case "wait":
                    driver.pause(Long.parseLong(parts[1]));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown step " + step);
            }
        }
        driver.pause(1000);

        System.out.println("Screen: " + driver.current().getClass().getSimpleName());
        for (String text : driver.visibleTexts()) {
            System.out.println("  " + text);
        }
        if (driver.toast() != null) {
            System.out.println("Last message: " + driver.toast());
        }
        File png = new File(System.getProperty("start.png", "target/start.png"));
        driver.screenshot(png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
