package lt.velsanix.android.ui.activity;

import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.tyczj.mapnavigator.Directions;
import com.tyczj.mapnavigator.Navigator;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.model.EOrder;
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
import lt.velsanix.android.util.Utils;
import lt.velsanix.android.util.geo.Geo;
import lt.velsanix.android.util.markeranimation.SingleMarkerAnimation;

/**
 * This map screen handles choosing the pickup and destination and following the resulting order.
 * currentState selects which views and title are shown.
 */
public class ActivityAddressSelectionMap extends EActivity implements View.OnClickListener,
        TextView.OnEditorActionListener, OnMapReadyCallback,
        GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener,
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
    /**
     * This is static, so one flag is shared by every instance of this activity.
     */
    private static boolean appVisible;
    private RelativeLayout searchLayout;
    private RelativeLayout addressLayout3;
    private RelativeLayout addressFieldLayout;
    private LinearLayout addressPanel;
    private View centerPinView;
    private LinearLayout actionButtonsLayout;
    private View overlayView;
    private ImageView centerPinImage;
    private CustomEditText fromAddressEdit;
    private CustomEditText destinationEditText;
    private TextView collapsedLayout;
    private TextView addressLabel;
    private TextView cancelLabel;
    private TextView addressText5;
    private LinearLayout actionBarLayout;
    private ImageView actionBarMenuIcon;
    private ImageView actionBarLogoIcon;
    private ImageView backButtonIcon;
    private TextView bottomHintText;
    private TextView callingBigMessageContentText;
    private ImageView backButtonIcon2;
    private ImageView destinationIcon;
    private TextView addressHintText2;
    private TextView statusText;
    private View addressDivider;
    private View bottomDivider;
    private View bottomSheetView;
    private Long orderId = null;
    private float mapZoom = 0.0F;
    private boolean destinationFieldActive;
    /**
     * This is -1 until a state is assigned. invalidateActionBar2 reacts only to values 1 to 5.
     */
    private int currentState = -1;
    private EOrder currentOrder = null;
    private EDistrict currentDistrict = null;
    private int districtId = 0;
    private String orderId2 = null;
    private Geo.GeoLocation fromLocation = null;
    private Geo.GeoLocation toLocation = null;
    private Geo.GeoLocation centerGeoLocation = null;
    private Geo.GeoLocation lastGeoLocation = null;
    private Directions directions = null;
    private Integer estimatedDistance = null;
    private String cancelReason = null;
    private Integer carClassId = null;
    private String driverName = null;
    /**
     * new Handler() binds to the looper of the constructing thread, so the delayed restore
     * runnable runs on that same thread.
     */
    private final Handler handler = new Handler();
    private String paymentMethodId = null;
    private String paymentMethodType = null;
    private long createdAt = 0L;
    private boolean isExpressOrder = false;
    private boolean isDurationTimerRunning = false;
    private int activityResult = -1;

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

    private void invalidateActionBar2() {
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
            updateTitleText(getString(2131755300));
            return;
        }
        if (this.currentState == 3) {
            updateMarkerVisibility();
            hideSecondaryViews(true);
            updateTitleText(getString(2131755364));
            return;
        }
        if (this.currentState == 2) {
            updateMarkerVisibility();
            hideSecondaryViews(true);
            // destinationFieldActive picks the field that gets focus and the keyboard. The other
            // field's layout is hidden, and the focused field's layout appears only when it
            // already holds text.
            if (!destinationFieldActive) {
                updateTitleText(getString(2131755339));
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
                updateTitleText(getString(2131755236));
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
            updateTitleByOrderStatus2();
            return;
        }
    }

    private void restoreValues2() {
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
                this.bottomHintText.setText(this.toLocation.name);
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
                this.directions = new Directions(getVelsaNix().getCache().getDirections(this.orderId2));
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
                this.bottomHintText.setText(this.toLocation.name);
            }
        }
        // Once the layout has settled, show the restored locations (or the district) on the map
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidateMapPadding2(0);
                // A latitude or longitude of exactly 0 counts as unset. The order of preference
                // is: route between both points, then pickup alone, then destination alone, then
                // district centre. If none qualifies, the camera is left where it is.
                if (fromLocation != null && fromLocation.latitude != 0 && fromLocation.longitude != 0 && toLocation != null && toLocation.latitude != 0 && toLocation.longitude != 0) {
                    onShowOnlyToMarker2(fromLocation, toLocation, new LatLng(fromLocation.latitude, fromLocation.longitude), new LatLng(toLocation.latitude, toLocation.longitude));
                    return;
                }
                if (fromLocation != null && fromLocation.latitude != 0 && fromLocation.longitude != 0) {
                    onShowOnlyFromMarker2(fromLocation, new LatLng(fromLocation.latitude, fromLocation.longitude));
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
}
