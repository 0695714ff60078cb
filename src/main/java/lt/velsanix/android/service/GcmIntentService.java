/*
 * Handles incoming push messages that arrive as intent extras. It acknowledges each message by id
 * in the background and stores a summary when an order reaches the Completed status. It then
 * rebroadcasts the order status, driver, car, fare and location fields inside the app under the
 * action EVENT_ORDER_STATUS_UPDATE, and shows a system notification. The id of the last message
 * shown is kept in the "eTaxi" preferences, so a message that arrives again with the same id is
 * broadcast without its text and is not notified again. Except for a null intent, each call ends
 * by releasing the wake lock of the WakefulBroadcastReceiver that started it.
 */
package lt.velsanix.android.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lt.velsanix.android.R;

import java.util.UUID;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.VelsaNix;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.database.DatabaseHandler;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.model.EUser;

/**
 * IntentService runs onHandleIntent on a single worker thread, one intent at a time, so the steps
 * inside may block without holding up the UI.
 */
public class GcmIntentService extends IntentService {
    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * On Lollipop (API 21) and later the white small icon is used; earlier versions get the
     * launcher icon.
     */
    private static int getNotificationIcon() {
        boolean whiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return whiteIcon ? lt.velsanix.android.R.drawable.ic_launcher_small_white : R.drawable.ic_launcher;
    }

    /**
     * Builds and posts a notification from a single message string and can be called from any
     * context. It returns without posting when context or msg is null, or when no notification
     * service is available. The text is split at the first '!', '.' or ':' into title and body, so
     * "Driver assigned. Arrives in 5 min" gives the title "Driver assigned" and the body "Arrives
     * in 5 min". When there is no such mark, the app name becomes the title.
     */
    public static void sendNotificationWithoutTitle(Context context, String msg, String orderId, String orderStatus) {
        if (context == null || msg == null) return;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null) return;

        String title = null;
        // The limit of 2 keeps any later marks inside the body and keeps an empty trailing part,
        // so "Done." yields the title "Done" and an empty body.
        String[] titleAndMsg = msg.split("[!.:]", 2);
        if (titleAndMsg.length > 1) {
            title = titleAndMsg[0].trim();
            msg = titleAndMsg[1].trim();
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(getNotificationIcon()).setDefaults(NotificationCompat.DEFAULT_VIBRATE).setAutoCancel(true).setLights(0xFF00FF00, 300, 100).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg);

        if (title != null) {
            mBuilder.setContentTitle(title);
            mBuilder.setTicker(title + ".\n" + msg);
        }
        else {
            mBuilder.setContentTitle(context.getString(lt.velsanix.android.R.string.app_name));
            mBuilder.setTicker(msg);
        }

        // Tapping opens the order through AlarmReceiver with the full text. A null status is
        // passed as -1, while a non-numeric one makes Integer.valueOf throw NumberFormatException
        // out of this method.
        PendingIntent contentIntent = AlarmReceiver.createOrderPendingIntent(context, orderId, false, title != null ? (title + ".\n" + msg) : msg, orderStatus == null ? -1 : Integer.valueOf(orderStatus));
        mBuilder.setContentIntent(contentIntent);

