/*
 * Drives the order form with device location fixes, simulated results from the screens it starts,
 * and the server behind it, then checks the fields it shows and the order it sends. openAt grants
 * location permissions, delivers a fix and builds the form into the shared controller. returnWith
 * and the tests' lifecycle steps then pause, stop, restart and resume that controller.
 * pickDestination answers the address search through returnWith and waits for the estimate.
 * waitFor, also used by LocationSelectorTest, polls a condition with idle.
 */
package lt.velsanix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import lt.velsanix.android.R;
import lt.velsanix.android.StandInTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The order form, used where maps can't be, against the stand-in server. */
@Config(shadows = OrderCreateTest.NoGeocoderService.class)
public class OrderCreateTest extends StandInTest {

    /**
     * Set by openAt or by the deep-link test; returnWith and the lifecycle steps act on it.
     */
    private ActivityController<OrderCreate> controller;

    /** The form keeps its geocoder client for the process; each test has a server of its own. */
    @Before
    public void signInWithAFreshGeocoderClient() {
        // nominatimClient is set to null through reflection before sign-in, so the form builds a
        // new one.
        ReflectionHelpers.setStaticField(OrderCreate.class, "nominatimClient", null);
        signIn();
        loadReferenceData();
    }

    @Test
    public void pickupIsFilledFromTheDeviceFix() throws Exception {
        OrderCreate form = openAt(54.6868, 25.2810);

        // The city shown is derived from the fix's position.
        assertEquals("Vilnius, Lithuania", text(form, R.id.tv_a_oc_city_value));
        assertEquals("Gedimino pr. 9, Senamiestis", text(form, R.id.tv_a_oc_from_value));
        // With a pickup set, confirm is enabled even before there is a destination.
        assertTrue(form.findViewById(R.id.b_a_oc_confirm).isEnabled());
    }

    @Test
    public void pickupComesFromHistoryStreetNamesOrVenuesWhereTheGeocoderHasNoHouseNumber() throws Exception {
        // The fix below is about 0.0002 and 0.0003 degrees off this entry, close enough for the
        // entry's name to be used.
        app.getDatabase().addHistory("Namai", 54.6700, 25.2600, 1);
        OrderCreate form = openAt(54.6702, 25.2603);
        assertEquals("Namai", text(form, R.id.tv_a_oc_from_value));

        // The device moves to the cathedral square, then to a tower far from any house the servers know
        moveTo(form, 54.6856, 25.2879, "Gedimino pr. 1");
        // This expected pickup is a venue name with its address in parentheses.
        moveTo(form, 54.6870, 25.2144, "Vilnius TV Tower (Sausio 13-osios g. 10)");
    }

    @Test
    public void priceIsEstimatedFromTheRouteAndCalculatePrice() throws Exception {
        OrderCreate form = openAt(54.6868, 25.2810);
        pickDestination(form);

        assertEquals("Konstitucijos pr. 7", text(form, R.id.tv_a_oc_to_value));
        String estimate = text(form, R.id.tv_a_oc_estimation_value);
        // Any two-decimal price range passes, but the distance must be ~1.18 km for the route from
        // this fix to the chosen destination.
        assertTrue(estimate, estimate.matches("Estimated price: \\d+\\.\\d\\d-\\d+\\.\\d\\d EUR, ~1\\.18 km"));
    }

