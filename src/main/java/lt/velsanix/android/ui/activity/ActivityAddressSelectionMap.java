package lt.velsanix.android.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;
import com.tyczj.mapnavigator.Directions;
import com.tyczj.mapnavigator.Navigator;

import java.lang.ref.WeakReference;
import java.util.Timer;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.ui.activity.addressselectionmap.DriversOnMapUtils;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.CancelOrderTask;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.ConfirmSelectedLocationsTask;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.CreateOrderTask;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.EstimateRideTask;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.ICancelOrderTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IConfirmSelectedLocationTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.ICreateOrderTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IEstimateRideTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IMapSettledTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IOrderUpdateTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IRefreshLocationTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IUpdateAddressFromLocationTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.MapSettledTask;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.OrderUpdateTask;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.RefreshLocationTask;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.UpdateAddressFromLocationTask;
import lt.velsanix.android.ui.dialogs.CancelOrderDialog;
import lt.velsanix.android.ui.dialogs.DispatchChangeDialog;
import lt.velsanix.android.ui.dialogs.PostFeedbackDialog;
import lt.velsanix.android.ui.dialogs.SendMsgDialog;
import lt.velsanix.android.ui.fragments.NavigationDrawerFragment;
import lt.velsanix.android.ui.fragments.RideDetailsFragment;
import lt.velsanix.android.ui.widget.CallingProgressView;
import lt.velsanix.android.ui.widget.appversioncheck.IViewAppVersionCheck;
import lt.velsanix.android.ui.widget.appversioncheck.ViewAppVersionCheck;
import lt.velsanix.android.ui.widget.custom.CustomEditText;
import lt.velsanix.android.ui.widget.datetimepicker.SlideDateTimePicker;
import lt.velsanix.android.ui.widget.touchablemap.TouchableMapFragment;
import lt.velsanix.android.ui.widget.viewridefinishedfeedback.IViewRideFinishedFeedback;
import lt.velsanix.android.ui.widget.viewridefinishedfeedback.ViewRideFinishedFeedback;
import lt.velsanix.android.util.Utils;
import lt.velsanix.android.util.geo.Geo;
import lt.velsanix.android.util.markeranimation.SingleMarkerAnimation;

/**
 * Main map screen for picking addresses and following an order; it is the callback client for its
 * map, drawer, dialogs, widgets and background tasks, so their results all land on this one
 * instance.
 */
