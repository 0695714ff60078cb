/*
 * Tests the alarm end to end: sign in, load reference data, place orders that History stores, wait
 * until the booking server moves every order to status 7, then run AlarmReceiver and inspect the
 * notification it posts. setStepMillis(1000) paces the server's status steps, so the 8-second
 * waits leave room for them.
 */
package lt.velsanix.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import androidx.core.app.NotificationCompat;


import lt.velsanix.android.StandInTest;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.ui.activity.OrderView;

import org.junit.Test;

/**
 * The check an order's alarm runs half an hour after ordering.
 */
public class AlarmReceiverTest extends StandInTest {

    @Test
    public void notifiesForCompletedOrder() throws Exception {
        server.setStepMillis(1000);
        signIn();
        loadReferenceData();
        String id = placeOrderStoredByHistory();
        assertTrue(waitFor(8000, () -> server.orders().get(0).get("Status").getAsInt() == 7));

        Notification notification = fireOrderAlarm(id);
        assertEquals("Your taxi order", notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification opens OrderView on this order with feedback requested.
        assertEquals(OrderView.class.getName(), opens.getComponent().getClassName());
        assertEquals(id, opens.getStringExtra("ACTIVITY_REQUEST_ORDER_VIEW_ID"));
        assertTrue(opens.getBooleanExtra("ACTIVITY_REQUEST_ORDER_VIEW_SHOW_FEEDBACK", false));
        // The alarm also writes the order's new status to the local database.
        assertEquals(EOrder.OrderStatus.Completed, EOrder.fromCursor(app.getDatabase().queryOrder(id)).getStatus());
    }

    @Test
    public void anEarlierOrdersNotificationStillOpensThatOrder() throws Exception {
        server.setStepMillis(1000);
        signIn();
        loadReferenceData();
        String first = placeOrder();
        String second = placeOrderStoredByHistory();
        assertTrue(waitFor(8000, () -> server.orders().stream().allMatch(order -> order.get("Status").getAsInt() == 7)));

        Notification firstNotification = fireOrderAlarm(first);
        fireOrderAlarm(second);
        // Sending the first notification after the second is posted checks that the second does
        // not change where the first one opens.
        firstNotification.contentIntent.send();
        assertEquals(first, shadowOf(app).getNextStartedActivity().getStringExtra("ACTIVITY_REQUEST_ORDER_VIEW_ID"));
    }
}
