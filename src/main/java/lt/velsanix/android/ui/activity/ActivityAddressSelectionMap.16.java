package lt.velsanix.android.ui.activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tyczj.mapnavigator.Navigator;
import java.util.Calendar;
import java.util.TimeZone;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.api.ApiResponse;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.model.EPaymentMethod;
import lt.velsanix.android.service.AlarmReceiver;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.CreateOrderTask;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.ICancelOrderTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IConfirmSelectedLocationTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.ICreateOrderTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IEstimateRideTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IMapSettledTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IOrderUpdateTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IRefreshLocationTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IUpdateAddressFromLocationTaskClient;
import lt.velsanix.android.ui.dialogs.CancelOrderDialog;
import lt.velsanix.android.ui.dialogs.DispatchChangeDialog;
import lt.velsanix.android.ui.dialogs.PostFeedbackDialog;
import lt.velsanix.android.ui.dialogs.SendMsgDialog;
import lt.velsanix.android.ui.fragments.NavigationDrawerFragment;
import lt.velsanix.android.ui.fragments.RideDetailsFragment;
import lt.velsanix.android.ui.widget.CallingProgressView;
import lt.velsanix.android.ui.widget.appversioncheck.IViewAppVersionCheck;
import lt.velsanix.android.ui.widget.custom.CustomEditText;
import lt.velsanix.android.ui.widget.viewridefinishedfeedback.IViewRideFinishedFeedback;
import lt.velsanix.android.util.geo.Geo;
import lt.velsanix.android.util.markeranimation.SingleMarkerAnimation;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ActivityAddressSelectionMap extends EActivity implements View.OnClickListener, TextView.OnEditorActionListener,
        OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener,
        NavigationDrawerFragment.NavigationDrawerListener,
        DrawerLayout.DrawerListener, View.OnFocusChangeListener, CustomEditText.CustomEditTextListener,
        IUpdateAddressFromLocationTaskClient, IRefreshLocationTaskClient, IConfirmSelectedLocationTaskClient,
        SingleMarkerAnimation.SingleMarkerAnimationClient, IMapSettledTaskClient,
        RideDetailsFragment.IRideDetailsFragmentClient, DispatchChangeDialog.DispatchChangeDialogClient,
        Navigator.OnPathSetListener, ICreateOrderTaskClient, IOrderUpdateTaskClient,
        CallingProgressView.CallingProgressViewClient, PostFeedbackDialog.PostFeedbackDialogClient,
        ICancelOrderTaskClient, CancelOrderDialog.CancelOrderDialogClient, SendMsgDialog.SendMsgDialogClient,
        IViewRideFinishedFeedback, IViewAppVersionCheck, IEstimateRideTaskClient {

    private FrameLayout mapContainer;

    private TextView actionBarTitleText;
    private TextView drawerTitleText;
    private TextView statusText;

    private GoogleMap googleMap;
    private ImageView centerMarkerImage;

    private ProgressBar progressBar;

    private LinearLayout bottomLayout;
    private LinearLayout bottomLayoutContentReadyToCall;
    private TextView bottomHintText;

    private RelativeLayout addressLayout2;

    private View overlayView;

    private LinearLayout actionButtonsLayout;

    private ImageView backButtonIcon2;

    private LinearLayout addressContainer;

    private Long orderId = null;

    private SingleMarkerAnimation markerAnimation2;

    private CallingProgressView callingProgress;

    private float mapZoom = 0.0F;

    private LinearLayout gpsEnabledDivider;

    private boolean districtChanged = false;

    private boolean locationProvidersEnabled = true;

    private boolean isLocationFollowing = false;
    private EOrder currentOrder = null;

    private EDistrict currentDistrict = null;
    private TextView addressLabel;
    private RelativeLayout actionBarLoadingLayout;

    private int districtId = 0;

    private String orderId2 = null;

    private TextView hintText;

    private Location lastLocation = null;
    private Geo.GeoLocation fromLocation = null;

    private Geo.GeoLocation currentLocation = null;

    private Geo.GeoLocation toLocation = null;

    private String messageTitle = null;
    private String destinationAddress = null;
    private String driverInfo = null;

    private String driverPhone = null;
    private RelativeLayout mapOverlayLayout2;

    private CreateOrderTask createOrderTask = null;

    private String paymentMethodId = null;
    private String paymentMethodType = null;

    private String orderNotes = null;
    private long createdAt = 0L;
    private boolean isExpressOrder = false;
    private boolean allowAutoLocation = true;


    private ArrivingCountDownTimer arrivingTimer = null;
    private int markerAnimationCount = 0;
    private int activityResult = -1;
    private boolean isFirstLaunch = true;

    /**
     * Handles the create-order reply. Every failure path dismisses the progress dialog and deletes
     * the directions stored under "current". The 201 path turns the reply into a saved EOrder. If
     * the activity is finishing, nothing is done except clearing createOrderTask.
     */
    @Override
    public void onCreateOrderTaskPostExecute2(ApiResponse result) {
        logDebug("onCreateOrderTaskPostExecute()");

        if (!isFinishing()) {
            if (result == null) {
                // Each UI call is wrapped on its own so that a failing dialog cannot stop the
                // cleanup that follows.
                try { dismissPleaseWait(); } catch (Exception ex) { }
                try { showLoadErrorDialog(); } catch (Exception ex) { }
                // Directions are kept under "current" until an order id exists, so a failed order
                // must remove them.
                getVelsaNix().getDataManager().deleteOrderDirections2("current");
            } else if (result.getStatusCode() == 401) { // NOT AUTHORIZED
                try { dismissPleaseWait(); } catch (Exception ex) { }
                getVelsaNix().getDataManager().deleteOrderDirections2("current");
                handleAuth(false);
            } else if (result.getStatusCode() == 400) {
                try { dismissPleaseWait(); } catch (Exception ex) { }
                getVelsaNix().getDataManager().deleteOrderDirections2("current");
                String errorMessage = null;
                boolean hasErrorMessage = false;

                try {
                    String responseBody = result.getBody();
                    // Expects a JSON object with a "Message" field. Any parse failure, missing
                    // field or non-object body leaves hasErrorMessage false.
                    errorMessage = ((JSONObject) new JSONTokener(responseBody).nextValue()).getString("Message");
                    hasErrorMessage = true;
                } catch (Exception ex) {
                }
                try {
                    if (hasErrorMessage) {
                        // An empty server message falls back to the generic create-order text.
                        showErrorDialog(null, (errorMessage != null && errorMessage.length() > 0) ? errorMessage : getString(R.string.api_unable_to_create_order));
                    } else {
                        // Unreadable error body: show the generic error
                        showErrorDialog(null, null);
                    }
                } catch (Exception ex) {
                }
            } else if (result.getStatusCode() == 201) {
                // Cleared before parsing so that values from an earlier order cannot carry over
                // when a field is missing.
                messageTitle = null;
                destinationAddress = null;
                driverInfo = null;
                driverPhone = null;

                JSONObject jsonOrder = null;

                try {
                    String order = result.getBody();
                    jsonOrder = new JSONObject(order);
                } catch (Exception ex) {
                    // Do nothing
                }
                Integer secondsToAccept = null;
                // A missing IsApproved counts as not approved, so payment approval starts whenever
                // all payment URLs are present.
                Boolean isApproved = false;
                String approvalUrl = null;
                String successUrl = null;
                String cancelUrl = null;
                String errorUrl = null;

                boolean hasPostedOrderResult = false;

                if (jsonOrder != null) {
                    if (jsonOrder.has("OrderID")) {
                        try {
                            // Strips one leading and one trailing double quote if present, so an
                            // OrderID of "\"123\"" is stored as 123.
                            orderId2 = jsonOrder.getString("OrderID").replaceAll("^\"|\"$", "");
                            hasPostedOrderResult = true;
                        } catch (Exception ex) {
                        }
                    }

                    if (jsonOrder.has("MessageTitle")) {
                        try {
                            messageTitle = jsonOrder.getString("MessageTitle").trim();
                        } catch (Exception ex) {
                        }
                    }
                    if (jsonOrder.has("MessageContent")) {
                        try {
                            destinationAddress = jsonOrder.getString("MessageContent").trim();
                        } catch (Exception ex) {
                        }
                    }
                    if (jsonOrder.has("ImageUrl")) {
                        try {
                            // The ImageUrl value is kept in driverPhone, and ImageTitle below is
                            // kept in driverInfo.
                            driverPhone = jsonOrder.getString("ImageUrl").trim();
                        } catch (Exception ex) {
                        }
                    }
                    if (jsonOrder.has("ImageTitle")) {
                        try {
                            driverInfo = jsonOrder.getString("ImageTitle").trim();
                        } catch (Exception ex) {
                        }
                    }
                    if (jsonOrder.has("SecondsToAccept")) {
                        try {
                            secondsToAccept = jsonOrder.getInt("SecondsToAccept");
                        } catch (Exception ex) {
                        }
                    }

                    if (jsonOrder.has("ApprovalUrl")) {
                        try {
                            approvalUrl = jsonOrder.getString("ApprovalUrl");
                        } catch (Exception ex) {
                        }
                    }
                    if (jsonOrder.has("SuccessUrl")) {
                        try {
                            successUrl = jsonOrder.getString("SuccessUrl");
                        } catch (Exception ex) {
                        }
                    }
                    if (jsonOrder.has("CancelUrl")) {
                        try {
                            cancelUrl = jsonOrder.getString("CancelUrl");
                        } catch (Exception ex) {
                        }
                    }
                    if (jsonOrder.has("ErrorUrl")) {
                        try {
                            errorUrl = jsonOrder.getString("ErrorUrl");
                        } catch (Exception ex) {
                        }
                    }
                    if (jsonOrder.has("IsApproved")) {
                        try {
                            isApproved = jsonOrder.getBoolean("IsApproved");
                        } catch (Exception ex) {
                        }
                    }
                }

                // Without an OrderID nothing is saved, no alarm is set and no events are logged.
                // Returning here skips the final clearing of createOrderTask, so it is cleared
                // before returning.
                if (!hasPostedOrderResult) {
                    try { dismissPleaseWait(); } catch (Exception ex) { }
                    getVelsaNix().getDataManager().deleteOrderDirections2("current");
                    try { showErrorDialog(null, null); } catch (Exception ex) { }
                    createOrderTask = null;
                    return;
                }


                Long hasBeenAcceptedBy = null;

                if (secondsToAccept != null && secondsToAccept > 0) {
                    // The accept deadline is an absolute wall-clock time in milliseconds. For
                    // example, 90 seconds gives now + 90000. A missing, zero or negative value
                    // leaves the deadline null.
                    hasBeenAcceptedBy = System.currentTimeMillis() + (secondsToAccept * 1000);
                }

                EPaymentMethod paymentMethod = null;
                try {
                    // If the lookup fails, the order is still saved, only without a payment method
                    // title.
                    paymentMethod = EDatabase.findPaymentMethod(paymentMethodId, paymentMethodType);
                }
                catch (Exception e) {

                }

                // getTime() returns epoch milliseconds, so the UTC calendar does not change this
                // value. It equals the current instant.
                final Calendar calendar1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                long today = calendar1.getTime().getTime();

                // Pickup coordinates come from fromLocation, then from lastLocation, and are empty
                // strings if neither exists. Destination coordinates are empty strings when no
                // destination is chosen. The byte is 5 for an express order and 0 otherwise.
                currentOrder = new EOrder(
                        orderId2,
                        EOrder.OrderStatus.New,
                        addressLabel.getText().toString().trim(),
                        (fromLocation != null) ? String.valueOf(fromLocation.latitude) : (lastLocation == null) ? "" : String.valueOf(lastLocation.getLatitude()),
                        (fromLocation != null) ? String.valueOf(fromLocation.longitude) : (lastLocation == null) ? "" : String.valueOf(lastLocation.getLongitude()),
                        bottomHintText.getText().toString().trim(),
                        (toLocation != null) ? String.valueOf(toLocation.latitude) : "",
                        (toLocation != null) ? String.valueOf(toLocation.longitude) : "",
                        districtId,
                        (byte) (isExpressOrder ? 5 : 0),
                        today,
                        0L,
                        0L,
                        createdAt,
                        orderNotes,
                        null, null, 0, null, null, null, null,
                        hasBeenAcceptedBy,
                        paymentMethodId,
                        paymentMethodType,
                        (paymentMethod != null) ? paymentMethod.getTitleObject() : null,
                        null, null, null, null, null, null, null, null, null, null, null,
                        null, null, null, null, null, null, null, null, null, null,
                        approvalUrl,
                        successUrl,
                        cancelUrl,
                        errorUrl,
                        isApproved,
                        null, null
                );

                // rename current directions
                getVelsaNix().getDataManager().renameCurrentOrderDirections(orderId2);
                // Saved after the rename, so the stored order and its directions share orderId2.
                getVelsaNix().getDataManager().saveOrders(new EOrder[]{currentOrder});

                getVelsaNix().getDataManager().disableUpdates();
                try {
                    // do not create alarm for our warning if order is reserved
                    if (currentOrder.getDateReserved() <= 0L) {
                        // Alarm 30 minutes after the order is created
                        final Calendar timeReserved = Calendar.getInstance();
                        // The alarm fires 30 minutes after this moment, not after any server time.
                        timeReserved.add(Calendar.MINUTE, 30);

                        Intent intent = new Intent(this, AlarmReceiver.class);
                        intent.putExtra("ACTIVITY_REQUEST_ORDER_VIEW_ID", orderId2);
                        intent.putExtra("USER_MAIN_PIN", getVelsaNix().getUser().getPin());
                        intent.putExtra("USER_MAIN_PHONE", getVelsaNix().getUser().getPhone());
                        // Request code 0 and FLAG_CANCEL_CURRENT make this PendingIntent match any
                        // earlier one from this receiver, because extras are not part of matching.
                        // A new order's alarm therefore cancels and replaces the alarm of a
                        // previous order that has not fired yet.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                        // RTC_WAKEUP wakes the device at that wall-clock time. On newer platforms
                        // set() is inexact, so the broadcast may arrive somewhat later.
                        alarmManager.set(AlarmManager.RTC_WAKEUP, timeReserved.getTimeInMillis(), pendingIntent);
                    }
                } catch (Exception e) {
                    // Do nothing
                }


                /*
                 * Event: order_created
                 * Parameters:
                 * 	'label': district name
                 */
                try {
                    // Analytics failures are swallowed so the order flow always continues.
                    EDistrict district = EDatabase.getDistrict(districtId);
                    Bundle bundle = new Bundle();
                    bundle.putString("category", "ui_action");
                    bundle.putString("action", "order_created");
                    bundle.putString("label", (district != null) ? district.getName() : "");
                    getVelsaNix().getAnalytics().logEvent("Event", bundle);
                } catch (Exception e) {
                    // Do nothing
                    if (BuildConfig.debug) {
                        e.printStackTrace();
                    }
                }

                try {
                    EDistrict district = EDatabase.getDistrict(districtId);
                    AppEventsLogger logger = AppEventsLogger.newLogger(this);
                    Bundle params = new Bundle();
                    // Unlike the event above, an unknown district sends null here rather than an
                    // empty string.
                    params.putString("fb_content_type", (district != null) ? district.getName() : null);
                    logger.logEvent("fb_mobile_purchase", params);
                } catch (Exception e) {
                    // Do nothing
                    if (BuildConfig.debug) {
                        e.printStackTrace();
                    }
                }

                if (BuildConfig.debug){

                }

                // Checked again so that no approval screen or state change starts once the
                // activity is closing.
                if (!isFinishing() ) {

                    logDebug("onCreateOrderTaskPostExecute() order status=" + currentOrder.getStatus().ordinal() + "; doAllPaymentUrlsExist=" + currentOrder.hasAllUrls() + "; isApproved=" + currentOrder.isApproved());

                    // Payment approval starts only for a new order that has all four payment URLs
                    // and is not yet approved. Request code 1356 must match the case in
                    // onActivityResult, which only records the result code.
                    if (currentOrder.getStatus().ordinal() == EOrder.OrderStatus.New.ordinal() && currentOrder.hasAllUrls() && !currentOrder.isApproved()) {
                        logDebug("onCreateOrderTaskPostExecute() order status=new; doAllPaymentUrlsExist=true; isApproved=false, starting payment approval");
                        startActivityForResult(
                                new Intent(this, Tele2ApprovalActivity.class)
                                        .putExtra("EXTRA_APPROVAL_URL", currentOrder.getApprovalUrl())
                                        .putExtra("EXTRA_SUCCESS_URL", currentOrder.getSuccessUrl())
                                        .putExtra("EXTRA_CANCEL_URL", currentOrder.getCancelUrl())
                                        .putExtra("EXTRA_ERROR_URL", currentOrder.getErrorUrl()), 1356
                        );
                    } else {
                        logDebug("onCreateOrderTaskPostExecute() switching to calling state");
                        // The log above names state 4 as the calling state.
                        switchState2(4, true);
                    }



                }

                // Dismissed after the next screen or state has been started, so the progress
                // dialog covers the transition.
                try {
                    dismissPleaseWait();
                } catch (Exception ex) {
                }

            } else {
                try { dismissPleaseWait(); } catch (Exception ex) { }
                getVelsaNix().getDataManager().deleteOrderDirections2("current");
                try { showErrorDialog(null, null); } catch (Exception ex) { }
            }
        }

        // Cleared on every path that reaches here so that a later order can create a new task.
        createOrderTask = null;
    }

    public void showAddressSelection(){
        hideSecondaryViews(false);
        actionBarLoadingLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCallingProgressTick(int progress) {
    }

    @Override
    public void onCarriersNotViewedDialogYes2() {
        super.onCarriersNotViewedDialogYes2();
        logDebug("onCarriersNotViewedDialogYes()");
        startOrderCompanies();
    }

    @Override
    public void onCarriersNotViewedDialogNo2() {
        super.onCarriersNotViewedDialogNo2();
        logDebug("onCarriersNotViewedDialogNo()");
        onButtonCallTaxiClicked2();
    }

    /**
     * Both marker callbacks clear locationProvidersEnabled before posting work. The runnable is
     * posted only once the map exists and runs on the UI thread, which map calls require.
     */
    @Override
    public void onShowOnlyToMarker2(Geo.GeoLocation fromLocationTmp, Geo.GeoLocation toLocationTmp, LatLng fromLatLng, LatLng toLatLng) {
        logDebug("onShowOnlyToMarker()");

        locationProvidersEnabled = false;

        if (googleMap != null) {
            runOnUiThread(new ShowBothMarkersRunnable(fromLocationTmp, toLocationTmp, fromLatLng, toLatLng));
        }
    }

    @Override
    public void onShowOnlyFromMarker2(Geo.GeoLocation lastLocation, LatLng chosenLatLng) {
        logDebug("onShowOnlyFromMarker()");

        locationProvidersEnabled = false;

        if (googleMap != null) {
            runOnUiThread(new ShowOnlyFromMarkerRunnable(lastLocation, chosenLatLng));
        }
    }

    @Override
    public void onSendMsgDialogUnauthorized2() {
        logDebug("onSendMsgDialogUnauthorized()");

        if (isFinishing()) {
            // User has navigated away from this screen/activity, return
            return;
        }

        getVelsaNix().getDataManager().deleteOrderDirections2("current");
        handleAuth(false);
    }

    /**
     * Request codes 3, 1354, 1007, 1356, 101 and 10002 are handled here and are not passed to
     * super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("onActivityResult()");

        switch (requestCode) {
            case 3: // district picker
                // A cancelled or empty picker result closes the screen only when no district has
                // been chosen yet. Otherwise the current district stays.
                if (resultCode != RESULT_OK || data == null) {
                    if (currentDistrict == null || districtId <= 0) {
                        // No district has been chosen yet, so close the screen
                        finish();
                    }
                    return;
                }

                logDebug("onActivityResult() district changed");

                // Automatic location is turned off and location updates stop before switching
                // district, so the camera move below sets the map position.
                allowAutoLocation = false;

                stopLocation();

                int districtIdTemp = data.getIntExtra("ACTIVITY_RESULT_DISTRICT_PICKER_ID", 0);
                changeDistrict2(districtIdTemp);

                float moveLatitude = data.getFloatExtra("ACTIVITY_RESULT_DISTRICT_PICKER_LAT", 0);
                float moveLongitude = data.getFloatExtra("ACTIVITY_RESULT_DISTRICT_PICKER_LONG", 0);

                // A coordinate of 0 is read as "not supplied", because 0 is the getFloatExtra
                // default. A district lying exactly on the equator or the prime meridian therefore
                // does not move the camera.
                if (moveLatitude != 0 && moveLongitude != 0) {
                    Location locationDP = new Location("Selected district");

                    // Built as a synthetic fix with zero accuracy and the current time, so it can
                    // go through the normal camera path.
                    locationDP.setAccuracy(0);
                    locationDP.setTime(System.currentTimeMillis());

                    locationDP.setLatitude(moveLatitude);
                    locationDP.setLongitude(moveLongitude);

                    // Set before the camera move starts.
                    districtChanged = true;

                    animateCameraToLocation3(locationDP, true);
                }

                if(data.getBooleanExtra("EXTRA_IS_CHANGE_CITY_FROM_MENU", false)){
                    resetForNewOrder(false);
                }


                break;

            case 1354: // payment method

                // A cancelled picker leaves the saved payment preference unchanged.
                if (resultCode != RESULT_OK) {
                    return;
                }

                String paymentMethodId = null;
                String paymentMethodType = null;
                if (data != null) {
                    if (data.hasExtra("EXTRA_SELECTED_PAYMENT_METHOD_ID")) {
                        paymentMethodId = data.getStringExtra("EXTRA_SELECTED_PAYMENT_METHOD_ID");
                    }
                    if (data.hasExtra("EXTRA_SELECTED_PAYMENT_METHOD_TYPE")) {
                        paymentMethodType = data.getStringExtra("EXTRA_SELECTED_PAYMENT_METHOD_TYPE");
                    }
                }

                // A result without a type falls back to type "1" with no id, even if an id was
                // returned. For example, id "abc" with no type is saved as type "1" and id null.
                if (paymentMethodType == null) {
                    paymentMethodType = "1";
                    paymentMethodId = null;
                }

                // Saved before the fragment lookup, so the preference persists even when the
                // fragment is absent.
                getVelsaNix().getPreferences().edit().putString("PREFS_PREFERRED_PAYMENT_METHOD_ID", paymentMethodId).apply();
                getVelsaNix().getPreferences().edit().putString("PREFS_PREFERRED_PAYMENT_METHOD_TYPE", paymentMethodType).apply();

                try {
                    RideDetailsFragment rideDetailsFragment = (RideDetailsFragment) getSupportFragmentManager().findFragmentByTag("RideDetailsFragment");

                    // Returning here leaves onActivityResult entirely, which has the same effect
                    // as break.
                    if (rideDetailsFragment == null) {
                        return;
                    }

                    // Giving PaymentMethod info to fragment to update strings from resources accordingly
                    rideDetailsFragment.selectPaymentMethod(paymentMethodId, paymentMethodType);
                } catch (Exception ex) {

                    if (BuildConfig.crashlyticsEnabled) {
                        FirebaseCrashlytics.getInstance().log("ASM onActivityResult() unable to cast fragment");
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }

                break;

            case 1007: // ride preferences

                if (resultCode != RESULT_OK) {
                    return;
                }

                // An OK result without data clears any earlier notes.
                orderNotes = (data != null) ? data.getStringExtra("ACTIVITY_RESULT_ORDER_PREFERENCES_NOTES") : null;

                try {
                    RideDetailsFragment rideDetailsFragment = (RideDetailsFragment) getSupportFragmentManager().findFragmentByTag("RideDetailsFragment");

                    if (rideDetailsFragment == null) {
                        return;
                    }

                    // Giving notes to fragment
                    rideDetailsFragment.updateNotes(orderNotes);
                } catch (Exception ex) {

                    if (BuildConfig.crashlyticsEnabled) {
                        FirebaseCrashlytics.getInstance().log("ASM onActivityResult() unable to cast fragment");
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }

                break;

            case 1356: // payment approval
                // Only recorded here. Reacting to the approval result happens elsewhere.
                activityResult = resultCode;
                break;

            case 101:
                // Only result code 13001 triggers the reload. Any other result is ignored.
                if (resultCode != 13001) {
                    return;
                }

                // Drop the stored data version and reopen History, closing this screen
                getVelsaNix().getPreferences().edit().remove("PREFS_DATABASE_DATA_VERSION").apply();
                // Set before History starts so that it reloads when shown.
                History.shouldReloadData = true;
                Intent historyIntent = new Intent(this, History.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing History instance, removing the
                // screens above it, instead of stacking a new one.
                historyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(historyIntent);
                finish();
                break;

            // Results for 10002 are deliberately ignored.
            case 10002:
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