        // The id is the low 32 bits of the order UUID, so a newer message for the same order
        // replaces the earlier notification. A null orderId falls back to one fixed id shared by
        // all such messages. A non-null orderId must be in UUID form, or UUID.fromString throws
        // IllegalArgumentException.
        int mId = orderId == null ? 123123123 : (int) UUID.fromString(orderId).getLeastSignificantBits();
        if (BuildConfig.debug) Log.e("GcmIntentService", "sendNotificationWithoutTitle() mId=" + mId);
        mNotificationManager.notify(mId, mBuilder.build());
    }

    /**
     * Same as sendNotificationWithoutTitle, except that a missing title leaves the content title
     * unset instead of using the app name.
     */
    private void sendNotification(String title, String msg, String orderId, String orderStatus) {
        if (BuildConfig.debug)
            Log.e("GcmIntentService", "sendNotification() title=" + title + "; msg=" + msg + "; orderId=" + orderId + "; status=" + orderStatus);
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(getNotificationIcon()).setDefaults(NotificationCompat.DEFAULT_VIBRATE).setAutoCancel(true).setLights(0xFF00FF00, 300, 100).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg);

        if (title != null) {
            mBuilder.setContentTitle(title);
            mBuilder.setTicker(title + ".\n" + msg);
        }
        else {
            mBuilder.setTicker(msg);
        }

        // Same target and status rules as in sendNotificationWithoutTitle, with the title and body
        // joined by ".\n" when a title exists.
        PendingIntent contentIntent = AlarmReceiver.createOrderPendingIntent(this, orderId, false, title != null ? (title + ".\n" + msg) : msg, orderStatus == null ? -1 : Integer.valueOf(orderStatus));
        mBuilder.setContentIntent(contentIntent);

        int mId = orderId == null ? 123123123 : (int) UUID.fromString(orderId).getLeastSignificantBits();
        if (BuildConfig.debug) Log.e("GcmIntentService", "sendNotification() mId=" + mId);
        mNotificationManager.notify(mId, mBuilder.build());
    }

    /**
     * Reads the push extras once and runs the steps in a fixed order: acknowledgement,
     * completed-order summary, field collection, broadcast, notification, saving the message id,
     * and wake lock release. The id is saved only after both the broadcast and the notification,
     * so both compare against the previously stored id.
     */
    @Override
    @SuppressLint("CommitPrefEdits")
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        Bundle extras = intent.getExtras();
        // An intent with no extras has nothing to handle, but its wake lock must still be released
        // before returning.
        if (extras == null || extras.isEmpty()) {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        String orderNotification, orderId, orderStatusStr, orderPriceString, orderKmString, orderCurrencyString, orderRouteInCarryingString, orderDurationString, taxiCompanyId, taxiDriverName, kmPriceString, startPriceString, farePerMinuteString, estimateFareString, minimumFareString, taxiCarRegId, taxiCarColor, taxiCarMark, taxiCarModel, distanceFareString, durationFareString;

        // Every field starts null, so any key missing from the push is left out of the broadcast
        // below.
        orderNotification = orderId = orderStatusStr = orderPriceString = orderKmString = orderCurrencyString = orderRouteInCarryingString = orderDurationString = taxiCompanyId = taxiDriverName = kmPriceString = startPriceString = farePerMinuteString = estimateFareString = minimumFareString = taxiCarRegId = taxiCarColor = taxiCarMark = taxiCarModel = distanceFareString = durationFareString = null;

        // This is the same preference file the acknowledgement task reads the credentials from,
        // and it holds PREFS_LAST_MESSAGE_ID.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("eTaxi", Context.MODE_PRIVATE);

        final String smsId = extras.getString("SmsID");
        // Any message with an SmsID is acknowledged, even a repeat of the last one. The
        // acknowledgement runs on an AsyncTask using the stored phone and PIN as credentials, and
        // any failure is swallowed and printed only in debug builds.
        if (smsId != null) {
            new AsyncTask<Context, Void, Void>() {
                @Override
                protected Void doInBackground(Context... params) {
                    try {
                        SharedPreferences prefs = params[0].getSharedPreferences("eTaxi", Context.MODE_PRIVATE);
                        String username = prefs.getString("USER_MAIN_PHONE", null);
                        String password = prefs.getString("USER_MAIN_PIN", null);
                        EUser user = new EUser(username, password);
                        ApiWrapper.sendSmsAck(user, smsId);
                        ((VelsaNix) getApplication()).getDatabase().disableUpdates();
                    }
                    catch (Exception e) {
                        if (BuildConfig.debug) e.printStackTrace();
                    }
                    return null;
                }
            }.execute(GcmIntentService.this);
        }

        // Any of these three may be null; later steps check each one before using it.
        orderNotification = extras.getString("OrderNotification");
        orderId = extras.getString("OrderID");
        orderStatusStr = extras.getString("OrderStatusID");
        // Completed order info:
        if (extras.containsKey("Price")) orderPriceString = extras.getString("Price");
        if (extras.containsKey("Km")) orderKmString = extras.getString("Km");
        if (extras.containsKey("Currency")) orderCurrencyString = extras.getString("Currency");
        if (extras.containsKey("RouteInCarrying"))
            orderRouteInCarryingString = extras.getString("RouteInCarrying");
        if (extras.containsKey("Duration")) orderDurationString = extras.getString("Duration");

        // A summary is stored only when the order id, the text and the message id are all
        // non-empty and a status string is present.
        if (orderStatusStr != null && orderId != null && orderId.length() > 0 && orderNotification != null && orderNotification.length() > 0 && smsId != null && smsId.length() > 0) {
            EOrder.OrderStatus orderStatus = null;
            try {
                // The status string is used as an index into the OrderStatus values. A non-numeric
                // or out-of-range value is caught and leaves orderStatus null, so nothing is
                // stored.
                orderStatus = EOrder.OrderStatus.values()[Integer.valueOf(orderStatusStr)];
            }
            catch (Exception e) {
            }

            if (orderStatus != null && orderStatus.ordinal() == EOrder.OrderStatus.Completed.ordinal()) {
                new DatabaseHandler(getApplicationContext()).insertOrderSummary(getApplicationContext(), orderId, orderNotification, smsId, orderPriceString, orderKmString, orderCurrencyString, orderRouteInCarryingString, orderDurationString, null);
            }
        }

        // Driver, car and fare fields are read only for a message that names an order and a
        // status; otherwise they stay null and are not broadcast.
        Integer minutesToArrive = null;
        try {
            // MinutesToArrive is parsed first. A non-numeric value leaves only minutesToArrive
            // null; the driver and fare fields below are still read.
            if (orderId != null && orderId.length() > 0 && orderStatusStr != null) {
                if (extras.containsKey("MinutesToArrive")) {
                    try {
                        minutesToArrive = Integer.valueOf(extras.getString("MinutesToArrive"));
                    }
                    catch (NumberFormatException ignored) {
                    }
                }
                if (extras.containsKey("cID")) taxiCompanyId = extras.getString("cID");
                if (extras.containsKey("dFN")) taxiDriverName = extras.getString("dFN");
                if (extras.containsKey("kmP")) kmPriceString = extras.getString("kmP");
                if (extras.containsKey("crID")) taxiCarRegId = extras.getString("crID");
                if (extras.containsKey("crCl")) taxiCarColor = extras.getString("crCl");
                if (extras.containsKey("crMk")) taxiCarMark = extras.getString("crMk");
                if (extras.containsKey("crMd")) taxiCarModel = extras.getString("crMd");
                if (extras.containsKey("fs")) startPriceString = extras.getString("fs");
                if (extras.containsKey("f1m")) farePerMinuteString = extras.getString("f1m");
                if (extras.containsKey("ep")) estimateFareString = extras.getString("ep");
                if (extras.containsKey("mp")) minimumFareString = extras.getString("mp");
                if (extras.containsKey("disP")) distanceFareString = extras.getString("disP");
                if (extras.containsKey("durP")) durationFareString = extras.getString("durP");
            }
        }
        catch (Exception e) {
        }

        // Zero coordinates mean no position, and a speed of -1 means none was given.
        double lat = 0;
        double lng = 0;
        long lastLocationTimeStamp = 0;
        int speed = -1;
        // Both coordinate strings must be present. The four values are parsed in order and the
        // first failure skips the rest, so a missing "t" keeps the parsed coordinates with a
        // timestamp of 0 and a speed of -1.
        if (extras.getString("Latitude") != null && extras.getString("Longitude") != null) {
            try {
                lat = EOrder.parseDecimal(extras.getString("Latitude"));
                lng = EOrder.parseDecimal(extras.getString("Longitude"));
                lastLocationTimeStamp = Long.parseLong(extras.getString("t"));
                speed = Integer.parseInt(extras.getString("Speed"));
            }
            catch (Exception ignored) {
            }
        }

        // A local broadcast stays inside this app's process, and listeners match on the action
        // string.
        Intent mainActivityResultReceiver = new Intent("EVENT_ORDER_STATUS_UPDATE");
        mainActivityResultReceiver.putExtra("OrderID", orderId);
        mainActivityResultReceiver.putExtra("OrderStatusID", orderStatusStr);
        // The text counts as new when there is no message id, no stored id, or the two ids differ.
        // A repeat of the last id is broadcast without SmsID and OrderNotification.
        String prevSmsId = prefs.getString("PREFS_LAST_MESSAGE_ID", null);
        if ((smsId == null || prevSmsId == null || !prevSmsId.equals(smsId)) && orderNotification != null) {
            mainActivityResultReceiver.putExtra("SmsID", smsId);
            mainActivityResultReceiver.putExtra("OrderNotification", orderNotification);
        }

        // Coordinates are sent only when both are non-zero, so a position with either value
        // exactly 0 is left out together with its timestamp and speed.
        if (lat != 0 && lng != 0) {
            mainActivityResultReceiver.putExtra("Latitude", lat);
            mainActivityResultReceiver.putExtra("Longitude", lng);
            mainActivityResultReceiver.putExtra("LastLocationTimeStamp", lastLocationTimeStamp);
            if (speed >= 0) {
                mainActivityResultReceiver.putExtra("Speed", speed);
            }
        }
        // Driver and car fields are copied whenever they are non-null, even when empty, while the
        // price and fare fields below are copied only when non-empty.
        if (minutesToArrive != null) mainActivityResultReceiver.putExtra("MinutesToArrive", minutesToArrive);
        if (taxiCompanyId != null) mainActivityResultReceiver.putExtra("CompanyID", taxiCompanyId);
        if (taxiDriverName != null) mainActivityResultReceiver.putExtra("DriverName", taxiDriverName);
        if (kmPriceString != null) mainActivityResultReceiver.putExtra("KmPrice", kmPriceString);
        if (taxiCarRegId != null) mainActivityResultReceiver.putExtra("CarRegId", taxiCarRegId);
        if (taxiCarColor != null) mainActivityResultReceiver.putExtra("CarColor", taxiCarColor);
        if (taxiCarMark != null) mainActivityResultReceiver.putExtra("CarMark", taxiCarMark);
        if (taxiCarModel != null) mainActivityResultReceiver.putExtra("CarModel", taxiCarModel);
        if (orderPriceString != null && orderPriceString.length() > 0)
            mainActivityResultReceiver.putExtra("Price", orderPriceString);
        if (orderKmString != null && orderKmString.length() > 0)
            mainActivityResultReceiver.putExtra("Km", orderKmString);
        if (orderCurrencyString != null && orderCurrencyString.length() > 0)
            mainActivityResultReceiver.putExtra("Currency", orderCurrencyString);
        if (orderRouteInCarryingString != null && orderRouteInCarryingString.length() > 0)
            mainActivityResultReceiver.putExtra("RouteInCarrying", orderRouteInCarryingString);
        if (orderDurationString != null && orderDurationString.length() > 0)
            mainActivityResultReceiver.putExtra("Duration", orderDurationString);
        if (startPriceString != null && startPriceString.length() > 0)
            mainActivityResultReceiver.putExtra("StartPrice", startPriceString);
        if (farePerMinuteString != null && farePerMinuteString.length() > 0)
            mainActivityResultReceiver.putExtra("FarePerMinute", farePerMinuteString);
        if (estimateFareString != null && estimateFareString.length() > 0)
            mainActivityResultReceiver.putExtra("EstimateFare", estimateFareString);
        if (minimumFareString != null && minimumFareString.length() > 0)
            mainActivityResultReceiver.putExtra("MinimumFare", minimumFareString);
        if (distanceFareString != null && distanceFareString.length() > 0)
            mainActivityResultReceiver.putExtra("DistancePrice", distanceFareString);
        if (durationFareString != null && durationFareString.length() > 0)
            mainActivityResultReceiver.putExtra("DurationPrice", durationFareString);

        // sendBroadcast hands the intent to registered receivers asynchronously, and nothing here
        // waits for them.
        LocalBroadcastManager.getInstance(this).sendBroadcast(mainActivityResultReceiver);

        // This is the same new-message test as for the broadcast. The text is split at the first
        // '!', '.' or ':' as in sendNotificationWithoutTitle, and text without such a mark gets no
        // title. The id is then committed synchronously; a null id removes the stored key, so the
        // next message is treated as new.
        if ((smsId == null || prevSmsId == null || !prevSmsId.equals(smsId)) && orderNotification != null) {
            String[] titleAndMsg = orderNotification.split("[!.:]", 2);
            if (titleAndMsg.length > 1) {
                sendNotification(titleAndMsg[0].trim(), titleAndMsg[1].trim(), orderId, orderStatusStr);
            }
            else {
                sendNotification(null, orderNotification, orderId, orderStatusStr);
            }

            // Remember the last shown message so it is not notified twice:
            prefs.edit().putString("PREFS_LAST_MESSAGE_ID", smsId).commit();
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
