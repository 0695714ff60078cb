/*
 * Drives the address-selection map screen through a user's steps and checks what it shows and
 * stores. Each test opens the screen through History's new-order button via open, which also
 * captures the GoogleMap into the map field. dragPinTo, type and choose then act on the live
 * views, and waitForText and until run the main looper until a view shows the expected text.
 * Results are also read back from the app's database and preferences, such as the stored route and
 * the CalculatePrice answer. run both idles the looper and sleeps, so delayed work and work on
 * other threads both get time between checks.
 */
package lt.velsanix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lt.velsanix.android.R;
import lt.velsanix.android.StandInTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The map screen opened from History's new-order button, against the stand-in server. */
public class AddressSelectionMapTest extends StandInTest {

    /**
     * The screen under test, replaced by every call to open, so the helpers act on the most
     * recently opened screen.
     */
    private ActivityAddressSelectionMap activity;
    /**
     * Set by onMapReady inside open; dragPinTo uses its projection and the tests read its camera
     * target.
     */
    private GoogleMap map;

    @Before
    public void signedIn() {
        // Runs before each test, so every screen starts signed in with the reference data loaded.
        enableMaps();
        signIn();
        loadReferenceData();
    }

    @Test
    public void pickupFollowsTheMap() throws Exception {
        // Stores district 1 as the chosen city before the screen opens.
        open(1);
        // The geocoder names the house under the pin
        dragPinTo(new LatLng(54.6826, 25.2899));
        // waitForText returns once the pickup text starts with the street name, and the full text
        // is then compared.
        assertEquals("Pilies g. 12, Senamiestis", waitForText(R.id.tv_v_asm_location_from, "Pilies"));

        // An address from the order history near the pin wins
        app.getDatabase().addHistory("Namai", 54.6951, 25.2778, 1);
        // The pin lands about 0.0001 degrees from the history entry's point, close enough for the
        // entry's name to take the place of the geocoded address.
        dragPinTo(new LatLng(54.6952, 25.2779));
        assertEquals("Namai", waitForText(R.id.tv_v_asm_location_from, "Namai"));
    }

    @Test
    public void myLocationMovesToTheFixAndSetsTheDistrict() throws Exception {
        // Permission and an enabled GPS provider are set before open, so they hold from the
        // screen's start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        open(2);

        // A fix in Vilnius arrives while the map shows Kaunas, the last city
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(54.6868);
        fix.setLongitude(25.281);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        // The fix is delivered before the tap, so the tap can use it at once.
        shadowOf(locationManager).simulateLocation(fix);
        activity.findViewById(R.id.rl_actionbar_my_location).performClick();

        assertEquals("Gedimino pr. 9, Senamiestis", waitForText(R.id.tv_v_asm_location_from, "Gedimino"));
        assertEquals(new LatLng(54.6868, 25.281), map.getCameraPosition().target);
        // The stored district has changed from the 2 written by open to 1, the city of the fix.
        assertEquals(1, app.getPrefs().getInt("PREFS_DISTRICT_ID", 0));

        // The user walks on: the GPS gives a new fix after the tap, its address becomes the pickup, the city stays
        Location walkedTo = new Location(LocationManager.GPS_PROVIDER);
        walkedTo.setLatitude(54.6833);
        walkedTo.setLongitude(25.2894);
        walkedTo.setAccuracy(10);
        // This time the tap comes first and the fix only afterwards, so the screen must act on an
        // update that arrives after the tap.
        activity.findViewById(R.id.rl_actionbar_my_location).performClick();
        walkedTo.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(walkedTo);
        assertEquals("Pilies g. 4, Senamiestis", waitForText(R.id.tv_v_asm_location_from, "Pilies"));
        assertEquals(new LatLng(54.6833, 25.2894), map.getCameraPosition().target);
        // Neither tap may have started another screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void typingListsSuggestionsAndChoosingOneSetsIt() throws Exception {
        // A district 1 history entry whose name starts with the letters typed below, so it heads
        // the suggestions.
        app.getDatabase().addHistory("Gedimino pr. 31", 54.6888, 25.272, 1);
        open(1);
        // The tap on the text view brings up the editable field that type writes into.
        activity.findViewById(R.id.tv_v_asm_location_from).performClick();
        type(R.id.cet_v_asm_location_from, "Ged");

        // History, the server's street names and the venues
        assertEquals("[Gedimino pr. 31, Gedimino pr., Gediminas Tower (Arsenalo g. 5)]", suggestions().toString());
        choose("Gediminas Tower (Arsenalo g. 5)");
        // Half a second lets the choice move the camera and the focus before the checks.
        run(500);
        assertEquals("Gediminas Tower (Arsenalo g. 5)", text(R.id.cet_v_asm_location_from));
        // The camera is centred on the chosen venue's coordinates.
        assertEquals(new LatLng(54.68669, 25.29096), map.getCameraPosition().target);
        // The destination field is next
        assertTrue(activity.findViewById(R.id.cet_v_asm_location_to).hasFocus());
    }

