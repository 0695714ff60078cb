package lt.velsanix.android.ui.activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tyczj.mapnavigator.Navigator;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.EstimateRideTask;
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
import lt.velsanix.android.ui.fragments.LocationSelectorFragment;
import lt.velsanix.android.ui.fragments.NavigationDrawerFragment;
import lt.velsanix.android.ui.fragments.RideDetailsFragment;
import lt.velsanix.android.ui.widget.CallingProgressView;
import lt.velsanix.android.ui.widget.appversioncheck.IViewAppVersionCheck;
import lt.velsanix.android.ui.widget.appversioncheck.ViewAppVersionCheck;
import lt.velsanix.android.ui.widget.custom.CustomEditText;
import lt.velsanix.android.ui.widget.viewridefinishedfeedback.IViewRideFinishedFeedback;
import lt.velsanix.android.ui.widget.viewridefinishedfeedback.ViewRideFinishedFeedback;
import lt.velsanix.android.util.Utils;
import lt.velsanix.android.util.geo.Geo;
import lt.velsanix.android.util.markeranimation.SingleMarkerAnimation;

/**
 * Map screen that drives pickup and destination selection, estimation and the tracking of an
 * active or finished order. Its screen mode is kept in currentState. It implements the callbacks
 * of its tasks, dialogs and widgets directly.
 */
