/*
 * Receives Firebase Cloud Messaging data messages about orders and turns each one into up to three
 * effects. The first is an acknowledgement of the message id, sent to the server in the
 * background. The second is a local EVENT_ORDER_STATUS_UPDATE broadcast carrying whichever order,
 * driver, car, fare and location fields were present. The third is a system notification, shown
 * only when the message id differs from the one last saved in shared preferences; the id is saved
 * after showing, so a repeated delivery is not shown twice. Completed orders with full data are
 * also stored as an order summary, and onNewToken re-registers the current user when Play services
 * are usable.
 */
package lt.velsanix.android.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.UUID;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.VelsaNix;
import lt.velsanix.android.R;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.database.DatabaseHandler;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.model.EUser;

public class VelsanixFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Holds the latest acknowledgement task. A new message with an SmsID cancels the previous task
     * with interruption before replacing it.
     */
    private AsyncTask<Context, Void, Void> pendingTask = null;

    private static int getNotificationIcon() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            return R.drawable.ic_launcher_white;
        }
        return R.drawable.ic_launcher;

    }
    /**
     * Posts a notification on the default push channel. Tapping it opens the screen chosen by
     * AlarmReceiver.createOrderPendingIntent, with showFeedback false and the title and message
     * joined as the message extra.
     */
    private void sendNotification(String title, String msg, String orderId_, String status_) {
        if (BuildConfig.debug) {
            StringBuilder sb = new StringBuilder();
            sb.append("sendNotification() title=").append(title).append("; msg=").append(msg).append("; orderId=")
                    .append(orderId_).append("; status=").append(status_);
        }
        NotificationManager mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // setDefaults(-1) is DEFAULT_ALL, which turns on the default sound, vibration and lights.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, getString(R.string.default_push_channel_id))
                        .setSmallIcon(getNotificationIcon())
                        .setDefaults(-1)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg);
        if (title!=null) {
            mBuilder.setContentTitle(title);
            mBuilder.setTicker(title+ ".\n" + msg);
        } else {
            mBuilder.setTicker(msg);
        }
        // status_ must be an integer string, or Integer.valueOf throws NumberFormatException out
        // of this method. With no status, -1 keeps the status extra off the intent.
        int status = -1;
        if (status_ != null) {
            status = Integer.valueOf(status_);
        }
        mBuilder.setContentIntent(AlarmReceiver.createOrderPendingIntent(this, orderId_, false, title != null ? title + ".\n" + msg : msg, status));
        // Uses the same id as AlarmReceiver for an order, so push and alarm notifications for one
        // order replace each other. Messages with no order id all share one fixed id and replace
        // one another.
        int mId = (orderId_==null)?123123123:(int) UUID.fromString(orderId_).getLeastSignificantBits();
        if (BuildConfig.debug) {
            StringBuilder sb = new StringBuilder();
            sb.append("sendNotification() mId=").append(mId);
        }
        Notification notification = null;
        if (mNotificationManager!=null) {
            // A channel is required from Android 8.0 on. Creating one that already exists on later
            // calls keeps the existing channel and only updates its name.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(getString(R.string.default_push_channel_id), getString(R.string.default_push_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
                mNotificationManager.createNotificationChannel(channel);
            }

            notification = mBuilder.build();
            mNotificationManager.notify(mId, notification);
        }
    }

    /**
     * Static variant for callers that only have a Context. It returns early on a null context,
     * message or notification manager, takes the title from the message itself, and falls back to
     * the app name when no title is found.
     */
    public static void sendNotificationWithoutTitle(Context context, String msg, String orderId_, String status_) {
        if ((context==null)||(msg==null)) return;
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager==null) return;

        String title = null;
        // Splits at the first '!', '.' or ':' into at most two parts. Example: "Driver arrived.
        // Car is waiting" gives the title "Driver arrived" and the body "Car is waiting". A
        // message with none of these characters stays whole. "Done." gives the title "Done" and an
        // empty body, because the limit of 2 keeps the trailing empty part.
        String[] strArray = msg.split("[!.:]", 2);
        if (strArray.length > 1) {
            title = strArray[0].trim();
            msg = strArray[1].trim();
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, context.getString(R.string.default_push_channel_id))
                        .setSmallIcon(getNotificationIcon())
                        .setDefaults(-1)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg);
        if (title!=null) {
            mBuilder.setContentTitle(title);
            mBuilder.setTicker(title+ ".\n" + msg);
        } else {
            mBuilder.setContentTitle(context.getString(R.string.app_name));
            mBuilder.setTicker(msg);
        }
        // Same status rule as in sendNotification: a non-numeric status_ throws, and a missing one
        // becomes -1.
        int status = -1;
        if (status_ != null) {
            status = Integer.valueOf(status_);
        }
        mBuilder.setContentIntent(AlarmReceiver.createOrderPendingIntent(context, orderId_, false, title != null ? title + ".\n" + msg : msg, status));
        // Uses the same id rule as sendNotification, so both methods replace each other's
        // notification for the same order.
        int mId = (orderId_==null)?123123123:(int) UUID.fromString(orderId_).getLeastSignificantBits();
        if (BuildConfig.debug) {
            StringBuilder sb = new StringBuilder();
            sb.append("sendNotificationWithoutTitle() mId=").append(mId);
        }
        Notification notification = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(context.getString(R.string.default_push_channel_id), context.getString(R.string.default_push_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
        }
        notification = mBuilder.build();
        mNotificationManager.notify(mId, notification);
    }
    @SuppressLint({"WrongThread", "StaticFieldLeak"})
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        // A message with an empty data map has no effect at all.
        if (!data.isEmpty()) {
            // Used further down to read the id of the last shown message, and written after a
            // notification is shown.
            SharedPreferences settings = getApplicationContext().getSharedPreferences("eTaxi", 0);
            final String smsId = data.get("SmsID");
            // The acknowledgement is sent for every message that has an SmsID, whether or not a
            // notification follows.
            if (smsId!=null) {
                if (pendingTask!=null) {
                    pendingTask.cancel(true);
                }
                // Reads the stored phone and PIN on a worker thread, sends the acknowledgement,
                // then calls disableUpdates on the application's database. Failures are printed
                // only in debug builds.
                pendingTask = new AsyncTask<Context, Void, Void>() {

                    @Override
                    protected Void doInBackground(Context... params) {
                        try {
                            SharedPreferences settings = params[0].getSharedPreferences("eTaxi", 0);
                            String userName = settings.getString("USER_MAIN_PHONE", null);
                            String userPass = settings.getString("USER_MAIN_PIN", null);
                            EUser user = new EUser(userName, userPass);
                            ApiWrapper.sendSmsAck(user, smsId);
                            // This cast requires the application class to be VelsaNix.
                            VelsaNix velsaNix = (VelsaNix) getApplication();
                            velsaNix.getDatabase().disableUpdates();
                        } catch (Exception exc) {
                            if (BuildConfig.debug) {
                                exc.printStackTrace();
                            }
                        }
                        return null;
                    }
                };
                pendingTask.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, getApplicationContext());
            }
            String message = data.get("OrderNotification");
            final String orderId_ = data.get("OrderID");
            final String status_ = data.get("OrderStatusID");
            String price = data.containsKey("Price")?data.get("Price"):null;
            String km = data.containsKey("Km")?data.get("Km"):null;
            String currency = data.containsKey("Currency")?data.get("Currency"):null;
            String routeInCarrying = data.containsKey("RouteInCarrying")?data.get("RouteInCarrying"):null;
            String duration = data.containsKey("Duration")?data.get("Duration"):null;
            // Zero coordinates mean no location; they get real values only when parsed below.
            double latitude_ = 0, longitude_ = 0;
            long lastLocationTimeStamp = 0;
            int speed = -1;
            // A summary is stored only when the order id, message and SmsID are non-empty, the
            // status is non-null, and its number indexes the Completed constant of OrderStatus. A
            // non-numeric or out-of-range status leaves status null, so nothing is stored.
            if ((status_!=null)&&(orderId_!=null)&&(orderId_.length() > 0)&&(message != null)&&(message.length() > 0)&&
                    (smsId!=null)&&(smsId.length() > 0)) {
                EOrder.OrderStatus status = null;
                try {

                    status = EOrder.OrderStatus.values()[Integer.valueOf(status_)];
                } catch (Exception exc) {

                }
                if (status != null) {
                    if (status.ordinal() == EOrder.OrderStatus.Completed.ordinal()) {

                        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
                        db.insertOrderSummary(getApplicationContext(),orderId_, message, smsId, price,km,currency,routeInCarrying,duration,null);

                    }
                }
            }
            Integer minutesToArrive_ = null;
            String companyId = null;
            String driverName = null;
            String priceKmString = null;
            String carRegId = null;
            String carColor = null;
            String carMark = null;
            String carModel = null;
            String startFare = null;
            String farePerMinute = null;
            String estimateFare = null;
            String minimumFare = null;
            String distancePrice = null;
            String durationPrice = null;
            // A non-integer MinutesToArrive leaves only that value null; the fields after it are
            // still read.
            try {
                // These fields are read only when an order id and status are present; otherwise
                // they stay null and are left off the broadcast.
                if ((orderId_ != null) && (orderId_.length() > 0) && (status_ != null)) {
                    String minutesToArriveString = data.containsKey("MinutesToArrive")?data.get("MinutesToArrive"):null;
                    try {
                        minutesToArrive_ = (minutesToArriveString != null)?Integer.valueOf(minutesToArriveString):null;
                    } catch (NumberFormatException ignored) {
                    }
                    companyId = data.containsKey("cID")?data.get("cID"):null;
                    driverName = data.containsKey("dFN")?data.get("dFN"):null;
                    priceKmString = data.containsKey("kmP")?data.get("kmP"):null;
                    carRegId = data.containsKey("crID")?data.get("crID"):null;
                    carColor = data.containsKey("crCl")?data.get("crCl"):null;
                    carMark = data.containsKey("crMk")?data.get("crMk"):null;
                    carModel = data.containsKey("crMd")?data.get("crMd"):null;
                    startFare = data.containsKey("fs")?data.get("fs"):null;
                    farePerMinute = data.containsKey("f1m")?data.get("f1m"):null;
                    estimateFare = data.containsKey("ep")?data.get("ep"):null;
                    minimumFare = data.containsKey("mp")?data.get("mp"):null;
                    distancePrice = data.containsKey("disP")?data.get("disP"):null;
                    durationPrice = data.containsKey("durP")?data.get("durP"):null;
                }
            } catch (Exception exc) {

            }

            String latitude = data.get("Latitude");
            String longitude = data.get("Longitude");
            // Both coordinates must be present before any parsing. Parsing stops at the first
            // failure, so a missing or bad t keeps the parsed coordinates but leaves the timestamp
            // 0 and the speed -1. A bad Speed keeps the timestamp but leaves the speed -1.
            if ((latitude!=null) && (longitude!=null)) {
                try {
                    latitude_ = EOrder.parseDecimal(data.get("Latitude"));
                    longitude_ = EOrder.parseDecimal(data.get("Longitude"));
                    lastLocationTimeStamp = Long.parseLong(data.get("t"));
                    speed = Integer.parseInt(data.get("Speed"));
                }
                catch (Exception exc) { }

            }
            Integer direction_ = null;
            if (data.containsKey("Direction")) {
                try {
                    direction_ = Integer.parseInt(data.get("Direction"));
                } catch (Exception exc) {

                }
            }
            // The broadcast goes out for every non-empty data map, even when the order id or
            // status is null.
            Intent intent = new Intent("EVENT_ORDER_STATUS_UPDATE");
            intent.putExtra("OrderID", orderId_);
            intent.putExtra("OrderStatusID", status_);
            // Send last message status via the local intent
            String lastMessageId_ = settings.getString("PREFS_LAST_MESSAGE_ID", null);
            // SmsID and the message are attached only for a message id not seen last time.
            // Receivers of a repeated delivery then get the location and order fields without the
            // text.
            if ((lastMessageId_==null)||(!lastMessageId_.equals(smsId))) {
                if (message!=null) {
                    intent.putExtra("SmsID", smsId);
                    intent.putExtra("OrderNotification", message);
                }
            }
            // Location extras are sent only when both coordinates are nonzero, so a point at
            // exactly 0 latitude or 0 longitude counts as absent. Direction is added here even
            // when it is null.
            if ((latitude_ != 0) && (longitude_ != 0)) {
                intent.putExtra("Latitude", latitude_);
                intent.putExtra("Longitude", longitude_);
                intent.putExtra("LastLocationTimeStamp", lastLocationTimeStamp);
                if (speed>=0) {
                    intent.putExtra("Speed", speed);
                }
                intent.putExtra("Direction", direction_);
            }

            // Driver and car strings need only be non-null. Price, distance, route, duration and
            // fare strings must also be non-empty to be forwarded.
            if (minutesToArrive_ != null) {
                intent.putExtra("MinutesToArrive", minutesToArrive_);
            }
            if (companyId != null) {
                intent.putExtra("CompanyID", companyId);
            }
            if (driverName != null) {
                intent.putExtra("DriverName", driverName);
            }
            if (priceKmString != null) {
                intent.putExtra("KmPrice", priceKmString);
            }
            if (carRegId != null) {
                intent.putExtra("CarRegId", carRegId);
            }
            if (carColor != null) {
                intent.putExtra("CarColor", carColor);
            }
            if (carMark != null) {
                intent.putExtra("CarMark", carMark);
            }
            if (carModel != null) {
                intent.putExtra("CarModel", carModel);
            }
            if ((price != null)&&(price.length()>0)) {
                intent.putExtra("Price", price);
            }
            if ((km != null)&&(km.length()>0)) {
                intent.putExtra("Km", km);
            }
            if ((currency != null)&&(currency.length()>0)) {
                intent.putExtra("Currency", currency);
            }
            if ((routeInCarrying != null)&&(routeInCarrying.length()>0)) {
                intent.putExtra("RouteInCarrying", routeInCarrying);
            }
            if ((duration != null)&&(duration.length()>0)) {
                intent.putExtra("Duration", duration);
            }
            if ((startFare != null)&&(startFare.length()>0)) {
                intent.putExtra("StartPrice", startFare);
            }
            if ((farePerMinute != null)&&(farePerMinute.length()>0)) {
                intent.putExtra("FarePerMinute", farePerMinute);
            }
            if ((estimateFare != null)&&(estimateFare.length()>0)) {
                intent.putExtra("EstimateFare", estimateFare);
            }
            if ((minimumFare != null)&&(minimumFare.length()>0)) {
                intent.putExtra("MinimumFare", minimumFare);
            }
            if ((distancePrice != null)&&(distancePrice.length()>0)) {
                intent.putExtra("DistancePrice", distancePrice);
            }
            if ((durationPrice != null)&&(durationPrice.length()>0)) {
                intent.putExtra("DurationPrice", durationPrice);
            }
            // LocalBroadcastManager delivers only to receivers inside this app's process that are
            // registered for EVENT_ORDER_STATUS_UPDATE.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            // The notification comes after the broadcast, and the id is saved only when a message
            // was shown. A message without an SmsID is shown every time, since the saved id is
            // then cleared and a saved id never equals null.
            if ((lastMessageId_==null)||(!lastMessageId_.equals(smsId))) {
                if (message != null) {
                    String title = null;
                    // The title and body are split with the same rule as in
                    // sendNotificationWithoutTitle.
                    String[] strArray = message.split("[!.:]", 2);
                    if (strArray.length > 1) {
                        title = strArray[0].trim();
                        message = strArray[1].trim();

                        // The body passed on has the title removed, while the broadcast carried
                        // the full text.
                        sendNotification(title, message, orderId_, status_);
                    } else {
                        sendNotification(null, message, orderId_, status_);
                    }
                    // Remember the last shown message id
                    settings.edit().putString("PREFS_LAST_MESSAGE_ID", smsId).apply();
                }
            }
        }

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        VelsaNix velsanix = VelsaNix.getInstance();
        EUser user = velsanix.getCurrentUser();
        if (user!=null) {
            try {
                GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                final int errorCode = apiAvailability.isGooglePlayServicesAvailable(getApplicationContext());
                if (errorCode == ConnectionResult.SUCCESS || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                    final Gcm gcmUtils = new Gcm();
                    gcmUtils.initialize(getApplicationContext(), user);
                }
            }
            catch (Exception exc) {

            }
        }
    }
}