    @Test
    public void bothPointsDrawTheRouteAndEstimateEachCarrier() throws Exception {
        open(1);
        // Pickup is set by dragging and destination by search, so the route joins a dragged point
        // and a chosen point.
        dragPinTo(new LatLng(54.6857, 25.2861));
        assertEquals("Gedimino pr. 1, Senamiestis", waitForText(R.id.tv_v_asm_location_from, "Gedimino"));
        activity.findViewById(R.id.tv_v_asm_location_to).performClick();
        type(R.id.cet_v_asm_location_to, "Pil");
        choose("Pilies g.");
        run(500);

        // Back on the map with the route between the two points
        assertEquals("Pilies g. ", text(R.id.tv_v_asm_location_to));
        // The stored route's polyline is a flat list of numbers split on both commas and
        // semicolons, so a text such as a,b;c,d yields a, b, c, d. The first pair must be the
        // pickup point and the second the chosen destination.
        String[] route = JsonParser.parseString(app.getDatabase().getOrderDirections("current")).getAsJsonObject().get("polyline").getAsString().split("[,;]");
        // Each coordinate is matched within 1e-5 degrees.
        assertEquals(54.6857, Double.parseDouble(route[0]), 1e-5);
        assertEquals(25.2861, Double.parseDouble(route[1]), 1e-5);
        assertEquals(54.6826, Double.parseDouble(route[2]), 1e-5);
        assertEquals(25.2899, Double.parseDouble(route[3]), 1e-5);

        // Confirm opens the estimate, whose price line is filled from the CalculatePrice answer.
        activity.findViewById(R.id.tv_v_asm_ob_confirm).performClick();
        String price = waitForText(R.id.tv_f_rd_estimate_price, "Price: ");
        JsonArray prices = calculatedPrices();
        assertEquals(3, prices.size());
        // The shown range runs from the lowest Min to the highest Max over all carriers. For
        // example, Min 3.1, 2.8 and 4 with Max 6, 7.5 and 5 give "Price: 2.80-7.50 EUR".
        double min = Double.MAX_VALUE, max = 0;
        for (JsonElement p : prices) {
            min = Math.min(min, p.getAsJsonObject().get("Min").getAsDouble());
            max = Math.max(max, p.getAsJsonObject().get("Max").getAsDouble());
        }
        // Locale.US keeps the decimal point a dot whatever the default locale is.
        assertEquals(String.format(Locale.US, "Price: %.2f-%.2f EUR", min, max), price);
        assertEquals("Carriers: 3 of 3", text(R.id.tv_f_rd_carriers));
    }

    @Test
    public void estimateWithoutDestinationOrDistrictGivesTheScreensMessage() throws Exception {
        open(1);
        // No destination is set in this test.
        dragPinTo(new LatLng(54.6826, 25.2899));
        waitForText(R.id.tv_v_asm_location_from, "Pilies");
        activity.findViewById(R.id.tv_v_asm_ob_confirm).performClick();

        // No ride price for no ride: the carriers' km prices, and the question for a destination
        String perKm = waitForText(R.id.tv_f_rd_estimate_price_per_km, "Price per km: ");
        // The per-km range is the lowest and highest KmPrice over the stored prices.
        double min = Double.MAX_VALUE, max = 0;
        for (JsonElement p : calculatedPrices()) {
            min = Math.min(min, p.getAsJsonObject().get("KmPrice").getAsDouble());
            max = Math.max(max, p.getAsJsonObject().get("KmPrice").getAsDouble());
        }
        assertEquals(String.format(Locale.US, "Price per km: %.2f\u2013%.2f EUR", min, max), perKm);
        // isShown is false if the view or any of its parents is hidden.
        assertFalse(activity.findViewById(R.id.tv_f_rd_estimate_price).isShown());
        assertEquals("Where are you going?", text(R.id.tv_v_asm_message));

        // Without a city and a fix the screen asks for the city instead of estimating
        open(0);
        // District 0, with no location permission granted in this test, leaves the screen without
        // a city, so it starts the picker for a result.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DistrictPicker.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(3, picker.requestCode);
    }

    // ---- the user's steps ----

    /** History's new-order button with the city chosen earlier; waits for the map. */
    private void open(int districtId) throws Exception {
        // The district is written before History is built, so it is in place when the new-order
        // button is tapped.
        app.getPrefs().edit().putInt("PREFS_DISTRICT_ID", districtId).apply();
        History history = Robolectric.buildActivity(History.class).setup().get();
        history.findViewById(R.id.b_a_h_new_order).performClick();
        // The map screen is built from the exact intent History started, extras included, rather
        // than from a fresh one.
        Intent next = shadowOf(history).getNextStartedActivity();
        assertEquals(ActivityAddressSelectionMap.class.getName(), next.getComponent().getClassName());
        activity = Robolectric.buildActivity(ActivityAddressSelectionMap.class, next).setup().get();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            // map keeps its earlier value until this callback runs on the looper, which is why
            // run(1500) follows.
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        // 1.5 s of looper time lets the map become ready and the screen finish its startup work
        // before the test acts.
        run(1500);
    }

