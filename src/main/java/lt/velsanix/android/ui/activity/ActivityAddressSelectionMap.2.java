package lt.velsanix.android.ui.activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.tyczj.mapnavigator.Navigator;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.EOrder;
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

public class ActivityAddressSelectionMap extends EActivity implements View.OnClickListener, TextView.OnEditorActionListener, OnMapReadyCallback,
		GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener,
		GoogleMap.OnCameraIdleListener, NavigationDrawerFragment.NavigationDrawerListener, DrawerLayout.DrawerListener, View.OnFocusChangeListener,
		CustomEditText.CustomEditTextListener, IUpdateAddressFromLocationTaskClient, IRefreshLocationTaskClient, IConfirmSelectedLocationTaskClient,
		SingleMarkerAnimation.SingleMarkerAnimationClient, IMapSettledTaskClient, RideDetailsFragment.IRideDetailsFragmentClient, DispatchChangeDialog.DispatchChangeDialogClient,
		Navigator.OnPathSetListener, ICreateOrderTaskClient, IOrderUpdateTaskClient, CallingProgressView.CallingProgressViewClient, PostFeedbackDialog.PostFeedbackDialogClient,
		ICancelOrderTaskClient, CancelOrderDialog.CancelOrderDialogClient, SendMsgDialog.SendMsgDialogClient, IViewRideFinishedFeedback, IViewAppVersionCheck, IEstimateRideTaskClient {
	private static boolean activityVisible;
	private LinearLayout commentLayout;
	private LinearLayout carTypeLayout;
	private LinearLayout carLayout;
	private TextView hintText;
	private LinearLayout detailsContainerLayout;
	private RelativeLayout rideDetailsLayout;
	private LinearLayout addressLayout;
	private TextView carMarkText;
	private LinearLayout addressContainer;
	private TextView carModelText;
	private LinearLayout actionLayout;
	private TextView carColorText;
	private RelativeLayout fakeMarkerLayout;
	private View dividerView;
	private View dimView;
	private ScrollView detailsScrollView;
	private TextView carRegIdText;
	private TextView durationText;
	private LinearLayout cancelLayout;
	private Animation fadeInAnimation;
	private TextView driverNameText;
	private TextView bottomHintText;
	private TextView arrivingText;
	private CallingProgressView orderCallingProgressView;
	private RelativeLayout callingLayout;
	private LinearLayout arrivingBlock;
	private LinearLayout extrasPanel;
	private ImageView callDriverIcon;
	private CallingProgressView driverCallingProgressView;
	private LinearLayout addressPanelLayout;
	private TextView commentText;
	private TextView addressHintText;
	private TextView priceText;
	private View separatorView;
	private LinearLayout bottomSheetLayout;
	private RelativeLayout ridingLayout;
	private ImageView markerIcon;
	private TextView cityText;
	private RelativeLayout mapOverlayLayout;
	/**
	 * Navigation drawer control
	 */
	private DrawerLayout drawerLayout;
	private RelativeLayout feedbackLayout;
	private RelativeLayout actionBarLoadingLayout;
	/**
	 * From address field in address selection screen
	 */
	private CustomEditText fromAddressEdit;
	private RelativeLayout pickupMarkerPlaceholder;
	private TextView addressLabel;
	private TextView distanceText;
	/** Progress bar to show user that something is being done */
	private ProgressBar loadingProgress;

	private Long orderId = null;
	private float mapZoom = 0.0F;

	/**
	 * Reference to activity current layout state
	 */
	private int currentState = -1;

	/**
	 * Marker for pickup location on the map at the address selection screen
	 */
	private Marker pickupMarker = null;

	/**
	 * Boolean to store information if map camera should be controlled automatically
	 */
	private boolean autoCameraEnabled = true;
	private boolean autoCameraAllowed = true;

	/**
	 * Boolean to store information, if map is on location following state
	 */
	private boolean isLocationFollowing = false;

	/**
	 * Reference to currently created order, if any
	 */
	private EOrder currentOrder = null;

	/**
	 * Reference to current districtId
	 */
	private int districtId = 0;

	private Geo.GeoLocation currentLocation = null;

	/** Time in seconds of the last accepted order status update */
	private long estimateStartTime = 0L;
	private long driverLocationTime = 0L;
	private Double driverLatitude = null;
	private Double driverLongitude = null;
	private Integer driverDirection = null;

	private OrderUpdateTask orderUpdateTask = null;
	private ArrivingCountDownTimer arrivingTimer = null;
	private int callingState = -1;
	private boolean isFirstLaunch = true;
	private boolean isEstimating = false;
	private MapSettledTask mapSettledTask = null;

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
			if ((currentOrder != null) && (currentOrder.getOrderId() != null) && currentOrder.getOrderId().equals(OrderId)) {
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
												getVelsaNix().getDbHelper().updateOrder(order.getOrderId(), values);
											}
										} catch (Exception ie) {
										}
										onOrderUpdateTaskPostExecute2(status, order, drivercallid_sms, ordernotification);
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
									handleOrderStatus(status, currentOrder, paramdrivercallid_sms, paramordernotification);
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
								getVelsaNix().getOrderApi(), districtId);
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
									updateDriverMarker2(autoCameraEnabled && autoCameraAllowed);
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
					checkIfNetworkIsAvailable2();
				}
			}
		}
	};

	/**
	 * Returns false only when the user is blocked from continuing. Outside state 1 it always
	 * returns true without reading the settings.
	 */
	private boolean checkAppVersion2() {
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
	private void onButtonConfirmClicked2(boolean checkAppVersion) {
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
			if (isModified && (!checkAppVersion || checkAppVersion2())) {
				try {
					// Analytics is best effort, and any failure here never blocks the state
					// change. Reporting is on unless the preference was set to false.
					boolean canReport = getVelsaNix().getPreferences().getBoolean("PREFS_SELECTED_ADDRESS_FROM_MAP_WITHOUT_SUGGESTIONS", true);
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
				switchState2(3, true);
			}
		}
	}
}
