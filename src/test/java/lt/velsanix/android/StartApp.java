package lt.velsanix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;

import lt.velsanix.android.ui.activity.OrderCreateTest;
import standin.BookingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's start in Robolectric, its host here (not a test: run it with the README's start
 * command). It starts the stand-in server and points the app at it, launches the manifest's
 * launcher activity as Android would, allows the permissions it asks for, follows the screens it
 * opens and the results they return, then prints the visible texts of the screen it stops on and
 * writes it to target/start.png.
 *
 * What a user does on the way is given as -Dstart.steps, comma-separated: "type:ID=TEXT" types
 * into the view with that id, "tap:ID" clicks it; {pin} in a text is the PIN the stand-in last sent
 * by SMS to the phone typed before. -Dstart.maps=true gives the device OpenGL ES 2, so the map
 * screen is used instead of the form screens. The device's geocoder answers at once (with no
 * service), so address searches go on to the server's streets and venues.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OrderCreateTest.NoGeocoderService.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private BookingServer server;
    private String phone;

    @Test
    public void start() throws Exception {
        server = BookingServer.start(Integer.getInteger("standin.port", 0));
        System.setProperty("velsanix.server", server.url());
        try {
            Application app = RuntimeEnvironment.getApplication();
            if (Boolean.getBoolean("start.maps")) {
                ConfigurationInfo info = new ConfigurationInfo();
                info.reqGlEsVersion = 0x20000;
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
            }
            Deque<String> steps = new LinkedList<>();
            for (String step : System.getProperty("start.steps", "").split(",")) {
                if (!step.trim().isEmpty()) {
                    steps.add(step.trim());
                }
            }
            Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
            stack.push(launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
            for (int moves = 0; moves < 40 && !stack.isEmpty(); moves++) {
                Activity activity = stack.peek().get();
                settle(activity);
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null) {
                    next = shadowOf(app).getNextStartedActivity();
                }
                if (next != null) {
                    if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                        continue; // answered in settle()
                    }
                    if (next.getComponent() == null) {
                        // Another app's screen (a link, the dialer): not part of this app
                        System.out.println("Asks another app for " + next);
                        continue;
                    }
                    stack.peek().pause().stop();
                    stack.push(launch(next));
                } else if (activity.isFinishing()) {
                    ActivityController<? extends Activity> done = stack.pop();
                    System.out.println("Closes " + activity.getClass().getSimpleName());
                    done.pause().stop().destroy();
                    while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                        stack.pop().destroy();
                    }
                    if (!stack.isEmpty()) {
                        Activity back = stack.peek().get();
                        ShadowActivity finished = shadowOf(activity);
                        shadowOf(back).receiveResult(activity.getIntent(), finished.getResultCode(), finished.getResultIntent());
                        stack.peek().restart().resume();
                    }
                } else if (!steps.isEmpty()) {
                    act(activity, steps.poll());
                } else {
                    break;
                }
            }
            Activity activity = stack.peek().get();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            System.clearProperty("velsanix.server");
            server.stop();
        }
    }

    private static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Opens " + screen.getSimpleName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** One step of the user: "tap:ID" or "type:ID=TEXT". */
    private void act(Activity activity, String step) {
        String[] parts = step.split(":", 2);
        String[] target = parts[1].split("=", 2);
        View view = activity.findViewById(activity.getResources().getIdentifier(target[0], "id", activity.getPackageName()));
        if (view == null) {
            throw new IllegalStateException("No view " + target[0] + " on " + activity.getClass().getSimpleName());
        }
        if (parts[0].equals("type")) {
            String text = target[1];
            if (text.contains("{pin}")) {
                text = text.replace("{pin}", server.lastPin(phone));
            } else {
                phone = text;
            }
            System.out.println("Types \"" + text + "\" into " + target[0]);
            ((TextView) view).setText(text);
        } else {
            System.out.println("Taps " + target[0]);
            view.performClick();
        }
    }

    /** Lets the screen's background work finish; a permission request is answered "allow". */
    private static void settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && activity.checkSelfPermission(request.requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            System.out.println("Asks for " + Arrays.toString(request.requestedPermissions) + ": allowed");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null) {
                text = "[" + ((EditText) view).getHint() + "]";
            }
            if (text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