    /** Drags the map with one finger until target lies under the pin, and lets it settle. */
    private void dragPinTo(LatLng target) throws Exception {
        View marker = activity.findViewById(R.id.rl_v_asm_marker);
        // The pin stands in the middle of its layout less the layout's padding
        Point pin = new Point(marker.getLeft() + marker.getWidth() / 2, marker.getTop() + marker.getPaddingTop() + (marker.getHeight() - marker.getPaddingTop() - marker.getPaddingBottom()) / 2);
        // now is the point under the pin and step is the point one pixel right of it and one pixel
        // down. Their differences are therefore the degrees per pixel on each axis.
        LatLng now = map.getProjection().fromScreenLocation(pin);
        LatLng step = map.getProjection().fromScreenLocation(new Point(pin.x + 1, pin.y + 1));
        // dx and dy are the pixel offsets from the pin to the target. With 0.00002 degrees of
        // longitude per pixel and a target 0.001 east, dx is 50. Latitude falls as y grows, so the
        // divisor for dy is negative and a target to the north gives a negative dy.
        float dx = (float) ((target.longitude - now.longitude) / (step.longitude - now.longitude));
        float dy = (float) ((target.latitude - now.latitude) / (step.latitude - now.latitude));
        View touch = activity.findViewById(R.id.map);
        // The drag starts at a fixed point inside the map view. Moving the finger by minus the
        // offsets pulls the target point onto the pin.
        float x = 100, y = 200;
        // The map lets a touch through only 350 ms after the last one it kept for itself
        touch(touch, MotionEvent.ACTION_DOWN, x, y);
        // The map keeps this first tap for itself; the 400 ms wait that follows clears its 350 ms
        // window, so the drag after it gets through.
        touch(touch, MotionEvent.ACTION_UP, x, y);
        run(400);
        touch(touch, MotionEvent.ACTION_DOWN, x, y);
        // A single move event carries the whole drag.
        touch(touch, MotionEvent.ACTION_MOVE, x - dx, y - dy);
        touch(touch, MotionEvent.ACTION_UP, x - dx, y - dy);
    }

    private static void touch(View view, int action, float x, float y) {
        // Each event gets its own down time, and x and y are relative to the view the event is
        // dispatched to.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Types into an address field and waits for the suggestions (the field waits 500 ms for more keys). */
    private void type(int field, String text) throws Exception {
        run(500);
        ((TextView) activity.findViewById(field)).setText(text);
        // 600 ms passes the field's 500 ms pause with 100 ms to spare, so the search has started.
        run(600);
        until(new Condition() {
            @Override
            public boolean met() {
                // The search is over once the action bar's loading view is no longer shown.
                return !activity.findViewById(R.id.rl_actionbar_loading).isShown();
            }
        });
    }

    private List<String> suggestions() {
        ListView list = (ListView) activity.findViewById(R.id.listSearchResults);
        List<String> titles = new ArrayList<String>();
        // Each row is built through the adapter with no view to reuse, so rows off screen are read
        // too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.rowText)).getText().toString());
        }
        return titles;
    }

    private void choose(String title) {
        ListView list = (ListView) activity.findViewById(R.id.listSearchResults);
        // indexOf gives the first row with exactly that title, or -1; the assertion then reports
        // all the titles.
        int i = suggestions().indexOf(title);
        assertTrue(title + " in " + suggestions(), i >= 0);
        // The position is passed as the row id as well.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** The prices of CalculatePrice's answer as the screen keeps it. */
    private JsonArray calculatedPrices() {
        // With nothing stored, the default {} has no prices member, and getAsJsonArray then
        // returns null.
        JsonObject answer = JsonParser.parseString(app.getPrefs().getString("PREFS_ESTIMATION_PRICES", "{}")).getAsJsonObject();
        return answer.getAsJsonArray("prices");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String waitForText(final int id, final String start) throws Exception {
        until(new Condition() {
            @Override
            public boolean met() {
                View view = activity.findViewById(id);
                // A missing or hidden view counts as not yet met, so the wait also covers views
                // that appear later.
                return view != null && view.isShown() && text(id).startsWith(start);
            }
        });
        // Re-reads the text after the wait; if the wait timed out, until has already failed the
        // test.
        return text(id);
    }

    private interface Condition {
        boolean met();
    }

    /** Runs the main looper with its clock until the condition holds, at most 10 s. */
    private static void until(Condition condition) throws Exception {
        // At most 200 rounds of run(50), or 10 s of looper time. The condition is tested before
        // each round, so one that is already true costs no time.
        for (int i = 0; i < 200 && !condition.met(); i++) {
            run(50);
        }
        // A last check after the loop, so a condition met in the final round still passes.
        assertTrue("timed out", condition.met());
    }

    /** Runs the main looper for ms, moving its clock on, so delayed work runs too. */
    private static void run(long ms) throws InterruptedException {
        // Works in 50 ms steps and rounds up: run(500) makes 10 steps and run(30) makes one.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep gives work on other threads time to finish between looper steps.
            Thread.sleep(50);
        }
    }
}
