package lt.velsanix.android.ui.activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.tyczj.mapnavigator.Directions;
import com.tyczj.mapnavigator.Navigator;
import java.util.Timer;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.ui.activity.addressselectionmap.ASMConfiguration;
import lt.velsanix.android.ui.activity.addressselectionmap.DriversOnMapUtils;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.EstimateRideTask;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.ICancelOrderTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IConfirmSelectedLocationTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.ICreateOrderTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IEstimateRideTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IMapSettledTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IOrderUpdateTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IRefreshLocationTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IUpdateAddressFromLocationTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.UpdateAddressFromLocationTask;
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
import lt.velsanix.android.util.Utils;
import lt.velsanix.android.util.geo.Geo;
import lt.velsanix.android.util.markeranimation.SingleMarkerAnimation;

public class ActivityAddressSelectionMap extends EActivity implements View.OnClickListener, TextView.OnEditorActionListener, OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener, NavigationDrawerFragment.NavigationDrawerListener, DrawerLayout.DrawerListener, View.OnFocusChangeListener, CustomEditText.CustomEditTextListener, IUpdateAddressFromLocationTaskClient, IRefreshLocationTaskClient, IConfirmSelectedLocationTaskClient, SingleMarkerAnimation.SingleMarkerAnimationClient, IMapSettledTaskClient, RideDetailsFragment.IRideDetailsFragmentClient, DispatchChangeDialog.DispatchChangeDialogClient, Navigator.OnPathSetListener, ICreateOrderTaskClient, IOrderUpdateTaskClient, CallingProgressView.CallingProgressViewClient, PostFeedbackDialog.PostFeedbackDialogClient, ICancelOrderTaskClient, CancelOrderDialog.CancelOrderDialogClient, SendMsgDialog.SendMsgDialogClient, IViewRideFinishedFeedback, IViewAppVersionCheck, IEstimateRideTaskClient {
	
	private static boolean initialized;
	private TextView addressTitleText;
	private TextView addressSubtitleText;
	private View overlayView;
	private View bottomPanel;
	private LinearLayout callingBigLayout;
	private TextView callingBigWillTakeUpToText;
	private GoogleMap googleMap;
	private LinearLayout messageLayout;
	private TextView messageTitleText;
	private TextView messageContentText;
	private LinearLayout callingAdvLayout;
	private TextView callingAdvWillTakeUpToText;
	private SingleMarkerAnimation markerAnimation;
	private ProgressBar callingAdvProgress;
	private SingleMarkerAnimation secondMarkerAnimation;
	private ImageView callingAdvImage;
	private TextView callingAdvImageTitleText;
	private CallingProgressView callingProgress;
	private LinearLayout bigMessageLayout;
	private TextView bigMessageTitleText;
	private TextView bigMessageContentText;
	private ImageView actionBarLogo;
	private RelativeLayout addressLayout;
	private RelativeLayout fakeMarkerLayout;
	private LinearLayout actionBarLayout;
	private RelativeLayout bottomLayout;
	private RelativeLayout fromAddressLayout;
	private ImageView actionBarMenuIcon;
	private ImageView actionBarBackIcon;
	private CustomEditText fromAddressEdit;
	private CustomEditText destinationEdit;
	private TextView fromAddressText;
	private TextView destinationText;
	private ProgressBar fromAddressProgress;
	private Long orderId = null;
	private int currentState = -1;
	private Navigator navigator = null;
	private Marker pickupMarker = null;
	private Marker destinationMarker = null;
	private Marker driverMarker = null;
	private boolean autoCameraEnabled = true;
	private boolean autoCameraAllowed = true;
	private boolean isRouteDrawn = false;
	private boolean animateNextCamera = false;
	private boolean isFirstCameraMove = true;
	private boolean isLocationFollowing = false;
	private EOrder currentOrder = null;
	private EDistrict currentDistrict = null;
	/**
	 * 0 means no district. changeDistrict keeps only ids of 1 or more that exist in EDatabase.
	 */
	private int districtId = 0;
	private Location lastLocation = null;
	private Geo.GeoLocation fromLocation = null;
	private Geo.GeoLocation centerGeoLocation = null;
	private Directions directions = null;
	private String messageTitle = null;
	private String messageText = null;
	private String imageTitle = null;
	private String imageUrl = null;
	private UpdateAddressFromLocationTask updateAddressTask = null;
	private boolean isRefreshPending = false;
	private ArrivingCountDownTimer arrivingTimer = null;
	private Timer durationTimer = null;
	private Picasso picasso = null;
	private DriversOnMapUtils driversOnMapUtils = new DriversOnMapUtils();
	private EstimateRideTask estimateRideTask = null;
	private ReEstimationRunnable reEstimationRunnable = new ReEstimationRunnable();
	private String estimateRequestTag = null;
	private boolean isFirstLaunch = true;
	
