package lt.velsanix.android.ui.activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.tyczj.mapnavigator.Navigator;
import java.util.Locale;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.VelsaNix;
import lt.velsanix.android.R;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.service.AlarmReceiver;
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
import lt.velsanix.android.ui.widget.touchablemap.TouchableMapFragment;
import lt.velsanix.android.ui.widget.viewridefinishedfeedback.IViewRideFinishedFeedback;
import lt.velsanix.android.util.DisplayUtils;
import lt.velsanix.android.util.markeranimation.SingleMarkerAnimation;

@SuppressWarnings("ConstantConditions")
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
        IEstimateRideTaskClient {

    private Long orderId = null;
    private float mapZoom = 0;
    /**
     * Stays -1 until a state is set. 1 is the initial state and 5 is the order state checked in
     * expandViews2.
     */
    private int currentState = -1;
    private Marker pickupMarker = null; // or source
    private Marker destinationMarker = null;
    private Marker driverMarker = null;
    private boolean animateNextCamera = false;
    private boolean isLocationFollowing = false;

    private EOrder currentOrder = null;

    private int districtId = 0;

    private String orderId2 = null;

    private Integer estimatedDistance = null;

    private String cancelReason = null;

    private String driverName = null;
    private Integer carId = null;
    /**
     * This code sets it to 0, 1 or 2.
     */
    private int markerAnimationCount = 0;
    private int activityResult = -1;
    private ScrollView scrollContainer;
    private LinearLayout orderButtonsExpandedLayout;
    private LinearLayout carTypeLayout;
    private TextView efValueText;
    private TextView detailsText;
    private LinearLayout commentPanel;
    private LinearLayout actionLayout;
    private TextView statusText;
    private ImageView destinationIcon;
    private ImageView arrowIcon;
    private View overlayView;
    private ScrollView callingScrollView;
    private LinearLayout callingContainer;
    private TouchableMapFragment mapFragment;
    private GoogleMap googleMap;
    private LinearLayout bottomButtonsLayout;
    private CallingProgressView callingProgressView;
    private TextView cancelButtonIcon;
    private LinearLayout cancelLayout;
    private TextView cancelText;
    private SingleMarkerAnimation markerAnimation;
    private CallingProgressView callingProgress;
    private LinearLayout callingBigMessageLayout;
    private TextView callingBigMessageContentText;
    private LinearLayout addressListPanel;
    private ImageView backButtonIcon2;
    private RelativeLayout fakeMarkerLayout;
    private LinearLayout addressFieldsPanel;
    private LinearLayout bottomBarLayout;
    private RelativeLayout searchLayout2;
    private RelativeLayout destinationEditLayout;
    private RelativeLayout actionBarLoadingLayout;
    private ImageView actionBarLogoIcon;
    private LinearLayout bottomPanel2;
    private TextView actionBarTitleText;

    private void updateMapCameraWithBottomPadding2(int bottomPadding) {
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

            invalidateMapPadding2(bottomPadding);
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
        this.onButtonCancelClicked2(true);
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

    private void expandViews2() {
        // While location following is on, no panel visibility changes here.
        if (!this.isLocationFollowing) {
            LinearLayout expandedPanel;
            // The range check relies on the declaration order of OrderStatus. Every status
            // declared between Delayed and Completed also counts as an active order here.
            if (this.currentState == 5 && this.currentOrder != null && this.currentOrder.getStatus() != null && this.currentOrder.getStatus().ordinal() >= EOrder.OrderStatus.Delayed.ordinal() && this.currentOrder.getStatus().ordinal() <= EOrder.OrderStatus.Completed.ordinal()) {
                // Returns early when the address list is already showing, so repeated calls do not
                // reset the other panels.
                if (this.addressListPanel.getVisibility() != View.GONE) {
                    return;
                }
                logDebug("expandViews() STATE_ORDER");
                this.addressFieldsPanel.setVisibility(View.GONE);
                this.bottomBarLayout.setVisibility(View.GONE);
                expandedPanel = this.addressListPanel;
            } else {
                // Returns only when both panels are already visible. If either is hidden, the
                // whole expanded layout is applied again.
                if (this.addressFieldsPanel.getVisibility() != View.GONE && this.orderButtonsExpandedLayout.getVisibility() != View.GONE) {
                    return;
                }
                logDebug("expandViews() not STATE_ORDER");
                this.addressListPanel.setVisibility(View.GONE);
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

    private void updateTitleByOrderStatus2() {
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

    private void zoomMapToLatLngBounds2(LatLngBounds bounds, final boolean centerOnSinglePoint, final boolean animate) {
        // Padding is 10% of the screen width; on a screen 1080 px wide this is 108 px around the
        // bounds.
        final int padding = (int) ((double) DisplayUtils.getInstance(ActivityAddressSelectionMap.this).getScreenWidth() * 0.1);
        logDebug("zoomMapToLatLngBounds() padding=" + padding);
        // Map padding is cleared before the fit, so the bounds use the whole map area and not the
        // space left above a bottom panel.
        invalidateMapPadding2(0);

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
            actionLayout.setVisibility(View.VISIBLE);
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
            actionLayout.setVisibility(View.GONE);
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
            getVelsaNix().getDatabase().updateOrder(currentOrder.getOrderId(), cv);
        } catch (Exception e) {
        }
        // Database updates are disabled after the status write, so the Canceled status is stored
        // before updates stop.
        getVelsaNix().getDatabase().disableUpdates();
        try {
            Intent alarmIntent = new Intent(ActivityAddressSelectionMap.this, AlarmReceiver.class);
            alarmIntent.putExtra("ACTIVITY_REQUEST_ORDER_VIEW_ID", orderId2);
            alarmIntent.putExtra("USER_MAIN_PIN", getVelsaNix().getUser().getPin());
            alarmIntent.putExtra("USER_MAIN_PHONE", getVelsaNix().getUser().getPhone());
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
        switchState2(1, true);
        // The animation client is detached before the driver marker is removed. The field is then
        // nulled so later code sees no driver.
        if (markerAnimation != null) {
            markerAnimation.setClient2(null);
        }
        if (driverMarker != null) {
            driverMarker.remove();
        }

        driverMarker = null;
        updateMapCameraWithBottomPadding2(0);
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

}
