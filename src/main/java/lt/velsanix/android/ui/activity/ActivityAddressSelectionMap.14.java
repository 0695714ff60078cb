package lt.velsanix.android.ui.activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tyczj.mapnavigator.Navigator;
import java.util.Date;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.VelsaNix;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.model.EUser;
import lt.velsanix.android.ui.activity.addressselectionmap.DriversOnMapUtils;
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
import lt.velsanix.android.ui.fragments.LocationSelectorFragment;
import lt.velsanix.android.ui.fragments.NavigationDrawerFragment;
import lt.velsanix.android.ui.fragments.RideDetailsFragment;
import lt.velsanix.android.ui.widget.CallingProgressView;
import lt.velsanix.android.ui.widget.appversioncheck.IViewAppVersionCheck;
import lt.velsanix.android.ui.widget.custom.CustomEditText;
import lt.velsanix.android.ui.widget.viewridefinishedfeedback.IViewRideFinishedFeedback;
import lt.velsanix.android.ui.widget.viewridefinishedfeedback.ViewRideFinishedFeedback;
import lt.velsanix.android.util.geo.Geo;
import lt.velsanix.android.util.markeranimation.SingleMarkerAnimation;

/**
 * Map screen that hosts address entry, ordering, ride tracking and feedback. It acts as the client
 * for many tasks, dialogs and views, so callbacks arrive from several sources. Behaviour depends
 * on currentState: text edits are handled only in state 2, and fresh fixes update the address only
 * in state 1.
 */
