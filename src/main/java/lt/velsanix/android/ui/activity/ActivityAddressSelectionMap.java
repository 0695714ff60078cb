package lt.velsanix.android.ui.activity;

import android.Manifest;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.googlecode.android.widgets.DateSlider.DateTimeSlider;
import com.googlecode.android.widgets.DateSlider.labeler.TimeLabeler;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.tyczj.mapnavigator.Directions;
import com.tyczj.mapnavigator.Navigator;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javolution.util.FastList;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.VelsaNix;
import lt.velsanix.android.api.ApiResponse;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.database.DatabaseHandler;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.ECompany;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistanceCalcResult;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.model.EOrder.OrderStatus;
import lt.velsanix.android.model.EPaymentMethod;
import lt.velsanix.android.model.EUser;
import lt.velsanix.android.model.OrderSummary;
import lt.velsanix.android.service.AlarmReceiver;
import lt.velsanix.android.service.VelsanixFirebaseMessagingService;
import lt.velsanix.android.ui.activity.addressselectionmap.ASMConfiguration;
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
import lt.velsanix.android.ui.fragments.LocationSelectorFragment;
import lt.velsanix.android.ui.fragments.NavigationDrawerFragment;
import lt.velsanix.android.ui.fragments.RideDetailsFragment;
import lt.velsanix.android.ui.widget.CallingProgressView;
import lt.velsanix.android.ui.widget.appversioncheck.IViewAppVersionCheck;
import lt.velsanix.android.ui.widget.appversioncheck.ViewAppVersionCheck;
import lt.velsanix.android.ui.widget.custom.CustomEditText;
import lt.velsanix.android.ui.widget.datetimepicker.SlideDateTimeListener;
import lt.velsanix.android.ui.widget.datetimepicker.SlideDateTimePicker;
import lt.velsanix.android.ui.widget.touchablemap.TouchableMapFragment;
import lt.velsanix.android.ui.widget.touchablemap.TouchableMapStateListener;
import lt.velsanix.android.ui.widget.viewridefinishedfeedback.IViewRideFinishedFeedback;
import lt.velsanix.android.ui.widget.viewridefinishedfeedback.ViewRideFinishedFeedback;
import lt.velsanix.android.util.DisplayUtils;
import lt.velsanix.android.util.FontsUtils;
import lt.velsanix.android.util.Utils;
import lt.velsanix.android.util.geo.Geo;
import lt.velsanix.android.util.markeranimation.LatLngInterpolator;
import lt.velsanix.android.util.markeranimation.SingleMarkerAnimation;
import lt.velsanix.android.util.markeranimation.SingleMarkerAnimationICS;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Main map screen for picking addresses and following an order; it is the callback client for its
 * map, drawer, dialogs, widgets and background tasks, so their results all land on this one
 * instance.
 *
 * Main activity with a map.
 *
 * Address selection map activity
 *
 * This map screen handles choosing the pickup and destination and following the resulting order.
 * currentState selects which views and title are shown.
 *
 * The address selection map screen. It receives map camera, drawer, dialog and background task
 * callbacks directly, so all of them arrive on this one object.
 *
 * The map screen for choosing addresses, ordering a ride and following it. It is the listener for
 * its own map, drawer, dialogs, widgets and background tasks.
 *
 * Map screen that hosts address entry, ordering, ride tracking and feedback. It acts as the client
 * for many tasks, dialogs and views, so callbacks arrive from several sources. Behaviour depends
 * on currentState: text edits are handled only in state 2, and fresh fixes update the address only
 * in state 1.
 *
 * Map screen for choosing an address and following an order. It receives the map, drawer, dialog
 * and background-task callbacks listed here, and its views are driven by currentState and mOrder.
 *
 * Map screen that drives pickup and destination selection, estimation and the tracking of an
 * active or finished order. Its screen mode is kept in currentState. It implements the callbacks
 * of its tasks, dialogs and widgets directly.
 *
 * Map screen for picking addresses, placing an order and following it. Behaviour switches on
 * currentState: states 1 and 5 react to map drags, and state 4 shows the calling or cancel
 * progress.
 */
@SuppressWarnings("ConstantConditions")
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
     *
     * This is static, so one flag is shared by every instance of this activity.
     *
	 * When set, the price is re-estimated on the next resume
     */
    private static boolean appVisible;

    /**
     * Static like appVisible; a recreated activity sees the value left by the previous instance.
     *
	 * When set, the price is recalculated on the next resume
     */
    private static boolean initialized;

    // ==========================
    // VIEWS
    // ==========================
    /**
     * Necessary view references
     */
    private ScrollView scrollContainer;
    private LinearLayout addressPanelLayout;
    private TextView detailsText;
    private RelativeLayout addressListPanel;
    private TextView addressHintText;
    private TextView addressLabel;
    private ImageView arrowIcon;
    private LinearLayout commentLayout;
    private TextView addressTitleText;
    private TextView statusText;
    private LinearLayout extrasPanel;
    private TextView bottomHintText;
    private TextView durationText;
    private View actionLayout;
    private TextView drawerSubtitleText;
    private View dateDivider;
    private RelativeLayout mapOverlayLayout;
    private TextView cancelText;
    private LinearLayout bottomButtonsContainer;
    private TextView carTypeValueText;
    private TextView drawerTitleText;
    private RelativeLayout arrivingContainer;
    private TextView efText;
    private View carrierSeparator;
    private LinearLayout commentPanel;
    private TextView addressText;
    private View bottomDivider;
    private LinearLayout detailsContainerLayout;
    private View carrierText;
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

	/**
	 * Object to hold the map fragment that is used to construct the map object
	 */
    private TouchableMapFragment mapFragment;
    private TextView extrasLabel;
    private TextView cityText;

	/**
	 * The GoogleMap object
	 */
    private GoogleMap googleMap;
    private TextView firstNoteText;
    private LinearLayout carTypeLayout;
    private Animation fadeInAnimation;
    private TextView arrivingText;
    private CustomEditText destinationEditText;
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

    // ===========================
    // MAP
    // ===========================
    private TextView arrivingTextView;
    private TextView callingAdvImageTitleText;
    private TextView destinationAddressText;
    private LinearLayout actionBarLayout;
    private View overlayBackgroundView;
    private LinearLayout bottomPanelLayout;
    private LinearLayout addressContainer;
    private LinearLayout bottomButtonsLayout;
    private LinearLayout actionButtonsLayout;
    private ImageView backButtonIcon2;
    private LinearLayout carPanel;
    private View carLayout;
    private ImageView actionBarLoadingIcon;
    private LinearLayout gpsEnabledPanel;
    private RelativeLayout carrierLayout;
    private TextView hintText;
    private LinearLayout gpsEnabledDivider;
    private TextView carrierPhoneText;
    private View addressLayout;
    private TextView confirmButtonText;
    private TextView cancelButtonText;
    private RelativeLayout leftButtonLayout;
    private LinearLayout confirmLayout;
    private View arrivalDivider;

	/**
	 * Navigation drawer control
	 */
    private DrawerLayout drawerLayout;
    private LinearLayout addressPanel;
    private View carSeparator;
    private SlideDateTimePicker dateTimePicker;

    // ===========================
    // LOGIC
    // ===========================
    private View navigationDrawerView;
    private LinearLayout actionButtonsPanel;
    private RelativeLayout rateDriverLayout;
    private LinearLayout commentsContainer;
    private RelativeLayout rideFinishedFeedbackLayout;
    private RelativeLayout mapLayout;
    private RelativeLayout fromAddressLayout;
    private RelativeLayout destinationEditLayout;

    /*
     * Layout elements / controls references
     */
    private ImageView actionBarBackIcon;
    private RelativeLayout toAddressLayout;
    private RelativeLayout addressFieldLayout;
    private ImageView backButtonIcon;

	/**
	 * From address field in address selection screen
	 */
    private CustomEditText fromAddressEdit;
    private LinearLayout addressFieldsPanel;
    private LinearLayout bottomBarLayout;
    private CustomEditText toAddressEdit;
    private RelativeLayout efTiLayout;
    private RelativeLayout extraLayout;
    private TextView fromAddressText;
    private ImageView addressFlagIcon;
    private ImageView centerMarkerIcon;
    private TextView toAddressText;
    private LinearLayout addressFieldsContainer;
    private TextView headerText;

	/** Progress bar to show user that something is being done */
    private ProgressBar loadingProgress;
    private TextView carrierNameLabel;

    /*
     * Other common values
     */
    /**
     * Null means no order is known to this screen.
     *
     * Activity variables
     */
    private Long orderId = null;
    private float lastCameraZoom = 0.0F;

    /**
     * Set by a first Menu key down and cleared on long press or on key up. onKeyUp toggles the
     * drawer only while it is true.
     */
    private boolean isOrderScreenVisible = false;

    /**
     * -1 means no state has been applied yet, so the first real state always differs from it.
     *
	 * Reference to activity current layout state
     *
     * -1 means no state has been applied yet. switchState treats -1 as state 1.
     *
     * Stays -1 until a state is set. 1 is the initial state and 5 is the order state checked in
     * expandViews.
     *
     * Starts at -1, which matches no state that hideLoadingLocation tests for.
     *
     * This is -1 until a state is assigned. invalidateActionBar reacts only to values 1 to 5.
     *
     * -1 until a state is set; invalidateExpandableOrderInfo checks it against 5.
     *
     * -1 is the initial value, before any state has been set. The code branches on 1, 3 and 5.
     *
     * -1 means no state has been set yet. Only state 3 lets the call button create an order, and
     * an approved payment moves the activity to state 4.
     *
     * Holds one of the STATE_ constants once a state has been set.
     *
     * Stays -1 until switchState assigns a state, so neither state-dependent branch runs before
     * that.
     *
     * -1 matches no case in invalidateBottomButtons, so the whole bottom button row stays hidden
     * until a real state is set.
     *
     * -1 until a state has been chosen. Otherwise it holds one of the STATE constants above and is
     * passed to switchState.
     *
	 * Current state, which determines various UI elements are drawn
     *
	 * -1 until a state is set; the text handler acts only in state 2.
     */
    private int currentState = -1;

    /**
     * -1 until the camera is first positioned for a state.
     *
	 * Despite their names, these hold the x and y screen pixels of the point under the centre
	 * marker. They are -1 until the first layout pass sets them.
     */
    private int lastCameraState = -1;

    /**
     * -1 means no camera change is waiting to be applied.
     */
    private int pendingCameraState = -1;
    private Navigator navigator = null;

	/**
	 * Marker for pickup location on the map at the address selection screen
	 */
    private Marker pickupMarker = null;
    private Marker destinationMarker = null;
    private Marker driverMarker = null;

	/**
	 * Set when the map is touched in state 1 or 5, and cleared once a MapSettledTask is started
	 * for that drag.
	 */
    private boolean districtChanged = false;

	/**
	 * Boolean to store information if map camera should be controlled automatically
	 *
     * The camera follows the driver only when both flags are true.
	 */
    private boolean autoCameraEnabled = true;
    private boolean autoCameraAllowed = true;
    private boolean isRouteDrawn = false;
    private boolean isRefreshPending = false;
    private boolean animateNextCamera = false;

    // auto location refreshing for address fields
    private boolean allowAutoLocation = true;

	// Last time user touched the map
    private long lastMapTouchTime = 0L;
    private boolean locationProvidersEnabled = true;

    /**
     * Guards refreshLocation against overlapping runs.
     */
    private boolean driverSearching = false;

    /*
     * Cached data
     */
    // ===========================
    // LOCATION
    // ===========================
	/**
	 * Reference to currently created order, if any
	 */
    private EOrder currentOrder = null;
    private EDistrict currentDistrict = null;

	/**
	 * Reference to current districtId
	 *
     * Used only to load the district from the database when currentDistrict is not cached.
	 *
	 * 0 means no district. changeDistrict keeps only ids of 1 or more that exist in EDatabase.
	 */
    private int districtId = 0;
    private String addressQuery = null;
    private Location lastLocation = null;
    private Geo.GeoLocation currentLocation = null;
    private Geo.GeoLocation fromLocation = null;
    private Geo.GeoLocation toLocation = null;
    private Geo.GeoLocation centerGeoLocation = null;
    private Geo.GeoLocation lastGeoLocation = null;

	/**
	 * Direction object used to draw path between two points
	 */
    private Directions directions = null;
    private boolean routeRequested = false;
    private Integer estimatedDistance = null;
    private String cancelReason = null;
    private Integer carClassId = null;
    private String driverName = null;
    private Integer carId = null;

    /**
     * Appended after every price, so when it is empty the price texts end in a space.
     */
    private String currencySymbol = "";
    private String messageTitle = null;
    private String destinationAddress = null;
    private String driverInfo = null;
    private String driverPhone = null;
    private long orderTime = 0L;
    private long arrivalTime = 0L;

    /**
     * Null until the driver position is known; 0 is treated like null when the distance is
     * computed.
     */
    private Double driverLatitude = null;
    private Double driverLongitude = null;
    private Integer driverDirection = null;

    // ===========================
    // COUNTERS
    // ===========================
    /**
     * Created during construction, so it posts to the looper of the thread that builds the
     * activity.
     *
     * The handler is created with the activity, so it is bound to the looper of the thread that
     * constructs the activity.
     *
     * new Handler() binds to the looper of the constructing thread, so the delayed restore
     * runnable runs on that same thread.
     *
     * Created while the activity is constructed. It carries the delayed marker refresh and the
     * periodic re-estimation.
     *
	 * {@link android.os.Handler} object used to run delayed tasks on main UI thread
     *
	 * Created while the activity is constructed, so it posts to that thread's looper.
     */
    private final Handler handler = new Handler();
    private OrderUpdateRunnable orderUpdateRunnable = null;
    private OrderUpdateTask orderUpdateTask = null;
    private RefreshLocationTask refreshLocationTask = null;

	/**
	 * Background task thats determines address by clicked LatLng
	 */
    private UpdateAddressFromLocationTask updateAddressTask = null;
    private ConfirmSelectedLocationsTask confirmLocationsTask = null;
    private CreateOrderTask createOrderTask = null;
    private String paymentMethodId = null;
    private String paymentMethodType = null;
    private String orderNotes = null;

    /**
     * onResetClicked sets this back to 0 and passes that value to the ride details fragment.
     *
	 * createdAt is the scheduled ride time in epoch milliseconds, and 0 means order now. Every
	 * reader treats only values above 0 as a chosen time.
     */
    private long createdAt = 0L;
    private boolean isExpressOrder = false;
    private boolean autoAddressUpdate = true;
    private boolean changedByClick = false;
    private boolean destinationFieldActive = false;

    /**
     * Built in a field initializer with this instance, before onCreate runs.
     *
     * Delays address lookups while the user types; message what is 0 for the origin field and 1
     * for the destination.
     */
    private final AfterTextChangedHandler afterTextChangedHandler = new AfterTextChangedHandler(this);
    private boolean estimateRunning = false;
    private boolean dispatchChangeAllowed = true;
    private DispatchChangeDialog dispatchChangeDialog = null;
    private ArrivingCountDownTimer arrivingTimer = null;
    private Timer durationTimer = null;

    /**
     * Receives this instance during construction but keeps only a weak reference to it.
     *
	 * The handler is created as the activity is constructed, so it binds to that thread's looper.
     */
    private final DurationTimerHandler durationTimerHandler = new DurationTimerHandler(this);
    private boolean isDurationTimerRunning = false;
    private Picasso picasso = null;

    /**
     * This code sets it to 0, 1 or 2.
     *
     * While non-zero, invalidateExpandableOrderInfo leaves the bottom panel and destination row
     * visibility unchanged.
     */
    private int markerAnimationCount = 0;

    /**
     * -1 means nothing is pending. 1 is approved, 2 cancelled and 3 error, as handled in
     * checkActivityResult, which resets the value to -1 after use.
     */
    private int activityResult = -1;
    private DriversOnMapUtils driversOnMapUtils = new DriversOnMapUtils();
    private EstimateRideTask estimateRideTask = null;
    private ReEstimationRunnable reEstimationRunnable = new ReEstimationRunnable();
    private String estimateRequestTag = null;
    private boolean isFirstLaunch = true;
    private boolean isEstimating = false;
    private CancelOrderTask cancelOrderTask = null;

	/** Map settled task */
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

	private static boolean activityVisible;
	private RelativeLayout rideDetailsLayout;
	private TextView carMarkText;
	private TextView carModelText;
	private TextView carColorText;
	private RelativeLayout fakeMarkerLayout;
	private View dividerView;
	private View dimView;
	private ScrollView detailsScrollView;
	private TextView carRegIdText;
	private TextView driverNameText;
	private CallingProgressView orderCallingProgressView;
	private RelativeLayout callingLayout;
	private LinearLayout arrivingBlock;
	private CallingProgressView driverCallingProgressView;
	private TextView commentText;
	private TextView priceText;
	private View bottomSheetLayout;
	private RelativeLayout ridingLayout;
	private RelativeLayout feedbackLayout;
	private RelativeLayout actionBarLoadingLayout;
	private RelativeLayout pickupMarkerPlaceholder;
	private TextView distanceText;
	private float mapZoom = 0.0F;

	/**
	 * Boolean to store information, if map is on location following state
	 */
	private boolean isLocationFollowing = false;

	/**
	 * Time in seconds of the last accepted order status update
	 *
	 * Epoch seconds; compared with the current time by the order update polling.
	 */
	private long estimateStartTime = 0L;

    /**
     * 0 when the driver location came without a timestamp.
     */
	private long driverLocationTime = 0L;
	private int callingState = -1;

	/**
	 * Broadcast receiver to listen to order status change updates related to our currently active order
	 */
	private final BroadcastReceiver orderStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// One timestamp is captured up front so that estimateStartTime (in seconds) and
			// DateToArrive (in milliseconds) both come from the same instant.
			final long suppose_current_time = System.currentTimeMillis();
			if (intent == null) {
				return;
			}
			logDebug("mOrderStatusUpdateReceiver onReceive() extras=" + (intent.getExtras() != null ? intent.getExtras().toString() : "null"));

			// check if event regards to the same order as the current one and if so, proceed
			String OrderId = intent.getStringExtra("OrderID");
			// Broadcasts for any other order are dropped completely, including their driver
			// coordinates.
			if ((currentOrder != null) && (currentOrder.getId() != null) && currentOrder.getId().equals(OrderId)) {
				String statusID = intent.getStringExtra("OrderStatusID");
				EOrder.OrderStatus status = null;
				// A missing, non-numeric or out-of-range OrderStatusID leaves status null, and the
				// broadcast then makes no status change.
				try {
					status = EOrder.OrderStatus.values()[Integer.valueOf(statusID).intValue()];
				} catch (Exception e) {
				}

				// Set when the order update task has to be restarted
				boolean isChanged = false;
				// Ignore statuses lower than the one we already have
				if ((statusID != null) && (status != null) && (currentOrder.getStatus().ordinal() <= status.ordinal())) {
					estimateStartTime = (suppose_current_time / 1000L);

					// Any accepted status stops a running poll first, so the poll cannot apply an
					// older status over this one.
					if ((orderUpdateTask != null) && (orderUpdateTask.getStatus() == AsyncTask.Status.RUNNING)) {
						orderUpdateTask.cancel(true);
					}

					// Transitions into Arriving, Canceled, Waiting or Reserved are handled separately below
					boolean isRegularUpdate = false;
					// Together these four checks single out a first transition into Arriving,
					// Canceled, Waiting or Reserved, meaning the received status equals one of
					// them while the current status is still below it. Every other accepted status
					// is a regular update.
					if ((status.ordinal() != EOrder.OrderStatus.Arriving.ordinal()) || (currentOrder.getStatus().ordinal() >= EOrder.OrderStatus.Arriving.ordinal())) {
						if ((status.ordinal() != EOrder.OrderStatus.Canceled.ordinal()) || (currentOrder.getStatus().ordinal() >= EOrder.OrderStatus.Canceled.ordinal())) {
							if ((status.ordinal() != EOrder.OrderStatus.Waiting.ordinal()) || (currentOrder.getStatus().ordinal() >= EOrder.OrderStatus.Waiting.ordinal())) {
								if ((status.ordinal() != EOrder.OrderStatus.Reserved.ordinal()) || (currentOrder.getStatus().ordinal() >= EOrder.OrderStatus.Reserved.ordinal())) {
									isRegularUpdate = true;
									try {
										// The changes go onto a copy, and currentOrder itself is
										// not modified here. The copy is what gets stored and
										// passed on.
										final EOrder order = EOrder.copyOrder(currentOrder);
										// Reaching this branch means the order was already
										// Canceled, so a repeated Canceled only flags the order.
										if (status.ordinal() == EOrder.OrderStatus.Canceled.ordinal()) {
											order.setFlagged(Boolean.TRUE);
										}

										Integer minutes = null;
										if (intent.hasExtra("MinutesToArrive")) {
											minutes = intent.getIntExtra("MinutesToArrive", -1);
										}
										String drivercallid_sms = null;
										String ordernotification = null; // Notification text regarding specified status

										String companyId = intent.getStringExtra("CompanyID");
										String driverName = intent.getStringExtra("DriverName");
										String kmPrice = intent.getStringExtra("KmPrice");
										String carreg = intent.getStringExtra("CarRegId");
										String carcolor = intent.getStringExtra("CarColor");
										String carmark = intent.getStringExtra("CarMark");
										String carmodel = intent.getStringExtra("CarModel");

										String PRICE = null;
										String KM = null;
										String CURRENCY = null;
										String ROUTEINCARRYING = null;
										String DURATION = null;
										String ESTIMATEFARE = null;
										String FAREPERMINUTE = null;
										String STARTPRICE = null;
										String MINIMUMFARE = null;
										String DISTANCEPRICE = null;
										String DURATIONPRICE = null;

										drivercallid_sms = intent.getStringExtra("SmsID");
										ordernotification = intent.getStringExtra("OrderNotification");
										if (intent.hasExtra("Price")) {
											PRICE = intent.getStringExtra("Price");
										}
										if (intent.hasExtra("Km")) {
											KM = intent.getStringExtra("Km");
										}
										if (intent.hasExtra("Currency")) {
											CURRENCY = intent.getStringExtra("Currency");
										}
										if (intent.hasExtra("RouteInCarrying")) {
											ROUTEINCARRYING = intent.getStringExtra("RouteInCarrying");
										}
										if (intent.hasExtra("Duration")) {
											DURATION = intent.getStringExtra("Duration");
										}
										if (intent.hasExtra("EstimateFare")) {
											ESTIMATEFARE = intent.getStringExtra("EstimateFare");
										}
										if (intent.hasExtra("FarePerMinute")) {
											FAREPERMINUTE = intent.getStringExtra("FarePerMinute");
										}
										if (intent.hasExtra("StartPrice")) {
											STARTPRICE = intent.getStringExtra("StartPrice");
										}
										if (intent.hasExtra("MinimumFare")) {
											MINIMUMFARE = intent.getStringExtra("MinimumFare");
										}
										if (intent.hasExtra("DistancePrice")) {
											DISTANCEPRICE = intent.getStringExtra("DistancePrice");
										}
										if (intent.hasExtra("DurationPrice")) {
											DURATIONPRICE = intent.getStringExtra("DurationPrice");
										}

										// Create new content value structure
										final ContentValues values = new ContentValues();
										values.put("Status", status.toString());

										// getIntExtra returns -1 when the extra is not an int, so
										// that case and negative values leave the arrival time
										// unchanged.
										if ((minutes != null) && (minutes.intValue() > -1)) {
											// The product is computed in int before it is added to
											// the long time, so it stays exact only up to 35791
											// minutes. For example, 5 minutes adds 300000 ms.
											order.setDateToArrive(suppose_current_time + minutes.intValue() * 60 * 1000);
											values.put("DateToArrive", Long.valueOf(order.getDateToArrive()));
										}
										if ((companyId != null) && (companyId.length() > 0)) {
											order.setCompanyId(companyId);
											values.put("CompanyID", order.getCompanyId());
										}
										if ((driverName != null) && (driverName.length() > 0)) {
											order.setDriverName(driverName);
											values.put("DriverName", order.getDriverName());
										}
										if ((kmPrice != null) && (kmPrice.length() > 0)) {
											order.setKmPrice(kmPrice);
											values.put("KmPrice", order.getKmPrice());
										}
										if ((carreg != null) && (carreg.length() > 0)) {
											order.setCarRegId(carreg);
											values.put("CarRegId", order.getCarRegId());
										}
										// Unlike the other fields, an empty car color is still
										// applied. The readable color name is stored as the
										// order's extra info.
										if (carcolor != null) {
											order.setCarColor(carcolor);
											order.setExtraInfo(lt.velsanix.android.Utils.getCarColorName(getApplicationContext(), carcolor));
											values.put("CarColor", order.getCarColor());
										}
										if ((carmark != null) && (carmark.length() > 0)) {
											order.setCarMark(carmark);
											values.put("CarMark", order.getCarMark());
										}
										if ((carmodel != null) && (carmodel.length() > 0)) {
											order.setCarModel(carmodel);
											values.put("CarModel", order.getCarModel());
										}

										if ((PRICE != null) && (PRICE.length() > 0)) {
											order.setPrice(PRICE);
											values.put("Price", order.getPrice());
										}
										if ((KM != null) && (KM.length() > 0)) {
											order.setRideKm(KM);
											values.put("RideKm", order.getRideKm());
										}
										if ((CURRENCY != null) && (CURRENCY.length() > 0)) {
											order.setCurrency(CURRENCY);
											values.put("Currency", order.getCurrency());
										}
										if ((ROUTEINCARRYING != null) && (ROUTEINCARRYING.length() > 0)) {
											order.setRouteInCarrying(ROUTEINCARRYING);
											values.put("RouteInCarrying", order.getRouteInCarrying());
										}
										if ((DURATION != null) && (DURATION.length() > 0)) {
											order.setRideDuration(DURATION);
											values.put("RideDuration", order.getRideDuration());
										}
										if ((ESTIMATEFARE != null) && (ESTIMATEFARE.length() > 0)) {
											order.setEstimateFare(ESTIMATEFARE);
											values.put("EstimateFare", order.getEstimateFare());
										}
										if ((FAREPERMINUTE != null) && (FAREPERMINUTE.length() > 0)) {
											order.setFarePerMinute(FAREPERMINUTE);
											values.put("FarePerMinute", order.getFarePerMinute());
										}
										if ((STARTPRICE != null) && (STARTPRICE.length() > 0)) {
											order.setStartPrice(STARTPRICE);
											values.put("StartPrice", order.getStartPrice());
										}
										if ((MINIMUMFARE != null) && (MINIMUMFARE.length() > 0)) {
											order.setMinimumFare(MINIMUMFARE);
											values.put("MinimumFare", order.getMinimumFare());
										}
										if ((DISTANCEPRICE != null) && (DISTANCEPRICE.length() > 0)) {
											order.setDistancePrice(DISTANCEPRICE);
											values.put("DistancePrice", order.getDistancePrice());
										}
										if ((DURATIONPRICE != null) && (DURATIONPRICE.length() > 0)) {
											order.setDurationPrice(DURATIONPRICE);
											values.put("DurationPrice", order.getDurationPrice());
										}

										// A failed database write is ignored, and the screen is
										// still updated from the copy.
										try {
											if (values.size() > 0) {
												// Update database record by order ID
												getVelsaNix().getDatabase().updateOrder(order.getId(), values);
											}
										} catch (Exception ie) {
										}
										onOrderStatusChanged(status, order, drivercallid_sms, ordernotification);
									} catch (Exception ie) {
										isChanged = true;
									}
								}
							}
						}
					}

					if (!isRegularUpdate) {
						// Before the first launch is over, a first-time transition only sets
						// isEstimating. The return also skips the poll restart and the driver
						// position update below.
						if (isFirstLaunch) {
							// Only remember that an update came in
							isEstimating = true;
							return;
						}
						// Entering a new phase hands the camera back to automatic control.
						autoCameraEnabled = true;

						if ((status.ordinal() == EOrder.OrderStatus.Waiting.ordinal()) || (status.ordinal() == EOrder.OrderStatus.Reserved.ordinal()) || (status.ordinal() == EOrder.OrderStatus.Canceled.ordinal())) {
							try {
								String paramdrivercallid_sms = intent.getStringExtra("SmsID");
								String paramordernotification = intent.getStringExtra("OrderNotification"); // Notification text regarding specified status
								// The status handler runs only when both SmsID and
								// OrderNotification are present. Otherwise only the poll restart
								// happens.
								if ((paramdrivercallid_sms != null) && (paramordernotification != null)) {
									showNotification(status, currentOrder, paramdrivercallid_sms, paramordernotification);
								}
							} catch (Exception ie) {
							}
						}
						isChanged = true;
					}
				}

				if (isChanged) {
					// Restart the order update task for the current order
					try {
						// The poll is replaced, not reused. The new task starts from currentOrder,
						// not from the copy built above.
						if (orderUpdateTask != null) {
							orderUpdateTask.cancel(true);
						}
						orderUpdateTask = new OrderUpdateTask(ActivityAddressSelectionMap.this, getApplicationContext(), currentOrder,
								getVelsaNix().getCurrentUser(), districtId);
						orderUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					} catch (Exception ie) {
					}
				}

				// Update driver location from intent
				double latitude = intent.getDoubleExtra("Latitude", 0.0);
				double longitude = intent.getDoubleExtra("Longitude", 0.0);
				Integer direction = intent.getIntExtra("Direction", -1);
				if (direction.intValue() == -1) { // -1 means no direction supplied
					direction = null;
				}

				if ((latitude != 0.0) && (longitude != 0.0)) {
					driverLatitude = latitude;
					driverLongitude = longitude;
					driverDirection = direction;

					// This time is refreshed only when the status was accepted, so a location
					// carried by an ignored status reuses the previous time.
					driverLocationTime = estimateStartTime;

					// Show driver position only while current order is in range of Arriving till Completed
					if ((driverLatitude > 0.0) && (driverLongitude > 0.0) && (currentOrder != null) && (currentOrder.getStatus() != null)) {
						if (currentOrder.getStatus().ordinal() >= EOrder.OrderStatus.Arriving.ordinal()) {
							if (currentOrder.getStatus().ordinal() <= EOrder.OrderStatus.Completed.ordinal()) {
								try {
									// The camera follows the driver only when it is both enabled
									// and allowed.
									updateDriverMarker(autoCameraEnabled && autoCameraAllowed);
								} catch (Exception be) {
									if (BuildConfig.debug) {
										be.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
		}
	};
	private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// Check whenever network changes
				if (intent.getAction().equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
					logDebug("onReceive() network state receiver");
					checkIfNetworkIsAvailable();
				}
			}
		}
	};

	/**
	 * Returns false only when the user is blocked from continuing. Outside state 1 it always
	 * returns true without reading the settings.
	 */
	private boolean checkAppVersion() {
		logDebug("checkAppVersion()");

		boolean canContinue = true;
		// State 1 is the address selection state
		if (currentState == 1) {
			SharedPreferences settings = this.getSharedPreferences("eTaxi", 0);
			// Missing settings default to 0, which never triggers either notice.
			int minimalVersionAllowed = settings.getInt("PREFS_MINIMAL_APP_VERSION_ALLOWED", 0);
			int newestAvailableVersion = settings.getInt("PREFS_NEWEST_APP_VERSION", 0);

			// 79 is the version of this build
			if (79 < newestAvailableVersion) {
				// The minimal version is only checked when a newer version is advertised. So a
				// minimal version above 79 blocks the user only if the newest version is also
				// above 79.
				if (79 < minimalVersionAllowed) {
					// Block the user until the app is updated
					showAppVersionCheck(true);
					canContinue = false;
				} else {
					// The optional notice is shown once, until PREFS_APP_VERSION_CHECK_SHOWED is
					// set.
					if (!settings.getBoolean("PREFS_APP_VERSION_CHECK_SHOWED", false)) {
						// If this is the first time app informs, that there is newer version available
						showAppVersionCheck(false);
					}
				}
			}
		}

		return canContinue;
	}

	/**
	 * Moves from address selection to the calculating state once a pickup is chosen. Passing false
	 * skips the version check, for a caller that has already passed it.
	 */
	private void onButtonConfirmClicked(boolean checkAppVersion) {
		logDebug("onButtonConfirmClicked() checkAppVersion=" + checkAppVersion);

		// State 1 is the address selection state; ignore while progress is visible
		if ((currentState == 1) && (loadingProgress.getVisibility() != View.VISIBLE)) {
			// check to see if we have final addressText
			boolean hasAddress = fromAddressEdit.getText().toString().trim().length() > 0;
			// The confirm goes ahead only with a non-blank address plus a visible pickup marker.
			boolean isModified = false;

			// Pickup marker must be visible and set on a valid location
			if ((pickupMarker != null) && pickupMarker.isVisible()) {
				LatLng position = pickupMarker.getPosition();
				// A marker exactly at (0, 0) is treated as not yet placed. Any other position,
				// including one with a single zero coordinate, is accepted.
				if ((position != null) && ((position.latitude != 0.0) || (position.longitude != 0.0))) {
					isModified = hasAddress;
				}
			}

			if (!isModified) {
				// When something is missing, the address label is animated to draw attention
				// instead of proceeding.
				addressLabel.startAnimation(this.fadeInAnimation);
			}

			// Because of the short circuit, the version check runs only after the address is
			// valid, and only when checkAppVersion is true.
			if (isModified && (!checkAppVersion || checkAppVersion())) {
				try {
					// Analytics is best effort, and any failure here never blocks the state
					// change. Reporting is on unless the preference was set to false.
					boolean canReport = getVelsaNix().getPrefs().getBoolean("PREFS_SELECTED_ADDRESS_FROM_MAP_WITHOUT_SUGGESTIONS", true);
					if (canReport) {
						try {
							Bundle params = new Bundle();
							getVelsaNix().getAnalytics().logEvent("Selected_address_from_map_wo_suggestions", params);
						} catch (Exception e) {
							if (BuildConfig.debug) {
								e.printStackTrace();
							}
						}
					}
				} catch (Exception e) {
				}

				// State 3 is the calculating state
				switchState(3, true);
			}
		}
	}

    // region member class
    private class DurationTimerTask extends TimerTask {
        @Override
        public void run() {
            // The Timer runs on its own thread, so each tick is only posted to
            // durationTimerHandler as empty message 0.
            ActivityAddressSelectionMap.this.durationTimerHandler.sendEmptyMessage(0);
        }
    }
    private TextView labelTitleText;
    private FrameLayout containerLocationSelector2;
    private GoogleMap mGoogleMap;
    private TextView labelCallingAd;
    private LinearLayout callingBigMessageLayout;
    private RelativeLayout mapOverlayLayout2;
    private LinearLayout panelGPSEnabled;
    private TextView hintText2;
    private LinearLayout gpsDivider;
    private TextView rideStatusTextView;
    private LinearLayout playServicesErrorPanel;
    private DrawerLayout mDrawerLayout;
    private View drawerView;
    private TextView labelAddress;
    private TextView labelDestinationHint;
    private String orderId2 = null;

    // endregion

    private void startOrderCompanies() {
        logDebug("startCarriersSelectionActivity()");
        // Nothing starts without a positive district id.
        if (districtId > 0) {
            // Price estimation is requested only when both address labels have text. The pickup
            // label is trimmed and the destination label is not.
            startActivity(new Intent(this, OrderCompanies.class)
                    .putExtra("ACTIVITY_REQUEST_ORDER_COMPANIES_DISTRICT_ID", districtId)
                    .putExtra("EXTRA_PRICE_ESTIMATION_EXECUTE",
                            labelAddress.getText().toString().trim().length() > 0
                                    && labelDestinationHint.getText().toString().length() > 0)
                    .putExtra("EXTRA_PRICE_ESTIMATION_LOCATION_FROM",
                            fromLocation != null ? fromLocation.toString() : null)
                    .putExtra("EXTRA_PRICE_ESTIMATION_LOCATION_TO",
                            toLocation != null ? toLocation.toString() : null)
                    .putExtra("EXTRA_PRICE_ESTIMATION_DISPATCH", createdAt)
                    .putExtra("EXTRA_PRICE_ESTIMATION_PASSENGER_COUNT",
                            isExpressOrder ? 5 : 0)
                    .putExtra("EXTRA_SELECTED_PAYMENT_METHOD_ID", paymentMethodId)
                    .putExtra("EXTRA_SELECTED_PAYMENT_METHOD_TYPE", paymentMethodType)

            );
        }
    }

    /**
     * Check the ETTL (estimate price time to live).
     */
    private void checkEstimatePriceTtl() {
        int eTtl = getVelsaNix().getPrefs().getInt("PREFS_ETTL", 180);
        long latestEstimation = getVelsaNix().getPrefs().getLong(
                "PREFS_LAST_ESTIMATION_GOT", 0);
        long ttl = System.currentTimeMillis() - latestEstimation;
        // PREFS_ETTL is in seconds and the stored time is in milliseconds, so it is scaled by
        // 1000L. The long literal keeps a large preference value from overflowing int. With no
        // stored estimation the default 0 makes the elapsed time huge, so an estimate runs at
        // once.
        if (ttl >= eTtl * 1000L) {
            logDebug("checkEstimatePriceTtl() estimation TTL passed, calling");
            estimateRide(false, true);

        } else {
            logDebug("checkEstimatePriceTtl() estimation TTL not passed, resuming");
            // Removing before posting keeps at most one reEstimationRunnable pending on the
            // handler.
            handler.removeCallbacks(reEstimationRunnable);
            // The delay is what is left of the TTL. For example, with the default 180 s and a last
            // estimate 60000 ms ago it is 180000 - 60000 = 120000 ms. The current time is read
            // again here, so it can differ from ttl by a few milliseconds.
            handler.postDelayed(reEstimationRunnable,
                    (eTtl * 1000L)
                            - (System.currentTimeMillis() - latestEstimation));
        }
    }

    private void onButtonFeedbackClicked() {
        logDebug("onButtonFeedbackClicked()");
        // The dialog and the analytics event have separate try blocks, so a failing dialog still
        // logs the click.
        try {
            showDialogPostFeedback();
        } catch (Exception ex) {
        }
        try {
            Bundle bundle = new Bundle();
            bundle.putString("From", "ASM");
            getVelsaNix().getAnalytics().logEvent(
                    "Clicked_leave_feedback", bundle);
        } catch (Exception ex) {
            if (BuildConfig.debug) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Starts a timer that ticks once a second.
     */
    private void startDurationTimer() {
        logDebug("startDurationTimer()");
        // A cancelled Timer cannot be scheduled again, so a new one is made. Cancelling the old
        // one keeps a single ticker running.
        if (durationTimer != null) {
            durationTimer.cancel();
        }
        durationTimer = new Timer();
        // The first tick fires at once, then one every 1000 ms.
        durationTimer.schedule(new DurationTimerTask(), 0, 1000L);
    }

    /**
     * Read extras that came with intent.
     */
    private void readExtras(Bundle extras) {
        logDebug("checkExtras() extras==null -> " + (extras == null));
        if (extras != null) {
            districtId = extras.getInt(
                    "ACTIVITY_REQUEST_ORDER_CREATE_DISTRICT_ID", 0);
            // Order details are read only for a positive district id. The state, view id and
            // result below are read even without one.
            if (districtId > 0) {
                try {
                    currentDistrict = EDatabase.getDistrict(districtId);
                } catch (Exception inex) {
                    // a failed district lookup is ignored
                }

                String from = extras
                        .getString("ACTIVITY_REQUEST_ORDER_CREATE_FROM");
                double fromLatitude = extras
                        .getDouble("ACTIVITY_REQUEST_ORDER_CREATE_FROM_LATITUDE", 0);
                double fromLongitude = extras
                        .getDouble("ACTIVITY_REQUEST_ORDER_CREATE_FROM_LONGITUDE", 0);

                // A non-empty pickup address passed in turns off auto location.
                // updateAddressFromLocation then returns early and does not overwrite it from
                // GPS.
                if (from != null && from.length() > 0) {
                    allowAutoLocation = false;
                }

                // A coordinate of exactly 0 counts as absent, so a point on the equator or the
                // prime meridian is not kept as the pickup.
                if (fromLatitude != 0 && fromLongitude != 0) {
                    // String.valueOf turns a null "from" into the text "null". The destination
                    // check below rejects that same text for "to".
                    fromLocation = new Geo.GeoLocation(fromLatitude, fromLongitude,
                            String.valueOf(from));
                }

                String to = extras
                        .getString("ACTIVITY_REQUEST_ORDER_CREATE_TO");
                double toLatitude = extras
                        .getDouble("ACTIVITY_REQUEST_ORDER_CREATE_TO_LATITUDE", 0);
                double toLongitude = extras
                        .getDouble("ACTIVITY_REQUEST_ORDER_CREATE_TO_LONGITUDE", 0);

                // The destination is kept only with both coordinates non-zero and a name that is
                // non-empty and not the literal "null".
                if (toLatitude != 0 && toLongitude != 0 && to != null && to.length() > 0 && !to.equals("null")) {
                    toLocation = new Geo.GeoLocation(toLatitude, toLongitude, to
                    );
                }

                // The null check keeps any earlier value when the key is present but holds null.
                if (extras
                        .containsKey("EXTRA_SELECTED_PAYMENT_METHOD_ID")
                        && extras
                        .getString("EXTRA_SELECTED_PAYMENT_METHOD_ID") != null) {
                    paymentMethodId = extras
                            .getString("EXTRA_SELECTED_PAYMENT_METHOD_ID");
                }
                if (extras
                        .containsKey("EXTRA_SELECTED_PAYMENT_METHOD_TYPE")
                        && extras
                        .getString("EXTRA_SELECTED_PAYMENT_METHOD_TYPE") != null) {
                    paymentMethodType = extras
                            .getString("EXTRA_SELECTED_PAYMENT_METHOD_TYPE");
                }
                if (extras
                        .containsKey("ACTIVITY_REQUEST_ORDER_CREATE_PASSENGERS")) {
                    // Five or more passengers marks an express order. startOrderCompanies sends 5
                    // back for express and 0 otherwise, so the flag survives a round trip.
                    isExpressOrder = extras
                            .getInt("ACTIVITY_REQUEST_ORDER_CREATE_PASSENGERS") >= 5;
                }
                if (extras
                        .containsKey("ACTIVITY_REQUEST_ORDER_PREFS_NOTES")) {
                    orderNotes = extras
                            .getString("ACTIVITY_REQUEST_ORDER_PREFS_NOTES");
                }

            }
            // With no "extra_state" the state is 1, the same state switchState uses in place of
            // -1.
            currentState = extras.getInt("extra_state", 1);
            if (extras.containsKey("ACTIVITY_REQUEST_ORDER_VIEW_ID")) {
                orderId2 = extras
                        .getString("ACTIVITY_REQUEST_ORDER_VIEW_ID");
            }
            activityResult = extras.getInt(
                    "EXTRA_ACTIVITY_RESULT", -1);
        }
    }

    private void onLocationFromDeleteClicked() {
        logDebug("onButtonLocationFromDeleteClicked()");
        // Both the field and its label are cleared. startOrderCompanies reads the label to decide
        // on price estimation.
        fromAddressEdit.setText("");
        labelAddress.setText("");
    }

    /**
     * Change the view state. State -1 falls back to state 1.
     */
    private void switchState(int state, boolean force) {
        logDebug("switchState() mCurrentState=" + currentState + "; newState=" + state + "; forceSwitch=" + force);

        // districtChanged is cleared on every call, even when the state does not change.
        districtChanged = false;
        if (state == -1) {
            state = 1;
        }
        // For the same state without force no view work is done, and only updateBackButton below
        // runs.
        if (currentState != state || force) {
            // The new state is stored before any views change, so code called from inside the
            // switch already sees it.
            currentState = state;
            boolean stateShown;
            switch (state) {
                case 1:
                    // Returning to state 1 drops the reference to any order creation task.
                    createOrderTask = null;
                    hideLocationSelectorStateIfNeeded();
                    stateShown = hideRideDetailsState(true);
                    hideCallingStateIfNeeded();

                    invalidateActionBar();
                    invalidateExpandableOrderInfo(null);

                    expandViews();
                    isLocationFollowing = false;

                    // hiding keyboard
                    hideKeyboard();

                    // The GPS panel replaces the address views only when GPS is off, providers are
                    // flagged enabled and both fields are blank.
                    if (!Utils.isGpsEnabled(this)
                            && locationProvidersEnabled
                            && fromAddressEdit.getText().toString().trim().length() == 0
                            && destinationEditText.getText().toString().trim().length() == 0) {
                        backButtonIcon2.setVisibility(View.GONE);
                        hintText2.setVisibility(View.GONE);
                        addressContainer.setVisibility(View.GONE);
                        panelGPSEnabled.setVisibility(View.VISIBLE);
                        gpsDivider.setVisibility(View.GONE);
                        carPanel.setVisibility(View.VISIBLE);
                    } else {
                        // When hideRideDetailsState returned true, the back icon, hint and address
                        // container are left as they are.
                        if (!stateShown) {
                            backButtonIcon2.setVisibility(View.VISIBLE);
                            hintText2.setVisibility(View.VISIBLE);
                            addressContainer.setVisibility(View.VISIBLE);
                        }
                        carPanel.setVisibility(View.GONE);
                    }
                    hideLocationInputFieldsShowTextFields(true);
                    invalidateMapPadding(0);
                    confirmSelectedLocations();
                    invalidateHint();
                    // The order and title views are re-enabled only if hideRideDetailsState
                    // returned false.
                    if (!stateShown) {
                        buttonOrderNow.setEnabled(true);
                        addressTitleText.setEnabled(true);
                    }

                    break;
                case 2:
                    stateShown = hideRideDetailsState(true);
                    hideCallingStateIfNeeded();
                    if (carPanel.getVisibility() == View.VISIBLE) {
                        if (!stateShown) {
                            backButtonIcon2.setVisibility(View.VISIBLE);
                            hintText2.setVisibility(View.VISIBLE);
                            addressContainer.setVisibility(View.VISIBLE);
                        }
                        carPanel.setVisibility(View.GONE);
                    }

                    invalidateActionBar();
                    invalidateExpandableOrderInfo(null);

                    expandViews();
                    isLocationFollowing = true;

                    // fragment //
                    LocationSelectorFragment locationFragment = new LocationSelectorFragment();
                    locationFragment.setDistrictId(districtId);

                    locationFragment.setToView(destinationFieldActive);
                    locationFragment.setSearchText((destinationFieldActive ? destinationEditText : fromAddressEdit).getText().toString().trim());
                    locationFragment.setFromValue(fromAddressEdit.getText().toString().trim());
                    // Latitude and longitude are chosen separately from the active field's
                    // location. Either one stays 0 when that location or coordinate is missing.
                    double fragmentInitialLat = 0;
                    if (!destinationFieldActive && fromLocation != null && fromLocation.latitude != 0) {
                        fragmentInitialLat = fromLocation.latitude;
                    } else if (destinationFieldActive && toLocation != null && toLocation.latitude != 0) {
                        fragmentInitialLat = toLocation.latitude;
                    }
                    locationFragment.setLatitude(fragmentInitialLat);
                    double fragmentInitialLon = 0;
                    if (!destinationFieldActive && fromLocation != null && fromLocation.longitude != 0) {
                        fragmentInitialLon = fromLocation.longitude;
                    } else if (destinationFieldActive && toLocation != null && toLocation.longitude != 0) {
                        fragmentInitialLon = toLocation.longitude;
                    }
                    locationFragment.setLongitude(fragmentInitialLon);
                    // An accuracy of -1 is passed when no location fix has been received yet.
                    locationFragment.setAccuracy(lastLocation != null ? lastLocation.getAccuracy() : -1);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fl_a_asm_location_selector,
                                    locationFragment,
                                    "LocationSelectorF").commit();
                    containerLocationSelector2.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    hideLocationSelectorStateIfNeeded();
                    hideCallingStateIfNeeded();
                    if (carPanel.getVisibility() == View.VISIBLE) {
                        carPanel.setVisibility(View.GONE);
                    }

                    invalidateActionBar();
                    invalidateExpandableOrderInfo(null);

                    expandViews();
                    isLocationFollowing = true;

                    hideLocationInputFieldsShowTextFields(true);
                    if (backButtonIcon2.getVisibility() != View.GONE) {
                        backButtonIcon2.setVisibility(View.GONE);
                        hintText2.setVisibility(View.GONE);
                        addressContainer.setVisibility(View.GONE);
                    }

                    // open fragment
                    RideDetailsFragment minifragment = RideDetailsFragment.newInstance(districtId, paymentMethodId, paymentMethodType, orderNotes, createdAt, isExpressOrder, directions);
                    minifragment.setClient(this);
                    mapContainer.setVisibility(View.VISIBLE);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_from_bottom, 0, 0, R.anim.slide_out_to_bottom)
                            .add(R.id.fl_a_asm_ride_details, minifragment, "RideDetailsFragment")
                            .addToBackStack(null)
                            .commit();
                    break;
                case 4:
                    hideLocationSelectorStateIfNeeded();
                    hideRideDetailsState(true);
                    if (carPanel.getVisibility() == View.VISIBLE) {
                        carPanel.setVisibility(View.GONE);
                    }

                    invalidateActionBar();
                    invalidateExpandableOrderInfo(null);

                    expandViews();
                    isLocationFollowing = true;

                    hideLocationInputFieldsShowTextFields(false);
                    if (backButtonIcon2.getVisibility() != View.GONE) {
                        backButtonIcon2.setVisibility(View.GONE);
                        hintText2.setVisibility(View.GONE);
                        addressContainer.setVisibility(View.GONE);
                    }

                    showCallingState();
                    invalidateOrderMessage();
                    invalidateHint();
                    break;
                case 5:
                    if (carPanel.getVisibility() == View.VISIBLE) {
                        carPanel.setVisibility(View.GONE);
                    }
                    hideLocationSelectorStateIfNeeded();
                    hideRideDetailsState(false);
                    hideCallingStateIfNeeded();

                    invalidateActionBar();
                    invalidateExpandableOrderInfo(null);

                    expandViews();
                    isLocationFollowing = false;

                    hideLocationInputFieldsShowTextFields(false);
                    if (backButtonIcon2.getVisibility() != View.VISIBLE) {
                        backButtonIcon2.setVisibility(View.VISIBLE);
                        hintText2.setVisibility(View.VISIBLE);
                        addressContainer.setVisibility(View.VISIBLE);
                    }
                    invalidateHint();
                    break;
            }
        }
        // This runs on every call, including calls where the state did not change.
        refreshBottomButtons();
    }

    /**
     * Checks Google Play services; shows the error panel when they are missing.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(this);
        // A non-zero code means Google Play services are not available (0 is
        // ConnectionResult.SUCCESS).
        if (resultCode != 0) {
            boolean errorDialogShown;
            try {
                // The && short-circuits, so the error dialog is attempted only for errors the user
                // can resolve.
                errorDialogShown = availability.isUserResolvableError(resultCode)
                        && availability.showErrorDialogFragment(this, resultCode, 9000);
            } catch (Exception ex) {
                if (BuildConfig.debug) {
                    ex.printStackTrace();
                }
                try {
                    Toast.makeText(this, getString(R.string.error_internet_connection), Toast.LENGTH_SHORT).show();
                    playServicesErrorPanel.setVisibility(View.VISIBLE);
                } catch (Exception ex1) {
                }
                return false;
            }
            if (errorDialogShown) {
                try {
                    playServicesErrorPanel.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                }
                return false;
            }
        }
        // Each panel change has its own try, so a failed view call does not change the returned
        // result.
        try {
            playServicesErrorPanel.setVisibility(View.GONE);
        } catch (Exception ex) {
        }
        return true;
    }

    private void onLocationToDeleteClicked() {
        logDebug("onButtonLocationToDeleteClicked()");
        // Both the field and its label are cleared. startOrderCompanies reads the label to decide
        // on price estimation.
        destinationEditText.setText("");
        labelDestinationHint.setText("");
    }

    /**
     * Toggle navigation drawer.
     */
    private void toggleNavigationDrawer() {
        // The left button's selected flag follows the drawer branch taken here.
        if (!mDrawerLayout.isDrawerOpen(drawerView)) {
            leftButtonLayout.setSelected(true);
            mDrawerLayout.openDrawer(drawerView);
        } else {
            leftButtonLayout.setSelected(false);
            mDrawerLayout.closeDrawer(drawerView);
        }
    }

    /*
     * Change layout when app has no internet connection.
     */
    private void checkIfNetworkIsAvailable() {
        // The action bar layout is shown while offline and hidden when online. It is changed only
        // when its visibility differs, so repeated calls do not invalidate the action bar again.
        if (Utils.isNetworkAvailable(this)) {
            logDebug("checkIfNetworkIsAvailable() network connected");
            if (actionBarLayout.getVisibility() == View.VISIBLE) {
                actionBarLayout.setVisibility(View.GONE);
                invalidateActionBar();
            }
        } else {
            logDebug("checkIfNetworkIsAvailable() network disconnected");
            if (actionBarLayout.getVisibility() != View.VISIBLE) {
                // The keyboard is hidden before the offline bar appears.
                hideKeyboard();
                actionBarLayout.setVisibility(View.VISIBLE);
                invalidateActionBar();
            }
        }
    }

    private void toggleMapType() {
        logDebug("onButtonMapTypeClicked()");
        // Before the map is ready, or without the hint view, a connection error toast is shown.
        if (hintText2 != null && googleMap != null) {
            // The hint text serves as the map-type state. When it reads the satellite hint the map
            // becomes hybrid. Any other text switches to normal and sets the hint back to
            // satellite.
            if (hintText2.getText()
                    .toString()
                    .equals(getString(R.string.hint_map_type_satellite))) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                hintText2.setText(getString(R.string.hint_map_type_hybrid));
            } else {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                hintText2
                        .setText(getString(R.string.hint_map_type_satellite));
            }
        } else {
            Toast.makeText(this, getString(R.string.error_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetch address for given location. Async.
     */
    private void updateAddressFromLocation(Location lastLocation) {
        logDebug("updateAddressFromLocation() mUpdateFromAddress="
                + allowAutoLocation + "; mDistrictId=" + districtId);
        if (!allowAutoLocation) {
            logDebug("updateAddressFromLocation() returning, update not needed");
            return;
        }

        // With no district yet, a location refresh runs instead of an address lookup.
        if (districtId <= 0) {
            logDebug("updateAddressFromLocation() mDistrictId<=0, refreshing location");

            refreshLocation(lastLocation, true);
        } else {
            // only one address task runs at a time
            if (updateAddressTask != null) {
                // Any running address lookup is cancelled so only one task can call back.
                updateAddressTask.cancel(true);
                updateAddressTask = null;
            }
            // currentLocation is cleared until the new lookup reports back.
            currentLocation = null;
            if (updateAddressTask != null) {
                updateAddressTask.cancel(true);
            }
            updateAddressTask = new UpdateAddressFromLocationTask(this, this, lastLocation, isRefreshPending, districtId);
            // THREAD_POOL_EXECUTOR lets the lookup run in parallel instead of queuing behind other
            // AsyncTasks on the default serial executor.
            updateAddressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    private void updateDistrictLabel() {
        // The district title is hidden when there is no district or its name is empty.
        if (currentDistrict != null && currentDistrict.getName() != null
                && currentDistrict.getName().length() > 0) {
            selectedDistrictText.setText(getString(R.string.label_district,
                    currentDistrict.getName()));
            selectedDistrictText.setVisibility(View.VISIBLE);
        } else {
            selectedDistrictText.setVisibility(View.GONE);
        }
    }

    private void onMessageButtonClicked() {
        logDebug("onButtonMsgClicked()");
        try {
            showDialogMsg();
        } catch (Exception ex) {

        }
    }

    private SingleMarkerAnimation secondaryMarkerAnimation;
    private boolean autoZoomEnabled = true;
    private String orderUid = null;
    private boolean isOrderConfirmed = false;
    private ConfirmSelectedLocationsTask mConfirmSelectedLocationsTask = null;

    /**
     * Places or moves the driver marker and frames the camera for the current order. It returns
     * early when there is no order or map yet. While an unfinished order is at Arriving or later,
     * the driver marker is drawn. Otherwise it is removed, and the camera frames only the pickup
     * and destination markers.
     */
    private void updateDriverMarker(boolean shouldMoveCamera)
    {
        if (BuildConfig.debug) {
            new StringBuilder().append("updateDriverMarker() driverLatitude=").append(driverLatitude).append("; driverLongitude=").append(driverLongitude).append("; driverDirection=").append(driverDirection).append("; mLastDriverLocationTimestamp=").append(driverLocationTime).append("; order finished=").append(currentOrder != null ? (Object) Boolean.valueOf(currentOrder.isFinishedStatus()) : "null").append("; shouldMoveCamera=").append(shouldMoveCamera);
        }
        if ((currentOrder == null) || (googleMap == null)) {
            return;
        }
        boolean animateMarker = false;
        invalidateMapPadding(0);
        CameraPosition.Builder cameraBuilder;
        if ((!currentOrder.isFinishedStatus()) && (currentOrder.getStatus().ordinal() >= EOrder.OrderStatus.Arriving.ordinal()))
        {
            // A zero latitude or longitude counts as no fix, the same as null, so no marker is
            // drawn at the zero coordinate.
            if ((driverLatitude == null) || (driverLongitude == null) || (driverLatitude.doubleValue() == 0.0D) || (driverLongitude.doubleValue() == 0.0D)) {
                return;
            }
            LatLng previousPosition = null;
            if (driverMarker != null) {
                previousPosition = driverMarker.getPosition();
            }
            Integer direction = driverDirection;
            // -1 means no heading. Like null, it ends up as rotation 0.
            if (direction.intValue() == -1) {
                direction = null;
            }
            if (direction == null) {
                direction = Integer.valueOf(0);
            }
            LatLng driverLatLng;
            if ((driverMarker != null) && (currentOrder.getStatus().ordinal() < EOrder.OrderStatus.Arriving.ordinal()))
            {
                driverMarker.remove();
                driverMarker = null;
                driverLatLng = null;
            }
            else
            {
                driverLatLng = new LatLng(driverLatitude, driverLongitude);
                float[] distance = new float[1];
                // distance stays 0 when there is no marker yet, so the first fix always creates a
                // marker instead of animating.
                if (driverMarker != null && driverMarker.getPosition() != null) {
                    Location.distanceBetween(driverMarker.getPosition().latitude, driverMarker.getPosition().longitude, driverLatLng.latitude, driverLatLng.longitude, distance);
                }

                // Moves of 1 m or less leave an existing marker untouched.
                if (driverMarker == null) {
                    driverMarker = googleMap.addMarker(new MarkerOptions().position(driverLatLng).anchor(0.5f, 0.5f).rotation(direction.intValue()).icon(this.driversOnMapUtils.groupMarkerIcon(this, Boolean.TRUE)));
                } else if (distance[0] > 1.0f) {
                    // Short jumps of a fresh position are animated, the rest are placed directly
                    if ((previousPosition != null) && !(distance[0] > 500.0f) && !this.isPositionOutdated()) {
                        animateMarker = true;
                    } else {
                        driverMarker.setPosition(driverLatLng);
                        driverMarker.setRotation(direction.intValue());
                    }
                }
                orderId = Long.valueOf(System.currentTimeMillis());
            }
            if (driverMarker == null) {
                return;
            }
            if (animateMarker)
            {
                // The animation lasts as long as the driver fix is old, clamped to 12..35 s.
                // driverLocationTime is in seconds, compared with currentTimeMillis()/1000. A fix
                // 20 s old gives 20000 ms, one 5 s old gives 12000 ms, and one 60 s old gives
                // 35000 ms.
                long duration = Math.min(Math.max(12000L, 1000L * ((System.currentTimeMillis() / 1000L) - driverLocationTime)), 35000L);
                // One animation object is reused across updates. Its client is set only while
                // Carrying, so callbacks reach this activity only in that status.
                if (this.markerAnimation == null) {
                    this.markerAnimation = new SingleMarkerAnimationICS(1, driverMarker, new LatLngInterpolator.Linear(), currentOrder.getStatus().ordinal() == EOrder.OrderStatus.Carrying.ordinal() ? this : null);
                } else this.markerAnimation.setClient(currentOrder.getStatus().ordinal() == EOrder.OrderStatus.Carrying.ordinal() ? this : null);

                this.markerAnimation.animateMarker(driverLatLng, direction, duration);
            }
            if (!shouldMoveCamera) {
                return;
            }
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            float[] distance = new float[1];
            int includedCount = 0;
            // Bendrai turim įtraukti visus 3 objektus. O kai kurie jų bus praleidžiami priklausomai nuo situacijos

            if ((pickupMarker != null) && (pickupMarker.isVisible()) && (pickupMarker.getPosition() != null) && (currentOrder.getStatus().ordinal() < EOrder.OrderStatus.Carrying.ordinal())) {
                boundsBuilder.include(pickupMarker.getPosition());
                includedCount = 1;
            }

            boolean destinationIncluded = false;
            if ((destinationMarker != null) && (destinationMarker.isVisible()) && (destinationMarker.getPosition() != null) && (currentOrder.getStatus().ordinal() == EOrder.OrderStatus.Carrying.ordinal())) {
                boundsBuilder.include(destinationMarker.getPosition());
                includedCount++;
                destinationIncluded = true;
            }

            if (currentOrder.getStatus().ordinal() == EOrder.OrderStatus.Carrying.ordinal())
            {
                // While Carrying with no usable destination marker, the old driver position is
                // left out of the bounds. Only the framing changes here, because the animation has
                // already been started above.
                if ((destinationMarker == null) || (!destinationMarker.isVisible()) || (destinationMarker.getPosition() == null)) animateMarker = false;
            }

            float maxDistance = 0.0f;
            boolean previousPositionIncluded = false;
            if (animateMarker) {
                boundsBuilder.include(previousPosition);
                previousPositionIncluded = true;

                // includedCount is the number of points in the bounds. A distance is measured only
                // at the moment the count reaches two.
                if (++includedCount == 2) {
                    Location.distanceBetween(previousPosition.latitude, previousPosition.longitude, pickupMarker.getPosition().latitude, pickupMarker.getPosition().longitude, distance);
                    maxDistance = distance[0];
                }
            }
            boolean driverPositionIncluded = false;
            if (driverLatLng != null)
            {
                boundsBuilder.include(driverLatLng);
                driverPositionIncluded = true;

                if (++includedCount == 2) {
                    Location.distanceBetween(driverLatLng.latitude, driverLatLng.longitude, pickupMarker.getPosition().latitude, pickupMarker.getPosition().longitude, distance);
                    if (distance[0] > maxDistance)
                        maxDistance = distance[0];
                }
            }

            // Two or more points are framed as bounds. The second flag is true only when the
            // destination is not framed, the status is not Arriving, and one of two things holds.
            // Either both the old and new driver positions are in the bounds, or the measured
            // driver-to-pickup distance is at most 250 m. A maxDistance of 0 means nothing was
            // measured.
            if (includedCount >= 2)
            {
                zoomMapToLatLngBounds(boundsBuilder.build(),
                        !destinationIncluded &&
                                (currentOrder.getStatus().ordinal() != EOrder.OrderStatus.Arriving.ordinal()) &&
                                ((previousPositionIncluded && driverPositionIncluded) ||
                                        (maxDistance <= 250.0f && maxDistance != 0.0f)), true);

                return;
            }

            // With fewer than two points, the camera centers on the driver, or else on the pickup,
            // at the default zoom applied below.
            cameraBuilder = new CameraPosition.Builder();
            if (driverLatLng != null) {
                cameraBuilder.target(driverLatLng);
            } else if ((pickupMarker != null) && (pickupMarker.isVisible()) && (pickupMarker.getPosition() != null)) {
                cameraBuilder.target(pickupMarker.getPosition());
            }
        }
        else
        {
            // The order is finished or not yet at Arriving. The animation client is dropped and
            // the driver marker removed. Pickup and destination are framed together when both
            // exist, otherwise the camera centers on whichever one is visible.
            if (markerAnimation != null) {
                markerAnimation.setClient(null);
            }
            if (driverMarker != null) {
                driverMarker.remove();
            }
            driverMarker = null;
            if ((pickupMarker != null) && (pickupMarker.isVisible()) && (pickupMarker.getPosition() != null) && (destinationMarker != null) && (destinationMarker.getPosition() != null))
            {
                zoomMapToLatLngBounds(new LatLngBounds.Builder().include(pickupMarker.getPosition()).include(destinationMarker.getPosition()).build(), false, true);
                return;
            }
            if ((destinationMarker != null) && (destinationMarker.isVisible()) && (destinationMarker.getPosition() != null))
            {
                cameraBuilder = new CameraPosition.Builder().target(destinationMarker.getPosition());
            }
            else if ((pickupMarker != null) && (pickupMarker.isVisible()) && (pickupMarker.getPosition() != null))
            {
                cameraBuilder = new CameraPosition.Builder().target(pickupMarker.getPosition());
            }
            else
            {
                return;
            }
        }
        cameraBuilder.zoom(ASMConfiguration.getDefaultMapZoom());
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraBuilder.build()));
    }

    /**
     * Restores the compact layout, but only when not following the location and when the bottom
     * bar or car type row is hidden.
     */
    private void collapseViews() {
        if ((!this.isLocationFollowing) && ((this.bottomBarLayout.getVisibility() == View.GONE) || (this.carTypeLayout.getVisibility() == View.GONE)))
        {
            logDebug("collapseViews()");
            this.extrasPanel.setVisibility(View.GONE);
            this.addressFieldsPanel.setVisibility(View.GONE);
            this.bottomBarLayout.setVisibility(View.VISIBLE);
            this.orderButtonsExpandedLayout.setVisibility(View.GONE);
            this.carTypeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears all order, driver and address state and returns the screen to the starting state for
     * a new order.
     */
    private void resetForNewOrder(boolean updateAddress)
    {
        logDebug("onButtonNewClicked()");
        isDurationTimerRunning = false;
        currentOrder  = null;
        ActivityAddressSelectionMap.this.orderId2 = null;
        pickupMarker = null;
        destinationMarker = null;
        driverMarker = null;
        markerAnimation = null;
        if (navigator != null)
        {
            // Route polylines are removed one by one before the navigator is dropped, because its
            // reference is the only handle to them.
            Iterator<Polyline> pathLines = navigator.getPathLines().iterator();
            while (pathLines.hasNext()) {
                pathLines.next().remove();
            }
        }
        navigator = null;
        markerAnimation2 = null;
        ActivityAddressSelectionMap.this.isOrderConfirmed = false;
        ActivityAddressSelectionMap.this.estimatedDistance = null;
        ActivityAddressSelectionMap.this.cancelReason = null;
        ActivityAddressSelectionMap.this.carClassId = null;
        ActivityAddressSelectionMap.this.driverName = null;
        ActivityAddressSelectionMap.this.carId = null;
        ActivityAddressSelectionMap.this.messageTitle = null;
        ActivityAddressSelectionMap.this.destinationAddress = null;
        ActivityAddressSelectionMap.this.driverInfo = null;
        ActivityAddressSelectionMap.this.driverPhone = null;
        ActivityAddressSelectionMap.this.estimateStartTime = 0;
        ActivityAddressSelectionMap.this.driverLatitude = null;
        ActivityAddressSelectionMap.this.driverLongitude = null;
        ActivityAddressSelectionMap.this.driverDirection = null;
        ActivityAddressSelectionMap.this.fromLocation = null;
        ActivityAddressSelectionMap.this.currentLocation = null;
        ActivityAddressSelectionMap.this.toLocation = null;
        ActivityAddressSelectionMap.this.centerGeoLocation = null;
        ActivityAddressSelectionMap.this.lastGeoLocation = null;
        ActivityAddressSelectionMap.this.directions = null;
        allowAutoLocation = true;
        isRefreshPending = false;
        driverSearching = false;
        paymentMethodId = null;
        paymentMethodType = null;
        orderNotes = null;
        createdAt = 0;
        isExpressOrder = false;
        markerAnimationCount = 0;
        addressLabel.setText("");
        destinationLabel.setText("");

        // The listener is detached around setText so the reset does not reach the listener as an
        // edit.
        fromAddressEdit.setListener(null);
        fromAddressEdit.setText("");
        fromAddressEdit.setListener(this);
        destinationEditText.setListener(null);
        destinationEditText.setText("");
        destinationEditText.setListener(this);
        // Clears any markers still on the map. The marker fields were already nulled above.
        if (googleMap != null) {
            googleMap.clear();
        }
        if (updateAddress) {
            updateAddressFromLocation(null);
        }
        // Switching state and reapplying the district run last, after every field has been
        // cleared.
        switchState(1, true);
        onDistrictSelected(currentDistrict);
    }

    /**
     * Shows the time spent in the current status. It returns false when the activity is finishing,
     * there is no order, the timestamp is 0 or less, or the status is null.
     */
    private boolean updateElapsedTimeText(Long orderLocalStatusSince)
    {
        if ((isFinishing()) || (currentOrder == null)) {
            return false;
        }
        // A timestamp passed in takes precedence over the order's own status update time. Both are
        // in milliseconds.
        long statusSince = orderLocalStatusSince != null ? orderLocalStatusSince.longValue() : currentOrder.getDateStatusUpdated();
        EOrder.OrderStatus orderStatus = currentOrder.getStatus();
        Long totalSeconds = null;
        Long hours = null;
        Long minutes = null;
        Long seconds = null;
        if (statusSince > 0)
        {
            totalSeconds = Long.valueOf((System.currentTimeMillis() - statusSince) / 1000L);
            seconds = Long.valueOf(totalSeconds.longValue() % 60L);
            minutes = Long.valueOf(totalSeconds.longValue() / 60L % 60L);
            hours = Long.valueOf(totalSeconds.longValue() / 3600L);
        }
        if ((totalSeconds == null) || (orderStatus == null)) {
            return false;
        }
        // 3725 s gives "01:02:05" and 125 s gives "02:05". Hours are padded to two digits but not
        // cut, so 100 h shows as "100:...".
        StringBuilder timeText = new StringBuilder();
        boolean isShowingHours = false;
        if (hours.longValue() > 0L)
        {
            if (hours.longValue() < 10L) {
                timeText.append("0");
            }
            timeText.append(hours);
        }
        if (timeText.length() > 0)
        {
            isShowingHours = true;
            timeText.append(":");
        }
        if (minutes.longValue() < 10L) {
            timeText.append("0");
        }
        timeText.append(minutes);
        timeText.append(":");
        if (seconds.longValue() < 10L) {
            timeText.append("0");
        }
        timeText.append(seconds);
        // Arrived uses one pair of strings and every other status another pair. Within each pair,
        // the choice depends on whether hours are shown.
        if (orderStatus.ordinal() == EOrder.OrderStatus.Arrived.ordinal()) {
            arrivingTextView.setText(isShowingHours ? getString(R.string.waiting_for_hours, timeText) : getString(R.string.waiting_for_minutes, timeText));
        } else {
            arrivingTextView.setText(isShowingHours ? getString(R.string.arriving_in_hours, timeText) : getString(R.string.arriving_in_minutes, timeText));
        }
        return true;
    }

    /**
     * Starts resolving the typed addresses unless they match what was already resolved. A set
     * isDurationTimerRunning bypasses that check once and is cleared here.
     */
    private void confirmSelectedLocations()
    {
        if (!isDurationTimerRunning)
        {
            // Nothing new to resolve: the trimmed pickup text equals the last center location
            // name, and either no destination exists at all or the destination text equals the
            // last resolved destination name.
            if ((centerGeoLocation != null) && (centerGeoLocation.name != null) && (fromAddressEdit.getText().toString().trim().equals(centerGeoLocation.name.trim())) && (((lastGeoLocation == null) && (this.toLocation == null)) || ((lastGeoLocation != null) && (lastGeoLocation.name != null) && (destinationEditText.getText().toString().trim().equals(lastGeoLocation.name.trim())))))
            {
                logDebug("confirmSelectedLocations() returns");
                return;
            }
        }
        else isDurationTimerRunning = false;

        logDebug("confirmSelectedLocations()");
        // Any running task is cancelled before a new one starts, so only the latest input produces
        // a result.
        if (mConfirmSelectedLocationsTask != null) {
            mConfirmSelectedLocationsTask.cancel(true);
        }
        if (mConfirmSelectedLocationsTask != null) {
            mConfirmSelectedLocationsTask.cancel(true);
        }
        mConfirmSelectedLocationsTask = new ConfirmSelectedLocationsTask(this, this, fromAddressEdit.getText().toString().trim(), destinationEditText.getText().toString().trim(), currentDistrict, fromLocation, toLocation);
        // The task runs on the shared thread pool, so it can run alongside other AsyncTasks.
        mConfirmSelectedLocationsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Void[0]);
    }

    /**
     * Checks the settings needed for high accuracy location. Every outcome except a launched
     * resolution dialog opens the location settings screen, including success.
     */
    private void checkNoGpsSettings()
    {
        logDebug("onButtonNoGPSSettingsClicked()");

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(5);
        locationRequest.setFastestInterval(1);
        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        final Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> completedTask) {
                try {
                    // getResult throws the ApiException on failure, so reaching the next line
                    // means the settings check passed.
                    completedTask.getResult(ApiException.class);
                    openLocationSettings();
                } catch (Exception e) {
                    if (e instanceof ApiException)
                    {
                        if (((ApiException)e).getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED)
                        {
                            try {
                                // If the cast or launching the dialog fails, location settings are
                                // opened instead.
                                ResolvableApiException resolvable = (ResolvableApiException) e;
                                // Request code 10002: asks the user to enable location
                                resolvable.startResolutionForResult(ActivityAddressSelectionMap.this, 10002);
                            } catch (Exception e2) {
                                openLocationSettings();
                            }
                        } else {
                            openLocationSettings();
                        }
                    } else openLocationSettings();
                }
            }
        });
    }

    private ScrollView callingScrollView;
    private TextView cancelButtonIcon;
    private CallingProgressView callingProgress;
    private RelativeLayout searchLayout2;
    private LinearLayout bottomPanel2;
    private TextView actionBarTitleText;

    private void updateMapCameraWithBottomPadding(int bottomPadding) {
        logDebug("updateMapCameraWithBottomPadding() bottomPadding=" + bottomPadding);
        if (BuildConfig.debug) {
            if (this.pickupMarker != null && this.pickupMarker.isVisible()) {
                this.logDebug("mMarkerFrom=" + ((this.pickupMarker.getPosition() != null) ? (this.pickupMarker.getPosition().latitude + " ; " + this.pickupMarker.getPosition().longitude) : "null"));
            }

            if (this.destinationMarker != null && this.destinationMarker.isVisible()) {
                this.logDebug("mMarkerTo=" + ((this.destinationMarker.getPosition() != null) ? (this.destinationMarker.getPosition().latitude + " ; " + this.destinationMarker.getPosition().longitude) : "null"));
            }
        }

        if (this.googleMap != null) {

            invalidateMapPadding(bottomPadding);
            // A marker at latitude or longitude exactly 0 is treated as having no position. Both
            // markers must pass this test before the camera fits them together.
            if (this.pickupMarker != null && this.pickupMarker.isVisible() && this.pickupMarker.getPosition() != null && this.pickupMarker.getPosition().latitude != 0 && this.pickupMarker.getPosition().longitude != 0) {
                if (this.destinationMarker != null && this.destinationMarker.isVisible() && this.destinationMarker.getPosition() != null && this.destinationMarker.getPosition().latitude != 0 && this.destinationMarker.getPosition().longitude != 0) {
                    LatLngBounds bounds = new LatLngBounds.Builder().include(this.pickupMarker.getPosition()).include(this.destinationMarker.getPosition()).build();
                    try {
                        this.googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) ((double) DisplayUtils.getInstance(this).getScreenWidth() * 0.1)), new GoogleMap.CancelableCallback() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onFinish() {
                                // Runs only when the animation completes, not when it is
                                // cancelled. Any positive padding passes VISIBLE and zero passes
                                // GONE.
                                onSelectionIndexChanged(bottomPadding > 0 ? View.VISIBLE : View.GONE);
                            }
                        });
                        // Both success and failure return here. A failed bounds animation
                        // therefore does not fall back to centring on a single marker.
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            }

            // With only one usable marker, pickup wins over destination. With neither, the camera
            // stays where it is.
            if (this.pickupMarker != null && this.pickupMarker.isVisible() && this.pickupMarker.getPosition() != null && this.pickupMarker.getPosition().latitude != 0 && this.pickupMarker.getPosition().longitude != 0) {
                this.animateNextCamera = true;
                this.animateCameraToLatLng(this.pickupMarker.getPosition(), false);
            } else if (this.destinationMarker != null && this.destinationMarker.isVisible() && this.destinationMarker.getPosition() != null && this.destinationMarker.getPosition().latitude != 0 && this.destinationMarker.getPosition().longitude != 0) {
                this.animateNextCamera = true;
                this.animateCameraToLatLng(this.destinationMarker.getPosition(), false);
            }

        }
    }

    private boolean isPositionOutdated() {
        // orderId is read here as a millisecond timestamp, not an id. Null, or anything older than
        // 120000 ms (two minutes), counts as outdated; for example, a value set 121 s ago is
        // outdated and one set 119 s ago is not.
        return orderId == null || System.currentTimeMillis() - orderId > 120000.0F;
    }

    private void handleNotificationCancelClick() {
        if (BuildConfig.debug) {
            logDebug("onButtonNotificationCancelClicked()");
        }
        if (currentOrder != null && currentOrder.getStatus() != null) {
            // Analytics are logged only for an order in Arriving status. Analytics failures are
            // swallowed so the cancel flow always continues.
            if (
                    currentOrder.getStatus().ordinal() == EOrder.OrderStatus.Arriving.ordinal()
                            ) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("From", "ASM");
                    getVelsaNix().getAnalytics().logEvent("Clicked_cancel_in_arriving_dialog", bundle);
                } catch (Exception e) {
                    if (BuildConfig.debug) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The order is cleared only while scrollContainer is visible. The cancel action below runs
        // in every case.
        if (scrollContainer.getVisibility() == View.VISIBLE) {
            clearCurrentOrder();
        }
        this.onButtonCancelClicked(true);
    }

    private void setOrderFeedback(String newFeedbackAmount, Integer ratingBan, Integer rating, String feedbackComment, Integer feedbackCauseId, boolean updateDb) {
        // The fields are set even when there is no current order. The order and database are
        // updated only when one exists.
        carId = ratingBan;
        estimatedDistance = rating;
        cancelReason = feedbackComment;
        driverName = newFeedbackAmount;
        if (currentOrder != null) {
            // A ban value is copied to the order and the database only when it is 0 or 1. Null or
            // any other value leaves the stored ban unchanged. A null rating is stored as 0.
            if (!(ratingBan == null || (ratingBan.intValue() != 0 && ratingBan.intValue() != 1))) {
                currentOrder.setFeedbackBan(ratingBan);
            }
            EOrder eOrder = currentOrder;
            int i;
            if (rating == null) {
                i = 0;
            } else {
                i = rating.intValue();
            }
            eOrder.setFeedbackRating(i);
            currentOrder.setFeedbackComment(feedbackComment);
            currentOrder.setFeedbackCauseId(feedbackCauseId);
            currentOrder.setFeedbackAmount(newFeedbackAmount);
            if (updateDb) {
                ContentValues contentValues = new ContentValues();
                if (!(ratingBan == null || (ratingBan.intValue() != 0 && ratingBan.intValue() != 1))) {
                    contentValues.put("FeedbackBan", ratingBan);
                }
                if (rating == null) {
                    i = 0;
                } else {
                    i = rating.intValue();
                }
                contentValues.put("FeedbackRating", Integer.valueOf(i));
                contentValues.put("FeedbackComment", feedbackComment);
                contentValues.put("FeedbackCauseId", feedbackCauseId);
                contentValues.put("FeedbackAmount", newFeedbackAmount);
                ((VelsaNix) getApplication()).getDatabase().updateOrder(orderId2, contentValues);
            }
        }
    }

    private void handleNotificationConfirmClick() {
        if (BuildConfig.debug) {
            logDebug("onButtonNotificationConfirmClicked()");
        }
        if (currentOrder != null && currentOrder.getStatus() != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("From", "ASM");
                // Each of these three statuses logs its own event, and any other status logs
                // nothing. Unlike the cancel handler, this one does not call the cancel action.
                if (currentOrder.getStatus().ordinal() == EOrder.OrderStatus.Arriving.ordinal()) {
                    getVelsaNix().getAnalytics().logEvent("Clicked_ok_in_arriving_dialog", bundle);
                } else if (currentOrder.getStatus().ordinal() == EOrder.OrderStatus.Arrived.ordinal()) {
                    getVelsaNix().getAnalytics().logEvent("Clicked_ok_in_arrived_dialog", bundle);
                } else if (currentOrder.getStatus().ordinal() == EOrder.OrderStatus.Completed.ordinal()) {
                    getVelsaNix().getAnalytics().logEvent("Clicked_ok_in_completed_dialog", bundle);
                }
            } catch (Exception e) {
                if (BuildConfig.debug) {
                    e.printStackTrace();
                }
            }
        }
        if (scrollContainer.getVisibility() == View.VISIBLE) {
            clearCurrentOrder();
        }
    }

    private void updateTitleText(String title) {
        logDebug("updateTitle() title=" + title);
        // A null or empty title switches the bar to the logo. The old text stays in the hidden
        // view.
        if (title != null && title.length() > 0) {
            // Visibility is changed only when the bar is not already showing the title.
            if (this.actionBarLogoIcon.getVisibility() == View.VISIBLE || this.actionBarTitleText.getVisibility() == View.GONE) {
                this.actionBarLogoIcon.setVisibility(View.GONE);
                this.actionBarTitleText.setVisibility(View.VISIBLE);
            }
            this.actionBarTitleText.setText(title);
        } else if (this.actionBarTitleText.getVisibility() == View.VISIBLE || this.actionBarLogoIcon.getVisibility() == View.GONE) {
            this.actionBarTitleText.setVisibility(View.GONE);
            this.actionBarLogoIcon.setVisibility(View.VISIBLE);
        }
    }

    private void expandViews() {
        // While location following is on, no panel visibility changes here.
        if (!this.isLocationFollowing) {
            LinearLayout expandedPanel;
            // The range check relies on the declaration order of OrderStatus. Every status
            // declared between Delayed and Completed also counts as an active order here.
            if (this.currentState == 5 && this.currentOrder != null && this.currentOrder.getStatus() != null && this.currentOrder.getStatus().ordinal() >= EOrder.OrderStatus.Delayed.ordinal() && this.currentOrder.getStatus().ordinal() <= EOrder.OrderStatus.Completed.ordinal()) {
                // Returns early when the address list is already showing, so repeated calls do not
                // reset the other panels.
                if (this.extrasPanel.getVisibility() != View.GONE) {
                    return;
                }
                logDebug("expandViews() STATE_ORDER");
                this.addressFieldsPanel.setVisibility(View.GONE);
                this.bottomBarLayout.setVisibility(View.GONE);
                expandedPanel = this.extrasPanel;
            } else {
                // Returns only when both panels are already visible. If either is hidden, the
                // whole expanded layout is applied again.
                if (this.addressFieldsPanel.getVisibility() != View.GONE && this.orderButtonsExpandedLayout.getVisibility() != View.GONE) {
                    return;
                }
                logDebug("expandViews() not STATE_ORDER");
                this.extrasPanel.setVisibility(View.GONE);
                this.bottomBarLayout.setVisibility(View.GONE);
                expandedPanel = this.addressFieldsPanel;
            }
            expandedPanel.setVisibility(View.VISIBLE);
            this.carTypeLayout.setVisibility(View.GONE);
            this.orderButtonsExpandedLayout.setVisibility(View.VISIBLE);
            return;
        }
        logDebug("expandViews() collapsing views disabled");
    }

    private void handleNotificationObsoleteYesClick() {
        if (BuildConfig.debug) {
            logDebug("onButtonNotificationObsoleteYesClicked()");
        }
        try {
            Bundle bundle = new Bundle();
            bundle.putString("From", "Obsolete");
            getVelsaNix().getAnalytics().logEvent("Clicked_on_carriers_selection", bundle);
        } catch (Exception e) {
            if (BuildConfig.debug) {
                e.printStackTrace();
            }
        }
        // The confirm handler runs first, which may clear the order, before the company selection
        // starts.
        handleNotificationConfirmClick();
        startOrderCompanies();
    }

    private void updateTitleByOrderStatus() {
        logDebug("updateTitleByOrderStatus()");
        String str = null;
        // Without an order or status, the title is left as it is.
        if (this.currentOrder != null && this.currentOrder.getStatus() != null) {
            EOrder.OrderStatus os = this.currentOrder.getStatus();
            // Any status not listed below leaves str null, which makes updateTitleText show the
            // logo instead of a title.
            if (os.ordinal() == EOrder.OrderStatus.Delayed.ordinal()) {
                str = getString(R.string.order_status_arriving);
            } else if (os.ordinal() == EOrder.OrderStatus.Arriving.ordinal()) {
                str = getString(R.string.order_status_in_city);
            } else if (os.ordinal() == EOrder.OrderStatus.Arrived.ordinal()) {
                str = getString(R.string.order_status_arrived);
            } else if (os.ordinal() == EOrder.OrderStatus.Carrying.ordinal()) {
                str = getString(R.string.order_status_passenger_on_board);
            } else if (os.ordinal() == EOrder.OrderStatus.Completed.ordinal()) {
                str = getString(R.string.order_status_complete);
            }
            updateTitleText(str);
        }
    }

    // Searches the view tree for the map's watermark image, hides it and shows its drawable on backButtonIcon2.
    private void findAndHideGoogleLogo(ViewGroup group) {
        try {
            if (group != null && group.getChildCount() > 0) {
                for (int i = 0; i < group.getChildCount(); i++) {
                    if (group.getChildAt(i) instanceof ImageView) {
                        ImageView child = (ImageView) group.getChildAt(i);
                        logDebug("child at " + i + " IS imageView; id=" + child.getId() + "; tag=" + child.getTag().toString());
                        // Only an ImageView whose tag contains "watermark" is hidden. Its drawable
                        // is reused as backButtonIcon2's background.
                        if (child.getTag().toString().toLowerCase(Locale.ENGLISH).contains("watermark")) {
                            logDebug("Success finding google logo");
                            child.setVisibility(View.GONE);
                            // setBackground exists only from API 16, so older devices use the
                            // deprecated setBackgroundDrawable.
                            if (Build.VERSION.SDK_INT < 16) {
                                //noinspection deprecation
                                backButtonIcon2.setBackgroundDrawable(child.getDrawable());
                                return;
                            }
                            backButtonIcon2.setBackground(child.getDrawable());
                            return;
                        }
                    } else {
                        logDebug("child at " + i + " NOT imageView");
                        // The cast fails for any non-ImageView child that is not a ViewGroup. The
                        // exception is caught per child, so the remaining siblings are still
                        // searched.
                        try {
                            if (((ViewGroup) group.getChildAt(i)).getChildCount() > 0) {
                                findAndHideGoogleLogo((ViewGroup) group.getChildAt(i));
                            }
                        } catch (Exception e) {
                            // child is not a ViewGroup
                        }
                    }
                }
            }
        } catch (Exception e) {
            logDebug("Unable to find google logo");
        }
    }

    private void zoomMapToLatLngBounds(LatLngBounds bounds, final boolean centerOnSinglePoint, final boolean animate) {
        // Padding is 10% of the screen width; on a screen 1080 px wide this is 108 px around the
        // bounds.
        final int padding = (int) ((double) DisplayUtils.getInstance(ActivityAddressSelectionMap.this).getScreenWidth() * 0.1);
        logDebug("zoomMapToLatLngBounds() padding=" + padding);
        // Map padding is cleared before the fit, so the bounds use the whole map area and not the
        // space left above a bottom panel.
        invalidateMapPadding(0);

        if (googleMap != null) {
            try {
                if (!animate) {
                    // With centerOnSinglePoint, only the bounds centre is used, at the configured
                    // selection zoom. Otherwise the whole bounds are fitted with padding.
                    googleMap.moveCamera(centerOnSinglePoint ? CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), ASMConfiguration.getSelectionMapZoom()) : CameraUpdateFactory.newLatLngBounds(bounds, padding));
                } else {
                    googleMap.animateCamera(centerOnSinglePoint ? CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), ASMConfiguration.getSelectionMapZoom()) : CameraUpdateFactory.newLatLngBounds(bounds, padding));
                }
            } catch (Exception e) {
                if (BuildConfig.debug) {
                    e.printStackTrace();
                }

                // attempt to reset map camera when map load fails
                try {
                    if (mapFragment.getView() != null) {
                        // newLatLngBounds throws while the map view has no size yet. The move is
                        // retried once, on the next layout pass. If the retry also fails, it is
                        // dropped silently.
                        mapFragment.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself before moving the camera, so the
                                // retry runs only once even if layout happens again.
                                // removeGlobalOnLayoutListener is the only name available below
                                // API 16.
                                if (Build.VERSION.SDK_INT < 16) {
                                    //noinspection deprecation
                                    mapFragment.getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                } else {
                                    mapFragment.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                                try {
                                    if (!animate) {
                                        googleMap.moveCamera(centerOnSinglePoint ? CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), ASMConfiguration.getSelectionMapZoom()) : CameraUpdateFactory.newLatLngBounds(bounds, padding));
                                    } else {
                                        googleMap.animateCamera(centerOnSinglePoint ? CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), ASMConfiguration.getSelectionMapZoom()) : CameraUpdateFactory.newLatLngBounds(bounds, padding));
                                    }
                                } catch (Exception e1) {
                                }
                            }
                        });
                    }
                } catch (Exception e1) {
                }
            }
        }
    }

    private void handleNotificationEfClick() {
        if (BuildConfig.debug) {
            logDebug("onNotificationEfClicked()");
        }
        // Switching happens only when cancelText has content. It is the reverse of the panel
        // switch in the Ti handler.
        if (cancelText.getText().length() > 0) {
            commentPanel.setVisibility(View.GONE);
            detailedNotificationTiLayout.setVisibility(View.VISIBLE);
            destinationIcon.setVisibility(View.VISIBLE);
        }
    }

    private void logDebug(String _message) {
        // Debug output is stripped from this build; only the flag is read.
        BuildConfig.debug.booleanValue();
    }

    private void handleNotificationTiClick() {
        if (BuildConfig.debug) {
            logDebug("onNotificationTiClicked()");
        }
        // Switching happens only when cancelButtonIcon has text.
        if (cancelButtonIcon.getText().length() > 0) {
            destinationIcon.setVisibility(View.GONE);
            detailedNotificationTiLayout.setVisibility(View.GONE);
            commentPanel.setVisibility(View.VISIBLE);
        }
    }

    private void cancelActiveOrder() {
        markerAnimationCount = 0;
        // Requires currentOrder to be non-null. The in-memory status changes first, so it reads
        // Canceled even if the database write below fails and is ignored.
        currentOrder.updateStatus(EOrder.OrderStatus.Canceled);
        try {
            ContentValues cv = new ContentValues();
            cv.put("Status", currentOrder.getStatus().toString());
            getVelsaNix().getDatabase().updateOrder(currentOrder.getId(), cv);
        } catch (Exception e) {
        }
        // Database updates are disabled after the status write, so the Canceled status is stored
        // before updates stop.
        getVelsaNix().getDatabase().disableUpdates();
        try {
            Intent alarmIntent = new Intent(ActivityAddressSelectionMap.this, AlarmReceiver.class);
            alarmIntent.putExtra("ACTIVITY_REQUEST_ORDER_VIEW_ID", orderId2);
            alarmIntent.putExtra("USER_MAIN_PIN", getVelsaNix().getCurrentUser().getPin());
            alarmIntent.putExtra("USER_MAIN_PHONE", getVelsaNix().getCurrentUser().getPhone());
            // PendingIntent matching ignores extras, so this intent still matches the alarm
            // scheduled for AlarmReceiver. FLAG_CANCEL_CURRENT drops any existing match. Both the
            // intent and the alarm are then cancelled so the alarm cannot fire for the cancelled
            // order.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ActivityAddressSelectionMap.this, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            if (BuildConfig.debug) {
                e.printStackTrace();
            }
        }
        try {
            EDistrict district = EDatabase.getDistrict(districtId);
            Bundle bundle = new Bundle();
            bundle.putString("category", "ui_action");
            bundle.putString("action", "order_canceled");
            // The analytics label is empty when districtId matches no district.
            bundle.putString("label", (district != null ? district.getName() : ""));
            getVelsaNix().getAnalytics().logEvent("Event", bundle);
        } catch (Exception e) {
            if (BuildConfig.debug) {
                e.printStackTrace();
            }
        }
        // State 1 is the same value getInitialState returns.
        switchState(1, true);
        // The animation client is detached before the driver marker is removed. The field is then
        // nulled so later code sees no driver.
        if (markerAnimation != null) {
            markerAnimation.setClient(null);
        }
        if (driverMarker != null) {
            driverMarker.remove();
        }

        driverMarker = null;
        updateMapCameraWithBottomPadding(0);
    }

    private void handleOrderInfoEfClick() {
        if (BuildConfig.debug) {
            logDebug("onOrderInfoEfClicked()");
        }
        // Switching happens only when detailsText has content. markerAnimationCount is set to 2
        // here and to 1 in the opposite handler.
        if (detailsText.getText().length() > 0) {
            bottomPanel2.setVisibility(View.GONE);
            destinationEditLayout.setVisibility(View.VISIBLE);
            arrowIcon.setVisibility(View.VISIBLE);
            markerAnimationCount = 2;
        }
    }

    private int getInitialState() {
        return 1;
    }

    private void handleOrderInfoTiClick() {
        if (BuildConfig.debug) {
            logDebug("onOrderInfoTiClicked()");
        }

        // Switching happens only when efValueText has content.
        if (efValueText.getText().length() > 0) {
            arrowIcon.setVisibility(View.GONE);
            destinationEditLayout.setVisibility(View.GONE);
            bottomPanel2.setVisibility(View.VISIBLE);
            markerAnimationCount = 1;
        }
    }

    private void hideSecondaryViews(boolean showProgress) {
        searchLayout2.setVisibility(View.GONE);

        // searchLayout2 is always hidden. The loading layout is hidden only when showProgress is
        // true.
        if (showProgress) {
            actionBarLoadingLayout.setVisibility(View.GONE);
        }
    }

    private void hideCallingStateIfNeeded() {
        logDebug("hideCallingStateIfNeeded()");
        // This acts only while the calling view is visible. Both progress animations are paused as
        // the calling views are hidden.
        if (callingScrollView.getVisibility() == View.VISIBLE) {
            callingScrollView.setVisibility(View.GONE);
            callingProgressView.pauseAnimation();
            callingProgress.pauseAnimation();
            callingContainer.setVisibility(View.GONE);
            cancelLayout.setVisibility(View.GONE);
            bottomButtonsLayout.setVisibility(View.GONE);
            callingBigMessageLayout.setVisibility(View.GONE);
        }
    }

    private void hideFakeMarker() {
        if (fakeMarkerLayout.getVisibility() != View.INVISIBLE) {
            if (BuildConfig.debug) {
                logDebug("hideFakeMarker()");
            }
            // The marker is hidden 33 ms later, not at once. Visibility changes only when the
            // runnable runs, so calls made within that delay each post another runnable. INVISIBLE
            // keeps the layout space.
            fakeMarkerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fakeMarkerLayout.setVisibility(View.INVISIBLE);
                }
            }, 33);
        }
    }

    private RelativeLayout addressLayout3;
    private View rideDetailsPanel;
    private Animation bounceAnimation;
    private FrameLayout containerLocationSelector;

    private void onAppVersionCheckClose(boolean canceled, boolean skipped) {
        if (BuildConfig.debug) {
            StringBuilder sb = new StringBuilder();
            sb.append("onViewAppVersionCheckClose()").append(" canceled=").append(canceled).append("; skipped=").append(skipped);
        }

        // A finishing activity leaves the view and its listener untouched.
        if (isFinishing())
            return;

        // The listener is removed before hiding, so the view no longer calls back into this
        // activity.
        if (appVersionCheckView != null) {
            appVersionCheckView.removeListener();
            appVersionCheckView.setVisibility(View.GONE);

            try {
                Bundle params = new Bundle();
                if (canceled) {
                    // canceled takes precedence over skipped. If neither is set, the update button
                    // was clicked.
                    getVelsaNix().getAnalytics().logEvent("Canceled_app_version_ch_dialog", params);
                } else if (skipped) {
                    getVelsaNix().getAnalytics().logEvent("Skipped_app_version_ch_dialog", params);
                } else {
                    getVelsaNix().getAnalytics().logEvent("Clicked_update_in_app_version_ch_dialog", params);
                }
            } catch (Exception e) {
                if (BuildConfig.debug)
                    e.printStackTrace();
            }
        }
    }

    private void hideLoadingLocation()
    {
        logDebug("hideLoadingLocationFrom()");
        loadingProgress.setVisibility(View.GONE);
        // Exactly one of the edit field and the label stays visible, chosen by whether
        // currentState is 2.
        fromAddressEdit.setVisibility(currentState == 2 ? View.VISIBLE : View.GONE);
        addressLabel.setVisibility(currentState == 2 ? View.GONE : View.VISIBLE);

        // This can only show addressLayout, never hide it. It needs non-empty text and state 2.
        if (fromAddressEdit.getText().toString().length() > 0 && currentState == 2)
            addressFieldLayout.setVisibility(View.VISIBLE);
    }

    private void showAppVersionCheck(boolean minimalVersionReached) {
        ViewAppVersionCheck view = appVersionCheckView;
        if (view != null) {
            SharedPreferences prefs = getSharedPreferences("eTaxi", Context.MODE_PRIVATE);
            // The flag is stored before the view appears, so it is set even if the analytics call
            // below fails. resetAppVersionCheckShown clears it.
            prefs.edit().putBoolean("PREFS_APP_VERSION_CHECK_SHOWED", true).apply();

            // Show version check view
            view.setListener(this);
            view.setData(minimalVersionReached);
            view.setVisibility(View.VISIBLE);

            try {
                Bundle params = new Bundle();
                // The flag is sent as the string "true" or "false".
                params.putString("App_version_lower_than_minimal", minimalVersionReached ? "true" : "false");
                getVelsaNix().getAnalytics().logEvent("Showed_app_version_ch_dialog", params);
            } catch (Exception e) {
                if (BuildConfig.debug)
                    e.printStackTrace();
            }
        }
    }

    private void hideLocationInputFieldsShowTextFields(boolean enableTextFieldsOnClicks) {
        logDebug("hideLocationInputFieldsShowTextFields() enableTextFieldsOnClicks=" + enableTextFieldsOnClicks);

        fromAddressEdit.setVisibility(View.GONE);
        addressLabel.setVisibility(View.VISIBLE);
        // Passing null removes the click listener, leaving the labels inert.
        addressLabel.setOnClickListener(enableTextFieldsOnClicks ? this : null);

        destinationEditText.setVisibility(View.GONE);
        destinationLabel.setVisibility(View.VISIBLE);
        destinationLabel.setOnClickListener(enableTextFieldsOnClicks ? this : null);

        addressFieldLayout.setVisibility(View.GONE);
        addressLayout3.setVisibility(View.GONE);
    }

    private void onRideFinishedFeedbackClose(boolean canceled)
    {
        if (BuildConfig.debug) {
            StringBuilder sb = new StringBuilder();
            sb.append("onViewRideFinishedFeedbackClose()").append(" canceled=").append(canceled);
        }

        if (!isFinishing()) {
            try {
                Window window = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? getWindow() : getWindow();
                // Soft input goes back to adjust-nothing once the feedback view closes. Any
                // failure is ignored.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            } catch (Exception e) {
            }

            ViewRideFinishedFeedback view = rideFinishedFeedbackView;
            if (view != null) {
                // Scroll to top
                view.scrollToTop();

                // Hide completed view
                view.setVisibility(View.GONE);

                try {
                    Bundle params = new Bundle();
                    params.putString("From", "ASM");
                    if (canceled)
                        getVelsaNix().getAnalytics().logEvent("Canceled_completed_dialog", params);
                    else
                        getVelsaNix().getAnalytics().logEvent("Clicked_ok_in_completed_dialog", params);
                } catch (Exception e) {
                    if (BuildConfig.debug)
                        e.printStackTrace();
                }

                try {
                    //remove notification
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // The (int) cast keeps only the lower 32 bits of getLeastSignificantBits().
                    // For example, 0x0000000100000005L becomes 5, so two orders whose UUIDs share
                    // those bits map to the same notification id. A null order or a malformed id
                    // throws, and the error is swallowed so closing continues.
                    notificationManager.cancel((int) UUID.fromString(currentOrder.getId()).getLeastSignificantBits());
                } catch (Exception e) {
                }

                try {
                    //remove order summary when completed
                    DatabaseHandler db = new DatabaseHandler(this);
                    // The persisted orderId2 wins over the current order's id. If both are
                    // missing, null is passed.
                    db.deleteOrderSummary(this, orderId2 != null ? orderId2 : currentOrder != null ? currentOrder.getId() : null);
                } catch (Exception e) {
                }

                // Only launch rate app after feedback is posted
                if (view.isFeedbackPosted()) {
                    // The rate prompt needs all of these: posted feedback, a rating of exactly 10,
                    // a Completed status and a prompt not shown before.
                    if (currentOrder != null &&
                            currentOrder.getFeedbackRating() == 10 &&
                            currentOrder.getStatus() == EOrder.OrderStatus.Completed &&
                            !getVelsaNix().getPrefs().getBoolean("PREFS_RATE_APP_SHOWN", false)) {
                        // The flag is written before the dialog is shown, so a dialog that throws
                        // still counts as shown and the prompt is never retried.
                        getVelsaNix().getPrefs().edit().putBoolean("PREFS_RATE_APP_SHOWN", true).apply();
                        try {
                            showFeedbackConfirmDialog();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
        // This runs even when the activity is finishing or the feedback view is missing, and any
        // failure is ignored.
        try {
            refreshBottomButtons();
        } catch (Exception ignored) {
        }
    }

    private void hideLocationSelectorStateIfNeeded()
    {
        logDebug("hideLocationSelectorStateIfNeeded()");
        // The selector fragment is cleared before it is removed, and only when its container was
        // visible.
        if (containerLocationSelector.getVisibility() == View.VISIBLE) {
            containerLocationSelector.setVisibility(View.GONE);
            try {
                Fragment f = getSupportFragmentManager().findFragmentByTag("LocationSelectorF");
                if (f != null) {
                    LocationSelectorFragment locationSelectorFragment = (LocationSelectorFragment)f;
                    locationSelectorFragment.cancelSuggestions();
                    getSupportFragmentManager().beginTransaction().remove(f).commit();
                }
            } catch (Exception e) {
                // A failed lookup or cast is reported only when Crashlytics is enabled, and the
                // selector stays hidden either way.
                if (BuildConfig.crashlyticsEnabled) {
                    FirebaseCrashlytics.getInstance().log("ASM hideLocationSelectorStateIfNeeded() unable to cast fragment");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    private void clearCurrentOrder()
    {
        try {
            // Remove notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification id is the order UUID's least significant bits cut to an int, the
            // same derivation as in onRideFinishedFeedbackClose. A null order or a bad id is
            // ignored so the panels below are still hidden.
            notificationManager.cancel((int)UUID.fromString(currentOrder.getId()).getLeastSignificantBits());
        } catch (Exception e) {}

        // Hide scroll container
        scrollContainer.setVisibility(View.GONE);
        addressPanel.setVisibility(View.GONE);

        // Hide panel
        detailsContainerLayout.setVisibility(View.GONE);

        try {
            // Delete from database
            DatabaseHandler db = new DatabaseHandler(this);
            // The id is picked in the same order as in onRideFinishedFeedbackClose: orderId2, then
            // the current order's id, then null.
            db.deleteOrderSummary(this, orderId2 != null ? orderId2 : currentOrder != null ? currentOrder.getId() : null);
        } catch (Exception e) {}
    }

    private void openLocationSettings() {
        try {
            // Fallback chain: location settings first, then general settings, and a toast if
            // neither can be opened.
            Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(gpsOptionsIntent, 0);
        } catch (Exception e) {
            try {
                Intent gpsOptionsIntent = new Intent(Settings.ACTION_SETTINGS);
                startActivityForResult(gpsOptionsIntent, 0);
            } catch (Exception e2) {
                Toast.makeText(this, getString(R.string.message_location_services_disabled), Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean hideRideDetailsState(boolean rebind)
    {
        boolean fRideDetailsRemoving =false;
        // Nothing is removed unless the map container is visible. The return value is true only
        // when the details fragment was found.
        if (mapContainer.getVisibility() == View.VISIBLE) {
            try {
                Fragment f = getSupportFragmentManager().findFragmentByTag("RideDetailsFragment");
                if (f != null) {
                    fRideDetailsRemoving = true;

                    // Disable order button
                    buttonOrderNow.setEnabled(false);
                    addressTitleText.setEnabled(false);

                    RideDetailsFragment rideDetailsFragment = (RideDetailsFragment)f;
                    rideDetailsFragment.setClient(this);

                    rideDetailsFragment.releaseViews();

                    getSupportFragmentManager().popBackStackImmediate();
                }
            } catch (Exception e) {
                if (BuildConfig.debug)
                    e.printStackTrace();
            }
            // The selection reset and the zero bottom padding run whenever rebind is true, even if
            // no details fragment was found.
            if (rebind) {
                onSelectionIndexChanged(View.GONE);

                updateMapCameraWithBottomPadding(0);
            }
        }
        logDebug("hideRideDetailsStateIfNeeded() fRideDetailsRemoving=" + fRideDetailsRemoving);
        return fRideDetailsRemoving;
    }

    private void initShakeAnimations() {
        // Both animations load R.anim.shake. While it plays, the label has no click listener and
        // turns red, so taps are ignored until the colours are restored at the end.
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                addressLabel.setOnClickListener(ActivityAddressSelectionMap.this);
                addressLabel.setHintTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_light));
                addressLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_dark));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                addressLabel.setOnClickListener(null);
                addressLabel.setHintTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                addressLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
            }
        });

        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the hint colour is restored here, because the start only changed the hint
                // colour.
                destinationLabel.setOnClickListener(ActivityAddressSelectionMap.this);
                destinationLabel.setHintTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_light));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                destinationLabel.setOnClickListener(null);
                destinationLabel.setHintTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
            }
        });

        bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);
    }

    private void refreshLocation(Location lastLocation, boolean updateAddress)
    {
        logDebug("refreshLocation() updateAddressAfterRefresh=" + updateAddress + "; isRefreshingLocation=" + driverSearching);

        // Re-entry guard. While the flag is set, later calls are dropped rather than queued, and
        // the updateAddress value of a dropped call is lost.
        if (driverSearching) {
            logDebug("refreshLocation() returning, already running");
            return;
        }

        driverSearching = true;
        // Cancel the previous refresh task
        if (refreshLocationTask != null) {
            refreshLocationTask.cancel(true);
            refreshLocationTask = null;
        }

        // This activity is passed both as the context and as the client that receives the result.
        refreshLocationTask = new RefreshLocationTask(this,this, lastLocation, updateAddress);
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting behind them on the default serial executor.
        refreshLocationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadMapAsync() {
        // The map is requested only once. getMapAsync later calls onMapReady on this activity.
        if (googleMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mapFragment = ((TouchableMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
            mapFragment.getMapAsync(this);
        }
    }

    private void resetAppVersionCheckShown() {
        SharedPreferences prefs = getSharedPreferences("eTaxi", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("PREFS_APP_VERSION_CHECK_SHOWED", false).apply();
    }

    private void updateDrawerPanelWidth() {
        // Resize right drawer so the screen will not be completely covered by panel. Small space remains on the left
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int leftSpacerWidth = DisplayUtils.getInstance(this).dpToPx(48);
        int drawerWidth = screenWidth - leftSpacerWidth;
        DrawerLayout.LayoutParams l = (DrawerLayout.LayoutParams) rideDetailsPanel.getLayoutParams();
        l.width = drawerWidth;
        rideDetailsPanel.setLayoutParams(l);
    }

    private Bitmap createMarkerIcon(int id) {
        // The icon is scaled to a 60 dp square whatever its aspect ratio. At density 2 that is 120
        // x 120 px. Filtering is off.
        int markerDimen = DisplayUtils.getInstance(this).dpToPx(60);
        Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), id), markerDimen, markerDimen, false);
        return bitmap;
    }

    /**
     * View references filled only by initViews(). Several stay null when their id is absent from
     * the inflated layout, and names describe use rather than the resource id, so check the id
     * used in initViews() before relying on a name.
     */
    private ScrollView notificationScrollView;
    private LinearLayout attendanceText;
    private TextView autocompleteText2;
    private LinearLayout detailedNotificationLayout;
    private TextView extraText;
    private ImageView detailedNotificationImage;
    private TextView detailedNotificationTitleText;
    private TextView efText2;
    private TextView detailedNotificationDescriptionText;
    private View detailedNotificationDescriptionView;
    private RelativeLayout orderButtonLoadingLayout;
    private TextView tiText;
    private LinearLayout detailedNotificationCarLayout;
    private TextView extrasText;
    private LinearLayout detailedNotificationDriverLayout;
    private TextView callButtonText;
    private LinearLayout detailedNotificationPaymentMethodLayout;
    private LinearLayout detailedNotificationEfLayout;
    private TextView feedbackButtonText;
    private LinearLayout detailedNotificationTiLayout;
    private TextView newOrderButtonText;
    private RelativeLayout detailedNotificationEfTiLayout;
    private ImageView callIcon;
    private ImageView detailedNotificationEfToTiIcon;
    private ImageView messageIcon;
    private ImageView detailedNotificationTiToEfIcon;
    private View confirmCancelFeedbackSeparator;
    private View detailedNotificationCarSeparator;
    private View confirmCallSeparator;
    private ViewRideFinishedFeedback mRideFinishedFeedbackView;
    private View detailedNotificationDriverSeparator;
    private ViewAppVersionCheck mAppVersionCheckView;
    private View detailedNotificationPaymentMethodSeparator;
    private FrameLayout rideDetailsContainer;
    private View detailedNotificationEfTiSeparator;
    private ImageView detailedNotificationPaymentMethodIcon;
    private LinearLayout callingBigLayout;
    private TextView addressText2;
    private TextView addressText3;
    private LinearLayout callingAdvMessageLayout;
    private TextView confirmButtonIcon;
    private TextView detailedNotificationEfTiCompanyText;
    private TextView callingAdvMessageContentText;
    private TextView addressHintText2;
    private CallingProgressView callingBigProgressView;
    private LinearLayout callingAdvLayout;
    private TextView addressText5;
    private TextView callingAdvWillTakeUpToText;
    private LinearLayout cancelableButtonsLayout;
    private ProgressBar callingAdvProgressBar;
    private TextView cityText2;
    private ImageView callingAdvImage;
    private ImageView notificationImage;
    private CallingProgressView callingAdvProgressView;
    private LinearLayout notificationLogoLayout;
    private TextView notificationTitleText;
    private TextView notificationDescriptionText;
    private TextView callingBigMessageTitleText;
    private TextView notificationConfirmText;
    private RelativeLayout searchLayout;
    private View notificationDescriptionView;
    private LinearLayout obsoleteNotificationLayout;
    private LinearLayout noGpsLayout;
    private ImageView mapImage;
    private LinearLayout noGpsInfoLayout;
    private RelativeLayout gpsEnabledLayout;
    private LinearLayout noGpsLoadingLayout;
    private TextView selectedDistrictText;
    private LinearLayout playServicesUpdateLayout;
    private LinearLayout noNetworkLayout;
    private View mDrawerFragment;
    private RelativeLayout addressLayout2;
    private ImageView efToTiIcon;

    /**
     * Looks up and configures every view this activity uses, attaches the activity as the
     * listener, installs the toolbar and starts the map load. Most lookups are null-checked, so a
     * layout that lacks an id leaves that field null and skips its setup; code that later reads
     * these fields must allow for null. The NewApi lint warning is suppressed because
     * LayoutTransition and the tint calls sit behind SDK_INT checks that lint cannot follow.
     */
    @SuppressLint("NewApi")
    private void initViews() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_a_main);
        mDrawerFragment = findViewById(R.id.f_a_asm_navigation_drawer);
        // The dl_a_main id must be in the content view: unlike most lookups here, this one is used
        // straight away without a null check.
        mDrawerLayout.addDrawerListener(this);

        // Customize action bar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        Utils.tintOverflowIcon(toolbar);
        // This must come before getSupportActionBar() below, which then returns the action bar
        // backed by this toolbar rather than null.
        setSupportActionBar(toolbar);

        // Everything in this block is optional: without an app_bar toolbar, the action bar fields
        // stay null. Inside the block, rl_actionbar_left_button and tv_actionbar_title must exist
        // in the toolbar, because their results are used without null checks.
        if (toolbar != null) {
            // Set custom text, icons and listeners
            leftButtonLayout = (RelativeLayout) toolbar.findViewById(R.id.rl_actionbar_left_button);
            leftButtonLayout.setOnClickListener(this);

            actionBarMenuIcon = (ImageView) toolbar.findViewById(R.id.iv_actionbar_menu);
            actionBarBackIcon = (ImageView) toolbar.findViewById(R.id.iv_actionbar_back);
            actionBarLogoIcon = (ImageView) toolbar.findViewById(R.id.iv_actionbar_logo);
            actionBarTitleText = (TextView) toolbar.findViewById(R.id.tv_actionbar_title);
            actionBarTitleText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());

            searchLayout2 = (RelativeLayout) toolbar.findViewById(R.id.rl_actionbar_my_location);
            searchLayout2.setOnClickListener(this);

            actionBarLoadingLayout = (RelativeLayout) toolbar.findViewById(R.id.rl_actionbar_loading);
            ProgressBar loadingBar = (ProgressBar) toolbar.findViewById(R.id.pb_actionbar_loading);
            // Tinting the indeterminate drawable is gated on HONEYCOMB. Any exception, including a
            // null bar or drawable, is swallowed so that only the tint is lost and the rest of the
            // setup still runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    // SRC_IN keeps the drawable's alpha shape and replaces its colour with
                    // default_app_bar_top_progress.
                    loadingBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.default_app_bar_top_progress), PorterDuff.Mode.SRC_IN);
                } catch (Exception e) {
                }
            }
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // The field is bound to the activity root, rl_a_asm_root, not to a search widget.
        searchLayout = (RelativeLayout) findViewById(R.id.rl_a_asm_root);
        addressContainer = (LinearLayout) findViewById(R.id.ll_v_asm_ob_logo_map_type);
        markerIcon = (ImageView) findViewById(R.id.iv_v_asm_ob_logo);

        hintText = (TextView) findViewById(R.id.tv_v_asm_ob_map_type);
        if (hintText != null) {
            hintText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
            hintText.setOnClickListener(this);
        }
        // Animate location Panel changes
        fakeMarkerLayout = (RelativeLayout) findViewById(R.id.rl_v_asm_marker);
        mapLayout = (RelativeLayout) findViewById(R.id.rl_v_asm_marker_padded);

        // Only the location panel (v_a_asm_location) gets this transition, so child visibility
        // changes inside it animate and changes elsewhere do not. The order buttons root below
        // uses an identical setup, so keep the two in step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            LinearLayout panelLayout = (LinearLayout) findViewById(R.id.v_a_asm_location);
            if (panelLayout != null) {
                LayoutTransition transition = new LayoutTransition();
                // disableTransitionType needs JELLY_BEAN. On older versions a null DISAPPEARING
                // animator has the same visible result: removed children vanish at once while the
                // rest still animate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    transition.disableTransitionType(LayoutTransition.DISAPPEARING);
                } else {
                    transition.setAnimator(LayoutTransition.DISAPPEARING, null);
                }
                // With every start delay set to zero, appearing views and the re-layout of their
                // neighbours all start at the same moment and run for the 200 ms set next.
                transition.setStartDelay(LayoutTransition.APPEARING, 0);
                transition.setStartDelay(LayoutTransition.DISAPPEARING, 0);
                transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
                transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
                transition.setDuration(200);
                panelLayout.setLayoutTransition(transition);
            }
        }

        addressFieldsPanel = (LinearLayout) findViewById(R.id.ll_v_asm_location_expanded);
        bottomBarLayout = (LinearLayout) findViewById(R.id.ll_v_asm_location_collapsed);

        addressFieldLayout = (RelativeLayout) findViewById(R.id.rl_v_asm_location_from_delete);
        if (addressFieldLayout != null) {
            addressFieldLayout.setOnClickListener(this);
        }

        fromAddressEdit = (CustomEditText) findViewById(R.id.cet_v_asm_location_from);
        if (fromAddressEdit != null) {
            // Turns off keyboard suggestions for the pickup address entry.
            fromAddressEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            fromAddressEdit.setTypeface(FontsUtils.getInstance(this).getLightTypeface());
            // The activity is the focus, editor-action and CustomEditText listener for both
            // address fields, so each callback has to tell the pickup field from the destination
            // field by the view it receives.
            fromAddressEdit.setOnFocusChangeListener(this);
            fromAddressEdit.setOnEditorActionListener(this);
            // setListener is the CustomEditText hook; the activity receives it through
            // CustomEditText.CustomEditTextListener.
            fromAddressEdit.setListener(this);
        }

        addressLabel = (TextView) findViewById(R.id.tv_v_asm_location_from);
        if (addressLabel != null) {
            addressLabel.setTypeface(FontsUtils.getInstance(this).getLightTypeface());
            // Tapping the label, not just the edit field, reaches onClick, which has to handle
            // this view's id.
            addressLabel.setOnClickListener(this);
        }

        loadingProgress = (ProgressBar) findViewById(R.id.pb_v_asm_location_from);

        addressLayout3 = (RelativeLayout) findViewById(R.id.rl_v_asm_location_to_delete);
        if (addressLayout3 != null) {
            addressLayout3.setOnClickListener(this);
        }

        // The destination field gets the same typeface, input type and listeners as the pickup
        // field. Keep the two blocks matched when changing either one.
        destinationEditText = (CustomEditText) findViewById(R.id.cet_v_asm_location_to);
        if (destinationEditText != null) {
            destinationEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            destinationEditText.setTypeface(FontsUtils.getInstance(this).getLightTypeface());
            destinationEditText.setOnEditorActionListener(this);
            destinationEditText.setOnFocusChangeListener(this);
            destinationEditText.setOnEditorActionListener(this);
            destinationEditText.setListener(this);
        }

        destinationLabel = (TextView) findViewById(R.id.tv_v_asm_location_to);
        if (destinationLabel != null) {
            destinationLabel.setTypeface(FontsUtils.getInstance(this).getLightTypeface());
            destinationLabel.setOnClickListener(this);
        }
        // The order info views below have their text and visibility driven from elsewhere; here
        // they only get the shared regular typeface.
        extrasPanel = (LinearLayout) findViewById(R.id.ll_v_asm_order_info_expanded);

        favoritesLayout = (LinearLayout) findViewById(R.id.ll_v_asm_order_info_delayed);

        addressListPanel = (RelativeLayout) findViewById(R.id.rl_v_asm_order_info_delayed_from);
        gpsEnabledLayout = (RelativeLayout) findViewById(R.id.rl_v_asm_order_info_delayed_to);

        firstNoteText = (TextView) findViewById(R.id.tv_v_asm_order_info_delayed_from);
        if (firstNoteText != null) {
            firstNoteText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        drawerTitleText = (TextView) findViewById(R.id.tv_v_asm_order_info_delayed_to);
        if (drawerTitleText != null) {
            drawerTitleText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        firstNoteDivider = findViewById(R.id.v_v_asm_order_info_delayed_from_sep);
        navigationDivider = findViewById(R.id.v_v_asm_order_info_delayed_to_sep);

        arrivingContainer = (RelativeLayout) findViewById(R.id.rl_v_asm_order_info_time_distance);
        addressLayout2 = (RelativeLayout) findViewById(R.id.rl_v_asm_order_info_car);
        carrierLayout = (RelativeLayout) findViewById(R.id.rl_v_asm_order_info_carrier);
        extraLayout = (RelativeLayout) findViewById(R.id.rl_v_asm_order_info_payment_method);

        // From ef to ti layout
        efTiLayout = (RelativeLayout) findViewById(R.id.rl_v_asm_order_info_ef_ti);
        efToTiIcon = (ImageView) findViewById(R.id.iv_v_asm_order_info_ef_to_ti);
        bottomPanel2 = (LinearLayout) findViewById(R.id.ll_v_asm_order_info_ef);
        destinationEditLayout = (RelativeLayout) findViewById(R.id.rl_v_asm_order_info_ti);

        arrivingTextView = (TextView) findViewById(R.id.tv_v_asm_order_info_time_distance);
        if (arrivingTextView != null) {
            arrivingTextView.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        carIcon = (ImageView) findViewById(R.id.iv_v_asm_order_info_car);

        autocompleteText2 = (TextView) findViewById(R.id.tv_v_asm_order_info_car);
        if (autocompleteText2 != null) {
            autocompleteText2.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        extraText = (TextView) findViewById(R.id.tv_v_asm_order_info_carrier);
        if (extraText != null) {
            extraText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        paymentIcon = (ImageView) findViewById(R.id.iv_v_asm_order_info_payment_method);

        commentText = (TextView) findViewById(R.id.tv_v_asm_order_info_payment_method);
        if (commentText != null) {
            commentText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        efText2 = (TextView) findViewById(R.id.tv_v_asm_order_info_ef);
        if (efText2 != null) {
            efText2.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        efValueText = (TextView) findViewById(R.id.tv_v_asm_order_info_ef_value);
        if (efValueText != null) {
            efValueText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        tiText = (TextView) findViewById(R.id.tv_v_asm_order_info_ti);
        if (tiText != null) {
            tiText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        extrasText = (TextView) findViewById(R.id.tv_v_asm_order_info_company_name);
        if (extrasText != null) {
            extrasText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        // Separator views are kept as plain View fields so their visibility can follow the rows
        // they divide.
        arrivalDivider = findViewById(R.id.v_v_asm_order_info_time_distance_sep);

        actionLayout = findViewById(R.id.v_v_asm_order_info_car_sep);

        carrierText = findViewById(R.id.v_v_asm_order_info_carrier_sep);

        bottomDivider = findViewById(R.id.v_v_asm_order_info_payment_method_sep);

        arrowIcon = (ImageView) findViewById(R.id.iv_v_asm_order_info_ti_to_ef);

        attendanceText = (LinearLayout) findViewById(R.id.ll_v_asm_message);
        bottomHintText = (TextView) findViewById(R.id.tv_v_asm_message);
        if (bottomHintText != null) {
            bottomHintText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        actionButtonsLayout = (LinearLayout) findViewById(R.id.v_a_asm_order_buttons);

        // Same transition as the location panel, applied to the order buttons root so button swaps
        // animate in the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            LinearLayout orderLayout = (LinearLayout) findViewById(R.id.v_a_asm_ob_root);
            if (orderLayout != null) {
                LayoutTransition transition = new LayoutTransition();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    transition.disableTransitionType(LayoutTransition.DISAPPEARING);
                } else {
                    transition.setAnimator(LayoutTransition.DISAPPEARING, null);
                }
                transition.setStartDelay(LayoutTransition.APPEARING, 0);
                transition.setStartDelay(LayoutTransition.DISAPPEARING, 0);
                transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
                transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
                transition.setDuration(200);
                orderLayout.setLayoutTransition(transition);
            }
        }

        // Initialize the initial order button layout
        orderButtonsExpandedLayout = (LinearLayout) findViewById(R.id.ll_v_asm_ob_expanded);
        carTypeLayout = (LinearLayout) findViewById(R.id.ll_v_asm_ob_collapsed);

        orderButtonLoadingLayout = (RelativeLayout) findViewById(R.id.rl_v_asm_ob_loading);

        ProgressBar bar = (ProgressBar) findViewById(R.id.pb_v_asm_ob_loading);
        // The null check and the HONEYCOMB guard both have to pass before tinting. The try still
        // catches a missing indeterminate drawable.
        if (bar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                // The order button spinner is tinted red, unlike the toolbar and no-GPS spinners.
                bar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.red), PorterDuff.Mode.SRC_IN);
            } catch (Exception e) {
            }
        }

        // Confirm, call, cancel, feedback, new-order, call-icon and message-icon views all report
        // to this activity's onClick, which must dispatch on view id. A view added here without a
        // matching case is silently ignored.
        buttonOrderNow = (TextView) findViewById(R.id.tv_v_asm_ob_confirm);
        if (buttonOrderNow != null) {
            buttonOrderNow.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
            buttonOrderNow.setOnClickListener(this);
        }

        callButtonText = (TextView) findViewById(R.id.tv_v_asm_ob_call);
        if (callButtonText != null) {
            callButtonText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
            callButtonText.setOnClickListener(this);
        }

        cancelButtonText = (TextView) findViewById(R.id.tv_v_asm_ob_cancel);
        if (cancelButtonText != null) {
            cancelButtonText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
            cancelButtonText.setOnClickListener(this);
        }

        feedbackButtonText = (TextView) findViewById(R.id.tv_v_asm_ob_feedback);
        if (feedbackButtonText != null) {
            feedbackButtonText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
            feedbackButtonText.setOnClickListener(this);
        }

        newOrderButtonText = (TextView) findViewById(R.id.tv_v_asm_ob_new);
        if (newOrderButtonText != null) {
            newOrderButtonText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
            newOrderButtonText.setOnClickListener(this);
        }

        callIcon = (ImageView) findViewById(R.id.iv_v_asm_ob_call);
        if (callIcon != null) {
            callIcon.setOnClickListener(this);
        }

        messageIcon = (ImageView) findViewById(R.id.iv_v_asm_ob_msg);
        if (messageIcon != null) {
            messageIcon.setOnClickListener(this);
        }

        confirmCancelFeedbackSeparator = findViewById(R.id.v_v_asm_ob_confirm_cancel_feedback_sep);
        confirmCallSeparator = findViewById(R.id.v_v_asm_ob_confirm_call_sep);

        containerLocationSelector = (FrameLayout) findViewById(R.id.fl_a_asm_location_selector);
        noGpsLayout = (LinearLayout) findViewById(R.id.ll_a_asm_no_gps);
        noGpsInfoLayout = (LinearLayout) findViewById(R.id.ll_a_asm_no_gps_info);
        // The local text variable is reused for several labels that only need a typeface. None of
        // them is kept in a field, so they cannot be updated later through this class.
        TextView text = (TextView) findViewById(R.id.tv_a_asm_no_gps);
        if (text != null) {
            text.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        text = (TextView) findViewById(R.id.tv_a_asm_no_gps_desc);
        if (text != null) {
            text.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        // Both no-GPS buttons, settings and district selection, reuse the local button variable
        // and go to onClick. Only their ids tell them apart.
        Button button = (Button) findViewById(R.id.b_a_asm_no_gps_settings);
        if (button != null) {
            button.setTypeface(FontsUtils.getInstance(this).getMediumTypeface());
            button.setOnClickListener(this);
        }

        button = (Button) findViewById(R.id.b_a_asm_no_gps_select_district);
        if (button != null) {
            button.setTypeface(FontsUtils.getInstance(this).getMediumTypeface());
            button.setOnClickListener(this);
        }

        selectedDistrictText = (TextView) findViewById(R.id.tv_a_asm_no_gps_selected_district);
        if (selectedDistrictText != null) {
            selectedDistrictText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        noGpsLoadingLayout = (LinearLayout) findViewById(R.id.ll_a_asm_no_gps_loading);
        text = (TextView) findViewById(R.id.tv_a_asm_no_gps_loading);
        if (text != null) {
            text.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        // Any exception from tinting the no-GPS spinner is swallowed, so the spinner falls back to
        // its default colour.
        bar = (ProgressBar) findViewById(R.id.pb_a_asm_no_gps);
        if (bar != null) {
            try {
                bar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.yellow_main), PorterDuff.Mode.SRC_IN);
            } catch (Exception e) {
            }
        }

        // Play services update and no-network screens: only the update button is clickable; the
        // no-network texts only get a typeface.
        playServicesUpdateLayout = (LinearLayout) findViewById(R.id.ll_a_asm_gp_update);
        text = (TextView) findViewById(R.id.tv_a_asm_gp_update);
        if (text != null) {
            text.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        button = (Button) findViewById(R.id.b_a_asm_gp_update);
        if (button != null) {
            button.setTypeface(FontsUtils.getInstance(this).getMediumTypeface());
            button.setOnClickListener(this);
        }

        noNetworkLayout = (LinearLayout) findViewById(R.id.ll_a_asm_no_network);
        text = (TextView) findViewById(R.id.tv_a_asm_no_network_title);
        if (text != null) {
            text.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        text = (TextView) findViewById(R.id.tv_a_asm_no_network_description);
        if (text != null) {
            text.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        rideDetailsContainer = (FrameLayout) findViewById(R.id.fl_a_asm_ride_details);

        // Two calling-state variants, big and adv, each have their own wait layout and
        // CallingProgressView. Code that switches states has to keep both sets of fields
        // consistent.
        callingScrollView = (ScrollView) findViewById(R.id.sv_a_asm_calling);
        callingBigLayout = (LinearLayout) findViewById(R.id.ll_a_asm_calling_big);
        callingBigWillTakeUpToText = (TextView) findViewById(R.id.tv_a_asm_calling_big_will_take_up_to);
        if (callingBigWillTakeUpToText != null) {
            callingBigWillTakeUpToText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        callingAdvMessageLayout = (LinearLayout) findViewById(R.id.ll_a_asm_calling_adv_message);
        callingAdvMessageTitleText = (TextView) findViewById(R.id.tv_a_asm_calling_adv_message_title);
        if (callingAdvMessageTitleText != null) {
            callingAdvMessageTitleText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        callingAdvMessageContentText = (TextView) findViewById(R.id.tv_a_asm_calling_adv_message_content);
        if (callingAdvMessageContentText != null) {
            callingAdvMessageContentText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        // The CallingProgressView fields receive no listener here, even though the activity
        // implements CallingProgressView.CallingProgressViewClient.
        callingBigProgressView = (CallingProgressView) findViewById(R.id.cpv_a_asm_calling_big_wait);
        callingBigWaitLayout = (RelativeLayout) findViewById(R.id.rl_a_asm_calling_big_wait);

        callingAdvLayout = (LinearLayout) findViewById(R.id.ll_a_asm_calling_adv);
        callingAdvWillTakeUpToText = (TextView) findViewById(R.id.tv_a_asm_calling_adv_will_take_up_to);
        if (callingAdvWillTakeUpToText != null) {
            callingAdvWillTakeUpToText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        callingAdvProgressBar = (ProgressBar) findViewById(R.id.pb_a_asm_calling_adv);
        callingAdvImage = (ImageView) findViewById(R.id.iv_a_asm_calling_adv);
        callingAdvImageTitleText = (TextView) findViewById(R.id.tv_a_asm_calling_adv_image_title);
        if (callingAdvImageTitleText != null) {
            callingAdvImageTitleText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        callingAdvProgressView = (CallingProgressView) findViewById(R.id.cpv_a_asm_calling_adv_wait);
        callingAdvWaitLayout = (RelativeLayout) findViewById(R.id.rl_a_asm_calling_adv_wait);

        callingBigMessageLayout = (LinearLayout) findViewById(R.id.ll_a_asm_calling_big_message);
        callingBigMessageTitleText = (TextView) findViewById(R.id.tv_a_asm_calling_big_message_title);
        if (callingBigMessageTitleText != null) {
            callingBigMessageTitleText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        callingBigMessageContentText = (TextView) findViewById(R.id.tv_a_asm_calling_big_message_content);
        if (callingBigMessageContentText != null) {
            callingBigMessageContentText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        // The detailed notification (ll_a_asm_notification_d) and the collapsed one
        // (ll_a_asm_notification) are separate trees with their own title, description and confirm
        // views. Both confirm views are wired to onClick.
        notificationScrollView = (ScrollView) findViewById(R.id.sv_a_asm_notification);
        detailedNotificationLayout = (LinearLayout) findViewById(R.id.ll_a_asm_notification_d);
        detailedNotificationTitleText = (TextView) findViewById(R.id.tv_a_asm_notification_d_title);
        if (detailedNotificationTitleText != null) {
            detailedNotificationTitleText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        detailedNotificationDescriptionText = (TextView) findViewById(R.id.tv_a_asm_notification_d_description);
        if (detailedNotificationDescriptionText != null) {
            detailedNotificationDescriptionText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        detailedNotificationDescriptionView = findViewById(R.id.v_a_asm_notification_d_description);
        detailedNotificationImage = (ImageView) findViewById(R.id.iv_a_asm_notification_d);
        detailedNotificationCarLayout = (LinearLayout) findViewById(R.id.ll_a_asm_notification_d_car);
        detailedNotificationDriverLayout = (LinearLayout) findViewById(R.id.ll_a_asm_notification_d_driver);
        detailedNotificationPaymentMethodLayout = (LinearLayout) findViewById(R.id.ll_a_asm_notification_d_payment_method);
        detailedNotificationEfTiLayout = (RelativeLayout) findViewById(R.id.rl_a_asm_notification_d_ef_ti);
        detailedNotificationEfTiCompanyText = (TextView) findViewById(R.id.tv_a_asm_notification_d_ef_ti_company);
        if (detailedNotificationEfTiCompanyText != null) {
            detailedNotificationEfTiCompanyText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        detailedNotificationEfLayout = (LinearLayout) findViewById(R.id.ll_a_asm_notification_d_ef);
        detailedNotificationTiLayout = (LinearLayout) findViewById(R.id.ll_a_asm_notification_d_ti);

        detailedNotificationEfToTiIcon = (ImageView) findViewById(R.id.iv_a_asm_notification_d_ef_to_ti);
        detailedNotificationTiToEfIcon = (ImageView) findViewById(R.id.iv_a_asm_notification_d_ti_to_ef);

        detailedNotificationCarSeparator = findViewById(R.id.v_a_asm_notification_d_car);
        detailedNotificationDriverSeparator = findViewById(R.id.v_a_asm_notification_d_driver);
        detailedNotificationPaymentMethodSeparator = findViewById(R.id.v_a_asm_notification_d_payment_method);
        detailedNotificationEfTiSeparator = findViewById(R.id.v_a_asm_notification_d_ef_ti);

        detailedNotificationPaymentMethodIcon = (ImageView) findViewById(R.id.iv_a_asm_notification_d_payment_method);

        addressText2 = (TextView) findViewById(R.id.tv_a_asm_notification_d_car);
        if (addressText2 != null) {
            addressText2.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        addressText3 = (TextView) findViewById(R.id.tv_a_asm_notification_d_driver);
        if (addressText3 != null) {
            addressText3.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        confirmButtonIcon = (TextView) findViewById(R.id.tv_a_asm_notification_d_payment_method);
        if (confirmButtonIcon != null) {
            confirmButtonIcon.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        // The extra parentheses around findViewById have no effect on the cast.
        addressHintText2 = (TextView) (findViewById(R.id.tv_a_asm_notification_d_ef));
        if (addressHintText2 != null) {
            addressHintText2.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        cancelButtonIcon = (TextView) findViewById(R.id.tv_a_asm_notification_d_ef_value);
        if (cancelButtonIcon != null) {
            cancelButtonIcon.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        cancelLabel = (TextView) findViewById(R.id.tv_a_asm_notification_d_ef_notice);
        if (cancelLabel != null) {
            cancelLabel.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        addressText5 = (TextView) findViewById(R.id.tv_a_asm_notification_d_ti);
        if (addressText5 != null) {
            addressText5.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        // Despite the field name, this is the detailed notification's confirm button and is
        // clickable.
        cityText2 = (TextView) findViewById(R.id.tv_a_asm_notification_d_confirm);
        if (cityText2 != null) {
            cityText2.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
            cityText2.setOnClickListener(this);
        }

        cancelableButtonsLayout = (LinearLayout) findViewById(R.id.ll_a_asm_notification_d_cancelable_buttons);
        // The cancelable cancel and confirm buttons share the local cpButton1 and are never stored
        // in fields. onClick must tell them apart by id, and their visibility can only be changed
        // through cancelableButtonsLayout.
        TextView cpButton1 = (TextView) findViewById(R.id.tv_a_asm_notification_d_cancelable_buttons_cancel);

        if (cpButton1 != null) {
            cpButton1.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
            cpButton1.setOnClickListener(this);
        }
        cpButton1 = (TextView) findViewById(R.id.tv_a_asm_notification_d_cancelable_buttons_confirm);
        if (cpButton1 != null) {
            cpButton1.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
            cpButton1.setOnClickListener(this);
        }

        detailsContainerLayout = (LinearLayout) findViewById(R.id.ll_a_asm_notification);

        notificationImage = (ImageView) findViewById(R.id.iv_a_asm_notification);
        notificationLogoLayout = (LinearLayout) findViewById(R.id.ll_a_asm_notification_logo);
        notificationTitleText = (TextView) findViewById(R.id.tv_a_asm_notification_title);
        if (notificationTitleText != null) {
            notificationTitleText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        notificationDescriptionText = (TextView) findViewById(R.id.tv_a_asm_notification_description);
        if (notificationDescriptionText != null) {
            notificationDescriptionText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        notificationDescriptionView = findViewById(R.id.v_a_asm_notification_description);
        notificationConfirmText = (TextView) findViewById(R.id.tv_a_asm_notification_confirm);
        if (notificationConfirmText != null) {
            notificationConfirmText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
            notificationConfirmText.setOnClickListener(this);
        }

        obsoleteNotificationLayout = (LinearLayout) findViewById(R.id.ll_a_asm_notification_obsolete);
        // The obsolete notification's yes and no buttons are kept only as locals. After this
        // method their state can only be reached through obsoleteNotificationLayout or the click
        // callback.
        TextView obsoletePositiveButton = (TextView) findViewById(R.id.tv_a_asm_notification_obsolete_yes);
        if (obsoletePositiveButton != null) {
            obsoletePositiveButton.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
            obsoletePositiveButton.setOnClickListener(this);
        }
        TextView obsoleteNegativeButton = (TextView) findViewById(R.id.tv_a_asm_notification_obsolete_no);
        if (obsoleteNegativeButton != null) {
            obsoleteNegativeButton.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
            obsoleteNegativeButton.setOnClickListener(this);
        }

        mRideFinishedFeedbackView = (ViewRideFinishedFeedback) findViewById(R.id.v_a_asm_vrff);
        if (mRideFinishedFeedbackView != null) {
            // The activity receives ride-finished feedback events through
            // IViewRideFinishedFeedback only when this view is in the layout.
            mRideFinishedFeedbackView.setListener(this);
        }

        // No listener is attached to the version check view here, even though the activity
        // implements IViewAppVersionCheck.
        mAppVersionCheckView = (ViewAppVersionCheck) findViewById(R.id.v_a_asm_avc);

        // Other names this screen reads some of the views above under.
        centerPinLayout = leftButtonLayout;
        centerPinIcon = actionBarMenuIcon;
        centerPinAltIcon = actionBarBackIcon;
        searchLayout3 = actionBarLoadingLayout;
        drawerLayout = mDrawerLayout;
        navigationDrawerView = mDrawerFragment;
        drawerView = mDrawerFragment;
        rideDetailsPanel = mDrawerFragment;
        backButtonIcon2 = markerIcon;
        hintText2 = hintText;
        fromAddressLayout = addressFieldLayout;
        fromClearLayout = addressFieldLayout;
        fromAddressText = addressLabel;
        labelAddress = addressLabel;
        fromAddressProgress = loadingProgress;
        toClearLayout = addressLayout3;
        destinationEdit = destinationEditText;
        destinationText = destinationLabel;
        labelDestinationHint = destinationLabel;
        additInfoContainer = favoritesLayout;
        driverPhoneContainer = addressListPanel;
        carPlateNumberContainer = gpsEnabledLayout;
        driverLicenceNumberText = firstNoteText;
        addressNameText = drawerTitleText;
        reservedDateLayout = arrivingContainer;
        vipLabel = arrivingTextView;
        addressText = autocompleteText2;
        paymentDescriptionText = commentText;
        efText = efText2;
        detailsText = tiText;
        carTypeValueText = extrasText;
        dateDivider = arrivalDivider;
        carSeparator = actionLayout;
        carrierSeparator = carrierText;
        addressPanelLayout = attendanceText;
        bottomButtonsContainer = actionButtonsLayout;
        bottomSheetLayout = orderButtonLoadingLayout;
        addressTitleText = callButtonText;
        extrasLabel = cancelButtonText;
        statusText = newOrderButtonText;
        callButton = callIcon;
        centerMarkerImage = messageIcon;
        bottomPanel = confirmCancelFeedbackSeparator;
        overlayView = confirmCallSeparator;
        containerLocationSelector2 = containerLocationSelector;
        carPanel = noGpsLayout;
        gpsEnabledPanel = noGpsInfoLayout;
        panelGPSEnabled = noGpsInfoLayout;
        gpsEnabledDivider = noGpsLoadingLayout;
        gpsDivider = noGpsLoadingLayout;
        playServicesErrorPanel = playServicesUpdateLayout;
        actionBarLayout = noNetworkLayout;
        mapContainer = rideDetailsContainer;
        callingContainer = callingBigLayout;
        cancelLayout = callingAdvLayout;
        callingProgressView = callingBigProgressView;
        callingProgress = callingAdvProgressView;
        messageLayout = callingAdvMessageLayout;
        bottomButtonsLayout = callingAdvMessageLayout;
        messageTitleText = callingAdvMessageTitleText;
        messageContentText = callingAdvMessageContentText;
        callingAdvProgress = callingAdvProgressBar;
        bigMessageLayout = callingBigMessageLayout;
        bigMessageTitleText = callingBigMessageTitleText;
        bigMessageContentText = callingBigMessageContentText;
        scrollContainer = notificationScrollView;
        addressPanel = detailedNotificationLayout;
        carMarkText = detailedNotificationTitleText;
        durationText = detailedNotificationDescriptionText;
        centerMarkerIcon = detailedNotificationImage;
        distanceText = addressText2;
        addressDivider = detailedNotificationCarSeparator;
        driverNameText = addressText3;
        commentLayout = detailedNotificationDriverLayout;
        centerPinView = detailedNotificationDriverSeparator;
        orderPaymentIcon = detailedNotificationPaymentMethodIcon;
        paymentTitleText = confirmButtonIcon;
        companyNameText = detailedNotificationEfTiCompanyText;
        price = cancelButtonIcon;
        priceLayout = detailedNotificationEfLayout;
        commentPanel = detailedNotificationEfLayout;
        tariffInfoLayout = detailedNotificationTiLayout;
        destinationIcon = detailedNotificationTiToEfIcon;
        centerPinImage = detailedNotificationEfToTiIcon;
        cancelText = addressText5;
        orderAdditInfoLayout = detailedNotificationEfTiLayout;
        addressFooter = detailedNotificationEfTiSeparator;
        driverPhonePanel = cancelableButtonsLayout;
        callDriverIcon = notificationImage;
        carLayout = notificationLogoLayout;
        cancelOrderText = notificationTitleText;
        arrivingText = notificationDescriptionText;
        overlayView2 = notificationDescriptionView;
        cityText = notificationConfirmText;
        rideFinishedFeedbackView = mRideFinishedFeedbackView;
        appVersionCheckView = mAppVersionCheckView;

        // This is called after the drawer layout and fragment view are looked up at the top of the
        // method.
        updateDrawerPanelWidth();

        // mapImage is assigned before the map load starts, so it is already set when
        // loadMapAsync() runs.
        mapImage = (ImageView) findViewById(R.id.iv_a_asm_map);
        // Any exception from starting the map load is caught so that view setup still finishes
        // without a map. The stack trace is printed only when BuildConfig.debug is set; otherwise
        // the failure passes silently.
        try {
            loadMapAsync();
        } catch (Exception e) {
            if (BuildConfig.debug) {
                e.printStackTrace();
            }
        }
    }

    private ImageView centerPinImage;

    /**
     * A zero mapZoom means no horizontal offset, so nothing is applied and any earlier shift stays
     * as it was.
     */
    private void applyTranslation() {
        if (this.mapZoom != 0.0F) {
            logDebug("Last translate=" + mapZoom);
            if (Build.VERSION.SDK_INT >= 11) {
                this.searchLayout.setTranslationX(this.mapZoom);
            } else {
                // A zero-length TranslateAnimation with fillAfter keeps the layout drawn at the
                // shifted position. Unlike setTranslationX, it moves only the drawing and not the
                // touch area.
                TranslateAnimation translateAnimation = new TranslateAnimation(0, this.mapZoom, 0, 0);
                translateAnimation.setDuration(0);
                translateAnimation.setFillAfter(true);
                this.searchLayout.startAnimation(translateAnimation);
            }
        }
    }

    private void invalidateActionBar() {
        logDebug("invalidateActionBar()");
        // A visible action bar layout takes precedence over currentState, so none of the per-state
        // branches below run.
        if (this.actionBarLayout.getVisibility() == View.VISIBLE) {
            updateTitleText(null);
            showCenterPin();
            hideSecondaryViews(true);
            showCenterPin();
            return;
        }
        // Only states 1 to 5 are handled. The initial -1 or any other value leaves the views
        // unchanged.
        if (this.currentState == 1) {
            showCenterPin();
            showSearchLayout();
            updateTitleText(null);
            return;
        }
        if (this.currentState == 4) {
            showCenterPin();
            hideSecondaryViews(true);
            updateTitleText(getString(R.string.asm_title_finding_car));
            return;
        }
        if (this.currentState == 3) {
            updateMarkerVisibility();
            hideSecondaryViews(true);
            updateTitleText(getString(R.string.asm_title_ride_details));
            return;
        }
        if (this.currentState == 2) {
            updateMarkerVisibility();
            hideSecondaryViews(true);
            // destinationFieldActive picks the field that gets focus and the keyboard. The other
            // field's layout is hidden, and the focused field's layout appears only when it
            // already holds text.
            if (!destinationFieldActive) {
                updateTitleText(getString(R.string.asm_title_pickup));
                // The focus listener is removed around the programmatic requestFocus so this
                // activity's onFocusChange does not react to it. It is reattached once the
                // keyboard is shown.
                fromAddressEdit.setOnFocusChangeListener(null);
                fromAddressEdit.requestFocus();
                Utils.showKeyboard(this, getCurrentFocus());
                fromAddressEdit.setOnFocusChangeListener(this);
                addressLayout3.setVisibility(View.GONE);
                if (fromAddressEdit.getText().toString().length() > 0) {
                    addressFieldLayout.setVisibility(View.VISIBLE);
                } else {
                    addressFieldLayout.setVisibility(View.GONE);
                }
            } else {
                updateTitleText(getString(R.string.asm_title_destination));
                destinationEditText.setOnFocusChangeListener(null);
                destinationEditText.requestFocus();
                Utils.showKeyboard(this, getCurrentFocus());
                destinationEditText.setOnFocusChangeListener(this);
                addressFieldLayout.setVisibility(View.GONE);
                if (destinationEditText.getText().toString().length() > 0) {
                    addressLayout3.setVisibility(View.VISIBLE);
                } else {
                    addressLayout3.setVisibility(View.GONE);
                }
            }
            return;
        }
        if (this.currentState == 5) {
            showCenterPin();
            // This compares enum ordinals, so it depends on the declaration order of OrderStatus.
            // Statuses declared at or after Arriving show the search layout. A null order or
            // status hides the secondary views instead.
            if (this.currentOrder != null && this.currentOrder.getStatus() != null && this.currentOrder.getStatus().ordinal() >= EOrder.OrderStatus.Arriving.ordinal()) {
                showSearchLayout();
            } else {
                hideSecondaryViews(true);
            }
            updateTitleByOrderStatus();
            return;
        }
    }

    private void restoreValues() {
        logDebug("restoreValues()");
        // The duration timer flag is cleared on every restore, whether or not an order exists.
        this.isDurationTimerRunning = false;
        if (this.currentOrder != null) {
            if (this.currentOrder.getFrom() != null) {
                this.fromLocation = this.currentOrder.getFrom();
                this.fromLocation.valid = true;
                this.centerGeoLocation = this.fromLocation;
                // The edit listener is detached while the text is set so the restore does not fire
                // CustomEditTextListener callbacks. The cursor goes to the end of the name, or to
                // 0 when the name is null.
                this.fromAddressEdit.setListener(null);
                this.fromAddressEdit.setText(this.fromLocation.name != null ? this.fromLocation.name : "");
                this.fromAddressEdit.setSelection(this.fromLocation.name != null ? this.fromLocation.name.length() : 0);
                this.fromAddressEdit.setListener(this);
                this.addressLabel.setText(this.fromLocation.name);
            }
            // A destination is restored only if its name is non-empty and not the literal text
            // "null". Otherwise toLocation keeps its earlier value, and the map step below falls
            // back to the pickup or the district.
            if (this.currentOrder.getTo() != null && this.currentOrder.getTo().name != null && this.currentOrder.getTo().name.length() > 0 && !this.currentOrder.getTo().name.equals("null")) {
                this.toLocation = this.currentOrder.getTo();
                this.toLocation.valid = true;
                this.lastGeoLocation = this.toLocation;
                this.destinationEditText.setListener(null);
                this.destinationEditText.setText(this.toLocation.name != null ? this.toLocation.name : "");
                this.destinationEditText.setSelection(this.toLocation.name != null ? this.toLocation.name.length() : 0);
                this.destinationEditText.setListener(this);
                this.destinationLabel.setText(this.toLocation.name);
            }
            // A failed district lookup is ignored, so currentDistrict keeps its previous value and
            // the district fallback may not apply.
            this.districtId = this.currentOrder.getDistrictId();
            try {
                this.currentDistrict = EDatabase.getDistrict(this.districtId);
            } catch (Exception ignore) {
            }
            try {
                // Cached directions are looked up by orderId2. Any failure leaves directions
                // unchanged.
                this.directions = new Directions(getVelsaNix().getDatabase().getOrderDirections(this.orderId2));
            } catch (Exception ignore) {
            }
            this.estimatedDistance = this.currentOrder.getFeedbackRating();
            this.cancelReason = this.currentOrder.getFeedbackComment();
            this.carClassId = this.currentOrder.getFeedbackCauseId();
            this.driverName = this.currentOrder.getFeedbackAmount();
            this.paymentMethodId = this.currentOrder.getPaymentMethodId();
            this.paymentMethodType = this.currentOrder.getPaymentMethodType();
            this.createdAt = this.currentOrder.getDateReserved();
            // The order counts as express when it has 5 or more passengers.
            this.isExpressOrder = this.currentOrder.getPassengers() >= 5;
        } else {
            // Without an order, the locations already held are marked valid again and written back
            // into the edit fields and labels.
            if (this.fromLocation != null) {
                this.fromLocation.valid = true;
                this.centerGeoLocation = this.fromLocation;
                this.fromAddressEdit.setListener(null);
                this.fromAddressEdit.setText(this.fromLocation.name != null ? this.fromLocation.name : "");
                this.fromAddressEdit.setSelection(this.fromLocation.name != null ? this.fromLocation.name.length() : 0);
                this.fromAddressEdit.setListener(this);
                this.addressLabel.setText(this.fromLocation.name);
            }
            if (this.toLocation != null) {
                this.toLocation.valid = true;
                this.lastGeoLocation = this.toLocation;
                this.destinationEditText.setListener(null);
                this.destinationEditText.setText(this.toLocation.name != null ? this.toLocation.name : "");
                this.destinationEditText.setSelection(this.toLocation.name != null ? this.toLocation.name.length() : 0);
                this.destinationEditText.setListener(this);
                this.destinationLabel.setText(this.toLocation.name);
            }
        }
        // Once the layout has settled, show the restored locations (or the district) on the map
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidateMapPadding(0);
                // A latitude or longitude of exactly 0 counts as unset. The order of preference
                // is: route between both points, then pickup alone, then destination alone, then
                // district centre. If none qualifies, the camera is left where it is.
                if (fromLocation != null && fromLocation.latitude != 0 && fromLocation.longitude != 0 && toLocation != null && toLocation.latitude != 0 && toLocation.longitude != 0) {
                    onRouteSelected(fromLocation, toLocation, new LatLng(fromLocation.latitude, fromLocation.longitude), new LatLng(toLocation.latitude, toLocation.longitude));
                    return;
                }
                if (fromLocation != null && fromLocation.latitude != 0 && fromLocation.longitude != 0) {
                    onPointSelected(fromLocation, new LatLng(fromLocation.latitude, fromLocation.longitude));
                    return;
                }
                if (toLocation != null && toLocation.latitude != 0 && toLocation.longitude != 0) {
                    onLocationConfirmed(toLocation, new LatLng(toLocation.latitude, toLocation.longitude));
                    return;
                }
                if (currentDistrict != null && currentDistrict.getLatitude() != 0 && currentDistrict.getLongitude() != 0) {
                    animateCameraToLatLng(new LatLng(currentDistrict.getLatitude(), currentDistrict.getLongitude()), true);
                }
            }
        }, 1000);
    }

    /**
     * Sets the shared appVisible flag to true for all instances of this activity.
     */
    public static void enableCameraSuppression() {
        appVisible = true;
    }

    private TextView actionBarAddressTextView;
    private TextView destinationEditTextView;
    private RelativeLayout mapComponentsLayout;

    /**
     * Shows the expandable order panel only for statuses from Delayed through Completed, using
     * OrderStatus ordinals, so reordering that enum changes which statuses show it. The cached
     * order counts only while currentState is 5; otherwise the passed order decides. With neither
     * in range, every section is hidden and both timers are cancelled at the end.
     */
    private void invalidateExpandableOrderInfo(EOrder order) {
        logDebug("invalidateExpandableOrderInfo()");

        boolean visibilityAllowed = false;

        // 5 is the order state
        if (currentState == 5 && currentOrder != null && currentOrder.getStatus() != null
                && currentOrder.getStatus().ordinal() >= EOrder.OrderStatus.Delayed.ordinal()
                && currentOrder.getStatus().ordinal() <= EOrder.OrderStatus.Completed.ordinal()) {
            visibilityAllowed = true;
        } else if (order != null && order.getStatus() != null
                && order.getStatus().ordinal() >= EOrder.OrderStatus.Delayed.ordinal()
                && order.getStatus().ordinal() <= EOrder.OrderStatus.Completed.ordinal()) {
            visibilityAllowed = true;
        }

        if (visibilityAllowed) {
            // The passed order takes precedence over the cached one when both exist.
            EOrder commonOrder = order;
            if (commonOrder == null) {
                commonOrder = currentOrder;
            }
            if (commonOrder != null) {
                boolean arrivingVisible = true;

                // Delayed shows order notes instead of an arrival estimate. It also leaves
                // favoritesLayout as it is, while every other status hides it.
                if (commonOrder.getStatus() != null
                        && commonOrder.getStatus().ordinal() == EOrder.OrderStatus.Delayed.ordinal()) {
                    invalidateOrderNotes(commonOrder);
                    arrivingVisible = false;
                } else {
                    /*
                     * Handle arriving estimation label visibility
                     */
                    if (commonOrder.getStatus() != null && commonOrder.getStatus().ordinal() == EOrder.OrderStatus.Arriving.ordinal()) {
                        updateArrivalEstimate(commonOrder, order);
                    } else if (commonOrder.getStatus() != null && (commonOrder.getStatus().ordinal() == EOrder.OrderStatus.Arrived.ordinal()
                            || commonOrder.getStatus().ordinal() == EOrder.OrderStatus.Carrying.ordinal())) {
                        // From Arrived on, the arrival countdown gives way to the elapsed-time
                        // timer.
                        cancelArrivingCountDownTimer();

                        // Restarts the elapsed-time display only when no duration timer exists or
                        // the status changed between the cached and incoming order, e.g. Arrived
                        // to Carrying. This keeps an update with the same status from resetting
                        // the running timer.
                        if (durationTimer == null || (currentOrder != null && currentOrder.getStatus() != null && order != null && order.getStatus() != null
                                && currentOrder.getStatus() != commonOrder.getStatus())) {
                            // When the status update date gives no usable duration, the row is
                            // hidden and the timer is stopped instead of showing a wrong elapsed
                            // time.
                            boolean validDuration = updateElapsedTimeText(commonOrder.getDateStatusUpdated());

                            if (validDuration) {
                                arrivingContainer.setVisibility(View.VISIBLE);
                                startDurationTimer();
                            } else {
                                cancelDurationTimer();
                                arrivingContainer.setVisibility(View.GONE);
                                dateDivider.setVisibility(View.GONE);
                            }
                        }

                    } else {
                        // The remaining in-range statuses show neither countdown nor elapsed time.
                        cancelArrivingCountDownTimer();

                        cancelDurationTimer();
                        arrivingContainer.setVisibility(View.GONE);
                        dateDivider.setVisibility(View.GONE);
                    }
                }
                if (arrivingVisible) {
                    favoritesLayout.setVisibility(View.GONE);
                }

                /*
                 * Handle car color
                 */
                int carDrawable = lt.velsanix.android.Utils.getCarIconRes(commonOrder.getCarColor());
                carIcon.setImageDrawable(ContextCompat.getDrawable(this, carDrawable));

                updateAddressText(commonOrder);

                /*
                 * Handle driver & carrier text label visibility
                 */
                StringBuilder carrierSb = new StringBuilder();
                // Driver name and licence go on separate lines, separated by the platform line
                // separator. Either one alone is shown without a separator, and with neither the
                // carrier row is hidden.
                if (commonOrder.getDriverName() != null && commonOrder.getDriverName().length() > 0) {
                    carrierSb.append(commonOrder.getDriverName());
                }
                String licenseId = commonOrder.getLicenseId();
                if (licenseId != null && licenseId.length() > 0) {
                    if (carrierSb.length() > 0) {
                        carrierSb.append(System.getProperty("line.separator"));
                    }
                    carrierSb.append(getString(R.string.component_text_licence));
                    carrierSb.append(" ");
                    carrierSb.append(licenseId);
                }
                if (carrierSb.length() > 0) {
                    extraText.setText(carrierSb.toString());
                    carrierLayout.setVisibility(View.VISIBLE);
                } else {
                    carrierLayout.setVisibility(View.GONE);
                }
                invalidatePaymentMethod(commonOrder);
                /*
                 * Handle details label text
                 */

                String priceString = null;
                String fareString = null;

                // Before Completed the estimated fare is shown; from Completed on, the final price
                // is shown.
                if (commonOrder.getStatus().ordinal() < EOrder.OrderStatus.Completed.ordinal()) {
                    if (commonOrder.getEstimateFare() != null && commonOrder.getEstimateFare().length() > 0) {
                        fareString = commonOrder.getEstimateFare();

                        try {
                            double fare = Double.parseDouble(fareString);

                            // Double.parseDouble accepts only a dot separator, so "12.5" formats
                            // as "12.50" or "12,50" depending on the device locale. "12,5" throws
                            // and falls to the catch, which shows it unformatted as "12.5". With
                            // an empty currencySymbol the text ends in a trailing space.
                            priceString = String.format(Locale.getDefault(), "%.02f", fare) + " " + currencySymbol;
                        } catch (Exception e) {
                            priceString = fareString.replaceAll(",", ".") + " " + currencySymbol;
                        }
                    }
                } else {
                    if (commonOrder.getPrice() != null && commonOrder.getPrice().length() > 0) {
                        fareString = commonOrder.getPrice();

                        try {
                            double fare = Double.parseDouble(fareString);

                            priceString = String.format(Locale.getDefault(), "%.02f", fare) + " " + currencySymbol;
                        } catch (Exception e) {
                            priceString = fareString.replaceAll(",", ".") + " " + currencySymbol;
                        }
                    }
                }

                // contains html markup
                StringBuilder priceSb = new StringBuilder();

                // Defaults to taxi when the company is unknown. The cached district is tried
                // first, then the database by districtId, and any lookup failure keeps the
                // default. The flag only chooses between the taxi and rental wording for the
                // per-minute price.
                boolean taxi = true;
                if (commonOrder.getCompanyId() != null && commonOrder.getCompanyId().length() > 0) {
                    // try to get from cached district
                    if (currentDistrict != null) {
                        ECompany company = currentDistrict.getCompany(commonOrder.getCompanyId());

                        if (company != null) {
                            taxi = company.isTaxi();
                        }
                    } else {
                        try {
                            EDistrict tmpDistrict = EDatabase.getDistrict(districtId);

                            if (tmpDistrict != null) {
                                ECompany company = tmpDistrict.getCompany(commonOrder.getCompanyId());

                                if (company != null) {
                                    taxi = company.isTaxi();
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }

                String carTypeString = null;

                if (commonOrder.getCompanyName() != null && commonOrder.getCompanyName().length() > 0) {
                    carTypeString = commonOrder.getCompanyName();
                }

                if (carTypeString != null && carTypeString.length() > 0) {
                    carTypeValueText.setText(carTypeString);
                } else {
                    carTypeValueText.setText(getString(R.string.activityMapTaxiTypeNotSelected));
                }

                // Price lines are collected as HTML, each new line preceded by "<br>", and
                // rendered through Html.fromHtml below.
                if (commonOrder.getStartPrice() != null && commonOrder.getStartPrice().length() > 0) {
                    if (priceSb.length() > 0) {
                        priceSb.append("<br>");
                    }

                    try {
                        double fare = Double.parseDouble(commonOrder.getStartPrice());

                        priceSb.append(getString(R.string.component_text_start_price, String.format(Locale.getDefault(), "%.02f", fare), currencySymbol));
                    } catch (Exception e) {
                        priceSb.append(getString(R.string.component_text_start_price, commonOrder.getStartPrice().replaceAll(",", "."), currencySymbol));
                    }
                }

                boolean noKmPrice = true;

                if (commonOrder.getKmPrice() != null && commonOrder.getKmPrice().length() > 0) {
                    if (priceSb.length() > 0) {
                        priceSb.append("<br>");
                    }

                    noKmPrice = false;

                    try {
                        double fare = Double.parseDouble(commonOrder.getKmPrice());

                        priceSb.append(getString(R.string.component_text_km_price, String.format(Locale.getDefault(), "%.02f", fare), currencySymbol));
                    } catch (Exception e) {
                        priceSb.append(getString(R.string.component_text_km_price, commonOrder.getKmPrice().replaceAll(",", "."), currencySymbol));
                    }
                }

                // The tariff description is appended in bold on the km price line, after a space,
                // when a km price exists; otherwise it starts its own line.
                if (commonOrder.getTariffDescription() != null && commonOrder.getTariffDescription().length() > 0) {
                    if (noKmPrice) {
                        if (priceSb.length() > 0) {
                            priceSb.append("<br>");
                        }
                    } else {
                        priceSb.append(" ");
                    }

                    priceSb.append("<b>(");
                    priceSb.append(commonOrder.getTariffDescription());
                    priceSb.append(")</b>");
                }

                if (commonOrder.getFarePerMinute() != null && commonOrder.getFarePerMinute().length() > 0) {
                    if (priceSb.length() > 0) {
                        priceSb.append("<br>");
                    }

                    try {
                        double fare = Double.parseDouble(commonOrder.getFarePerMinute());

                        if (taxi) {
                            priceSb.append(getString(R.string.component_text_min_price, String.format(Locale.getDefault(), "%.02f", fare), currencySymbol));
                        } else {
                            priceSb.append(getString(R.string.component_text_min_price_rental, String.format(Locale.getDefault(), "%.02f", fare), currencySymbol));
                        }
                    } catch (Exception e) {
                        if (taxi) {
                            priceSb.append(getString(R.string.component_text_min_price, commonOrder.getFarePerMinute().replaceAll(",", "."), currencySymbol));
                        } else {
                            priceSb.append(getString(R.string.component_text_min_price_rental, commonOrder.getFarePerMinute().replaceAll(",", "."), currencySymbol));
                        }
                    }
                }

                if (commonOrder.getMinimumFare() != null && commonOrder.getMinimumFare().length() > 0) {
                    if (priceSb.length() > 0) {
                        priceSb.append("<br>");
                    }

                    try {
                        double fare = Double.parseDouble(commonOrder.getMinimumFare());

                        priceSb.append(getString(R.string.component_text_min_order_price, String.format(Locale.getDefault(), "%.02f", fare), currencySymbol));
                    } catch (Exception e) {
                        priceSb.append(getString(R.string.component_text_min_order_price, commonOrder.getMinimumFare().replaceAll(",", "."), currencySymbol));
                    }
                }

                boolean efVisibility = false;
                if (fareString != null) {
                    if (commonOrder.getStatus().ordinal() < EOrder.OrderStatus.Completed.ordinal()) {
                        efText.setText(getString(R.string.component_text_fare_estimate));
                    } else {
                        efText.setText(getString(R.string.component_text_fare));
                    }
                    efValueText.setText(priceString);
                    efVisibility = true;
                    // Bottom panel visibility is changed only while markerAnimationCount is zero,
                    // and is left alone during a marker animation.
                    if (markerAnimationCount == 0) {
                        bottomPanel2.setVisibility(View.VISIBLE);
                        arrowIcon.setVisibility(View.GONE);
                        destinationEditLayout.setVisibility(View.GONE);
                    }
                } else {
                    efValueText.setText("");
                    if (markerAnimationCount == 0) {
                        bottomPanel2.setVisibility(View.GONE);
                        arrowIcon.setVisibility(View.GONE);
                        destinationEditLayout.setVisibility(View.GONE);
                    }
                }

                boolean detailsBtnVisibility = true;

                if (priceSb.length() > 0) {
                    // The two-argument Html.fromHtml exists only from API 24; older devices use
                    // the single-argument form.
                    if (Build.VERSION.SDK_INT >= 24) {
                        detailsText.setText(Html.fromHtml(priceSb.toString(), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        detailsText.setText(Html.fromHtml(priceSb.toString()));
                    }
                    if (fareString == null) {
                        if (markerAnimationCount == 0) {
                            destinationEditLayout.setVisibility(View.VISIBLE);
                            arrowIcon.setVisibility(View.GONE);
                        }
                    } else {
                        if (markerAnimationCount == 0) {
                            destinationEditLayout.setVisibility(View.GONE);
                            arrowIcon.setVisibility(View.GONE);
                        }
                    }
                } else {
                    detailsText.setText("");
                    if (markerAnimationCount == 0) {
                        destinationEditLayout.setVisibility(View.GONE);
                        arrowIcon.setVisibility(View.GONE);
                    }
                    detailsBtnVisibility = false;
                }

                // The fare/tariff row is shown when any of car type, fare or price details is
                // present.
                if ((carTypeString != null && carTypeString.length() > 0) || efVisibility || detailsBtnVisibility) {
                    efTiLayout.setVisibility(View.VISIBLE);

                    // The panel is made clickable only when both a fare and price details exist.
                    // In every other case the listeners are removed, so a tap does nothing.
                    if (efVisibility && detailsBtnVisibility) {
                        efToTiIcon.setVisibility(View.VISIBLE);
                        arrowIcon.setVisibility(destinationEditLayout.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

                        bottomPanel2.setOnClickListener(this);
                        destinationEditLayout.setOnClickListener(this);
                    } else {
                        efToTiIcon.setVisibility(View.GONE);
                        arrowIcon.setVisibility(View.GONE);
                        bottomPanel2.setOnClickListener(null);
                        destinationEditLayout.setOnClickListener(null);
                    }
                } else {
                    efToTiIcon.setVisibility(View.GONE);
                    arrowIcon.setVisibility(View.GONE);
                    bottomPanel2.setOnClickListener(null);
                    destinationEditLayout.setOnClickListener(null);
                    efTiLayout.setVisibility(View.GONE);
                }

                /*
                 * Handle horizontal dividers visibility
                 */
                if (arrivingContainer.getVisibility() == View.VISIBLE
                        && (addressLayout2.getVisibility() == View.VISIBLE || carrierLayout.getVisibility() == View.VISIBLE
                        || extraLayout.getVisibility() == View.VISIBLE || efTiLayout.getVisibility() == View.VISIBLE)) {
                    dateDivider.setVisibility(View.VISIBLE);
                } else {
                    dateDivider.setVisibility(View.GONE);
                }

                // Like the date divider above, each separator is shown only when the section above
                // it and at least one section below it are visible. The order is arriving,
                // address, carrier, extra, fare/tariff, which keeps a divider from being drawn at
                // either edge.
                if (addressLayout2.getVisibility() == View.VISIBLE && (carrierLayout.getVisibility() == View.VISIBLE
                        || extraLayout.getVisibility() == View.VISIBLE || efTiLayout.getVisibility() == View.VISIBLE)) {
                    carSeparator.setVisibility(View.VISIBLE);
                } else {
                    carSeparator.setVisibility(View.GONE);
                }

                if (carrierLayout.getVisibility() == View.VISIBLE
                        && (extraLayout.getVisibility() == View.VISIBLE || efTiLayout.getVisibility() == View.VISIBLE)) {
                    carrierSeparator.setVisibility(View.VISIBLE);
                } else {
                    carrierSeparator.setVisibility(View.GONE);
                }

                if (extraLayout.getVisibility() == View.VISIBLE && efTiLayout.getVisibility() == View.VISIBLE) {
                    bottomDivider.setVisibility(View.VISIBLE);
                } else {
                    bottomDivider.setVisibility(View.GONE);
                }
                /*
                 * Handle expand option visibility
                 */
                if (arrivingContainer.getVisibility() == View.VISIBLE || addressLayout2.getVisibility() == View.VISIBLE
                        || carrierLayout.getVisibility() == View.VISIBLE || extraLayout.getVisibility() == View.VISIBLE
                        || efTiLayout.getVisibility() == View.VISIBLE) {

                    // Expanding swaps the address fields for the order info list. This happens
                    // only when neither the list nor the bottom bar is already visible.
                    if (extrasPanel.getVisibility() == View.GONE && bottomBarLayout.getVisibility() == View.GONE) {
                        logDebug("invalidateExpandableOrderInfo() expanding order info");
                        addressFieldsPanel.setVisibility(View.GONE);
                        extrasPanel.setVisibility(View.VISIBLE);
                    }
                }
                // Returns early so the hide-everything block below runs only when no order
                // qualified.
                return;
            }
        }
        /*
         * Hide expandable order info if something is going wrong
         */
        cancelArrivingCountDownTimer();
        cancelDurationTimer();
        arrivingContainer.setVisibility(View.GONE);
        dateDivider.setVisibility(View.GONE);
        addressLayout2.setVisibility(View.GONE);
        carSeparator.setVisibility(View.GONE);
        carrierLayout.setVisibility(View.GONE);
        carrierSeparator.setVisibility(View.GONE);
        extraLayout.setVisibility(View.GONE);
        bottomDivider.setVisibility(View.GONE);
        efTiLayout.setVisibility(View.GONE);
        extrasPanel.setVisibility(View.GONE);
    }

    /**
     * Static, so the flag is shared by all instances of this activity. Nothing here sets it back
     * to false.
     */
    public static void setInitialized() {
        initialized = true;
    }

    private void updateArrivalEstimate(EOrder carOrder, EOrder oldOrder) {
        long interval = carOrder.getDateToArrive();
        // Recalculates only when no countdown is running, the arrival time is unknown, or the
        // arrival time changed between the cached and incoming order. Otherwise the running
        // countdown keeps the label current.
        if (arrivingTimer == null || interval == 0 || (currentOrder != null && oldOrder != null && currentOrder.getDateToArrive() != oldOrder.getDateToArrive())) {
            /*
             * Calculate minutes left until arrival
             */
            long currentTime = System.currentTimeMillis();
            Long minutesLeft = null;

            // interval is an absolute arrival time in epoch ms; 0 means unknown. Example: 125,500
            // ms remaining gives 125 s, then 2.08 min, rounded up to 3. Example: -90,000 ms gives
            // -1.5, which rounds up to -1 and is shown as "0" by the >= 0 checks below.
            if (interval > 0) {
                // whole seconds first, then rounded up to minutes
                minutesLeft = (long) Math.ceil((double) ((interval - currentTime) / 1000) / 60.0);
            }

            /*
             * Calculate distance from driver's car to the pickup location
             */
            Float distance = null;

            // A coordinate equal to 0 counts as unknown, so no distance is computed until both the
            // driver and pickup positions are known.
            if (driverLatitude != null && driverLatitude != 0 && driverLongitude != null && driverLongitude != 0 && fromLocation != null && fromLocation.latitude != 0
                    && fromLocation.longitude != 0) {
                float[] result = new float[1];
                try {
                    Location.distanceBetween(driverLatitude, driverLongitude, fromLocation.latitude, fromLocation.longitude, result);
                } catch (Exception ignored) {
                }
                // Converts metres to km, e.g. 1,250 m gives 1.25, shown as "1.25" by the "#.##"
                // format, and 800 m is shown as "0.8". If distanceBetween threw, result[0] is
                // still 0, and the distance > 0 checks below drop the distance text.
                distance = result[0] / 1000;
            }
            // Picks the label from what is known: minutes and km, minutes only, or km only. With
            // neither, the row and its divider are hidden.
            if (minutesLeft != null && distance != null && distance > 0) {
                if (Build.VERSION.SDK_INT >= 24) {
                    arrivingTextView.setText(Html.fromHtml(
                            "<b>"
                                    + getString(R.string.component_text_arriving_in_minutes_and_km, minutesLeft >= 0 ? Long.toString(minutesLeft) : "0",
                                    new DecimalFormat("#.##").format(distance)) + "</b>",
                            Html.FROM_HTML_MODE_LEGACY));
                } else {
                    arrivingTextView.setText(Html.fromHtml(
                            "<b>"
                                    + getString(R.string.component_text_arriving_in_minutes_and_km, minutesLeft >= 0 ? Long.toString(minutesLeft) : "0",
                                    new DecimalFormat("#.##").format(distance)) + "</b>"));
                }
                arrivingContainer.setVisibility(View.VISIBLE);
            } else if (minutesLeft != null) {
                if (Build.VERSION.SDK_INT >= 24) {
                    arrivingTextView.setText(Html.fromHtml(
                            "<b>" + getString(R.string.component_text_arriving_in_minutes, minutesLeft >= 0 ? Long.toString(minutesLeft) : "0") + "</b>",
                            Html.FROM_HTML_MODE_LEGACY));
                } else {
                    arrivingTextView
                            .setText(Html.fromHtml("<b>" + getString(R.string.component_text_arriving_in_minutes, minutesLeft >= 0 ? Long.toString(minutesLeft) : "0") + "</b>"));
                }
                arrivingContainer.setVisibility(View.VISIBLE);
            } else if (distance != null && distance > 0) {
                if (Build.VERSION.SDK_INT >= 24) {
                    arrivingTextView.setText(Html.fromHtml("<b>" + getString(R.string.component_text_arriving_in_km, new DecimalFormat("#.##").format(distance)) + "</b>",
                            Html.FROM_HTML_MODE_LEGACY));
                } else {
                    arrivingTextView.setText(Html.fromHtml("<b>" + getString(R.string.component_text_arriving_in_km, new DecimalFormat("#.##").format(distance)) + "</b>"));
                }
                arrivingContainer.setVisibility(View.VISIBLE);
            } else {
                arrivingContainer.setVisibility(View.GONE);
                dateDivider.setVisibility(View.GONE);
            }

            /*
             * Start count down timer, if the arrival time is known
             */
            if (interval > 0) {
                startArrivingCountDownTimer(interval - currentTime);
            }
        }
    }

    private void onSelectionIndexChanged(int position) {

    }

    /**
     * Updating address text lines
     */
    private void updateAddressText(EOrder carOrder) {
        // Builds one line from mark, model, extra info or colour, and registration, joined by ", "
        // except for a single space between mark and model. Example: mark "A", model "B", no extra
        // info, colour name "C", registration "R" gives "A B, C, R". With every part empty the row
        // is hidden.
        String carColorName;

        StringBuilder regNoSb = new StringBuilder();
        if (carOrder.getCarMark() != null && carOrder.getCarMark().length() > 0) {
            regNoSb.append(carOrder.getCarMark());
        }
        if (carOrder.getCarModel() != null && carOrder.getCarModel().length() > 0) {
            if (regNoSb.length() > 0) {
                regNoSb.append(" ");
            }
            regNoSb.append(carOrder.getCarModel());
        }
        // Extra info takes the place of the colour name, so the colour is shown only when extra
        // info is empty.
        if (carOrder.getExtraInfo() != null && carOrder.getExtraInfo().length() > 0) {
            if (regNoSb.length() > 0) {
                regNoSb.append(", ");
            }
            String extraInfo = carOrder.getExtraInfo();
            regNoSb.append(extraInfo);
        } else if (carOrder.getCarColor() != null && carOrder.getCarColor().length() > 0) {
            carColorName = lt.velsanix.android.Utils.getCarColorName(this, carOrder.getCarColor());

            if (carColorName != null && carColorName.length() > 0) {
                if (regNoSb.length() > 0) {
                    regNoSb.append(", ");
                }
                regNoSb.append(carColorName);
            }
        }
        if (carOrder.getCarRegId() != null && carOrder.getCarRegId().length() > 0) {
            if (regNoSb.length() > 0) {
                regNoSb.append(", ");
            }
            regNoSb.append(carOrder.getCarRegId());
        }
        if (regNoSb.length() > 0) {
            addressText.setText(regNoSb.toString());
            addressLayout2.setVisibility(View.VISIBLE);
        } else {
            addressLayout2.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the action-bar menu icon with the back icon and shows leftButtonLayout; no marker
     * is touched here.
     */
    private void updateMarkerVisibility() {
        actionBarMenuIcon.setVisibility(View.GONE);
        actionBarBackIcon.setVisibility(View.VISIBLE);

        leftButtonLayout.setVisibility(View.VISIBLE);
    }

    private TextView paymentDescriptionText;
    private LinearLayout priceLayout;
    private LinearLayout tariffInfoLayout;
    private RelativeLayout orderAdditInfoLayout;
    private View addressFooter;
    private ImageView orderPaymentIcon;
    private TextView paymentTitleText;
    private TextView companyNameText;
    private TextView price;
    private LinearLayout additInfoContainer;
    private RelativeLayout carPlateNumberContainer;
    private RelativeLayout driverPhoneContainer;
    private TextView addressNameText;
    private TextView driverLicenceNumberText;
    private RelativeLayout reservedDateLayout;
    private RelativeLayout centerPinLayout;
    private ImageView centerPinIcon;
    private ImageView centerPinAltIcon;
    private RelativeLayout searchLayout3;
    private TextView vipLabel;

    /**
     * Fills the reservation and address-name rows for an order. The duration timer and
     * re-estimation are cancelled first, so nothing running keeps updating rows that are about to
     * be rewritten.
     */
    private void invalidateOrderNotes(EOrder order) {
        cancelDurationTimer();
        handler.removeCallbacks(reEstimationRunnable);
        long miliseconds = order.getDateReserved();
        boolean showNotes = true;
        // A reservation time of 0 or less means no reservation, so the date row and its divider
        // are hidden.
        if (miliseconds > 0) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            vipLabel.setText(getString(R.string.order_reserved_for, simpleDateFormat.format(new Date(order.getDateReserved()))));
            reservedDateLayout.setVisibility(View.VISIBLE);
        } else {
            reservedDateLayout.setVisibility(View.GONE);
            dateDivider.setVisibility(View.GONE);
        }
        boolean hasFirstNote;
        // A null, missing or empty destination name hides its row and divider.
        if (order.getTo() != null && order.getTo().name != null && order.getTo().name.length() > 0) {
            addressNameText.setText(order.getTo().name);
            carPlateNumberContainer.setVisibility(View.VISIBLE);
            navigationDivider.setVisibility(View.VISIBLE);
            hasFirstNote = true;
        } else {
            carPlateNumberContainer.setVisibility(View.GONE);
            navigationDivider.setVisibility(View.GONE);
            hasFirstNote = false;
        }
        if (order.getFrom() != null && order.getFrom().name != null && order.getFrom().name.length() > 0) {
            driverLicenceNumberText.setText(order.getFrom().name);
            driverPhoneContainer.setVisibility(View.VISIBLE);
            firstNoteDivider.setVisibility(View.VISIBLE);
        } else {
            driverPhoneContainer.setVisibility(View.GONE);
            firstNoteDivider.setVisibility(View.GONE);
            // The notes container is hidden only when both the pickup and destination names are
            // empty. If either one exists, it stays visible.
            showNotes = hasFirstNote;
        }
        if (showNotes) {
            additInfoContainer.setVisibility(View.VISIBLE);
        } else {
            additInfoContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the payment title with an icon. If there are no payment titles, the extra row is
     * hidden and the icon is left as it was.
     */
    private void invalidatePaymentMethod(EOrder order) {
        StringBuilder builder = new StringBuilder();
        if (order.getPaymentTitles() != null && order.getPaymentTitles().length() > 0) {
            builder.append(order.getPaymentTitles());
            EPaymentMethod pm = null;
            // If the payment method lookup fails, pm stays null and the cash icon is used.
            try {
                pm = EDatabase.findPaymentMethod(order.getPaymentMethodId(), order.getPaymentMethodType());
            } catch (Exception ignore) {
            }
            // The Picasso instance is built once with an OkHttp3 downloader and reused by both
            // payment icon views.
            if (picasso == null) {
                Picasso.Builder pBuilder = new Picasso.Builder(this);
                pBuilder.downloader(new OkHttp3Downloader(this));
                picasso = pBuilder.build();
            }
            // A remote image URL takes precedence over the type code.
            if ((pm != null) && (pm.getImageUrl() != null) && (pm.getImageUrl().length() > 0)) {
                picasso
                        .load(pm.getImageUrl())
                        .placeholder(ContextCompat.getDrawable(this, lt.velsanix.android.R.drawable.ic_va_cash))
                        .into(paymentIcon);
            }  else if ((pm != null) && (pm.getType() != null)) {
                // Type "2" gets the card icon. "1" and any other code get the cash icon.
                switch (pm.getType()) {
                    case "1":
                        paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, lt.velsanix.android.R.drawable.ic_va_cash));
                        break;
                    case "2":
                        paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, lt.velsanix.android.R.drawable.ic_va_cc));
                        break;
                    default:
                        paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, lt.velsanix.android.R.drawable.ic_va_cash));
                        break;
                }
            } else {
                paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, lt.velsanix.android.R.drawable.ic_va_cash));
            }
        }
        if (builder.length() > 0) {
            paymentDescriptionText.setText(builder.toString());
            extraLayout.setVisibility(View.VISIBLE);
        } else {
            extraLayout.setVisibility(View.GONE);
        }
    }

    private void showCenterPin() {
        centerPinAltIcon.setVisibility(View.GONE);
        centerPinIcon.setVisibility(View.VISIBLE);
        centerPinLayout.setVisibility(View.VISIBLE);
    }

    private void invalidateMapPadding(int padding) {
        logDebug("invalidateMapPadding() bottomPadding=" + padding);
        int topPadding = DisplayUtils.getInstance(this).dpToPx(124);
        // Any exception while reading the order or layout is swallowed and leaves the 124dp
        // default in place. This means padding is always applied when the map exists.
        try {
            // The status check compares enum ordinals, so it depends on the declaration order of
            // EOrder.OrderStatus. Every status declared from Delayed through Completed, inclusive,
            // counts as an active ride that uses the taller top padding.
            if ((currentState == 5) && ((currentOrder != null) && (currentOrder.getStatus() != null) && (currentOrder.getStatus().ordinal() >= EOrder.OrderStatus.Delayed.ordinal()) && (currentOrder.getStatus().ordinal() <= EOrder.OrderStatus.Completed.ordinal()))) {
                int height = extrasPanel.getMeasuredHeight();
                // The measured height is 0 until the layout has been measured at least once. In
                // that case the 124dp default stays, so the map is never padded by 28dp alone.
                if (height > 0) {
                    topPadding = DisplayUtils.getInstance(this).dpToPx(28) + height;
                    logDebug("invalidateMapPadding() topPadding=" + topPadding + "; (with orderInfoExpanded)");
                }
            }
        } catch (Exception ignore) {
        }
        // The bottom padding is the caller's value plus 48dp. For example, on a display where 1dp
        // is 2px, an argument of 200px gives 200 + 96 = 296px.
        padding += DisplayUtils.getInstance(this).dpToPx(48);
        if (googleMap != null) {
            googleMap.setPadding(0, topPadding, 0, padding);
        }
    }

    private void showSearchLayout() {
        searchLayout3.setVisibility(View.GONE);
        searchLayout2.setVisibility(View.VISIBLE);
    }

    /**
     * The destination hint shows only in states 1 and 3, when the pickup field holds non-blank
     * text and the destination field is blank after trimming. Whitespace-only input therefore
     * counts as empty.
     */
    private void invalidateHint() {
        if (((currentState == 1) || (currentState == 3)) && (fromAddressEdit.getText().toString().trim().length() > 0) && (destinationEditText.getText().toString().trim().length() == 0)) {
            bottomHintText.setText(getString(R.string.asm_destination_hint));
            addressPanelLayout.setVisibility(View.VISIBLE);
        } else {
            addressPanelLayout.setVisibility(View.GONE);
            bottomHintText.setText("");
        }
    }

    /**
     * Which progress view animates depends on whether callingContainer is currently visible. The
     * chosen view also gets this activity as its client.
     */
    private void showCallingState() {
        logDebug("showCallingState()");
        updateWaitMinutes();
        callingScrollView.setVisibility(View.VISIBLE);
        CallingProgressView pv = null;
        if (callingContainer.getVisibility() == View.VISIBLE) {
            callingProgressView.setClient(this);
            callingProgressView.reset();
            pv = callingProgressView;
        } else {
            callingProgress.setClient(this);
            callingProgressView.reset();
            pv = callingProgress;
        }
        pv.startAnimation();

    }

    /**
     * Fills the order details panel. An empty title or description hides its own view, and a null
     * order leaves the order-specific rows as they were.
     */
    private void invalidateOrderInfo(String title, String description, EOrder order) {
        logDebug("invalidateNotificationDetailed() title=" + title + "; description=" + description);
        if (title != null && title.length() > 0) {
            carMarkText.setText(title);
            carMarkText.setVisibility(View.VISIBLE);
        } else {
            carMarkText.setText("");
            carMarkText.setVisibility(View.GONE);
        }
        if (description != null && description.length() > 0) {
            // The flag-taking Html.fromHtml overload exists only from API 24 (N). Older devices
            // use the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                durationText.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY));
            } else {
                durationText.setText(Html.fromHtml(description));
            }
            durationText.setVisibility(View.VISIBLE);
            detailedNotificationDescriptionView.setVisibility(View.VISIBLE);
        } else {
            durationText.setText("");
            durationText.setVisibility(View.GONE);
            detailedNotificationDescriptionView.setVisibility(View.GONE);
        }
        if (order != null) {
            StringBuilder carText = new StringBuilder();
            if (order.getCarMark() != null && order.getCarMark().length() > 0) {
                carText.append(order.getCarMark());
            }
            if (order.getCarModel() != null && order.getCarModel().length() > 0) {
                if (carText.length() > 0) {
                    carText.append(", ");
                }
                carText.append(order.getCarModel());
            }
            // The car icon is set from the colour even when the colour string is null or empty.
            // Utils.getCarIconRes decides the icon for those values.
            int resId = lt.velsanix.android.Utils.getCarIconRes(order.getCarColor());
            centerMarkerIcon.setImageDrawable(ContextCompat.getDrawable(this, resId));
            // Extra info replaces the colour name rather than adding to it. Example: mark
            // "Toyota", model "Prius", colour set, reg "ABC123" gives "Toyota, Prius, <colour
            // name>, ABC123".
            if (order.getExtraInfo() != null && order.getExtraInfo().length() > 0) {
                if (carText.length() > 0) {
                    carText.append(", ");
                }
                carText.append(order.getExtraInfo());
            } else if ((order.getCarColor() != null) && (order.getCarColor().length() > 0)) {
                String color = lt.velsanix.android.Utils.getCarColorName(this, order.getCarColor());
                if (carText.length() > 0) {
                    carText.append(", ");
                }
                carText.append(color);
            }
            if ((order.getCarRegId() != null) && (order.getCarRegId().length() > 0)) {
                if (carText.length() > 0) {
                    carText.append(", ");
                }
                carText.append(order.getCarRegId());
            }
            if (carText.length() > 0) {
                distanceText.setText(carText.toString());
                detailedNotificationCarLayout.setVisibility(View.VISIBLE);
                addressDivider.setVisibility(View.VISIBLE);
            } else {
                detailedNotificationCarLayout.setVisibility(View.GONE);
                addressDivider.setVisibility(View.GONE);
            }
            StringBuilder fromFillText = new StringBuilder();
            if (order.getDriverName() != null && order.getDriverName().length() > 0) {
                fromFillText.append(order.getDriverName());
            }
            String licenseId = order.getLicenseId();
            if (licenseId != null && licenseId.length() > 0) {
                if (fromFillText.length() > 0) {
                    // The driver name and the licence line are separated by the platform line
                    // separator. If the name is empty, the text starts directly with the licence
                    // label.
                    fromFillText.append(System.getProperty("line.separator"));
                }
                fromFillText.append(getString(R.string.driver_licence_label));
                fromFillText.append(" ");
                fromFillText.append(licenseId);
            }
            if (fromFillText.length() > 0) {
                driverNameText.setText(fromFillText.toString());
                commentLayout.setVisibility(View.VISIBLE);
                centerPinView.setVisibility(View.VISIBLE);
            } else {
                commentLayout.setVisibility(View.GONE);
                centerPinView.setVisibility(View.GONE);
            }
            StringBuilder textBuilder = new StringBuilder();
            if (order.getPaymentTitles() != null && order.getPaymentTitles().length() > 0) {
                textBuilder.append(order.getPaymentTitles());
                EPaymentMethod pm = null;
                try {
                    pm = EDatabase.findPaymentMethod(order.getPaymentMethodId(), order.getPaymentMethodType());
                } catch (Exception ignore) {
                }
                if (picasso == null) {
                    Picasso.Builder pBuilder = new Picasso.Builder(this);
                    pBuilder.downloader(new OkHttp3Downloader(this));
                    picasso = pBuilder.build();
                }
                if ((pm != null) && (pm.getImageUrl() != null) && (pm.getImageUrl().length() > 0)) {
                    picasso
                            .load(pm.getImageUrl())
                            .placeholder(ContextCompat.getDrawable(this, lt.velsanix.android.R.drawable.ic_va_cash))
                            .into(orderPaymentIcon);
                } else if ((pm != null) && (pm.getType() != null)) {
                    switch (pm.getType()) {
                        case "1":
                            orderPaymentIcon.setImageDrawable(ContextCompat.getDrawable(this, lt.velsanix.android.R.drawable.ic_va_cash));
                            break;
                        case "2":
                            orderPaymentIcon.setImageDrawable(ContextCompat.getDrawable(this, lt.velsanix.android.R.drawable.ic_va_cc));
                            break;
                        default:
                            orderPaymentIcon.setImageDrawable(ContextCompat.getDrawable(this, lt.velsanix.android.R.drawable.ic_va_cash));
                            break;
                    }
                } else {
                    orderPaymentIcon.setImageDrawable(ContextCompat.getDrawable(this, lt.velsanix.android.R.drawable.ic_va_cash));
                }
            }
            if (textBuilder.length() > 0) {
                paymentTitleText.setText(textBuilder.toString());
                detailedNotificationPaymentMethodLayout.setVisibility(View.VISIBLE);
                detailedNotificationPaymentMethodSeparator.setVisibility(View.VISIBLE);
            } else {
                detailedNotificationPaymentMethodLayout.setVisibility(View.GONE);
                detailedNotificationPaymentMethodSeparator.setVisibility(View.GONE);
            }

            // "EUR" is used whenever the district is missing or the lookup throws. The exception
            // is swallowed so the price text can still be built.
            String districtCurrency = "EUR";
            try {
                EDistrict district = EDatabase.getDistrict(order.getDistrictId());
                if (district != null) {
                    districtCurrency = district.getCountry().getCurrencyCode();
                }
            } catch (Exception ignore) {
            }
            String estimate = null;
            String estimateText = null;
            if (order.getEstimateFare() != null && order.getEstimateFare().length() > 0) {
                estimate = order.getEstimateFare();
                try {
                    // Double.parseDouble only accepts a dot as the decimal separator. The
                    // formatted result then uses the device locale's separator, so "12.5" may
                    // display as "12,50 EUR".
                    Double value = Double.parseDouble(estimate);
                    estimateText = String.format(Locale.getDefault(), "%.02f", value) + " " + districtCurrency;
                } catch (Exception ignore) {
                    // If parsing fails, for example on "12,5", the raw text is shown with commas
                    // turned into dots ("12.5 EUR"), and no rounding to two decimals happens.
                    estimateText = estimate.replaceAll(",", ".") + " " + districtCurrency;
                }
            }
            StringBuilder priceInfo = new StringBuilder();
            String companyName = null;
            if (order.getCompanyName() != null && order.getCompanyName().length() > 0) {
                companyName = order.getCompanyName();
            }
            // This defaults to true and stays true when the company or district cannot be found or
            // the lookup throws. It only decides which of the two per-minute fare strings is used.
            boolean isTaxiCompany = true;
            if (order.getCompanyId() != null && order.getCompanyId().length() > 0) {
                ECompany company = null;
                // currentDistrict is preferred. The districtId lookup in the database is used only
                // when currentDistrict is null.
                if (currentDistrict != null) {
                    company = currentDistrict.getCompany(order.getCompanyId());
                    if (company != null) {
                        // A company name carried on the order takes precedence over the district's
                        // company name.
                        if (companyName == null || companyName.length() == 0) {
                            companyName = company.getName();
                        }
                        isTaxiCompany = company.isTaxi();
                    }
                } else {
                    try {
                        EDistrict district = EDatabase.getDistrict(districtId);
                        if (district != null) {
                            company = district.getCompany(order.getCompanyId());
                            if (company != null) {
                                if (companyName == null || companyName.length() == 0) {
                                    companyName = company.getName();
                                }
                                isTaxiCompany = company.isTaxi();
                            }
                        }
                    } catch (Exception ignore) {
                        isTaxiCompany = true;
                    }
                }
            }
            if (companyName != null && companyName.length() > 0) {
                companyNameText.setText(companyName);
            } else {
                companyNameText.setText(null);
            }

            // Each price line is separated by "<br>" because the whole string is later rendered
            // with Html.fromHtml. Plain newlines would not survive.
            if (order.getStartPrice() != null && order.getStartPrice().length() > 0) {
                if (priceInfo.length() > 0) {
                    priceInfo.append("<br>");
                }
                try {
                    Double value = Double.parseDouble(order.getStartPrice());
                    priceInfo.append(getString(R.string.component_text_start_fare, String.format(Locale.getDefault(), "%.02f", value), districtCurrency));
                } catch (Exception ignore) {
                    priceInfo.append(getString(R.string.component_text_start_fare, order.getStartPrice().replaceAll(",", "."), districtCurrency));
                }
            }
            boolean hasKmPrice = false;
            if (order.getKmPrice() != null && order.getKmPrice().length() > 0) {
                if (priceInfo.length() > 0) {
                    priceInfo.append("<br>");
                }
                try {
                    Double value = Double.parseDouble(order.getKmPrice());
                    priceInfo.append(getString(R.string.component_text_km_fare, String.format(Locale.getDefault(), "%.02f", value), districtCurrency));
                } catch (Exception ignore) {
                    priceInfo.append(getString(R.string.component_text_km_fare, order.getKmPrice().replaceAll(",", "."), districtCurrency));
                }
                hasKmPrice = true;
            }
            if (order.getTariffDescription() != null && order.getTariffDescription().length() > 0) {
                // the description follows the per-km tariff on the same line
                if (!hasKmPrice) {
                    if (priceInfo.length() > 0) {
                        priceInfo.append("<br>");
                    }
                } else {
                    // When a per-km line exists, the description is appended to it after a space
                    // instead of starting a new "<br>" line.
                    priceInfo.append(" ");
                }
                // The description is wrapped as "<b>(...)</b>", so any HTML inside it is also
                // interpreted on display.
                priceInfo.append("<b>(");
                priceInfo.append(order.getTariffDescription());
                priceInfo.append(")</b>");
            }
            if (order.getFarePerMinute() != null && order.getFarePerMinute().length() > 0) {
                if (priceInfo.length() > 0) {
                    priceInfo.append("<br>");
                }
                try {
                    Double value = Double.parseDouble(order.getFarePerMinute());
                    if (isTaxiCompany) {
                        priceInfo.append(getString(R.string.component_text_fare_per_minute_taxi, String.format(Locale.getDefault(), "%.02f", value), districtCurrency));
                    } else {
                        priceInfo.append(getString(R.string.component_text_fare_per_minute_rental, String.format(Locale.getDefault(), "%.02f", value), districtCurrency));
                    }
                } catch (Exception ignore) {
                    if (isTaxiCompany) {
                        priceInfo.append(getString(R.string.component_text_fare_per_minute_taxi, order.getFarePerMinute().replaceAll(",", "."), districtCurrency));
                    } else {
                        priceInfo.append(getString(R.string.component_text_fare_per_minute_rental, order.getFarePerMinute().replaceAll(",", "."), districtCurrency));
                    }
                }
            }
            if (order.getMinimumFare() != null && order.getMinimumFare().length() > 0) {
                if (priceInfo.length() > 0) {
                    priceInfo.append("<br>");
                }
                try {
                    Double value = Double.parseDouble(order.getMinimumFare());
                    priceInfo.append(getString(R.string.component_text_minimum_fare, String.format(Locale.getDefault(), "%.02f", value), currencySymbol));
                } catch (Exception ignore) {
                    priceInfo.append(getString(R.string.component_text_minimum_fare, order.getMinimumFare().replaceAll(",", "."), currencySymbol));
                }
            }

            boolean hasEstimate = false;
            boolean hasPriceInfo = true;

            // Only the estimate goes into priceLayout. The tariff details below become visible
            // only when there is no estimate.
            if (estimate != null) {
                price.setText(estimateText);
                priceLayout.setVisibility(View.VISIBLE);
                destinationIcon.setVisibility(View.GONE);
                tariffInfoLayout.setVisibility(View.GONE);
                hasEstimate = true;
            } else {
                price.setText("");
                priceLayout.setVisibility(View.GONE);
                destinationIcon.setVisibility(View.GONE);
                tariffInfoLayout.setVisibility(View.GONE);
            }

            if (priceInfo.length() > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cancelText.setText(Html.fromHtml(priceInfo.toString(), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    cancelText.setText(Html.fromHtml(priceInfo.toString()));
                }

                if (estimate == null) {
                    tariffInfoLayout.setVisibility(View.VISIBLE);
                } else {
                    tariffInfoLayout.setVisibility(View.GONE);
                }

                destinationIcon.setVisibility(View.GONE);
            } else {
                cancelText.setText("");
                tariffInfoLayout.setVisibility(View.GONE);
                destinationIcon.setVisibility(View.GONE);
                hasPriceInfo = false;
            }

            // The footer is shown if at least one of company name, estimate or tariff info exists.
            // It is hidden only when all three are empty.
            if ((companyName != null && companyName.length() > 0) || hasEstimate || hasPriceInfo) {
                orderAdditInfoLayout.setVisibility(View.VISIBLE);
                addressFooter.setVisibility(View.VISIBLE);
                // both estimate and tariff info present: they toggle on click
                if (hasEstimate && hasPriceInfo) {
                    centerPinImage.setVisibility(View.VISIBLE);
                    // destinationIcon takes its visibility from tariffInfoLayout as it stands at
                    // this point.
                    destinationIcon.setVisibility((tariffInfoLayout.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
                    priceLayout.setOnClickListener(this);
                    tariffInfoLayout.setOnClickListener(this);
                } else {
                    centerPinImage.setVisibility(View.GONE);
                    destinationIcon.setVisibility(View.GONE);
                    priceLayout.setOnClickListener(null);
                    tariffInfoLayout.setOnClickListener(null);
                }
            } else {
                centerPinImage.setVisibility(View.GONE);
                destinationIcon.setVisibility(View.GONE);
                priceLayout.setOnClickListener(null);
                tariffInfoLayout.setOnClickListener(null);

                orderAdditInfoLayout.setVisibility(View.GONE);
                addressFooter.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing when addressPanel is null. It also does nothing when the panel is not visible
     * and no animation was requested, so a hidden panel keeps its last state.
     */
    private void updateExpandedState(boolean expanded, boolean animate) {
        if ((addressPanel != null) && ((addressPanel.getVisibility() == View.VISIBLE) || animate)) {
            if (expanded) {
                cityText2.setVisibility(View.GONE);
                driverPhonePanel.setVisibility(View.VISIBLE);
            } else {
                driverPhonePanel.setVisibility(View.GONE);
                cityText2.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The refreshCarMarkers flag is logged (as isDistrict) only when location is null.
     */
    private void animateCameraToLocation(Location location, boolean refreshCarMarkers) {
        logDebug("animateCameraToLocation() location=" + (location != null ? location.toString() : ("null; isDistrict=" + refreshCarMarkers)));
        // A latitude or longitude of exactly 0 is treated as "no fix" and the camera does not
        // move. Real points on the equator or the prime meridian are skipped too.
        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
            animateCameraToLocationInternal(location.getLatitude(), location.getLongitude(), refreshCarMarkers);
        }
    }

    private void animateCameraToLatLng(LatLng latLng, boolean refreshCarMarkers) {
        logDebug("animateCameraToLocation() location=" + (latLng != null ? latLng.toString() : ("null; isDistrict=" + refreshCarMarkers)));
        // This uses the same zero-coordinate rule as the Location overload, so both entry points
        // accept and reject the same points.
        if (latLng != null && latLng.latitude != 0 && latLng.longitude != 0) {
            animateCameraToLocationInternal(latLng.latitude, latLng.longitude, refreshCarMarkers);
        }
    }

	private TextView addressSubtitleText;
	private LinearLayout messageLayout;
	private TextView messageTitleText;
	private TextView messageContentText;
	private ProgressBar callingAdvProgress;
	private SingleMarkerAnimation secondMarkerAnimation;
	private LinearLayout bigMessageLayout;
	private TextView bigMessageTitleText;
	private TextView bigMessageContentText;
	private ImageView actionBarLogo;
	private RelativeLayout bottomLayout;
	private CustomEditText destinationEdit;
	private TextView destinationText;
	private ProgressBar fromAddressProgress;
	private boolean isFirstCameraMove = true;
	private String messageText = null;
	private String imageTitle = null;
	private String imageUrl = null;

	private void invalidateOrderMessage() {
		logDebug("invalidateOrderMessage()");
		// Both the small and big message layouts are kept in sync. Their containers are shown if
		// either the title or the text is non-empty.
		final boolean showDetails = (messageTitle != null && messageTitle.length() > 0) || (destinationAddress != null && destinationAddress.length() > 0);
		if (messageTitle != null && messageTitle.length() > 0) {
			messageTitleText.setVisibility(View.VISIBLE);
			messageTitleText.setText(this.messageTitle);
			bigMessageTitleText.setVisibility(View.VISIBLE);
			bigMessageTitleText.setText(this.messageTitle);
		} else {
			messageTitleText.setVisibility(View.GONE);
			bigMessageTitleText.setVisibility(View.GONE);
		}

		if (destinationAddress != null && destinationAddress.length() > 0) {
			messageContentText.setVisibility(View.VISIBLE);
			messageContentText.setText(destinationAddress);
			bigMessageContentText.setVisibility(View.VISIBLE);
			bigMessageContentText.setText(this.destinationAddress);
		} else {
			messageContentText.setVisibility(View.GONE);
			bigMessageContentText.setVisibility(View.GONE);
		}

		if (showDetails) {
			messageLayout.setVisibility(View.VISIBLE);
			bigMessageLayout.setVisibility(View.VISIBLE);
		} else {
			messageLayout.setVisibility(View.GONE);
			bigMessageLayout.setVisibility(View.GONE);
		}

		// A non-empty imageUrl replaces the plain calling layout with the image layout. The plain
		// one comes back if the load fails.
		if (driverPhone != null && driverPhone.length() != 0) {
			callingBigLayout.setVisibility(View.GONE);
			callingAdvLayout.setVisibility(View.VISIBLE);

			callingAdvProgress.setVisibility(View.VISIBLE);
			// The image is INVISIBLE rather than GONE, so it still takes layout space and gets a
			// nonzero width and height to size the load.
			callingAdvImage.setVisibility(View.INVISIBLE);
			if (driverInfo != null && driverInfo.length() > 0) {
				callingAdvImageTitleText.setText(this.driverInfo);
				callingAdvImageTitleText.setVisibility(View.VISIBLE);
			} else
				callingAdvImageTitleText.setVisibility(View.GONE);
			// the image is loaded once the view has been measured, so it can be resized to fit
			callingAdvImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener stays attached until the view has a nonzero size. Layout passes
					// before that keep calling it.
					if (callingAdvImage.getHeight() > 0 && callingAdvImage.getWidth() > 0) {
						// removeOnGlobalLayoutListener only exists from API 16, so older devices
						// use the deprecated name.
						if (Build.VERSION.SDK_INT < 16)
							callingAdvImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						else
							callingAdvImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}

					// Built once and reused for every later image in this activity.
					if (picasso == null) {
						Picasso.Builder builder = new Picasso.Builder(getApplicationContext());
						builder.downloader(new OkHttp3Downloader(getApplicationContext()));
						picasso = builder.build();
					}
					picasso.load(driverPhone).resize(callingAdvImage.getWidth(), callingAdvImage.getHeight()).centerCrop().into(callingAdvImage, new com.squareup.picasso.Callback() {
						@Override
						public void onError() {
							logDebug("onError()");
							// The load finishes asynchronously, so the views are touched only if
							// the activity is alive and currentState is still 4.
							if (!isFinishing() && currentState == 4) {
								callingBigLayout.setVisibility(View.VISIBLE);
								callingAdvLayout.setVisibility(View.GONE);
							}
						}

						@Override
						public void onSuccess() {
							logDebug("onSuccess()");
							if (!isFinishing() && currentState == 4) {
								callingAdvProgress.setVisibility(View.GONE);
								callingAdvImage.setVisibility(View.VISIBLE);
							}
						}
					});
				}

			});
		} else {
			callingBigLayout.setVisibility(View.VISIBLE);
			callingAdvLayout.setVisibility(View.GONE);
		}
	}

	private void animateCameraToLocation(final Geo.GeoLocation location, final boolean isDistrict) {
		logDebug("animateCameraToLocation() location=" + (location != null ? location.toString() : "null") + "; isDistrict=" + isDistrict);
		// A zero latitude or longitude is treated as "no location", so a point exactly on the
		// equator or prime meridian is never shown.
		if (location != null && location.latitude != 0.0 && location.longitude != 0.0)
			animateCameraToLocationInternal(location.latitude, location.longitude, isDistrict);
	}

	private void updateWaitMinutes() {
		// Stays 3 when the order is not Waiting and has no dateToAccept, or when reading it
		// throws. It is 0 only in the Waiting status.
		int waitMinutes = 3;
		if (currentOrder != null && currentOrder.getStatus() != null && currentOrder.getStatus().ordinal() == EOrder.OrderStatus.Waiting.ordinal())
			waitMinutes = 0;
		if (waitMinutes != 0)
			try {
				if (currentOrder != null && currentOrder.getDateToAccept() != null) {
					logDebug("dateToAccept=" + currentOrder.getDateToAccept());
					// The millisecond difference is divided by 1000 as a long before the cast, so
					// fractional seconds are dropped and only whole seconds are rounded up to
					// minutes. For example, 150,500 ms ahead becomes 150 s, then 2.5, then 3
					// minutes. A deadline 30 s in the past gives ceil(-0.5), which is 0, so the
					// text is cleared.
					waitMinutes = (int) Math.ceil((double) ((currentOrder.getDateToAccept() - System.currentTimeMillis()) / 1000L) / 60.0);
				}
			} catch (final Exception e) {}
		logDebug("waitMinutes=" + waitMinutes);

		// Only the visible calling layout gets the text. Which one is visible is decided in
		// invalidateOrderMessage, so that method must run first.
		if (callingBigLayout.getVisibility() == View.VISIBLE) {
			if (waitMinutes > 0)
				callingBigWillTakeUpToText.setText(getString(R.string.calling_will_take_up_to, Integer.toString(waitMinutes)));
			else
				callingBigWillTakeUpToText.setText("");
		} else {
			if (waitMinutes > 0)
				callingAdvWillTakeUpToText.setText(getString(R.string.calling_will_take_up_to, Integer.toString(waitMinutes)));
			else
				callingAdvWillTakeUpToText.setText("");
		}
	}

	private void showFakeMarker() {
		// Repeated calls do nothing while the overlay is already shown.
		if (fakeMarkerLayout.getVisibility() == View.VISIBLE)
			return;
		logDebug("showFakeMarker()");
		if (markerAnimation2 != null)
			markerAnimation2.setIsAnimationPaused(true);
		if (googleMap != null) {
			// The real pickup marker is hidden while the overlay marker stands in its place.
			if (pickupMarker != null)
				pickupMarker.setVisible(false);
			if (navigator != null) {
				// The drawn route is removed and directions cleared, so the route has to be
				// computed again after the fake marker is hidden.
				for (final Polyline polyline : navigator.getPathLines())
					polyline.remove();
				directions = null;
			}
		}
		fakeMarkerLayout.setVisibility(View.VISIBLE);
	}

	private void animateCameraToLocationInternal(final double latitude, final double longitude, final boolean isDistrict) {
		logDebug("animateCameraToLocationInternal() latitude=" + latitude + "; longitude=" + longitude + "; isDistrict=" + isDistrict);
		if (googleMap == null)
			return;
		final LatLng latLng = new LatLng(latitude, longitude);
		final CameraPosition.Builder builder = new CameraPosition.Builder();
		// Zoom is 12 for a whole district and 15 for a single location.
		builder.zoom(isDistrict ? 12.0F : 15.0F);
		builder.target(latLng);
		// One-shot flag. It is cleared before the call, so a throwing animateCamera still resets
		// it. Only the next positioning animates; later ones jump.
		if (animateNextCamera) {
			animateNextCamera = false;
			try {
				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
			} catch (final Exception e) {}
		} else {
			try {
				googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
			} catch (final Exception e) {}
		}
		// onFirstCameraPositioned runs once per activity instance, even if the move itself threw.
		// If googleMap is null the method returns above and the flag is left set.
		if (isFirstCameraMove) {
			isFirstCameraMove = false;
			refreshDriversOnMap();
		}
	}

	private void onButtonActionBarLeftClicked() {
		logDebug("onButtonActionBarLeftClicked()");
		// The visible icon decides the action. The menu wins if both are visible.
		if (actionBarMenuIcon.getVisibility() == View.VISIBLE) {
			toggleNavigationDrawer();
		} else if (actionBarBackIcon.getVisibility() == View.VISIBLE) {
			onBackPressed();
		}
	}

	private void showLoadingLocationFrom() {
		logDebug("showLoadingLocationFrom()");
		fromAddressEdit.setVisibility(View.GONE);
		fromAddressText.setVisibility(View.GONE);
		fromAddressProgress.setVisibility(View.VISIBLE);
		fromAddressLayout.setVisibility(View.GONE);
	}

	private void cancelArrivingCountDownTimer() {
		logDebug("cancelArrivingCountDownTimer()");
		// A cancelled timer cannot be rescheduled, so the reference is dropped and a new one must
		// be created.
		if (this.arrivingTimer != null)
			this.arrivingTimer.cancel();
		this.arrivingTimer = null;
	}

	private void onButtonActionBarMyLocationClicked() {
		logDebug("onButtonActionBarMyLocationClicked()");
		if (actionBarLayout.getVisibility() == View.VISIBLE)
			return;

		boolean hasLocationPermission = true;
		// 0 is PackageManager.PERMISSION_GRANTED. The request is asynchronous, so the refresh
		// below still starts without the permission.
		if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0) {
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 10001);
			hasLocationPermission = false;
		}

		if (currentState == 1) {
			if (Utils.isGpsEnabled(this)) {
				// The cached locations are cleared so refreshLocation cannot reuse an old fix, and
				// location starts again for the next one. animateNextCamera makes the resulting move
				// animate; the fix's address becomes the pickup.
				isRefreshPending = true;
				allowAutoLocation = true;
				registerLocationReceiver();
				lastLocation = null;
				fromLocation = null;
				centerGeoLocation = null;
				animateNextCamera = true;
				refreshLocation(null, true);

				// Without the permission, the toast is skipped but the refresh has already been
				// started.
				if (!hasLocationPermission)
					return;
				Toast.makeText(this, getString(R.string.asm_locating), Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, getString(R.string.asm_gps_disabled), Toast.LENGTH_LONG).show();
		} else {
			if (markerAnimation != null)
				markerAnimation.setIsAnimationPaused(true);

			// Manual recentering disables automatic camera moves and pauses the marker animation
			// until something re-enables them.
			autoCameraAllowed = false;
			autoCameraEnabled = true;
			if (currentOrder != null && currentOrder.getStatus() != null) {
				if (currentOrder.getStatus().ordinal() == EOrder.OrderStatus.Arriving.ordinal() || currentOrder.getStatus().ordinal() == EOrder.OrderStatus.Arrived.ordinal()) {
					try {
						updateDriverMarker(true);
					} catch (final Exception e) {}
				} else if (currentOrder.getStatus().ordinal() == EOrder.OrderStatus.Carrying.ordinal() && driverMarker != null && driverMarker.getPosition() != null) {
					// The camera fits both driver and destination when the destination marker is
					// shown. Otherwise it centres on the driver at the driver zoom.
					isRouteDrawn = true;
					if (destinationMarker != null && destinationMarker.isVisible() && destinationMarker.getPosition() != null && currentOrder.getStatus().ordinal() == EOrder.OrderStatus.Carrying.ordinal()) {
						final LatLngBounds.Builder builder = new LatLngBounds.Builder();
						builder.include(destinationMarker.getPosition());
						builder.include(driverMarker.getPosition());
						zoomMapToLatLngBounds(builder.build(), false, true);
					} else {
						final CameraPosition.Builder builder = new CameraPosition.Builder();
						builder.target(driverMarker.getPosition());
						builder.zoom(ASMConfiguration.getDefaultMapZoom());
						if (googleMap != null)
							googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
					}
				} else
					updateMapCameraWithBottomPadding(0);
			}
		}
	}

	private void showLocationInputFieldsHideTextFields() {
		logDebug("showLocationInputFieldsHideTextFields()");
		fromAddressEdit.setVisibility(View.VISIBLE);
		fromAddressText.setVisibility(View.GONE);
		fromAddressText.setOnClickListener(this);
		destinationEdit.setVisibility(View.VISIBLE);
		destinationText.setVisibility(View.GONE);
		destinationText.setOnClickListener(this);
		if (fromAddressProgress.getVisibility() == View.VISIBLE)
			fromAddressProgress.setVisibility(View.GONE);
		// A pending address lookup is cancelled, so it cannot finish after the fields have
		// switched to editable.
		if (updateAddressTask != null)
			updateAddressTask.cancel(true);
		updateAddressTask = null;
	}

	private void cancelDurationTimer() {
		logDebug("cancelDurationTimer()");
		// A java.util.Timer cannot schedule again after cancel, so the field is cleared and a new
		// Timer is needed next time.
		if (this.durationTimer != null)
			this.durationTimer.cancel();
		this.durationTimer = null;
	}

	private void onButtonCallClicked() {
		logDebug("onButtonCallClicked()");
		final String driverPhone = currentOrder != null ? currentOrder.getDriverPhone() : null;
		Uri uri = null;
		// With no phone, a failed parse, or no activity to handle the intent, execution falls
		// through to the toast. driverPhone may be null there.
		if (driverPhone != null && !driverPhone.isEmpty()) {
			try {
				uri = Uri.parse("tel:" + driverPhone);
			} catch (final Exception e) {}
		}
		if (uri != null) {
			// ACTION_VIEW on a tel: URI opens the dialer with the number filled in rather than
			// placing the call.
			final Intent callIntent = new Intent(Intent.ACTION_VIEW, uri);
			callIntent.addFlags(1074266112);
			try {
				startActivity(callIntent);
				return;
			} catch (final Exception e) {}
		}
		Toast.makeText(this, getString(R.string.call_driver_failed, driverPhone), Toast.LENGTH_LONG).show();
	}

	private void showNotification(final EOrder.OrderStatus status, final EOrder order, final String message1, final String message2) {
		showNotification(status, order, message1, message2, false);
	}

	private void changeDistrict(final int newDistrictId) {
		logDebug("changeDistrict() newDistrictId=" + newDistrictId);
		// Ids below 1 are rejected, and selecting the current district again does nothing.
		if (newDistrictId < 1 || districtId == newDistrictId) {
			logDebug("changeDistrict() returning, invalid district or same");
			return;
		}
		// districtId is set before the lookup. If the district is unknown it is reset to 0, so the
		// same id can be retried later, and nothing is written to preferences.
		districtId = newDistrictId;
		currentDistrict = EDatabase.getDistrict(newDistrictId);
		if (EDatabase.getDistrict(districtId) != null) {
			final SharedPreferences.Editor prefsEditor = getVelsaNix().getPrefs().edit();
			prefsEditor.putInt("PREFS_DISTRICT_ID", newDistrictId);
			prefsEditor.apply();
			onDistrictSelected(currentDistrict);
		} else
			districtId = 0;
		// The layout refresh and re-estimation run whether or not the district was found.
		updateDistrictLabel();
		estimateRide(true, true);
	}

    private TextView callingStatusText;
    private View shadowView;
    private String orderCode = null;

    /**
     * Acts only in state 3, and only while no create task is held, so a repeated tap cannot start
     * a second order.
     */
    private void onButtonCallTaxiClicked() {
        logDebug("onButtonCallTaxiClicked()");

        final int panelState = currentState;
        switch (panelState) {
            case 3:
                if (createOrderTask == null) {
                    // The preference defaults to true and is cleared before the dialog is shown,
                    // so the dialog appears at most once. If showing it throws, this same tap goes
                    // on to create the order.
                    if (getVelsaNix().getPrefs().getBoolean("PREFS_CARRIERS_NOT_VIEWED", true)) {
                        logDebug("onButtonCallTaxiClicked() carriersNotViewed=true");
                        getVelsaNix().getPrefs().edit().putBoolean("PREFS_CARRIERS_NOT_VIEWED", false).apply();

                        try {
                            showCarriersNotViewedDialog();
                            return;
                        } catch (Exception ignored) {
                        }
                    }

                    // cache variables from RideDetailsFragment
                    String estimateTag = null;
                    Directions directions = null;
                    // Without the fragment, the payment fields keep their earlier values,
                    // estimateTag stays null and the activity's own directions are used. A failed
                    // cast is reported to Crashlytics only when that is enabled, and order
                    // creation still continues.
                    try {
                        RideDetailsFragment fragment = (RideDetailsFragment) getSupportFragmentManager()
                                .findFragmentByTag("RideDetailsFragment");
                        if (fragment != null) {
                            // A failed payment or capacity check ends the tap without creating an
                            // order and without touching history.
                            if (!fragment.checkPaymentMethod(false, true)) {
                                logDebug("onButtonCallTaxiClicked() checkPaymentMethod=false");
                                return;
                            }

                            if (!fragment.checkPassengerCapacity()) {
                                logDebug("onButtonCallTaxiClicked() checkPassengerCapacity=false");
                                return;
                            }

                            paymentMethodId = fragment.getPaymentMethodId();
                            paymentMethodType = fragment.getPaymentMethodType();
                            directions = fragment.getDirections();
                            estimateTag = estimateRequestTag;
                        }
                    } catch (Exception e) {
                        if (BuildConfig.crashlyticsEnabled) {
                            FirebaseCrashlytics.getInstance().log("ASM onButtonCallTaxiClicked() unable to cast fragment");
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                    final EDatabase db = getVelsaNix().getDatabase();
                    db.ensureLoaded();

                    final String fromAddressText = addressLabel.getText().toString().trim();
                    final String toAddressText = destinationLabel.getText().toString().trim();
                    try {
                        if (fromAddressText.length() > 0) {
                            // History is written before the order task starts, whatever its
                            // outcome. A missing location, or one with either coordinate exactly
                            // 0, is stored as 0 and 0. Failures are ignored.
                            db.addHistory(fromAddressText,
                                    (fromLocation == null || fromLocation.latitude == 0 || fromLocation.longitude == 0) ? 0 : fromLocation.latitude,
                                    (fromLocation == null || fromLocation.latitude == 0 || fromLocation.longitude == 0) ? 0 : fromLocation.longitude,
                                    currentDistrict != null ? currentDistrict.getId() : 0);
                        }
                        if (toAddressText.length() > 0) {
                            db.addHistory(toAddressText,
                                    (toLocation == null || toLocation.latitude == 0 || toLocation.longitude == 0) ? 0 : toLocation.latitude,
                                    (toLocation == null || toLocation.latitude == 0 || toLocation.longitude == 0) ? 0 : toLocation.longitude,
                                    currentDistrict != null ? currentDistrict.getId() : 0);
                        }
                    } catch (Exception ignored) {
                    }

                    logDebug("onButtonCallTaxiClicked() executing mCreateOrderTask");

                    // The canceled-by-user flag is cleared before the order task is created.
                    try {
                        // clear pref regardless whether the order was created
                        getVelsaNix().getPrefs().edit().remove("PREFS_ORDER_CANCELED_BY_USER").apply();
                    } catch (Exception ignored) {
                    }

                    if (createOrderTask != null) {
                        createOrderTask.cancel(true);
                    }

                    String pickupAddress = addressLabel.getText().toString().trim();
                    String destinationAddress = destinationLabel.getText().toString().trim();
                    // Three pickup candidates are passed: fromLocation, currentLocation and the
                    // marker position. The marker position is null when there is no marker or it
                    // has no position.
                    final Geo.GeoLocation pickupLocation2 = fromLocation;

                    Geo.GeoLocation pickupLocation = currentLocation;
                    Geo.GeoLocation pickupWithMarkerLocation = null;
                    Geo.GeoLocation destinationLocation = toLocation;

                    if (pickupMarker != null && pickupMarker.getPosition() != null) {
                        pickupWithMarkerLocation = new Geo.GeoLocation(pickupMarker.getPosition().latitude, pickupMarker.getPosition().longitude);
                    }

                    createOrderTask =
                            new CreateOrderTask(
                                    this,
                                    districtId,
                                    paymentMethodId,
                                    paymentMethodType,
                                    isExpressOrder,
                                    pickupAddress,
                                    destinationAddress,
                                    pickupLocation2,
                                    pickupLocation,
                                    pickupWithMarkerLocation,
                                    destinationLocation,
                                    orderNotes,
                                    createdAt,
                                    lastLocation,
                                    directions != null ? directions : this.directions,
                                    getVelsaNix().getCurrentUser(),
                                    getVelsaNix().isPtEnabled(),
                                    estimateTag);
                    // The thread pool executor keeps this task from waiting behind other
                    // AsyncTasks on the default serial executor.
                    createOrderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    logDebug("onButtonCallTaxiClicked() mCreateOrderTask already running");
                }
                break;
        }
    }

    /**
     * Shows the UI for a status change of the current order. The old status comes from
     * currentOrder, so this must run before currentOrder is replaced by the new order. Most
     * branches skip a repeat of the same status unless forceShow is set. Early returns also skip
     * making scrollContainer visible at the end.
     */
    private void showNotification(final EOrder.OrderStatus newOrderStatus, final EOrder order, String summaryMessageId, String smallNotificationMessage, boolean forceShow) {
        logDebug("showNotification() newOrderStatus=" + (newOrderStatus != null ? newOrderStatus.toString() : "null") + "; forceShow=" + forceShow);

        if (order == null || currentOrder == null) {
            return;
        }

        final EOrder.OrderStatus oldStatus = currentOrder.getStatus();

        if (oldStatus == null || newOrderStatus == null) {
            return;
        }

        // Every branch here depends on the declaration order of EOrder.OrderStatus. Statuses
        // declared before Delayed only refresh the wait minutes, and only Waiting with a non-empty
        // message shows anything. Reordering the enum changes which branch a status takes.
        if (newOrderStatus.ordinal() < EOrder.OrderStatus.Delayed.ordinal()) {
            updateWaitMinutes();
            if (newOrderStatus.ordinal() == EOrder.OrderStatus.Waiting.ordinal()
                    && smallNotificationMessage != null && smallNotificationMessage.length() > 0) {
                invalidateNotificationGeneral(null, smallNotificationMessage, newOrderStatus);
                detailsContainerLayout.setVisibility(View.VISIBLE);
                addressPanel.setVisibility(View.GONE);
            } else {
                return;
            }
        } else if (newOrderStatus.ordinal() == EOrder.OrderStatus.Delayed.ordinal()) {
            if (oldStatus.ordinal() != newOrderStatus.ordinal() || forceShow) {
                // A delayed order with no reservation time (0 or less) shows nothing. The
                // reservation time is formatted in the default locale and wrapped in bold tags.
                if (order.getDateReserved() > 0) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

                    String message = getString(R.string.order_delayed_message,
                            "<b>" + dateFormat.format(new Date(order.getDateReserved())) + "</b>");
                    invalidateOrderInfo(getString(R.string.message), message, order);

                    detailsContainerLayout.setVisibility(View.GONE);

                    updateExpandedState(true, true);
                    addressPanel.setVisibility(View.VISIBLE);
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (newOrderStatus.ordinal() == EOrder.OrderStatus.Arriving.ordinal()) {
            if (oldStatus.ordinal() == newOrderStatus.ordinal() &&
                    currentOrder.getDateToArrive() == order.getDateToArrive() &&
                    !forceShow) {
                return;
            }

            logDebug("currentTime=" + System.currentTimeMillis());
            logDebug("oldDateToArrive=" + currentOrder.getDateToArrive());
            logDebug("newDateToArrive=" + order.getDateToArrive());

            long currentTime = System.currentTimeMillis();

            boolean shouldShow1 = false;
            String arrivingMessage = null;
            if (currentOrder.getDateToArrive() == 0) {
                // first time
                if (order.getDateToArrive() == 0) {
                    shouldShow1 = false;
                } else {
                    shouldShow1 = true;
                    // Whole seconds are taken by integer division before rounding up to minutes.
                    // For example, 150500 ms ahead becomes 150 s, then 2.5, then 3 minutes. A time
                    // already in the past gives a negative count, which is shown as "0".
                    int minutes = (int) Math.ceil((double) ((order.getDateToArrive() - currentTime) / 1000L) / 60.0);
                    arrivingMessage =
                            getString(R.string.order_arriving_message, minutes >= 0 ? Integer.toString(minutes) : "0");
                }
            } else {
                // this is the next time
                if (order.getDateToArrive() == 0) {
                    shouldShow1 = false;
                } else if (currentOrder.getDateToArrive() != order.getDateToArrive()) {
                    shouldShow1 = true;
                    // The change is measured from the old arrival time while it is still ahead,
                    // otherwise from now. For example, with the old time 300 s ahead and the new
                    // one 480 s ahead, the gap is 180 s, which is 3 minutes and is then reduced to
                    // 2 below because the old time has not passed yet.
                    long oldValue = Math.max(currentOrder.getDateToArrive(), currentTime);
                    int minutes = (int) Math.ceil((double) ((order.getDateToArrive() - oldValue) / 1000L) / 60.0);
                    if (minutes > 0) {
                        if (minutes != 1 && currentOrder.getDateToArrive() - currentTime >= 0) {
                            minutes -= 1;
                        }
                        arrivingMessage = getString(R.string.order_arriving_message_2, Integer.toString(minutes));
                    } else {
                        int minutes2 = (int) Math.ceil((double) ((order.getDateToArrive() - currentTime) / 1000L) / 60.0);
                        arrivingMessage =
                                getString(R.string.order_arriving_message,
                                        minutes2 > 0 ? Integer.toString(minutes2) : "0");
                    }
                } else {
                    shouldShow1 = false;
                }
            }

            if (!shouldShow1) {
                return;
            }

            // Analytics failures never block the UI update, and the stack trace is printed only in
            // debug builds.
            try {
                Bundle params = new Bundle();
                params.putString("From", "ASM");
                getVelsaNix().getAnalytics().logEvent("Showed_arriving_dialog", params);
            } catch (Exception e) {
                if (BuildConfig.debug) {
                    e.printStackTrace();
                }
            }

            invalidateOrderInfo(arrivingMessage, null, order);

            detailsContainerLayout.setVisibility(View.GONE);

            updateExpandedState(true, true);
            addressPanel.setVisibility(View.VISIBLE);
        } else if (newOrderStatus.ordinal() == EOrder.OrderStatus.Arrived.ordinal()) {
            if (oldStatus.ordinal() == newOrderStatus.ordinal() && !forceShow) {
                return;
            }

            try {
                Bundle params = new Bundle();
                params.putString("From", "ASM");
                getVelsaNix().getAnalytics().logEvent("Showed_arrived_dialog", params);
            } catch (Exception e) {
                if (BuildConfig.debug) {
                    e.printStackTrace();
                }
            }

            invalidateOrderInfo(
                    getString(R.string.driver_arrived_for_order),
                    null,
                    order);

            detailsContainerLayout.setVisibility(View.GONE);

            updateExpandedState(false, true);
            addressPanel.setVisibility(View.VISIBLE);
        } else if (newOrderStatus.ordinal() == EOrder.OrderStatus.Carrying.ordinal()) {
            if (oldStatus.ordinal() == newOrderStatus.ordinal() && !forceShow) {
                return;
            }

            try {
                Bundle params = new Bundle();
                params.putString("From", "ASM");
                getVelsaNix().getAnalytics().logEvent("Seen_carrying_state", params);
            } catch (Exception e) {
                if (BuildConfig.debug) {
                    e.printStackTrace();
                }
            }
            // Carrying only logs an analytics event and leaves the panels as they are.
            return;
        } else if (newOrderStatus.ordinal() == EOrder.OrderStatus.Completed.ordinal()) {
            if (oldStatus.ordinal() == newOrderStatus.ordinal() && !forceShow) {
                return;
            }

            try {
                Bundle params = new Bundle();
                params.putString("From", "ASM");
                getVelsaNix().getAnalytics().logEvent("Showed_completed_dialog", params);
            } catch (Exception e) {
                if (BuildConfig.debug) {
                    e.printStackTrace();
                }
            }

            detailsContainerLayout.setVisibility(View.GONE);
            addressPanel.setVisibility(View.GONE);
            scrollContainer.setVisibility(View.GONE);

            // When the feedback view exists it replaces the summary message and returns early,
            // leaving scrollContainer hidden. Adjust-resize makes the window shrink for the soft
            // keyboard instead of the keyboard covering the view. The currency falls back to
            // currencySymbol when the order carries none.
            if (rideFinishedFeedbackView != null) {
                try {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                } catch (Exception ignored) {
                }
                rideFinishedFeedbackView.reset();
                rideFinishedFeedbackView.bindOrder(order,
                        order.getCurrency() != null && order.getCurrency().length() > 0 ? order.getCurrency() : currencySymbol,
                        getVelsaNix().getPrefs().getString("PREFS_FEEDBACK_EMAIL", null));
                rideFinishedFeedbackView.setVisibility(View.VISIBLE);
                return;
            } else {
                String summaryMessageTitle = null;
                String summaryMessageBody = null;
                // Without a pushed message, the stored summary is looked up by orderCode, falling
                // back to the code of currentOrder.
                if (smallNotificationMessage == null || smallNotificationMessage.length() == 0) {
                    DatabaseHandler db = new DatabaseHandler(this);
                    OrderSummary orderSummary = db.getOrderSummary(this,
                            (orderId2 != null ? orderId2 : (currentOrder != null ? currentOrder.getId() : null)));

                    if (orderSummary != null) {
                        smallNotificationMessage = orderSummary.getSummary();
                        summaryMessageId = orderSummary.getMessageId();
                    }
                }

                if (smallNotificationMessage != null && smallNotificationMessage.length() > 0 &&
                        summaryMessageId != null && summaryMessageId.length() > 0) {
                    // The last message id is stored only when both the message and its id are
                    // non-empty.
                    getVelsaNix().getPrefs().edit().putString("PREFS_LAST_MESSAGE_ID", summaryMessageId).apply();
                    // Splits at the first '!', '.' or ':' into at most two parts and drops the
                    // separator. For example, "Thanks! Fare 5" gives the title "Thanks" and the
                    // body " Fare 5". Without a separator both stay null here, so only the default
                    // title and completed text are shown.
                    String[] splittedMessage = smallNotificationMessage.split("[!.:]", 2);
                    if (splittedMessage.length > 1) {
                        summaryMessageTitle = splittedMessage[0];
                        summaryMessageBody = splittedMessage[1];
                    }
                }

                if (summaryMessageTitle == null || summaryMessageTitle.trim().length() == 0) {
                    summaryMessageTitle = getString(R.string.driver_completes_order);
                }

                String message = getString(R.string.order_completed_message);
                if (summaryMessageBody != null && summaryMessageBody.trim().length() > 0) {
                    message += "<br>" + summaryMessageBody;
                }

                invalidateNotificationGeneral(summaryMessageTitle, message, newOrderStatus);
            }

            detailsContainerLayout.setVisibility(View.VISIBLE);
            addressPanel.setVisibility(View.GONE);
        } else if (newOrderStatus.ordinal() == EOrder.OrderStatus.Canceled.ordinal()) {
            // Forced display always uses the fixed cancel texts and ignores the supplied message.
            // Canceled has no same-status check, so every call that carries a message and an id
            // shows it again.
            if (forceShow) {
                String message = getString(R.string.order_canceled_message);

                invalidateNotificationGeneral(getString(R.string.driver_cancels_order), message, newOrderStatus);
            } else {
                if (summaryMessageId != null && summaryMessageId.length() > 0 &&
                        smallNotificationMessage != null && smallNotificationMessage.length() > 0) {
                    getVelsaNix().getPrefs().edit().putString("PREFS_LAST_MESSAGE_ID", summaryMessageId).apply();

                    String[] splittedMessage = smallNotificationMessage.split("[!.:]", 2);
                    String summaryMessageTitle = null;
                    // without a separator the whole message is shown as the body
                    String summaryMessageBody = smallNotificationMessage;
                    if (splittedMessage.length > 1) {
                        summaryMessageTitle = splittedMessage[0];
                        summaryMessageBody = splittedMessage[1];
                    }

                    if (summaryMessageTitle == null || summaryMessageTitle.length() == 0) {
                        summaryMessageTitle = getString(R.string.driver_cancels_order);
                    }

                    invalidateNotificationGeneral(summaryMessageTitle, summaryMessageBody, newOrderStatus);
                } else {
                    return;
                }
            }

            detailsContainerLayout.setVisibility(View.VISIBLE);
            addressPanel.setVisibility(View.GONE);
        } else if (newOrderStatus.ordinal() == EOrder.OrderStatus.Obsolete.ordinal()) {
            if (oldStatus.ordinal() == newOrderStatus.ordinal() && !forceShow) {
                return;
            }

            String message = getString(R.string.order_obsolete_message);
            boolean shouldShowCarriersSelectionAdvice = false;
            try {
                // The carriers advice is shown when the company list is null, when it already
                // covers all active companies, or on any exception, for example a null
                // currentDistrict. The last argument passes 1 or 0 for that choice.
                FastList<ECompany> districtCompanies = EDatabase.getDistrictCompaniesFiltered(districtId);
                shouldShowCarriersSelectionAdvice =
                        districtCompanies == null || districtCompanies.size() >= currentDistrict.countActiveCompanies();
            } catch (Exception e) {
                shouldShowCarriersSelectionAdvice = true;
            }
            invalidateNotificationGeneral(message,
                    getString(shouldShowCarriersSelectionAdvice
                            ? R.string.message_to_the_passenger_taxi_not_found_1
                            : R.string.message_to_the_passenger_taxi_not_found_2),
                    newOrderStatus,
                    shouldShowCarriersSelectionAdvice ? 1 : 0);

            detailsContainerLayout.setVisibility(View.VISIBLE);
            addressPanel.setVisibility(View.GONE);
            scrollContainer.setVisibility(View.VISIBLE);

            try {
                Bundle params = new Bundle();
                params.putString("From", "Obsolete");
                getVelsaNix().getAnalytics().logEvent("Showed_carriers_selection_advice", params);
            } catch (Exception e) {
                if (BuildConfig.debug) {
                    e.printStackTrace();
                }
            }
            // Returns before the final visibility line, which is why scrollContainer is made
            // visible above.
            return;
        } else {
            return;
        }

        // Reached only by the Waiting, Delayed, Arriving and Arrived branches, by Completed when
        // there is no feedback view, and by Canceled.
        scrollContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Focus is moved off the edit fields before the keyboard is hidden from the view that now
     * holds focus.
     */
    public void hideKeyboard() {
        searchLayout.requestFocus();
        Utils.hideKeyboard(getCurrentFocus());
    }

    /**
     * When the flag is set and the status is Delayed or later, the ride cost is checked instead of
     * cancelling. Any exception, including a null currentOrder while the flag is set, is swallowed
     * and nothing happens.
     */
    private void onButtonCancelClicked(boolean completeOrderAndAskPayment) {
        logDebug("onButtonCancelClicked()");

        try {
            if (completeOrderAndAskPayment && currentOrder.getStatus().ordinal() >= EOrder.OrderStatus.Delayed.ordinal()) {
                showDialogCancelOrder();
            } else {
                // A previous cancel task is cancelled so that only the latest request runs.
                if (cancelOrderTask != null) {
                    cancelOrderTask.cancel(true);
                }
                cancelOrderTask = new CancelOrderTask(this,
                        orderId2,
                        getVelsaNix().getCurrentUser(),
                        null,
                        "ASM",
                        currentOrder != null ? Long.valueOf(currentOrder.getDateCreated()) : null);
                cancelOrderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Each stored result is handled once. Approval marks the current order as approved and
     * switches to state 4. Any other value hides the wait dialog and cancels the order.
     */
    private void checkActivityResult() {
        logDebug("checkActivityResult()");

        if (activityResult != -1) {
            if (activityResult == 1) {
                // payment approved successfully
                logDebug("onActivityResult() REQUEST_PAYMENT_APPROVE, result=RESULT_SUCCESS");
                currentOrder.setApproved(true);
                switchState(4, true);
            } else {
                if (activityResult == 2) {
                    // payment approval was cancelled
                    logDebug("onActivityResult() REQUEST_PAYMENT_APPROVE, result=RESULT_CANCELED");

                } else if (activityResult == 3) {
                    // payment approval error happened
                    logDebug("onActivityResult() REQUEST_PAYMENT_APPROVE, result=RESULT_ERROR");

                } else {
                    // other error
                    logDebug("onActivityResult() REQUEST_PAYMENT_APPROVE, result=not known");
                }
                showPleaseWaitDialog(false, null);
                onButtonCancelClicked(false);
            }
            activityResult = -1;
        }
    }

    private void showDefaultPanel() {
        onButtonConfirmClicked(true);
    }

    /**
     * Any running timer is cancelled first so that only one countdown runs at a time.
     */
    private void startArrivingCountDownTimer(long timeMillis) {
        logDebug("startArrivingCountDownTimer()");

        if (arrivingTimer != null) {
            cancelArrivingCountDownTimer();
        }

        arrivingTimer = new ArrivingCountDownTimer(timeMillis);
        arrivingTimer.start();
    }

    @Override
    public void updateOrderLocation(Double latitude, Double longitude, Integer direction, Long locationTimestamp) {
        logDebug("onSetDriverLatLong() latitude=" + latitude + "; longitude=" + longitude +
                "; direction=" + direction + "; locationTimestamp=" + (locationTimestamp != null ? locationTimestamp : "null"));
        driverLatitude = latitude;
        driverLongitude = longitude;
        driverDirection = direction;
        // A missing timestamp is stored as 0. The coordinates and direction are stored as given
        // and may be null.
        driverLocationTime = locationTimestamp != null ? locationTimestamp : 0;
    }

    private static final String TAG_RIDE_DETAILS_FRAGMENT = "RideDetailsFragment";

    /**
     * The state values are not contiguous. currentState starts at -1, which matches none of them.
     */
    private static final int STATE_LOCATION_SELECTED = 1;
    private static final int STATE_CALLING = 4;
    private static final int STATE_ORDER_STARTED = 5;

	// This is the root resource layout of this activity
    private RelativeLayout rootView;
    private TextView arrivalTimeText;
    private View mapOverlayView;
    private View drawerContent;
    private LinearLayout callingMessageLayout;
    private LinearLayout callingImageLayout;
    private TextView carTypeText;
    private TextView titleText;
    private String tag = null;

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
    public void onRideEstimateStarted() {
        // Does nothing when the ride details fragment is not attached.
        RideDetailsFragment fragment = (RideDetailsFragment) getSupportFragmentManager().findFragmentByTag(TAG_RIDE_DETAILS_FRAGMENT);
        if (fragment != null) {
            fragment.onRideEstimateStarted();
        }
    }

    @Override
    public FastList<Geo.GeoLocation> getGeoLocations(int districtId) {
        logDebug("getStreetHistory() UAFLT");
        return getVelsaNix().getDatabase().searchHistory(districtId, "");
    }

    @Override
    public void onChangeClicked() {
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
    public void onConfirmed() {
        logDebug("onViewAppVersionClientUpdate()");
        openPlayStore();
        onAppVersionCheckClose(false, false);
    }

    @Override
    public void closeFeedback() {
        // Skipping feedback closes the feedback view with true.
        onRideFinishedFeedbackClose(true);
    }

    /**
     * A district change is accepted only while selecting a location. It is ignored during calling
     * or an active order.
     */
    public void onDistrictSelected(EDistrict newDistrict) {
        if (currentState == STATE_LOCATION_SELECTED) {
            checkForNewCarriersInDistrict(newDistrict);
        }
    }

    @Override
    public void onOrderStatusChanged(OrderStatus orderStatus, EOrder order, String messageID, String message) {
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
            showNotification(orderStatus, order, messageID, message);
            invalidateExpandableOrderInfo(order);

            if (currentOrder != null && order != null) {
                // This runs on every update with a status, even when the status is unchanged, so a
                // driver phone that arrives late still reaches the views.
                if (currentOrder.getDriverPhone() == null || (order.getDriverPhone() != null && !currentOrder.getDriverPhone().equals(order.getDriverPhone()))) {
                    currentOrder.setDriverPhone(order.getDriverPhone());
                    refreshBottomButtons();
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
                            showDialogPostFeedback();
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

                getVelsaNix().getDatabase().updateOrder(currentOrder.getId(), currentOrder.toContentValues(true));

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
                        markerAnimation.setIsAnimationPaused(true);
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
                            currentOrder.getId(),
                            Integer.toString(currentOrder.getStatus().ordinal()));
                }
            } catch (final Exception ignore) {
            }
        }
    }

    @Override
    public void onMessageSent() {
        logDebug("onSendMsgDialogMsgSent()");

        if (isFinishing()) {
            return;
        }

        // The confirmed look is kept for 45 seconds, then reverted.
        isOrderConfirmed = true;
        refreshBottomButtons();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isOrderConfirmed = false;
                refreshBottomButtons();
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
                        .deleteOrderDirections("current");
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
            estimateRequestTag = null;

            if (estimateRideTask != null) {
                estimateRideTask.cancel(true);
            }

            estimateRideTask = new EstimateRideTask(this, this, getFromAddressText(), getToAddressText(),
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
    public void onDrawerItemSelected(final int position) {
        // Positions map to drawer rows by index. A position with no case, such as 2, does nothing.
        switch (position) {
            case 0:
                if (drawerLayout.isDrawerOpen(navigationDrawerView)) {
                    drawerLayout.closeDrawer(navigationDrawerView);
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
                if (drawerLayout.isDrawerOpen(navigationDrawerView)) {
                    drawerLayout.closeDrawer(navigationDrawerView);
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

                if (drawerLayout.isDrawerOpen(navigationDrawerView)) {
                    drawerLayout.closeDrawer(navigationDrawerView);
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
    public void onRideEstimated(EDistanceCalcResult estimateResult, Directions directions) {
        // A result that arrives while the activity is finishing is dropped, and nothing is
        // rescheduled.
        if (isFinishing()) {
            return;
        }

        // A null result keeps the previous tag. Rescheduling still happens, and null is still
        // passed to the fragment.
        if (estimateResult != null) {
            estimateRequestTag = estimateResult.priceId;
        }

        // 180 seconds is the default lifetime. Only a different value is stored, so a later result
        // of exactly 180 leaves an earlier stored value in place. For example, a ttl of 60
        // reschedules the next estimate after 60 * 1000 = 60000 ms.
        if ((estimateResult != null) && (estimateResult.ttl != 180)) {
            getVelsaNix().getPrefs().edit().putInt("PREFS_ETTL", estimateResult.ttl).apply();
        }

        handler.removeCallbacks(reEstimationRunnable);

        // No periodic re-estimation is scheduled while isFirstLaunch is true. Any pending run has
        // already been removed just above, so at most one stays queued.
        if (!isFirstLaunch) {
            handler.postDelayed(reEstimationRunnable, getVelsaNix().getPrefs().getInt("PREFS_ETTL", 180) * 1000L);
        }

        getVelsaNix().getPrefs().edit().putLong("PREFS_LAST_ESTIMATION_GOT", System.currentTimeMillis()).apply();

        refreshDriversOnMap();

        final RideDetailsFragment fragment = (RideDetailsFragment) getSupportFragmentManager().findFragmentByTag(TAG_RIDE_DETAILS_FRAGMENT);
        if (fragment != null) {
            fragment.onRideEstimated(estimateResult, directions);
        }
    }

    public void showEstimationError() {
        final RideDetailsFragment fragment = (RideDetailsFragment) getSupportFragmentManager().findFragmentByTag(TAG_RIDE_DETAILS_FRAGMENT);
        if (fragment != null) {
            fragment.hideEstimateViews();
        }
    }

    @Override
    public long getLastSyncTime() {
        return getVelsaNix().getDatabase()
                .getLastHistoryUpdateDate();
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

    private TextView addressText4;
    private TextView cancelCarLabel;
    private TextView cancelCheckText;
    private LinearLayout driverInfoLayout;
    private RelativeLayout fromClearLayout;
    private RelativeLayout toClearLayout;
    private boolean isPaymentSelected = false;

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
    public EUser getCurrentUser()
    {
        return ((VelsaNix) getApplication()).getCurrentUser();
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
                        locationSelectorFragment.updateLocation(lastLocation);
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
    public void onTextEdited(View view, Editable editable)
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
                            destinationLabel.setText(text);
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
        return destinationLabel.getText().toString().trim();
    }

    @Override
    public boolean isRefreshing()
    {
        return dispatchChangeAllowed;
    }

    @Override
    public void onLocationRefreshed(Integer districtID, Location location, boolean triggerUpdateDistrictAddress)
    {
        logDebug("onPostExecute() RLT");
        // A district switch happens only for a positive id that differs from the current one. A
        // null, zero or negative id opens the district picker with request code 3 instead; the
        // same district stays.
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
        } else if (districtID == null || districtID <= 0) {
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
    public void onUpdateStarted()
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
                destinationLabel.setText(selectedName);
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
    public void onCycleComplete()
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

    public void showDialogCancelOrder()
    {
        logDebug("showDialogCancelOrder()");
        CancelOrderDialog dialog = new CancelOrderDialog();
        dialog.setListener(this);
        // The creation date is passed as null when no order is loaded.
        dialog.setData(orderId2, currentOrder != null ? Long.valueOf(currentOrder.getDateCreated()) : null, getVelsaNix().getCurrentUser(), "ASM");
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
                Toast.makeText(this, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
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

    public void showDialogMsg()
    {
        logDebug("showDialogMsg()");
        SendMsgDialog dialog = new SendMsgDialog();
        dialog.setClient(ActivityAddressSelectionMap.this);
        dialog.setData(orderId2, getVelsaNix().getCurrentUser());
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
            animatePickupFromScreenPoint = true;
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

    public void showDialogPostFeedback()
    {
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

    private boolean orderCreationPending = false;
    private EOrder mOrder = null;
    private ImageView callButton;
    private View overlayView2;

    @Override
    public void onAnimationFinished() {
        logDebug("onRideDetailsFragmentAnimationEnd()");
        this.mapContainer.setVisibility(View.GONE);

        // State 4 keeps the back icon, hint and address row as they are. The visibility check
        // avoids setting the three views again when they are already shown.
        if (currentState != 4 && backButtonIcon2.getVisibility() != View.VISIBLE) {
            backButtonIcon2.setVisibility(View.VISIBLE);
            hintText.setVisibility(View.VISIBLE);
            addressContainer.setVisibility(View.VISIBLE);
        }

        // If removal throws, it is only reported, and only when Crashlytics is enabled. The two
        // buttons below are re-enabled whether or not removal succeeded.
        try {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("RideDetailsFragment");
            if (fragment != null) {
                logDebug("onRideDetailsFragmentAnimationEnd() fragment removed");
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
        } catch (Exception e) {
            if (BuildConfig.crashlyticsEnabled) {
                FirebaseCrashlytics.getInstance().log("ASM onRideDetailsFragmentAnimationEnd() unable to cast fragment");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        this.buttonOrderNow.setEnabled(true);
        this.addressTitleText.setEnabled(true);
    }

    /**
     * Works out which bottom items to show from currentState and the order status, then applies
     * it. While showLoading is true every item is hidden and bottomSheetLayout is shown instead.
     * The container itself still follows the state alone.
     */
    public void invalidateBottomButtons(boolean showLoading) {
        logDebug("invalidateBottomButtons()");

        boolean showBottomButtons = false;
        boolean showOrderNowButton = false;
        // Every item takes weight 2 unless a case below changes it. Only the Completed case does.
        int orderNowButtonWeight = 2;
        boolean showAddressButton = false;
        int addressButtonWeight = 2;
        boolean showStatusText = false;
        int statusTextWeight = 2;
        boolean showExtraText = false;
        int extraTextWeight = 2;
        boolean showCommentText = false;
        int commentTextWeight = 2;
        boolean showCenterMarker = false;
        boolean showCallButton = false;

        switch (currentState) {
            case 1:
                showBottomButtons = true;
                showOrderNowButton = true;
                break;
            case 3:
                showBottomButtons = true;
                showAddressButton = true;
                break;
            case 4:
                showBottomButtons = true;
                showExtraText = true;
                break;
            case 5:
                showBottomButtons = true;
                if (currentOrder != null && currentOrder.getStatus() != null) {
                    EOrder.OrderStatus orderStatusEnum = currentOrder.getStatus();
                    // Comparing ordinals gives the same result as comparing the enum constants,
                    // since both come from EOrder.OrderStatus.
                    if (orderStatusEnum.ordinal() == EOrder.OrderStatus.Delayed.ordinal()) {
                        showCallButton = true;
                        showExtraText = true;
                    } else if (orderStatusEnum.ordinal() == EOrder.OrderStatus.Arriving.ordinal()
                            || orderStatusEnum.ordinal() == EOrder.OrderStatus.Arrived.ordinal()) {
                        showCallButton = true;
                        showExtraText = true;
                        showCenterMarker = true;
                    } else if (orderStatusEnum.ordinal() == EOrder.OrderStatus.Carrying.ordinal()) {
                        // a comment is offered only while the order has no feedback rating yet
                        if (currentOrder != null && !currentOrder.hasFeedbackRating() && currentOrder.getId() != null && currentOrder.getId().length() > 0) {
                            showCommentText = true;
                        }
                    } else if (orderStatusEnum.ordinal() == EOrder.OrderStatus.Completed.ordinal()) {
                        if (currentOrder != null && !currentOrder.hasFeedbackRating() && currentOrder.getId() != null && currentOrder.getId().length() > 0) {
                            showCommentText = true;
                        }
                        // With a comment offered, status and comment share the row 1:1, each
                        // taking half. Without it, the status text keeps weight 2 and fills the
                        // row alone.
                        statusTextWeight = showCommentText ? 1 : 2;
                        commentTextWeight = 1;
                        showStatusText = true;
                    } else if (orderStatusEnum.ordinal() == EOrder.OrderStatus.Canceled.ordinal()) {
                        if (currentOrder.isFinished() && currentOrder != null && !currentOrder.hasFeedbackRating() && currentOrder.getId() != null && currentOrder.getId().length() > 0) {
                            showCommentText = true;
                        }
                        long myHistDiffMinutes = -1;
                        // A status timestamp of 0 or less leaves the value at -1, which hides the
                        // call button below. Integer division truncates: 1,199,000 ms, which is 19
                        // min 59 s, gives 19, so the button still shows.
                        if (currentOrder.getDateStatusUpdated() > 0) {
                            myHistDiffMinutes = (System.currentTimeMillis() - currentOrder.getDateStatusUpdated()) / 1000 / 60;
                        }
                        // calling stays possible for 20 minutes after the cancellation
                        showCallButton = myHistDiffMinutes != -1 && myHistDiffMinutes < 20;
                    }
                }
                break;
            // Any other state, including the initial -1, leaves every flag false and hides the
            // row.
            default:
                break;
        }

        LinearLayout.LayoutParams params;

        params = (LinearLayout.LayoutParams) buttonOrderNow.getLayoutParams();
        params.weight = orderNowButtonWeight;
        buttonOrderNow.setLayoutParams(params);
        buttonOrderNow.setVisibility(showOrderNowButton && !showLoading ? View.VISIBLE : View.GONE);

        params = (LinearLayout.LayoutParams) addressTitleText.getLayoutParams();
        params.weight = addressButtonWeight;
        addressTitleText.setLayoutParams(params);
        addressTitleText.setVisibility(showAddressButton && !showLoading ? View.VISIBLE : View.GONE);

        params = (LinearLayout.LayoutParams) extrasLabel.getLayoutParams();
        params.weight = extraTextWeight;
        extrasLabel.setLayoutParams(params);
        // The extras (cancel) label needs both the state flag and an order the car has not reached yet.
        boolean extrasVisible = showExtraText && currentOrder != null && currentOrder.isBeforeArrival();
        extrasLabel.setVisibility(extrasVisible && !showLoading ? View.VISIBLE : View.GONE);

        params = (LinearLayout.LayoutParams) feedbackButtonText.getLayoutParams();
        params.weight = commentTextWeight;
        feedbackButtonText.setLayoutParams(params);
        feedbackButtonText.setVisibility(showCommentText && !showLoading ? View.VISIBLE : View.GONE);

        params = (LinearLayout.LayoutParams) statusText.getLayoutParams();
        params.weight = statusTextWeight;
        statusText.setLayoutParams(params);
        statusText.setVisibility(showStatusText && !showLoading ? View.VISIBLE : View.GONE);

        boolean callVisible;
        // The call button also needs a non-empty driver phone number, so a status that allows
        // calling can still hide it.
        if (!showLoading && showCallButton && currentOrder != null && currentOrder.getDriverPhone() != null &&
                currentOrder.getDriverPhone().length() > 0) {
            callButton.setVisibility(View.VISIBLE);
            logDebug("invalidateBottomButtons() showing callButton; showLoading=false; callVisible=true; mOrder != null = " + (currentOrder != null) +
                    "; driverPhone != null =" + (currentOrder != null && currentOrder.getDriverPhone() != null) + "; phoneLenght>0=" + (currentOrder != null && currentOrder.getDriverPhone() != null && currentOrder.getDriverPhone().length() > 0));
            callVisible = true;
        } else {
            callButton.setVisibility(View.GONE);
            logDebug("invalidateBottomButtons() hiding callButton; showLoading=" + showLoading + "; callVisible=false; mOrder != null = " + (currentOrder != null) +
                    "; driverPhone != null =" + (currentOrder != null && currentOrder.getDriverPhone() != null) + "; phoneLenght>0=" + (currentOrder != null && currentOrder.getDriverPhone() != null && currentOrder.getDriverPhone().length() > 0));
            callVisible = false;
        }

        // Once the order is confirmed, the center marker stays hidden even while the driver is
        // arriving or has arrived.
        boolean centerMarkerVisible = showCenterMarker && !isOrderConfirmed;
        centerMarkerImage.setVisibility(centerMarkerVisible && !showLoading ? View.VISIBLE : View.GONE);

        bottomSheetLayout.setVisibility(showLoading ? View.VISIBLE : View.GONE);

        // separators between the visible bottom buttons
        if (extrasVisible && callVisible && centerMarkerVisible) {
            bottomPanel.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.VISIBLE);
        } else if (extrasVisible && callVisible || extrasVisible && centerMarkerVisible
                || showCommentText && showStatusText || showCommentText && callVisible) {
            bottomPanel.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.GONE);
        } else if (callVisible && centerMarkerVisible) {
            bottomPanel.setVisibility(View.GONE);
            overlayView.setVisibility(View.VISIBLE);
        } else {
            bottomPanel.setVisibility(View.GONE);
            overlayView.setVisibility(View.GONE);
        }

        bottomButtonsContainer.setVisibility(showBottomButtons ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPositionChanged(int type, LatLng latLng) {
        switch (type) {
            case 1:
                // Following happens only when both camera flags are set and the order is in the
                // Carrying status.
                if (!autoCameraEnabled || !autoCameraAllowed)
                    return;
                if (currentOrder == null || currentOrder.getStatus() == null || currentOrder.getStatus() != EOrder.OrderStatus.Carrying)
                    return;
                // While a destination marker is visible with a position, the camera is not moved
                // here.
                if (destinationMarker != null && destinationMarker.isVisible() && destinationMarker.getPosition() != null)
                    return;
                // A failure here leaves the camera where it was and is only printed when logging
                // is enabled. This includes a null googleMap, which gives a NullPointerException.
                try {
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(ASMConfiguration.getDefaultMapZoom()).build();
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                } catch (Exception e) {
                    if (BuildConfig.debug) {
                        e.printStackTrace();
                    }
                }
                break;
            case 2:
                try {
                    CameraPosition cameraPosition2 = new CameraPosition.Builder().target(latLng).zoom(15.0F).build();
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition2));
                } catch (Exception e) {
                    if (BuildConfig.debug) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        dispatchChangeAllowed = refreshing;
    }

    @Override
    public void onResetClicked() {
        logDebug("onDispatchChangeDialogResetClicked()");

        // Dismiss errors are swallowed so the reset below always runs.
        if (dispatchChangeDialog != null) {
            dispatchChangeDialog.clearListener();
            try {
                dispatchChangeDialog.dismiss();
            } catch (Exception e) {
            }
        }

        // The reset value 0 is passed to the ride details fragment, if one is present under that
        // tag.
        createdAt = 0L;
        // A failed cast or lookup is only reported, and only when Crashlytics is enabled.
        // createdAt stays reset either way.
        try {
            RideDetailsFragment fragment = (RideDetailsFragment) getSupportFragmentManager().findFragmentByTag("RideDetailsFragment");
            if (fragment != null) {
                fragment.updateTime(createdAt);
            }
        } catch (Exception e) {
            if (BuildConfig.crashlyticsEnabled) {
                FirebaseCrashlytics.getInstance().log("ASM onDispatchChangeDialogResetClicked() unable to cast fragment");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void setConfirmEnabled(boolean loading) {
        // runOnUiThread runs the runnable at once when called on the main thread and posts it
        // otherwise, so views are only touched from the main thread.
        runOnUiThread(new ToggleActionBarLoadingRunnable(loading));
    }

    private class ToggleActionBarLoadingRunnable implements Runnable {
        private final boolean toggleLoadingOff;

        ToggleActionBarLoadingRunnable(boolean toggleLoadingOff) {
            this.toggleLoadingOff = toggleLoadingOff;
        }

        @Override
        public void run() {
            // The flag holds the loading value passed to toggleActionBarLoading. True shows the
            // address selection, false hides the action bar loading.
            if (toggleLoadingOff) {
                ActivityAddressSelectionMap.this.showAddressSelection();
            } else {
                ActivityAddressSelectionMap.this.hideActionBarLoading();
            }
        }
    }

    private LinearLayout bottomLayoutContentReadyToCall;
    private SingleMarkerAnimation markerAnimation2;

    /**
     * Handles the create-order reply. Every failure path dismisses the progress dialog and deletes
     * the directions stored under "current". The 201 path turns the reply into a saved EOrder. If
     * the activity is finishing, nothing is done except clearing createOrderTask.
     */
    @Override
    public void onOrderCreated(ApiResponse result) {
        logDebug("onCreateOrderTaskPostExecute()");

        if (!isFinishing()) {
            if (result == null) {
                // Each UI call is wrapped on its own so that a failing dialog cannot stop the
                // cleanup that follows.
                try { dismissPleaseWait(); } catch (Exception ex) { }
                try { showLoadErrorDialog(); } catch (Exception ex) { }
                // Directions are kept under "current" until an order id exists, so a failed order
                // must remove them.
                getVelsaNix().getDatabase().deleteOrderDirections("current");
            } else if (result.getStatusCode() == 401) { // NOT AUTHORIZED
                try { dismissPleaseWait(); } catch (Exception ex) { }
                getVelsaNix().getDatabase().deleteOrderDirections("current");
                handleAuth(false);
            } else if (result.getStatusCode() == 400) {
                try { dismissPleaseWait(); } catch (Exception ex) { }
                getVelsaNix().getDatabase().deleteOrderDirections("current");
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
                    getVelsaNix().getDatabase().deleteOrderDirections("current");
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
                        destinationLabel.getText().toString().trim(),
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
                getVelsaNix().getDatabase().renameCurrentOrderDirections(orderId2);
                // Saved after the rename, so the stored order and its directions share orderId2.
                getVelsaNix().getDatabase().saveOrders(new EOrder[]{currentOrder});

                getVelsaNix().getDatabase().disableUpdates();
                try {
                    // do not create alarm for our warning if order is reserved
                    if (currentOrder.getDateReserved() <= 0L) {
                        // Alarm 30 minutes after the order is created
                        final Calendar timeReserved = Calendar.getInstance();
                        // The alarm fires 30 minutes after this moment, not after any server time.
                        timeReserved.add(Calendar.MINUTE, 30);

                        Intent intent = new Intent(this, AlarmReceiver.class);
                        intent.putExtra("ACTIVITY_REQUEST_ORDER_VIEW_ID", orderId2);
                        intent.putExtra("USER_MAIN_PIN", getVelsaNix().getCurrentUser().getPin());
                        intent.putExtra("USER_MAIN_PHONE", getVelsaNix().getCurrentUser().getPhone());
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
                        switchState(4, true);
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
                getVelsaNix().getDatabase().deleteOrderDirections("current");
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

    public void onCallingProgressTick(int progress) {
    }

    @Override
    public void onYesClicked2() {
        super.onYesClicked2();
        logDebug("onCarriersNotViewedDialogYes()");
        startOrderCompanies();
    }

    @Override
    public void onNoClicked2() {
        super.onNoClicked2();
        logDebug("onCarriersNotViewedDialogNo()");
        onButtonCallTaxiClicked();
    }

    /**
     * Both marker callbacks clear locationProvidersEnabled before posting work. The runnable is
     * posted only once the map exists and runs on the UI thread, which map calls require.
     */
    @Override
    public void onRouteSelected(Geo.GeoLocation fromLocationTmp, Geo.GeoLocation toLocationTmp, LatLng fromLatLng, LatLng toLatLng) {
        logDebug("onShowOnlyToMarker()");

        locationProvidersEnabled = false;

        if (googleMap != null) {
            runOnUiThread(new ShowBothMarkersRunnable(fromLocationTmp, toLocationTmp, fromLatLng, toLatLng));
        }
    }

    @Override
    public void onPointSelected(Geo.GeoLocation lastLocation, LatLng chosenLatLng) {
        logDebug("onShowOnlyFromMarker()");

        locationProvidersEnabled = false;

        if (googleMap != null) {
            runOnUiThread(new ShowOnlyFromMarkerRunnable(lastLocation, chosenLatLng));
        }
    }

    @Override
    public void onMessageFailed() {
        logDebug("onSendMsgDialogUnauthorized()");

        if (isFinishing()) {
            // User has navigated away from this screen/activity, return
            return;
        }

        getVelsaNix().getDatabase().deleteOrderDirections("current");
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
                changeDistrict(districtIdTemp);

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

                    animateCameraToLocation(locationDP, true);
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

                paymentMethodId = null;
                paymentMethodType = null;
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
                getVelsaNix().getPrefs().edit().putString("PREFS_PREFERRED_PAYMENT_METHOD_ID", paymentMethodId).apply();
                getVelsaNix().getPrefs().edit().putString("PREFS_PREFERRED_PAYMENT_METHOD_TYPE", paymentMethodType).apply();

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
                getVelsaNix().getPrefs().edit().remove("PREFS_DATABASE_DATA_VERSION").apply();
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

    /**
     * States passed to switchState. In onBackPressed, states 1, 4 and 5 leave through the default
     * back handling, and every other state returns to the initial state.
     */
    private static final int INITIAL_STATE_WAIT_FOR_ESTIMATION = 1;
    private static final int STATE_LOCATION_SELECTION_FRAGMENT = 2;
    private static final int STATE_ORDER_CONFIRMED = 4;
    private static final int STATE_ORDER_COMPLETED = 5;
    private static final int REQUEST_COMPLETE = 1356;
    private static final int ACTIVITY_REQUEST_DISTRICT_SELECTOR_ID = 3;

    /**
     * Back is consumed by the first visible layer in this order: order panel, ride feedback,
     * version check, drawer, action bar. Only after all of those does it fall through to state
     * handling, so moving a check changes which layer closes first.
     */
    @Override
    public void onBackPressed() {
        // While the order panel is visible, back clears the current order instead of leaving.
        // Analytics are logged only for Arriving, Arrived and Completed, and any failure there is
        // swallowed so the order is still cleared.
        if (scrollContainer.getVisibility() == View.VISIBLE) {
            if (currentOrder != null && currentOrder.getStatus() != null){
                try{
                    Bundle bundle = new Bundle();
                    bundle.putString("From", "ASM");
                    if (currentOrder.getStatus().ordinal() == EOrder.OrderStatus.Arriving.ordinal()){
                        getVelsaNix().getAnalytics().logEvent("Canceled_arriving_dialog",bundle);
                    }else if (currentOrder.getStatus().ordinal() == EOrder.OrderStatus.Arrived.ordinal()) {
                        getVelsaNix().getAnalytics().logEvent("Canceled_arrived_dialog",bundle);
                    }else if (currentOrder.getStatus().ordinal() == EOrder.OrderStatus.Completed.ordinal()) {
                        getVelsaNix().getAnalytics().logEvent("Canceled_completed_dialog",bundle);
                    }

                }
                    catch (Exception e){
                    if(BuildConfig.debug) e.printStackTrace();
                }

            }

            clearCurrentOrder();
            return;
        }

        if (rideFinishedFeedbackView != null && rideFinishedFeedbackView.getVisibility() == View.VISIBLE) {
            onRideFinishedFeedbackClose(true);
            return;
        }

        if (appVersionCheckView != null && appVersionCheckView.getVisibility() == View.VISIBLE) {
            onAppVersionCheckClose(true, false);
            return;
        }

        if (drawerLayout.isDrawerOpen(navigationDrawerView)) {
            drawerLayout.closeDrawer(navigationDrawerView);
            return;
        }

        // With the action bar visible, the activity finishes directly and no state is restored.
        if (actionBarLayout.getVisibility() == View.VISIBLE) {
            finish();
            return;
        }

        // The estimation, confirmed and completed states leave through the default back handling.
        // Every other state, including -1, returns to the initial state after restoring the
        // fields.
        switch (currentState) {
            case INITIAL_STATE_WAIT_FOR_ESTIMATION:
            case STATE_ORDER_CONFIRMED:
            case STATE_ORDER_COMPLETED:
                super.onBackPressed();
                break;

            default:
                // A field left unconfirmed (valid == false) is reverted to the snapshot taken when
                // the address fields were opened in onClick. If that snapshot is null, the
                // location becomes null and the field is emptied.
                if (fromLocation != null && !fromLocation.valid) {
                    fromLocation = centerGeoLocation;
                    // The listener is detached while the text is restored, so the programmatic
                    // change does not reach the CustomEditText callbacks. It is reattached
                    // afterwards, and the cursor is put at the end of the text.
                    fromAddressEdit.setListener(null);
                    fromAddressEdit.setText(centerGeoLocation != null ? centerGeoLocation.name : "");
                    fromAddressEdit.setSelection(fromAddressEdit.getText().toString().length());
                    fromAddressEdit.setListener(this);
                    addressLabel.setText(centerGeoLocation != null ? centerGeoLocation.name : "");
                }

                if (toLocation != null && !toLocation.valid) {
                    toLocation = lastGeoLocation;
                    destinationEditText.setListener(null);
                    destinationEditText.setText(lastGeoLocation != null ? lastGeoLocation.name : "");
                    destinationEditText.setSelection(destinationEditText.getText().toString().length());
                    destinationEditText.setListener(this);
                    destinationLabel.setText(lastGeoLocation != null ? lastGeoLocation.name : "");
                }

                switchState(getInitialState(), true);

                break;
        }
    }

    /**
     * Only the two address labels set editText, so only they open the keyboard after the switch.
     */
    @Override
    public void onClick(View view) {
        CustomEditText editText = null;

        switch (view.getId()) {
            case R.id.b_a_asm_gp_update:
                checkPlayServices();
                break;

            case R.id.b_a_asm_no_gps_select_district:
                Intent districtPickerIntent = new Intent(this, DistrictPicker.class);
                districtPickerIntent.addFlags(603979776);
                districtPickerIntent.putExtra("ACTIVITY_REQUEST_DISTRICT_SELECTOR_ID", districtId);

                startActivityForResult(districtPickerIntent, ACTIVITY_REQUEST_DISTRICT_SELECTOR_ID);
                break;

            case R.id.b_a_asm_no_gps_settings:
                checkNoGpsSettings();
                break;

            case R.id.iv_v_asm_ob_call:
                onButtonCallClicked();
                break;

            case R.id.iv_v_asm_ob_msg:
                onMessageButtonClicked();
                break;

            case R.id.ll_a_asm_notification_d_ef:
                handleNotificationEfClick();
                break;

            case R.id.ll_a_asm_notification_d_ti:
                handleNotificationTiClick();
                break;

            case R.id.ll_v_asm_order_info_ef:
                handleOrderInfoEfClick();
                break;

            case R.id.rl_actionbar_left_button:
                onButtonActionBarLeftClicked();
                break;

            case R.id.rl_actionbar_my_location:
                onButtonActionBarMyLocationClicked();
                break;

            case R.id.rl_v_asm_location_from_delete:
                onLocationFromDeleteClicked();
                break;

            case R.id.rl_v_asm_location_to_delete:
                onLocationToDeleteClicked();
                break;

            case R.id.rl_v_asm_order_info_ti:
                handleOrderInfoTiClick();
                break;

            case R.id.tv_a_asm_notification_confirm:
            case R.id.tv_a_asm_notification_d_cancelable_buttons_confirm:
            case R.id.tv_a_asm_notification_d_confirm:
            case R.id.tv_a_asm_notification_obsolete_no:
                handleNotificationConfirmClick();
                break;

            case R.id.tv_a_asm_notification_d_cancelable_buttons_cancel:
                handleNotificationCancelClick();
                break;

            case R.id.tv_a_asm_notification_obsolete_yes:
                handleNotificationObsoleteYesClick();
                break;

            case R.id.tv_v_asm_location_from:
                addressLabel.setVisibility(View.GONE);
                fromAddressEdit.setVisibility(View.VISIBLE);
                destinationLabel.setVisibility(View.GONE);
                destinationEditText.setVisibility(View.VISIBLE);
                // Snapshot of both locations, which onBackPressed uses to undo unconfirmed edits.
                // Setting estimateRunning makes the focus change caused by requestFocus skip
                // confirmSelectedLocations2 once; onFocusChange clears the flag again.
                this.centerGeoLocation = fromLocation;
                this.lastGeoLocation = toLocation;
                this.estimateRunning = true;
                fromAddressEdit.requestFocus();
                editText = fromAddressEdit;
                break;

            case R.id.tv_v_asm_location_to:
                addressLabel.setVisibility(View.GONE);
                fromAddressEdit.setVisibility(View.VISIBLE);
                destinationLabel.setVisibility(View.GONE);
                destinationEditText.setVisibility(View.VISIBLE);
                this.centerGeoLocation = fromLocation;
                this.lastGeoLocation = toLocation;
                this.estimateRunning = true;
                destinationEditText.requestFocus();
                editText = destinationEditText;
                break;

            case R.id.tv_v_asm_ob_call:
                onButtonCallTaxiClicked();
                break;

            case R.id.tv_v_asm_ob_cancel:
                onButtonCancelClicked(true);
                break;

            case R.id.tv_v_asm_ob_confirm:
                showDefaultPanel();
                break;

            case R.id.tv_v_asm_ob_feedback:
                onButtonFeedbackClicked();
                break;

            case R.id.tv_v_asm_ob_map_type:
                toggleMapType();
                break;

            case R.id.tv_v_asm_ob_new:
                resetForNewOrder(true);
                break;
        }

        // only the address fields open the keyboard
        if (editText != null) {
            Utils.showKeyboard(this, editText);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logDebug("onCreate()");
        // If the map layout cannot be inflated, the screen falls back to OrderCreate or OrderView,
        // chosen by EXTRA_IS_ORDER_CREATE_ACTIVITY. Missing extras also pick OrderCreate, because
        // the lookup's exception is swallowed and the default stays true. The original extras are
        // forwarded, and the early return skips every later initialisation step.
        try {
            setContentView(R.layout.activity_address_selection_map);
        } catch (Exception e) {
            if (BuildConfig.debug) e.printStackTrace();

            logDebug("Google maps error #9021 onCreate()");
            if (BuildConfig.crashlyticsEnabled) {
                FirebaseCrashlytics.getInstance().log("Google maps error #9021 onCreate()");
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            boolean isOrderCreate = true;

            try {
                isOrderCreate = getIntent().getExtras().getBoolean("EXTRA_IS_ORDER_CREATE_ACTIVITY", true);
            } catch (Exception e1) {
            }

            Intent intent;

            if (isOrderCreate) {
                intent = new Intent(this, OrderCreate.class);
            } else {
                intent = new Intent(this, OrderView.class);
            }

            if (getIntent() != null && getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }

            startActivity(intent);
            finish();
            return;
        }

        // These are static, so they are shared by every instance and reset whenever a new instance
        // is created.
        appVisible = false;

        initialized = false;

        // Cached selection and estimation values are dropped so a new screen does not start from
        // stale data. Failures are ignored.
        try {
            getVelsaNix().getPrefs().edit()
                    .remove("PREFS_SELECTED_ADDRESS_FROM_MAP_WITHOUT_SUGGESTIONS")
                    .remove("PREFS_ESTIMATION_DRIVERS")
                    .remove("PREFS_LAST_ESTIMATION_GOT")

                    .apply();
        } catch (Exception e) {
        }

        // Saved instance state takes precedence over intent extras. Both may be null when
        // readExtras is called.
        Bundle bundle = savedInstanceState;

        if (bundle == null && getIntent() != null) {
            bundle = getIntent().getExtras();
        }
        readExtras(bundle);
        // Defaults to "EUR" and is kept if the district is unknown or the lookup throws.
        currencySymbol = "EUR";

        try {
            EDistrict eDistrict = EDatabase.getDistrict(districtId);
            if(eDistrict != null) {
                currencySymbol = eDistrict.getCountry().getCurrencyCode();
            }
        } catch (Exception e){
        }

        // init views
        initViews();

        // shake animations
        initShakeAnimations();

        // current order
        if (orderId2 == null) {
            updateAddressFromLocation(null);
        } else {
            currentOrder = null;

            try {
                currentOrder = EOrder.fromCursor(getVelsaNix().getDatabase().queryOrder(orderId2));
            } catch (Exception e) {
            }

            // An unreadable order, or one with no status, is dropped, and currentState keeps the
            // value it had before.
            if (currentOrder == null || currentOrder.getStatus() == null) {
                orderId2 = null;
            } else {
                // Relies on the declaration order of EOrder.OrderStatus. Every status before
                // Delayed counts as an active order, while Delayed and everything after it count
                // as completed. Reordering the enum changes which screen an order reopens on.
                if (currentOrder.getStatus().ordinal() < EOrder.OrderStatus.Delayed.ordinal()) {
                    currentState = ActivityAddressSelectionMap.STATE_ORDER_CONFIRMED;

                    logDebug("onCreate() order status=" + currentOrder.getStatus().ordinal() + "; doAllPaymentUrlsExist=" + currentOrder.hasAllUrls() + "; isApproved=" + currentOrder.isApproved());

                    // A New order that has all payment URLs but is not yet approved opens the
                    // approval screen under REQUEST_COMPLETE. The state is still set to confirmed,
                    // so the map shows the active order behind it.
                    if (currentOrder.getStatus().ordinal() == EOrder.OrderStatus.New.ordinal()
                            && currentOrder.hasAllUrls()
                            && !currentOrder.isApproved()) {
                        logDebug("onCreate() order is new and needs approval, starting payment approval");

                        startActivityForResult(new Intent(this, Tele2ApprovalActivity.class)
                                        .putExtra("EXTRA_APPROVAL_URL", currentOrder.getApprovalUrl())
                                        .putExtra("EXTRA_SUCCESS_URL", currentOrder.getSuccessUrl())
                                        .putExtra("EXTRA_CANCEL_URL", currentOrder.getCancelUrl())
                                        .putExtra("EXTRA_ERROR_URL", currentOrder.getErrorUrl()),
                                ActivityAddressSelectionMap.REQUEST_COMPLETE);
                    }
                } else {
                    currentState = ActivityAddressSelectionMap.STATE_ORDER_COMPLETED;
                }

                restoreValues();
            }
        }

        // Runs whether or not an order was restored, so it may receive -1.
        switchState(currentState, true);

        // register receiver
        registerReceiver(locationProvidersReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        resetAppVersionCheckShown();

        IntentFilter orderStatusInfoFilter = new IntentFilter("EVENT_ORDER_STATUS_UPDATE");

        LocalBroadcastManager.getInstance(this).registerReceiver(orderStatusReceiver, orderStatusInfoFilter);
    }

    /**
     * Each teardown step is guarded separately because the fallback path in onCreate returns
     * before either receiver is registered, and unregistering a receiver that was never registered
     * throws. One failed step must not stop the rest.
     */
    @Override
    protected void onDestroy() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(orderStatusReceiver);
        } catch (Exception e) {
        }

        try {
            unregisterReceiver(locationProvidersReceiver);
        } catch (Exception e) {
        }

        try {
            handler.removeCallbacks(orderUpdateRunnable);
        } catch (Exception e) {
        }

        cancelArrivingCountDownTimer();
        cancelDurationTimer();

        // Cancels a pending estimation so its result is not delivered to a destroyed screen.
        if (estimateRideTask != null) {
            estimateRideTask.cancel(true);
        }
        estimateRideTask = null;

        if (picasso != null) {
            picasso.shutdown();
            picasso = null;
        }

        // Errors from the superclass teardown are logged and not rethrown.
        try {
            super.onDestroy();
        } catch (Exception e) {
            logDebug("Google maps error #9021 onDestroy()");
            if (BuildConfig.crashlyticsEnabled) {
                FirebaseCrashlytics.getInstance().log("Google maps error #9021 onDestroy()");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void onDrawerClosed(View view) {
        leftButtonLayout.setSelected(false);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onDrawerOpened(View view) {
        leftButtonLayout.setSelected(true);
    }

    /**
     * Pressing Done on the destination field marks both locations valid, so back will no longer
     * revert them, and returns to the estimation state. Returning false leaves the event
     * unconsumed.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (view.getId()) {
            case R.id.cet_v_asm_location_to:
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        if (fromLocation != null) {
                            fromLocation.valid = true;
                        }

                        if (toLocation != null) {
                            toLocation.valid = true;
                        }

                        hideKeyboard();

                        switchState(ActivityAddressSelectionMap.INITIAL_STATE_WAIT_FOR_ESTIMATION, true);
                        break;
                }
                break;
        }

        return false;
    }

    /**
     * Only the focused field's clear button can be visible, and only while that field has text.
     * Losing focus hides the clear button of that field.
     */
    @Override
    public void onFocusChange(View view, boolean focused) {
        logDebug("onFocusChange() id=" + view.getId() + "; hasFocus=" + focused);

        if (focused) {
            switch (view.getId()) {
                case R.id.cet_v_asm_location_from:
                case R.id.cet_v_asm_location_to:
                    destinationFieldActive = view.getId() == R.id.cet_v_asm_location_to;
                    if (!destinationFieldActive) {
                        addressLayout3.setVisibility(View.GONE);
                        if (fromAddressEdit.getText().toString().length() > 0) {
                            addressFieldLayout.setVisibility(View.VISIBLE);
                        } else {
                            addressFieldLayout.setVisibility(View.GONE);
                        }

                        // The flag set in onClick suppresses confirmation exactly once. Otherwise,
                        // focusing the pickup field marks the destination as valid and confirms
                        // both locations.
                        if (estimateRunning == false) {
                            if (toLocation != null) {
                                toLocation.valid = true;
                            }
                            confirmSelectedLocations();
                        } else {
                            this.estimateRunning = false;
                        }
                    } else {
                        addressFieldLayout.setVisibility(View.GONE);
                        if (destinationEditText.getText().toString().length() > 0) {
                            addressLayout3.setVisibility(View.VISIBLE);
                        } else {
                            addressLayout3.setVisibility(View.GONE);
                        }

                        if (estimateRunning == false) {
                            if (fromLocation != null) {
                                fromLocation.valid = true;
                            }
                            confirmSelectedLocations();
                        } else {
                            this.estimateRunning = false;
                        }
                    }
                    // If the selector fragment is already shown, it is updated in place and the
                    // break below leaves the switch without calling switchState. If it is missing
                    // or the cast fails, the screen switches into that state instead.
                    if (currentState == ActivityAddressSelectionMap.STATE_LOCATION_SELECTION_FRAGMENT) {
                        LocationSelectorFragment locationSelectorFragment = null;

                        try {
                            locationSelectorFragment = (LocationSelectorFragment) getSupportFragmentManager().findFragmentByTag("LocationSelectorF");
                        } catch (Exception e) {
                            if (BuildConfig.crashlyticsEnabled) {
                                FirebaseCrashlytics.getInstance().log("ASM onFocusChange() unable to cast fragment");
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }

                        if (locationSelectorFragment != null) {
                            locationSelectorFragment.setDistrictId(districtId);
                            locationSelectorFragment.setToView(destinationFieldActive);
                            locationSelectorFragment.setFromValue(fromAddressEdit.getText().toString().trim());
                            // A null location sends 0.0 for both coordinates. Accuracy is -1.0
                            // when there is no last fix.
                            locationSelectorFragment.setLatitude(!destinationFieldActive ? fromLocation == null ? 0.0 : fromLocation.latitude == 0.0 ? 0.0 : fromLocation.latitude : toLocation == null ? 0.0 : toLocation.latitude == 0.0 ? 0.0 : toLocation.latitude);
                            locationSelectorFragment.setLongitude(!destinationFieldActive ? fromLocation == null ? 0.0 : fromLocation.longitude == 0.0 ? 0.0 : fromLocation.longitude : toLocation == null ? 0.0 : toLocation.longitude == 0.0 ? 0.0 : toLocation.longitude);
                            locationSelectorFragment.setAccuracy(lastLocation == null ? -1.0f : lastLocation.getAccuracy());

                            locationSelectorFragment.setSearchText((destinationFieldActive ? destinationEditText : fromAddressEdit).getText().toString().trim());

                            updateTitleText(getString(destinationFieldActive ? R.string.asm_title_destination : R.string.asm_title_pickup));

                            break;
                        }
                    }

                    switchState(ActivityAddressSelectionMap.STATE_LOCATION_SELECTION_FRAGMENT, true);
                    break;

                default:
                    break;
            }
        } else {
            switch (view.getId()) {
                case R.id.cet_v_asm_location_from:
                    addressFieldLayout.setVisibility(View.GONE);
                    break;
                case R.id.cet_v_asm_location_to:
                    addressLayout3.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * The first Menu key down arms the drawer toggle and starts tracking, which lets a long press
     * be reported. Repeats do not re-arm it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        logDebug("onKeyDown()");
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                event.startTracking();
                if (event.getRepeatCount() == 0) {
                    isOrderScreenVisible = true;
                }
                return true;
            } else
                return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A long press disarms the toggle, so the release that follows does nothing.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            isOrderScreenVisible = false;
            return true;
        }
        return false;
    }

    /**
     * A short Menu press toggles the drawer on release. If toggling throws, the key is passed to
     * the default handling instead.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (isOrderScreenVisible) {
                try {
                    toggleNavigationDrawer();
                } catch (Exception e) {
                    if (BuildConfig.debug) e.printStackTrace();
                    return super.onKeyUp(keyCode, event);
                }
            }
            isOrderScreenVisible = false;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onCameraMoveStarted(int reason) {
    }

    @Override
    public void onCameraMove() {
    }

    @Override
    public void onCameraMoveCanceled() {
    }

    @Override
    public void onCameraIdle() {
    }

	private TextView cancelStatusText;

	@Override
	public void onMapReady(GoogleMap map) {
		logDebug("onMapReady()");

		this.googleMap = map;
		// Without a map, fall back to the order view or the order creation screen
		if (map == null) {
			try {
				String oId = currentOrder != null ? currentOrder.getId() : orderId2;
				// An empty id counts as no order and leads to order creation.
				if (oId != null && oId.length() > 0) {
					Intent intent = new Intent(ActivityAddressSelectionMap.this, OrderView.class);
					intent.putExtra("ACTIVITY_REQUEST_ORDER_VIEW_ID", oId);
					startActivity(intent);
				} else {
					Intent intent = new Intent(ActivityAddressSelectionMap.this, OrderCreate.class);
					startActivity(intent);
				}
				finish();
			} catch (Exception e1) {
				if (BuildConfig.debug) {
					e1.printStackTrace();
				}
				Intent intent = new Intent(ActivityAddressSelectionMap.this, OrderCreate.class);
				startActivity(intent);
				finish();
			}
			return;
		}

		// The fake marker layout gets the same padding as the map, so its centre matches the
		// camera target the map reports.
		int topPadding = DisplayUtils.getInstance(this).dpToPx(124);
		int bottomPadding = DisplayUtils.getInstance(this).dpToPx(48);
		logDebug("Setting map padding 0, " + topPadding + ", 0, " + bottomPadding);
		googleMap.setPadding(0, topPadding, 0, bottomPadding);

		fakeMarkerLayout.setPadding(0, topPadding, 0, bottomPadding);

		mapLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener stays registered until the layout has a real size. Earlier passes
				// still run the assignments below with zero sizes.
				if (mapLayout.getHeight() > 0 && mapLayout.getWidth() > 0) {
					// removeOnGlobalLayoutListener exists only from API 16; older devices need the
					// deprecated name.
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
						mapLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						mapLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
				// Point under the centre marker: the middle of the map less its top and bottom padding
				lastCameraState = mapLayout.getWidth() / 2;
				// Example: a 1080x1600 px layout at density 3 gives 124dp = 372 px, 48dp = 144 px and
				// the point (540, 914).
				pendingCameraState = (mapLayout.getHeight() + topPadding - bottomPadding) / 2;
			}
		});

		// setMyLocationEnabled may only be called with the location permission granted; the
		// built-in location dot is kept off either way.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			googleMap.setMyLocationEnabled(false);
		}
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.getUiSettings().setCompassEnabled(false);
		googleMap.getUiSettings().setMapToolbarEnabled(false);
		googleMap.getUiSettings().setScrollGesturesEnabledDuringRotateOrZoom(false);

		googleMap.getUiSettings().setRotateGesturesEnabled(false);
		googleMap.getUiSettings().setTiltGesturesEnabled(false);

		googleMap.setOnCameraMoveStartedListener(this);
		googleMap.setOnCameraMoveListener(this);
		googleMap.setOnCameraMoveCanceledListener(this);
		googleMap.setOnCameraIdleListener(this);

		// Below API 23, zoom is capped at level 16.
		if (Build.VERSION.SDK_INT < 23) {
			googleMap.setMaxZoomPreference(16.0f);
		}

		/**
		 * Reference to the state listener that listens for map touches
		 */
		new TouchableMapStateListener(googleMap, mapFragment, this) {

			@Override
			public void onTouchMove() {
				if ((currentState == 1 || currentState == 5)) {
					// A move collapses the panels only if the last touch was more than 250 ms
					// earlier. A touch at t followed by a move at t+100 leaves them open, and a
					// move at t+300 collapses them.
					if (System.currentTimeMillis() - lastMapTouchTime > 250) {
						collapseViews();
					}
				}

				if (currentState == 1) {
					// With both real markers shown, the drag returns here and leaves any running
					// address lookup alone.
					if (pickupMarker == null || !pickupMarker.isVisible() || destinationMarker == null || !destinationMarker.isVisible()) {
						showFakeMarker();
					} else {
						logDebug("onMapMoved() MAP returning");
						return;
					}
				}

				logDebug("onMapMoved() MAP");

				// The centre has moved, so a lookup for the old position is dropped.
				if (updateAddressTask != null) {
					updateAddressTask.cancel(true);
					updateAddressTask = null;
				}
			}

			@Override
			public void onTouchUp() {
			}

			@Override
			public void onIdle() {
				autoCameraAllowed = true;

				if (markerAnimation != null) {
					// The marker animation reports back only while the order is Carrying.
					markerAnimation.setClient(currentOrder != null && currentOrder.getStatus().ordinal() == EOrder.OrderStatus.Carrying.ordinal() ? ActivityAddressSelectionMap.this : null);
				}

				// After a drawn route settles, auto camera and the marker animation resume.
				if (isRouteDrawn) {
					isRouteDrawn = false;
					autoCameraEnabled = true;
					if (markerAnimation != null) {
						markerAnimation.setIsAnimationPaused(false);
					}
				}

				if (currentState == 1 || currentState == 5) {
					expandViews();
				}

				if (currentState == 1) {
					// && binds tighter than ||, so this returns when both markers are visible, or
					// when no touch happened since the last settle.
					if (pickupMarker != null && pickupMarker.isVisible() && destinationMarker != null && destinationMarker.isVisible() || !districtChanged) {
						logDebug("onMapSettled() MAP returning");
						return;
					}

					logDebug("onMapSettled() MAP");

					districtChanged = false;

					if (ActivityAddressSelectionMap.this.googleMap != null) {
						// Only the newest settled position is resolved; an older task is
						// cancelled.
						if (mapSettledTask != null) {
							mapSettledTask.cancel(true);
						}
						Projection projection = ActivityAddressSelectionMap.this.googleMap != null ? ActivityAddressSelectionMap.this.googleMap.getProjection() : null;
						Location currentLocation = null;
						if (projection != null) {
							// If the projection is null, the task receives a null location.
							LatLng latLng = projection.fromScreenLocation(new Point(lastCameraState, pendingCameraState));

							currentLocation = new Location("Screen center");
							currentLocation.setAccuracy(0);
							currentLocation.setTime(System.currentTimeMillis());
							currentLocation.setLatitude(latLng.latitude);
							currentLocation.setLongitude(latLng.longitude);
						}
						mapSettledTask = new MapSettledTask(ActivityAddressSelectionMap.this, lastLocation, currentLocation);
						// The thread pool lets this run alongside other AsyncTasks instead of
						// queuing on the serial executor.
						mapSettledTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else if (BuildConfig.debug) {
						logDebug("Unable to execute map settled task, map is null");
					}
				}
			}

			@Override
			public void onTouchDown() {
				logDebug("tvOrderButtonsConfirm isEnabled=" + buttonOrderNow.isEnabled());
				// Any touch stops the camera from following automatically until the map is idle
				// again.
				autoCameraEnabled = false;
				isRouteDrawn = false;
				autoCameraAllowed = false;

				if (markerAnimation != null) {
					markerAnimation.setClient(null);
				}

				if (currentState == 1 || currentState == 5) {
					logDebug("onMapTouched() MAP");

					districtChanged = true;

					if (currentState == 1) {
						if (pickupMarker == null || !pickupMarker.isVisible() || destinationMarker == null || !destinationMarker.isVisible()) {
							showFakeMarker();
						} else {
							logDebug("onMapTouched() MAP returning");
							return;
						}
					}

					// The touch time is recorded only in states 1 and 5 and only when no early
					// return happened; onTouchMove compares against it.
					lastMapTouchTime = System.currentTimeMillis();

					hideKeyboard();
				}
			}

			@Override
			public void onMoving() {
			}
		};

		try {
			findAndHideGoogleLogo((ViewGroup) mapFragment.getView());
		} catch (Exception e) {
			logDebug("Unable to find google logo");
		}

		try {
			if (googleMap.getMapType() != GoogleMap.MAP_TYPE_HYBRID) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				hintText.setText(getString(R.string.hint_satellite));
			} else {
				hintText.setText(getString(R.string.hint_map));
			}
		} catch (Exception e) {
			if (BuildConfig.debug) {
				e.printStackTrace();
			}
		}

		restoreValues();

		refreshBottomButtons();
	}

	@Override
	public void onPathSetListener(Directions directions) {
		Utils.logLong("AASelectionMap", "onPathSetListener() directions=" + (directions != null ? directions.toString() : "null"));

		this.directions = directions;

		try {
			// The stored route is removed first, so a null or empty response leaves no stale route
			// behind.
			getVelsaNix().getDatabase().deleteOrderDirections("current");

			if (directions != null && directions.getFullDirectionsResponse() != null && directions.getFullDirectionsResponse().length() > 0) {
				getVelsaNix().getDatabase().addOrderDirections("current", directions.getFullDirectionsResponse());
			}
		} catch (Exception e) {
			if (BuildConfig.debug) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		logDebug("onPause()");
		super.onPause();

		// isFirstLaunch is true while paused and false while resumed.
		isFirstLaunch = true;

		stopLocation();

		// stop the scheduled update
		try {
			// Stops the order polling scheduled in onResume.
			handler.removeCallbacks(orderUpdateRunnable);
		} catch (Exception e1) {
		}

		((callingContainer.getVisibility() == View.VISIBLE) ? callingProgressView : callingProgress).stopAnimation();

		// unregister the receiver
		try {
			// unregisterReceiver throws if the receiver was never registered; that case is
			// ignored.
			unregisterReceiver(networkStateReceiver);
		} catch (Exception e1) {
		}

		if (dateTimePicker != null) {
			dateTimePicker.dismiss();
		}

		dateTimePicker = null;

		handler.removeCallbacks(reEstimationRunnable);
	}

	@Override
	protected void onPostResume() {
		logDebug("onPostResume()");
		super.onPostResume();
		checkActivityResult();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// If request is cancelled, the result arrays are empty.
		if (requestCode == 10001 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			onButtonActionBarMyLocationClicked();
		}
	}

	/**
	 * An intent for the open screen (an order notification's) opens the screen anew, so onCreate
	 * reads it as it reads a first intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		finish();
		startActivity(intent);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The key must match the one written in onSaveInstanceState.
		mapZoom = savedInstanceState.getFloat("extra_last_translate", 0.0f);
	}

	@Override
	protected void onResume() {
		logDebug("onResume()");

		super.onResume();

		isFirstLaunch = false;

		// Restart the location receiver
		if (allowAutoLocation) {
			registerLocationReceiver();
		}

		applyTranslation();

		changedByClick = false;

		// Only one flag is consumed per resume. When appVisible is set, initialized stays set for
		// a later resume.
		if (appVisible) {
			logDebug("sPriceReEstimationNeeded=true");
			appVisible = false;
			RideDetailsFragment.setPriceReEstimationNeeded();
		} else if (initialized) {
			logDebug("sPriceRecalculationNeeded=true");
			initialized = false;
			RideDetailsFragment.setPriceRecalculationNeeded();
		}

		// A fresh runnable is made on every resume, and its first run comes one second later.
		orderUpdateRunnable = new OrderUpdateRunnable();
		handler.postDelayed(orderUpdateRunnable, 1000);

		// State 4 restarts the animation of whichever progress layout is showing, matching what
		// onPause stopped.
		if (currentState == 4) {
			if (callingContainer.getVisibility() == View.VISIBLE) {
				callingProgressView.startAnimation();
			} else if (cancelLayout.getVisibility() == View.VISIBLE) {
				callingProgress.startAnimation();
			}
		}

		// register receiver to be able to catch network changes
		try {
			// Paired with the unregister in onPause.
			registerReceiver(networkStateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		} catch (Exception e1) {
		}

		// check and update network information
		checkIfNetworkIsAvailable();

		// The flag is reset before the dialog is shown, so a failing dialog is not retried on
		// every resume.
		if (getVelsaNix().isSimChanged()) {
			// Reset the flag
			getVelsaNix().setSimChanged(false);
			try {
				showSimChangedDialog();
			} catch (Exception ignored) {
			}
		}

		checkPlayServices();

		updateDistrictLabel();

		// The current district, possibly null, is applied again on every resume.
		onDistrictSelected(currentDistrict);

		checkAppVersion();

		// An estimate pending from earlier is replaced by one fresh order update.
		if (isEstimating) {
			isEstimating = false;
			try {
				if (orderUpdateTask != null) {
					orderUpdateTask.cancel(true);
				}
				orderUpdateTask = new OrderUpdateTask(this, getApplicationContext(), currentOrder, getVelsaNix().getCurrentUser(), districtId);
				orderUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (Exception ignored) {
			}
		}

		refreshBottomButtons();

		checkEstimatePriceTtl();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putFloat("extra_last_translate", mapZoom);

		outState.putInt("ACTIVITY_REQUEST_ORDER_CREATE_DISTRICT_ID", districtId);
		outState.putInt("extra_state", currentState);

		// An empty order id is not saved.
		if (orderId2 != null && orderId2.length() > 0) {
			outState.putString("ACTIVITY_REQUEST_ORDER_VIEW_ID", orderId2);
		}

		outState.putInt("EXTRA_ACTIVITY_RESULT", activityResult);
	}

	@Override
	public void onCancelResponse(ApiResponse response) {
		// UI feedback is skipped while finishing, but the cancel flag below is still stored on
		// success.
		if (!isFinishing()) {
			try {
				invalidateBottomButtons(false);
			} catch (Exception e) {
				// If updating the buttons fails, the wait dialog is at least dismissed.
				try {
					dismissPleaseWait();
				} catch (Exception ignored) {
				}
			}

			if (response != null && response.getStatusCode() == 200) {
				cancelActiveOrder();
			} else {
				try {
					Toast.makeText(getApplicationContext(), R.string.chojatne_nepavyko_atsauktiu_nepavyko, Toast.LENGTH_LONG).show();
				} catch (Exception e1) {
					if (BuildConfig.debug) {
						e1.printStackTrace();
					}
				}
			}
		}

		if (response != null && response.getStatusCode() == 200) {
			try {
				getVelsaNix().getPrefs().edit().putBoolean("PREFS_ORDER_CANCELED_BY_USER", true).apply();
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	public void onAddressResolved(Location location, Address coarseAddress, String maybeLocationName) {
		logDebug("onUpdateCurrentLocation() UAFLT location=" + (location != null ? location.toString() : "null") + "; accurateAddress=" + coarseAddress + "; address=" + maybeLocationName);

		try {
			LocationSelectorFragment locationSelectorFragment = (LocationSelectorFragment) getSupportFragmentManager().findFragmentByTag("LocationSelectorF");
			if (locationSelectorFragment != null) {
				locationSelectorFragment.updateLocation(location);
			}
		} catch (Exception e) {
			if (BuildConfig.crashlyticsEnabled) {
				FirebaseCrashlytics.getInstance().log("ASM onUpdateCurrentLocation() unable to cast fragment");
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}

		// From here on, onResume no longer registers the location receiver, until my-location
		// asks for a fix again.
		allowAutoLocation = false;

		if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
			fromLocation = new Geo.GeoLocation(location.getLatitude(), location.getLongitude(), maybeLocationName);
		} else {
			fromLocation = new Geo.GeoLocation(coarseAddress.getLatitude(), coarseAddress.getLongitude(), maybeLocationName);
		}

		fromLocation.isMyLocation = true;

		currentLocation = new Geo.GeoLocation(coarseAddress.getLatitude(), coarseAddress.getLongitude(), maybeLocationName);

		estimateRide(false, false);
	}

	public void showChangeTimeDialog() {
		logDebug("showChangeTimeDialog()");

		// Clear any existing instance of the dialog
		if (dispatchChangeDialog != null) {
			dispatchChangeDialog.clearListener();
			try {
				dispatchChangeDialog.dismiss();
			} catch (Exception ignored) {
			}
		}
		dispatchChangeDialog = new DispatchChangeDialog();
		dispatchChangeDialog.setListener(this);
		dispatchChangeDialog.show(getSupportFragmentManager(), "DispatchChangeDialog");
	}

	@Override
	public void onUpdateFinished() {
		// This callback may arrive off the main thread; handleAuth runs on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handleAuth(false);
			}
		});
	}

	@Override
	public void setLoading(boolean skipHistorySearch) {
		logDebug("onUpdateSkipHistorySearch() UAFLT skipHistorySearch="+skipHistorySearch);
		isRefreshPending=skipHistorySearch;
	}

	public void showDateTimePicker() {
		long timeNow= System.currentTimeMillis();
		Date dateMin= new Date();
		dateMin.setTime(timeNow);
		Date dateCurrent= new Date();
		// With no chosen time (createdAt is 0), the picker opens 20 minutes ahead: 1000*60*20 =
		// 1,200,000 ms after now.
		dateCurrent.setTime(createdAt >0 ? createdAt : dateMin.getTime()+1000*60*20);
		Date dateMax= new Date();
		// The 1000L keeps this in long arithmetic. 30 days is 2,592,000,000 ms, which is above the
		// int maximum of 2,147,483,647, so plain int math would overflow to a negative offset.
		dateMax.setTime(timeNow+1000L*60*60*24*30);

		logDebug("dateMin=" + dateMin.toString());
		logDebug("dateCurrent=" + dateCurrent.toString());
		logDebug("dateMax=" + dateMax.toString());

		dateTimePicker = new SlideDateTimePicker.Builder(getSupportFragmentManager())
				.setListener(new SlideDateTimeListener() {
					@Override
					public void onDateTimeSet(Date date) {

						logDebug("onDateTimeSet() date="+ (date!= null? date.toString() : "null"));
						RideDetailsFragment fragment=null;
						// The cast is guarded because a fragment of another type could sit under
						// this tag. On failure, the error is reported when Crashlytics is on,
						// fragment stays null, and createdAt is left unchanged.
						try {
							fragment = ( RideDetailsFragment)getSupportFragmentManager().findFragmentByTag("RideDetailsFragment");
						}
						catch (Exception e) {
							if (BuildConfig.crashlyticsEnabled) {
								FirebaseCrashlytics.getInstance().log("ASM onDateTimeSet() unable to cast fragment");
								FirebaseCrashlytics.getInstance().recordException(e);
							}
						}
						if (fragment!=null) {

							if (date != null) {
								Calendar calendar = new GregorianCalendar();
								calendar.setTime(date);
								// Seconds are zeroed so the stored time falls on the chosen
								// minute.
								calendar.set(Calendar.SECOND, 0);
								createdAt = calendar.getTimeInMillis();
							}
							else {
								// If the picker returns no date, the order reverts to immediate.
								createdAt = 0;
							}
							fragment.updateTime(createdAt);
						}
					}
				})
				.setInitialDate(dateCurrent)
				.setMinDate(dateMin)
				.setMaxDate(dateMax)
				.setIs24HourTime(true)
				.setIndicatorColor(Color.parseColor("#e0bc31"))
				.build()
				;
		dateTimePicker.show();

	}

	/**
	 * Markers are only hidden, not removed, so the same Marker objects stay available. Route
	 * polylines are removed from the map. Nothing here runs when the map is not ready, and
	 * directions is cleared only when a navigator exists.
	 */
	@Override
	public void onConfirmStarted(){

		if (googleMap!= null) {
			if (pickupMarker != null) {
				pickupMarker.setVisible(false);

			}
			if (destinationMarker != null) {
				destinationMarker.setVisible(false);

			}
			if (navigator != null) {
				for (Polyline line : navigator.getPathLines()) {
					line.remove();
				}

				directions = null;
			}
		}
	}

	@Override
	public void onYesClicked() {
		super.onYesClicked();
		logDebug( "onSimChangedDialogYes()");

		handleAuth(false);
	}

	/**
	 * If any of the checked views is missing, this does nothing. The optional trailing argument
	 * gives the carriers flag: 0 means false, and a missing, null or non-zero value counts as
	 * true.
	 */
	public void invalidateNotificationGeneral(String title, String description, EOrder.OrderStatus orderStatus, Integer ... isAllCarriersSelected) {

		logDebug("invalidateNotificationGeneral() title="+title+"; description="+description+"; orderStatus="+(orderStatus!=null ? orderStatus.ordinal() : "null") );

		// Gray is kept for a null status and for any status other than Completed, Canceled or
		// Obsolete.
		int textColor=R.color.gray_dark;
		if (callDriverIcon!=null && cancelOrderText!=null && cityText!=null && obsoleteNotificationLayout!=null && arrivingText!=null && overlayView2!=null) {
			LinearLayout.LayoutParams callDriverIconLayout=null;

			if (orderStatus != null)  {
				// The icon's parent must give it LinearLayout.LayoutParams, or this cast throws.
				callDriverIconLayout=(LinearLayout.LayoutParams)callDriverIcon.getLayoutParams();

				// Ordinal comparison gives the same result as comparing the enum constants
				// directly.
				if (orderStatus.ordinal() ==EOrder.OrderStatus.Completed.ordinal()) {
					callDriverIcon.setVisibility(View.GONE);
					carLayout.setVisibility(View.VISIBLE);
					textColor=R.color.yellow_main;
				}
				else if (orderStatus.ordinal() ==EOrder.OrderStatus.Canceled.ordinal()) {
					callDriverIcon.setImageDrawable(null);
					callDriverIcon.setVisibility(View.GONE);
					carLayout.setVisibility(View.GONE);
					textColor=R.color.red;
				}
				else if (orderStatus.ordinal() ==EOrder.OrderStatus.Obsolete.ordinal()) {
					callDriverIconLayout.width = DisplayUtils.getInstance(this).dpToPx(108);
					callDriverIconLayout.height = DisplayUtils.getInstance(this).dpToPx(90);
					callDriverIcon.setLayoutParams(callDriverIconLayout);
					callDriverIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_car_7));
					callDriverIcon.setVisibility(View.VISIBLE);
					carLayout.setVisibility(View.GONE);
					textColor=R.color.red;
				}
				else {
					callDriverIconLayout.width = DisplayUtils.getInstance(this).dpToPx(108);
					callDriverIconLayout.height = DisplayUtils.getInstance(this).dpToPx(90);
					callDriverIcon.setLayoutParams(callDriverIconLayout);
					callDriverIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_car_0));
					callDriverIcon.setVisibility(View.VISIBLE);
					carLayout.setVisibility(View.GONE);
				}
			}
			else {
				callDriverIcon.setImageDrawable(null);
				callDriverIcon.setVisibility(View.GONE);
				carLayout.setVisibility(View.GONE);

			}
			cancelOrderText.setTextColor(ContextCompat.getColor(this, textColor));

			if (orderStatus!=null && orderStatus.ordinal() ==EOrder.OrderStatus.Completed.ordinal()) {
				logDebug("invalidateNotificationGeneral() for completed");
				cityText.setVisibility(View.VISIBLE);
				obsoleteNotificationLayout.setVisibility(View.GONE);
			}
			else if (orderStatus!=null && orderStatus.ordinal() ==EOrder.OrderStatus.Obsolete.ordinal()) {
				// The action buttons appear only for an Obsolete order whose carriers flag is
				// explicitly 0. In every other case the city text shows instead.
				if (isAllCarriersSelected==null || isAllCarriersSelected.length==0 || isAllCarriersSelected[0] == null || isAllCarriersSelected[0] != 0) {

					logDebug("invalidateNotificationGeneral() isAllCarriersSelected=null/true");
					obsoleteNotificationLayout.setVisibility(View.GONE);
					cityText.setVisibility(View.VISIBLE);
				}
				else {

					logDebug("invalidateNotificationGeneral() isAllCarriersSelected=false");
					cityText.setVisibility(View.GONE);
					obsoleteNotificationLayout.setVisibility(View.VISIBLE);

				}
			}
			else {
				obsoleteNotificationLayout.setVisibility(View.GONE);
				cityText.setVisibility(View.VISIBLE);
			}

			// The title is parsed as HTML. A null or empty title hides the text view and clears
			// it.
			if (title!=null && title.length()>0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					cancelOrderText.setText(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
				} else {
					// Older versions only offer the single-argument form
					cancelOrderText.setText(Html.fromHtml(title));
				}
				cancelOrderText.setVisibility(View.VISIBLE);
			}
			else {
				cancelOrderText.setText("");
				cancelOrderText.setVisibility(View.GONE);
			}
			if (description!=null && description.length()>0) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					arrivingText.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY));
				} else {
					// Older versions only offer the single-argument form
					arrivingText.setText(Html.fromHtml(description));
				}
				arrivingText.setVisibility(View.VISIBLE);
				// overlayView2 is shown and hidden together with the description text.
				overlayView2.setVisibility(View.VISIBLE);
			}
			else {
				arrivingText.setText("");
				arrivingText.setVisibility(View.GONE);
				overlayView2.setVisibility(View.GONE);
			}

		}
	}

	public void showDateTimeSlider() {

		Toast.makeText(this, R.string.datetime_change_info, Toast.LENGTH_LONG).show();
		Calendar minDate  = Calendar.getInstance();
		// This slider's earliest time is now + 20 minutes, while showDateTimePicker allows any
		// time from now. Its default falls back to this minimum rather than to a separate offset.
		minDate.add(Calendar.MINUTE, 20);

		Calendar currentDate  = Calendar.getInstance();
        currentDate.setTimeInMillis(createdAt>0 ? createdAt : minDate.getTimeInMillis());
		Calendar maxDate  = Calendar.getInstance();
		maxDate.add(Calendar.DAY_OF_MONTH, 30);

		// MINUTEINTERVAL is a static on TimeLabeler, so setting it changes every slider built
		// afterwards. It matches the step of 5 passed to the DateTimeSlider below.
		TimeLabeler.MINUTEINTERVAL=5;

		Dialog dateTimeSlider;
		dateTimeSlider = new DateTimeSlider(this, new DateSlider.OnDateSetListener(){
			@Override
			public void onDateSet(DateSlider view, Calendar selectedDate) {

				if (BuildConfig.debug) {
					// Debug-only values; nothing is written out
					String selected = "selectedDate=" + selectedDate.toString();
					String formatted = "formatted=" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
							.format(new Date(selectedDate.getTimeInMillis()));
				}
				selectedDate.set(Calendar.SECOND,0);

				if (BuildConfig.debug) {
					String selected = "selectedDate=" + selectedDate.toString();
					String formatted = "formatted=" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
							.format(new Date(selectedDate.getTimeInMillis()));
				}
				createdAt=selectedDate.getTimeInMillis();
				if (BuildConfig.debug) {
					String time = "mTime=" + createdAt;
				}
				try {
					RideDetailsFragment fragment = (RideDetailsFragment) getSupportFragmentManager().findFragmentByTag("RideDetailsFragment");

					if (fragment != null) {

						fragment.updateTime(createdAt);

					}
				}
				catch (Exception e) {
					if (BuildConfig.crashlyticsEnabled) {
						FirebaseCrashlytics.getInstance().log("ASM onDateSet() unable to cast fragment");
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				}
			}
		},currentDate,minDate, maxDate,5);

		dateTimeSlider.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				lt.velsanix.android.Utils.styleDialogTitle((Dialog)dialogInterface);

			}
		});
		dateTimeSlider.show();

	}

	public void showDispatchMenu() {
		// The click handler below relies on this order: index 0 opens the date slider, and index 1
		// resets to an immediate order.
		CharSequence[] menuString=new CharSequence[]{getString(R.string.z_specify_date),getString(R.string.z_order_now)};
        AlertDialog dialogDispatchMenu;
        dialogDispatchMenu=new AlertDialog.Builder(this)
                .setTitle(R.string.select)
                .setItems(menuString, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (which==0) {
							try {
								// The menu is dismissed before the slider opens. Failures in
								// either step are ignored.
								dialog.dismiss();
							} catch (Exception e) {
							}
							try {

								showDateTimeSlider();
							}
							catch (Exception e) {
							}

						}
						else
						if (which==1) {

							// Choosing order now clears any scheduled time and pushes 0 to the
							// details fragment.
							createdAt=0;
							try {
								RideDetailsFragment fragment = (RideDetailsFragment) getSupportFragmentManager().findFragmentByTag("RideDetailsFragment");

								if (fragment != null) {

									fragment.updateTime(createdAt);

								}
							}
							catch (Exception e) {
								if (BuildConfig.crashlyticsEnabled) {
									FirebaseCrashlytics.getInstance().log("ASM showDialogDispatchMenu() unable to cast fragment");
									FirebaseCrashlytics.getInstance().recordException(e);
								}
							}

							try {
								dialog.dismiss();
							} catch (Exception e) {
							}
						}

					}
				})
				.create();

		dialogDispatchMenu.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {

				lt.velsanix.android.Utils.styleDialogTitle((Dialog)dialogInterface);
			}
		});
		dialogDispatchMenu.show();

	}

	@Override
	public void onAddressUpdated(String result, boolean triggerRefresh) {
		logDebug("onPostExecute() UAFLT");
		hideLoadingLocation();

		// The cursor is moved to the end only for a non-null result, since setSelection needs a
		// length.
		fromAddressEdit.setText(result);
		if (result != null) {
			fromAddressEdit.setSelection(result.length());
		}

		addressLabel.setText(result);

		invalidateHint();

		// A pending refresh takes precedence. Otherwise, only a non-empty address is confirmed.
		if (triggerRefresh) {
			refreshLocation(null,false);
		}
		else
		if (result!=null && result.length()>0) {

			confirmSelectedLocations();

		}

	}

	@Override
	public void onDismissed() {
		logDebug("onPostFeedbackDialogDismissed()");

		if (!isFinishing()) {
			// The rate-app prompt follows only a completed order rated exactly 10, and it is shown
			// at most once.
			if (
					currentOrder != null &&
							currentOrder.getFeedbackRating() == 10
							&& currentOrder.getStatus() == EOrder.OrderStatus.Completed &&
							!getVelsaNix().getPrefs().getBoolean("PREFS_RATE_APP_SHOWN", false)
			) {
				// The flag is saved before the dialog opens, so a failure while showing it does
				// not cause another attempt later.
				getVelsaNix().getPrefs().edit().putBoolean("PREFS_RATE_APP_SHOWN", true).apply();

				try {
					showFeedbackConfirmDialog();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * This skips the estimate when the activity is finishing or an estimate task is still running,
	 * so estimates never overlap. Errors are swallowed and printed only in debug builds.
	 */
	private class ReEstimationRunnable implements Runnable {
		@Override
		public void run() {

			try {
				if (isFinishing()) {
					return;
				}
				if (estimateRideTask!=null && estimateRideTask.getStatus()== AsyncTask.Status.RUNNING) {
					return;
				}
				estimateRide(false,true);

			} catch (Exception e) {
				if (BuildConfig.debug) {
					e.printStackTrace();
				}
			}

		}
	}

	@Override
	public Cursor getAddressCursor() {
		logDebug("getOrderHistory() RLT");
		return getVelsaNix().getDatabase().queryRecentOrders();
	}

	/**
	 * If any of these views is missing, this does nothing.
	 */
	public void showEmptyState() {
		if (
				detailsContainerLayout != null &&
						addressPanel != null &&
						scrollContainer != null
		) {
			detailsContainerLayout.setVisibility(View.VISIBLE);
			addressPanel.setVisibility(View.GONE);
			scrollContainer.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onDirectionsReceived(String text) {

		RideDetailsFragment fragment = (RideDetailsFragment)getSupportFragmentManager().findFragmentByTag("RideDetailsFragment");

		// If no fragment is registered under the tag, the directions text is dropped.
		if (fragment!=null) {

			fragment.onDirectionsReceived(text);

		}
	}

	/**
	 * Holds the activity only weakly, so a text-change message still queued after the activity is
	 * destroyed neither keeps it alive nor touches it; such messages are dropped.
	 */
	private static class AfterTextChangedHandler extends Handler {
		private final WeakReference<ActivityAddressSelectionMap> activityRef;

		AfterTextChangedHandler(ActivityAddressSelectionMap activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message message) {
			ActivityAddressSelectionMap activity = activityRef.get();
			if (activity != null) {
				// A change made by a click consumes exactly one message and clears the flag, so
				// the next typed change is searched again.
				if (activity.changedByClick) {
					activity.logDebug("afterTextChanged mAfterTextChangedHandler changed by click!");
					activity.changedByClick = false;

				} else {
					// only while addresses are being chosen
					if (activity.currentState != 2) {
						return;
					}

					final String text = (String) message.obj;
					final boolean isDestination;
					// what 0 is the pickup field and 1 the destination field; any other value is
					// ignored.
					switch (message.what) {
						case 0:
							activity.logDebug("afterTextChanged mAfterTextChangedHandler MESSAGE_TEXT_CHANGED_FROM");

							isDestination = false;
							break;
						case 1:
							activity.logDebug("afterTextChanged mAfterTextChangedHandler MESSAGE_TEXT_CHANGED_TO");
							isDestination = true;
							break;
						default:
							return;
					}
					// Only the field that currently has the selector open drives the search; text
					// arriving for the other field is discarded.
					if (activity.destinationFieldActive == isDestination) {
						try {
							LocationSelectorFragment selectorF = (LocationSelectorFragment) activity.getSupportFragmentManager()
									.findFragmentByTag("LocationSelectorF");
							if (selectorF != null) {
								// The last argument is true only for an empty or blank destination
								// text.
								selectorF.startSearch(isDestination, text, isDestination && text.trim().length() == 0);
							}

						} catch (Exception ex) {
							if (BuildConfig.crashlyticsEnabled) {
								FirebaseCrashlytics.getInstance().log("ASM handler unable to cast fragment");
								FirebaseCrashlytics.getInstance().recordException(ex);
							}
						}
					}

				}
			}
		}
	}

	/**
	 * Ticks once per second; the text is rebuilt on every tick from the remaining time and the
	 * driver's latest position.
	 */
	private class ArrivingCountDownTimer extends CountDownTimer {
		ArrivingCountDownTimer(final long totalMillis) {
			super(totalMillis, 1000);
		}

		private void showArrivingTime(final long seconds, final long minutes) {
			String secondsString = Long.toString(seconds);
			// Pads to two digits, e.g. 5 becomes "05".
			if (seconds < 10) {
				secondsString = "0" + secondsString;
			}
			String minutesString = Long.toString(minutes);
			if (minutes < 10) {
				minutesString = "0" + minutesString;
			}
			Float distance = null;
			// A coordinate of exactly 0.0 counts as unset, so the distance part is shown only when
			// both the driver and the pickup have real coordinates.
			if ((driverLatitude != null && driverLatitude != 0.0) && (driverLongitude != null && driverLongitude != 0.0) && (fromLocation != null && fromLocation.latitude != 0.0) && (fromLocation != null && fromLocation.longitude != 0.0)) {
				float[] results = new float[1];
				try {
					Location.distanceBetween(driverLatitude, driverLongitude, fromLocation.latitude, fromLocation.longitude, results);
				} catch (Exception e) {
				}
				// distance in kilometres
				distance = results[0] / 1000f;
			}
			if (distance != null && distance > 0) {
				// The flag overload of Html.fromHtml exists only from API 24; older devices use
				// the single-argument form.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					arrivingTextView.setText(Html.fromHtml("<b>" + getString(R.string.driver_arriving_in_time_distance, minutesString, secondsString, new DecimalFormat("#.##").format(distance)) + "</b>", Html.FROM_HTML_MODE_LEGACY));
				} else {
					arrivingTextView.setText(Html.fromHtml("<b>" + getString(R.string.driver_arriving_in_time_distance, minutesString, secondsString, new DecimalFormat("#.##").format(distance)) + "</b>"));
				}
				arrivingContainer.setVisibility(View.VISIBLE);

			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					arrivingTextView.setText(Html.fromHtml("<b>" + getString(R.string.driver_arriving_in_time, minutesString, secondsString) + "</b>", Html.FROM_HTML_MODE_LEGACY));
				} else {
					arrivingTextView.setText(Html.fromHtml("<b>" + getString(R.string.driver_arriving_in_time, minutesString, secondsString) + "</b>"));
				}
			}
		}

		@Override
		public void onFinish() {
			// Shows 00:00 whether or not the order is still arriving.
			showArrivingTime(0, 0);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The countdown is shown only while the order is in the Arriving state; other ticks
			// leave the text unchanged.
			if (currentOrder != null && currentOrder.getStatus() != null && currentOrder.getStatus().ordinal() == EOrder.OrderStatus.Arriving.ordinal()) {
				// Example: 125000 ms left gives 2 minutes and 5 seconds, shown as "02" and "05".
				final long seconds = (millisUntilFinished / 1000) % 60;
				final long minutes = (long) Math.floor((millisUntilFinished / 1000) / 60);

				showArrivingTime(seconds, minutes);
			}
		}
	}

	/**
	 * Runs every second; every tenth second refreshes the order when no push was received for a minute
	 * (or right after start).
	 */
	private class OrderUpdateRunnable implements Runnable {
		/**
		 * Lets the first check after start skip the one-minute push timeout.
		 */
		private boolean executeImmediately = true;

		OrderUpdateRunnable() {
		}

		@Override
		public void run() {
			if (currentOrder != null && !currentOrder.isFinished()) {
				final int currentSeconds = Calendar.getInstance().get(Calendar.SECOND);
				// Wall-clock seconds 0, 10, 20 and so on; on the other ticks nothing is sent.
				if (currentSeconds % 10 == 0) {
					final long currentTimeSeconds = System.currentTimeMillis() / 1000L;
					// estimateStartTime is in epoch seconds, so a value of 0 always satisfies the
					// timeout.
					final boolean pushTimeoutSatisfied = estimateStartTime < (currentTimeSeconds - 60);
					if (pushTimeoutSatisfied || executeImmediately) {

						if (BuildConfig.debug) {
							logDebug("OrderUpdateRunnable() last push received > 1min => " + (pushTimeoutSatisfied) + "; executeImmediately=" + executeImmediately);
							logDebug("OrderUpdateRunnable run() currentOrderStatus=" + (currentOrder != null ? currentOrder.getStatus().toString() : "null") + "; dateToArrive="
									+ (currentOrder != null ? (Object) Long.valueOf(currentOrder.getDateToArrive()) : "null"));
						}

						executeImmediately = false;
						// Any earlier update task is cancelled before a new one starts, so only
						// one result reaches the activity.
						if (orderUpdateTask != null && orderUpdateTask.getStatus() == AsyncTask.Status.RUNNING) {
							orderUpdateTask.cancel(true);
						}
						if (orderUpdateTask != null) {
							orderUpdateTask.cancel(true);
						}
						orderUpdateTask = new OrderUpdateTask(ActivityAddressSelectionMap.this, getApplicationContext(), currentOrder, getVelsaNix().getCurrentUser(), districtId);
						// Runs on the thread pool so the update is not queued behind other
						// AsyncTasks.
						orderUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}
			// Reschedules itself on every run, even with no order or a finished one, so polling
			// continues until the callbacks are removed from the handler.
			handler.postDelayed(this, 1000);
		}
	}

	private class ShowBothMarkersRunnable implements Runnable {
		private final LatLng fromLatLng;
		private final LatLng toLatLng;

		/**
		 * The constructor already stores both locations in the activity when the runnable is
		 * created, not when it runs.
		 */
		ShowBothMarkersRunnable(Geo.GeoLocation fromLocation, Geo.GeoLocation toLocation, LatLng fromLatLng, LatLng toLatLng) {
			ActivityAddressSelectionMap.this.fromLocation = fromLocation;
			ActivityAddressSelectionMap.this.toLocation = toLocation;
			this.fromLatLng = fromLatLng;
			this.toLatLng = toLatLng;
		}

		@Override
		public void run() {
			// Leaves the car panel and returns to the address view before drawing.
			if (carPanel.getVisibility() == View.VISIBLE) {
				backButtonIcon2.setVisibility(View.VISIBLE);
				hintText.setVisibility(View.VISIBLE);
				addressContainer.setVisibility(View.VISIBLE);
				carPanel.setVisibility(View.GONE);
			}

			String countryShortName = null;
			try {
				countryShortName = currentDistrict.getCountry().getCountryCode();
			} catch (Exception ignore) {
			}

			// A route is requested only when the district's country is known; without it only
			// markers and bounds are shown.
			if (countryShortName != null) {
				if (googleMap != null) {
					// Cleared so no previous route's directions remain while the new path is being
					// found.
					directions = null;
					// Uses the first two characters of the API language as the route language.
					navigator = new Navigator(googleMap, fromLatLng, toLatLng, ApiWrapper.language.substring(0, 2), countryShortName);
					navigator.setPathColor(Color.parseColor("#86d95e"), 0, 0);
					navigator.setPathBorderColor(0, 0, 0);
					navigator.setPathLineWidth(7f);
					navigator.findDirections(false, BuildConfig.testBuild);
					navigator.setOnPathSetListener(ActivityAddressSelectionMap.this);
				}
			}

			// Bounds covering both points, so the camera fits pickup and destination together.
			final LatLngBounds latLngBounds = new LatLngBounds.Builder().include(fromLatLng).include(toLatLng).build();

			// Existing markers are moved and shown again instead of being added anew.
			if (pickupMarker == null) {
				if (googleMap != null) {
					pickupMarker = googleMap.addMarker(new MarkerOptions().position(fromLatLng)
							.icon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(R.drawable.pin_home))));
				}
			} else {
				pickupMarker.setPosition(fromLatLng);
				pickupMarker.setVisible(true);
			}
			hideFakeMarker();
			if (destinationMarker == null) {
				if (googleMap != null) {
					destinationMarker = googleMap.addMarker(new MarkerOptions().position(toLatLng)
							.icon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(R.drawable.pin_destination))));
				}
			} else {
				destinationMarker.setPosition(toLatLng);
				destinationMarker.setVisible(true);
			}
			zoomMapToLatLngBounds(latLngBounds, false, true);
		}
	}

	private class ShowOnlyToMarkerRunnable implements Runnable {
		private final LatLng toLatLng;

		ShowOnlyToMarkerRunnable(Geo.GeoLocation toLocation, LatLng toLatLng) {
			ActivityAddressSelectionMap.this.toLocation = toLocation;
			this.toLatLng = toLatLng;
			// Zeroing the pickup coordinates in place marks it as unset; code that checks for 0.0,
			// such as the arrival distance, then ignores it.
			if (fromLocation != null) {
				fromLocation.latitude = 0.0;
				fromLocation.longitude = 0.0;
			}
		}

		@Override
		public void run() {
			if (carPanel.getVisibility() == View.VISIBLE) {
				backButtonIcon2.setVisibility(View.VISIBLE);
				hintText.setVisibility(View.VISIBLE);
				addressContainer.setVisibility(View.VISIBLE);
				carPanel.setVisibility(View.GONE);
			}

			if (googleMap != null) {
				destinationMarker = googleMap.addMarker(new MarkerOptions().position(toLatLng)
						.icon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(R.drawable.pin_destination))));
			}
			// Set before the camera call so this move is animated.
			animateNextCamera = true;
			animateCameraToLocation(toLocation, false);
		}
	}

	private class ShowOnlyFromMarkerRunnable implements Runnable {
		private final LatLng fromLatLng;

		ShowOnlyFromMarkerRunnable(Geo.GeoLocation fromLocation, LatLng fromLatLng) {
			logDebug("ShowOnlyFromMarkerRunnable() location="
					+ (fromLocation != null ? "lat=" + fromLocation.latitude + "; long=" + fromLocation.longitude : "null")
					+ "; latLngFrom="
					+ (fromLatLng != null ? "lat=" + fromLatLng.latitude + "; long=" + fromLatLng.longitude : "null"));
			ActivityAddressSelectionMap.this.fromLocation = fromLocation;
			this.fromLatLng = fromLatLng;
			// Zeroing the destination coordinates marks it as unset while only the pickup is
			// shown.
			if (toLocation != null) {
				toLocation.latitude = 0.0;
				toLocation.longitude = 0.0;
			}
		}

		@Override
		public void run() {
			if (carPanel.getVisibility() == View.VISIBLE) {
				backButtonIcon2.setVisibility(View.VISIBLE);
				hintText.setVisibility(View.VISIBLE);
				addressContainer.setVisibility(View.VISIBLE);
				carPanel.setVisibility(View.GONE);
			}

			if (animatePickupFromScreenPoint) {
				// One-shot: cleared before trying, so a failure here does not repeat on the next
				// run.
				animatePickupFromScreenPoint = false;
				try {
					// place the pickup marker at the stored screen point and animate it to its new position
					LatLng screenLatLng = googleMap.getProjection().fromScreenLocation(new Point(lastCameraState, pendingCameraState));
					if (pickupMarker == null) {
						if (googleMap != null) {
							pickupMarker = googleMap.addMarker(new MarkerOptions().position(screenLatLng)
									.icon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(R.drawable.pin_home))));
						}
					} else {
						pickupMarker.setPosition(screenLatLng);
						pickupMarker.setVisible(true);
					}
					hideFakeMarker();
					// No animation runs unless latitude and longitude both differ from the target.
					if (screenLatLng.latitude != fromLatLng.latitude && screenLatLng.longitude != fromLatLng.longitude) {
						markerAnimation2 = new SingleMarkerAnimationICS(2, pickupMarker, new LatLngInterpolator.Linear(),
								ActivityAddressSelectionMap.this);
						markerAnimation2.setClient(ActivityAddressSelectionMap.this);
						markerAnimation2.animateMarker(fromLatLng, null, 350L);
					}
					// Skips the plain placement and camera move below once the marker has been
					// placed from the screen point.
					return;
				} catch (Exception e) {
					if (BuildConfig.debug) {
						e.printStackTrace();
					}
				}
			}

			if (pickupMarker == null) {
				if (googleMap != null) {
					pickupMarker = googleMap.addMarker(new MarkerOptions().position(fromLatLng)
							.icon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(R.drawable.pin_home))));
				}
			} else {
				pickupMarker.setPosition(fromLatLng);
				pickupMarker.setVisible(true);
			}
			hideFakeMarker();
			animateNextCamera = true;
			animateCameraToLocation(fromLocation, false);
		}
	}
	private View topBarView;

	/**
	 * -1 means no screen point has been stored.
	 */
	private int markerScreenX = -1;
	private int markerScreenY = -1;
	private boolean animatePickupFromScreenPoint = false;
	private String cancelReasonText = null;
}