	private void invalidateOrderMessage() {
		logDebug("invalidateOrderMessage()");
		// Both the small and big message layouts are kept in sync. Their containers are shown if
		// either the title or the text is non-empty.
		final boolean showDetails = (messageTitle != null && messageTitle.length() > 0) || (messageText != null && messageText.length() > 0);
		if (messageTitle != null && messageTitle.length() > 0) {
			messageTitleText.setVisibility(View.VISIBLE);
			messageTitleText.setText(this.messageTitle);
			bigMessageTitleText.setVisibility(View.VISIBLE);
			bigMessageTitleText.setText(this.messageTitle);
		} else {
			messageTitleText.setVisibility(View.GONE);
			bigMessageTitleText.setVisibility(View.GONE);
		}
		
		if (messageText != null && messageText.length() > 0) {
			messageContentText.setVisibility(View.VISIBLE);
			messageContentText.setText(messageText);
			bigMessageContentText.setVisibility(View.VISIBLE);
			bigMessageContentText.setText(this.messageText);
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
		if (imageUrl != null && imageUrl.length() != 0) {
			callingBigLayout.setVisibility(View.GONE);
			callingAdvLayout.setVisibility(View.VISIBLE);
			
			callingAdvProgress.setVisibility(View.VISIBLE);
			// The image is INVISIBLE rather than GONE, so it still takes layout space and gets a
			// nonzero width and height to size the load.
			callingAdvImage.setVisibility(View.INVISIBLE);
			if (imageTitle != null && imageTitle.length() > 0) {
				callingAdvImageTitleText.setText(this.imageTitle);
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
					picasso.load(imageUrl).i(callingAdvImage.getWidth(), callingAdvImage.getHeight()).a().into(callingAdvImage, new com.squareup.picasso.Callback() {
						@Override
						public void onError(Exception e) {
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
				callingBigWillTakeUpToText.setText(getString(2131755205, Integer.toString(waitMinutes)));
			else
				callingBigWillTakeUpToText.setText("");
		} else {
			if (waitMinutes > 0)
				callingAdvWillTakeUpToText.setText(getString(2131755205, Integer.toString(waitMinutes)));
			else
				callingAdvWillTakeUpToText.setText("");
		}
	}
	
	private void showFakeMarker() {
		// Repeated calls do nothing while the overlay is already shown.
		if (fakeMarkerLayout.getVisibility() == View.VISIBLE)
			return;
		logDebug("showFakeMarker()");
		if (secondMarkerAnimation != null)
			secondMarkerAnimation.setMarker(null);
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
			onFirstCameraPositioned();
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
				// The cached locations are cleared so refreshLocation cannot reuse an old fix.
				// animateNextCamera makes the resulting move animate.
				isRefreshPending = true;
				lastLocation = null;
				fromLocation = null;
				centerGeoLocation = null;
				animateNextCamera = true;
				refreshLocation();
				
				// Without the permission, the toast is skipped but the refresh has already been
				// started.
				if (!hasLocationPermission)
					return;
				Toast.makeText(this, getString(2131755272), Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, getString(2131755124), Toast.LENGTH_LONG).show();
		} else {
			if (markerAnimation != null)
				markerAnimation.setAnimationPaused(true);
			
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
						builder.zoom(ASMConfiguration.getDriverZoom());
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
		Toast.makeText(this, getString(2131755151, driverPhone), Toast.LENGTH_LONG).show();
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
		invalidateDistrictLayout();
		estimateRide(true, true);
	}
}