public class ActivityAddressSelectionMap extends EActivity implements
        View.OnClickListener, TextView.OnEditorActionListener,
        OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener,
        GoogleMap.OnCameraIdleListener,
        NavigationDrawerFragment.NavigationDrawerListener,
        DrawerLayout.DrawerListener, View.OnFocusChangeListener,
        CustomEditText.CustomEditTextListener,
        IUpdateAddressFromLocationTaskClient, IRefreshLocationTaskClient,
        IConfirmSelectedLocationTaskClient, SingleMarkerAnimation.SingleMarkerAnimationClient, IMapSettledTaskClient,
        RideDetailsFragment.IRideDetailsFragmentClient, DispatchChangeDialog.DispatchChangeDialogClient, Navigator.OnPathSetListener, ICreateOrderTaskClient,
        IOrderUpdateTaskClient, CallingProgressView.CallingProgressViewClient, PostFeedbackDialog.PostFeedbackDialogClient, ICancelOrderTaskClient, CancelOrderDialog.CancelOrderDialogClient,
        SendMsgDialog.SendMsgDialogClient, IViewRideFinishedFeedback, IViewAppVersionCheck, IEstimateRideTaskClient {

    /**
     * States passed to switchState2. In onBackPressed, states 1, 4 and 5 leave through the default
     * back handling, and every other state returns to the initial state.
     */
    private static final int INITIAL_STATE_WAIT_FOR_ESTIMATION = 1;
    private static final int STATE_LOCATION_SELECTION_FRAGMENT = 2;
    private static final int STATE_ORDER_CONFIRMED = 4;
    private static final int STATE_ORDER_COMPLETED = 5;

    private static final int REQUEST_COMPLETE = 1356;

    private static final int ACTIVITY_REQUEST_DISTRICT_SELECTOR_ID = 3;

    private static boolean initialized;

    // ==========================
    // VIEWS
    // ==========================

    private ScrollView scrollContainer;

    private TextView statusText;
    private View overlayView;
    private ViewRideFinishedFeedback rideFinishedFeedbackView;
    private ViewAppVersionCheck appVersionCheckView;

    private CustomEditText fromAddressEdit;
    private CustomEditText destinationEditText;
    private LinearLayout actionBarLayout;
    private RelativeLayout leftButtonLayout;
    private RelativeLayout addressFieldLayout;
    private RelativeLayout addressLayout3;

    private TextView addressLabel;
    private TextView bottomHintText;
    private DrawerLayout drawerLayout;

    private boolean destinationFieldActive;

    /**
     * Set by a first Menu key down and cleared on long press or on key up. onKeyUp toggles the
     * drawer only while it is true.
     */
    private boolean isOrderScreenVisible = false;


    // ===========================
    // LOCATION
    // ===========================

    private EOrder currentOrder = null;
    private Location lastLocation = null;

    private Geo.GeoLocation fromLocation = null;
    private Geo.GeoLocation toLocation = null;
    private Geo.GeoLocation centerGeoLocation = null;
    private Geo.GeoLocation lastGeoLocation = null;

    // ===========================
    // MAP
    // ===========================

    private TextView arrivingTextView;

    private float mapZoom = 0.0f;

    // ===========================
    // LOGIC
    // ===========================

    private View navigationDrawerView;

    private int districtId = 0;
    private String orderId2 = null;

    private String currencySymbol = "";
    /**
     * -1 until a state has been chosen. Otherwise it holds one of the STATE constants above and is
     * passed to switchState2.
     */
    private int currentState = -1;

    // ===========================
    // COUNTERS
    // ===========================

    private final Handler handler = new Handler();

    private OrderUpdateRunnable orderUpdateRunnable = null;


    private boolean estimateRunning = false;
    private EstimateRideTask estimateRideTask = null;
    private ReEstimationRunnable reEstimationRunnable = new ReEstimationRunnable();
    private String estimateRequestTag = null;
    private boolean isEstimating = false;

    private static boolean appVisible;


    /**
     * Back is consumed by the first visible layer in this order: order panel, ride feedback,
     * version check, drawer, action bar. Only after all of those does it fall through to state
     * handling, so moving a check changes which layer closes first.
     */
    @Override
    public void onBackPressed() {
        // While the order panel is visible, back clears the current order instead of leaving.
        // Analytics are logged only for Arriving, Arrived and Completed, and any failure there is
        // swallowed so the order is still cleared.
        if (scrollContainer.getVisibility() == View.VISIBLE) {
            if (currentOrder != null && currentOrder.getStatus() != null){
                try{
                    Bundle bundle = new Bundle();
                    bundle.putString("From", "ASM");
                    if (currentOrder.getStatus().ordinal() == EOrder.OrderStatus.Arriving.ordinal()){
                        getVelsaNix().getAnalytics().logEvent("Canceled_arriving_dialog",bundle);
                    }else if (currentOrder.getStatus().ordinal() == EOrder.OrderStatus.Arrived.ordinal()) {
                        getVelsaNix().getAnalytics().logEvent("Canceled_arrived_dialog",bundle);
                    }else if (currentOrder.getStatus().ordinal() == EOrder.OrderStatus.Completed.ordinal()) {
                        getVelsaNix().getAnalytics().logEvent("Canceled_completed_dialog",bundle);
                    }

                }
                    catch (Exception e){
                    if(BuildConfig.debug) e.printStackTrace();
                }

            }

            clearCurrentOrder();
            return;
        }

        if (rideFinishedFeedbackView != null && rideFinishedFeedbackView.getVisibility() == View.VISIBLE) {
            onRideFinishedFeedbackClose(true);
            return;
        }

        if (appVersionCheckView != null && appVersionCheckView.getVisibility() == View.VISIBLE) {
            onAppVersionCheckClose(true, false);
            return;
        }

        if (drawerLayout.isDrawerOpen(navigationDrawerView)) {
            drawerLayout.closeDrawer(navigationDrawerView);
            return;
        }

        // With the action bar visible, the activity finishes directly and no state is restored.
        if (actionBarLayout.getVisibility() == View.VISIBLE) {
            finish();
            return;
        }

        // The estimation, confirmed and completed states leave through the default back handling.
        // Every other state, including -1, returns to the initial state after restoring the
        // fields.
        switch (currentState) {
            case INITIAL_STATE_WAIT_FOR_ESTIMATION:
            case STATE_ORDER_CONFIRMED:
            case STATE_ORDER_COMPLETED:
                super.onBackPressed();
                break;

            default:
                // A field left unconfirmed (valid == false) is reverted to the snapshot taken when
                // the address fields were opened in onClick. If that snapshot is null, the
                // location becomes null and the field is emptied.
                if (fromLocation != null && !fromLocation.valid) {
                    fromLocation = centerGeoLocation;
                    // The listener is detached while the text is restored, so the programmatic
                    // change does not reach the CustomEditText callbacks. It is reattached
                    // afterwards, and the cursor is put at the end of the text.
                    fromAddressEdit.setListener(null);
                    fromAddressEdit.setText(centerGeoLocation != null ? centerGeoLocation.name : "");
                    fromAddressEdit.setSelection(fromAddressEdit.getText().toString().length());
                    fromAddressEdit.setListener(this);
                    addressLabel.setText(centerGeoLocation != null ? centerGeoLocation.name : "");
                }

                if (toLocation != null && !toLocation.valid) {
                    toLocation = lastGeoLocation;
                    destinationEditText.setListener(null);
                    destinationEditText.setText(lastGeoLocation != null ? lastGeoLocation.name : "");
                    destinationEditText.setSelection(destinationEditText.getText().toString().length());
                    destinationEditText.setListener(this);
                    bottomHintText.setText(lastGeoLocation != null ? lastGeoLocation.name : "");
                }

                switchState2(getInitialState(), true);

                break;
        }
    }


    /**
     * Only the two address labels set editText, so only they open the keyboard after the switch.
     */
    @Override
    public void onClick(View view) {
        CustomEditText editText = null;

        switch (view.getId()) {
            case R.id.b_a_asm_gp_update:
                checkGooglePlayServices();
                break;

            case R.id.b_a_asm_no_gps_select_district:
                Intent districtPickerIntent = new Intent(this, DistrictPicker.class);
                districtPickerIntent.addFlags(603979776);
                districtPickerIntent.putExtra("ACTIVITY_REQUEST_DISTRICT_SELECTOR_ID", districtId);

                startActivityForResult(districtPickerIntent, ACTIVITY_REQUEST_DISTRICT_SELECTOR_ID);
                break;

            case R.id.b_a_asm_no_gps_settings:
                checkNoGpsSettings();
                break;

            case R.id.iv_v_asm_ob_call:
                onButtonCallClicked2();
                break;

            case R.id.iv_v_asm_ob_msg:
                onMessageButtonClicked();
                break;

            case R.id.ll_a_asm_notification_d_ef:
                handleNotificationEfClick();
                break;

            case R.id.ll_a_asm_notification_d_ti:
                handleNotificationTiClick();
                break;

            case R.id.ll_v_asm_order_info_ef:
                handleOrderInfoEfClick();
                break;

            case R.id.rl_actionbar_left_button:
                onButtonActionBarLeftClicked2();
                break;

            case R.id.rl_actionbar_my_location:
                onButtonActionBarMyLocationClicked2();
                break;

            case R.id.rl_v_asm_location_from_delete:
                onLocationFromDeleteClicked();
                break;

            case R.id.rl_v_asm_location_to_delete:
                onLocationToDeleteClicked();
                break;

            case R.id.rl_v_asm_order_info_ti:
                handleOrderInfoTiClick();
                break;

            case R.id.tv_a_asm_notification_confirm:
            case R.id.tv_a_asm_notification_d_cancelable_buttons_confirm:
            case R.id.tv_a_asm_notification_d_confirm:
            case R.id.tv_a_asm_notification_obsolete_no:
                handleNotificationConfirmClick();
                break;

            case R.id.tv_a_asm_notification_d_cancelable_buttons_cancel:
                handleNotificationCancelClick();
                break;

            case R.id.tv_a_asm_notification_obsolete_yes:
                handleNotificationObsoleteYesClick();
                break;

            case R.id.tv_v_asm_location_from:
                addressLabel.setVisibility(View.GONE);
                fromAddressEdit.setVisibility(View.VISIBLE);
                bottomHintText.setVisibility(View.GONE);
                destinationEditText.setVisibility(View.VISIBLE);
                // Snapshot of both locations, which onBackPressed uses to undo unconfirmed edits.
                // Setting estimateRunning makes the focus change caused by requestFocus skip
                // confirmSelectedLocations2 once; onFocusChange clears the flag again.
                this.centerGeoLocation = fromLocation;
                this.lastGeoLocation = toLocation;
                this.estimateRunning = true;
                fromAddressEdit.requestFocus();
                editText = fromAddressEdit;
                break;

            case R.id.tv_v_asm_location_to:
                addressLabel.setVisibility(View.GONE);
                fromAddressEdit.setVisibility(View.VISIBLE);
                bottomHintText.setVisibility(View.GONE);
                destinationEditText.setVisibility(View.VISIBLE);
                this.centerGeoLocation = fromLocation;
                this.lastGeoLocation = toLocation;
                this.estimateRunning = true;
                destinationEditText.requestFocus();
                editText = destinationEditText;
                break;

            case R.id.tv_v_asm_ob_call:
                onButtonCallTaxiClicked2();
                break;

            case R.id.tv_v_asm_ob_cancel:
                onButtonCancelClicked2(true);
                break;

            case R.id.tv_v_asm_ob_confirm:
                showDefaultPanel();
                break;

            case R.id.tv_v_asm_ob_feedback:
                onFeedbackButtonClicked();
                break;

            case R.id.tv_v_asm_ob_map_type:
                toggleMapType();
                break;

            case R.id.tv_v_asm_ob_new:
                resetForNewOrder(true);
                break;
        }

        // only the address fields open the keyboard
        if (editText != null) {
            Utils.showKeyboard(this, editText);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logDebug("onCreate()");
        // If the map layout cannot be inflated, the screen falls back to OrderCreate or OrderView,
        // chosen by EXTRA_IS_ORDER_CREATE_ACTIVITY. Missing extras also pick OrderCreate, because
        // the lookup's exception is swallowed and the default stays true. The original extras are
        // forwarded, and the early return skips every later initialisation step.
        try {
            setContentView(R.layout.activity_address_selection_map);
        } catch (Exception e) {
            if (BuildConfig.debug) e.printStackTrace();

            logDebug("Google maps error #9021 onCreate()");
            if (BuildConfig.crashlyticsEnabled) {
                FirebaseCrashlytics.getInstance().log("Google maps error #9021 onCreate()");
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            boolean isOrderCreate = true;

            try {
                isOrderCreate = getIntent().getExtras().getBoolean("EXTRA_IS_ORDER_CREATE_ACTIVITY", true);
            } catch (Exception e1) {
            }

            Intent intent;

            if (isOrderCreate) {
                intent = new Intent(this, OrderCreate.class);
            } else {
                intent = new Intent(this, OrderView.class);
            }

            if (getIntent() != null && getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }

            startActivity(intent);
            finish();
            return;
        }

        // These are static, so they are shared by every instance and reset whenever a new instance
        // is created.
        appVisible = false;

        initialized = false;

        // Cached selection and estimation values are dropped so a new screen does not start from
        // stale data. Failures are ignored.
        try {
            getVelsaNix().getPreferences().edit()
                    .remove("PREFS_SELECTED_ADDRESS_FROM_MAP_WITHOUT_SUGGESTIONS")
                    .remove("PREFS_ESTIMATION_DRIVERS")
                    .remove("PREFS_LAST_ESTIMATION_GOT")

                    .apply();
        } catch (Exception e) {
        }

        // Saved instance state takes precedence over intent extras. Both may be null when
        // readExtras is called.
        Bundle bundle = savedInstanceState;

        if (bundle == null && getIntent() != null) {
            bundle = getIntent().getExtras();
        }
        readExtras(bundle);
        // Defaults to "EUR" and is kept if the district is unknown or the lookup throws.
        currencySymbol = "EUR";

        try {
            EDistrict eDistrict = EDatabase.getDistrict(districtId);
            if(eDistrict != null) {
                currencySymbol = eDistrict.getCountry().getCurrency();
            }
        } catch (Exception e){
        }

        // init views
        initViews();

        // shake animations
        initShakeAnimations();

        // current order
        if (orderId2 == null) {
            updateAddressFromLocation2(null);
        } else {
            currentOrder = null;

            try {
                currentOrder = EOrder.fromCursor(getVelsaNix().getDatabase().queryOrder(orderId2));
            } catch (Exception e) {
            }

            // An unreadable order, or one with no status, is dropped, and currentState keeps the
            // value it had before.
            if (currentOrder == null || currentOrder.getStatus() == null) {
                orderId2 = null;
            } else {
                // Relies on the declaration order of EOrder.OrderStatus. Every status before
                // Delayed counts as an active order, while Delayed and everything after it count
                // as completed. Reordering the enum changes which screen an order reopens on.
                if (currentOrder.getStatus().ordinal() < EOrder.OrderStatus.Delayed.ordinal()) {
                    currentState = ActivityAddressSelectionMap.STATE_ORDER_CONFIRMED;

                    logDebug("onCreate() order status=" + currentOrder.getStatus().ordinal() + "; doAllPaymentUrlsExist=" + currentOrder.hasAllUrls() + "; isApproved=" + currentOrder.isApproved());

                    // A New order that has all payment URLs but is not yet approved opens the
                    // approval screen under REQUEST_COMPLETE. The state is still set to confirmed,
                    // so the map shows the active order behind it.
                    if (currentOrder.getStatus().ordinal() == EOrder.OrderStatus.New.ordinal()
                            && currentOrder.hasAllUrls()
                            && !currentOrder.isApproved()) {
                        logDebug("onCreate() order is new and needs approval, starting payment approval");

                        startActivityForResult(new Intent(this, Tele2ApprovalActivity.class)
                                        .putExtra("EXTRA_APPROVAL_URL", currentOrder.getApprovalUrl())
                                        .putExtra("EXTRA_SUCCESS_URL", currentOrder.getSuccessUrl())
                                        .putExtra("EXTRA_CANCEL_URL", currentOrder.getCancelUrl())
                                        .putExtra("EXTRA_ERROR_URL", currentOrder.getErrorUrl()),
                                ActivityAddressSelectionMap.REQUEST_COMPLETE);
                    }
                } else {
                    currentState = ActivityAddressSelectionMap.STATE_ORDER_COMPLETED;
                }

                restoreValues2();
            }
        }

        // Runs whether or not an order was restored, so it may receive -1.
        switchState2(currentState, true);

        // register receiver
        registerReceiver(locationProvidersReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        resetAppVersionCheckShown();

        IntentFilter orderStatusInfoFilter = new IntentFilter("EVENT_ORDER_STATUS_UPDATE");

        LocalBroadcastManager.getInstance(this).registerReceiver(orderStatusReceiver, orderStatusInfoFilter);
    }


    /**
     * Each teardown step is guarded separately because the fallback path in onCreate returns
     * before either receiver is registered, and unregistering a receiver that was never registered
     * throws. One failed step must not stop the rest.
     */
    @Override
    protected void onDestroy() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(orderStatusReceiver);
        } catch (Exception e) {
        }

        try {
            unregisterReceiver(locationProvidersReceiver);
        } catch (Exception e) {
        }

        try {
            handler.removeCallbacks(orderUpdateRunnable);
        } catch (Exception e) {
        }

        cancelArrivingCountDownTimer2();
        cancelDurationTimer2();

        // Cancels a pending estimation so its result is not delivered to a destroyed screen.
        if (estimateRideTask != null) {
            estimateRideTask.cancel(true);
        }
        estimateRideTask = null;

        // Errors from the superclass teardown are logged and not rethrown.
        try {
            super.onDestroy();
        } catch (Exception e) {
            logDebug("Google maps error #9021 onDestroy()");
            if (BuildConfig.crashlyticsEnabled) {
                FirebaseCrashlytics.getInstance().log("Google maps error #9021 onDestroy()");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }


    @Override
    public void onDrawerClosed(View view) {
        leftButtonLayout.setSelected(false);
    }


    @Override
    public void onDrawerOpened(View view) {
        leftButtonLayout.setSelected(true);
    }


    /**
     * Pressing Done on the destination field marks both locations valid, so back will no longer
     * revert them, and returns to the estimation state. Returning false leaves the event
     * unconsumed.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (view.getId()) {
            case R.id.cet_v_asm_location_to:
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        if (fromLocation != null) {
                            fromLocation.valid = true;
                        }

                        if (toLocation != null) {
                            toLocation.valid = true;
                        }

                        hideKeyboard();

                        switchState2(ActivityAddressSelectionMap.INITIAL_STATE_WAIT_FOR_ESTIMATION, true);
                        break;
                }
                break;
        }

        return false;
    }

    /**
     * Only the focused field's clear button can be visible, and only while that field has text.
     * Losing focus hides the clear button of that field.
     */
    @Override
    public void onFocusChange(View view, boolean focused) {
        logDebug("onFocusChange() id=" + view.getId() + "; hasFocus=" + focused);

        if (focused) {
            switch (view.getId()) {
                case R.id.cet_v_asm_location_from:
                case R.id.cet_v_asm_location_to:
                    destinationFieldActive = view.getId() == R.id.cet_v_asm_location_to;
                    if (!destinationFieldActive) {
                        addressLayout3.setVisibility(View.GONE);
                        if (fromAddressEdit.getText().toString().length() > 0) {
                            addressFieldLayout.setVisibility(View.VISIBLE);
                        } else {
                            addressFieldLayout.setVisibility(View.GONE);
                        }

                        // The flag set in onClick suppresses confirmation exactly once. Otherwise,
                        // focusing the pickup field marks the destination as valid and confirms
                        // both locations.
                        if (estimateRunning == false) {
                            if (toLocation != null) {
                                toLocation.valid = true;
                            }
                            confirmSelectedLocations2();
                        } else {
                            this.estimateRunning = false;
                        }
                    } else {
                        addressFieldLayout.setVisibility(View.GONE);
                        if (destinationEditText.getText().toString().length() > 0) {
                            addressLayout3.setVisibility(View.VISIBLE);
                        } else {
                            addressLayout3.setVisibility(View.GONE);
                        }

                        if (estimateRunning == false) {
                            if (fromLocation != null) {
                                fromLocation.valid = true;
                            }
                            confirmSelectedLocations2();
                        } else {
                            this.estimateRunning = false;
                        }
                    }
                    // If the selector fragment is already shown, it is updated in place and the
                    // break below leaves the switch without calling switchState2. If it is missing
                    // or the cast fails, the screen switches into that state instead.
                    if (currentState == ActivityAddressSelectionMap.STATE_LOCATION_SELECTION_FRAGMENT) {
                        LocationSelectorFragment locationSelectorFragment = null;

                        try {
                            locationSelectorFragment = (LocationSelectorFragment) getSupportFragmentManager().findFragmentByTag("LocationSelectorF");
                        } catch (Exception e) {
                            if (BuildConfig.crashlyticsEnabled) {
                                FirebaseCrashlytics.getInstance().log("ASM onFocusChange() unable to cast fragment");
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }

                        if (locationSelectorFragment != null) {
                            locationSelectorFragment.setDistrictId(districtId);
                            locationSelectorFragment.setDestinationMode(destinationFieldActive);
                            locationSelectorFragment.setSearchText(fromAddressEdit.getText().toString().trim());
                            // A null location sends 0.0 for both coordinates. Accuracy is -1.0
                            // when there is no last fix.
                            locationSelectorFragment.setLatitude(!destinationFieldActive ? fromLocation == null ? 0.0 : fromLocation.latitude == 0.0 ? 0.0 : fromLocation.latitude : toLocation == null ? 0.0 : toLocation.latitude == 0.0 ? 0.0 : toLocation.latitude);
                            locationSelectorFragment.setLongitude(!destinationFieldActive ? fromLocation == null ? 0.0 : fromLocation.longitude == 0.0 ? 0.0 : fromLocation.longitude : toLocation == null ? 0.0 : toLocation.longitude == 0.0 ? 0.0 : toLocation.longitude);
                            locationSelectorFragment.setAccuracy(lastLocation == null ? -1.0f : lastLocation.getAccuracy());

                            locationSelectorFragment.setAddressText((destinationFieldActive ? destinationEditText : fromAddressEdit).getText().toString().trim());

                            updateTitleText(getString(destinationFieldActive ? 2131755236 : 2131755339));

                            break;
                        }
                    }

                    switchState2(ActivityAddressSelectionMap.STATE_LOCATION_SELECTION_FRAGMENT, true);
                    break;

                default:
                    break;
            }
        } else {
            switch (view.getId()) {
                case R.id.cet_v_asm_location_from:
                    addressFieldLayout.setVisibility(View.GONE);
                    break;
                case R.id.cet_v_asm_location_to:
                    addressLayout3.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * The first Menu key down arms the drawer toggle and starts tracking, which lets a long press
     * be reported. Repeats do not re-arm it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        logDebug("onKeyDown()");
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                event.startTracking();
                if (event.getRepeatCount() == 0) {
                    isOrderScreenVisible = true;
                }
                return true;
            } else
                return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A long press disarms the toggle, so the release that follows does nothing.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            isOrderScreenVisible = false;
            return true;
        }
        return false;
    }

    /**
     * A short Menu press toggles the drawer on release. If toggling throws, the key is passed to
     * the default handling instead.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (isOrderScreenVisible) {
                try {
                    toggleNavigationDrawer();
                } catch (Exception e) {
                    if (BuildConfig.debug) e.printStackTrace();
                    return super.onKeyUp(keyCode, event);
                }
            }
            isOrderScreenVisible = false;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    public void onCameraMoveStarted(int reason) {
    }


    @Override
    public void onCameraMove() {
    }


    @Override
    public void onCameraMoveCanceled() {
    }


    @Override
    public void onCameraIdle() {
    }
}
