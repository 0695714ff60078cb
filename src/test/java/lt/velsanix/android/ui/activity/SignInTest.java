/*
 * Tests the start of the app: Splash's permission request, the phone-and-PIN sign-in, the
 * wrong-PIN dialog and the no-connection screen. Robolectric records the activities that a screen
 * starts but does not launch them. For that reason follow and back rebuild the activity stack by
 * hand, moving the started intent and the finished screen's result between controllers. Each test
 * begins on History or Splash, and the test reads the PIN that the test server sent. texts
 * flattens a view tree into its visible strings so that assertions can look for a string anywhere
 * on a screen.
 */
package lt.velsanix.android.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import lt.velsanix.android.R;
import lt.velsanix.android.StandInTest;
import lt.velsanix.android.api.ApiWrapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The start: Splash, the sign-in by phone and PIN, and the no-connection screen. */
public class SignInTest extends StandInTest {

    @Test
    public void firstStartAsksPermissionsAndOpensHistory() {
        // setup() runs create, start and resume, and Splash asks for the permissions during those
        // steps.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION},
                request.requestedPermissions);
        // The request itself is a screen of the system's permission controller
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());

        // The grant goes into the shadow so that later permission checks pass, and the result
        // callback is then called by hand because Robolectric does not deliver it.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // getNextStartedActivity removes the intent it returns, and the permission screen's intent
        // was already taken above, so this one is the intent Splash starts next.
        assertEquals(History.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void newUserGetsPinBySmsAndSeesHistoryWithReferenceData() throws Exception {
        ActivityController<History> history = Robolectric.buildActivity(History.class).setup();
        // With nobody signed in, History sends the user to AcquirePin.
        AcquirePin acquirePin = (AcquirePin) follow(history, AcquirePin.class);

        // "+3706" is too short, so it is rejected with a toast and no PIN reaches the server.
        type(acquirePin, R.id.et_a_ap_phone, "+3706");
        acquirePin.findViewById(R.id.b_a_ap_confirm).performClick();
        assertEquals(acquirePin.getString(R.string.enter_correct_number), ShadowToast.getTextOfLatestToast());
        assertEquals(null, server.lastPin(PHONE));

        type(acquirePin, R.id.et_a_ap_phone, PHONE);
        acquirePin.findViewById(R.id.b_a_ap_confirm).performClick();
        waitFor(acquirePin);
        String pin = server.lastPin(PHONE);
        assertNotNull(pin);

        // History gets AcquirePin's result and reacts to it by starting EnterPin.
        EnterPin enterPin = (EnterPin) back(history, acquirePin, EnterPin.class);
        assertTrue(texts(enterPin).contains(enterPin.getString(R.string.a_ep_desc, PHONE)));
        // No confirm button is pressed: typing the PIN alone starts the check, and the test then
        // waits for EnterPin to finish.
        type(enterPin, R.id.et_a_ep_pin, pin);
        waitFor(enterPin);
        // The user stored on the device holds the server's permanent PIN, not the PIN sent by SMS.
        assertEquals(server.permanentPin(PHONE), app.getCurrentUser().getPin());

        // Back on History: signed in, it registers for pushes and loads the server's reference data
        back(history, enterPin, null);
        // Polls at most 100 times 100 ms, until both the push registration and the stored data
        // version are present.
        for (int i = 0; i < 100 && (server.pushRegistrations().isEmpty() || app.getPrefs().getString("PREFS_DATABASE_DATA_VERSION", null) == null); i++) {
            idle(100);
        }
        assertEquals(1, server.pushRegistrations().size());
        assertEquals("2024.1", app.getPrefs().getString("PREFS_DATABASE_DATA_VERSION", null));
        assertTrue(texts(history.get()).contains(history.get().getString(R.string.title_activity_history)));
        // After sign-in, History starts no further screen.
        assertEquals(null, shadowOf(history.get()).getNextStartedActivity());
    }

    @Test
    public void wrongPinShowsIncorrectPinDialog() throws Exception {
        // The PIN is requested directly and the prefs are set as AcquirePin would leave them, so
        // EnterPin opens ready for a PIN.
        ApiWrapper.sendPhoneVerificationCode(PHONE, null, null, null);
        app.getPrefs().edit().putString("USER_MAIN_PHONE", PHONE).putBoolean("USER_MAIN_PIN_WAS_SENT", true).apply();
        EnterPin enterPin = Robolectric.buildActivity(EnterPin.class).setup().get();
        // Picks a PIN that is sure to be wrong: "111", unless the real one is "111", in which case
        // "222".
        type(enterPin, R.id.et_a_ep_pin, server.lastPin(PHONE).equals("111") ? "222" : "111");
        DialogFragment dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            idle(100);
            dialog = (DialogFragment) enterPin.getSupportFragmentManager().findFragmentByTag("IncorrectPinDialog");
        }
        assertTrue(texts(dialog.getView()).contains(enterPin.getString(R.string.d_ip_title)));
        assertEquals(null, app.getCurrentUser());
        // The field stays enabled so the user can try again.
        assertTrue(enterPin.findViewById(R.id.et_a_ep_pin).isEnabled());
    }

    @Test
    public void offlineDeviceGetsNoConnectionUntilTheNetworkReturns() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        ActivityController<History> history = Robolectric.buildActivity(History.class).setup();
        // Without a connection, History routes the user to NoConnection.
        NoConnection noConnection = (NoConnection) follow(history, NoConnection.class);

        type(noConnection, R.id.et_a_nc_address, "Pilies g. 12");
        type(noConnection, R.id.et_a_nc_destination, "Stotis");
        noConnection.findViewById(R.id.b_a_nc_send_sms).performClick();
        Intent sms = shadowOf(noConnection).getNextStartedActivity();
        assertEquals("sms:+37060000002", sms.getDataString());
        // The body is built from a prefix, the address, "to" and the destination, with a trailing
        // space: "Vilnius " + "Pilies g. 12" + " to " + "Stotis" + " ".
        assertEquals("Vilnius Pilies g. 12 to Stotis ", sms.getStringExtra("sms_body"));

        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        // Changing the shadow's network sends no broadcast, so the test sends CONNECTIVITY_ACTION
        // itself, and NoConnection then finishes with RESULT_OK.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected));
        idle(100);
        assertTrue(noConnection.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(noConnection).getResultCode());
    }

    /** Stops the screen as the one it starts covers it, and opens that one. */
    static Activity follow(ActivityController<? extends Activity> from, Class<? extends Activity> expected) {
        // peek leaves the intent queued so that back can later take it and tie the result to it.
        Intent next = shadowOf(from.get()).peekNextStartedActivity();
        assertNotNull("no screen started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Pausing and stopping the screen mimics it being covered by the one it started.
        from.pause().stop();
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Brings the screen back after the one it started finished with a result, as Android does. */
    static Activity back(ActivityController<? extends Activity> to, Activity finished, Class<? extends Activity> expected) {
        // receiveResult finds the request code by the intent that started the finished screen, so
        // that intent is taken from the queue here.
        Intent started = shadowOf(to.get()).getNextStartedActivity();
        // The result is delivered after restart and before resume, the same order Android uses for
        // onActivityResult.
        to.restart();
        shadowOf(to.get()).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        to.resume();
        // When a screen is expected, the screen that the returning activity starts in answer to
        // the result is opened as well.
        return expected == null ? null : follow(to, expected);
    }

    /**
     * Idles at most 100 times 100 ms, then fails naming the screen's class if it is still not
     * finishing.
     */
    private static void waitFor(Activity finishing) throws InterruptedException {
        for (int i = 0; i < 100 && !finishing.isFinishing(); i++) {
            idle(100);
        }
        assertTrue(finishing.getClass().getSimpleName() + " did not finish", finishing.isFinishing());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /**
     * Walks the tree depth first and appends the text of each shown, non-empty TextView, buttons
     * included, followed by a newline; a hidden parent hides all its children, because isShown
     * checks ancestors.
     */
    static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            all.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
