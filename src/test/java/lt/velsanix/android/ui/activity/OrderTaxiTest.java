/*
 * Tests placing a taxi order from the map screen and following it through its states, against the
 * test server. Every test opens the screen with the same pickup and destination, confirms the
 * route, and calls. Before ordering, some tests set a step time on the server that controls how
 * soon the order reaches each status. The order then moves on both from the screen's own polling
 * and from pushes that push() delivers by calling the app's messaging service directly. Helpers
 * read the first order on the server to check its status and fields, and find dialogs by their
 * fragment tags.
 */
package lt.velsanix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

import lt.velsanix.android.R;
import lt.velsanix.android.StandInTest;
import lt.velsanix.android.service.VelsanixFirebaseMessagingService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Ordering a taxi on the map screen and following the order there, against the stand-in.
 */
public class OrderTaxiTest extends StandInTest {

    /**
     * The controller is kept so leaveScreen() can tear down whichever screen is current; one test
     * swaps it for a reopened screen.
     */
    private ActivityController<ActivityAddressSelectionMap> screen;

    @After
    public void leaveScreen() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void orderIsStoredAndCallingStateShown() throws Exception {
        ActivityAddressSelectionMap map = openMap();
        order(map);

        // The first and only order the server received, compared with the addresses from
        // openMap().
        JsonObject sent = server.orders().get(0);
        assertEquals("Gedimino pr. 9", sent.get("From").getAsString());
        assertEquals("Pilies g. 4", sent.get("To").getAsString());
        // The order is also stored locally under the id the server holds.
        Cursor stored = app.getDatabase().queryOrder(sent.get("ID").getAsString());
        assertTrue(stored.moveToFirst());
        stored.close();
        assertEquals("Looking for a car", text(map, R.id.tv_a_asm_calling_big_message_title));
        assertTrue(text(map, R.id.tv_a_asm_calling_big_message_content).startsWith("Asked: Sostinės taksi"));
        // A scheduled alarm is expected once the order is placed.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void cancelWhileACarIsSearchedFor() throws Exception {
        // A step of a minute keeps the order searching long enough to cancel it.
        server.setStepMillis(60000);
        ActivityAddressSelectionMap map = openMap();
        order(map);
        assertEquals("Looking for a car", text(map, R.id.tv_a_asm_calling_big_message_title));

        // Before a car is assigned the order is cancelled at once, without asking for a reason
        assertTrue(map.findViewById(R.id.tv_v_asm_ob_cancel).isShown());
        map.findViewById(R.id.tv_v_asm_ob_cancel).performClick();
        // Status 8 is what the server holds after this cancellation.
        assertTrue(waitFor(3000, () -> !server.cancellations().isEmpty()));
        assertEquals(8, status());
    }

    @Test
    public void orderNotificationTappedOnTheOpenScreenShowsThatOrder() throws Exception {
        ActivityAddressSelectionMap map = openMap();
        String id = placeOrderStoredByHistory();
        // Waits for status 7, then fires the order's alarm to get its notification.
        assertTrue(waitFor(8000, () -> status() == 7));
        Notification notification = fireOrderAlarm(id);

        // The tap reaches the open screen, which shows the notification's order
        screen.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        Intent reopened = shadowOf(map).getNextStartedActivity();
        assertEquals(id, reopened.getStringExtra("ACTIVITY_REQUEST_ORDER_VIEW_ID"));
        screen.pause().stop().destroy();
        // The old screen is destroyed and a new one built from that intent, replacing the
        // controller that leaveScreen() will tear down.
        screen = Robolectric.buildActivity(ActivityAddressSelectionMap.class, reopened).setup();
        assertTrue(waitFor(3000, () -> "Ride finished".equals(text(screen.get(), R.id.tv_actionbar_title))));
    }

    @Test
    public void orderMovesOnByPollAndPush() throws Exception {
        // Long enough steps that a 10-second poll meets the car on its way
        server.setStepMillis(4000);
        ActivityAddressSelectionMap map = openMap();
        order(map);

        // Up to 25 seconds are allowed, covering the server steps and at least one polling round.
        assertTrue(waitFor(25000, () -> text(map, R.id.tv_v_asm_order_info_car).contains("KLA101")));
        assertEquals("Toyota Prius, White, KLA101", text(map, R.id.tv_v_asm_order_info_car));
        assertEquals("Jonas", text(map, R.id.tv_v_asm_order_info_carrier));

        assertTrue(waitFor(15000, () -> status() == 7));
        push(7);
        // The feedback view appears after the push for status 7, not from polling alone.
        assertTrue(waitFor(3000, map.findViewById(R.id.v_a_asm_vrff)::isShown));
        assertEquals("Ride finished", text(map, R.id.tv_actionbar_title));
        assertEquals("How was your ride?", text(map, R.id.tv_v_rff_feedback_title));
    }