    @Test
    public void timeIsSetWithThePickerOrTheDateSlider() throws Exception {
        OrderCreate form = openAt(54.6868, 25.2810);
        SimpleDateFormat shown = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        // The earliest acceptable time is 20 minutes from now less one minute, because the shown
        // time is cut to whole minutes. A pick at 12:40:59 shows 12:40, which is up to 59 s early.
        long earliest = System.currentTimeMillis() + 20 * 60000L - 60000L;
        form.findViewById(R.id.rl_a_oc_time).performClick();
        idle(100);
        DialogFragment picker = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("SlideDateTimePicker");
        picker.getDialog().findViewById(R.id.tv_d_sdtp_ok).performClick();
        // The picked time is read back by parsing the shown text.
        long picked = shown.parse(text(form, R.id.tv_a_oc_time_value)).getTime();
        assertTrue(picked >= earliest && picked <= System.currentTimeMillis() + 20 * 60000L);

        // A tap that comes once the screen's state is saved can't show the picker: the date slider stands in
        controller.pause().saveInstanceState(new Bundle());
        // With the state saved, this tap shows an AlertDialog of choices, and item 0 opens the
        // date slider.
        form.findViewById(R.id.rl_a_oc_time).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        View slider = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // find returns matches in tree order, so get(1) presses the second + button, which moves
        // the chosen value later.
        find(slider, Button.class, "+").get(1).performClick();
        List<TextView> rows = find(slider, TextView.class, null);
        // The first row's first 10 characters give the date and the second row gives the time,
        // joined in the field's yyyy-MM-dd HH:mm form.
        String chosen = rows.get(0).getText().toString().substring(0, 10) + " " + rows.get(1).getText();
        // The OK button is found by the platform's ok string.
        find(slider, Button.class, form.getString(android.R.string.ok)).get(0).performClick();
        assertEquals(chosen, text(form, R.id.tv_a_oc_time_value));
        // The slider's value must be later than the picker's.
        assertTrue(shown.parse(chosen).getTime() > picked);
    }

    @Test
    public void passengersNotesPaymentAndCarriersAreSet() throws Exception {
        OrderCreate form = openAt(54.6868, 25.2810);
        pickDestination(form);

        form.findViewById(R.id.rl_a_oc_passengers).performClick();
        // Item 1 of the passengers dialog sets 5.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("5", text(form, R.id.tv_a_oc_passengers_value));

        form.findViewById(R.id.rl_a_oc_notes).performClick();
        // The notes screen's result is simulated; no notes screen is built.
        returnWith(shadowOf(form).getNextStartedActivity(), new Intent().putExtra("ACTIVITY_RESULT_ORDER_PREFERENCES_NOTES", "Su dviračiu"));
        assertEquals("Su dviračiu", text(form, R.id.tv_a_oc_notes_value));
        // Left with Up, the notes screen returns nothing and the notes stay
        form.findViewById(R.id.rl_a_oc_notes).performClick();
        returnWith(shadowOf(form).getNextStartedActivity(), null);
        assertEquals("Su dviračiu", text(form, R.id.tv_a_oc_notes_value));

        assertEquals("Cash", text(form, R.id.tv_a_oc_payment_method_value));
        form.findViewById(R.id.rl_a_oc_payment_method).performClick();
        Intent payment = shadowOf(form).getNextStartedActivity();
        assertEquals(PaymentMethods.class.getName(), payment.getComponent().getClassName());
        // Payment method id and type 2 show as Card.
        returnWith(payment, new Intent().putExtra("EXTRA_SELECTED_PAYMENT_METHOD_ID", "2").putExtra("EXTRA_SELECTED_PAYMENT_METHOD_TYPE", "2"));
        assertEquals("Card", text(form, R.id.tv_a_oc_payment_method_value));

        // The carriers screen opens for the city and the route; one carrier is unselected there
        form.findViewById(R.id.rl_a_oc_carriers).performClick();
        Intent carriersIntent = shadowOf(form).getNextStartedActivity();
        // The carriers intent carries district 1 and asks the carriers screen to run a price
        // estimate.
        assertEquals(1, carriersIntent.getIntExtra("ACTIVITY_REQUEST_ORDER_COMPANIES_DISTRICT_ID", 0));
        assertTrue(carriersIntent.getBooleanExtra("EXTRA_PRICE_ESTIMATION_EXECUTE", false));
        // The form is paused and stopped while the carriers screen is in front, and restarted
        // after that screen is destroyed, as when the user comes back.
        controller.pause().stop();
        ActivityController<OrderCompanies> carriers = Robolectric.buildActivity(OrderCompanies.class, carriersIntent).setup();
        idle(500);
        ListView list = carriers.get().findViewById(R.id.lv_a_oc);
        // Tapping the first row's company view unselects that carrier.
        list.getAdapter().getView(0, null, list).findViewById(R.id.rl_r_company).performClick();
        shadowOf(carriers.get()).clickMenuItem(R.id.menu_order_preferences_done);
        carriers.pause().stop().destroy();
        controller.restart().resume();
        idle(500);
        assertEquals("2 of 3 selected", text(form, R.id.tv_a_oc_carriers_value));
    }

