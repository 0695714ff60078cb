package lt.velsanix.android.ui.activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.tyczj.mapnavigator.Directions;
import com.tyczj.mapnavigator.Navigator;
import java.util.Timer;
import java.util.TimerTask;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.CreateOrderTask;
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
import lt.velsanix.android.ui.fragments.LocationSelectorFragment;
import lt.velsanix.android.ui.fragments.NavigationDrawerFragment;
import lt.velsanix.android.ui.fragments.RideDetailsFragment;
import lt.velsanix.android.ui.widget.CallingProgressView;
import lt.velsanix.android.ui.widget.appversioncheck.IViewAppVersionCheck;
import lt.velsanix.android.ui.widget.custom.CustomEditText;
import lt.velsanix.android.ui.widget.viewridefinishedfeedback.IViewRideFinishedFeedback;
import lt.velsanix.android.util.Utils;
import lt.velsanix.android.util.geo.Geo;
import lt.velsanix.android.util.markeranimation.SingleMarkerAnimation;

/**
 * Main activity with a map.
 */

public class ActivityAddressSelectionMap extends EActivity implements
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
        IRefreshLocationTaskClient, IConfirmSelectedLocationTaskClient,
        SingleMarkerAnimation.SingleMarkerAnimationClient,
        IMapSettledTaskClient, RideDetailsFragment.IRideDetailsFragmentClient, DispatchChangeDialog.DispatchChangeDialogClient,
        Navigator.OnPathSetListener, ICreateOrderTaskClient, IOrderUpdateTaskClient,
        CallingProgressView.CallingProgressViewClient, PostFeedbackDialog.PostFeedbackDialogClient, ICancelOrderTaskClient, CancelOrderDialog.CancelOrderDialogClient,
        SendMsgDialog.SendMsgDialogClient, IViewRideFinishedFeedback, IViewAppVersionCheck, IEstimateRideTaskClient {


    // region member class
    private class DurationTimerTask extends TimerTask {
        @Override
        public void run() {
            // The Timer runs on its own thread, so each tick is only posted to
            // durationTimerHandler as empty message 0.
            ActivityAddressSelectionMap.this.durationTimerHandler.sendEmptyMessage(0);
        }
    }

    private static boolean appVisible;

    private static boolean initialized;
    private TextView buttonOrderNow;
    private TextView addressTitleText;
    private TextView labelTitleText;
    private View overlayView;
    private FrameLayout containerLocationSelector2;
    private FrameLayout mapContainer;
    private GoogleMap mGoogleMap;
    private ImageView callingAdvIcon;
    private TextView labelCallingAd;
    private LinearLayout callingBigMessageLayout;
    private boolean destinationFieldActive;
    private LinearLayout addressContainer;
    private ImageView backButtonIcon2;
    private LinearLayout carPanel;
    private RelativeLayout mapOverlayLayout2;
    private LinearLayout panelGPSEnabled;
    private TextView hintText2;
    private LinearLayout gpsDivider;
    private TextView rideStatusTextView;
    private TextView drawerTitleText;
    private LinearLayout playServicesErrorPanel;
    private DrawerLayout mDrawerLayout;
    private LinearLayout actionBarLayout;
    private View drawerView;
    private RelativeLayout leftButtonLayout;
    private CustomEditText fromAddressEdit;
    private CustomEditText destinationEditText;
    private TextView labelAddress;
    private TextView labelDestinationHint;
    private Long orderId = null;

    private float mapZoom = 0;
    /**
     * -1 means no state has been applied yet. switchState2 treats -1 as state 1.
     */
    private int currentState = -1;
    private boolean districtChanged = false;
    private boolean autoCameraEnabled = true;
    private boolean locationProvidersEnabled = true;
    private boolean isLocationFollowing = false;
    private EDistrict currentDistrict = null;
    private int districtId = 0;
    private String orderId2 = null;
    private Location lastLocation = null;
    private Geo.GeoLocation fromLocation = null;
    private Geo.GeoLocation currentLocation = null;
    private Geo.GeoLocation toLocation = null;
    private Directions directions = null;
    /**
     * The handler is created with the activity, so it is bound to the looper of the thread that
     * constructs the activity.
     */
    private final Handler handler = new Handler();
    private UpdateAddressFromLocationTask updateAddressTask = null;
    private CreateOrderTask createOrderTask = null;
    private String paymentMethodId = null;
    private String paymentMethodType = null;
    private String orderNotes = null;
    private long createdAt = 0;
    private boolean isExpressOrder = false;
    // auto location refreshing for address fields
    private boolean allowAutoLocation = true;
    private boolean isRefreshPending = false;
    private Timer durationTimer = null;
    private int activityResult = -1;
    private ReEstimationRunnable reEstimationRunnable = new ReEstimationRunnable();
    private boolean isEstimating = false;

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
    private void checkEstimatePriceTtl2() {
        int eTtl = getVelsaNix().getPreferences().getInt("PREFS_ETTL", 180);
        long latestEstimation = getVelsaNix().getPreferences().getLong(
                "PREFS_LAST_ESTIMATION_GOT", 0);
        long ttl = System.currentTimeMillis() - latestEstimation;
        // PREFS_ETTL is in seconds and the stored time is in milliseconds, so it is scaled by
        // 1000L. The long literal keeps a large preference value from overflowing int. With no
        // stored estimation the default 0 makes the elapsed time huge, so an estimate runs at
        // once.
        if (ttl >= eTtl * 1000L) {
            logDebug("checkEstimatePriceTtl() estimation TTL passed, calling");
            estimateRide2(false, true);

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
            showPostFeedbackDialog();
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
    private void startDurationTimer2() {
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
                // updateAddressFromLocation2 then returns early and does not overwrite it from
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
            // With no "extra_state" the state is 1, the same state switchState2 uses in place of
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
    private void switchState2(int state, boolean force) {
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
                    hideLocationSelectorStateIfNeeded2();
                    stateShown = hideRideDetailsState(true);
                    hideCallingState();

                    invalidateActionBar2();
                    refreshOrderInfo(null);

                    expandViews2();
                    isLocationFollowing = false;
                    applyLocationFollowing();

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
                    showLocationInputFieldsHideTextFields2(true);
                    invalidateMapPadding2(0);
                    confirmSelectedLocations2();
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
                    hideCallingState();
                    if (carPanel.getVisibility() == View.VISIBLE) {
                        if (!stateShown) {
                            backButtonIcon2.setVisibility(View.VISIBLE);
                            hintText2.setVisibility(View.VISIBLE);
                            addressContainer.setVisibility(View.VISIBLE);
                        }
                        carPanel.setVisibility(View.GONE);
                    }

                    invalidateActionBar2();
                    refreshOrderInfo(null);

                    expandViews2();
                    isLocationFollowing = true;
                    applyLocationFollowing();

                    // fragment //
                    LocationSelectorFragment locationFragment = new LocationSelectorFragment();
                    locationFragment.setDistrictId(districtId);

                    locationFragment.setDestinationField(destinationFieldActive);
                    locationFragment.setQuery((destinationFieldActive ? destinationEditText : fromAddressEdit).getText().toString().trim());
                    locationFragment.setFromAddress(fromAddressEdit.getText().toString().trim());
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
                            .m()
                            .q(R.id.fl_a_asm_location_selector,
                                    locationFragment,
                                    "LocationSelectorF").i();
                    containerLocationSelector2.setVisibility(View.VISIBLE);
                    onLocationSelectorShown();
                    break;
                case 3:
                    hideLocationSelectorStateIfNeeded2();
                    hideCallingState();
                    if (carPanel.getVisibility() == View.VISIBLE) {
                        carPanel.setVisibility(View.GONE);
                    }

                    invalidateActionBar2();
                    refreshOrderInfo(null);

                    expandViews2();
                    isLocationFollowing = true;
                    applyLocationFollowing();

                    showLocationInputFieldsHideTextFields2(true);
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
                            .m()
                            .r(R.anim.slide_in_from_bottom, 0, 0, R.anim.slide_out_to_bottom)
                            .b(R.id.fl_a_asm_ride_details, minifragment, "RideDetailsFragment")
                            .f(null)
                            .i();
                    break;
                case 4:
                    hideLocationSelectorStateIfNeeded2();
                    hideRideDetailsState(true);
                    if (carPanel.getVisibility() == View.VISIBLE) {
                        carPanel.setVisibility(View.GONE);
                    }

                    invalidateActionBar2();
                    refreshOrderInfo(null);

                    expandViews2();
                    isLocationFollowing = true;
                    applyLocationFollowing();

                    showLocationInputFieldsHideTextFields2(false);
                    if (backButtonIcon2.getVisibility() != View.GONE) {
                        backButtonIcon2.setVisibility(View.GONE);
                        hintText2.setVisibility(View.GONE);
                        addressContainer.setVisibility(View.GONE);
                    }

                    showCallingState2();
                    updateOrderMessageViews();
                    invalidateHint();
                    break;
                case 5:
                    if (carPanel.getVisibility() == View.VISIBLE) {
                        carPanel.setVisibility(View.GONE);
                    }
                    hideLocationSelectorStateIfNeeded2();
                    hideRideDetailsState(false);
                    hideCallingState();

                    invalidateActionBar2();
                    refreshOrderInfo(null);

                    expandViews2();
                    isLocationFollowing = false;
                    applyLocationFollowing();

                    showLocationInputFieldsHideTextFields2(false);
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
        updateBackButton();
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
        if (!mDrawerLayout.A(drawerView)) {
            leftButtonLayout.setSelected(true);
            mDrawerLayout.G(drawerView);
        } else {
            leftButtonLayout.setSelected(false);
            mDrawerLayout.d(drawerView);
        }
    }

    /*
     * Change layout when app has no internet connection.
     */
    private void checkIfNetworkIsAvailable2() {
        // The action bar layout is shown while offline and hidden when online. It is changed only
        // when its visibility differs, so repeated calls do not invalidate the action bar again.
        if (Utils.isNetworkAvailable(this)) {
            logDebug("checkIfNetworkIsAvailable() network connected");
            if (actionBarLayout.getVisibility() == View.VISIBLE) {
                actionBarLayout.setVisibility(View.GONE);
                invalidateActionBar2();
            }
        } else {
            logDebug("checkIfNetworkIsAvailable() network disconnected");
            if (actionBarLayout.getVisibility() != View.VISIBLE) {
                // The keyboard is hidden before the offline bar appears.
                hideKeyboard();
                actionBarLayout.setVisibility(View.VISIBLE);
                invalidateActionBar2();
            }
        }
    }

    private void toggleMapType() {
        logDebug("onButtonMapTypeClicked()");
        // Before the map is ready, or without the hint view, a connection error toast is shown.
        if (hintText2 != null && mGoogleMap != null) {
            // The hint text serves as the map-type state. When it reads the satellite hint the map
            // becomes hybrid. Any other text switches to normal and sets the hint back to
            // satellite.
            if (hintText2.getText()
                    .toString()
                    .equals(getString(R.string.hint_map_type_satellite))) {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                hintText2.setText(getString(R.string.hint_map_type_hybrid));
            } else {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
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
    private void updateAddressFromLocation2(Location lastLocation) {
        logDebug("updateAddressFromLocation() mUpdateFromAddress="
                + allowAutoLocation + "; mDistrictId=" + districtId);
        if (!allowAutoLocation) {
            logDebug("updateAddressFromLocation() returning, update not needed");
            return;
        }

        // With no district yet, a location refresh runs instead of an address lookup.
        if (districtId <= 0) {
            logDebug("updateAddressFromLocation() mDistrictId<=0, refreshing location");

            refreshLocation2(lastLocation, true);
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
            drawerTitleText.setText(getString(R.string.label_district,
                    currentDistrict.getName()));
            drawerTitleText.setVisibility(View.VISIBLE);
        } else {
            drawerTitleText.setVisibility(View.GONE);
        }
    }

    private void onMessageButtonClicked() {
        logDebug("onButtonMsgClicked()");
        try {
            showSendMessageDialog();
        } catch (Exception ex) {

        }
    }
}