    @Test
    public void cancelNeedsReason() throws Exception {
        ActivityAddressSelectionMap map = carOnItsWay();
        map.findViewById(R.id.tv_a_asm_notification_d_cancelable_buttons_cancel).performClick();
        View dialog = dialog(map, "CancelOrderDialog");
        EditText reason = dialog.findViewById(R.id.et_d_co_reason);

        // A three-letter reason is rejected: the field is cleared, the hint shows in red, and
        // nothing reaches the server.
        reason.setText("abc");
        dialog.findViewById(R.id.tv_d_co_yes).performClick();
        pass(1000);
        assertEquals("", reason.getText().toString());
        assertEquals(map.getString(R.string.d_co_reason_hint), reason.getHint().toString());
        assertEquals(ContextCompat.getColor(map, R.color.red), reason.getCurrentHintTextColor());
        assertTrue(server.cancellations().isEmpty());

        reason.setText("Driver is late");
        dialog.findViewById(R.id.tv_d_co_yes).performClick();
        // After a cancellation is accepted, the screen returns to ordering and shows the Order
        // button again.
        assertTrue(waitFor(3000, () -> map.findViewById(R.id.tv_v_asm_ob_confirm).isShown()));
        assertEquals("Driver is late", server.cancellations().get(0).get("reason").getAsString());
        assertEquals(8, status());
    }

    @Test
    public void messageReachesDriver() throws Exception {
        ActivityAddressSelectionMap map = carOnItsWay();
        map.findViewById(R.id.iv_v_asm_ob_msg).performClick();
        View dialog = dialog(map, "SendMsgDialog");
        EditText message = dialog.findViewById(R.id.et_d_sm_msg);

        // A one-letter message is rejected in the same way: the field is cleared, the hint turns
        // red, and nothing is sent.
        message.setText("a");
        dialog.findViewById(R.id.tv_d_sm_confirm).performClick();
        pass(1000);
        assertEquals("", message.getText().toString());
        assertEquals(ContextCompat.getColor(map, R.color.red), message.getCurrentHintTextColor());
        assertTrue(server.messages().isEmpty());

        message.setText("I am at the door");
        dialog.findViewById(R.id.tv_d_sm_confirm).performClick();
        assertTrue(waitFor(3000, () -> !server.messages().isEmpty()));
        assertEquals("I am at the door", server.messages().get(0).get("message").getAsString());
        // The message goes to the phone of the driver the server assigned.
        assertEquals("+37060000101", server.messages().get(0).get("driverPhone").getAsString());
    }

    @Test
    public void feedbackWithRatingReachesServer() throws Exception {
        ActivityAddressSelectionMap map = rideFinished();

        ((RatingBar) map.findViewById(R.id.rb_v_rff_feedback)).setRating(5f);
        ((EditText) map.findViewById(R.id.et_v_rff_comment)).setText("Fine ride");
        map.findViewById(R.id.b_v_rff_send).performClick();
        assertTrue(waitFor(3000, map.findViewById(R.id.tv_v_rff_thanks)::isShown));
        JsonObject feedback = server.feedback().get(0);
        // The star rating is sent doubled, so 5 stars become "10".
        assertEquals("10", feedback.get("rating").getAsString());
        assertEquals("Fine ride", feedback.get("comments").getAsString());
    }

    @Test
    public void feedbackOfThreeAndAHalfStarsAsksNoCause() throws Exception {
        ActivityAddressSelectionMap map = rideFinished();

        ((RatingBar) map.findViewById(R.id.rb_v_rff_feedback)).setRating(3.5f);
        // At 3.5 stars no cause section is shown, and the rating is sent as 3.5 × 2 = 7.
        assertTrue(!map.findViewById(R.id.ll_v_rff_cause).isShown());
        ((EditText) map.findViewById(R.id.et_v_rff_comment)).setText("A bit slow");
        map.findViewById(R.id.b_v_rff_send).performClick();
        assertTrue(waitFor(3000, map.findViewById(R.id.tv_v_rff_thanks)::isShown));
        assertEquals("7", server.feedback().get(0).get("rating").getAsString());
    }

