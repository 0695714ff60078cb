package lt.velsanix.android.ui.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tyczj.mapnavigator.Navigator;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.ui.activity.addressselectionmap.ASMConfiguration;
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
import lt.velsanix.android.util.markeranimation.SingleMarkerAnimation;

/**
 * Map screen for choosing an address and following an order. It receives the map, drawer, dialog
 * and background-task callbacks listed here, and its views are driven by currentState and mOrder.
 */
public class ActivityAddressSelectionMap extends EActivity implements View.OnClickListener,
        TextView.OnEditorActionListener, OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener,
        NavigationDrawerFragment.NavigationDrawerListener, DrawerLayout.DrawerListener, View.OnFocusChangeListener,
        CustomEditText.CustomEditTextListener, IUpdateAddressFromLocationTaskClient, IRefreshLocationTaskClient,
        IConfirmSelectedLocationTaskClient, SingleMarkerAnimation.SingleMarkerAnimationClient, IMapSettledTaskClient,
        RideDetailsFragment.IRideDetailsFragmentClient, DispatchChangeDialog.DispatchChangeDialogClient,
        Navigator.OnPathSetListener, ICreateOrderTaskClient, IOrderUpdateTaskClient,
        CallingProgressView.CallingProgressViewClient, PostFeedbackDialog.PostFeedbackDialogClient,
        ICancelOrderTaskClient, CancelOrderDialog.CancelOrderDialogClient, SendMsgDialog.SendMsgDialogClient,
        IViewRideFinishedFeedback, IViewAppVersionCheck, IEstimateRideTaskClient {
    private Long orderId = null;
    /**
     * -1 matches no case in invalidateBottomButtons2, so the whole bottom button row stays hidden
     * until a real state is set.
     */
    private int currentState = -1;
    private Marker destinationMarker = null;
    private boolean autoCameraEnabled = true;
    private boolean autoCameraAllowed = true;
    private boolean orderCreationPending = false;
    private EOrder mOrder = null;
    private boolean isOrderConfirmed = false;
    private ArrivingCountDownTimer arrivingTimer = null;
    /**
     * onResetClicked sets this back to 0 and passes that value to the ride details fragment.
     */
    private long createdAt = 0L;
    private boolean dispatchChangeAllowed = true;
    private DispatchChangeDialog dispatchChangeDialog = null;
    private LinearLayout bottomButtonsContainer;
    private TextView buttonOrderNow;
    private TextView addressTitleText;
    private TextView extrasLabel;
    private TextView commentText;
    private TextView statusText;
    private ImageView callButton;
    private ImageView centerMarkerImage;
    private View bottomPanel;
    private View overlayView;
    private RelativeLayout bottomSheetLayout;
    private FrameLayout mapContainer;
    private GoogleMap googleMap;
    private CallingProgressView callingProgress;
    private TextView arrivingText;
    private TextView cityText;
    private RelativeLayout searchLayout;
    private View overlayView2;

    private LinearLayout addressContainer;
    private ImageView backButtonIcon2;
    private RelativeLayout mapOverlayLayout2;
    private TextView hintText;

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
            Fragment fragment = getSupportFragmentManager().i0("RideDetailsFragment");
            if (fragment != null) {
                logDebug("onRideDetailsFragmentAnimationEnd() fragment removed");
                getSupportFragmentManager().m().o(fragment).i();
            }
        } catch (Exception e) {
            if (BuildConfig.CRASHLYTICS_ENABLED) {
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
    public void invalidateBottomButtons2(boolean showLoading) {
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
                if (mOrder != null && mOrder.getStatus() != null) {
                    EOrder.OrderStatus orderStatusEnum = mOrder.getStatus();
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
                        if (mOrder != null && !mOrder.hasFeedbackRating() && mOrder.getFeedbackToken() != null && mOrder.getFeedbackToken().length() > 0) {
                            showCommentText = true;
                        }
                    } else if (orderStatusEnum.ordinal() == EOrder.OrderStatus.Completed.ordinal()) {
                        if (mOrder != null && !mOrder.hasFeedbackRating() && mOrder.getFeedbackToken() != null && mOrder.getFeedbackToken().length() > 0) {
                            showCommentText = true;
                        }
                        // With a comment offered, status and comment share the row 1:1, each
                        // taking half. Without it, the status text keeps weight 2 and fills the
                        // row alone.
                        statusTextWeight = showCommentText ? 1 : 2;
                        commentTextWeight = 1;
                        showStatusText = true;
                    } else if (orderStatusEnum.ordinal() == EOrder.OrderStatus.Canceled.ordinal()) {
                        if (mOrder.isFinished() && mOrder != null && !mOrder.hasFeedbackRating() && mOrder.getFeedbackToken() != null && mOrder.getFeedbackToken().length() > 0) {
                            showCommentText = true;
                        }
                        long myHistDiffMinutes = -1;
                        // A status timestamp of 0 or less leaves the value at -1, which hides the
                        // call button below. Integer division truncates: 1,199,000 ms, which is 19
                        // min 59 s, gives 19, so the button still shows.
                        if (mOrder.getStatusTimestamp() > 0) {
                            myHistDiffMinutes = (System.currentTimeMillis() - mOrder.getStatusTimestamp()) / 1000 / 60;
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
        // The extras label needs both the state flag and an order that has extras.
        boolean extrasVisible = showExtraText && mOrder != null && mOrder.hasExtras();
        extrasLabel.setVisibility(extrasVisible && !showLoading ? View.VISIBLE : View.GONE);

        params = (LinearLayout.LayoutParams) commentText.getLayoutParams();
        params.weight = commentTextWeight;
        commentText.setLayoutParams(params);
        commentText.setVisibility(showCommentText && !showLoading ? View.VISIBLE : View.GONE);

        params = (LinearLayout.LayoutParams) statusText.getLayoutParams();
        params.weight = statusTextWeight;
        statusText.setLayoutParams(params);
        statusText.setVisibility(showStatusText && !showLoading ? View.VISIBLE : View.GONE);

        boolean callVisible;
        // The call button also needs a non-empty driver phone number, so a status that allows
        // calling can still hide it.
        if (!showLoading && showCallButton && mOrder != null && mOrder.getDriverPhone() != null &&
                mOrder.getDriverPhone().length() > 0) {
            callButton.setVisibility(View.VISIBLE);
            logDebug("invalidateBottomButtons() showing callButton; showLoading=false; callVisible=true; mOrder != null = " + (mOrder != null) +
                    "; driverPhone != null =" + (mOrder != null && mOrder.getDriverPhone() != null) + "; phoneLenght>0=" + (mOrder != null && mOrder.getDriverPhone() != null && mOrder.getDriverPhone().length() > 0));
            callVisible = true;
        } else {
            callButton.setVisibility(View.GONE);
            logDebug("invalidateBottomButtons() hiding callButton; showLoading=" + showLoading + "; callVisible=false; mOrder != null = " + (mOrder != null) +
                    "; driverPhone != null =" + (mOrder != null && mOrder.getDriverPhone() != null) + "; phoneLenght>0=" + (mOrder != null && mOrder.getDriverPhone() != null && mOrder.getDriverPhone().length() > 0));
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
    public void moveCameraToLocation(int type, LatLng latLng) {
        switch (type) {
            case 1:
                // Following happens only when both camera flags are set and the order is in the
                // Carrying status.
                if (!autoCameraEnabled || !autoCameraAllowed)
                    return;
                if (mOrder == null || mOrder.getStatus() == null || mOrder.getStatus() != EOrder.OrderStatus.Carrying)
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
                    if (BuildConfig.LOGGING_ENABLED) {
                        e.printStackTrace();
                    }
                }
                break;
            case 2:
                try {
                    CameraPosition cameraPosition2 = new CameraPosition.Builder().target(latLng).zoom(15.0F).build();
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition2));
                } catch (Exception e) {
                    if (BuildConfig.LOGGING_ENABLED) {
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
            RideDetailsFragment fragment = (RideDetailsFragment) getSupportFragmentManager().i0("RideDetailsFragment");
            if (fragment != null) {
                fragment.updateTime(createdAt);
            }
        } catch (Exception e) {
            if (BuildConfig.CRASHLYTICS_ENABLED) {
                FirebaseCrashlytics.getInstance().log("ASM onDispatchChangeDialogResetClicked() unable to cast fragment");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void toggleActionBarLoading(boolean loading) {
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
}
