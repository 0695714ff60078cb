package lt.velsanix.android.ui.activity;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tyczj.mapnavigator.Directions;
import com.tyczj.mapnavigator.Navigator;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javolution.util.FastList;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.database.DatabaseHandler;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.ECompany;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.model.OrderSummary;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.CancelOrderTask;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.CreateOrderTask;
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
import lt.velsanix.android.ui.widget.viewridefinishedfeedback.ViewRideFinishedFeedback;
import lt.velsanix.android.util.Utils;
import lt.velsanix.android.util.geo.Geo;
import lt.velsanix.android.util.markeranimation.SingleMarkerAnimation;

public class ActivityAddressSelectionMap extends EActivity implements View.OnClickListener, TextView.OnEditorActionListener,
        OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener,
        NavigationDrawerFragment.NavigationDrawerListener, DrawerLayout.DrawerListener, View.OnFocusChangeListener, CustomEditText.CustomEditTextListener,
        IUpdateAddressFromLocationTaskClient, IRefreshLocationTaskClient, IConfirmSelectedLocationTaskClient, SingleMarkerAnimation.SingleMarkerAnimationClient,
        IMapSettledTaskClient, RideDetailsFragment.IRideDetailsFragmentClient, DispatchChangeDialog.DispatchChangeDialogClient,
        Navigator.OnPathSetListener, ICreateOrderTaskClient, IOrderUpdateTaskClient, CallingProgressView.CallingProgressViewClient,
        PostFeedbackDialog.PostFeedbackDialogClient, ICancelOrderTaskClient, CancelOrderDialog.CancelOrderDialogClient, SendMsgDialog.SendMsgDialogClient,
        IViewRideFinishedFeedback, IViewAppVersionCheck, IEstimateRideTaskClient {

    /**
     * Necessary view references
     */
    private ScrollView scrollContainer;
    private LinearLayout addressPanel;
    private TextView callingAdvImageTitleText;
    private View overlayView;
    private ViewRideFinishedFeedback rideFinishedFeedbackView;
    private CallingProgressView callingProgressView;
    private RelativeLayout actionBarLoadingLayout;
    private LinearLayout detailsContainerLayout;
    private TextView callingBigMessageContentText;
    private CallingProgressView callingBigProgressView;
    private TextView callingStatusText;
    private RelativeLayout searchLayout;
    private RelativeLayout callingBigWaitLayout;
    private View shadowView;
    private RelativeLayout addressLayout;
    private RelativeLayout mapOverlayLayout;
    private TextView addressLabel;
    private ImageView efToTiIcon;
    private TextView bottomHintText;

    /**
     * Activity variables
     */
    private Long orderId = null;
    private float mapZoom = 0.0F;
    /**
     * -1 means no state has been set yet. Only state 3 lets the call button create an order, and
     * an approved payment moves the activity to state 4.
     */
    private int currentState = -1;
    private Marker pickupMarker = null;
    private boolean autoCameraEnabled = true;
    private boolean isLocationFollowing = false;

    private EOrder currentOrder = null;
    private EDistrict currentDistrict = null;
    private int districtId = 0;
    private String orderCode = null;

    private Location lastLocation = null;
    private Geo.GeoLocation fromLocation = null;
    private Geo.GeoLocation currentLocation = null;
    private Geo.GeoLocation toLocation = null;
    private Directions directions = null;
    private String currencySymbol = "";

    /**
     * 0 when the driver location came without a timestamp.
     */
    private long driverLocationTime = 0L;
    private Double driverLatitude = null;
    private Double driverLongitude = null;
    private Integer driverDirection = null;

    private CreateOrderTask createOrderTask = null;
    private String paymentMethodId = null;
    private String paymentMethodType = null;
    private String orderNotes = null;
    private long createdAt = 0L;
    private boolean isExpressOrder = false;

    private ArrivingCountDownTimer arrivingTimer = null;
    /**
     * -1 means nothing is pending. 1 is approved, 2 cancelled and 3 error, as handled in
     * checkActivityResult, which resets the value to -1 after use.
     */
    private int activityResult = -1;

    private ReEstimationRunnable reEstimationRunnable = new ReEstimationRunnable();
    private String estimateRequestTag = null;
    private boolean isEstimating = false;

    private CancelOrderTask cancelOrderTask = null;

    /**
     * Acts only in state 3, and only while no create task is held, so a repeated tap cannot start
     * a second order.
     */
    private void onButtonCallTaxiClicked() {
        logDebug("onButtonCallTaxiClicked()");

        final int panelState = currentState;
        switch (panelState) {
            case 3:
                if (createOrderTask == null) {
                    // The preference defaults to true and is cleared before the dialog is shown,
                    // so the dialog appears at most once. If showing it throws, this same tap goes
                    // on to create the order.
                    if (getVelsaNix().getPreferences().getBoolean("PREFS_CARRIERS_NOT_VIEWED", true)) {
                        logDebug("onButtonCallTaxiClicked() carriersNotViewed=true");
                        getVelsaNix().getPreferences().edit().putBoolean("PREFS_CARRIERS_NOT_VIEWED", false).apply();

                        try {
                            showCarriersNotViewedDialog();
                            return;
                        } catch (Exception ignored) {
                        }
                    }

                    // cache variables from RideDetailsFragment
                    String estimateTag = null;
                    Directions directions = null;
                    // Without the fragment, the payment fields keep their earlier values,
                    // estimateTag stays null and the activity's own directions are used. A failed
                    // cast is reported to Crashlytics only when that is enabled, and order
                    // creation still continues.
                    try {
                        RideDetailsFragment fragment = (RideDetailsFragment) getSupportFragmentManager()
                                .findFragmentByTag("RideDetailsFragment");
                        if (fragment != null) {
                            // A failed payment or capacity check ends the tap without creating an
                            // order and without touching history.
                            if (!fragment.checkPaymentMethod(false, true)) {
                                logDebug("onButtonCallTaxiClicked() checkPaymentMethod=false");
                                return;
                            }

                            if (!fragment.checkPassengerCapacity()) {
                                logDebug("onButtonCallTaxiClicked() checkPassengerCapacity=false");
                                return;
                            }

                            paymentMethodId = fragment.getPaymentMethodId();
                            paymentMethodType = fragment.getPaymentMethodType();
                            directions = fragment.getDirections();
                            estimateTag = estimateRequestTag;
                        }
                    } catch (Exception e) {
                        if (BuildConfig.crashlyticsEnabled) {
                            FirebaseCrashlytics.getInstance().log("ASM onButtonCallTaxiClicked() unable to cast fragment");
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                    final EDatabase db = getVelsaNix().getDatabase();
                    db.ensureLoaded();

                    final String fromAddressText = addressLabel.getText().toString().trim();
                    final String toAddressText = bottomHintText.getText().toString().trim();
                    try {
                        if (fromAddressText.length() > 0) {
                            // History is written before the order task starts, whatever its
                            // outcome. A missing location, or one with either coordinate exactly
                            // 0, is stored as 0 and 0. Failures are ignored.
                            db.addHistory(fromAddressText,
                                    (fromLocation == null || fromLocation.latitude == 0 || fromLocation.longitude == 0) ? 0 : fromLocation.latitude,
                                    (fromLocation == null || fromLocation.latitude == 0 || fromLocation.longitude == 0) ? 0 : fromLocation.longitude,
                                    currentDistrict != null ? currentDistrict.getId() : 0);
                        }
                        if (toAddressText.length() > 0) {
                            db.addHistory(toAddressText,
                                    (toLocation == null || toLocation.latitude == 0 || toLocation.longitude == 0) ? 0 : toLocation.latitude,
                                    (toLocation == null || toLocation.latitude == 0 || toLocation.longitude == 0) ? 0 : toLocation.longitude,
                                    currentDistrict != null ? currentDistrict.getId() : 0);
                        }
                    } catch (Exception ignored) {
                    }

                    logDebug("onButtonCallTaxiClicked() executing mCreateOrderTask");

                    // The canceled-by-user flag is cleared before the order task is created.
                    try {
                        // clear pref regardless whether the order was created
                        getVelsaNix().getPreferences().edit().remove("PREFS_ORDER_CANCELED_BY_USER").apply();
                    } catch (Exception ignored) {
                    }

                    if (createOrderTask != null) {
                        createOrderTask.cancel(true);
                    }

                    String pickupAddress = addressLabel.getText().toString().trim();
                    String destinationAddress = bottomHintText.getText().toString().trim();
                    // Three pickup candidates are passed: fromLocation, currentLocation and the
                    // marker position. The marker position is null when there is no marker or it
                    // has no position.
                    final Geo.GeoLocation pickupLocation2 = fromLocation;

                    Geo.GeoLocation pickupLocation = currentLocation;
                    Geo.GeoLocation pickupWithMarkerLocation = null;
                    Geo.GeoLocation destinationLocation = toLocation;

                    if (pickupMarker != null && pickupMarker.getPosition() != null) {
                        pickupWithMarkerLocation = new Geo.GeoLocation(pickupMarker.getPosition().latitude, pickupMarker.getPosition().longitude);
                    }

                    createOrderTask =
                            new CreateOrderTask(
                                    this,
                                    districtId,
                                    paymentMethodId,
                                    paymentMethodType,
                                    isExpressOrder,
                                    pickupAddress,
                                    destinationAddress,
                                    pickupLocation2,
                                    pickupLocation,
                                    pickupWithMarkerLocation,
                                    destinationLocation,
                                    orderNotes,
                                    createdAt,
                                    lastLocation,
                                    directions != null ? directions : this.directions,
                                    getVelsaNix().getUser(),
                                    getVelsaNix().isUserLoggedIn(),
                                    estimateTag);
                    // The thread pool executor keeps this task from waiting behind other
                    // AsyncTasks on the default serial executor.
                    createOrderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    logDebug("onButtonCallTaxiClicked() mCreateOrderTask already running");
                }
                break;
        }
    }

    /**
     * Shows the UI for a status change of the current order. The old status comes from
     * currentOrder, so this must run before currentOrder is replaced by the new order. Most
     * branches skip a repeat of the same status unless forceShow is set. Early returns also skip
     * making scrollContainer visible at the end.
     */
    private void showNotification(final EOrder.OrderStatus newOrderStatus, final EOrder order, String summaryMessageId, String smallNotificationMessage, boolean forceShow) {
        logDebug("showNotification() newOrderStatus=" + (newOrderStatus != null ? newOrderStatus.toString() : "null") + "; forceShow=" + forceShow);

        if (order == null || currentOrder == null) {
            return;
        }

        final EOrder.OrderStatus oldStatus = currentOrder.getStatus();

        if (oldStatus == null || newOrderStatus == null) {
            return;
        }

        // Every branch here depends on the declaration order of EOrder.OrderStatus. Statuses
        // declared before Delayed only refresh the wait minutes, and only Waiting with a non-empty
        // message shows anything. Reordering the enum changes which branch a status takes.
        if (newOrderStatus.ordinal() < EOrder.OrderStatus.Delayed.ordinal()) {
            updateWaitMinutes();
            if (newOrderStatus.ordinal() == EOrder.OrderStatus.Waiting.ordinal()
                    && smallNotificationMessage != null && smallNotificationMessage.length() > 0) {
                invalidateNotificationGeneral(null, smallNotificationMessage, newOrderStatus);
                detailsContainerLayout.setVisibility(View.VISIBLE);
                addressPanel.setVisibility(View.GONE);
            } else {
                return;
            }
        } else if (newOrderStatus.ordinal() == EOrder.OrderStatus.Delayed.ordinal()) {
            if (oldStatus.ordinal() != newOrderStatus.ordinal() || forceShow) {
                // A delayed order with no reservation time (0 or less) shows nothing. The
                // reservation time is formatted in the default locale and wrapped in bold tags.
                if (order.getDateReserved() > 0) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

                    String message = getString(R.string.order_delayed_message,
                            "<b>" + dateFormat.format(new Date(order.getDateReserved())) + "</b>");
                    invalidateOrderInfo(getString(R.string.message), message, order);

                    detailsContainerLayout.setVisibility(View.GONE);

                    updateExpandedState(true, true);
                    addressPanel.setVisibility(View.VISIBLE);
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (newOrderStatus.ordinal() == EOrder.OrderStatus.Arriving.ordinal()) {
            if (oldStatus.ordinal() == newOrderStatus.ordinal() &&
                    currentOrder.getDateToArrive() == order.getDateToArrive() &&
                    !forceShow) {
                return;
            }

            logDebug("currentTime=" + System.currentTimeMillis());
            logDebug("oldDateToArrive=" + currentOrder.getDateToArrive());
            logDebug("newDateToArrive=" + order.getDateToArrive());

            long currentTime = System.currentTimeMillis();

            boolean shouldShow1 = false;
            String arrivingMessage = null;
            if (currentOrder.getDateToArrive() == 0) {
                // first time
                if (order.getDateToArrive() == 0) {
                    shouldShow1 = false;
                } else {
                    shouldShow1 = true;
                    // Whole seconds are taken by integer division before rounding up to minutes.
                    // For example, 150500 ms ahead becomes 150 s, then 2.5, then 3 minutes. A time
                    // already in the past gives a negative count, which is shown as "0".
                    int minutes = (int) Math.ceil((double) ((order.getDateToArrive() - currentTime) / 1000L) / 60.0);
                    arrivingMessage =
                            getString(R.string.order_arriving_message, minutes >= 0 ? Integer.toString(minutes) : "0");
                }
            } else {
                // this is the next time
                if (order.getDateToArrive() == 0) {
                    shouldShow1 = false;
                } else if (currentOrder.getDateToArrive() != order.getDateToArrive()) {
                    shouldShow1 = true;
                    // The change is measured from the old arrival time while it is still ahead,
                    // otherwise from now. For example, with the old time 300 s ahead and the new
                    // one 480 s ahead, the gap is 180 s, which is 3 minutes and is then reduced to
                    // 2 below because the old time has not passed yet.
                    long oldValue = Math.max(currentOrder.getDateToArrive(), currentTime);
                    int minutes = (int) Math.ceil((double) ((order.getDateToArrive() - oldValue) / 1000L) / 60.0);
                    if (minutes > 0) {
                        if (minutes != 1 && currentOrder.getDateToArrive() - currentTime >= 0) {
                            minutes -= 1;
                        }
                        arrivingMessage = getString(R.string.order_arriving_message_2, Integer.toString(minutes));
                    } else {
                        int minutes2 = (int) Math.ceil((double) ((order.getDateToArrive() - currentTime) / 1000L) / 60.0);
                        arrivingMessage =
                                getString(R.string.order_arriving_message,
                                        minutes2 > 0 ? Integer.toString(minutes2) : "0");
                    }
                } else {
                    shouldShow1 = false;
                }
            }

            if (!shouldShow1) {
                return;
            }

            // Analytics failures never block the UI update, and the stack trace is printed only in
            // debug builds.
            try {
                Bundle params = new Bundle();
                params.putString("From", "ASM");
                getVelsaNix().getAnalytics().logEvent("Showed_arriving_dialog", params);
            } catch (Exception e) {
                if (BuildConfig.debug) {
                    e.printStackTrace();
                }
            }

            invalidateOrderInfo(arrivingMessage, null, order);

            detailsContainerLayout.setVisibility(View.GONE);

            updateExpandedState(true, true);
            addressPanel.setVisibility(View.VISIBLE);
        } else if (newOrderStatus.ordinal() == EOrder.OrderStatus.Arrived.ordinal()) {
            if (oldStatus.ordinal() == newOrderStatus.ordinal() && !forceShow) {
                return;
            }

            try {
                Bundle params = new Bundle();
                params.putString("From", "ASM");
                getVelsaNix().getAnalytics().logEvent("Showed_arrived_dialog", params);
            } catch (Exception e) {
                if (BuildConfig.debug) {
                    e.printStackTrace();
                }
            }

            invalidateOrderInfo(
                    getString(R.string.driver_arrived_for_order),
                    null,
                    order);

            detailsContainerLayout.setVisibility(View.GONE);

            updateExpandedState(false, true);
            addressPanel.setVisibility(View.VISIBLE);
        } else if (newOrderStatus.ordinal() == EOrder.OrderStatus.Carrying.ordinal()) {
            if (oldStatus.ordinal() == newOrderStatus.ordinal() && !forceShow) {
                return;
            }

            try {
                Bundle params = new Bundle();
                params.putString("From", "ASM");
                getVelsaNix().getAnalytics().logEvent("Seen_carrying_state", params);
            } catch (Exception e) {
                if (BuildConfig.debug) {
                    e.printStackTrace();
                }
            }
            // Carrying only logs an analytics event and leaves the panels as they are.
            return;
        } else if (newOrderStatus.ordinal() == EOrder.OrderStatus.Completed.ordinal()) {
            if (oldStatus.ordinal() == newOrderStatus.ordinal() && !forceShow) {
                return;
            }

            try {
                Bundle params = new Bundle();
                params.putString("From", "ASM");
                getVelsaNix().getAnalytics().logEvent("Showed_completed_dialog", params);
            } catch (Exception e) {
                if (BuildConfig.debug) {
                    e.printStackTrace();
                }
            }

            detailsContainerLayout.setVisibility(View.GONE);
            addressPanel.setVisibility(View.GONE);
            scrollContainer.setVisibility(View.GONE);

            // When the feedback view exists it replaces the summary message and returns early,
            // leaving scrollContainer hidden. Adjust-resize makes the window shrink for the soft
            // keyboard instead of the keyboard covering the view. The currency falls back to
            // currencySymbol when the order carries none.
            if (rideFinishedFeedbackView != null) {
                try {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                } catch (Exception ignored) {
                }
                rideFinishedFeedbackView.reset();
                rideFinishedFeedbackView.bindOrder(order,
                        order.getCurrency() != null && order.getCurrency().length() > 0 ? order.getCurrency() : currencySymbol,
                        getVelsaNix().getPreferences().getString("PREFS_FEEDBACK_EMAIL", null));
                rideFinishedFeedbackView.setVisibility(View.VISIBLE);
                return;
            } else {
                String summaryMessageTitle = null;
                String summaryMessageBody = null;
                // Without a pushed message, the stored summary is looked up by orderCode, falling
                // back to the code of currentOrder.
                if (smallNotificationMessage == null || smallNotificationMessage.length() == 0) {
                    DatabaseHandler db = new DatabaseHandler(this);
                    OrderSummary orderSummary = db.getOrderSummary(this,
                            (orderCode != null ? orderCode : (currentOrder != null ? currentOrder.getOrderCode() : null)));

                    if (orderSummary != null) {
                        smallNotificationMessage = orderSummary.getSummary();
                        summaryMessageId = orderSummary.getMessageId();
                    }
                }

                if (smallNotificationMessage != null && smallNotificationMessage.length() > 0 &&
                        summaryMessageId != null && summaryMessageId.length() > 0) {
                    // The last message id is stored only when both the message and its id are
                    // non-empty.
                    getVelsaNix().getPreferences().edit().putString("PREFS_LAST_MESSAGE_ID", summaryMessageId).apply();
                    // Splits at the first '!', '.' or ':' into at most two parts and drops the
                    // separator. For example, "Thanks! Fare 5" gives the title "Thanks" and the
                    // body " Fare 5". Without a separator both stay null here, so only the default
                    // title and completed text are shown.
                    String[] splittedMessage = smallNotificationMessage.split("[!.:]", 2);
                    if (splittedMessage.length > 1) {
                        summaryMessageTitle = splittedMessage[0];
                        summaryMessageBody = splittedMessage[1];
                    }
                }

                if (summaryMessageTitle == null || summaryMessageTitle.trim().length() == 0) {
                    summaryMessageTitle = getString(R.string.driver_completes_order);
                }

                String message = getString(R.string.order_completed_message);
                if (summaryMessageBody != null && summaryMessageBody.trim().length() > 0) {
                    message += "<br>" + summaryMessageBody;
                }

                invalidateNotificationGeneral(summaryMessageTitle, message, newOrderStatus);
            }

            detailsContainerLayout.setVisibility(View.VISIBLE);
            addressPanel.setVisibility(View.GONE);
        } else if (newOrderStatus.ordinal() == EOrder.OrderStatus.Canceled.ordinal()) {
            // Forced display always uses the fixed cancel texts and ignores the supplied message.
            // Canceled has no same-status check, so every call that carries a message and an id
            // shows it again.
            if (forceShow) {
                String message = getString(R.string.order_canceled_message);

                invalidateNotificationGeneral(getString(R.string.driver_cancels_order), message, newOrderStatus);
            } else {
                if (summaryMessageId != null && summaryMessageId.length() > 0 &&
                        smallNotificationMessage != null && smallNotificationMessage.length() > 0) {
                    getVelsaNix().getPreferences().edit().putString("PREFS_LAST_MESSAGE_ID", summaryMessageId).apply();

                    String[] splittedMessage = smallNotificationMessage.split("[!.:]", 2);
                    String summaryMessageTitle = null;
                    // without a separator the whole message is shown as the body
                    String summaryMessageBody = smallNotificationMessage;
                    if (splittedMessage.length > 1) {
                        summaryMessageTitle = splittedMessage[0];
                        summaryMessageBody = splittedMessage[1];
                    }

                    if (summaryMessageTitle == null || summaryMessageTitle.length() == 0) {
                        summaryMessageTitle = getString(R.string.driver_cancels_order);
                    }

                    invalidateNotificationGeneral(summaryMessageTitle, summaryMessageBody, newOrderStatus);
                } else {
                    return;
                }
            }

            detailsContainerLayout.setVisibility(View.VISIBLE);
            addressPanel.setVisibility(View.GONE);
        } else if (newOrderStatus.ordinal() == EOrder.OrderStatus.Obsolete.ordinal()) {
            if (oldStatus.ordinal() == newOrderStatus.ordinal() && !forceShow) {
                return;
            }

            String message = getString(R.string.order_obsolete_message);
            boolean shouldShowCarriersSelectionAdvice = false;
            try {
                // The carriers advice is shown when the company list is null, when it already
                // covers all active companies, or on any exception, for example a null
                // currentDistrict. The last argument passes 1 or 0 for that choice.
                FastList<ECompany> districtCompanies = EDatabase.getDistrictCompaniesFiltered(districtId);
                shouldShowCarriersSelectionAdvice =
                        districtCompanies == null || districtCompanies.size() >= currentDistrict.countActiveCompanies();
            } catch (Exception e) {
                shouldShowCarriersSelectionAdvice = true;
            }
            invalidateNotificationGeneral(message,
                    getString(shouldShowCarriersSelectionAdvice
                            ? R.string.message_to_the_passenger_taxi_not_found_1
                            : R.string.message_to_the_passenger_taxi_not_found_2),
                    newOrderStatus,
                    shouldShowCarriersSelectionAdvice ? 1 : 0);

            detailsContainerLayout.setVisibility(View.VISIBLE);
            addressPanel.setVisibility(View.GONE);
            scrollContainer.setVisibility(View.VISIBLE);

            try {
                Bundle params = new Bundle();
                params.putString("From", "Obsolete");
                getVelsaNix().getAnalytics().logEvent("Showed_carriers_selection_advice", params);
            } catch (Exception e) {
                if (BuildConfig.debug) {
                    e.printStackTrace();
                }
            }
            // Returns before the final visibility line, which is why scrollContainer is made
            // visible above.
            return;
        } else {
            return;
        }

        // Reached only by the Waiting, Delayed, Arriving and Arrived branches, by Completed when
        // there is no feedback view, and by Canceled.
        scrollContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Focus is moved off the edit fields before the keyboard is hidden from the view that now
     * holds focus.
     */
    private void hideKeyboard() {
        searchLayout.requestFocus();
        Utils.hideKeyboard(getCurrentFocus());
    }

    /**
     * When the flag is set and the status is Delayed or later, the ride cost is checked instead of
     * cancelling. Any exception, including a null currentOrder while the flag is set, is swallowed
     * and nothing happens.
     */
    private void onButtonCancelClicked(boolean completeOrderAndAskPayment) {
        logDebug("onButtonCancelClicked()");

        try {
            if (completeOrderAndAskPayment && currentOrder.getStatus().ordinal() >= EOrder.OrderStatus.Delayed.ordinal()) {
                onCheckRideCostClicked();
            } else {
                // A previous cancel task is cancelled so that only the latest request runs.
                if (cancelOrderTask != null) {
                    cancelOrderTask.cancel(true);
                }
                cancelOrderTask = new CancelOrderTask(this,
                        orderCode,
                        getVelsaNix().getUser(),
                        null,
                        "ASM",
                        currentOrder != null ? Long.valueOf(currentOrder.getDateCreated()) : null);
                cancelOrderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Each stored result is handled once. Approval marks the current order as approved and
     * switches to state 4. Any other value hides the wait dialog and cancels the order.
     */
    private void checkActivityResult() {
        logDebug("checkActivityResult()");

        if (activityResult != -1) {
            if (activityResult == 1) {
                // payment approved successfully
                logDebug("onActivityResult() REQUEST_PAYMENT_APPROVE, result=RESULT_SUCCESS");
                currentOrder.setApproved(true);
                switchState(4, true);
            } else {
                if (activityResult == 2) {
                    // payment approval was cancelled
                    logDebug("onActivityResult() REQUEST_PAYMENT_APPROVE, result=RESULT_CANCELED");

                } else if (activityResult == 3) {
                    // payment approval error happened
                    logDebug("onActivityResult() REQUEST_PAYMENT_APPROVE, result=RESULT_ERROR");

                } else {
                    // other error
                    logDebug("onActivityResult() REQUEST_PAYMENT_APPROVE, result=not known");
                }
                showPleaseWaitDialog(false, null);
                onButtonCancelClicked(false);
            }
            activityResult = -1;
        }
    }

    private void showDefaultPanel() {
        onButtonConfirmClicked(true);
    }

    /**
     * Any running timer is cancelled first so that only one countdown runs at a time.
     */
    private void startArrivingCountDownTimer(long timeMillis) {
        logDebug("startArrivingCountDownTimer()");

        if (arrivingTimer != null) {
            cancelArrivingCountDownTimer();
        }

        arrivingTimer = new ArrivingCountDownTimer(timeMillis);
        arrivingTimer.start();
    }

    @Override
    public void onSetDriverLatLong(Double latitude, Double longitude, Integer direction, Long locationTimestamp) {
        logDebug("onSetDriverLatLong() latitude=" + latitude + "; longitude=" + longitude +
                "; direction=" + direction + "; locationTimestamp=" + (locationTimestamp != null ? locationTimestamp : "null"));
        driverLatitude = latitude;
        driverLongitude = longitude;
        driverDirection = direction;
        // A missing timestamp is stored as 0. The coordinates and direction are stored as given
        // and may be null.
        driverLocationTime = locationTimestamp != null ? locationTimestamp : 0;
    }
}
