/*
 * Tests the screens that the map screen opens for choosing order options and settings, and the
 * payment approval page, with every request going through a local HTTP relay. Before each test the
 * relay starts on a free loopback port and the velsanix.server property is set to its address.
 * Each request the relay passes is logged as "path?decoded query". Tests read that log with
 * requests(call) to count or inspect the calls the app made. A test usually opens the map screen,
 * taps an option, and launches the started screen by hand with launch(). It then acts on that
 * screen and hands the result back with returnTo(), which pauses and resumes the map screen the
 * way Android would.
 */
package lt.velsanix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import lt.velsanix.android.R;
import lt.velsanix.android.StandInTest;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.model.EDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The option screens the map screen opens: payment method, notes, carriers and their tariffs from
 * the ride details; city and language from the drawer; and the payment approval page. Against the
 * stand-in server, behind a small relay that keeps the requests it passed.
 */
public class OrderOptionsAndSettingsTest extends StandInTest {

    /**
     * The relay is created anew before each test and stopped after it, so no port or log carries
     * over between tests.
     */
    private HttpServer relay;
    /**
     * The relay thread fills this log while the test thread reads it, so both sides lock on the
     * list.
     */
    private final List<String> requests = new ArrayList<>();
    /** When set, PaymentMethods is answered with an empty list instead of being passed on. */
    private volatile boolean noPaymentMethods;
    /**
     * The default time zone as it was before the test, restored in leave() after a test moves the
     * device clock.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void startRelay() throws IOException {
        final String target = server.url();
        relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        relay.createContext("/", ex -> pass(ex, target));
        relay.start();
        // The address ends with a slash, so a request for "Orders/X" arrives at the relay as
        // "/Orders/X".
        System.setProperty("velsanix.server", "http://127.0.0.1:" + relay.getAddress().getPort() + "/");
    }

    @After
    public void stopRelay() {
        // Stops at once, with no wait for exchanges still in progress.
        relay.stop(0);
    }

    /**
     * Handles each exchange by logging it, then either answers it here or forwards it to target
     * and copies the status, Content-Type and body back.
     */
    private void pass(HttpExchange ex, String target) throws IOException {
        String path = ex.getRequestURI().getRawPath().substring(1);
        String query = ex.getRequestURI().getRawQuery();
        synchronized (requests) {
            // The "?" is always added, even without a query, so requests(call) can match
            // "Orders/<call>?" for calls with and without parameters. The query is URL-decoded so
            // assertions can look for plain text such as "lang=lt" or "payment_id=2".
            requests.add(path + "?" + (query == null ? "" : URLDecoder.decode(query, "UTF-8")));
        }
        byte[] body;
        int code;
        // Only PaymentMethods calls are cut short, with an empty JSON array and status 200, so the
        // app sees a successful but empty answer.
        if (noPaymentMethods && path.startsWith("Orders/PaymentMethods")) {
            code = 200;
            body = "[]".getBytes(StandardCharsets.UTF_8);
        } else {
            HttpURLConnection c = (HttpURLConnection) new URL(target + path + (query == null ? "" : "?" + query)).openConnection();
            c.setRequestMethod(ex.getRequestMethod());
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                // Accept-Encoding is not forwarded, because only Content-Type is copied back and a
                // compressed body would then reach the app without its encoding header. Host is
                // left for the connection to set from the target URL.
                if (!h.getKey().equalsIgnoreCase("Accept-Encoding") && !h.getKey().equalsIgnoreCase("Host")) {
                    for (String v : h.getValue()) c.addRequestProperty(h.getKey(), v);
                }
            }
            byte[] sent = read(ex.getRequestBody());
            // Output is enabled only when a body came in, because HttpURLConnection turns a GET
            // into a POST once its output stream is requested.
            if (sent.length > 0) {
                c.setDoOutput(true);
                c.getOutputStream().write(sent);
            }
            code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            body = in == null ? new byte[0] : read(in);
            if (c.getContentType() != null) ex.getResponseHeaders().set("Content-Type", c.getContentType());
        }
        // A length of -1 tells HttpServer that no body follows. Passing 0 would start a chunked
        // body instead.
        ex.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
        ex.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Reads until read() returns -1 at end of stream; the 4096-byte buffer only bounds each
        // chunk.
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toByteArray();
    }

    /** The requests of one call the relay passed, oldest first. */
    private List<String> requests(String call) {
        // Returns a copy taken under the lock, so the caller can iterate while the relay keeps
        // adding. For example, requests("CalculatePrice") matches
        // "Orders/CalculatePrice?payment_id=2&payment_type=2".
        List<String> r = new ArrayList<>();
        synchronized (requests) {
            for (String s : requests) if (s.startsWith("Orders/" + call + "?")) r.add(s);
        }
        return r;
    }

    // ---- the map screen ----

    private ActivityController<ActivityAddressSelectionMap> map;

    /** Opens the map screen in Vilnius at a GPS fix on Gedimino pr., going to Pilies g. */
    private ActivityAddressSelectionMap openMap() throws Exception {
        // No origin address is given, so the pickup point comes from the simulated GPS fix.
        // Location permissions are granted before setup so the screen can use it.
        enableMaps();
        signIn();
        loadReferenceData();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        map = Robolectric.buildActivity(ActivityAddressSelectionMap.class,
                new Intent(app, ActivityAddressSelectionMap.class).putExtra("ACTIVITY_REQUEST_ORDER_CREATE_DISTRICT_ID", 1)
                .putExtra("ACTIVITY_REQUEST_ORDER_CREATE_TO", "Pilies g. 12")
                .putExtra("ACTIVITY_REQUEST_ORDER_CREATE_TO_LATITUDE", 54.6826)
                .putExtra("ACTIVITY_REQUEST_ORDER_CREATE_TO_LONGITUDE", 25.2899)).setup();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(54.6868);
        fix.setLongitude(25.281);
        fix.setAccuracy(5);
        // The fix gets the current time so it is not treated as an old reading.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        final ActivityAddressSelectionMap screen = map.get();
        // Done only once the "from" field has text, which shows that the fix was turned into a
        // pickup address.
        waitFor(() -> text(screen, R.id.tv_v_asm_location_from).length() > 0);
        return screen;
    }

    /** The map screen, where Order was tapped: the ride details show. */
    private ActivityAddressSelectionMap openRideDetails() throws Exception {
        final ActivityAddressSelectionMap screen = openMap();
        // The Order button leads to the ride details, which ask for a price estimate; the wait
        // lasts until a numeric price is shown.
        screen.findViewById(R.id.tv_v_asm_ob_confirm).performClick();
        waitFor(() -> priced(screen));
        return screen;
    }

    /** The ride details show a price estimate. */
    private static boolean priced(Activity a) {
        View price = a.findViewById(R.id.tv_f_rd_estimate_price);
        // The text must end in a digit, a space and "EUR", as in "Price: 1.61-3.29 EUR", so a
        // label with no number yet does not count.
        return price != null && price.isShown() && text(a, R.id.tv_f_rd_estimate_price).matches(".*[0-9] EUR");
    }

    private static String text(Activity a, int id) {
        View v = a.findViewById(id);
        // Returns an empty string for a missing view or one that is not a TextView, so polling
        // conditions can call it before the view exists.
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks up to 100 times with idle(100) between checks, then checks once more in the
        // assertion so the final state decides the result.
        for (int i = 0; i < 100 && !condition.call(); i++) idle(100);
        assertTrue("the screen never got there", condition.call());
    }

    /** Opens the screen the tap started, as Android would. */
    private static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        assertNotNull("no screen was started", intent);
        // The started intent must name the expected screen class before that screen is built and
        // set up with it.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The row of a list whose text shows the given words. */
    private static View row(ListView list, String words) {
        // A ListView creates its row views only when laid out, so it is measured and laid out at
        // 1080x1920 first. Only rows that fit in that area are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), words)) return list.getChildAt(i);
        }
        // Fails the test rather than returning null, so a missing row shows which words were
        // looked for.
        throw new AssertionError("no row shows " + words);
    }

    private static boolean shows(View v, String words) {
        // Searches depth-first: the view itself, then every descendant, for text containing the
        // words.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(words)) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), words)) return true;
        return false;
    }

    /** The picked option goes back to the map screen, which was paused meanwhile. */
    private void returnTo(ShadowActivity.IntentForResult request, Activity option) {
        // The map screen is stopped before the result arrives and restarted after, so the result
        // is delivered before resume, in Android's order.
        map.pause().stop();
        // The result code and intent are whatever the option screen set before finishing.
        shadowOf(map.get()).receiveResult(request.intent, shadowOf(option).getResultCode(), shadowOf(option).getResultIntent());
        map.restart().resume();
    }

    @Test
    public void paymentMethodPickedOnRideDetailsGoesWithTheEstimate() throws Exception {
        ActivityAddressSelectionMap screen = openRideDetails();
        screen.findViewById(R.id.ll_f_rd_payment_method).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The request code the map screen uses for the payment method screen.
        assertEquals(1354, request.requestCode);
        PaymentMethods methods = launch(PaymentMethods.class, request.intent);
        ListView list = methods.findViewById(R.id.lv_a_pm);
        // The list stays hidden until the methods arrive from the server.
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        row(list, "Card").findViewById(R.id.ll_r_pm).performClick();
        assertTrue(methods.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(methods).getResultCode());

        // The CalculatePrice count before returning, so the wait below needs a new estimate
        // request, not the earlier one.
        int before = requests("CalculatePrice").size();
        returnTo(request, methods);
        waitFor(() -> requests("CalculatePrice").size() > before && priced(screen));
        assertEquals("Payment: Card", text(screen, R.id.tv_f_rd_payment_method));
        // The most recent estimate request, which must carry the chosen card's payment id and
        // type.
        String estimate = requests("CalculatePrice").get(requests("CalculatePrice").size() - 1);
        assertTrue(estimate, estimate.contains("payment_id=2") && estimate.contains("payment_type=2"));
    }

    @Test
    public void notesWrittenOnRideDetailsGoWithTheOrder() throws Exception {
        ActivityAddressSelectionMap screen = openRideDetails();
        screen.findViewById(R.id.ll_f_rd_notes).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The request code the map screen uses for the notes screen.
        assertEquals(1007, request.requestCode);
        OrderPreferences notes = launch(OrderPreferences.class, request.intent);
        ((EditText) notes.findViewById(R.id.et_a_op)).setText("Two suitcases, entrance from the yard");
        // The Done menu item finishes the notes screen with the typed text as its result.
        shadowOf(notes).clickMenuItem(R.id.menu_order_preferences_done);
        assertTrue(notes.isFinishing());
        returnTo(request, notes);
        assertEquals("Two suitcases, entrance from the yard", text(screen, R.id.tv_f_rd_notes));

        screen.findViewById(R.id.tv_v_asm_ob_call).performClick();
        idle(300);
        // Placing the order first shows this advice dialog; idle(300) above gives the fragment
        // time to attach.
        DialogFragment advice = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("CNVDialog");
        // Asked whether to look at the carriers first: no, order now
        advice.getDialog().findViewById(R.id.tv_d_cnv_no).performClick();
        // Waits for exactly one order on the server, so that order's Comments field holds the
        // notes.
        waitFor(() -> server.orders().size() == 1);
        assertEquals("Two suitcases, entrance from the yard", server.orders().get(0).get("Comments").getAsString());
    }

    @Test
    public void deselectedCarrierIsBannedAndItsPriceLeftOut() throws Exception {
        // The prices below are the day tariff: the device's clock reads midday
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Sets an offset so the local hour is 12. For example, at UTC hour 9 the zone becomes
        // "GMT+3", and at UTC hour 15 it becomes "GMT-3".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", 12 - utcHour)));
        ActivityAddressSelectionMap screen = openRideDetails();
        assertEquals("Carriers: 3 of 3", text(screen, R.id.tv_f_rd_carriers));
        assertEquals("Price: 1.61-3.29 EUR", text(screen, R.id.tv_f_rd_estimate_price));
        screen.findViewById(R.id.ll_f_rd_carriers).performClick();
        // The carriers screen is started without a request code, so it is built here from that
        // intent, not through launch().
        Intent opened = shadowOf(screen).getNextStartedActivity();
        map.pause().stop();
        ActivityController<OrderCompanies> carriers = Robolectric.buildActivity(OrderCompanies.class, opened).setup();
        ListView list = carriers.get().findViewById(R.id.lv_a_oc);
        // The minibus carrier, priced from the last estimate, is the dearest
        View minibus = row(list, "Miesto mikroautobusai");
        assertEquals("Price: 3.20-3.29 \u20ac", ((TextView) minibus.findViewById(R.id.tv_r_company_calculated_price)).getText().toString());
        // Tapping the row toggles that carrier off, and Done sends the change.
        minibus.findViewById(R.id.rl_r_company).performClick();
        shadowOf(carriers.get()).clickMenuItem(R.id.menu_order_preferences_done);
        assertTrue(carriers.get().isFinishing());
        // Mirrors Android's order when going back: the finishing screen pauses, the map screen
        // restarts and resumes, and only then is the carriers screen stopped and destroyed.
        carriers.pause();
        map.restart().resume();
        carriers.stop().destroy();

        // Deselecting a carrier bans it for this phone on the server.
        waitFor(() -> server.banned(PHONE).size() == 1);
        assertEquals("c0a10000-0000-4000-8000-000000000103", server.banned(PHONE).get(0));
        assertEquals("Carriers: 2 of 3", text(screen, R.id.tv_f_rd_carriers));
        // With the dearest carrier (3.20-3.29) left out, the top of the range falls to 2.13. The
        // cheapest price, 1.61, stays.
        assertEquals("Price: 1.61-2.13 EUR", text(screen, R.id.tv_f_rd_estimate_price));
    }

    @Test
    public void companyInfoShowsTheCarriersTariffs() throws Exception {
        ActivityAddressSelectionMap screen = openRideDetails();
        screen.findViewById(R.id.ll_f_rd_carriers).performClick();
        OrderCompanies carriers = launch(OrderCompanies.class, shadowOf(screen).getNextStartedActivity());
        // The info icon inside the row, not the row itself, opens the carrier's details.
        row(carriers.findViewById(R.id.lv_a_oc), "Vilniaus greitasis").findViewById(R.id.iv_r_company_info).performClick();
        CompanyInfo info = launch(CompanyInfo.class, shadowOf(carriers).getNextStartedActivity());
        assertEquals("Vilniaus greitasis", text(info, R.id.tv_a_ci_name));
        assertEquals("Vilnius", text(info, R.id.tv_a_ci_district));
        assertEquals("1.20 EUR", text(info, R.id.tv_a_ci_price_start_value));
        assertEquals("0.80 EUR", text(info, R.id.tv_a_ci_price_km_value));
        // The discounted per-km price is the normal 0.80 less 10%, so 0.80 × 0.9 = 0.72.
        assertEquals("0.72EUR (10% discount)", text(info, R.id.tv_a_ci_price_km_discount_value));
        assertEquals("0.95 EUR", text(info, R.id.tv_a_ci_price_km_night_value));
        assertEquals("1.20 EUR", text(info, R.id.tv_a_ci_price_km_minivain_value));
        assertEquals("0.65 EUR", text(info, R.id.tv_a_ci_price_km_country_value));
        assertEquals("0.18 EUR", text(info, R.id.tv_a_ci_price_idle_value));
        assertEquals("4", text(info, R.id.tv_a_ci_max_passengers_value));
        assertEquals("10% off", text(info, R.id.tv_a_ci_discount_info_value));
        assertTrue(info.findViewById(R.id.tv_a_ci_price_km_night_value).isShown());
    }

    @Test
    public void emptyPaymentMethodListShowsRetry() throws Exception {
        signIn();
        loadReferenceData();
        // Set before the screen opens, so its first PaymentMethods call is answered with an empty
        // list.
        noPaymentMethods = true;
        // As the ride details open it: Vilnius, cash chosen
        PaymentMethods methods = Robolectric.buildActivity(PaymentMethods.class, new Intent(app, PaymentMethods.class)
                .putExtra("EXTRA_SELECTED_PAYMENT_METHOD_TYPE", "1").putExtra("EXTRA_DISTRICT_ID", 1)).setup().get();
        waitFor(() -> methods.findViewById(R.id.ll_a_pm_error).isShown());
        assertEquals(View.GONE, methods.findViewById(R.id.lv_a_pm).getVisibility());
        // Only one PaymentMethods request went out, so the error state came from that single empty
        // answer.
        assertEquals(1, requests("PaymentMethods").size());

        // Cleared before the retry, so the next request is forwarded and gets the server's real
        // list.
        noPaymentMethods = false;
        methods.findViewById(R.id.b_a_pm).performClick();
        ListView list = methods.findViewById(R.id.lv_a_pm);
        waitFor(() -> list.isShown());
        // The real list has two methods.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, methods.findViewById(R.id.ll_a_pm_error).getVisibility());
    }

    @Test
    public void pickingAnotherCityChangesTheMapScreensDistrict() throws Exception {
        ActivityAddressSelectionMap screen = openMap();
        screen.findViewById(R.id.ll_f_nd_change_city).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The request code the map screen uses for the city picker.
        assertEquals(3, request.requestCode);
        DistrictPicker picker = launch(DistrictPicker.class, request.intent);
        ListView districts = picker.findViewById(R.id.lv_a_dp_districts);
        View kaunas = row(districts, "Kaunas");
        // Picking a city takes an item click on the row's position. Done then finishes the picker
        // with that city.
        districts.performItemClick(kaunas, districts.indexOfChild(kaunas), 0);
        shadowOf(picker).clickMenuItem(R.id.menu_order_district_picker_done);
        assertTrue(picker.isFinishing());
        returnTo(request, picker);

        assertEquals("City: Kaunas", text(screen, R.id.tv_a_asm_no_gps_selected_district));
        // The chosen district id is stored in preferences, with 0 as the default when it is
        // missing.
        assertEquals(2, app.getPrefs().getInt("PREFS_DISTRICT_ID", 0));
        // The map looks at Kaunas
        final CameraPosition[] camera = new CameraPosition[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> camera[0] = m.getCameraPosition());
        // The map callback fills the one-element array, because a lambda can only change an
        // effectively final holder. idle lets the callback run before the camera is read.
        idle(100);
        assertEquals(54.8985, camera[0].target.latitude, 0.001);
        assertEquals(23.9036, camera[0].target.longitude, 0.001);
    }

    @Test
    public void changingTheLanguageRestartsTheScreensInIt() throws Exception {
        ActivityAddressSelectionMap screen = openMap();
        screen.findViewById(R.id.ll_f_nd_settings).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The request code the map screen uses for settings.
        assertEquals(101, request.requestCode);
        ActivitySettings settings = launch(ActivitySettings.class, request.intent);
        ((Spinner) settings.findViewById(R.id.sp_a_settings_language)).setSelection(0);
        idle(100);
        DialogFragment confirm = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("CLConfirmDialog");
        assertEquals("Change the language?", ((TextView) confirm.getDialog().findViewById(R.id.tv_d_clc_title)).getText().toString());
        confirm.getDialog().findViewById(R.id.tv_d_clc_confirm).performClick();
        // Back is sent as a key-down and key-up pair, which makes settings finish with its own
        // result code.
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(settings.isFinishing());
        assertEquals(13001, shadowOf(settings).getResultCode());

        returnTo(request, settings);
        assertTrue(screen.isFinishing());
        Intent restart = shadowOf(screen).getNextStartedActivity();
        // The map screen finishes and starts History with CLEAR_TOP, so screens above it are
        // cleared from the stack.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        History history = launch(History.class, restart);
        // Waits until the relay has passed one request for that call, made by the restarted
        // History screen.
        waitFor(() -> requests("Orders/20").size() == 1);
        assertEquals("lt", history.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The reference data is loaded again in the new language
        assertTrue(requests("GetAllDB").get(1), requests("GetAllDB").get(1).contains("lang=lt"));
        // The cached country names change once the reloaded data is stored.
        waitFor(() -> "Lietuva".equals(EDatabase.getCountries().iterator().next().getName()));
    }

    @Test
    public void approvalPageReturnsSuccessForTheSuccessUrl() {
        String page = server.url() + "payment/";
        // The URLs as the map screen passes on those of the order
        Tele2ApprovalActivity approval = Robolectric.buildActivity(Tele2ApprovalActivity.class, new Intent(app, Tele2ApprovalActivity.class)
                .putExtra("EXTRA_APPROVAL_URL", page + "approve").putExtra("EXTRA_SUCCESS_URL", page + "success")
                .putExtra("EXTRA_CANCEL_URL", page + "cancel").putExtra("EXTRA_ERROR_URL", page + "error")).setup().get();
        WebView web = approval.findViewById(R.id.wv_a_ta);
        // The screen loads the approval URL as soon as it is set up.
        assertEquals(page + "approve", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client's callbacks are called directly, because the WebView loads no pages here.
        client.onPageFinished(web, page + "approve");
        assertTrue(web.isShown());
        assertFalse(approval.isFinishing());
        // The page goes on to the success URL
        client.onPageStarted(web, page + "success", null);
        client.onPageFinished(web, page + "success");
        assertTrue(approval.isFinishing());
        assertEquals(1, shadowOf(approval).getResultCode());
    }

    /** The map screen is left; the app's request language, a static field, would outlive the test here. */
    @After
    public void leave() {
        // Only the tests that opened the map screen set map.
        if (map != null) {
            map.pause().stop().destroy();
        }
        // Resets the app's request language to the JVM default, undoing the language test.
        ApiWrapper.language = Locale.getDefault().getLanguage();
        // Undoes the time zone set by the carrier test.
        TimeZone.setDefault(zone);
    }
}
