package lt.velsanix.android.ui.activity;

import android.app.Activity;
import android.location.Location;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.tyczj.mapnavigator.Navigator;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Timer;
import lt.velsanix.android.R;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.ECompany;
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
import lt.velsanix.android.util.geo.Geo;
import lt.velsanix.android.util.markeranimation.SingleMarkerAnimation;

public class ActivityAddressSelectionMap extends EActivity implements
        View.OnClickListener, TextView.OnEditorActionListener,
        OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener,
        GoogleMap.OnCameraIdleListener, NavigationDrawerFragment.NavigationDrawerListener, DrawerLayout.DrawerListener,
        View.OnFocusChangeListener, CustomEditText.CustomEditTextListener,
        IUpdateAddressFromLocationTaskClient, IRefreshLocationTaskClient,
        IConfirmSelectedLocationTaskClient, SingleMarkerAnimation.SingleMarkerAnimationClient,
        IMapSettledTaskClient, RideDetailsFragment.IRideDetailsFragmentClient,
        DispatchChangeDialog.DispatchChangeDialogClient, Navigator.OnPathSetListener,
        ICreateOrderTaskClient, IOrderUpdateTaskClient, CallingProgressView.CallingProgressViewClient,
        PostFeedbackDialog.PostFeedbackDialogClient, ICancelOrderTaskClient, CancelOrderDialog.CancelOrderDialogClient,
        SendMsgDialog.SendMsgDialogClient, IViewRideFinishedFeedback, IViewAppVersionCheck,
        IEstimateRideTaskClient {

    private static boolean initialized = false;

    /*
     * Layout elements / controls references
     */
    private ImageView actionBarBackIcon;
    private ImageView actionBarMenuIcon;
    private View overlayView;
    private TextView actionBarAddressTextView;
    private ImageView carIcon;
    private TextView addressText;
    private TextView carrierText;
    private TextView detailsText;
    private TextView efText;
    private TextView efValueText;
    private View dateDivider;
    private View carSeparator;
    private View carrierSeparator;
    private View arrivalDivider;
    private TextView arrivingTextView;
    private TextView carTypeValueText;
    private TextView destinationEditTextView;
    private ImageView arrowIcon;
    private LinearLayout addressListPanel;
    private LinearLayout favoritesLayout;
    private RelativeLayout leftButtonLayout;

    private LinearLayout addressFieldsPanel;

    private LinearLayout bottomBarLayout;

    private RelativeLayout mapComponentsLayout;

    private LinearLayout bottomPanel2;
    private RelativeLayout addressLayout2;
    private RelativeLayout carrierLayout;
    private RelativeLayout extraLayout;
    private RelativeLayout efTiLayout;
    private RelativeLayout destinationEditLayout;
    private ImageView efToTiIcon;

    private RelativeLayout arrivingContainer;

    /*
     * Other common values
     */
    private Long orderId = null;
    private float mapZoom = 0.0F;

    /**
     * -1 until a state is set; invalidateExpandableOrderInfo checks it against 5.
     */
    private int currentState = -1;

    private boolean autoZoomEnabled = true;
    private boolean isLocationFollowing = false;

    /*
     * Cached data
     */
    private EOrder currentOrder = null;

    private EDistrict currentDistrict = null;

    /**
     * Used only to load the district from the database when currentDistrict is not cached.
     */
    private int districtId = 0;

    private Geo.GeoLocation fromLocation = null;

    private Geo.GeoLocation currentLocation = null;

    /**
     * Appended after every price, so when it is empty the price texts end in a space.
     */
    private String currencySymbol = "";

    /**
     * Null until the driver position is known; 0 is treated like null when the distance is
     * computed.
     */
    private Double driverLatitude = null, driverLongitude = null;

    private boolean estimateRunning = false;

    private ArrivingCountDownTimer arrivingTimer = null;

    private Timer durationTimer = null;

    /**
     * While non-zero, invalidateExpandableOrderInfo leaves the bottom panel and destination row
     * visibility unchanged.
     */
    private int markerAnimationCount = 0;

    private int activityResult = Activity.RESULT_OK;

    private ReEstimationRunnable reEstimationRunnable = new ReEstimationRunnable();

    private String estimateRequestTag = null;

    /**
     * Shows the expandable order panel only for statuses from Delayed through Completed, using
     * OrderStatus ordinals, so reordering that enum changes which statuses show it. The cached
     * order counts only while currentState is 5; otherwise the passed order decides. With neither
     * in range, every section is hidden and both timers are cancelled at the end.
     */
    private void invalidateExpandableOrderInfo(EOrder order) {
        logDebug("invalidateExpandableOrderInfo()");

        boolean visibilityAllowed = false;

        // 5 is the order state
        if (currentState == 5 && currentOrder != null && currentOrder.getStatus() != null
                && currentOrder.getStatus().ordinal() >= EOrder.OrderStatus.Delayed.ordinal()
                && currentOrder.getStatus().ordinal() <= EOrder.OrderStatus.Completed.ordinal()) {
            visibilityAllowed = true;
        } else if (order != null && order.getStatus() != null
                && order.getStatus().ordinal() >= EOrder.OrderStatus.Delayed.ordinal()
                && order.getStatus().ordinal() <= EOrder.OrderStatus.Completed.ordinal()) {
            visibilityAllowed = true;
        }

        if (visibilityAllowed) {
            // The passed order takes precedence over the cached one when both exist.
            EOrder commonOrder = order;
            if (commonOrder == null) {
                commonOrder = currentOrder;
            }
            if (commonOrder != null) {
                boolean arrivingVisible = true;

                // Delayed shows order notes instead of an arrival estimate. It also leaves
                // favoritesLayout as it is, while every other status hides it.
                if (commonOrder.getStatus() != null
                        && commonOrder.getStatus().ordinal() == EOrder.OrderStatus.Delayed.ordinal()) {
                    invalidateOrderNotes(commonOrder);
                    arrivingVisible = false;
                } else {
                    /*
                     * Handle arriving estimation label visibility
                     */
                    if (commonOrder.getStatus() != null && commonOrder.getStatus().ordinal() == EOrder.OrderStatus.Arriving.ordinal()) {
                        updateArrivalEstimate(commonOrder, order);
                    } else if (commonOrder.getStatus() != null && (commonOrder.getStatus().ordinal() == EOrder.OrderStatus.Arrived.ordinal()
                            || commonOrder.getStatus().ordinal() == EOrder.OrderStatus.Carrying.ordinal())) {
                        // From Arrived on, the arrival countdown gives way to the elapsed-time
                        // timer.
                        cancelArrivingCountDownTimer2();

                        // Restarts the elapsed-time display only when no duration timer exists or
                        // the status changed between the cached and incoming order, e.g. Arrived
                        // to Carrying. This keeps an update with the same status from resetting
                        // the running timer.
                        if (durationTimer == null || (currentOrder != null && currentOrder.getStatus() != null && order != null && order.getStatus() != null
                                && currentOrder.getStatus() != commonOrder.getStatus())) {
                            // When the status update date gives no usable duration, the row is
                            // hidden and the timer is stopped instead of showing a wrong elapsed
                            // time.
                            boolean validDuration = updateElapsedTimeText(commonOrder.getDateStatusUpdated());

                            if (validDuration) {
                                arrivingContainer.setVisibility(View.VISIBLE);
                                startDurationTimer2();
                            } else {
                                cancelDurationTimer2();
                                arrivingContainer.setVisibility(View.GONE);
                                dateDivider.setVisibility(View.GONE);
                            }
                        }

                    } else {
                        // The remaining in-range statuses show neither countdown nor elapsed time.
                        cancelArrivingCountDownTimer2();

                        cancelDurationTimer2();
                        arrivingContainer.setVisibility(View.GONE);
                        dateDivider.setVisibility(View.GONE);
                    }
                }
                if (arrivingVisible) {
                    favoritesLayout.setVisibility(View.GONE);
                }

                /*
                 * Handle car color
                 */
                int carDrawable = lt.velsanix.android.Utils.getCarIconRes(commonOrder.getCarColor());
                carIcon.setImageDrawable(ContextCompat.getDrawable(this, carDrawable));

                updateAddressText(commonOrder);

                /*
                 * Handle driver & carrier text label visibility
                 */
                StringBuilder carrierSb = new StringBuilder();
                // Driver name and licence go on separate lines, separated by the platform line
                // separator. Either one alone is shown without a separator, and with neither the
                // carrier row is hidden.
                if (commonOrder.getDriverName() != null && commonOrder.getDriverName().length() > 0) {
                    carrierSb.append(commonOrder.getDriverName());
                }
                String licenseId = commonOrder.getLicenseId();
                if (licenseId != null && licenseId.length() > 0) {
                    if (carrierSb.length() > 0) {
                        carrierSb.append(System.getProperty("line.separator"));
                    }
                    carrierSb.append(getString(R.string.component_text_licence));
                    carrierSb.append(" ");
                    carrierSb.append(licenseId);
                }
                if (carrierSb.length() > 0) {
                    carrierText.setText(carrierSb.toString());
                    carrierLayout.setVisibility(View.VISIBLE);
                } else {
                    carrierLayout.setVisibility(View.GONE);
                }
                invalidatePaymentMethod(commonOrder);
                /*
                 * Handle details label text
                 */

                String priceString = null;
                String fareString = null;

                // Before Completed the estimated fare is shown; from Completed on, the final price
                // is shown.
                if (commonOrder.getStatus().ordinal() < EOrder.OrderStatus.Completed.ordinal()) {
                    if (commonOrder.getEstimateFare() != null && commonOrder.getEstimateFare().length() > 0) {
                        fareString = commonOrder.getEstimateFare();

                        try {
                            double fare = Double.parseDouble(fareString);

                            // Double.parseDouble accepts only a dot separator, so "12.5" formats
                            // as "12.50" or "12,50" depending on the device locale. "12,5" throws
                            // and falls to the catch, which shows it unformatted as "12.5". With
                            // an empty currencySymbol the text ends in a trailing space.
                            priceString = String.format(Locale.getDefault(), "%.02f", fare) + " " + currencySymbol;
                        } catch (Exception e) {
                            priceString = fareString.replaceAll(",", ".") + " " + currencySymbol;
                        }
                    }
                } else {
                    if (commonOrder.getPrice() != null && commonOrder.getPrice().length() > 0) {
                        fareString = commonOrder.getPrice();

                        try {
                            double fare = Double.parseDouble(fareString);

                            priceString = String.format(Locale.getDefault(), "%.02f", fare) + " " + currencySymbol;
                        } catch (Exception e) {
                            priceString = fareString.replaceAll(",", ".") + " " + currencySymbol;
                        }
                    }
                }

                // contains html markup
                StringBuilder priceSb = new StringBuilder();

                // Defaults to taxi when the company is unknown. The cached district is tried
                // first, then the database by districtId, and any lookup failure keeps the
                // default. The flag only chooses between the taxi and rental wording for the
                // per-minute price.
                boolean taxi = true;
                if (commonOrder.getCompanyId() != null && commonOrder.getCompanyId().length() > 0) {
                    // try to get from cached district
                    if (currentDistrict != null) {
                        ECompany company = currentDistrict.getCompany(commonOrder.getCompanyId());

                        if (company != null) {
                            taxi = company.isTaxi();
                        }
                    } else {
                        try {
                            EDistrict tmpDistrict = EDatabase.getDistrict(districtId);

                            if (tmpDistrict != null) {
                                ECompany company = tmpDistrict.getCompany(commonOrder.getCompanyId());

                                if (company != null) {
                                    taxi = company.isTaxi();
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }

                String carTypeString = null;

                if (commonOrder.getCompanyName() != null && commonOrder.getCompanyName().length() > 0) {
                    carTypeString = commonOrder.getCompanyName();
                }

                if (carTypeString != null && carTypeString.length() > 0) {
                    carTypeValueText.setText(carTypeString);
                } else {
                    carTypeValueText.setText(getString(R.string.activityMapTaxiTypeNotSelected));
                }

                // Price lines are collected as HTML, each new line preceded by "<br>", and
                // rendered through Html.fromHtml below.
                if (commonOrder.getStartPrice() != null && commonOrder.getStartPrice().length() > 0) {
                    if (priceSb.length() > 0) {
                        priceSb.append("<br>");
                    }

                    try {
                        double fare = Double.parseDouble(commonOrder.getStartPrice());

                        priceSb.append(getString(R.string.component_text_start_price, String.format(Locale.getDefault(), "%.02f", fare), currencySymbol));
                    } catch (Exception e) {
                        priceSb.append(getString(R.string.component_text_start_price, commonOrder.getStartPrice().replaceAll(",", "."), currencySymbol));
                    }
                }

                boolean noKmPrice = true;

                if (commonOrder.getKmPrice() != null && commonOrder.getKmPrice().length() > 0) {
                    if (priceSb.length() > 0) {
                        priceSb.append("<br>");
                    }

                    noKmPrice = false;

                    try {
                        double fare = Double.parseDouble(commonOrder.getKmPrice());

                        priceSb.append(getString(R.string.component_text_km_price, String.format(Locale.getDefault(), "%.02f", fare), currencySymbol));
                    } catch (Exception e) {
                        priceSb.append(getString(R.string.component_text_km_price, commonOrder.getKmPrice().replaceAll(",", "."), currencySymbol));
                    }
                }

                // The tariff description is appended in bold on the km price line, after a space,
                // when a km price exists; otherwise it starts its own line.
                if (commonOrder.getTariffDescription() != null && commonOrder.getTariffDescription().length() > 0) {
                    if (noKmPrice) {
                        if (priceSb.length() > 0) {
                            priceSb.append("<br>");
                        }
                    } else {
                        priceSb.append(" ");
                    }

                    priceSb.append("<b>(");
                    priceSb.append(commonOrder.getTariffDescription());
                    priceSb.append(")</b>");
                }

                if (commonOrder.getFarePerMinute() != null && commonOrder.getFarePerMinute().length() > 0) {
                    if (priceSb.length() > 0) {
                        priceSb.append("<br>");
                    }

                    try {
                        double fare = Double.parseDouble(commonOrder.getFarePerMinute());

                        if (taxi) {
                            priceSb.append(getString(R.string.component_text_min_price, String.format(Locale.getDefault(), "%.02f", fare), currencySymbol));
                        } else {
                            priceSb.append(getString(R.string.component_text_min_price_rental, String.format(Locale.getDefault(), "%.02f", fare), currencySymbol));
                        }
                    } catch (Exception e) {
                        if (taxi) {
                            priceSb.append(getString(R.string.component_text_min_price, commonOrder.getFarePerMinute().replaceAll(",", "."), currencySymbol));
                        } else {
                            priceSb.append(getString(R.string.component_text_min_price_rental, commonOrder.getFarePerMinute().replaceAll(",", "."), currencySymbol));
                        }
                    }
                }

                if (commonOrder.getMinimumFare() != null && commonOrder.getMinimumFare().length() > 0) {
                    if (priceSb.length() > 0) {
                        priceSb.append("<br>");
                    }

                    try {
                        double fare = Double.parseDouble(commonOrder.getMinimumFare());

                        priceSb.append(getString(R.string.component_text_min_order_price, String.format(Locale.getDefault(), "%.02f", fare), currencySymbol));
                    } catch (Exception e) {
                        priceSb.append(getString(R.string.component_text_min_order_price, commonOrder.getMinimumFare().replaceAll(",", "."), currencySymbol));
                    }
                }

                boolean efVisibility = false;
                if (fareString != null) {
                    if (commonOrder.getStatus().ordinal() < EOrder.OrderStatus.Completed.ordinal()) {
                        efText.setText(getString(R.string.component_text_fare_estimate));
                    } else {
                        efText.setText(getString(R.string.component_text_fare));
                    }
                    efValueText.setText(priceString);
                    efVisibility = true;
                    // Bottom panel visibility is changed only while markerAnimationCount is zero,
                    // and is left alone during a marker animation.
                    if (markerAnimationCount == 0) {
                        bottomPanel2.setVisibility(View.VISIBLE);
                        arrowIcon.setVisibility(View.GONE);
                        destinationEditLayout.setVisibility(View.GONE);
                    }
                } else {
                    efValueText.setText("");
                    if (markerAnimationCount == 0) {
                        bottomPanel2.setVisibility(View.GONE);
                        arrowIcon.setVisibility(View.GONE);
                        destinationEditLayout.setVisibility(View.GONE);
                    }
                }

                boolean detailsBtnVisibility = true;

                if (priceSb.length() > 0) {
                    // The two-argument Html.fromHtml exists only from API 24; older devices use
                    // the single-argument form.
                    if (Build.VERSION.SDK_INT >= 24) {
                        detailsText.setText(Html.fromHtml(priceSb.toString(), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        detailsText.setText(Html.fromHtml(priceSb.toString()));
                    }
                    if (fareString == null) {
                        if (markerAnimationCount == 0) {
                            destinationEditLayout.setVisibility(View.VISIBLE);
                            arrowIcon.setVisibility(View.GONE);
                        }
                    } else {
                        if (markerAnimationCount == 0) {
                            destinationEditLayout.setVisibility(View.GONE);
                            arrowIcon.setVisibility(View.GONE);
                        }
                    }
                } else {
                    detailsText.setText("");
                    if (markerAnimationCount == 0) {
                        destinationEditLayout.setVisibility(View.GONE);
                        arrowIcon.setVisibility(View.GONE);
                    }
                    detailsBtnVisibility = false;
                }

                // The fare/tariff row is shown when any of car type, fare or price details is
                // present.
                if ((carTypeString != null && carTypeString.length() > 0) || efVisibility || detailsBtnVisibility) {
                    efTiLayout.setVisibility(View.VISIBLE);

                    // The panel is made clickable only when both a fare and price details exist.
                    // In every other case the listeners are removed, so a tap does nothing.
                    if (efVisibility && detailsBtnVisibility) {
                        efToTiIcon.setVisibility(View.VISIBLE);
                        arrowIcon.setVisibility(destinationEditLayout.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

                        bottomPanel2.setOnClickListener(this);
                        destinationEditLayout.setOnClickListener(this);
                    } else {
                        efToTiIcon.setVisibility(View.GONE);
                        arrowIcon.setVisibility(View.GONE);
                        bottomPanel2.setOnClickListener(null);
                        destinationEditLayout.setOnClickListener(null);
                    }
                } else {
                    efToTiIcon.setVisibility(View.GONE);
                    arrowIcon.setVisibility(View.GONE);
                    bottomPanel2.setOnClickListener(null);
                    destinationEditLayout.setOnClickListener(null);
                    efTiLayout.setVisibility(View.GONE);
                }

                /*
                 * Handle horizontal dividers visibility
                 */
                if (arrivingContainer.getVisibility() == View.VISIBLE
                        && (addressLayout2.getVisibility() == View.VISIBLE || carrierLayout.getVisibility() == View.VISIBLE
                        || extraLayout.getVisibility() == View.VISIBLE || efTiLayout.getVisibility() == View.VISIBLE)) {
                    dateDivider.setVisibility(View.VISIBLE);
                } else {
                    dateDivider.setVisibility(View.GONE);
                }

                // Like the date divider above, each separator is shown only when the section above
                // it and at least one section below it are visible. The order is arriving,
                // address, carrier, extra, fare/tariff, which keeps a divider from being drawn at
                // either edge.
                if (addressLayout2.getVisibility() == View.VISIBLE && (carrierLayout.getVisibility() == View.VISIBLE
                        || extraLayout.getVisibility() == View.VISIBLE || efTiLayout.getVisibility() == View.VISIBLE)) {
                    carSeparator.setVisibility(View.VISIBLE);
                } else {
                    carSeparator.setVisibility(View.GONE);
                }

                if (carrierLayout.getVisibility() == View.VISIBLE
                        && (extraLayout.getVisibility() == View.VISIBLE || efTiLayout.getVisibility() == View.VISIBLE)) {
                    carrierSeparator.setVisibility(View.VISIBLE);
                } else {
                    carrierSeparator.setVisibility(View.GONE);
                }

                if (extraLayout.getVisibility() == View.VISIBLE && efTiLayout.getVisibility() == View.VISIBLE) {
                    arrivalDivider.setVisibility(View.VISIBLE);
                } else {
                    arrivalDivider.setVisibility(View.GONE);
                }
                /*
                 * Handle expand option visibility
                 */
                if (arrivingContainer.getVisibility() == View.VISIBLE || addressLayout2.getVisibility() == View.VISIBLE
                        || carrierLayout.getVisibility() == View.VISIBLE || extraLayout.getVisibility() == View.VISIBLE
                        || efTiLayout.getVisibility() == View.VISIBLE) {

                    // Expanding swaps the address fields for the order info list. This happens
                    // only when neither the list nor the bottom bar is already visible.
                    if (addressListPanel.getVisibility() == View.GONE && bottomBarLayout.getVisibility() == View.GONE) {
                        logDebug("invalidateExpandableOrderInfo() expanding order info");
                        addressFieldsPanel.setVisibility(View.GONE);
                        addressListPanel.setVisibility(View.VISIBLE);
                    }
                }
                // Returns early so the hide-everything block below runs only when no order
                // qualified.
                return;
            }
        }
        /*
         * Hide expandable order info if something is going wrong
         */
        cancelArrivingCountDownTimer2();
        cancelDurationTimer2();
        arrivingContainer.setVisibility(View.GONE);
        dateDivider.setVisibility(View.GONE);
        addressLayout2.setVisibility(View.GONE);
        carSeparator.setVisibility(View.GONE);
        carrierLayout.setVisibility(View.GONE);
        carrierSeparator.setVisibility(View.GONE);
        extraLayout.setVisibility(View.GONE);
        arrivalDivider.setVisibility(View.GONE);
        efTiLayout.setVisibility(View.GONE);
        addressListPanel.setVisibility(View.GONE);
    }

    /**
     * Static, so the flag is shared by all instances of this activity. Nothing here sets it back
     * to false.
     */
    public static void setInitialized() {
        initialized = true;
    }

    private void updateArrivalEstimate(EOrder carOrder, EOrder oldOrder) {
        long interval = carOrder.getDateToArrive();
        // Recalculates only when no countdown is running, the arrival time is unknown, or the
        // arrival time changed between the cached and incoming order. Otherwise the running
        // countdown keeps the label current.
        if (arrivingTimer == null || interval == 0 || (currentOrder != null && oldOrder != null && currentOrder.getDateToArrive() != oldOrder.getDateToArrive())) {
            /*
             * Calculate minutes left until arrival
             */
            long currentTime = System.currentTimeMillis();
            Long minutesLeft = null;

            // interval is an absolute arrival time in epoch ms; 0 means unknown. Example: 125,500
            // ms remaining gives 125 s, then 2.08 min, rounded up to 3. Example: -90,000 ms gives
            // -1.5, which rounds up to -1 and is shown as "0" by the >= 0 checks below.
            if (interval > 0) {
                // whole seconds first, then rounded up to minutes
                minutesLeft = (long) Math.ceil((double) ((interval - currentTime) / 1000) / 60.0);
            }

            /*
             * Calculate distance from driver's car to the pickup location
             */
            Float distance = null;

            // A coordinate equal to 0 counts as unknown, so no distance is computed until both the
            // driver and pickup positions are known.
            if (driverLatitude != null && driverLatitude != 0 && driverLongitude != null && driverLongitude != 0 && fromLocation != null && fromLocation.latitude != 0
                    && fromLocation.longitude != 0) {
                float[] result = new float[1];
                try {
                    Location.distanceBetween(driverLatitude, driverLongitude, fromLocation.latitude, fromLocation.longitude, result);
                } catch (Exception ignored) {
                }
                // Converts metres to km, e.g. 1,250 m gives 1.25, shown as "1.25" by the "#.##"
                // format, and 800 m is shown as "0.8". If distanceBetween threw, result[0] is
                // still 0, and the distance > 0 checks below drop the distance text.
                distance = result[0] / 1000;
            }
            // Picks the label from what is known: minutes and km, minutes only, or km only. With
            // neither, the row and its divider are hidden.
            if (minutesLeft != null && distance != null && distance > 0) {
                if (Build.VERSION.SDK_INT >= 24) {
                    arrivingTextView.setText(Html.fromHtml(
                            "<b>"
                                    + getString(R.string.component_text_arriving_in_minutes_and_km, minutesLeft >= 0 ? Long.toString(minutesLeft) : "0",
                                    new DecimalFormat("#.##").format(distance)) + "</b>",
                            Html.FROM_HTML_MODE_LEGACY));
                } else {
                    arrivingTextView.setText(Html.fromHtml(
                            "<b>"
                                    + getString(R.string.component_text_arriving_in_minutes_and_km, minutesLeft >= 0 ? Long.toString(minutesLeft) : "0",
                                    new DecimalFormat("#.##").format(distance)) + "</b>"));
                }
                arrivingContainer.setVisibility(View.VISIBLE);
            } else if (minutesLeft != null) {
                if (Build.VERSION.SDK_INT >= 24) {
                    arrivingTextView.setText(Html.fromHtml(
                            "<b>" + getString(R.string.component_text_arriving_in_minutes, minutesLeft >= 0 ? Long.toString(minutesLeft) : "0") + "</b>",
                            Html.FROM_HTML_MODE_LEGACY));
                } else {
                    arrivingTextView
                            .setText(Html.fromHtml("<b>" + getString(R.string.component_text_arriving_in_minutes, minutesLeft >= 0 ? Long.toString(minutesLeft) : "0") + "</b>"));
                }
                arrivingContainer.setVisibility(View.VISIBLE);
            } else if (distance != null && distance > 0) {
                if (Build.VERSION.SDK_INT >= 24) {
                    arrivingTextView.setText(Html.fromHtml("<b>" + getString(R.string.component_text_arriving_in_km, new DecimalFormat("#.##").format(distance)) + "</b>",
                            Html.FROM_HTML_MODE_LEGACY));
                } else {
                    arrivingTextView.setText(Html.fromHtml("<b>" + getString(R.string.component_text_arriving_in_km, new DecimalFormat("#.##").format(distance)) + "</b>"));
                }
                arrivingContainer.setVisibility(View.VISIBLE);
            } else {
                arrivingContainer.setVisibility(View.GONE);
                dateDivider.setVisibility(View.GONE);
            }

            /*
             * Start count down timer, if the arrival time is known
             */
            if (interval > 0) {
                startArrivingCountDownTimer2(interval - currentTime);
            }
        }
    }

    private void onSelectionIndexChanged(int position) {

    }

    /**
     * Updating address text lines
     */
    private void updateAddressText(EOrder carOrder) {
        // Builds one line from mark, model, extra info or colour, and registration, joined by ", "
        // except for a single space between mark and model. Example: mark "A", model "B", no extra
        // info, colour name "C", registration "R" gives "A B, C, R". With every part empty the row
        // is hidden.
        String carColorName;

        StringBuilder regNoSb = new StringBuilder();
        if (carOrder.getCarMark() != null && carOrder.getCarMark().length() > 0) {
            regNoSb.append(carOrder.getCarMark());
        }
        if (carOrder.getCarModel() != null && carOrder.getCarModel().length() > 0) {
            if (regNoSb.length() > 0) {
                regNoSb.append(" ");
            }
            regNoSb.append(carOrder.getCarModel());
        }
        // Extra info takes the place of the colour name, so the colour is shown only when extra
        // info is empty.
        if (carOrder.getExtraInfo() != null && carOrder.getExtraInfo().length() > 0) {
            if (regNoSb.length() > 0) {
                regNoSb.append(", ");
            }
            String extraInfo = carOrder.getExtraInfo();
            regNoSb.append(extraInfo);
        } else if (carOrder.getCarColor() != null && carOrder.getCarColor().length() > 0) {
            carColorName = lt.velsanix.android.Utils.getCarColorName(this, carOrder.getCarColor());

            if (carColorName != null && carColorName.length() > 0) {
                if (regNoSb.length() > 0) {
                    regNoSb.append(", ");
                }
                regNoSb.append(carColorName);
            }
        }
        if (carOrder.getCarRegId() != null && carOrder.getCarRegId().length() > 0) {
            if (regNoSb.length() > 0) {
                regNoSb.append(", ");
            }
            regNoSb.append(carOrder.getCarRegId());
        }
        if (regNoSb.length() > 0) {
            addressText.setText(regNoSb.toString());
            addressLayout2.setVisibility(View.VISIBLE);
        } else {
            addressLayout2.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the action-bar menu icon with the back icon and shows leftButtonLayout; no marker
     * is touched here.
     */
    private void updateMarkerVisibility() {
        actionBarMenuIcon.setVisibility(View.GONE);
        actionBarBackIcon.setVisibility(View.VISIBLE);

        leftButtonLayout.setVisibility(View.VISIBLE);
    }
}
