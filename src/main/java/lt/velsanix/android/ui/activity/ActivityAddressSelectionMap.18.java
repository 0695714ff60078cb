package lt.velsanix.android.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tyczj.mapnavigator.Directions;
import com.tyczj.mapnavigator.Navigator;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.api.ApiResponse;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.CancelOrderTask;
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
import lt.velsanix.android.ui.widget.custom.CustomEditText;
import lt.velsanix.android.ui.widget.datetimepicker.SlideDateTimePicker;
import lt.velsanix.android.ui.widget.touchablemap.TouchableMapFragment;
import lt.velsanix.android.ui.widget.touchablemap.TouchableMapStateListener;
import lt.velsanix.android.ui.widget.viewridefinishedfeedback.IViewRideFinishedFeedback;
import lt.velsanix.android.util.DisplayUtils;
import lt.velsanix.android.util.Utils;
import lt.velsanix.android.util.geo.Geo;
import lt.velsanix.android.util.markeranimation.SingleMarkerAnimation;

/**
 * Map screen for picking addresses, placing an order and following it. Behaviour switches on
 * currentState: states 1 and 5 react to map drags, and state 4 shows the calling or cancel
 * progress.
 */
public class ActivityAddressSelectionMap extends EActivity implements View.OnClickListener, TextView.OnEditorActionListener,
		OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener,
		GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener,
		NavigationDrawerFragment.NavigationDrawerListener, DrawerLayout.DrawerListener, View.OnFocusChangeListener,
		CustomEditText.CustomEditTextListener, IUpdateAddressFromLocationTaskClient, IRefreshLocationTaskClient,
		IConfirmSelectedLocationTaskClient, SingleMarkerAnimation.SingleMarkerAnimationClient, IMapSettledTaskClient,
		RideDetailsFragment.IRideDetailsFragmentClient, DispatchChangeDialog.DispatchChangeDialogClient, Navigator.OnPathSetListener,
		ICreateOrderTaskClient, IOrderUpdateTaskClient, CallingProgressView.CallingProgressViewClient,
		PostFeedbackDialog.PostFeedbackDialogClient, ICancelOrderTaskClient, CancelOrderDialog.CancelOrderDialogClient,
		SendMsgDialog.SendMsgDialogClient, IViewRideFinishedFeedback, IViewAppVersionCheck, IEstimateRideTaskClient {

	/** When set, the price is re-estimated on the next resume */
	private static boolean appVisible;
	/** When set, the price is recalculated on the next resume */
	private static boolean initialized;

	private TextView buttonOrderNow;
	private TextView statusText;
	private TextView addressTitleText;
	private ImageView markerIcon;
	private View overlayView;
	private View overlayView2;
	private FrameLayout mapContainer;

	// This is the root resource layout of this activity
	private View rootView;

	private LinearLayout callingContainer;

	/**
	 * Object to hold the map fragment that is used to construct the map object
	 */
	private TouchableMapFragment mapFragment;

	/**
	 * The GoogleMap object
	 */
	private GoogleMap googleMap;

	private CallingProgressView callingProgressView;
	private LinearLayout cancelLayout;
	private TextView cancelStatusText;

	private SingleMarkerAnimation markerAnimation;

	private CallingProgressView callingProgress;

	private boolean changedByClick;

	private View bottomPanel;
	private LinearLayout confirmLayout;
	private LinearLayout addressContainer;
	private ImageView backButtonIcon2;
	private RelativeLayout mapOverlayLayout2;
	private ImageView centerMarkerImage;
	private TextView hintText;
	private RelativeLayout fakeMarkerLayout;
	private RelativeLayout mapLayout;
	private LinearLayout addressListPanel;
	private DrawerLayout drawerLayout;

	private SlideDateTimePicker dateTimePicker;

	private float mapZoom = 0.0f;

	/**
	 * Current state, which determines various UI elements are drawn
	 */
	private int currentState = -1;

	/**
	 * Despite their names, these hold the x and y screen pixels of the point under the centre
	 * marker. They are -1 until the first layout pass sets them.
	 */
	private int lastCameraState = -1;
	private int pendingCameraState = -1;

	private Marker pickupMarker = null;
	private Marker destinationMarker = null;

	/**
	 * Set when the map is touched in state 1 or 5, and cleared once a MapSettledTask is started
	 * for that drag.
	 */
	private boolean districtChanged = false;
	private boolean autoCameraEnabled = true;
	private boolean autoCameraAllowed = true;
	private boolean isRouteDrawn = false;

	// Last time user touched the map
	private long lastMapTouchTime = 0L;

	private EOrder currentOrder = null;
	private EDistrict currentDistrict = null;

	private int districtId = 0;
	private String orderId2 = null;
	private Location lastLocation = null;
	private Geo.GeoLocation fromLocation = null;
	private Geo.GeoLocation currentLocation = null;

	/**
	 * Direction object used to draw path between two points
	 */
	private Directions directions = null;
	/**
	 * {@link android.os.Handler} object used to run delayed tasks on main UI thread
	 */
	private final Handler handler = new Handler();
	private OrderUpdateRunnable orderUpdateRunnable = null;
	private OrderUpdateTask orderUpdateTask = null;

	/**
	 * Background task thats determines address by clicked LatLng
	 */
	private UpdateAddressFromLocationTask updateAddressTask = null;
	private boolean allowAutoLocation = true;
	private DispatchChangeDialog dispatchChangeDialog = null;

	private int activityResult = -1;

	private ReEstimationRunnable reEstimationRunnable = new ReEstimationRunnable();

	private boolean isFirstLaunch = true;
	private boolean isEstimating = false;
	private CancelOrderTask cancelOrderTask = null;
	/** Map settled task */
	private MapSettledTask mapSettledTask = null;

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
				// Point under the centre marker, offset by the top map padding
				lastCameraState = mapLayout.getWidth() / 2;
				// Example: a 1080x1600 px layout at density 3 gives 124dp = 372 px and the point
				// (540, 1172).
				pendingCameraState = mapLayout.getHeight() / 2 + DisplayUtils.getInstance(ActivityAddressSelectionMap.this.getApplicationContext()).dpToPx(124);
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
						collapseViews2();
					}
				}

				if (currentState == 1) {
					// With both real markers shown, the drag returns here and leaves any running
					// address lookup alone.
					if (pickupMarker == null || !pickupMarker.isVisible() || destinationMarker == null || !destinationMarker.isVisible()) {
						showFakeMarker2();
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
					markerAnimation.setClient2(currentOrder != null && currentOrder.getStatus().ordinal() == EOrder.OrderStatus.Carrying.ordinal() ? ActivityAddressSelectionMap.this : null);
				}

				// After a drawn route settles, auto camera and the marker animation resume.
				if (isRouteDrawn) {
					isRouteDrawn = false;
					autoCameraEnabled = true;
					if (markerAnimation != null) {
						markerAnimation.setIsAnimationPaused2(false);
					}
				}

				if (currentState == 1 || currentState == 5) {
					expandViews2();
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
					markerAnimation.setClient2(null);
				}

				if (currentState == 1 || currentState == 5) {
					logDebug("onMapTouched() MAP");

					districtChanged = true;

					if (currentState == 1) {
						if (pickupMarker == null || !pickupMarker.isVisible() || destinationMarker == null || !destinationMarker.isVisible()) {
							showFakeMarker2();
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

		restoreValues2();

		refreshViews();
	}

	@Override
	public void onPathSetListener(Directions directions) {
		Utils.logLong("AASelectionMap", "onPathSetListener() directions=" + (directions != null ? directions.toString() : "null"));

		this.directions = directions;

		try {
			// The stored route is removed first, so a null or empty response leaves no stale route
			// behind.
			getVelsaNix().getStorage().remove("current");

			if (directions != null && directions.getFullDirectionsResponse() != null && directions.getFullDirectionsResponse().length() > 0) {
				getVelsaNix().getStorage().put("current", directions.getFullDirectionsResponse());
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
		checkActivityResult2();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// If request is cancelled, the result arrays are empty.
		if (requestCode == 10001 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			onButtonActionBarMyLocationClicked2();
		}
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
		checkIfNetworkIsAvailable2();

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

		checkGooglePlayServices();

		updateDistrictLabel();

		// The current district, possibly null, is applied again on every resume.
		onDistrictSelected(currentDistrict);

		checkAppVersion2();

		// An estimate pending from earlier is replaced by one fresh order update.
		if (isEstimating) {
			isEstimating = false;
			try {
				if (orderUpdateTask != null) {
					orderUpdateTask.cancel(true);
				}
				orderUpdateTask = new OrderUpdateTask(this, getApplicationContext(), currentOrder, getVelsaNix().getSession(), districtId);
				orderUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (Exception ignored) {
			}
		}

		refreshViews();

		checkEstimatePriceTtl2();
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
	public void onCancelOrderResponse(ApiResponse response) {
		// UI feedback is skipped while finishing, but the cancel flag below is still stored on
		// success.
		if (!isFinishing()) {
			try {
				invalidateBottomButtons2(false);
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
				getVelsaNix().getPreferences().edit().putBoolean("PREFS_ORDER_CANCELED_BY_USER", true).apply();
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	public void onCurrentLocationUpdated(Location location, Address coarseAddress, String maybeLocationName) {
		logDebug("onUpdateCurrentLocation() UAFLT location=" + (location != null ? location.toString() : "null") + "; accurateAddress=" + coarseAddress + "; address=" + maybeLocationName);

		try {
			LocationSelectorFragment locationSelectorFragment = (LocationSelectorFragment) getSupportFragmentManager().findFragmentByTag("LocationSelectorF");
			if (locationSelectorFragment != null) {
				locationSelectorFragment.setCurrentLocation(location);
			}
		} catch (Exception e) {
			if (BuildConfig.crashlyticsEnabled) {
				FirebaseCrashlytics.getInstance().log("ASM onUpdateCurrentLocation() unable to cast fragment");
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}

		// From here on, onResume no longer registers the location receiver.
		allowAutoLocation = false;

		if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
			fromLocation = new Geo.GeoLocation(location.getLatitude(), location.getLongitude(), maybeLocationName);
		} else {
			fromLocation = new Geo.GeoLocation(coarseAddress.getLatitude(), coarseAddress.getLongitude(), maybeLocationName);
		}

		fromLocation.isMyLocation = true;

		currentLocation = new Geo.GeoLocation(coarseAddress.getLatitude(), coarseAddress.getLongitude(), maybeLocationName);

		estimateRide2(false, false);
	}

	public void showChangeTimeDialog2() {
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
	public void onRefreshNeeded() {
		// This callback may arrive off the main thread; handleAuth runs on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handleAuth(false);
			}
		});
	}
}
