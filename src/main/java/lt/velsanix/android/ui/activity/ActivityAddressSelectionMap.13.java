package lt.velsanix.android.ui.activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.tyczj.mapnavigator.Directions;
import com.tyczj.mapnavigator.Navigator;

import javolution.util.FastList;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.EDistanceCalcResult;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.model.EOrder.OrderStatus;
import lt.velsanix.android.service.VelsanixFirebaseMessagingService;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.EstimateRideTask;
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

/**
 * The map screen for choosing addresses, ordering a ride and following it. It is the listener for
 * its own map, drawer, dialogs, widgets and background tasks.
 */
public class ActivityAddressSelectionMap extends EActivity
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
        IEstimateRideTaskClient {

    private static final String TAG_RIDE_DETAILS_FRAGMENT = "RideDetailsFragment";

    /**
     * The state values are not contiguous. currentState starts at -1, which matches none of them.
     */
    private static final int STATE_LOCATION_SELECTED = 1;
    private static final int STATE_CALLING = 4;
    private static final int STATE_ORDER_STARTED = 5;

    private LinearLayout addressContainer;
    private LinearLayout favoritesLayout;
    private TextView hintText;
    private ImageView markerIcon;
    private LinearLayout callingBigMessageLayout;
    private TextView statusText;
    private LinearLayout bottomBarLayout;
    private TextView callingBigMessageContentText;
    private LinearLayout bottomButtonsLayout;
    private View bottomDivider;
    private RelativeLayout rootView;
    private LinearLayout bottomButtonsContainer;
    private TextView callingBigWillTakeUpToText;
    private LinearLayout confirmLayout;
    private TextView cityText;
    private LinearLayout cancelLayout;
    private TextView arrivingText;
    private LinearLayout orderButtonsExpandedLayout;
    private TextView arrivalTimeText;
    private LinearLayout carPanel;
    private TextView durationText;
    private RelativeLayout addressFieldLayout;
    private ImageView centerPinImage;
    private View overlayView;
    private FrameLayout mapContainer;
    private View mapOverlayView;
    private ScrollView callingScrollView;
    private LinearLayout addressLayout;
    private TextView distanceText;
    private TextView buttonOrderNow;
    private TextView confirmButtonText;
    private LinearLayout addressPanelLayout;
    private TextView cancelButtonText;
    private TextView cancelText;
    private TextView extrasLabel;
    private TextView commentText;
    private CallingProgressView callingProgressView;
    private TextView bottomHintText;
    private RelativeLayout callingBigWaitLayout;
    private LinearLayout carLayout;
    private TextView destinationLabel;
    private TextView addressLabel;
    private SingleMarkerAnimation markerAnimation;
    private ImageView centerMarkerIcon;
    private LinearLayout carTypeLayout;
    private TextView addressTitleText;
    private ImageView callDriverIcon;
    private LinearLayout extrasPanel;
    private LinearLayout commentPanel;
    private TextView addressHintText;
    private TextView actionBarTitleText;
    private TextView fromAddressText;
    private RelativeLayout searchLayout;
    private View drawerContent;
    private LinearLayout commentLayout;
    private LinearLayout detailsContainerLayout;
    private LinearLayout addressPanel;
    private ImageView callingAdvIcon;
    private LinearLayout actionButtonsLayout;
    private ImageView backButtonIcon;
    private TextView toAddressText;
    private RelativeLayout mapOverlayLayout;
    private LinearLayout callingContainer;
    private DrawerLayout drawerLayout;
    private LinearLayout callingMessageLayout;
    private View navigationDrawerView;
    private LinearLayout callingImageLayout;
    private RelativeLayout fakeMarkerLayout;
    private RelativeLayout bottomSheetLayout;
    private CustomEditText fromAddressEdit;
    private CustomEditText destinationEditText;
    private RelativeLayout actionBarLayout;
    private TextView priceText;
    private TextView carTypeText;
    private TextView titleText;
    private ProgressBar loadingProgress;

    private Long orderId = null;

    private float mapZoom = 0f;

    /**
     * Holds one of the STATE_ constants once a state has been set.
     */
    private int currentState = -1;

    private Marker driverMarker = null;

    /**
     * The camera follows the driver only when both flags are true.
     */
    private boolean autoCameraEnabled = true;
    private boolean autoCameraAllowed = true;

    private EOrder currentOrder = null;
    private int districtId = 0;

    private Location lastLocation = null;

    private Directions directions = null;

    private boolean isOrderConfirmed = false;
    private long driverLocationTime = 0L;
    private Double driverLatitude = null;
    private Double driverLongitude = null;
    /**
     * Created while the activity is constructed. It carries the delayed marker refresh and the
     * periodic re-estimation.
     */
    private final Handler handler = new Handler();

    private String paymentMethodId = null;
    private String paymentMethodType = null;
    private long createdAt = 0;
    private boolean isExpressOrder = false;

    private DispatchChangeDialog dispatchChangeDialog = null;

    private EstimateRideTask estimateRideTask = null;

    private ReEstimationRunnable reEstimationRunnable = new ReEstimationRunnable();

    private String tag = null;

    private boolean isFirstLaunch = true;

    @Override
    public void onDrawerSlide(final View drawerView, final float slideOffset) {
        // Before Honeycomb, setTranslationX does not exist. A zero-length TranslateAnimation with
        // fillAfter holds the view at the offset, and it starts from the previous offset stored in
        // mapZoom.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            final TranslateAnimation anim = new TranslateAnimation(mapZoom, navigationDrawerView.getWidth() * slideOffset, 0, 0);
            anim.setDuration(0);
            anim.setFillAfter(true);
            searchLayout.startAnimation(anim);
        } else {
            searchLayout.setTranslationX(navigationDrawerView.getWidth() * slideOffset);
        }

        // mapZoom keeps the last shift as the start point for the next frame. Example: a 600 px
        // drawer at slideOffset 0.5 shifts the search layout by 300 px.
        mapZoom = navigationDrawerView.getWidth() * slideOffset;
    }

    @Override
    public void refreshRideDetailsFragment() {
        // Does nothing when the ride details fragment is not attached.
        RideDetailsFragment fragment = (RideDetailsFragment) getSupportFragmentManager().i0(TAG_RIDE_DETAILS_FRAGMENT);
        if (fragment != null) {
            fragment.onRideEstimateStarted();
        }
    }

    @Override
    public FastList<Geo.GeoLocation> getStreetHistory(int districtId) {
        logDebug("getStreetHistory() UAFLT");
        return getVelsaNix().getDatabase().getStreetHistory(districtId, "");
    }

    @Override
    public void onDispatchChangeClicked() {
        logDebug("onDispatchChangeDialogChangeClicked()");
        if (dispatchChangeDialog != null) {
            // The listener is cleared before dismissing. Any exception from dismiss is ignored,
            // and the date-time picker is shown either way.
            dispatchChangeDialog.clearListener();
            try {
                dispatchChangeDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        showDateTimePicker();
    }

    @Override
    public void onAppVersionClientUpdate() {
        logDebug("onViewAppVersionClientUpdate()");
        startAppUpdate();
        onAppVersionCheckClose(false, false);
    }

    @Override
    public void onFeedbackSkipped() {
        // Skipping feedback closes the feedback view with true.
        onRideFinishedFeedbackClose(true);
    }

    /**
     * A district change is accepted only while selecting a location. It is ignored during calling
     * or an active order.
     */
    @Override
    public void onDistrictSelected(EDistrict newDistrict) {
        if (currentState == STATE_LOCATION_SELECTED) {
            super.onDistrictSelected(newDistrict);
        }
    }

    @Override
    public void onOrderUpdateTaskPostExecute(OrderStatus orderStatus, EOrder order, String messageID, String message) {
        logDebug("onOrderUpdateTaskPostExecute() orderStatus="+(orderStatus != null ? orderStatus.toString() : "null")+"; messageID="+messageID+"; message="+message);

        // Results that arrive after the activity started finishing are ignored.
        if (isFinishing()) {
            return;
        }

        // Once the local order is Canceled, every later update is dropped, so a late server
        // response cannot bring the order back to life.
        if (currentOrder != null && currentOrder.getStatus() != null && currentOrder.getStatus() == OrderStatus.Canceled) {
            logDebug("onOrderUpdateTaskPostExecute() returning, because order is canceled");
            return;
        }

        // set when the order status changed in this update
        boolean shouldScroll = false;
        if (orderStatus != null) {
            handleOrderStatus(orderStatus, order, messageID, message);
            refreshOrderInfo(order);

            if (currentOrder != null && order != null) {
                // This runs on every update with a status, even when the status is unchanged, so a
                // driver phone that arrives late still reaches the views.
                if (currentOrder.getDriverPhone() == null || (order.getDriverPhone() != null && !currentOrder.getDriverPhone().equals(order.getDriverPhone()))) {
                    currentOrder.setDriverPhone(order.getDriverPhone());
                    refreshOrderViews();
                }
            }

            // Only a positive arrival time is taken here, so zero never overwrites a known time.
            if (currentOrder != null && order != null && currentOrder.getDateToArrive() != order.getDateToArrive() && order.getDateToArrive() > 0L) {
                currentOrder.setDateToArrive(order.getDateToArrive());
            }

            // The status comparison uses the local order before updateStatus. A change here also
            // suppresses the plain marker refresh further down.
            if ((currentOrder != null) && (currentOrder.getStatus() != orderStatus)) {
                currentOrder.updateStatus(orderStatus);
                shouldScroll = true;

                // Feedback is asked for only when this screen was opened with that extra, the
                // order is finished and not yet rated, and it either completed or was canceled
                // with a non-empty company name.
                final boolean isFromFeedbackOrderView = getIntent().getBooleanExtra("ACTIVITY_REQUEST_ORDER_VIEW_SHOW_FEEDBACK", false);
                if (Boolean.valueOf(isFromFeedbackOrderView) && currentOrder.isFinishedStatus() && !currentOrder.hasFeedbackRating()) {
                    if (((currentOrder.getStatus() == OrderStatus.Completed) || ((currentOrder.getStatus() ==
                            OrderStatus.Canceled) && (currentOrder.getCompanyName() != null) && (currentOrder.getCompanyName().length() > 0))) && !isFinishing()) {
                        // The dialog and the analytics event each have their own try block, so a
                        // failure in one does not skip the other.
                        try {
                            showPostFeedbackDialog();
                        } catch (Exception e) {
                            if (BuildConfig.debug) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            final Bundle bd = new Bundle();
                            bd.putString("From", "ASM_notification");
                            getVelsaNix().getAnalytics().logEvent("Clicked_leave_feedback", bd);
                        } catch (Exception e) {
                            if (BuildConfig.debug) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                getVelsaNix().getDatabase().refreshOrders();

                if (order != null) {
                    if (currentOrder.isFlagged() != order.isFlagged()) {
                        currentOrder.setFlagged(order.isFlagged());
                    }
                    // Every field below follows one rule. It is copied when the local value is
                    // null, even if the incoming one is also null, or when the incoming value is
                    // non-null and differs. A non-null local value is never replaced by null.
                    if ((currentOrder.getCarInfo() == null) || ((order.getCarInfo() != null) && !currentOrder.getCarInfo().equals(order.getCarInfo()))) {
                        currentOrder.setCarInfo(order.getCarInfo());
                    }
                    if ((currentOrder.getCompanyName() == null) || ((order.getCompanyName() != null) && !currentOrder.getCompanyName().equals(order.getCompanyName()))) {
                        currentOrder.setCompanyName(order.getCompanyName());
                    }
                    // Unlike the check above, which copies only a positive value, this copies the
                    // incoming value whatever it is, including zero.
                    if (currentOrder.getDateToArrive() != order.getDateToArrive()) {
                        currentOrder.setDateToArrive(order.getDateToArrive());
                    }
                    if ((currentOrder.getDriverPhone() == null) || ((order.getDriverPhone() != null) && !currentOrder.getDriverPhone().equals(order.getDriverPhone()))) {
                        currentOrder.setDriverPhone(order.getDriverPhone());
                    }
                    if ((currentOrder.getCompanyId() == null) || ((order.getCompanyId() != null) && !currentOrder.getCompanyId().equals(order.getCompanyId()))) {
                        currentOrder.setCompanyId(order.getCompanyId());
                    }
                    if ((currentOrder.getDriverName() == null) || ((order.getDriverName() != null) && !currentOrder.getDriverName().equals(order.getDriverName()))) {
                        currentOrder.setDriverName(order.getDriverName());
                    }
                    if ((currentOrder.getCarRegId() == null) || ((order.getCarRegId() != null) && !currentOrder.getCarRegId().equals(order.getCarRegId()))) {
                        currentOrder.setCarRegId(order.getCarRegId());
                    }
                    if ((currentOrder.getCarColor() == null) || ((order.getCarColor() != null) && !currentOrder.getCarColor().equals(order.getCarColor()))) {
                        currentOrder.setCarColor(order.getCarColor());
                    }
                    if ((currentOrder.getCarMark() == null) || ((order.getCarMark() != null) && !currentOrder.getCarMark().equals(order.getCarMark()))) {
                        currentOrder.setCarMark(order.getCarMark());
                    }
                    if ((currentOrder.getCarModel() == null) || ((order.getCarModel() != null) && !currentOrder.getCarModel().equals(order.getCarModel()))) {
                        currentOrder.setCarModel(order.getCarModel());
                    }
                    if ((currentOrder.getExtraInfo() == null) || ((order.getExtraInfo() != null) && !currentOrder.getExtraInfo().equals(order.getExtraInfo()))) {
                        currentOrder.setExtraInfo(order.getExtraInfo());
                    }
                    if ((currentOrder.getKmPrice() == null) || ((order.getKmPrice() != null) && !currentOrder.getKmPrice().equals(order.getKmPrice()))) {
                        currentOrder.setKmPrice(order.getKmPrice());
                    }
                    if ((currentOrder.getStartPrice() == null) || ((order.getStartPrice() != null) && !currentOrder.getStartPrice().equals(order.getStartPrice()))) {
                        currentOrder.setStartPrice(order.getStartPrice());
                    }
                    if ((currentOrder.getTariffDescription() == null) || ((order.getTariffDescription() != null) && !currentOrder.getTariffDescription().equals(order.getTariffDescription()))) {
                        currentOrder.setTariffDescription(order.getTariffDescription());
                    }
                    if ((currentOrder.getPrice() == null) || ((order.getPrice() != null) && !currentOrder.getPrice().equals(order.getPrice()))) {
                        currentOrder.setPrice(order.getPrice());
                    }
                    if ((currentOrder.getRideKm() == null) || ((order.getRideKm() != null) && !currentOrder.getRideKm().equals(order.getRideKm()))) {
                        currentOrder.setRideKm(order.getRideKm());
                    }
                    if ((currentOrder.getCurrency() == null) || ((order.getCurrency() != null) && !currentOrder.getCurrency().equals(order.getCurrency()))) {
                        currentOrder.setCurrency(order.getCurrency());
                    }
                    if ((currentOrder.getRouteInCarrying() == null) || ((order.getRouteInCarrying() != null) && !currentOrder.getRouteInCarrying().equals(order.getRouteInCarrying()))) {
                        currentOrder.setRouteInCarrying(order.getRouteInCarrying());
                    }
                    if ((currentOrder.getRideDuration() == null) || ((order.getRideDuration() != null) && !currentOrder.getRideDuration().equals(order.getRideDuration()))) {
                        currentOrder.setRideDuration(order.getRideDuration());
                    }
                    if ((currentOrder.getEstimateFare() == null) || ((order.getEstimateFare() != null) && !currentOrder.getEstimateFare().equals(order.getEstimateFare()))) {
                        currentOrder.setEstimateFare(order.getEstimateFare());
                    }
                    if ((currentOrder.getFarePerMinute() == null) || ((order.getFarePerMinute() != null) && !currentOrder.getFarePerMinute().equals(order.getFarePerMinute()))) {
                        currentOrder.setFarePerMinute(order.getFarePerMinute());
                    }
                    if ((currentOrder.getMinimumFare() == null) || ((order.getMinimumFare() != null) && !currentOrder.getMinimumFare().equals(order.getMinimumFare()))) {
                        currentOrder.setMinimumFare(order.getMinimumFare());
                    }
                    if ((currentOrder.getDistancePrice() == null) || ((order.getDistancePrice() != null) && !currentOrder.getDistancePrice().equals(order.getDistancePrice()))) {
                        currentOrder.setDistancePrice(order.getDistancePrice());
                    }
                    if ((currentOrder.getDurationPrice() == null) || ((order.getDurationPrice() != null) && !currentOrder.getDurationPrice().equals(order.getDurationPrice()))) {
                        currentOrder.setDurationPrice(order.getDurationPrice());
                    }
                    if ((currentOrder.getApprovalUrl() == null) || ((order.getApprovalUrl() != null) && !currentOrder.getApprovalUrl().equals(order.getApprovalUrl()))) {
                        currentOrder.setApprovalUrl(order.getApprovalUrl());
                    }
                    if ((currentOrder.getSuccessUrl() == null) || ((order.getSuccessUrl() != null) && !currentOrder.getSuccessUrl().equals(order.getSuccessUrl()))) {
                        currentOrder.setSuccessUrl(order.getSuccessUrl());
                    }
                    if ((currentOrder.getCancelUrl() == null) || ((order.getCancelUrl() != null) && !currentOrder.getCancelUrl().equals(order.getCancelUrl()))) {
                        currentOrder.setCancelUrl(order.getCancelUrl());
                    }
                    if ((currentOrder.getErrorUrl() == null) || ((order.getErrorUrl() != null) && !currentOrder.getErrorUrl().equals(order.getErrorUrl()))) {
                        currentOrder.setErrorUrl(order.getErrorUrl());
                    }
                    // Approval only moves from false to true here. A later update with approval
                    // false never clears it.
                    if (!currentOrder.isApproved() && order.isApproved()) {
                        currentOrder.setApproved(true);
                    }
                    if ((currentOrder.getLicenseId() == null) || ((order.getLicenseId() != null) && !currentOrder.getLicenseId().equals(order.getLicenseId()))) {
                        currentOrder.setLicenseId(order.getLicenseId());
                    }
                }

                // A completed order raises the payment-methods refresh flag in prefs.
                if (currentOrder.getStatus() == OrderStatus.Completed) {
                    final SharedPreferences prefs = getVelsaNix().getPrefs();
                    prefs.edit().putBoolean("PREFS_SHOULD_REFRESH_PAYMENT_METHODS", true).apply();
                }

                // This branch relies on the declaration order of OrderStatus: every status up to
                // Reserved counts as not yet started. Reordering the enum changes which branch
                // runs.
                if (currentOrder.getStatus().ordinal() <= OrderStatus.Reserved.ordinal()) {
                    logDebug("onOrderUpdateTaskPostExecute() order status="
                            + currentOrder.getStatus().ordinal()
                            + "; doAllPaymentUrlsExist="
                            + currentOrder.hasAllUrls()
                            + "; isApproved="
                            + currentOrder.isApproved());
                    // Only a New order that has all four payment URLs and is not yet approved goes
                    // to the approval screen. Any other status up to Reserved, a missing URL, or
                    // an approval already given shows the calling state instead.
                    if ((currentOrder.getStatus().ordinal() != OrderStatus.New.ordinal())
                            || !currentOrder.hasAllUrls()
                            || currentOrder.isApproved()) {
                        logDebug("onOrderUpdateTaskPostExecute() switching to calling state");
                        switchState(STATE_CALLING, true);
                    } else {
                        logDebug("onOrderUpdateTaskPostExecute() order status=new; doAllPaymentUrlsExist=true, starting payment approval");
                        startActivityForResult(new Intent(this, Tele2ApprovalActivity.class)
                                        .putExtra("EXTRA_APPROVAL_URL", currentOrder.getApprovalUrl())
                                        .putExtra("EXTRA_SUCCESS_URL", currentOrder.getSuccessUrl())
                                        .putExtra("EXTRA_CANCEL_URL", currentOrder.getCancelUrl())
                                        .putExtra("EXTRA_ERROR_URL", currentOrder.getErrorUrl()),
                                1356);
                    }
                } else if ((currentOrder.getStatus() == OrderStatus.Canceled)
                        || (currentOrder.getStatus() == OrderStatus.Obsolete)
                ) {
                    // On cancel or obsolete, the screen goes back to address selection. The
                    // animation drops its marker before the marker is removed from the map, and
                    // the reference is cleared so no later update reuses it.
                    switchState(STATE_LOCATION_SELECTED, true);

                    if (markerAnimation != null) {
                        markerAnimation.setMarker(null);
                    }
                    if (driverMarker != null) {
                        driverMarker.remove();
                    }
                    driverMarker = null;

                    updateMapCameraWithBottomPadding(0);
                } else {
                    switchState(STATE_ORDER_STARTED, true);
                }

                // The marker refresh runs one second after the state switch and always moves the
                // camera. Any exception it throws is swallowed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    updateDriverMarker(true);
                                } catch (Exception e) {
                                }
                            }
                        });
                    }

                }, 1000);
            }

            // When the status did not change, only the driver marker is refreshed. A status change
            // has already queued its own delayed refresh. Both coordinates must be above 0.0, so a
            // zero or negative latitude or longitude counts as no position, and a zero timestamp
            // does too.
            if (!shouldScroll && (driverLatitude != null) && (driverLatitude > 0.0)
                    && (driverLongitude != null) && (driverLongitude > 0.0)
                    && (driverLocationTime > 0L)) {
                // Limited by ordinal to the statuses from Arriving through Completed. The camera
                // follows the driver only while both auto-camera flags are set.
                if ((currentOrder != null) && (currentOrder.getStatus() != null)
                        && (currentOrder.getStatus().ordinal() >= OrderStatus.Arriving.ordinal())
                        && (currentOrder.getStatus().ordinal() <= OrderStatus.Completed.ordinal())) {
                    try {
                        updateDriverMarker(autoCameraEnabled && autoCameraAllowed);
                    } catch (Exception e) {
                        if (BuildConfig.debug) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        if ((message != null) && (messageID != null)) {
            try {
                final String lastMsgID = getVelsaNix().getPrefs().getString("PREFS_LAST_MESSAGE_ID",
                        null);
                // Each message ID is shown once. The ID is stored before the notification is sent,
                // so if sending fails it is still treated as shown. If currentOrder is null, the
                // call throws and the catch below swallows it.
                if ((lastMsgID == null) || !lastMsgID.equals(messageID)) {
                    getVelsaNix().getPrefs()
                            .edit()
                            .putString("PREFS_LAST_MESSAGE_ID", messageID)
                            .apply();

                    VelsanixFirebaseMessagingService.sendNotificationWithoutTitle(getApplicationContext(), message,
                            currentOrder.getOrderId(),
                            Integer.toString(currentOrder.getStatus().ordinal()));
                }
            } catch (final Exception ignore) {
            }
        }
    }

    @Override
    public void onSendMsgDialogMsgSent() {
        logDebug("onSendMsgDialogMsgSent()");

        if (isFinishing()) {
            return;
        }

        // The confirmed look is kept for 45 seconds, then reverted.
        isOrderConfirmed = true;
        refreshOrderViews();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isOrderConfirmed = false;
                refreshOrderViews();
            }
        }, 45000L);
    }

    public void estimateRide(boolean getDirections, final boolean reCacheClientVersionInfo) {

        logDebug("estimateRide() recallGetDirections=" + getDirections + ", recallEstimation=" + reCacheClientVersionInfo);

        // A newer request supersedes the running estimate. The pending periodic re-estimation is
        // also removed so the two cannot overlap.
        if (estimateRideTask != null) {
            estimateRideTask.cancel(true);
        }

        handler.removeCallbacks(reEstimationRunnable);

        // Dropping the cached "current" directions and nulling the field makes the new task start
        // without directions.
        if (getDirections) {
            try {
                getVelsaNix().getDatabase()
                        .deleteDirections("current");
                directions = null;
            } catch (Exception e) {
                if (BuildConfig.debug) {
                    e.printStackTrace();
                }
            }
        }

        // Removes both cached estimation entries from prefs. Failures only print in debug builds.
        if (reCacheClientVersionInfo) {
            try {
                getVelsaNix().getPrefs().edit().remove("PREFS_ESTIMATION").remove("PREFS_ESTIMATION_PRICES").apply();
            } catch (Exception e) {
                if (BuildConfig.debug) {
                    e.printStackTrace();
                }
            }
        }

        try {
            // The tag is cleared first so the previous estimate's tag is not kept while the new
            // one is pending. It is set again in onEstimateRideResult.
            tag = null;

            if (estimateRideTask != null) {
                estimateRideTask.cancel(true);
            }

            estimateRideTask = new EstimateRideTask(this, this, getFromAddress(), getToAddress(),
                    getFromLocation(), getToLocation(), getLastLocation(),
                    directions, createdAt, districtId, isExpressOrder, paymentMethodId, paymentMethodType);

            // Uses the thread-pool executor, so the estimate does not wait behind other AsyncTasks
            // on the default serial executor.
            estimateRideTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } catch (final Exception e) {
            if (BuildConfig.debug) {
                e.printStackTrace();
            }
            // If the task cannot be created or started, the fragment hides its estimate views
            // instead of waiting for a result.
            showEstimationError();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(final int position) {
        // Positions map to drawer rows by index. A position with no case, such as 2, does nothing.
        switch (position) {
            case 0:
                if (drawerLayout.A(navigationDrawerView)) {
                    drawerLayout.d(navigationDrawerView);
                }
                return;
            case 1:
                // History is brought to the top and this activity finishes, so going back does not
                // return here.
                final Intent history = new Intent(this, History.class);
                history.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(history);
                finish();
                return;
            case 3:
                dialPhone();
                return;
            case 4:
                sendSupportEmail();
                return;
            case 5:
                openCareersSite();
                return;
            case 6:
                openFacebookPage();
                return;
            case 7:
                if (drawerLayout.A(navigationDrawerView)) {
                    drawerLayout.d(navigationDrawerView);
                }
                startActivityForResult(new Intent(this, ActivitySettings.class), 101);
                return;
            case 8:
                // Changing city is refused with a toast unless the screen is in the
                // location-selected state.
                if (currentState != STATE_LOCATION_SELECTED) {
                    Toast.makeText(this, getString(R.string.dialog_cant_change_cirty_title), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (drawerLayout.A(navigationDrawerView)) {
                    drawerLayout.d(navigationDrawerView);
                }
                startActivityForResult(new Intent(this, DistrictPicker.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("ACTIVITY_REQUEST_DISTRICT_SELECTOR_ID", districtId)
                        .putExtra("EXTRA_IS_CHANGE_CITY_FROM_MENU", true), 3);
                return;
            case 9:
                openPrivacyPolicy();
                return;
            case 10:
                openRegistrationSite();
                return;
        }
    }

    @Override
    public void onEstimateRideResult(EDistanceCalcResult estimateResult, Directions directions) {
        // A result that arrives while the activity is finishing is dropped, and nothing is
        // rescheduled.
        if (isFinishing()) {
            return;
        }

        // A null result keeps the previous tag. Rescheduling still happens, and null is still
        // passed to the fragment.
        if (estimateResult != null) {
            tag = estimateResult.tag;
        }

        // 180 seconds is the default lifetime. Only a different value is stored, so a later result
        // of exactly 180 leaves an earlier stored value in place. For example, a ttl of 60
        // reschedules the next estimate after 60 * 1000 = 60000 ms.
        if ((estimateResult != null) && (estimateResult.ttlSeconds != 180)) {
            getVelsaNix().getPrefs().edit().putInt("PREFS_ETTL", estimateResult.ttlSeconds).apply();
        }

        handler.removeCallbacks(reEstimationRunnable);

        // No periodic re-estimation is scheduled while isFirstLaunch is true. Any pending run has
        // already been removed just above, so at most one stays queued.
        if (!isFirstLaunch) {
            handler.postDelayed(reEstimationRunnable, getVelsaNix().getPrefs().getInt("PREFS_ETTL", 180) * 1000L);
        }

        getVelsaNix().getPrefs().edit().putLong("PREFS_LAST_ESTIMATION_GOT", System.currentTimeMillis()).apply();

        refreshEstimationViews();

        final RideDetailsFragment fragment = (RideDetailsFragment) getSupportFragmentManager().i0(TAG_RIDE_DETAILS_FRAGMENT);
        if (fragment != null) {
            fragment.onRideEstimated(estimateResult, directions);
        }
    }

    public void showEstimationError() {
        final RideDetailsFragment fragment = (RideDetailsFragment) getSupportFragmentManager().i0(TAG_RIDE_DETAILS_FRAGMENT);
        if (fragment != null) {
            fragment.hideEstimateViews();
        }
    }

    @Override
    public long getLastSearchTimestamp() {
        return getVelsaNix().getDatabase()
                .getLastSearchTime();
    }

    /**
     * Null until a location has been set.
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * This only records the choice. It takes effect at the next estimateRide call, which reads
     * isExpressOrder.
     */
    public void setMinivanSelected(boolean isSelected) {
        logDebug("onMinivanValueChanged() minivan=" + isSelected);
        isExpressOrder = isSelected;
    }
}
