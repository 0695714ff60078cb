package lt.velsanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;

import androidx.core.util.Pair;

import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javolution.util.FastList;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.model.EUser;
import lt.velsanix.android.service.AlarmReceiver;
import lt.velsanix.android.ui.activity.History;
import standin.BookingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Tests of the app against the stand-in server: it runs for each test on a free port, and the
 * app's setting points at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected static final String PHONE = "+37060012345";

    private static final List<Throwable> CRASHES = new CopyOnWriteArrayList<Throwable>();

    protected BookingServer server;
    protected VelsaNix app;

    @BeforeClass
    public static void catchCrashes() {
        // The app's crash handler hands a crash on to the handler it found, or ends the process;
        // here a crash on a background thread fails the test instead of ending the test JVM.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> CRASHES.add(e));
    }

    @Before
    public void startStandIn() throws Exception {
        server = BookingServer.start(0);
        server.setStepMillis(500);
        System.setProperty("velsanix.server", server.url());
        app = (VelsaNix) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopStandIn() {
        System.clearProperty("velsanix.server");
        server.stop();
        if (!CRASHES.isEmpty()) {
            throw new AssertionError("The app crashed on a background thread", CRASHES.remove(0));
        }
    }

    /** Registers the phone with the PIN the stand-in sends and signs the app in, as EnterPin does. */
    protected EUser signIn() {
        ApiWrapper.sendPhoneVerificationCode(PHONE, null, null, null);
        String pin = JsonParser.parseString(ApiWrapper.checkLogin(PHONE, server.lastPin(PHONE), null, null).getBody()).getAsString();
        app.getPrefs().edit().putString("USER_MAIN_PHONE", PHONE).putString("USER_MAIN_PIN", pin).apply();
        EUser user = new EUser(PHONE, pin);
        app.setUser(user);
        return user;
    }

    /** Places an order from Gedimino pr. 9 to Pilies g. 12 through the app's API; returns its id. */
    protected String placeOrder() {
        FastList<Pair<String, Object>> params = new FastList<Pair<String, Object>>();
        params.add(new Pair<String, Object>("districtID", "1"));
        params.add(new Pair<String, Object>("fromAddress", "Gedimino pr. 9"));
        params.add(new Pair<String, Object>("latitude", "54.6868"));
        params.add(new Pair<String, Object>("longitude", "25.2810"));
        params.add(new Pair<String, Object>("toAddress", "Pilies g. 12"));
        assertEquals(201, ApiWrapper.createOrder(app.getCurrentUser(), params, false).getStatusCode());
        return server.orders().get(server.orders().size() - 1).get("ID").getAsString();
    }

    /** Places an order as placeOrder does, then lets History, the home screen, store it; returns its id. */
    protected String placeOrderStoredByHistory() throws InterruptedException {
        String id = placeOrder();
        ActivityController<History> history = Robolectric.buildActivity(History.class).setup();
        assertTrue(waitFor(5000, () -> app.getDatabase().getLastHistoryUpdateDate() > 0));
        history.pause().stop().destroy();
        return id;
    }

    /** Runs the order's alarm with the intent the map screen sets when ordering; returns the notification it posts for that order. */
    protected Notification fireOrderAlarm(String id) throws InterruptedException {
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class)
                .putExtra("ACTIVITY_REQUEST_ORDER_VIEW_ID", id)
                .putExtra("USER_MAIN_PIN", app.getCurrentUser().getPin())
                .putExtra("USER_MAIN_PHONE", app.getCurrentUser().getPhone()));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = (int) UUID.fromString(id).getLeastSignificantBits();
        assertTrue(waitFor(3000, () -> shadowOf(notifications).getNotification(notificationId) != null));
        return shadowOf(notifications).getNotification(notificationId);
    }

    /** Loads countries, districts, carriers and payment methods as History does. */
    protected void loadReferenceData() {
        String version = app.getDatabase().refreshData(app.getCurrentUser(), null);
        app.getPrefs().edit().putString("PREFS_DATABASE_DATA_VERSION", version).apply();
    }

    /** This device has OpenGL ES 2, so the map screen is used rather than the form screens. */
    protected void enableMaps() {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
    }

    /** Runs the main looper, its clock kept in step with real time, until done or the time is up. */
    protected static boolean waitFor(long millis, BooleanSupplier done) throws InterruptedException {
        long start = System.currentTimeMillis();
        long last = start;
        while (!done.getAsBoolean()) {
            long now = System.currentTimeMillis();
            if (now - start > millis) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            Thread.sleep(50);
        }
        return true;
    }

    /** Lets the given time pass on the main looper's clock too. */
    protected static void pass(long millis) throws InterruptedException {
        waitFor(millis, () -> false);
    }

    /** Runs the main looper while background work (tasks, HTTP calls) finishes. */
    protected static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
