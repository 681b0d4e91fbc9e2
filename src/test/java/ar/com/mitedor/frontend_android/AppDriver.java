package ar.com.mitedor.frontend_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backendstub.BackendServer;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app as a user does: starts it through its launcher, follows the activities it starts,
 * types into and clicks views found by their id names, and waits for the main looper to deliver
 * network answers.
 */
public class AppDriver {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private Activity current;

    static {
        // Retrofit picks its platform once, by the VM's name: on Android (Dalvik or ART, both
        // named "Dalvik") it delivers callbacks on the main thread, as the app expects.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AppDriver.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    public AppDriver() {
        BackendServer.start();
    }

    /** Ends every activity it started and what they left registered, as leaving the app does. */
    public void close() {
        for (ActivityController<? extends Activity> controller : controllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        controllers.clear();
        idle();
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** Starts the app and logs the member in through the login form; the menu is then current. */
    public void logIn(String document, String password) {
        launch();
        type("documentNumber", document).type("password", password).click("login");
        if (!waitFor(() -> current instanceof MainMenuActivity, 5000)) {
            throw new AssertionError("The menu did not open for " + document);
        }
    }

    /** Starts the launcher activity, as the device's home screen does. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity start(Intent intent) {
        startOnly(intent);
        follow();
        return current;
    }

    /** Starts the activities that the current ones asked for, the newest becoming current. */
    public void follow() {
        idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            start(next);
        }
    }

    public Activity current() {
        return current;
    }

    public Fragment fragment(int container) {
        return ((FragmentActivity) current).getSupportFragmentManager().findFragmentById(container);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background threads and the main looper run until the condition holds. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            follow();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        follow();
        return condition.getAsBoolean();
    }

    public void pause(long millis) {
        waitFor(() -> false, millis);
    }

    public int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("No id named " + name);
        }
        return id;
    }

    /** The dialog on screen, or null. */
    private Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The view with that id name, in the open dialog first, then in the current activity. */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(String name) {
        Dialog dialog = openDialog();
        if (dialog != null) {
            View found = dialog.findViewById(id(name));
            if (found != null) {
                return (T) found;
            }
        }
        return (T) current.findViewById(id(name));
    }

    public AppDriver type(String name, String text) {
        EditText field = view(name);
        field.setText(text);
        return this;
    }

    public AppDriver click(String name) {
        View target = view(name);
        if (target == null) {
            throw new IllegalStateException("No view " + name + " on " + current.getClass().getSimpleName());
        }
        target.performClick();
        follow();
        return this;
    }

    /** A string resource of the app, as the user reads it. */
    public String string(int id) {
        return app.getString(id);
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Texts a user sees: each shown TextView's text, or an empty field's hint. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        Dialog dialog = openDialog();
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        collect(current.getWindow().getDecorView(), texts);
        return texts;
    }

    private void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                boolean hidden = text.getTransformationMethod() instanceof PasswordTransformationMethod && text.getText().length() > 0;
                texts.add(view instanceof EditText ? "[" + (hidden ? "••••" : shown) + "]" : shown.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the current screen into a PNG file. */
    public void screenshot(File file) throws IOException {
        View root = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Dialog dialog = openDialog();
        if (dialog != null) {
            View dialogRoot = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Starts the activity the intent names, as start does, but leaves the activities it asks for
     * unstarted: they stay in shadowOf(app).getNextStartedActivity(), to check a screen that
     * belongs to another job only by the intent that opens it.
     */
    public Activity startOnly(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            controllers.add(controller);
            current = controller.setup().get();
            idle();
            return current;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : controllers) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalStateException("Not started here: " + activity);
    }

    /** Sends the app to the background and brings it back, as the home and recent apps keys do. */
    public void leaveAndReturn() {
        controllerOf(current).pause().stop().restart().resume();
        follow();
    }

    /** Recreates the current activity as the system does on a configuration change, such as a rotation. */
    public Activity recreate() {
        ActivityController<? extends Activity> controller = controllerOf(current);
        controller.recreate();
        current = controller.get();
        follow();
        return current;
    }

    /**
     * Leaves the current activity as the back key does (or as the system does once it has
     * finished by itself): the activity below comes back to the front, stopped and started again
     * as when it was covered, gets the result when one was set, and becomes current.
     */
    public Activity back() {
        Activity done = current;
        if (!done.isFinishing()) {
            done.onBackPressed();
            idle();
        }
        ActivityController<? extends Activity> below = null;
        ActivityController<? extends Activity> left = null;
        for (ActivityController<? extends Activity> controller : controllers) {
            if (controller.get() == done) {
                left = controller;
            } else if (!controller.get().isFinishing() && !controller.get().isDestroyed()) {
                below = controller;
            }
        }
        left.pause();
        below.pause().stop().restart();
        if (shadowOf(done).getResultIntent() != null) {
            shadowOf(below.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        }
        below.resume();
        left.stop().destroy();
        current = below.get();
        follow();
        return current;
    }
}
