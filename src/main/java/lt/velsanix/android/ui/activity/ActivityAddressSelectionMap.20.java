package lt.velsanix.android.ui.activity;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tyczj.mapnavigator.Directions;
import com.tyczj.mapnavigator.Navigator;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Calendar;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.ui.activity.addressselectionmap.DriversOnMapUtils;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.ICancelOrderTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IConfirmSelectedLocationTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.ICreateOrderTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IEstimateRideTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IMapSettledTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IOrderUpdateTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IRefreshLocationTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IUpdateAddressFromLocationTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.OrderUpdateTask;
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
import lt.velsanix.android.util.geo.Geo;
import lt.velsanix.android.util.markeranimation.LatLngInterpolator;
import lt.velsanix.android.util.markeranimation.SingleMarkerAnimation;
import lt.velsanix.android.util.markeranimation.SingleMarkerAnimationICS;

public class ActivityAddressSelectionMap extends EActivity implements View.OnClickListener, TextView.OnEditorActionListener,
		OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener,
		GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener,
		NavigationDrawerFragment.NavigationDrawerListener, View.OnFocusChangeListener, CustomEditText.CustomEditTextListener, IUpdateAddressFromLocationTaskClient,
		IRefreshLocationTaskClient, IConfirmSelectedLocationTaskClient, SingleMarkerAnimation.SingleMarkerAnimationClient, IMapSettledTaskClient,
		RideDetailsFragment.IRideDetailsFragmentClient, DispatchChangeDialog.DispatchChangeDialogClient, Navigator.OnPathSetListener, ICreateOrderTaskClient,
		IOrderUpdateTaskClient, CallingProgressView.CallingProgressViewClient, PostFeedbackDialog.PostFeedbackDialogClient, ICancelOrderTaskClient,
		CancelOrderDialog.CancelOrderDialogClient, SendMsgDialog.SendMsgDialogClient, IViewRideFinishedFeedback, IViewAppVersionCheck, IEstimateRideTaskClient,
		DrawerLayout.DrawerListener {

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
								selectorF.updateSearch(isDestination, text, isDestination && text.trim().length() == 0);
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
			if (currentOrder != null && currentOrder.getOrderStatus() != null && currentOrder.getOrderStatus().ordinal() == EOrder.OrderStatus.Arriving.ordinal()) {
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
							logDebug("OrderUpdateRunnable run() currentOrderStatus=" + (currentOrder != null ? currentOrder.getOrderStatus().toString() : "null") + "; dateToArrive="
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
						orderUpdateTask = new OrderUpdateTask(ActivityAddressSelectionMap.this, getApplicationContext(), currentOrder, getVelsaNix().getSession(), districtId);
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
				countryShortName = currentDistrict.getCountry().getShortName();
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
			onPickupMarkerUpdated();
			if (destinationMarker == null) {
				if (googleMap != null) {
					destinationMarker = googleMap.addMarker(new MarkerOptions().position(toLatLng)
							.icon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(R.drawable.pin_destination))));
				}
			} else {
				destinationMarker.setPosition(toLatLng);
				destinationMarker.setVisible(true);
			}
			zoomMapToLatLngBounds2(latLngBounds, false, true);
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
			animateCameraToLocation2(toLocation, false);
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
					LatLng screenLatLng = googleMap.getProjection().fromScreenLocation(new Point(markerScreenX, markerScreenY));
					if (pickupMarker == null) {
						if (googleMap != null) {
							pickupMarker = googleMap.addMarker(new MarkerOptions().position(screenLatLng)
									.icon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(R.drawable.pin_home))));
						}
					} else {
						pickupMarker.setPosition(screenLatLng);
						pickupMarker.setVisible(true);
					}
					onPickupMarkerUpdated();
					// No animation runs unless latitude and longitude both differ from the target.
					if (screenLatLng.latitude != fromLatLng.latitude && screenLatLng.longitude != fromLatLng.longitude) {
						markerAnimation2 = new SingleMarkerAnimationICS(2, pickupMarker, new LatLngInterpolator.Linear(),
								ActivityAddressSelectionMap.this);
						markerAnimation2.setAnimationClient(ActivityAddressSelectionMap.this);
						markerAnimation2.animateTo(fromLatLng, null, 350L);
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
			onPickupMarkerUpdated();
			animateNextCamera = true;
			animateCameraToLocation2(fromLocation, false);
		}
	}

	private class ToggleActionBarLoadingRunnable implements Runnable {

		private final boolean loading;

		ToggleActionBarLoadingRunnable(boolean loading) {
			this.loading = loading;
		}

		@Override
		public void run() {
			// true shows the address selection; false only hides the action bar loading.
			if (loading) {
				showAddressSelection();
			} else {
				hideActionBarLoading();
			}
		}
	}

	private TextView statusText;
	private View overlayView;
	private View topBarView;
	private GoogleMap googleMap;
	private SingleMarkerAnimation markerAnimation2;
	private boolean changedByClick;
	private boolean destinationFieldActive;
	private TextView cityText;
	private View overlayView2;
	private LinearLayout addressContainer;
	private ImageView backButtonIcon2;
	private LinearLayout carPanel;
	private RelativeLayout addressLayout2;
	private TextView hintText;
	private LinearLayout actionBarLayout;
	private RelativeLayout arrivingContainer;
	private RelativeLayout actionBarLoadingLayout;
	private RelativeLayout mapOverlayLayout2;
	private ImageView actionBarLogoIcon;
	private TextView actionBarTitleText;
	private TextView arrivingTextView;
	private float mapZoom = 0.0F;
	/**
	 * -1 until a state is set; the text handler acts only in state 2.
	 */
	private int currentState = -1;
	/**
	 * -1 means no screen point has been stored.
	 */
	private int markerScreenX = -1;
	private int markerScreenY = -1;
	private Navigator navigator = null;
	private Marker pickupMarker = null;
	private Marker destinationMarker = null;
	private boolean animateNextCamera = false;
	private boolean animatePickupFromScreenPoint = false;
	private boolean isLocationFollowing = false;
	private EOrder currentOrder = null;
	private EDistrict currentDistrict = null;
	private int districtId = 0;
	private Geo.GeoLocation fromLocation = null;
	private Geo.GeoLocation toLocation = null;
	private Directions directions = null;
	private String cancelReasonText = null;
	/**
	 * Epoch seconds; compared with the current time by the order update polling.
	 */
	private long estimateStartTime = 0L;
	private Double driverLatitude = null;
	private Double driverLongitude = null;
	/**
	 * Created while the activity is constructed, so it posts to that thread's looper.
	 */
	private final Handler handler = new Handler();
	private OrderUpdateTask orderUpdateTask = null;
	private DriversOnMapUtils driversOnMapUtils = new DriversOnMapUtils();
}
