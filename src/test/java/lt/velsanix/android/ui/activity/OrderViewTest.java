/*
 * Drives one order from placement to cancellation through the order screen. The test signs in,
 * loads reference data and places an order, then waits until the server's record of it reaches
 * status 1. It then hands a push message for that order to the messaging service. It checks that
 * the resulting notification opens OrderView, and checks the status, pickup and message texts that
 * screen shows. Finally it cancels the order through the cancel dialog and checks the server's
 * record and the screen.
 */
package lt.velsanix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.messaging.RemoteMessage;


import lt.velsanix.android.R;
import lt.velsanix.android.StandInTest;
import lt.velsanix.android.service.VelsanixFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The one-order screen used where the map can't be: opened from an order's notification.
 */
public class OrderViewTest extends StandInTest {

    @Test
    public void opensFromNotificationAndCancels() throws Exception {
        server.setStepMillis(2000);
        signIn();
        loadReferenceData();
        String id = placeOrderStoredByHistory();

        // waitFor gives a boolean rather than throwing, so the assertion is what fails the test if
        // 5 s pass without the change.
        assertTrue(waitFor(5000, () -> server.orders().get(0).get("Status").getAsInt() == 1));
        Robolectric.setupService(VelsanixFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app")
                .addData("SmsID", "sms-1").addData("OrderID", id).addData("OrderStatusID", "1")
                .addData("OrderNotification", "Looking for a car. Your order was sent to the drivers").build());
        // The first notification posted to the notification manager's shadow is taken to be the
        // one this message produced.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The saved intent is the one wrapped inside the notification's PendingIntent, so the
        // screen below gets exactly the extras a tap would give.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OrderView.class.getName(), opened.getComponent().getClassName());

        ActivityController<OrderView> screen = Robolectric.buildActivity(OrderView.class, opened).setup();
        OrderView view = screen.get();
        assertEquals("Waiting for a car", text(view, R.id.tv_a_ov_status));
        assertEquals("From: Gedimino pr. 9", text(view, R.id.tv_a_ov_from));
        // The message arrives as one line, "Looking for a car. Your order was sent to the
        // drivers", and the screen is expected to break it after the first sentence.
        assertEquals("Looking for a car.\nYour order was sent to the drivers", text(view, R.id.tv_a_ov_message));

        view.findViewById(R.id.tv_a_ov_cancel).performClick();
        // The pause lets the dialog fragment added by the click appear under its tag before the
        // lookup below.
        pass(200);
        // The dialog's views live in its own window, not the activity's, so they are searched from
        // the dialog's decor view.
        View dialog = ((DialogFragment) view.getSupportFragmentManager().findFragmentByTag("CancelOrderDialog")).getDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.et_d_co_reason)).setText("Plans changed");
        dialog.findViewById(R.id.tv_d_co_yes).performClick();
        // The cancellation goes through the server, so the status text changes only after a delay.
        assertTrue(waitFor(3000, () -> "Cancelled".equals(text(view, R.id.tv_a_ov_status))));
        assertEquals("Plans changed", server.cancellations().get(0).get("reason").getAsString());
        // The server's own record moves to status 8, not just the screen.
        assertEquals(8, server.orders().get(0).get("Status").getAsInt());
        assertEquals(View.GONE, view.findViewById(R.id.tv_a_ov_cancel).getVisibility());
        screen.pause().stop().destroy();
    }

    private static String text(OrderView view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

}