public class ActivityAddressSelectionMap extends EActivity implements View.OnClickListener, TextView.OnEditorActionListener,
        OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener,
        NavigationDrawerFragment.NavigationDrawerListener, DrawerLayout.DrawerListener, View.OnFocusChangeListener,
        CustomEditText.CustomEditTextListener, IUpdateAddressFromLocationTaskClient, IRefreshLocationTaskClient,
        IConfirmSelectedLocationTaskClient, SingleMarkerAnimation.SingleMarkerAnimationClient, IMapSettledTaskClient,
        RideDetailsFragment.IRideDetailsFragmentClient, DispatchChangeDialog.DispatchChangeDialogClient,
        Navigator.OnPathSetListener, ICreateOrderTaskClient, IOrderUpdateTaskClient,
        CallingProgressView.CallingProgressViewClient, PostFeedbackDialog.PostFeedbackDialogClient,
        ICancelOrderTaskClient, CancelOrderDialog.CancelOrderDialogClient, SendMsgDialog.SendMsgDialogClient,
        IViewRideFinishedFeedback, IViewAppVersionCheck, IEstimateRideTaskClient
{

    // Re-runs the ride estimation unless an estimation is still running
    private class ReEstimationRunnable implements Runnable {

      @Override
      public void run() {
        // Any exception is swallowed here so a failed re-estimation cannot crash the app from a
        // posted runnable; the stack trace is printed only in builds with logging enabled.
        try {
          // No re-estimation once the activity is finishing.
          if (!isFinishing()) {
            // At most one estimation runs at a time; a task that is null, pending or finished lets
            // a new one start, and a running one makes this pass a no-op rather than queueing a
            // second request.
            if (estimateRideTask == null
                || estimateRideTask.getStatus() != AsyncTask.Status.RUNNING) {
              BuildConfig.LOGGING_ENABLED.booleanValue();
              estimateRide2(false, true);

            } else BuildConfig.LOGGING_ENABLED.booleanValue();
          }
        } catch (Exception e) {
          if (BuildConfig.LOGGING_ENABLED)
            e.printStackTrace();
        }
      }
    }

    /**
     * Static, and holds the activity only through a weak reference, so messages still queued after
     * the activity is destroyed do not keep it in memory.
     */
    private static class DurationTimerHandler extends Handler {

        private final WeakReference<Activity> activityRef;

        DurationTimerHandler(Activity activity) {
            super();
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may already have been collected; the message is then dropped.
            Activity activity = activityRef.get();
            if (activity != null) {
                // The constructor accepts any Activity but the handler casts to this class; a
                // failed cast, or any error while updating the text, is ignored, so a tick is lost
                // rather than crashing.
                try {
                    ((ActivityAddressSelectionMap) activity).updateElapsedTimeText(null);
                } catch (Exception e) {
                    // Just in case
                }
            }
        }
    }

    /**
     * Static, so this value is shared by all instances and outlives activity recreation for the
     * life of the process.
     */
    private static boolean appVisible;
    /**
     * Static like appVisible; a recreated activity sees the value left by the previous instance.
     */
    private static boolean initialized;
    private ScrollView scrollContainer;
    private LinearLayout addressPanelLayout;
    private TextView detailsText;
    private LinearLayout addressListPanel;
    private TextView addressHintText;
    private TextView addressLabel;
    private ImageView arrowIcon;
    private LinearLayout commentLayout;
    private TextView addressTitleText;
    private TextView statusText;
    private LinearLayout extrasPanel;
    private TextView bottomHintText;
    private TextView durationText;
    private LinearLayout actionLayout;
    private TextView drawerSubtitleText;
    private View dateDivider;
    private RelativeLayout mapOverlayLayout;
    private TextView cancelText;
    private LinearLayout bottomButtonsContainer;
    private TextView carTypeValueText;
    private TextView drawerTitleText;
    private LinearLayout arrivingContainer;
    private TextView efText;
    private View carrierSeparator;
    private LinearLayout commentPanel;
    private TextView addressText;
    private View bottomDivider;
    private LinearLayout detailsContainerLayout;
    private TextView carrierText;
    private View addressDivider;
    private LinearLayout orderButtonsExpandedLayout;
    private TextView destinationLabel;
    private View separatorView;
    private RelativeLayout markerLayout;
    private ImageView actionBarMenuIcon;
    private ImageView carrierLogoIcon;
    private ImageView actionBarLogoIcon;
    private ImageView callingAdvIcon;
    private ImageView destinationIcon;
    private ImageView centerMarkerImage;
    private View centerPinView;
    private ImageView paymentIcon;
    private View bottomSheetView;
    private View overlayView;
    private ViewRideFinishedFeedback rideFinishedFeedbackView;
    private View bottomPanel;
    private FrameLayout mapContainer;
    private ViewAppVersionCheck appVersionCheckView;
    private View firstNoteDivider;
    private FrameLayout feedbackContainer;
    private View navigationDivider;
    private ScrollView callingAdvScrollView;
    private ImageView carIcon;
    private LinearLayout favoritesLayout;
    private TouchableMapFragment mapFragment;
    private TextView extrasLabel;
    private TextView cityText;
    private GoogleMap googleMap;
    private TextView firstNoteText;
    private LinearLayout carTypeLayout;
    private Animation fadeInAnimation;
    private TextView arrivingText;
    private TextView destinationEditText;
    private Animation fadeOutAnimation;
    private TextView arrivingTimerText;
    private TextView cancelLabel;
    private Animation blinkAnimation;
    private TextView estimatePriceText;
    private CallingProgressView callingProgressView;
    private TextView buttonOrderNow;
    private RelativeLayout callingBigWaitLayout;
    private TextView efValueText;
    private LinearLayout cancelLayout;
    private TextView orderHintText;
    private TextView callingBigMessageContentText;
    private SingleMarkerAnimation markerAnimation;
    private LinearLayout collapsedLayout;
    private ProgressBar progressBar;
    private SingleMarkerAnimation driverMarkerAnimation;
    private TextView cancelOrderText;
    private ImageView callDriverIcon;
    private LinearLayout driverPhonePanel;
    private TextView callingBigWillTakeUpToText;
    private ImageView markerIcon;
    private CallingProgressView callingProgressBigView;
    private LinearLayout carrierPanel;
    private RelativeLayout callingAdvWaitLayout;
    private boolean mapReady;
    private TextView carrierNameText;
    private LinearLayout callingContainer;
    private boolean layoutReady;
    private TextView callingAdvMessageTitleText;
    private TextView arrivingTextView;
    private TextView callingAdvImageTitleText;
    private TextView destinationAddressText;
    private RelativeLayout actionBarLayout;
    private View overlayBackgroundView;
    private LinearLayout bottomPanelLayout;
    private LinearLayout addressContainer;
    private LinearLayout bottomButtonsLayout;
    private LinearLayout actionButtonsLayout;
    private ImageView backButtonIcon2;
    private LinearLayout carPanel;
    private RelativeLayout carLayout;
    private ImageView actionBarLoadingIcon;
    private LinearLayout gpsEnabledPanel;
    private RelativeLayout carrierLayout;
    private TextView hintText;
    private LinearLayout gpsEnabledDivider;
    private TextView carrierPhoneText;
    private RelativeLayout addressLayout;
    private TextView confirmButtonText;
    private TextView cancelButtonText;
    private RelativeLayout leftButtonLayout;
    private LinearLayout confirmLayout;
    private View arrivalDivider;
    private DrawerLayout drawerLayout;
    private LinearLayout addressPanel;
    private View carSeparator;
    private SlideDateTimePicker dateTimePicker;
    private View navigationDrawerView;
    private LinearLayout actionButtonsPanel;
    private RelativeLayout rateDriverLayout;
    private LinearLayout commentsContainer;
    private RelativeLayout rideFinishedFeedbackLayout;
    private RelativeLayout mapLayout;
    private RelativeLayout fromAddressLayout;
    private RelativeLayout destinationEditLayout;
    private ImageView actionBarBackIcon;
    private RelativeLayout toAddressLayout;
    private RelativeLayout addressFieldLayout;
    private ImageView backButtonIcon;
    private CustomEditText fromAddressEdit;
    private RelativeLayout addressFieldsPanel;
    private RelativeLayout bottomBarLayout;
    private CustomEditText toAddressEdit;
    private RelativeLayout efTiLayout;
    private RelativeLayout extraLayout;
    private TextView fromAddressText;
    private ImageView addressFlagIcon;
    private ImageView centerMarkerIcon;
    private TextView toAddressText;
    private LinearLayout addressFieldsContainer;
    private TextView headerText;
    private ProgressBar loadingProgress;
    private TextView carrierNameLabel;
    /**
     * Null means no order is known to this screen.
     */
    private Long orderId = null;
    private float lastCameraZoom = 0.0F;
    private boolean isOrderScreenVisible = false;
    /**
     * -1 means no state has been applied yet, so the first real state always differs from it.
     */
    private int currentState = -1;
    /**
     * -1 until the camera is first positioned for a state.
     */
    private int lastCameraState = -1;
    /**
     * -1 means no camera change is waiting to be applied.
     */
    private int pendingCameraState = -1;
    private Navigator navigator = null;
    private Marker pickupMarker = null;
    private Marker destinationMarker = null;
    private Marker driverMarker = null;
    private boolean districtChanged = false;
    private boolean autoCameraEnabled = true;
    private boolean autoCameraAllowed = true;
    private boolean isRouteDrawn = false;
    private boolean isRefreshPending = false;
    private boolean animateNextCamera = false;
    private boolean allowAutoLocation = true;
    private long lastMapTouchTime = 0L;
    private boolean locationProvidersEnabled = true;
    private boolean driverSearching = false;
    private EOrder currentOrder = null;
    private EDistrict currentDistrict = null;
    private int districtId = 0;
    private String addressQuery = null;
    private Location lastLocation = null;
    private Geo.GeoLocation currentLocation = null;
    private Geo.GeoLocation fromLocation = null;
    private Geo.GeoLocation toLocation = null;
    private Geo.GeoLocation centerGeoLocation = null;
    private Geo.GeoLocation lastGeoLocation = null;
    private Directions directions = null;
    private boolean routeRequested = false;
    private Integer estimatedDistance = null;
    private String cancelReason = null;
    private Integer carClassId = null;
    private String driverName = null;
    private Integer carId = null;
    private String currencySymbol = "";
    private String messageTitle = null;
    private String destinationAddress = null;
    private String driverInfo = null;
    private String driverPhone = null;
    private long orderTime = 0L;
    private long arrivalTime = 0L;
    private Double driverLatitude = null;
    private Double driverLongitude = null;
    private Integer driverDirection = null;
    /**
     * Created during construction, so it posts to the looper of the thread that builds the
     * activity.
     */
    private final Handler handler = new Handler();
    private OrderUpdateRunnable orderUpdateRunnable = null;
    private OrderUpdateTask orderUpdateTask = null;
    private RefreshLocationTask refreshLocationTask = null;
    private UpdateAddressFromLocationTask updateAddressTask = null;
    private ConfirmSelectedLocationsTask confirmLocationsTask = null;
    private CreateOrderTask createOrderTask = null;
    private String paymentMethodId = null;
    private String paymentMethodType = null;
    private String orderNotes = null;
    private long createdAt = 0L;
    private boolean isExpressOrder = false;
    private boolean autoAddressUpdate = true;
    private boolean changedByClick = false;
    private boolean destinationFieldActive = false;
    /**
     * Built in a field initializer with this instance, before onCreate runs.
     */
    private final AfterTextChangedHandler afterTextChangedHandler = new AfterTextChangedHandler(this);
    private boolean estimateRunning = false;
    private boolean dispatchChangeAllowed = true;
    private DispatchChangeDialog dispatchChangeDialog = null;
    private ArrivingCountDownTimer arrivingTimer = null;
    private Timer durationTimer = null;
    /**
     * Receives this instance during construction but keeps only a weak reference to it.
     */
    private final DurationTimerHandler durationTimerHandler = new DurationTimerHandler(this);
    private boolean isDurationTimerRunning = false;
    private Picasso picasso = null;
    private int markerAnimationCount = 0;
    private int activityResult = -1;
    private DriversOnMapUtils driversOnMapUtils = new DriversOnMapUtils();
    private EstimateRideTask estimateRideTask = null;
    private ReEstimationRunnable reEstimationRunnable = new ReEstimationRunnable();
    private String estimateRequestTag = null;
    private boolean isFirstLaunch = true;
    private boolean isEstimating = false;
    private CancelOrderTask cancelOrderTask = null;
    private MapSettledTask mapSettledTask = null;

    // Switches between the "enable location" panel and the normal panel when location providers change
    private final BroadcastReceiver locationProvidersReceiver = new BroadcastReceiver() {

        // Reacts to location provider changes while the order-entry state is shown; in any other
        // state the broadcast is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
      // The string is the platform's providers-changed action; the intent is null-checked, but its
      // action is assumed to be non-null.
      if (intent != null && intent.getAction().equals("android.location.PROVIDERS_CHANGED")) {
                // Only state 1 swaps panels; other states keep their layout whatever the provider
                // status.
                if (currentState == 1) {
          // GPS was turned back on. The "enable location" prompt is hidden only if carPanel is
          // visible, so a broadcast that arrives while that panel is hidden changes nothing.
          if (Utils.isGpsEnabled(context)) {
            if (carPanel.getVisibility() == View.VISIBLE) {
              gpsEnabledPanel.setVisibility(View.GONE);
              gpsEnabledDivider.setVisibility(View.VISIBLE);
              // Location updates are requested again because they only become useful now that GPS
              // is on.
              registerLocationReceiver();
            }
                    } else if (locationProvidersEnabled) {
            // GPS is off: the address controls are hidden and the prompt is shown in their place.
            // locationProvidersEnabled is not changed here, so repeated broadcasts set the same
            // visibilities again, which changes nothing.
            backButtonIcon2.setVisibility(View.GONE);
            hintText.setVisibility(View.GONE);
            addressContainer.setVisibility(View.GONE);
            gpsEnabledDivider.setVisibility(View.GONE);
            // The prompt and carPanel become visible together; the GPS-on branch above depends on
            // carPanel being visible.
            gpsEnabledPanel.setVisibility(View.VISIBLE);
            carPanel.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };
}
