package lt.velsanix.android.ui.activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tyczj.mapnavigator.Navigator;
import java.util.UUID;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.database.DatabaseHandler;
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
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.RefreshLocationTask;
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
import lt.velsanix.android.ui.widget.touchablemap.TouchableMapFragment;
import lt.velsanix.android.ui.widget.viewridefinishedfeedback.IViewRideFinishedFeedback;
import lt.velsanix.android.ui.widget.viewridefinishedfeedback.ViewRideFinishedFeedback;
import lt.velsanix.android.util.DisplayUtils;
import lt.velsanix.android.util.markeranimation.SingleMarkerAnimation;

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
    private float mapZoom = 0;
    private View overlayView;
    private TouchableMapFragment mapFragment;
    private FrameLayout mapContainer;
    private CustomEditText fromAddressEdit;
    private GoogleMap googleMap;
    private TextView addressLabel;
    private RelativeLayout addressLayout;
    private RelativeLayout addressLayout3;
    private TextView addressTitleText;
    private TextView destinationLabel;
    private CustomEditText destinationEditText;
    private TextView buttonOrderNow;
    private LinearLayout detailsContainerLayout;
    private View rideDetailsPanel;
    private LinearLayout addressPanel;
    private TextView statusText;
    private ProgressBar progressBar;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private Animation bounceAnimation;
    private View navigationDrawerView;
    private ProgressBar loadingProgress;
    private FrameLayout containerLocationSelector;
    private ScrollView scrollContainer;
    private ViewRideFinishedFeedback rideFinishedFeedbackView;
    private ViewAppVersionCheck appVersionCheckView;

    /**
     * Starts at -1, which matches no state that hideLoadingLocation tests for.
     */
    private int currentState = -1;
    private EOrder currentOrder = null;
    private String orderId2 = null;  //for persisted orderid

    private RefreshLocationTask refreshLocationTask = null;
    /**
     * Guards refreshLocation2 against overlapping runs.
     */
    private boolean driverSearching = false;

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
                    getVelsaNix().getFirebaseAnalytics().logEvent("Canceled_app_version_ch_dialog", params);
                } else if (skipped) {
                    getVelsaNix().getFirebaseAnalytics().logEvent("Skipped_app_version_ch_dialog", params);
                } else {
                    getVelsaNix().getFirebaseAnalytics().logEvent("Clicked_update_in_app_version_ch_dialog", params);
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
            addressLayout.setVisibility(View.VISIBLE);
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
                getVelsaNix().getFirebaseAnalytics().logEvent("Showed_app_version_ch_dialog", params);
            } catch (Exception e) {
                if (BuildConfig.debug)
                    e.printStackTrace();
            }
        }
    }

    private void hideLocationInputFieldsShowTextFields2(boolean enableTextFieldsOnClicks) {
        logDebug("hideLocationInputFieldsShowTextFields() enableTextFieldsOnClicks=" + enableTextFieldsOnClicks);

        fromAddressEdit.setVisibility(View.GONE);
        addressLabel.setVisibility(View.VISIBLE);
        // Passing null removes the click listener, leaving the labels inert.
        addressLabel.setOnClickListener(enableTextFieldsOnClicks ? this : null);

        destinationEditText.setVisibility(View.GONE);
        destinationLabel.setVisibility(View.VISIBLE);
        destinationLabel.setOnClickListener(enableTextFieldsOnClicks ? this : null);

        addressLayout.setVisibility(View.GONE);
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
                        getVelsaNix().getFirebaseAnalytics().logEvent("Canceled_completed_dialog", params);
                    else
                        getVelsaNix().getFirebaseAnalytics().logEvent("Clicked_ok_in_completed_dialog", params);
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
                    notificationManager.cancel((int) UUID.fromString(currentOrder.getOrderId()).getLeastSignificantBits());
                } catch (Exception e) {
                }

                try {
                    //remove order summary when completed
                    DatabaseHandler db = new DatabaseHandler(this);
                    // The persisted orderId2 wins over the current order's id. If both are
                    // missing, null is passed.
                    db.deleteOrderSummary2(this, orderId2 != null ? orderId2 : currentOrder != null ? currentOrder.getOrderId() : null);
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
                            showRateAppDialog();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
        // This runs even when the activity is finishing or the feedback view is missing, and any
        // failure is ignored.
        try {
            updateViewState();
        } catch (Exception ignored) {
        }
    }

    private void hideLocationSelectorStateIfNeeded2()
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
                    locationSelectorFragment.clear();
                    getSupportFragmentManager().beginTransaction().o(f).i();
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
            notificationManager.cancel((int)UUID.fromString(currentOrder.getOrderId()).getLeastSignificantBits());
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
            db.deleteOrderSummary2(this, orderId2 != null ? orderId2 : currentOrder != null ? currentOrder.getOrderId() : null);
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

                    rideDetailsFragment.dismiss();

                    getSupportFragmentManager().X0();
                }
            } catch (Exception e) {
                if (BuildConfig.debug)
                    e.printStackTrace();
            }
            // The selection reset and the zero bottom padding run whenever rebind is true, even if
            // no details fragment was found.
            if (rebind) {
                onSelectionIndexChanged(View.GONE);

                updateMapCameraWithBottomPadding2(0);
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

    private void refreshLocation2(Location lastLocation, boolean updateAddress)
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
}
