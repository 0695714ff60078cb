package lt.velsanix.android.ui.activity;

import android.location.Location;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.tyczj.mapnavigator.Directions;
import com.tyczj.mapnavigator.Navigator;

import java.util.Iterator;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.ui.activity.addressselectionmap.ASMConfiguration;
import lt.velsanix.android.ui.activity.addressselectionmap.DriversOnMapUtils;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.ConfirmSelectedLocationsTask;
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
import lt.velsanix.android.util.markeranimation.LatLngInterpolator;
import lt.velsanix.android.util.markeranimation.SingleMarkerAnimation;
import lt.velsanix.android.util.markeranimation.SingleMarkerAnimationICS;

public class ActivityAddressSelectionMap extends EActivity implements View.OnClickListener,TextView.OnEditorActionListener, 
            OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener,GoogleMap.OnCameraMoveCanceledListener,
            GoogleMap.OnCameraIdleListener,NavigationDrawerFragment.NavigationDrawerListener,DrawerLayout.DrawerListener,View.OnFocusChangeListener, CustomEditText.CustomEditTextListener,
            IUpdateAddressFromLocationTaskClient, IRefreshLocationTaskClient,IConfirmSelectedLocationTaskClient, SingleMarkerAnimation.SingleMarkerAnimationClient,
            IMapSettledTaskClient,RideDetailsFragment.IRideDetailsFragmentClient,DispatchChangeDialog.DispatchChangeDialogClient,
            Navigator.OnPathSetListener,ICreateOrderTaskClient,IOrderUpdateTaskClient,CallingProgressView.CallingProgressViewClient,PostFeedbackDialog.PostFeedbackDialogClient,
            ICancelOrderTaskClient,CancelOrderDialog.CancelOrderDialogClient,SendMsgDialog.SendMsgDialogClient,IViewRideFinishedFeedback,IViewAppVersionCheck,IEstimateRideTaskClient
{
    private LinearLayout orderButtonsExpandedLayout;
    private LinearLayout carTypeLayout;
    private TextView addressTitleText;
    private View overlayView;
    private GoogleMap googleMap;
    private SingleMarkerAnimation markerAnimation;
    private SingleMarkerAnimation secondaryMarkerAnimation;
    private TextView callingBigMessageContentText;
    private LinearLayout addressListPanel;
    private RelativeLayout mapOverlayLayout;
    private LinearLayout addressFieldsPanel;
    private LinearLayout bottomBarLayout;
    private ImageView actionBarBackIcon;
    private CustomEditText fromAddressEdit;
    private CustomEditText destinationEditText;
    private TextView addressLabel;
    private TextView bottomHintText;
    private TextView arrivingTextView;
    private Long orderId = null;
    private float mapZoom = 0.0f;
    private Navigator navigator = null;
    private Marker pickupMarker = null;
    private Marker destinationMarker = null;
    private Marker driverMarker = null;
    private boolean autoZoomEnabled = true;
    private boolean isLocationFollowing = false;
    private EOrder currentOrder = null;
    private EDistrict currentDistrict = null;
    private String orderUid = null;
    private Geo.GeoLocation fromLocation = null;
    private Geo.GeoLocation currentLocation = null;
    private Geo.GeoLocation toLocation = null;
    private Geo.GeoLocation centerGeoLocation = null;
    private Geo.GeoLocation lastGeoLocation = null;
    private Directions directions = null;
    private boolean isOrderConfirmed = false;
    private Integer estimatedDistance = null;
    private String cancelReason = null;
    private Integer carClassId = null;
    private String driverName = null;
    private Integer carId = null;
    private String messageTitle = null;
    private String destinationAddress = null;
    private String driverInfo = null;
    private String driverPhone = null;
    private long estimateStartTime = 0;
    private long driverLocationTime = 0;
    private Double driverLatitude = null;
    private Double driverLongitude = null;
    private Integer driverDirection = null;
    private ConfirmSelectedLocationsTask mConfirmSelectedLocationsTask = null;
    private String paymentMethodId = null;
    private String paymentMethodType = null;
    private String orderNotes = null;
    private long createdAt = 0;
    private boolean isExpressOrder = false;
    private boolean allowAutoLocation = true;
    private boolean isRefreshPending = false;
    private boolean driverSearching = false;
    private boolean estimateRunning = false;
    private ArrivingCountDownTimer arrivingTimer = null;
    private boolean isDurationTimerRunning = false;
    private int markerAnimationCount = 0;
    private DriversOnMapUtils driversOnMapUtils = new DriversOnMapUtils();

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
            this.addressListPanel.setVisibility(View.GONE);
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
        ActivityAddressSelectionMap.this.orderUid = null;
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
        secondaryMarkerAnimation = null;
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
        bottomHintText.setText("");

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
            arrivingTextView.setText(isShowingHours ? getString(2131755286, timeText) : getString(2131755287, timeText));
        } else {
            arrivingTextView.setText(isShowingHours ? getString(2131755284, timeText) : getString(2131755285, timeText));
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

}