public class ActivityAddressSelectionMap
    extends
        EActivity
    implements
        View.OnClickListener,
        TextView.OnEditorActionListener,
        OnMapReadyCallback,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveCanceledListener,
        GoogleMap.OnCameraIdleListener,
        NavigationDrawerFragment.NavigationDrawerListener,
        DrawerLayout.DrawerListener,
        View.OnFocusChangeListener,
        CustomEditText.CustomEditTextListener,
        IUpdateAddressFromLocationTaskClient,
        IRefreshLocationTaskClient,
        IConfirmSelectedLocationTaskClient,
        SingleMarkerAnimation.SingleMarkerAnimationClient,
        IMapSettledTaskClient,
        RideDetailsFragment.IRideDetailsFragmentClient,
        DispatchChangeDialog.DispatchChangeDialogClient,
        Navigator.OnPathSetListener,
        ICreateOrderTaskClient,
        IOrderUpdateTaskClient,
        CallingProgressView.CallingProgressViewClient,
        PostFeedbackDialog.PostFeedbackDialogClient,
        ICancelOrderTaskClient,
        CancelOrderDialog.CancelOrderDialogClient,
        SendMsgDialog.SendMsgDialogClient,
        IViewRideFinishedFeedback,
        IViewAppVersionCheck,
        IEstimateRideTaskClient
{
    private TextView arrivingTimerText;
    private ImageView centerMarkerImage;
    private ImageView backButtonIcon;
    private View addressDivider;
    private View bottomSheetView;
    private ViewRideFinishedFeedback rideFinishedFeedbackView;
    private FrameLayout containerLocationSelector;
    private View overlayView;
    private View separatorView;
    private ImageView destinationIcon;
    private LinearLayout callingContainer;
    private TextView actionBarTitleText;
    private GoogleMap googleMap;
    private TextView addressText2;
    private TextView addressText3;
    private TextView addressText4;
    private Animation bounceAnimation;
    private CallingProgressView callingProgressView;
    private TextView addressText5;
    private RelativeLayout callingBigWaitLayout;
    private TextView cancelLabel;
    private LinearLayout cancelLayout;
    private TextView cancelOrderText;
    private SingleMarkerAnimation markerAnimation;
    private TextView cancelCarLabel;
    private ImageView callingAdvIcon;
    private LinearLayout callingBigMessageLayout;
    private ImageView callDriverIcon;
    private CallingProgressView callingAdvProgressView;
    private LinearLayout carLayout;
    private RelativeLayout callingAdvWaitLayout;
    private boolean changedByClick;
    private TextView cancelCheckText;
    private LinearLayout driverInfoLayout;
    private boolean destinationFieldActive;
    private TextView confirmButtonText;
    private RelativeLayout mapOverlayLayout;
    private RelativeLayout fromClearLayout;
    private RelativeLayout toClearLayout;
    private CustomEditText fromAddressEdit;
    private CustomEditText destinationEditText;
    private RelativeLayout actionBarLoadingLayout;
    private TextView addressLabel;
    private TextView bottomHintText;
    private TextView cancelButtonText;
    private float mapZoom = 0.0F;
    /**
     * Stays -1 until switchState assigns a state, so neither state-dependent branch runs before
     * that.
     */
    private int currentState = -1;
    private Marker driverMarker = null;
    private boolean autoCameraAllowed = true;
    private boolean isPaymentSelected = false;
    private boolean isLocationFollowing = false;
    private EOrder currentOrder = null;
    private int districtId = 0;
    private String orderId2 = null;
    private Location lastLocation = null;
    private Geo.GeoLocation fromLocation = null;
    private Geo.GeoLocation currentLocation = null;
    private Geo.GeoLocation toLocation = null;
    private Geo.GeoLocation centerGeoLocation = null;
    private Geo.GeoLocation lastGeoLocation = null;
    private Integer estimatedDistance = null;
    private String cancelReason = null;
    private Integer carClassId = null;
    private String driverName = null;
    private Integer carId = null;
    private String currencySymbol = "";
    private String paymentMethodId = null;
    private String paymentMethodType = null;
    private boolean allowAutoLocation = true;
    private boolean driverSearching = false;
    /**
     * Delays address lookups while the user types; message what is 0 for the origin field and 1
     * for the destination.
     */
    private final AfterTextChangedHandler afterTextChangedHandler = new AfterTextChangedHandler(this);
    private boolean dispatchChangeAllowed = true;
    private boolean isDurationTimerRunning = false;
    private int markerAnimationCount = 0;
    private DriversOnMapUtils driversOnMapUtils = new DriversOnMapUtils();
    private boolean isFirstLaunch = true;
    private boolean isEstimating = false;

    @Override
    public void onLocationConfirmed(Geo.GeoLocation changedLoc, LatLng latLng)
    {
        logDebug("onShowOnlyToMarker()");
        if (googleMap != null) {
            runOnUiThread(new ShowOnlyToMarkerRunnable(changedLoc, latLng));
        }
    }

    public Geo.GeoLocation getFromLocation()
    {
        return fromLocation;
    }

    @Override
    public EUser getUser()
    {
        return ((VelsaNix) getApplication()).getUser();
    }

    public String getFromAddressText()
    {
        return addressLabel.getText().toString().trim();
    }

    @Override
    protected void onFreshLocation(Location location)
    {
        logDebug("onLocationChanged() location=" + (location != null ? location.toString() : "null"));
        long systemTime = new Date().getTime();
        // Rejects fixes that are null, at exactly zero latitude or longitude, 300 m or less
        // accurate, or more than one hour (3600000 ms) older than the device clock. Fixes stamped
        // in the future pass.
        if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0 && location.getAccuracy() < 300.0F &&
            (location.getTime() > systemTime || systemTime - location.getTime() <= 3600000L)) {
            logDebug("onLocationChanged() location lat=" + location.getLatitude() + "; long=" + location.getLongitude());
            float distanceBetween = 0.0F;
            // Distance is measured only against an older stored fix. Otherwise it stays 0, which
            // fails the 10 m test below, so a same-age or older fix is never accepted once one is
            // stored.
            if (lastLocation != null && lastLocation.getTime() < location.getTime()) {
                float[] results = new float[1];
                Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), location.getLatitude(), location.getLongitude(), results);
                distanceBetween = results[0];
            }
            // Accept only a first fix or a newer one that moved at least 10 m without losing much accuracy
            if (lastLocation == null || distanceBetween >= 10.0F && location.getAccuracy() <= lastLocation.getAccuracy() + 10.0F && lastLocation.getTime() < location.getTime()) {
                logDebug("onLocationChanged() stopping updates");
                // Updates stop after the first accepted fix, so a later fix arrives only after
                // location is started again.
                stopLocation();
                lastLocation = location;
                // A missing selector fragment is skipped. A failed cast is swallowed and reported
                // only when Crashlytics is enabled.
                try {
                    LocationSelectorFragment locationSelectorFragment =
                        (LocationSelectorFragment) getSupportFragmentManager().findFragmentByTag("LocationSelectorF");
                    if (locationSelectorFragment != null) {
                        locationSelectorFragment.setLocation(lastLocation);
                    }
                } catch (Exception exception) {
                    if (BuildConfig.crashlyticsEnabled) {
                        FirebaseCrashlytics.getInstance().log("ASM onLocationChanged() unable to cast fragment");
                        FirebaseCrashlytics.getInstance().recordException(exception);
                    }
                }

                if (currentState == 1) {
                    // isAddressRequired returns this flag, so it is set before the lookup starts.
                    allowAutoLocation = true;
                    updateAddressFromLocation(location);
                }
            }
        } else {
            logDebug("onLocationChanged() skipping location");
        }
    }

    public Geo.GeoLocation getToLocation()
    {
        return toLocation;
    }

    @Override
    public void afterTextChanged(View view, Editable editable)
    {
        if (currentState == 2) {
            logDebug("afterTextChanged()");
            switch (view.getId()) {
                case lt.velsanix.android.R.id.cet_v_asm_location_from:
                case lt.velsanix.android.R.id.cet_v_asm_location_to: {
                    // Records which field was edited; onUserSelectedLocation later uses this flag
                    // to decide which location a pick fills.
                    destinationFieldActive = view.getId() == lt.velsanix.android.R.id.cet_v_asm_location_to;
                    String text = (!destinationFieldActive ? fromAddressEdit : destinationEditText).getText().toString();
                    if (currentState == 2) {
                        if (!destinationFieldActive) {
                            addressLabel.setText(text);
                            // Typed text, unlike a click-driven change, drops the coordinates and
                            // keeps only the name, since the text no longer matches any known
                            // point.
                            if (!changedByClick) {
                                fromLocation = new Geo.GeoLocation(0.0, 0.0, text);
                            }
                        } else {
                            bottomHintText.setText(text);
                            if (!changedByClick) {
                                toLocation = new Geo.GeoLocation(0.0, 0.0, text);
                            }
                        }
                        RelativeLayout clearLayout = !destinationFieldActive ? fromClearLayout : toClearLayout;
                        // The clear button appears only while its field holds text.
                        clearLayout.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
                    } else {
                        fromClearLayout.setVisibility(View.GONE);
                        toClearLayout.setVisibility(View.GONE);
                    }
                    // Debounce: message "what" is 1 for the destination field, 0 for the origin field
                    afterTextChangedHandler.removeMessages(destinationFieldActive ? 1 : 0);
                    Message message = Message.obtain(afterTextChangedHandler, destinationFieldActive ? 1 : 0, text);
                    // Each keystroke replaces the pending message for that field, so only text
                    // left unchanged for 500 ms reaches the handler.
                    afterTextChangedHandler.sendMessageDelayed(message, 500L);
                    break;
                }
                default:
                    break;
            }
        }
    }

    public String getToAddressText()
    {
        return bottomHintText.getText().toString().trim();
    }

    @Override
    public boolean isDispatchChangeAllowed()
    {
        return dispatchChangeAllowed;
    }

    @Override
    public void onLocationRefreshed(Integer districtID, Location location, boolean triggerUpdateDistrictAddress)
    {
        logDebug("onPostExecute() RLT");
        // A district switch happens only for a positive id that differs from the current one. A
        // null, zero or negative id, or the same district, opens the district picker with request
        // code 3 instead.
        if (districtID != null && !districtID.equals(districtId) && districtID > 0) {
            changeDistrict(districtID);
            if (location == null) {
                allowAutoLocation = true;
            }
            EDistrict district = EDatabase.getDistrict(districtID);
            // Districts stored with zero coordinates change the district without moving the
            // camera.
            if (district != null && district.getLatitude() != 0.0F && district.getLongitude() != 0.0F) {
                Location currentLocation = new Location("Current district");
                // Synthetic fix at the district centre, stamped now with zero accuracy.
                currentLocation.setAccuracy(0.0F);
                currentLocation.setTime(System.currentTimeMillis());
                currentLocation.setLatitude(district.getLatitude());
                currentLocation.setLongitude(district.getLongitude());

                animateCameraToLocation(currentLocation, true);
            }
        } else {
            startActivityForResult(new Intent(this, DistrictPicker.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("ACTIVITY_REQUEST_DISTRICT_SELECTOR_ID", districtId), 3);
        }
        // Cleared on every result, whichever branch ran.
        driverSearching = false;

        // The address refresh needs a positive id and the caller's request, even when the district
        // was unchanged.
        if (districtID != null && districtID > 0 && triggerUpdateDistrictAddress) {
            updateAddressFromLocation(location);
        }
    }

    public void hideActionBarLoading()
    {
        actionBarLoadingLayout.setVisibility(View.GONE);
        invalidateActionBar();
    }

    public void onPaymentMethodIdValueChanged(String paymentMethodId)
    {
        logDebug("onPaymentMethodIdValueChanged() paymentMethodId=" + paymentMethodId);
        this.paymentMethodId = paymentMethodId;
    }

    @Override
    public void disableDatabaseUpdates()
    {
        getVelsaNix().getDatabase().disableUpdates();
    }

    public void onPaymentMethodTypeValueChanged(String paymentMethodType)
    {
        logDebug("onPaymentMethodTypeValueChanged() paymentMethodType=" + paymentMethodType);
        this.paymentMethodType = paymentMethodType;
    }

    @Override
    public void storeOrderValues(String id, ContentValues values)
    {
        logDebug("onUpdateOrderInfo() id=" + id + "; status=" + (values != null ? values.getAsString("Status") : "null"));
        try {
            // Database errors are swallowed; the order row is then simply left as it was.
            getVelsaNix().getDatabase().updateOrder(id, values);
        } catch (Exception ex) {
            // silent
        }
    }

    public void onUserSelectedLocation(Geo.GeoLocation location, String selectedName)
    {
        logDebug("onUserSelectedLocation() selectedLocation=" + (location != null ? location.toString() : "null") + "; selectedLocationName=" +
            selectedName);
        // Only a pick for the origin field marks the origin as chosen from suggestions.
        if (!destinationFieldActive) {
            try {
                getVelsaNix().getPrefs().edit().putBoolean("PREFS_SELECTED_ADDRESS_FROM_MAP_WITHOUT_SUGGESTIONS", false).apply();
            } catch (Exception ex) {
                // silent
            }
        }
        // An empty name leaves both fields and both locations unchanged.
        if (selectedName.length() > 0) {
            EditText focustarget;
            if (!destinationFieldActive) {
                // An explicitly chosen origin discards currentLocation.
                currentLocation = null;
                fromAddressEdit.setText(selectedName);
                addressLabel.setText(selectedName);
                fromAddressEdit.setSelection(selectedName.length());
                // Without coordinates the location becomes 0,0 carrying only the chosen name.
                fromLocation = location != null ? location : new Geo.GeoLocation(0.0, 0.0);
                fromLocation.name = selectedName;
                focustarget = destinationEditText;
            } else {
                destinationEditText.setText(selectedName);
                bottomHintText.setText(selectedName);
                destinationEditText.setSelection(selectedName.length());
                toLocation = location != null ? location : new Geo.GeoLocation(0.0, 0.0);
                toLocation.name = selectedName;
                focustarget = fromAddressEdit;
                // Once both fields hold text, a destination pick leaves editing and switches to
                // state 1. The early return skips moving focus back to the origin.
                if (!fromAddressEdit.getText().toString().trim().isEmpty()) {
                    isDurationTimerRunning = true;
                    hideKeyboard();
                    switchState(1, true);
                    return;
                }
            }
            // Focus moves to the other address field so it can be filled next.
            focustarget.requestFocus();
        }
    }

    @Override
    public void onSubmitResult(Boolean result)
    {
        logDebug("onPostFeedbackDialogOnPostExecute() result=" + (result != null ? (Object) result : "null"));
        // A null or false result leaves the buttons as they are.
        if (!isFinishing() && result != null && result) {
            refreshBottomButtons();
        }
    }

    @Override
    public void onClrQArrived()
    {
        RelativeLayout layout;
        // The bounce plays on whichever wait layout is showing, the large calling container first.
        // Nothing plays if neither is visible.
        if (callingContainer.getVisibility() == View.VISIBLE) {
            layout = callingBigWaitLayout;
        } else {
            if (cancelLayout.getVisibility() != View.VISIBLE) {
                return;
            }
            layout = callingAdvWaitLayout;
        }
        layout.startAnimation(bounceAnimation);
    }

    @Override
    public void showDialogCancelOrder()
    {
        logDebug("showDialogCancelOrder()");
        super.showDialogCancelOrder();
        CancelOrderDialog dialog = new CancelOrderDialog();
        dialog.setListener(this);
        // The creation date is passed as null when no order is loaded.
        dialog.setData(orderId2, currentOrder != null ? Long.valueOf(currentOrder.getDateCreated()) : null, getVelsaNix().getUser(), "ASM");
        dialog.show(getSupportFragmentManager(), "CancelOrderDialog");
    }

    @Override
    public Cursor findAddressCursor(String id)
    {
        logDebug("getOrderInfo() RLT");
        return getVelsaNix().getDatabase().queryOrder(id);
    }

    public void openPlayStore()
    {
        boolean opened = false;
        try {
            // The market scheme targets an installed store app; the https link below serves as the
            // fallback.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.taxi"));
            // Prefer the Play Store app when it is installed
            for (ResolveInfo info : getPackageManager().queryIntentActivities(intent, 0)) {
                if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                    ActivityInfo activityInfo = info.activityInfo;
                    // Setting an explicit component pins the intent to the store app rather than
                    // showing a chooser.
                    ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setComponent(name);
                    startActivity(intent);
                    opened = true;
                    break;
                }
            }
        } catch (Exception ignore) {
        }
        // If no store app was opened, the web page is tried, and a toast shows when nothing can
        // handle it.
        if (!opened) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + "com.example.taxi")));
            } catch (Exception ex) {
                Toast.makeText(this, getString(2131755152), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCancelStarted()
    {
        if (isFinishing()) {
            return;
        }
        // If the buttons cannot be redrawn, a please-wait dialog is shown and stays up; otherwise
        // any open one is dismissed.
        try {
            invalidateBottomButtons(true);
        } catch (Exception ignored) {
            try {
                showPleaseWait();
            } catch (Exception ignore) {
            }
            return;
        }
        try {
            dismissPleaseWait();
        } catch (Exception ignored) {
        }
    }

    public void refreshDriversOnMap()
    {
        driversOnMapUtils.refreshDrivers(this, googleMap, currentOrder);
    }

    @Override
    public void submitFeedback(String feedbackAmount, Integer feedbackBan, Integer feedbackRating, String feedbackComment, Integer feedbackCauseId, String orderEmail)
    {
        if (BuildConfig.debug) {
            new StringBuilder().append("onViewRideFinishedFeedbackSave() feedbackRating=").append(feedbackRating)
                .append("; feedbackComment=").append(feedbackComment).append("; feedbackCauseId=").append(feedbackCauseId)
                .append("; feedbackBan=").append(feedbackBan).append("; feedbackAmount=").append(feedbackAmount)
                .append("; feedbackEmail=").append(orderEmail);
        }
        if (isFinishing()) {
            return;
        }
        // Save order email
        if (orderEmail != null && !orderEmail.isEmpty()) {
            getVelsaNix().getPrefs().edit().putString("PREFS_FEEDBACK_EMAIL", orderEmail).apply();
        }
        // Save feedback
        setOrderFeedback(feedbackAmount, feedbackBan, feedbackRating, feedbackComment, feedbackCauseId, true);
    }

    @Override
    public void onAddressStarted()
    {
        logDebug("onPreExecute() UAFLT");
        showLoadingLocationFrom();
    }

    // PostFeedbackDialogClient implementation

    @Override
    public void onFeedbackSent(String feedbackAmount, Integer feedbackBan, Integer feedbackRating, String feedbackComment,
                               Integer feedbackCauseId, boolean updateRemote)
    {
        logDebug("onPostFeedbackDialogValuesUpdated() feedbackRating=" + feedbackRating + "; feedbackComment=" + feedbackComment +
            "; feedbackCauseId=" + feedbackCauseId + "; feedbackBan=" + feedbackBan + "; feedbackAmount=" + feedbackAmount +
            "; updateDb=" + updateRemote);
        setOrderFeedback(feedbackAmount, feedbackBan, feedbackRating, feedbackComment, feedbackCauseId, updateRemote);
    }

    @Override
    public void showDialogMsg()
    {
        logDebug("showDialogMsg()");
        super.showDialogMsg();
        SendMsgDialog dialog = new SendMsgDialog();
        dialog.setClient(ActivityAddressSelectionMap.this);
        dialog.setData(orderId2, getVelsaNix().getUser());
        dialog.show(getSupportFragmentManager(), "SendMsgDialog");
    }

    @Override
    public void onOrderCreateStarted()
    {
        logDebug("onCreateOrderTaskPreExecute()");
        if (!isFinishing()) {
            try {
                showPleaseWait();
            } catch (Exception ignore) {

            }
        }
    }

    @Override
    public void onSelectionCleared()
    {
        // Snapshots the current endpoints when the selection is cleared.
        centerGeoLocation = fromLocation;
        lastGeoLocation = toLocation;
        hideActionBarLoading();
        invalidateHint();
    }

    @Override
    public boolean isAddressRequired()
    {
        logDebug("getUpdateFromAddress() UAFLT");
        return allowAutoLocation;
    }

    @Override
    public void onUpdateError(final String orderID2)
    {
        logDebug("onRecreatedOrder() recreatedOrderID=" + orderID2);

        if (isFinishing()) {
            return;
        }

        // The rest runs on the UI thread because it touches views, the map and the order state.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The order is reloaded under the new id only when one was already held. The id is
                // updated either way.
                if (currentOrder != null) {
                    Cursor cursor = getVelsaNix().getDatabase().queryOrder(orderID2);
                    currentOrder = EOrder.fromCursor(cursor);
                }
                orderId2 = orderID2;
                if (currentOrder != null) {
                    // The order is marked New locally while the user is notified of a
                    // cancellation.
                    currentOrder.updateStatus(EOrder.OrderStatus.New);
                }
                showNotification(EOrder.OrderStatus.Canceled, currentOrder, null, null, true);
                switchState(4, true);
                if (markerAnimation != null) {
                    // Detaching the client stops animation callbacks for the removed driver
                    // marker.
                    markerAnimation.setClient(null);
                }
                if (driverMarker != null) {
                    driverMarker.remove();
                }
                driverMarker = null;
                // Zero padding returns the camera to the full map height.
                updateMapCameraWithBottomPadding(0);
            }
        });
    }

    @Override
    public void onOrderCancelled()
    {
        logDebug("onCancelOrderDialogOrderCancelled()");
        // The local order is cancelled only while the activity is alive, but the cancelled-by-user
        // flag is stored in either case.
        if (!isFinishing()) {
            cancelActiveOrder();
        }
        try {
            getVelsaNix().getPrefs().edit().putBoolean("PREFS_ORDER_CANCELED_BY_USER", true).apply();
        } catch (Exception ex) {
            // silent
        }
    }

    @Override
    public void onMapSettled(boolean mapWasMoved, Location location)
    {
        logDebug("onMapSettledTaskOnPostExecute() mapWasMoved=" + mapWasMoved + "; centerLocation!=null is " + (location != null ? "true" : "false"));
        try {
            // Removed rather than set to false; onUserSelectedLocation writes false after an
            // origin pick.
            getVelsaNix().getPrefs().edit().remove("PREFS_SELECTED_ADDRESS_FROM_MAP_WITHOUT_SUGGESTIONS").apply();
        } catch (Exception ex) {
            // silent
        }
        // With a centre fix the address is looked up from it; without one, the fake marker is
        // shown instead.
        if (location != null) {
            isDurationTimerRunning = true;
            isPaymentSelected = true;
            allowAutoLocation = true;
            updateAddressFromLocation(location);
        } else {
            showFakeMarker();
        }
    }

    @Override
    public void onLayoutHeightChanged(int h)
    {
        logDebug("onRideDetailsFragmentHeightMeasured() measuredHeight=" + h);
        updateMapCameraWithBottomPadding(h);
    }

    @Override
    public void onDismissed(boolean cancelled, boolean allowSkip)
    {
        logDebug("onViewAppVersionCheckClientClose() cancelled=" + cancelled + "; skipped=" + allowSkip);
        onAppVersionCheckClose(cancelled, allowSkip);
    }

    @Override
    public void showDialogPostFeedback()
    {
        super.showDialogPostFeedback();
        // The inline feedback view is used when the layout has one; the dialog is the fallback.
        if (rideFinishedFeedbackView != null) {
            try {
                // Resize mode keeps the inline form above the keyboard when the keyboard opens.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } catch (Exception ex) {
                // silent
            }
            rideFinishedFeedbackView.reset();
            rideFinishedFeedbackView.bindOrder(currentOrder, currencySymbol,
                getVelsaNix().getPrefs().getString("PREFS_FEEDBACK_EMAIL", null));
            rideFinishedFeedbackView.setVisibility(View.VISIBLE);
        } else {
            PostFeedbackDialog dialog = new PostFeedbackDialog();
            dialog.setListener(this);
            dialog.setData(orderId2, driverName, currencySymbol, carId, estimatedDistance, cancelReason, carClassId);
            dialog.show(getSupportFragmentManager(), "PostFeedbackDialog");
        }
    }

    public void refreshBottomButtons()
    {
        invalidateBottomButtons(false);
    }

    public void setChangedOnClick(boolean value)
    {
        logDebug("setChangedOnClick() value=" + value);
        changedByClick = value;
    }

    @Override
    public Location getLocation()
    {
        logDebug("getLocation()");
        return getVelsaNix().getLocator().getLocation();
    }

    @Override
    public void onOrdersLoaded(EOrder[] orders)
    {
        getVelsaNix().getDatabase().saveOrders(orders);
    }
}
