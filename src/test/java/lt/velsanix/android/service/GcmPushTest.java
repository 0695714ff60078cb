/*
 * Feeds GcmIntentService a push for an order that is saved locally and shown in OrderView. It then
 * polls until the stored status becomes Completed, the order summary holds the push message, and
 * the booking server has recorded an SMS acknowledgement carrying the push's SmsID.
 */
package lt.velsanix.android.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.gson.GsonBuilder;

import java.util.UUID;

import lt.velsanix.android.StandInTest;
import lt.velsanix.android.database.DatabaseHandler;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.ui.activity.OrderView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GcmPushTest extends StandInTest {

    @Test
    public void pushWithOrderStatusUpdatesTheStoredOrder() throws Exception {
        signIn();
        loadReferenceData();
        String orderId = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        // The dates are epoch millis written as strings, a form the deserializer reads as well as
        // dated text.
        EOrder order = new GsonBuilder().registerTypeAdapter(EOrder.class, new EOrder.Deserializer()).create().fromJson(
                "{\"ID\":\"" + orderId + "\",\"Status\":4,\"From\":\"Gedimino pr. 1\",\"FromLatitude\":\"54.6872\",\"FromLongitude\":\"25.2797\","
                + "\"DistrictID\":1,\"Passengers\":1,\"CreatedDate\":\"" + now + "\",\"StatusTimeStamp\":\"" + now + "\"}", EOrder.class);
        // The push can only update an order that is already stored locally.
        app.getDatabase().saveOrders(new EOrder[]{order});
        Robolectric.buildActivity(OrderView.class, new Intent(app, OrderView.class).putExtra("ACTIVITY_REQUEST_ORDER_VIEW_ID", orderId)).setup();

        Intent push = new Intent()
                .putExtra("OrderID", orderId)
                .putExtra("OrderStatusID", String.valueOf(EOrder.OrderStatus.Completed.ordinal()))
                .putExtra("OrderNotification", "Ride completed. Thank you")
                .putExtra("SmsID", "sms-1")
                .putExtra("Price", "12.50");
        // Calls onHandleIntent directly on a created service; the work it starts may finish later,
        // so the results are polled.
        Robolectric.buildService(GcmIntentService.class).create().get().onHandleIntent(push);
        // Up to 40 rounds of idle(50), each taking at least 50 ms, so about two seconds at least.
        for (int i = 0; i < 40 && storedStatus(orderId) != EOrder.OrderStatus.Completed; i++) {
            idle(50);
        }

        assertEquals(EOrder.OrderStatus.Completed, storedStatus(orderId));
        assertEquals("Ride completed. Thank you", new DatabaseHandler(app).getOrderSummary(app, orderId).getSummary());
        // The SMS acknowledgement reaches the server asynchronously, so it is polled separately.
        for (int i = 0; i < 40 && server.smsAcks().isEmpty(); i++) {
            idle(50);
        }
        assertEquals("sms-1", server.smsAcks().get(0).get("SmsID").getAsString());
    }

    private EOrder.OrderStatus storedStatus(String orderId) {
        return EOrder.fromCursor(app.getDatabase().queryOrder(orderId)).getStatus();
    }
}