    @Test
    public void orderIsCreatedOnTheServerAndOrderViewOpens() throws Exception {
        final OrderCreate form = openAt(54.6868, 25.2810);
        pickDestination(form);

        form.findViewById(R.id.b_a_oc_confirm).performClick();
        // A short idle lets the advice dialog be shown before it is looked up by its CNVDialog
        // tag.
        idle(100);
        // The first order shows the advice to look at the carriers; "no" goes on ordering
        DialogFragment advice = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("CNVDialog");
        advice.getDialog().findViewById(R.id.tv_d_cnv_no).performClick();
        // The form finishing marks the end of ordering, after which the server holds exactly one
        // order.
        waitFor(() -> form.isFinishing());

        assertEquals(1, server.orders().size());
        JsonObject order = server.orders().get(0);
        assertEquals("Gedimino pr. 9, Senamiestis", order.get("From").getAsString());
        assertEquals("Konstitucijos pr. 7", order.get("To").getAsString());
        // Cash, the default payment
        assertEquals("1", order.get("payment_type").getAsString());
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(OrderView.class.getName(), next.getComponent().getClassName());
        // OrderView must open with the id the server gave the order.
        assertEquals(order.get("ID").getAsString(), next.getStringExtra("ACTIVITY_REQUEST_ORDER_VIEW_ID"));
    }

    @Test
    public void deepLinkFillsTheForm() throws Exception {
        // The time in seconds, cut to whole minutes and set one hour ahead. For example,
        // 1,000,020,000 ms is 16,667 minutes, which is 1,000,020 s, and adding 3,600 gives
        // 1,003,620.
        long time = System.currentTimeMillis() / 60000 * 60 + 3600;
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("velsanix://order?from=Pilies%20g.%204&fromLat=54.6833&fromLng=25.2894"
                + "&to=Konstitucijos%20pr.%207&toLat=54.6962&toLng=25.2726&districtId=1&notes=Su%20dvira%C4%8Diu&time=" + time + "&passengers=5"));
        // The form is built from the deep link alone, with no fix delivered.
        controller = Robolectric.buildActivity(OrderCreate.class, link).setup();
        final OrderCreate form = controller.get();
        // The estimate appears once the form has both points from the link.
        waitFor(() -> form.findViewById(R.id.tv_a_oc_estimation_value).getVisibility() == View.VISIBLE);

        assertEquals("Vilnius, Lithuania", text(form, R.id.tv_a_oc_city_value));
        assertEquals("Pilies g. 4", text(form, R.id.tv_a_oc_from_value));
        assertEquals("Konstitucijos pr. 7", text(form, R.id.tv_a_oc_to_value));
        assertEquals("Su dviračiu", text(form, R.id.tv_a_oc_notes_value));
        // The link's seconds are turned into milliseconds and shown in the local date format.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(time * 1000), text(form, R.id.tv_a_oc_time_value));
        assertEquals("5", text(form, R.id.tv_a_oc_passengers_value));
        assertTrue(text(form, R.id.tv_a_oc_estimation_value).endsWith("EUR, ~1.79 km"));

