package lt.velsanix.android.ui.activity;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.tyczj.mapnavigator.Navigator;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.model.EActivity;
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
import lt.velsanix.android.ui.widget.appversioncheck.ViewAppVersionCheck;
import lt.velsanix.android.ui.widget.custom.CustomEditText;
import lt.velsanix.android.ui.widget.viewridefinishedfeedback.IViewRideFinishedFeedback;
import lt.velsanix.android.ui.widget.viewridefinishedfeedback.ViewRideFinishedFeedback;
import lt.velsanix.android.util.FontsUtils;
import lt.velsanix.android.util.Utils;
import lt.velsanix.android.util.markeranimation.SingleMarkerAnimation;

/**
 * Address selection map activity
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
     * View references filled only by initViews(). Several stay null when their id is absent from
     * the inflated layout, and names describe use rather than the resource id, so check the id
     * used in initViews() before relying on a name.
     */
    private ScrollView notificationScrollView;
    private LinearLayout attendanceText;
    private TextView autocompleteText2;
    private LinearLayout detailedNotificationLayout;
    private TextView bottomHintText;
    private TextView extraText;
    private ImageView detailedNotificationImage;
    private LinearLayout actionButtonsLayout;
    private TextView commentText;
    private TextView detailedNotificationTitleText;
    private LinearLayout actionBarLayout;
    private TextView efText2;
    private TextView detailedNotificationDescriptionText;
    private LinearLayout detailsContainerLayout;
    private TextView efValueText;
    private View detailedNotificationDescriptionView;
    private RelativeLayout orderButtonLoadingLayout;
    private TextView tiText;
    private LinearLayout detailedNotificationCarLayout;
    private TextView buttonOrderNow;
    private TextView extrasText;
    private LinearLayout detailedNotificationDriverLayout;
    private TextView callButtonText;
    private View arrivalDivider;
    private LinearLayout detailedNotificationPaymentMethodLayout;
    private TextView cancelButtonText;
    private View actionLayout;
    private LinearLayout detailedNotificationEfLayout;
    private TextView feedbackButtonText;
    private View carrierText;
    private LinearLayout detailedNotificationTiLayout;
    private TextView newOrderButtonText;
    private View bottomDivider;
    private RelativeLayout detailedNotificationEfTiLayout;
    private ImageView callIcon;
    private ImageView carIcon;
    private ImageView detailedNotificationEfToTiIcon;
    private ImageView messageIcon;
    private ImageView paymentIcon;
    private ImageView detailedNotificationTiToEfIcon;
    private View confirmCancelFeedbackSeparator;
    private ImageView arrowIcon;
    private View detailedNotificationCarSeparator;
    private View confirmCallSeparator;
    private ViewRideFinishedFeedback mRideFinishedFeedbackView;
    private View detailedNotificationDriverSeparator;
    private FrameLayout containerLocationSelector;
    private ViewAppVersionCheck mAppVersionCheckView;
    private View detailedNotificationPaymentMethodSeparator;
    private FrameLayout rideDetailsContainer;
    private View detailedNotificationEfTiSeparator;
    private ScrollView callingScrollView;
    private ImageView detailedNotificationPaymentMethodIcon;
    private LinearLayout callingBigLayout;
    private TextView addressText2;
    private TextView callingBigWillTakeUpToText;
    private TextView addressText3;
    private LinearLayout callingAdvMessageLayout;
    private TextView confirmButtonIcon;
    private TextView callingAdvMessageTitleText;
    private TextView detailedNotificationEfTiCompanyText;
    private TextView callingAdvMessageContentText;
    private TextView addressHintText2;
    private CallingProgressView callingBigProgressView;
    private TextView cancelButtonIcon;
    private RelativeLayout callingBigWaitLayout;
    private TextView cancelLabel;
    private LinearLayout callingAdvLayout;
    private TextView addressText5;
    private TextView callingAdvWillTakeUpToText;
    private LinearLayout cancelableButtonsLayout;
    private ProgressBar callingAdvProgressBar;
    private TextView cityText2;
    private ImageView callingAdvImage;
    private LinearLayout collapsedLayout;
    private TextView callingAdvImageTitleText;
    private ImageView notificationImage;
    private CallingProgressView callingAdvProgressView;
    private LinearLayout notificationLogoLayout;
    private RelativeLayout callingAdvWaitLayout;
    private TextView notificationTitleText;
    private LinearLayout callingBigMessageLayout;
    private TextView notificationDescriptionText;
    private TextView callingBigMessageTitleText;
    private TextView notificationConfirmText;
    private TextView callingBigMessageContentText;
    private RelativeLayout searchLayout;
    private View notificationDescriptionView;
    private LinearLayout extrasPanel;
    private LinearLayout addressContainer;
    private LinearLayout obsoleteNotificationLayout;
    private LinearLayout favoritesLayout;
    private ImageView markerIcon;
    private LinearLayout noGpsLayout;
    private RelativeLayout addressListPanel;
    private ImageView mapImage;
    private LinearLayout noGpsInfoLayout;
    private RelativeLayout gpsEnabledLayout;
    private TextView hintText;
    private LinearLayout noGpsLoadingLayout;
    private TextView firstNoteText;
    private RelativeLayout fakeMarkerLayout;
    private TextView selectedDistrictText;
    private TextView drawerTitleText;
    private RelativeLayout mapLayout;
    private LinearLayout playServicesUpdateLayout;
    private View firstNoteDivider;
    private DrawerLayout mDrawerLayout;
    private LinearLayout noNetworkLayout;
    private View navigationDivider;
    private View mDrawerFragment;
    private LinearLayout addressFieldsPanel;
    private RelativeLayout arrivingContainer;
    private LinearLayout bottomBarLayout;
    private RelativeLayout addressLayout2;
    private RelativeLayout leftButtonLayout;
    private RelativeLayout addressFieldLayout;
    private RelativeLayout carrierLayout;
    private ImageView actionBarMenuIcon;
    private RelativeLayout addressLayout3;
    private RelativeLayout extraLayout;
    private ImageView actionBarBackIcon;
    private CustomEditText fromAddressEdit;
    private RelativeLayout efTiLayout;
    private RelativeLayout searchLayout2;
    private CustomEditText destinationEditText;
    private RelativeLayout destinationEditLayout;
    private RelativeLayout actionBarLoadingLayout;
    private TextView addressLabel;
    private ImageView efToTiIcon;
    private ImageView actionBarLogoIcon;
    private TextView destinationLabel;
    private LinearLayout bottomPanel2;
    private TextView actionBarTitleText;
    private ProgressBar loadingProgress;
    private TextView arrivingTextView;

    /**
     * Looks up and configures every view this activity uses, attaches the activity as the
     * listener, installs the toolbar and starts the map load. Most lookups are null-checked, so a
     * layout that lacks an id leaves that field null and skips its setup; code that later reads
     * these fields must allow for null. The NewApi lint warning is suppressed because
     * LayoutTransition and the tint calls sit behind SDK_INT checks that lint cannot follow.
     */
    @SuppressLint("NewApi")
    private void initViews() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_a_main);
        mDrawerFragment = findViewById(R.id.f_a_asm_navigation_drawer);
        // The dl_a_main id must be in the content view: unlike most lookups here, this one is used
        // straight away without a null check.
        mDrawerLayout.a(this);

        // Customize action bar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        Utils.tintOverflowIcon(toolbar);
        // This must come before getSupportActionBar() below, which then returns the action bar
        // backed by this toolbar rather than null.
        setSupportActionBar(toolbar);

        // Everything in this block is optional: without an app_bar toolbar, the action bar fields
        // stay null. Inside the block, rl_actionbar_left_button and tv_actionbar_title must exist
        // in the toolbar, because their results are used without null checks.
        if (toolbar != null) {
            // Set custom text, icons and listeners
            leftButtonLayout = (RelativeLayout) toolbar.findViewById(R.id.rl_actionbar_left_button);
            leftButtonLayout.setOnClickListener(this);

            actionBarMenuIcon = (ImageView) toolbar.findViewById(R.id.iv_actionbar_menu);
            actionBarBackIcon = (ImageView) toolbar.findViewById(R.id.iv_actionbar_back);
            actionBarLogoIcon = (ImageView) toolbar.findViewById(R.id.iv_actionbar_logo);
            actionBarTitleText = (TextView) toolbar.findViewById(R.id.tv_actionbar_title);
            actionBarTitleText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());

            searchLayout2 = (RelativeLayout) toolbar.findViewById(R.id.rl_actionbar_my_location);
            searchLayout2.setOnClickListener(this);

            actionBarLoadingLayout = (RelativeLayout) toolbar.findViewById(R.id.rl_actionbar_loading);
            ProgressBar loadingBar = (ProgressBar) toolbar.findViewById(R.id.pb_actionbar_loading);
            // Tinting the indeterminate drawable is gated on HONEYCOMB. Any exception, including a
            // null bar or drawable, is swallowed so that only the tint is lost and the rest of the
            // setup still runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    // SRC_IN keeps the drawable's alpha shape and replaces its colour with
                    // default_app_bar_top_progress.
                    loadingBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.default_app_bar_top_progress), PorterDuff.Mode.SRC_IN);
                } catch (Exception e) {
                }
            }
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.u(false);
            actionBar.s(false);
            actionBar.t(false);
            actionBar.v(false);
        }

        // The field is bound to the activity root, rl_a_asm_root, not to a search widget.
        searchLayout = (RelativeLayout) findViewById(R.id.rl_a_asm_root);
        addressContainer = (LinearLayout) findViewById(R.id.ll_v_asm_ob_logo_map_type);
        markerIcon = (ImageView) findViewById(R.id.iv_v_asm_ob_logo);

        hintText = (TextView) findViewById(R.id.tv_v_asm_ob_map_type);
        if (hintText != null) {
            hintText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
            hintText.setOnClickListener(this);
        }
        // Animate location Panel changes
        fakeMarkerLayout = (RelativeLayout) findViewById(R.id.rl_v_asm_marker);
        mapLayout = (RelativeLayout) findViewById(R.id.rl_v_asm_marker_padded);

        // Only the location panel (v_a_asm_location) gets this transition, so child visibility
        // changes inside it animate and changes elsewhere do not. The order buttons root below
        // uses an identical setup, so keep the two in step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            LinearLayout panelLayout = (LinearLayout) findViewById(R.id.v_a_asm_location);
            if (panelLayout != null) {
                LayoutTransition transition = new LayoutTransition();
                // disableTransitionType needs JELLY_BEAN. On older versions a null DISAPPEARING
                // animator has the same visible result: removed children vanish at once while the
                // rest still animate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    transition.disableTransitionType(LayoutTransition.DISAPPEARING);
                } else {
                    transition.setAnimator(LayoutTransition.DISAPPEARING, null);
                }
                // With every start delay set to zero, appearing views and the re-layout of their
                // neighbours all start at the same moment and run for the 200 ms set next.
                transition.setStartDelay(LayoutTransition.APPEARING, 0);
                transition.setStartDelay(LayoutTransition.DISAPPEARING, 0);
                transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
                transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
                transition.setDuration(200);
                panelLayout.setLayoutTransition(transition);
            }
        }

        addressFieldsPanel = (LinearLayout) findViewById(R.id.ll_v_asm_location_expanded);
        bottomBarLayout = (LinearLayout) findViewById(R.id.ll_v_asm_location_collapsed);

        addressFieldLayout = (RelativeLayout) findViewById(R.id.rl_v_asm_location_from_delete);
        if (addressFieldLayout != null) {
            addressFieldLayout.setOnClickListener(this);
        }

        fromAddressEdit = (CustomEditText) findViewById(R.id.cet_v_asm_location_from);
        if (fromAddressEdit != null) {
            // Turns off keyboard suggestions for the pickup address entry.
            fromAddressEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            fromAddressEdit.setTypeface(FontsUtils.getInstance(this).getLightTypeface());
            // The activity is the focus, editor-action and CustomEditText listener for both
            // address fields, so each callback has to tell the pickup field from the destination
            // field by the view it receives.
            fromAddressEdit.setOnFocusChangeListener(this);
            fromAddressEdit.setOnEditorActionListener(this);
            // setListener is the CustomEditText hook; the activity receives it through
            // CustomEditText.CustomEditTextListener.
            fromAddressEdit.setListener(this);
        }

        addressLabel = (TextView) findViewById(R.id.tv_v_asm_location_from);
        if (addressLabel != null) {
            addressLabel.setTypeface(FontsUtils.getInstance(this).getLightTypeface());
            // Tapping the label, not just the edit field, reaches onClick, which has to handle
            // this view's id.
            addressLabel.setOnClickListener(this);
        }

        loadingProgress = (ProgressBar) findViewById(R.id.pb_v_asm_location_from);

        addressLayout3 = (RelativeLayout) findViewById(R.id.rl_v_asm_location_to_delete);
        if (addressLayout3 != null) {
            addressLayout3.setOnClickListener(this);
        }

        // The destination field gets the same typeface, input type and listeners as the pickup
        // field. Keep the two blocks matched when changing either one.
        destinationEditText = (CustomEditText) findViewById(R.id.cet_v_asm_location_to);
        if (destinationEditText != null) {
            destinationEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            destinationEditText.setTypeface(FontsUtils.getInstance(this).getLightTypeface());
            destinationEditText.setOnEditorActionListener(this);
            destinationEditText.setOnFocusChangeListener(this);
            destinationEditText.setOnEditorActionListener(this);
            destinationEditText.setListener(this);
        }

        destinationLabel = (TextView) findViewById(R.id.tv_v_asm_location_to);
        if (destinationLabel != null) {
            destinationLabel.setTypeface(FontsUtils.getInstance(this).getLightTypeface());
            destinationLabel.setOnClickListener(this);
        }
        // The order info views below have their text and visibility driven from elsewhere; here
        // they only get the shared regular typeface.
        extrasPanel = (LinearLayout) findViewById(R.id.ll_v_asm_order_info_expanded);

        favoritesLayout = (LinearLayout) findViewById(R.id.ll_v_asm_order_info_delayed);

        addressListPanel = (RelativeLayout) findViewById(R.id.rl_v_asm_order_info_delayed_from);
        gpsEnabledLayout = (RelativeLayout) findViewById(R.id.rl_v_asm_order_info_delayed_to);

        firstNoteText = (TextView) findViewById(R.id.tv_v_asm_order_info_delayed_from);
        if (firstNoteText != null) {
            firstNoteText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        drawerTitleText = (TextView) findViewById(R.id.tv_v_asm_order_info_delayed_to);
        if (drawerTitleText != null) {
            drawerTitleText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        firstNoteDivider = findViewById(R.id.v_v_asm_order_info_delayed_from_sep);
        navigationDivider = findViewById(R.id.v_v_asm_order_info_delayed_to_sep);

        arrivingContainer = (RelativeLayout) findViewById(R.id.rl_v_asm_order_info_time_distance);
        addressLayout2 = (RelativeLayout) findViewById(R.id.rl_v_asm_order_info_car);
        carrierLayout = (RelativeLayout) findViewById(R.id.rl_v_asm_order_info_carrier);
        extraLayout = (RelativeLayout) findViewById(R.id.rl_v_asm_order_info_payment_method);


        // From ef to ti layout
        efTiLayout = (RelativeLayout) findViewById(R.id.rl_v_asm_order_info_ef_ti);
        efToTiIcon = (ImageView) findViewById(R.id.iv_v_asm_order_info_ef_to_ti);
        bottomPanel2 = (LinearLayout) findViewById(R.id.ll_v_asm_order_info_ef);
        destinationEditLayout = (RelativeLayout) findViewById(R.id.rl_v_asm_order_info_ti);

        arrivingTextView = (TextView) findViewById(R.id.tv_v_asm_order_info_time_distance);
        if (arrivingTextView != null) {
            arrivingTextView.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        carIcon = (ImageView) findViewById(R.id.iv_v_asm_order_info_car);

        autocompleteText2 = (TextView) findViewById(R.id.tv_v_asm_order_info_car);
        if (autocompleteText2 != null) {
            autocompleteText2.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }


        extraText = (TextView) findViewById(R.id.tv_v_asm_order_info_carrier);
        if (extraText != null) {
            extraText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        paymentIcon = (ImageView) findViewById(R.id.iv_v_asm_order_info_payment_method);

        commentText = (TextView) findViewById(R.id.tv_v_asm_order_info_payment_method);
        if (commentText != null) {
            commentText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        efText2 = (TextView) findViewById(R.id.tv_v_asm_order_info_ef);
        if (efText2 != null) {
            efText2.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        efValueText = (TextView) findViewById(R.id.tv_v_asm_order_info_ef_value);
        if (efValueText != null) {
            efValueText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        tiText = (TextView) findViewById(R.id.tv_v_asm_order_info_ti);
        if (tiText != null) {
            tiText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        extrasText = (TextView) findViewById(R.id.tv_v_asm_order_info_company_name);
        if (extrasText != null) {
            extrasText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        // Separator views are kept as plain View fields so their visibility can follow the rows
        // they divide.
        arrivalDivider = findViewById(R.id.v_v_asm_order_info_time_distance_sep);


        actionLayout = findViewById(R.id.v_v_asm_order_info_car_sep);


        carrierText = findViewById(R.id.v_v_asm_order_info_carrier_sep);


        bottomDivider = findViewById(R.id.v_v_asm_order_info_payment_method_sep);


        arrowIcon = (ImageView) findViewById(R.id.iv_v_asm_order_info_ti_to_ef);

        attendanceText = (LinearLayout) findViewById(R.id.ll_v_asm_message);
        bottomHintText = (TextView) findViewById(R.id.tv_v_asm_message);
        if (bottomHintText != null) {
            bottomHintText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        actionButtonsLayout = (LinearLayout) findViewById(R.id.v_a_asm_order_buttons);

        // Same transition as the location panel, applied to the order buttons root so button swaps
        // animate in the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            LinearLayout orderLayout = (LinearLayout) findViewById(R.id.v_a_asm_ob_root);
            if (orderLayout != null) {
                LayoutTransition transition = new LayoutTransition();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    transition.disableTransitionType(LayoutTransition.DISAPPEARING);
                } else {
                    transition.setAnimator(LayoutTransition.DISAPPEARING, null);
                }
                transition.setStartDelay(LayoutTransition.APPEARING, 0);
                transition.setStartDelay(LayoutTransition.DISAPPEARING, 0);
                transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
                transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
                transition.setDuration(200);
                orderLayout.setLayoutTransition(transition);
            }
        }

        // Initialize the initial order button layout
        actionBarLayout = (LinearLayout) findViewById(R.id.ll_v_asm_ob_expanded);
        detailsContainerLayout = (LinearLayout) findViewById(R.id.ll_v_asm_ob_collapsed);

        orderButtonLoadingLayout = (RelativeLayout) findViewById(R.id.rl_v_asm_ob_loading);

        ProgressBar bar = (ProgressBar) findViewById(R.id.pb_v_asm_ob_loading);
        // The null check and the HONEYCOMB guard both have to pass before tinting. The try still
        // catches a missing indeterminate drawable.
        if (bar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                // The order button spinner is tinted red, unlike the toolbar and no-GPS spinners.
                bar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.red), PorterDuff.Mode.SRC_IN);
            } catch (Exception e) {
            }
        }

        // Confirm, call, cancel, feedback, new-order, call-icon and message-icon views all report
        // to this activity's onClick, which must dispatch on view id. A view added here without a
        // matching case is silently ignored.
        buttonOrderNow = (TextView) findViewById(R.id.tv_v_asm_ob_confirm);
        if (buttonOrderNow != null) {
            buttonOrderNow.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
            buttonOrderNow.setOnClickListener(this);
        }

        callButtonText = (TextView) findViewById(R.id.tv_v_asm_ob_call);
        if (callButtonText != null) {
            callButtonText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
            callButtonText.setOnClickListener(this);
        }

        cancelButtonText = (TextView) findViewById(R.id.tv_v_asm_ob_cancel);
        if (cancelButtonText != null) {
            cancelButtonText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
            cancelButtonText.setOnClickListener(this);
        }

        feedbackButtonText = (TextView) findViewById(R.id.tv_v_asm_ob_feedback);
        if (feedbackButtonText != null) {
            feedbackButtonText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
            feedbackButtonText.setOnClickListener(this);
        }

        newOrderButtonText = (TextView) findViewById(R.id.tv_v_asm_ob_new);
        if (newOrderButtonText != null) {
            newOrderButtonText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
            newOrderButtonText.setOnClickListener(this);
        }

        callIcon = (ImageView) findViewById(R.id.iv_v_asm_ob_call);
        if (callIcon != null) {
            callIcon.setOnClickListener(this);
        }

        messageIcon = (ImageView) findViewById(R.id.iv_v_asm_ob_msg);
        if (messageIcon != null) {
            messageIcon.setOnClickListener(this);
        }

        confirmCancelFeedbackSeparator = findViewById(R.id.v_v_asm_ob_confirm_cancel_feedback_sep);
        confirmCallSeparator = findViewById(R.id.v_v_asm_ob_confirm_call_sep);

        containerLocationSelector = (FrameLayout) findViewById(R.id.fl_a_asm_location_selector);
        noGpsLayout = (LinearLayout) findViewById(R.id.ll_a_asm_no_gps);
        noGpsInfoLayout = (LinearLayout) findViewById(R.id.ll_a_asm_no_gps_info);
        // The local text variable is reused for several labels that only need a typeface. None of
        // them is kept in a field, so they cannot be updated later through this class.
        TextView text = (TextView) findViewById(R.id.tv_a_asm_no_gps);
        if (text != null) {
            text.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        text = (TextView) findViewById(R.id.tv_a_asm_no_gps_desc);
        if (text != null) {
            text.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        // Both no-GPS buttons, settings and district selection, reuse the local button variable
        // and go to onClick. Only their ids tell them apart.
        Button button = (Button) findViewById(R.id.b_a_asm_no_gps_settings);
        if (button != null) {
            button.setTypeface(FontsUtils.getInstance(this).getMediumTypeface());
            button.setOnClickListener(this);
        }

        button = (Button) findViewById(R.id.b_a_asm_no_gps_select_district);
        if (button != null) {
            button.setTypeface(FontsUtils.getInstance(this).getMediumTypeface());
            button.setOnClickListener(this);
        }

        selectedDistrictText = (TextView) findViewById(R.id.tv_a_asm_no_gps_selected_district);
        if (selectedDistrictText != null) {
            selectedDistrictText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        noGpsLoadingLayout = (LinearLayout) findViewById(R.id.ll_a_asm_no_gps_loading);
        text = (TextView) findViewById(R.id.tv_a_asm_no_gps_loading);
        if (text != null) {
            text.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        // Any exception from tinting the no-GPS spinner is swallowed, so the spinner falls back to
        // its default colour.
        bar = (ProgressBar) findViewById(R.id.pb_a_asm_no_gps);
        if (bar != null) {
            try {
                bar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.yellow_main), PorterDuff.Mode.SRC_IN);
            } catch (Exception e) {
            }
        }


        // Play services update and no-network screens: only the update button is clickable; the
        // no-network texts only get a typeface.
        playServicesUpdateLayout = (LinearLayout) findViewById(R.id.ll_a_asm_gp_update);
        text = (TextView) findViewById(R.id.tv_a_asm_gp_update);
        if (text != null) {
            text.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        button = (Button) findViewById(R.id.b_a_asm_gp_update);
        if (button != null) {
            button.setTypeface(FontsUtils.getInstance(this).getMediumTypeface());
            button.setOnClickListener(this);
        }

        noNetworkLayout = (LinearLayout) findViewById(R.id.ll_a_asm_no_network);
        text = (TextView) findViewById(R.id.tv_a_asm_no_network_title);
        if (text != null) {
            text.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        text = (TextView) findViewById(R.id.tv_a_asm_no_network_description);
        if (text != null) {
            text.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }


        rideDetailsContainer = (FrameLayout) findViewById(R.id.fl_a_asm_ride_details);

        // Two calling-state variants, big and adv, each have their own wait layout and
        // CallingProgressView. Code that switches states has to keep both sets of fields
        // consistent.
        callingScrollView = (ScrollView) findViewById(R.id.sv_a_asm_calling);
        callingBigLayout = (LinearLayout) findViewById(R.id.ll_a_asm_calling_big);
        callingBigWillTakeUpToText = (TextView) findViewById(R.id.tv_a_asm_calling_big_will_take_up_to);
        if (callingBigWillTakeUpToText != null) {
            callingBigWillTakeUpToText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        callingAdvMessageLayout = (LinearLayout) findViewById(R.id.ll_a_asm_calling_adv_message);
        callingAdvMessageTitleText = (TextView) findViewById(R.id.tv_a_asm_calling_adv_message_title);
        if (callingAdvMessageTitleText != null) {
            callingAdvMessageTitleText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        callingAdvMessageContentText = (TextView) findViewById(R.id.tv_a_asm_calling_adv_message_content);
        if (callingAdvMessageContentText != null) {
            callingAdvMessageContentText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        // The CallingProgressView fields receive no listener here, even though the activity
        // implements CallingProgressView.CallingProgressViewClient.
        callingBigProgressView = (CallingProgressView) findViewById(R.id.cpv_a_asm_calling_big_wait);
        callingBigWaitLayout = (RelativeLayout) findViewById(R.id.rl_a_asm_calling_big_wait);

        callingAdvLayout = (LinearLayout) findViewById(R.id.ll_a_asm_calling_adv);
        callingAdvWillTakeUpToText = (TextView) findViewById(R.id.tv_a_asm_calling_adv_will_take_up_to);
        if (callingAdvWillTakeUpToText != null) {
            callingAdvWillTakeUpToText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        callingAdvProgressBar = (ProgressBar) findViewById(R.id.pb_a_asm_calling_adv);
        callingAdvImage = (ImageView) findViewById(R.id.iv_a_asm_calling_adv);
        callingAdvImageTitleText = (TextView) findViewById(R.id.tv_a_asm_calling_adv_image_title);
        if (callingAdvImageTitleText != null) {
            callingAdvImageTitleText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        callingAdvProgressView = (CallingProgressView) findViewById(R.id.cpv_a_asm_calling_adv_wait);
        callingAdvWaitLayout = (RelativeLayout) findViewById(R.id.rl_a_asm_calling_adv_wait);

        callingBigMessageLayout = (LinearLayout) findViewById(R.id.ll_a_asm_calling_big_message);
        callingBigMessageTitleText = (TextView) findViewById(R.id.tv_a_asm_calling_big_message_title);
        if (callingBigMessageTitleText != null) {
            callingBigMessageTitleText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        callingBigMessageContentText = (TextView) findViewById(R.id.tv_a_asm_calling_big_message_content);
        if (callingBigMessageContentText != null) {
            callingBigMessageContentText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        // The detailed notification (ll_a_asm_notification_d) and the collapsed one
        // (ll_a_asm_notification) are separate trees with their own title, description and confirm
        // views. Both confirm views are wired to onClick.
        notificationScrollView = (ScrollView) findViewById(R.id.sv_a_asm_notification);
        detailedNotificationLayout = (LinearLayout) findViewById(R.id.ll_a_asm_notification_d);
        detailedNotificationTitleText = (TextView) findViewById(R.id.tv_a_asm_notification_d_title);
        if (detailedNotificationTitleText != null) {
            detailedNotificationTitleText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        detailedNotificationDescriptionText = (TextView) findViewById(R.id.tv_a_asm_notification_d_description);
        if (detailedNotificationDescriptionText != null) {
            detailedNotificationDescriptionText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        detailedNotificationDescriptionView = findViewById(R.id.v_a_asm_notification_d_description);
        detailedNotificationImage = (ImageView) findViewById(R.id.iv_a_asm_notification_d);
        detailedNotificationCarLayout = (LinearLayout) findViewById(R.id.ll_a_asm_notification_d_car);
        detailedNotificationDriverLayout = (LinearLayout) findViewById(R.id.ll_a_asm_notification_d_driver);
        detailedNotificationPaymentMethodLayout = (LinearLayout) findViewById(R.id.ll_a_asm_notification_d_payment_method);
        detailedNotificationEfTiLayout = (RelativeLayout) findViewById(R.id.rl_a_asm_notification_d_ef_ti);
        detailedNotificationEfTiCompanyText = (TextView) findViewById(R.id.tv_a_asm_notification_d_ef_ti_company);
        if (detailedNotificationEfTiCompanyText != null) {
            detailedNotificationEfTiCompanyText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        detailedNotificationEfLayout = (LinearLayout) findViewById(R.id.ll_a_asm_notification_d_ef);
        detailedNotificationTiLayout = (LinearLayout) findViewById(R.id.ll_a_asm_notification_d_ti);

        detailedNotificationEfToTiIcon = (ImageView) findViewById(R.id.iv_a_asm_notification_d_ef_to_ti);
        detailedNotificationTiToEfIcon = (ImageView) findViewById(R.id.iv_a_asm_notification_d_ti_to_ef);

        detailedNotificationCarSeparator = findViewById(R.id.v_a_asm_notification_d_car);
        detailedNotificationDriverSeparator = findViewById(R.id.v_a_asm_notification_d_driver);
        detailedNotificationPaymentMethodSeparator = findViewById(R.id.v_a_asm_notification_d_payment_method);
        detailedNotificationEfTiSeparator = findViewById(R.id.v_a_asm_notification_d_ef_ti);

        detailedNotificationPaymentMethodIcon = (ImageView) findViewById(R.id.iv_a_asm_notification_d_payment_method);

        addressText2 = (TextView) findViewById(R.id.tv_a_asm_notification_d_car);
        if (addressText2 != null) {
            addressText2.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        addressText3 = (TextView) findViewById(R.id.tv_a_asm_notification_d_driver);
        if (addressText3 != null) {
            addressText3.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        confirmButtonIcon = (TextView) findViewById(R.id.tv_a_asm_notification_d_payment_method);
        if (confirmButtonIcon != null) {
            confirmButtonIcon.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        // The extra parentheses around findViewById have no effect on the cast.
        addressHintText2 = (TextView) (findViewById(R.id.tv_a_asm_notification_d_ef));
        if (addressHintText2 != null) {
            addressHintText2.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        cancelButtonIcon = (TextView) findViewById(R.id.tv_a_asm_notification_d_ef_value);
        if (cancelButtonIcon != null) {
            cancelButtonIcon.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        cancelLabel = (TextView) findViewById(R.id.tv_a_asm_notification_d_ef_notice);
        if (cancelLabel != null) {
            cancelLabel.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        addressText5 = (TextView) findViewById(R.id.tv_a_asm_notification_d_ti);
        if (addressText5 != null) {
            addressText5.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }

        // Despite the field name, this is the detailed notification's confirm button and is
        // clickable.
        cityText2 = (TextView) findViewById(R.id.tv_a_asm_notification_d_confirm);
        if (cityText2 != null) {
            cityText2.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
            cityText2.setOnClickListener(this);
        }

        cancelableButtonsLayout = (LinearLayout) findViewById(R.id.ll_a_asm_notification_d_cancelable_buttons);
        // The cancelable cancel and confirm buttons share the local cpButton1 and are never stored
        // in fields. onClick must tell them apart by id, and their visibility can only be changed
        // through cancelableButtonsLayout.
        TextView cpButton1 = (TextView) findViewById(R.id.tv_a_asm_notification_d_cancelable_buttons_cancel);

        if (cpButton1 != null) {
            cpButton1.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
            cpButton1.setOnClickListener(this);
        }
        cpButton1 = (TextView) findViewById(R.id.tv_a_asm_notification_d_cancelable_buttons_confirm);
        if (cpButton1 != null) {
            cpButton1.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
            cpButton1.setOnClickListener(this);
        }

        collapsedLayout = (LinearLayout) findViewById(R.id.ll_a_asm_notification);

        notificationImage = (ImageView) findViewById(R.id.iv_a_asm_notification);
        notificationLogoLayout = (LinearLayout) findViewById(R.id.ll_a_asm_notification_logo);
        notificationTitleText = (TextView) findViewById(R.id.tv_a_asm_notification_title);
        if (notificationTitleText != null) {
            notificationTitleText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        notificationDescriptionText = (TextView) findViewById(R.id.tv_a_asm_notification_description);
        if (notificationDescriptionText != null) {
            notificationDescriptionText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        }
        notificationDescriptionView = findViewById(R.id.v_a_asm_notification_description);
        notificationConfirmText = (TextView) findViewById(R.id.tv_a_asm_notification_confirm);
        if (notificationConfirmText != null) {
            notificationConfirmText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
            notificationConfirmText.setOnClickListener(this);
        }

        obsoleteNotificationLayout = (LinearLayout) findViewById(R.id.ll_a_asm_notification_obsolete);
        // The obsolete notification's yes and no buttons are kept only as locals. After this
        // method their state can only be reached through obsoleteNotificationLayout or the click
        // callback.
        TextView obsoletePositiveButton = (TextView) findViewById(R.id.tv_a_asm_notification_obsolete_yes);
        if (obsoletePositiveButton != null) {
            obsoletePositiveButton.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
            obsoletePositiveButton.setOnClickListener(this);
        }
        TextView obsoleteNegativeButton = (TextView) findViewById(R.id.tv_a_asm_notification_obsolete_no);
        if (obsoleteNegativeButton != null) {
            obsoleteNegativeButton.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
            obsoleteNegativeButton.setOnClickListener(this);
        }

        mRideFinishedFeedbackView = (ViewRideFinishedFeedback) findViewById(R.id.v_a_asm_vrff);
        if (mRideFinishedFeedbackView != null) {
            // The activity receives ride-finished feedback events through
            // IViewRideFinishedFeedback only when this view is in the layout.
            mRideFinishedFeedbackView.setListener(this);
        }

        // No listener is attached to the version check view here, even though the activity
        // implements IViewAppVersionCheck.
        mAppVersionCheckView = (ViewAppVersionCheck) findViewById(R.id.v_a_asm_avc);

        // This is called after the drawer layout and fragment view are looked up at the top of the
        // method.
        updateDrawerPanelWidth();

        // mapImage is assigned before the map load starts, so it is already set when
        // loadMapAsync() runs.
        mapImage = (ImageView) findViewById(R.id.iv_a_asm_map);
        // Any exception from starting the map load is caught so that view setup still finishes
        // without a map. The stack trace is printed only when BuildConfig.debug is set; otherwise
        // the failure passes silently.
        try {
            loadMapAsync();
        } catch (Exception e) {
            if (BuildConfig.debug) {
                e.printStackTrace();
            }
        }
    }


}
