/*
 * Handles a broadcast that carries an order id and the stored phone and PIN. onReceive builds a
 * user from those extras and starts a background task. The task asks the API for the order's
 * current status, compares it with the copy in the local database and writes the new status back
 * when the two differ. Back on the main thread, a notification is posted only for an order with no
 * feedback rating whose status is Carrying or Completed. createOrderPendingIntent is also called
 * by the messaging service, which uses it to pick the screen a notification opens and to attach
 * the order extras.
 */
package lt.velsanix.android.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.UUID;

import lt.velsanix.android.VelsaNix;
import lt.velsanix.android.R;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.model.EUser;
import lt.velsanix.android.ui.activity.ActivityAddressSelectionMap;
import lt.velsanix.android.ui.activity.History;
import lt.velsanix.android.ui.activity.OrderView;

public class AlarmReceiver extends BroadcastReceiver
{

    /**
     * Set in onReceive before the task starts, then read by the task on a worker thread and by
     * showOrderNotification on the main thread.
     */
    private EUser user;
    private Context context;

    @Override
    public void onReceive(Context pContext, Intent intent) {
        try {
            context = pContext;
            String orderId = intent.getStringExtra("ACTIVITY_REQUEST_ORDER_VIEW_ID");
            String phoneNumber = intent.getStringExtra("USER_MAIN_PHONE");
            String pin = intent.getStringExtra("USER_MAIN_PIN");
            // Both the phone and the PIN extras must be present, or nothing starts; the order id
            // is not checked here. Any exception thrown while reading extras or starting the task
            // is caught, so the broadcast then ends with no effect.
            if ((phoneNumber!=null)&&(pin!=null))
            {
                user = new EUser(phoneNumber,pin);
                // The shared thread-pool executor runs this task in parallel instead of queuing it
                // behind other AsyncTasks on the default serial executor.
                new OrderUpdateTask(orderId).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }
        catch (Exception exc) {

        }
    }

    /**
     * Refreshes one order's status from the server into the local database off the main thread,
     * then passes the local order on to showOrderNotification.
     */
    private class OrderUpdateTask extends AsyncTask<Void, Void, EOrder> {

        private final String orderId;

        public OrderUpdateTask(String orderId) {
            this.orderId = orderId;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected EOrder doInBackground(Void... params) {
            try
            {
                EOrder.OrderStatus orderStatus = ApiWrapper.getOrderStatus(orderId,-1,user);
                EDatabase database = new EDatabase(context);
                EOrder order = EOrder.fromCursor(database.queryOrder(orderId));
                // The write happens only when both the server status and the stored order exist
                // and their statuses differ. The in-memory order is updated first, so the returned
                // object already carries the new status. disableUpdates is called on the database
                // before updateOrder.
                if ((orderStatus!=null)&&(order!=null)) {
                    if (order.getStatus() != orderStatus) {
                        order.updateStatus(orderStatus);
                        database.disableUpdates();
                        ContentValues cv = new ContentValues();
                        cv.put("Status", orderStatus.toString());
                        database.updateOrder(orderId, cv);
                    }
                }
                // The stored order is returned even when the server gave no status, so a
                // notification can still follow from the stored status. Any exception returns null
                // instead, which suppresses the notification.
                return order;
            }
            catch (Exception exc)
            {
               return null;
            }
        }

        @Override
        protected void onPostExecute(EOrder order) {
            // A ride already rated has nothing left to open the order for.
            if ((order!=null)&&(!order.hasFeedbackRating())) {
                showOrderNotification(orderId, order);
            }
        }

    }

    private void showOrderNotification(String orderId, EOrder order) {
        EOrder.OrderStatus orderStatus = order.getStatus();
        // Only Carrying and Completed produce a notification; every other status posts nothing.
        // Tapping the notification opens the screen with showFeedback true and the status ordinal,
        // and with no message.
        if ((orderStatus!=null)&&
            (orderStatus== EOrder.OrderStatus.Carrying || orderStatus== EOrder.OrderStatus.Completed)) {
            //Konstruojam notification'ą
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(getNotificationIcon())
                    .setContentTitle(context.getString(R.string.push_title))     //Title
                    .setContentText(context.getString(R.string.push_open)) //Message
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.push_open))) //Message
                    .setAutoCancel(true)
                    .setContentIntent(createOrderPendingIntent(context, orderId, true, null,orderStatus.ordinal()))
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id is the low 32 bits of the UUID's least-significant half. A later notification
            // for the same order therefore replaces this one, including one from the messaging
            // service, which uses the same formula. orderId must be a valid UUID string, or
            // fromString throws here.
            int id = (int) UUID.fromString(orderId).getLeastSignificantBits();
            nm.notify(id, builder.build());
        }
    }

    private int getNotificationIcon() {
        // API 21 and above use the white launcher drawable; older versions use the regular one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            return R.drawable.ic_launcher_white;
        }
        return R.drawable.ic_launcher;

    }

    /**
     * Picks the target screen. With no order id it is History. With an order id it is the
     * address-selection map when OpenGL ES 2 is supported and Play services report SUCCESS or
     * SERVICE_VERSION_UPDATE_REQUIRED, and OrderView otherwise. If the Play services check throws,
     * History stays the target. Example: order id present, OpenGL ES 2 supported, check returns
     * SERVICE_MISSING, so OrderView opens.
     */
    static PendingIntent createOrderPendingIntent(Context context, String orderId, boolean showFeedback, String message, int orderStatusID) {

        Class<?> activityClass = History.class;
        boolean isCreateOrderActivity = false;
        if (orderId!=null) {
            if (VelsaNix.isOpenGlEs2Supported(context)) {
                try {
                    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                    int checkResult = apiAvailability.isGooglePlayServicesAvailable(context);
                    if ((checkResult == ConnectionResult.SUCCESS) || (checkResult == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)) {
                        activityClass = ActivityAddressSelectionMap.class;
                        isCreateOrderActivity = true;
                    } else {
                        activityClass = OrderView.class;
                    }
                } catch (Exception exc) {
                }
            } else {
                activityClass = OrderView.class;
            }
        }

        Intent inViewIntent = new Intent(context, activityClass);
        if (isCreateOrderActivity) {
            // Only the map screen gets this extra, and it is always false here.
            inViewIntent.putExtra("EXTRA_IS_ORDER_CREATE_ACTIVITY", false);
        }
        // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target activity and delivers
        // the new intent to it, instead of stacking a second copy.
        inViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (orderId!=null) {
            inViewIntent.putExtra("ACTIVITY_REQUEST_ORDER_VIEW_ID", orderId);
        }
        inViewIntent.putExtra("ACTIVITY_REQUEST_ORDER_VIEW_SHOW_FEEDBACK", showFeedback);
        if (message!=null) {
            inViewIntent.putExtra("ACTIVITY_REQUEST_ORDER_VIEW_SHOW_MESSAGE", message);
        }
        // A negative id, such as the -1 the messaging service passes when no status arrived,
        // leaves this extra off.
        if (orderStatusID>=0) {
            inViewIntent.putExtra("ACTIVITY_REQUEST_ORDER_STATUSID", orderStatusID);
        }
        // Extras play no part in PendingIntent matching, so the request code is taken from the
        // order id. Each call for the same order cancels the previous PendingIntent, and the new
        // one carries the latest extras.
        int requestCode = (orderId != null) ? orderId.hashCode() : 0;
        return PendingIntent.getActivity(context, requestCode, inViewIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }


}