        // What the form shows goes with the order
        form.getVelsaNix().getPrefs().edit().putBoolean("PREFS_CARRIERS_NOT_VIEWED", false).apply();
        form.findViewById(R.id.b_a_oc_confirm).performClick();
        waitFor(() -> form.isFinishing());
        JsonObject order = server.orders().get(0);
        assertEquals("Su dviračiu", order.get("Comments").getAsString());
        assertEquals(5, order.get("Passengers").getAsInt());
        // The reservation time is sent as milliseconds inside a /Date(...+0000)/ string, such as
        // 1003620000 for the time in the example above.
        assertEquals("/Date(" + time * 1000 + "+0000)/", order.get("RezervationTime").getAsString());
    }

    /** Signs in, gives the device a fix and opens the form, which fills the pickup from it. */
    private OrderCreate openAt(double latitude, double longitude) throws Exception {
        // Both fine and coarse location are granted, so the form may read the fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The fix is delivered before the form is built, so it is already there when the form
        // asks.
        fix(latitude, longitude);
        controller = Robolectric.buildActivity(OrderCreate.class).setup();
        final OrderCreate form = controller.get();
        // Waits until the pickup row is visible and holds something other than the not-set string.
        waitFor(() -> form.findViewById(R.id.tv_a_oc_from_value).getVisibility() == View.VISIBLE && !text(form, R.id.tv_a_oc_from_value).equals(form.getString(R.string.address_not_set)));
        return form;
    }

    private void moveTo(final OrderCreate form, double latitude, double longitude, final String pickup) throws Exception {
        fix(latitude, longitude);
        // Waits for the pickup to become the expected text, then asserts it, because waitFor
        // itself never fails.
        waitFor(() -> text(form, R.id.tv_a_oc_from_value).equals(pickup));
        assertEquals(pickup, text(form, R.id.tv_a_oc_from_value));
    }

    /** A GPS fix, a second after the last one. */
    private void fix(double latitude, double longitude) {
        // Advancing the clock 1 s before each fix makes every fix newer than the one before it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20f);
        location.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp are taken from the current
        // clocks.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Taps the destination row and answers the address search it opens. */
    private void pickDestination(final OrderCreate form) throws Exception {
        // The tap starts LocationSelector; instead of running it, the test hands its result
        // straight back.
        form.findViewById(R.id.r_a_oc_to).performClick();
        Intent search = shadowOf(form).getNextStartedActivity();
        assertEquals(LocationSelector.class.getName(), search.getComponent().getClassName());
        returnWith(search, new Intent()
                .putExtra("ACTIVITY_RESULT_LOCATION_SELECTOR_ADDRESS", "Konstitucijos pr. 7")
                .putExtra("ACTIVITY_RESULT_MAP_PICKER_LATITUDE", 54.6962)
                .putExtra("ACITIVITY_RESULT_MAP_PICKER_LONGITUDE", 25.2726));
        waitFor(() -> form.findViewById(R.id.tv_a_oc_estimation_value).getVisibility() == View.VISIBLE);
    }

    /** The form goes to the background for the screen it started and comes back with its result (none: cancelled). */
    private void returnWith(Intent started, Intent result) throws Exception {
        // Pause and stop, then restart before the result and resume after it, the order in which
        // an activity gets a result when it comes back to the front.
        controller.pause().stop();
        controller.restart();
        shadowOf(controller.get()).receiveResult(started, result != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        controller.resume();
        // 200 ms lets the work started by the result run.
        idle(200);
    }

    /** The views of a kind under view, with the given text (any text but a button's when null). */
    private static <T extends TextView> List<T> find(View view, Class<T> kind, String label) {
        List<T> found = new ArrayList<>();
        // With a label, the view's text must equal it exactly. Without one, any view of the kind
        // that isn't a Button matches, so find(slider, TextView.class, null) skips the buttons.
        if (kind.isInstance(view) && (label != null ? label.contentEquals(((TextView) view).getText()) : !(view instanceof Button))) {
            found.add(kind.cast(view));
        }
        // Children are searched depth first, so results follow the order of the view tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), kind, label));
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 100 rounds of idle(100), with the condition checked before each round. Running out
        // of time raises no failure, so callers assert afterwards.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            idle(100);
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A device without a platform geocoding service: its lookups fail at once. */
    @Implements(Geocoder.class)
    public static class NoGeocoderService {
        /**
         * Both lookup methods throw IOException at once, as when the platform geocoder is
         * unavailable.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            throw new IOException("Service not Available");
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
            throw new IOException("Service not Available");
        }
    }
}