    @Test
    public void scheduledTimeGoesWithOrder() throws Exception {
        ActivityAddressSelectionMap map = openMap();
        confirmRoute(map);
        map.findViewById(R.id.ll_f_rd_time).performClick();
        // The first item of the time menu opens the time slider.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        pass(300);
        // The slider opens on the earliest time allowed, 20 minutes ahead on a 5-minute step
        long opened = System.currentTimeMillis();
        Dialog slider = ShadowDialog.getLatestDialog();
        // The dialog's OK button is found by its label.
        clickButton(slider.getWindow().getDecorView(), map.getString(android.R.string.ok));
        pass(300);
        String shown = text(map, R.id.tv_f_rd_time);
        call(map);

        String reservation = server.orders().get(0).get("RezervationTime").getAsString();
        // Skips the first six characters and stops before '+', leaving the milliseconds that
        // parseLong reads.
        long reserved = Long.parseLong(reservation.substring(6, reservation.indexOf('+')));
        assertEquals("Time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(reserved), shown);
        // Earliest is 20 minutes ahead, rounded up to a 5-minute step. For example, opened at
        // 10:02:30 gives 10:25, which is 22.5 minutes ahead. The lower bound of 19 allows for time
        // passing between the two readings.
        assertTrue(reserved - opened >= 19 * 60000L && reserved - opened <= 25 * 60000L);
    }

    // ---- the screen as a rider uses it ----

    private ActivityAddressSelectionMap openMap() {
        enableMaps();
        signIn();
        loadReferenceData();
        // Both ends are given with coordinates, so the route needs no GPS fix.
        Intent intent = new Intent(app, ActivityAddressSelectionMap.class)
                .putExtra("ACTIVITY_REQUEST_ORDER_CREATE_DISTRICT_ID", 1)
                .putExtra("ACTIVITY_REQUEST_ORDER_CREATE_FROM", "Gedimino pr. 9")
                .putExtra("ACTIVITY_REQUEST_ORDER_CREATE_FROM_LATITUDE", 54.6868)
                .putExtra("ACTIVITY_REQUEST_ORDER_CREATE_FROM_LONGITUDE", 25.2810)
                .putExtra("ACTIVITY_REQUEST_ORDER_CREATE_TO", "Pilies g. 4")
                .putExtra("ACTIVITY_REQUEST_ORDER_CREATE_TO_LATITUDE", 54.6833)
                .putExtra("ACTIVITY_REQUEST_ORDER_CREATE_TO_LONGITUDE", 25.2894);
        screen = Robolectric.buildActivity(ActivityAddressSelectionMap.class, intent).setup();
        return screen.get();
    }

    /** Waits for the route on the map, then taps Order: the ride details with the price show. */
    private void confirmRoute(ActivityAddressSelectionMap map) throws InterruptedException {
        // Gives the route time to load before Order is tapped.
        pass(1500);
        map.findViewById(R.id.tv_v_asm_ob_confirm).performClick();
        // Done only when both the price and the Call button are shown.
        assertTrue(waitFor(5000, () -> map.findViewById(R.id.tv_f_rd_estimate_price) != null
                && text(map, R.id.tv_f_rd_estimate_price).contains("EUR") && map.findViewById(R.id.tv_v_asm_ob_call).isShown()));
    }

    /** Calls the taxi, going past the carriers advice, and waits for the calling state. */
    private void call(ActivityAddressSelectionMap map) throws InterruptedException {
        map.findViewById(R.id.tv_v_asm_ob_call).performClick();
        // "No" skips looking at the carriers and places the order at once.
        dialog(map, "CNVDialog").findViewById(R.id.tv_d_cnv_no).performClick();
        assertTrue(waitFor(5000, () -> !server.orders().isEmpty() && map.findViewById(R.id.sv_a_asm_calling).isShown()));
    }

    private void order(ActivityAddressSelectionMap map) throws InterruptedException {
        confirmRoute(map);
        call(map);
    }

    /** An order whose car is on its way, as its push tells the screen. */
    private ActivityAddressSelectionMap carOnItsWay() throws InterruptedException {
        // 3-second steps bring the car out quickly, and the wait below allows 10 seconds for
        // status 4.
        server.setStepMillis(3000);
        ActivityAddressSelectionMap map = openMap();
        order(map);
        assertTrue(waitFor(10000, () -> status() == 4));
        push(4);
        // The notification panel appears only after push(4).
        assertTrue(waitFor(3000, map.findViewById(R.id.sv_a_asm_notification)::isShown));
        return map;
    }

    private View dialog(ActivityAddressSelectionMap map, String tag) throws InterruptedException {
        // Gives the dialog fragment time to attach before it is looked up by tag. The decor view
        // lets the caller find the dialog's views by id.
        pass(200);
        return ((DialogFragment) map.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    private static void clickButton(View view, String label) {
        // Clicks every TextView in the tree whose text equals the label, without stopping at the
        // first match.
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickButton(((ViewGroup) view).getChildAt(i), label);
            }
        }
    }

    private static String text(ActivityAddressSelectionMap map, int id) {
        // A missing view fails with a NullPointerException rather than returning an empty string.
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    private int status() {
        // Always reads the first order on the server, so it assumes each test places one order.
        return server.orders().get(0).get("Status").getAsInt();
    }

    /** The server's push for the order's new status, handed to the app's messaging service. */
    /** Orders, lets the ride finish and returns the map screen once it shows the feedback form. */
    private ActivityAddressSelectionMap rideFinished() throws InterruptedException {
        ActivityAddressSelectionMap map = openMap();
        order(map);
        // Waits for status 7, then pushes it so the screen shows the feedback form.
        assertTrue(waitFor(5000, () -> status() == 7));
        push(7);
        assertTrue(waitFor(3000, map.findViewById(R.id.v_a_asm_vrff)::isShown));
        return map;
    }

    private void push(int status) {
        // Each status gets its own SmsID, for example "sms-7". The order id is the first order's
        // id on the server.
        Robolectric.setupService(VelsanixFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app")
                .addData("SmsID", "sms-" + status)
                .addData("OrderID", server.orders().get(0).get("ID").getAsString())
                .addData("OrderStatusID", String.valueOf(status))
                .addData("OrderNotification", "Order update. The order moved on")
                .build());
    }

}
