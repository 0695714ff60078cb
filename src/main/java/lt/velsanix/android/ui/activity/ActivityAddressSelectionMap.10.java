package lt.velsanix.android.ui.activity;
import android.location.Location;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.tyczj.mapnavigator.Navigator;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.ECompany;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.model.EPaymentMethod;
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
import lt.velsanix.android.ui.fragments.NavigationDrawerFragment;
import lt.velsanix.android.ui.fragments.RideDetailsFragment;
import lt.velsanix.android.ui.widget.CallingProgressView;
import lt.velsanix.android.ui.widget.appversioncheck.IViewAppVersionCheck;
import lt.velsanix.android.ui.widget.custom.CustomEditText;
import lt.velsanix.android.ui.widget.viewridefinishedfeedback.IViewRideFinishedFeedback;
import lt.velsanix.android.util.DisplayUtils;
import lt.velsanix.android.util.geo.Geo;
import lt.velsanix.android.util.markeranimation.SingleMarkerAnimation;

/**
 * The address selection map screen. It receives map camera, drawer, dialog and background task
 * callbacks directly, so all of them arrive on this one object.
 */
public class ActivityAddressSelectionMap extends EActivity implements View.OnClickListener, TextView.OnEditorActionListener, OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener , GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener, NavigationDrawerFragment.NavigationDrawerListener, DrawerLayout.DrawerListener, View.OnFocusChangeListener, CustomEditText.CustomEditTextListener, IUpdateAddressFromLocationTaskClient, IRefreshLocationTaskClient, IConfirmSelectedLocationTaskClient, SingleMarkerAnimation.SingleMarkerAnimationClient, IMapSettledTaskClient, RideDetailsFragment.IRideDetailsFragmentClient, DispatchChangeDialog.DispatchChangeDialogClient, Navigator.OnPathSetListener, ICreateOrderTaskClient, IOrderUpdateTaskClient, CallingProgressView.CallingProgressViewClient, PostFeedbackDialog.PostFeedbackDialogClient, ICancelOrderTaskClient, CancelOrderDialog.CancelOrderDialogClient, SendMsgDialog.SendMsgDialogClient, IViewRideFinishedFeedback, IViewAppVersionCheck, IEstimateRideTaskClient {

    private LinearLayout addressPanelLayout;
    private LinearLayout addressPanel;
    private TextView destinationLabel;
    private ImageView centerMarkerIcon;
    private TextView paymentDescriptionText;
    private TextView carMarkText;
    private TextView durationText;
    private View bottomDivider;
    private LinearLayout addressLayout;
    private LinearLayout commentLayout;
    private View dateDivider;
    private LinearLayout extrasPanel;
    private LinearLayout priceLayout;
    private LinearLayout tariffInfoLayout;
    private RelativeLayout orderAdditInfoLayout;
    private ImageView centerPinImage;
    private ImageView paymentIcon;
    private ImageView destinationIcon;
    private View addressDivider;
    private View overlayView;
    private View centerPinView;
    private View addressListPanel;
    private View addressFooter;
    private ScrollView callingScrollView;
    private ImageView orderPaymentIcon;
    private LinearLayout callingContainer;
    private TextView distanceText;
    private GoogleMap googleMap;
    private TextView driverNameText;
    private TextView paymentTitleText;
    private TextView companyNameText;
    private CallingProgressView callingProgressView;
    private TextView price;
    private TextView cancelText;
    private LinearLayout driverPhonePanel;
    private TextView collapsedLayout;
    private CallingProgressView callingProgress;
    private TextView callingBigMessageContentText;
    private LinearLayout favoritesLayout;
    private LinearLayout additInfoContainer;
    private RelativeLayout carPlateNumberContainer;
    private RelativeLayout driverPhoneContainer;
    private TextView addressNameText;
    private TextView driverLicenceNumberText;
    private View navigationDivider;
    private View firstNoteDivider;
    private RelativeLayout reservedDateLayout;
    private RelativeLayout centerPinLayout;
    private ImageView centerPinIcon;
    private RelativeLayout extraLayout;
    private ImageView centerPinAltIcon;
    private CustomEditText fromAddressEdit;
    private RelativeLayout searchLayout2;
    private CustomEditText destinationEditText;
    private RelativeLayout searchLayout3;
    private TextView vipLabel;

    private Long orderId = null;
    private float mapZoom = 0;
    /**
     * -1 is the initial value, before any state has been set. The code branches on 1, 3 and 5.
     */
    private int currentState = -1;
    private boolean autoZoomEnabled = true;
    private EOrder currentOrder = null;
    private EDistrict currentDistrict = null;
    private int districtId = 0;
    private Geo.GeoLocation currentLocation = null;
    private String currencySymbol = "";
    private Picasso picasso = null;
    private int markerAnimationCount = 0;
    private int activityResult = -1;
    private EstimateRideTask estimateRideTask = null;
    private ReEstimationRunnable reEstimationRunnable = new ReEstimationRunnable();
    private String estimateRequestTag = null;

    /**
     * Fills the reservation and address-name rows for an order. The duration timer and
     * re-estimation are cancelled first, so nothing running keeps updating rows that are about to
     * be rewritten.
     */
    private void invalidateOrderNotes(EOrder order) {
        cancelDurationTimer();
        cancelReEstimation();
        long miliseconds = order.getDateReserved();
        boolean showNotes = true;
        // A reservation time of 0 or less means no reservation, so the date row and its divider
        // are hidden.
        if (miliseconds > 0) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            vipLabel.setText(getString(2131755280, simpleDateFormat.format(new Date(order.getDateReserved()))));
            reservedDateLayout.setVisibility(View.VISIBLE);
        } else {
            reservedDateLayout.setVisibility(View.GONE);
            dateDivider.setVisibility(View.GONE);
        }
        boolean hasFirstNote;
        // A null, missing or empty destination name hides its row and divider.
        if (order.getTo() != null && order.getTo().name != null && order.getTo().name.length() > 0) {
            addressNameText.setText(order.getTo().name);
            carPlateNumberContainer.setVisibility(View.VISIBLE);
            navigationDivider.setVisibility(View.VISIBLE);
            hasFirstNote = true;
        } else {
            carPlateNumberContainer.setVisibility(View.GONE);
            navigationDivider.setVisibility(View.GONE);
            hasFirstNote = false;
        }
        if (order.getFrom() != null && order.getFrom().name != null && order.getFrom().name.length() > 0) {
            driverLicenceNumberText.setText(order.getFrom().name);
            driverPhoneContainer.setVisibility(View.VISIBLE);
            firstNoteDivider.setVisibility(View.VISIBLE);
        } else {
            driverPhoneContainer.setVisibility(View.GONE);
            firstNoteDivider.setVisibility(View.GONE);
            // The notes container is hidden only when both the pickup and destination names are
            // empty. If either one exists, it stays visible.
            showNotes = hasFirstNote;
        }
        if (showNotes) {
            additInfoContainer.setVisibility(View.VISIBLE);
        } else {
            additInfoContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the payment title with an icon. If there are no payment titles, the extra row is
     * hidden and the icon is left as it was.
     */
    private void invalidatePaymentMethod(EOrder order) {
        StringBuilder builder = new StringBuilder();
        if (order.getPaymentTitles() != null && order.getPaymentTitles().length() > 0) {
            builder.append(order.getPaymentTitles());
            EPaymentMethod pm = null;
            // If the payment method lookup fails, pm stays null and the cash icon is used.
            try {
                pm = EDatabase.findPaymentMethod(order.getPaymentMethodId(), order.getPaymentMethodType());
            } catch (Exception ignore) {
            }
            // The Picasso instance is built once with an OkHttp3 downloader and reused by both
            // payment icon views.
            if (picasso == null) {
                Picasso.Builder pBuilder = new Picasso.Builder(this);
                pBuilder.downloader(new OkHttp3Downloader(this));
                picasso = pBuilder.build();
            }
            // A remote image URL takes precedence over the type code.
            if ((pm != null) && (pm.getImageUrl() != null) && (pm.getImageUrl().length() > 0)) {
                picasso
                        .load(pm.getImageUrl())
                        .h(ContextCompat.getDrawable(this, lt.velsanix.android.R.drawable.ic_va_cash))
                        .into(paymentIcon);
            }  else if ((pm != null) && (pm.getType() != null)) {
                // Type "2" gets the card icon. "1" and any other code get the cash icon.
                switch (pm.getType()) {
                    case "1":
                        paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, lt.velsanix.android.R.drawable.ic_va_cash));
                        break;
                    case "2":
                        paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, lt.velsanix.android.R.drawable.ic_va_cc));
                        break;
                    default:
                        paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, lt.velsanix.android.R.drawable.ic_va_cash));
                        break;
                }
            } else {
                paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, lt.velsanix.android.R.drawable.ic_va_cash));
            }
        }
        if (builder.length() > 0) {
            paymentDescriptionText.setText(builder.toString());
            extraLayout.setVisibility(View.VISIBLE);
        } else {
            extraLayout.setVisibility(View.GONE);
        }
    }

    private void showCenterPin() {
        centerPinAltIcon.setVisibility(View.GONE);
        centerPinIcon.setVisibility(View.VISIBLE);
        centerPinLayout.setVisibility(View.VISIBLE);
    }

    private void invalidateMapPadding2(int padding) {
        logDebug("invalidateMapPadding() bottomPadding=" + padding);
        int topPadding = DisplayUtils.getInstance(this).dpToPx(124);
        // Any exception while reading the order or layout is swallowed and leaves the 124dp
        // default in place. This means padding is always applied when the map exists.
        try {
            // The status check compares enum ordinals, so it depends on the declaration order of
            // EOrder.OrderStatus. Every status declared from Delayed through Completed, inclusive,
            // counts as an active ride that uses the taller top padding.
            if ((currentState == 5) && ((currentOrder != null) && (currentOrder.getStatus() != null) && (currentOrder.getStatus().ordinal() >= EOrder.OrderStatus.Delayed.ordinal()) && (currentOrder.getStatus().ordinal() <= EOrder.OrderStatus.Completed.ordinal()))) {
                int height = favoritesLayout.getMeasuredHeight();
                // The measured height is 0 until the layout has been measured at least once. In
                // that case the 124dp default stays, so the map is never padded by 28dp alone.
                if (height > 0) {
                    topPadding = DisplayUtils.getInstance(this).dpToPx(28) + height;
                    logDebug("invalidateMapPadding() topPadding=" + topPadding + "; (with orderInfoExpanded)");
                }
            }
        } catch (Exception ignore) {
        }
        // The bottom padding is the caller's value plus 48dp. For example, on a display where 1dp
        // is 2px, an argument of 200px gives 200 + 96 = 296px.
        padding += DisplayUtils.getInstance(this).dpToPx(48);
        if (googleMap != null) {
            googleMap.setPadding(0, topPadding, 0, padding);
        }
    }

    private void showSearchLayout() {
        searchLayout3.setVisibility(View.GONE);
        searchLayout2.setVisibility(View.VISIBLE);
    }

    /**
     * The destination hint shows only in states 1 and 3, when the pickup field holds non-blank
     * text and the destination field is blank after trimming. Whitespace-only input therefore
     * counts as empty.
     */
    private void invalidateHint() {
        if (((currentState == 1) || (currentState == 3)) && (fromAddressEdit.getText().toString().trim().length() > 0) && (destinationEditText.getText().toString().trim().length() == 0)) {
            destinationLabel.setText(getString(2131755121));
            addressPanelLayout.setVisibility(View.VISIBLE);
        } else {
            addressPanelLayout.setVisibility(View.GONE);
            destinationLabel.setText("");
        }
    }

    /**
     * Which progress view animates depends on whether callingContainer is currently visible. The
     * chosen view also gets this activity as its client.
     */
    private void showCallingState2() {
        logDebug("showCallingState()");
        updateWaitMinutes();
        callingScrollView.setVisibility(View.VISIBLE);
        CallingProgressView pv = null;
        if (callingContainer.getVisibility() == View.VISIBLE) {
            callingProgressView.setClient(this);
            callingProgressView.reset();
            pv = callingProgressView;
        } else {
            callingProgress.setClient(this);
            callingProgressView.reset();
            pv = callingProgress;
        }
        pv.startAnimation();

    }


    /**
     * Fills the order details panel. An empty title or description hides its own view, and a null
     * order leaves the order-specific rows as they were.
     */
    private void invalidateOrderInfo(String title, String description, EOrder order) {
        logDebug("invalidateNotificationDetailed() title=" + title + "; description=" + description);
        if (title != null && title.length() > 0) {
            carMarkText.setText(title);
            carMarkText.setVisibility(View.VISIBLE);
        } else {
            carMarkText.setText("");
            carMarkText.setVisibility(View.GONE);
        }
        if (description != null && description.length() > 0) {
            // The flag-taking Html.fromHtml overload exists only from API 24 (N). Older devices
            // use the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                durationText.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY));
            } else {
                durationText.setText(Html.fromHtml(description));
            }
            durationText.setVisibility(View.VISIBLE);
            bottomDivider.setVisibility(View.VISIBLE);
        } else {
            durationText.setText("");
            durationText.setVisibility(View.GONE);
            bottomDivider.setVisibility(View.GONE);
        }
        if (order != null) {
            StringBuilder carText = new StringBuilder();
            if (order.getCarMark() != null && order.getCarMark().length() > 0) {
                carText.append(order.getCarMark());
            }
            if (order.getCarModel() != null && order.getCarModel().length() > 0) {
                if (carText.length() > 0) {
                    carText.append(", ");
                }
                carText.append(order.getCarModel());
            }
            // The car icon is set from the colour even when the colour string is null or empty.
            // Utils.getCarIconRes decides the icon for those values.
            int resId = lt.velsanix.android.Utils.getCarIconRes(order.getCarColor());
            centerMarkerIcon.setImageDrawable(ContextCompat.getDrawable(this, resId));
            // Extra info replaces the colour name rather than adding to it. Example: mark
            // "Toyota", model "Prius", colour set, reg "ABC123" gives "Toyota, Prius, <colour
            // name>, ABC123".
            if (order.getExtraInfo() != null && order.getExtraInfo().length() > 0) {
                if (carText.length() > 0) {
                    carText.append(", ");
                }
                carText.append(order.getExtraInfo());
            } else if ((order.getCarColor() != null) && (order.getCarColor().length() > 0)) {
                String color = lt.velsanix.android.Utils.getCarColorName(this, order.getCarColor());
                if (carText.length() > 0) {
                    carText.append(", ");
                }
                carText.append(color);
            }
            if ((order.getCarRegId() != null) && (order.getCarRegId().length() > 0)) {
                if (carText.length() > 0) {
                    carText.append(", ");
                }
                carText.append(order.getCarRegId());
            }
            if (carText.length() > 0) {
                distanceText.setText(carText.toString());
                addressLayout.setVisibility(View.VISIBLE);
                addressDivider.setVisibility(View.VISIBLE);
            } else {
                addressLayout.setVisibility(View.GONE);
                addressDivider.setVisibility(View.GONE);
            }
            StringBuilder fromFillText = new StringBuilder();
            if (order.getDriverName() != null && order.getDriverName().length() > 0) {
                fromFillText.append(order.getDriverName());
            }
            String licenseId = order.getLicenseId();
            if (licenseId != null && licenseId.length() > 0) {
                if (fromFillText.length() > 0) {
                    // The driver name and the licence line are separated by the platform line
                    // separator. If the name is empty, the text starts directly with the licence
                    // label.
                    fromFillText.append(System.getProperty("line.separator"));
                }
                fromFillText.append(getString(2131755403));
                fromFillText.append(" ");
                fromFillText.append(licenseId);
            }
            if (fromFillText.length() > 0) {
                driverNameText.setText(fromFillText.toString());
                commentLayout.setVisibility(View.VISIBLE);
                centerPinView.setVisibility(View.VISIBLE);
            } else {
                commentLayout.setVisibility(View.GONE);
                centerPinView.setVisibility(View.GONE);
            }
            StringBuilder textBuilder = new StringBuilder();
            if (order.getPaymentTitles() != null && order.getPaymentTitles().length() > 0) {
                textBuilder.append(order.getPaymentTitles());
                EPaymentMethod pm = null;
                try {
                    pm = EDatabase.findPaymentMethod(order.getPaymentMethodId(), order.getPaymentMethodType());
                } catch (Exception ignore) {
                }
                if (picasso == null) {
                    Picasso.Builder pBuilder = new Picasso.Builder(this);
                    pBuilder.downloader(new OkHttp3Downloader(this));
                    picasso = pBuilder.build();
                }
                if ((pm != null) && (pm.getImageUrl() != null) && (pm.getImageUrl().length() > 0)) {
                    picasso
                            .load(pm.getImageUrl())
                            .h(ContextCompat.getDrawable(this, lt.velsanix.android.R.drawable.ic_va_cash))
                            .into(orderPaymentIcon);
                } else if ((pm != null) && (pm.getType() != null)) {
                    switch (pm.getType()) {
                        case "1":
                            orderPaymentIcon.setImageDrawable(ContextCompat.getDrawable(this, lt.velsanix.android.R.drawable.ic_va_cash));
                            break;
                        case "2":
                            orderPaymentIcon.setImageDrawable(ContextCompat.getDrawable(this, lt.velsanix.android.R.drawable.ic_va_cc));
                            break;
                        default:
                            orderPaymentIcon.setImageDrawable(ContextCompat.getDrawable(this, lt.velsanix.android.R.drawable.ic_va_cash));
                            break;
                    }
                } else {
                    orderPaymentIcon.setImageDrawable(ContextCompat.getDrawable(this, lt.velsanix.android.R.drawable.ic_va_cash));
                }
            }
            if (textBuilder.length() > 0) {
                paymentTitleText.setText(textBuilder.toString());
                extrasPanel.setVisibility(View.VISIBLE);
                addressListPanel.setVisibility(View.VISIBLE);
            } else {
                extrasPanel.setVisibility(View.GONE);
                addressListPanel.setVisibility(View.GONE);
            }

            // "EUR" is used whenever the district is missing or the lookup throws. The exception
            // is swallowed so the price text can still be built.
            String districtCurrency = "EUR";
            try {
                EDistrict district = EDatabase.getDistrict(order.getDistrictId());
                if (district != null) {
                    districtCurrency = district.getCountry().getCurrency();
                }
            } catch (Exception ignore) {
            }
            String estimate = null;
            String estimateText = null;
            if (order.getEstimateFare() != null && order.getEstimateFare().length() > 0) {
                estimate = order.getEstimateFare();
                try {
                    // Double.parseDouble only accepts a dot as the decimal separator. The
                    // formatted result then uses the device locale's separator, so "12.5" may
                    // display as "12,50 EUR".
                    Double value = Double.parseDouble(estimate);
                    estimateText = String.format(Locale.getDefault(), "%.02f", value) + " " + districtCurrency;
                } catch (Exception ignore) {
                    // If parsing fails, for example on "12,5", the raw text is shown with commas
                    // turned into dots ("12.5 EUR"), and no rounding to two decimals happens.
                    estimateText = estimate.replaceAll(",", ".") + " " + districtCurrency;
                }
            }
            StringBuilder priceInfo = new StringBuilder();
            String companyName = null;
            if (order.getCompanyName() != null && order.getCompanyName().length() > 0) {
                companyName = order.getCompanyName();
            }
            // This defaults to true and stays true when the company or district cannot be found or
            // the lookup throws. It only decides which of the two per-minute fare strings is used.
            boolean isTaxiCompany = true;
            if (order.getCompanyId() != null && order.getCompanyId().length() > 0) {
                ECompany company = null;
                // currentDistrict is preferred. The districtId lookup in the database is used only
                // when currentDistrict is null.
                if (currentDistrict != null) {
                    company = currentDistrict.getCompany(order.getCompanyId());
                    if (company != null) {
                        // A company name carried on the order takes precedence over the district's
                        // company name.
                        if (companyName == null || companyName.length() == 0) {
                            companyName = company.getName();
                        }
                        isTaxiCompany = company.isTaxi();
                    }
                } else {
                    try {
                        EDistrict district = EDatabase.getDistrict(districtId);
                        if (district != null) {
                            company = district.getCompany(order.getCompanyId());
                            if (company != null) {
                                if (companyName == null || companyName.length() == 0) {
                                    companyName = company.getName();
                                }
                                isTaxiCompany = company.isTaxi();
                            }
                        }
                    } catch (Exception ignore) {
                        isTaxiCompany = true;
                    }
                }
            }
            if (companyName != null && companyName.length() > 0) {
                companyNameText.setText(companyName);
            } else {
                companyNameText.setText(null);
            }

            // Each price line is separated by "<br>" because the whole string is later rendered
            // with Html.fromHtml. Plain newlines would not survive.
            if (order.getStartPrice() != null && order.getStartPrice().length() > 0) {
                if (priceInfo.length() > 0) {
                    priceInfo.append("<br>");
                }
                try {
                    Double value = Double.parseDouble(order.getStartPrice());
                    priceInfo.append(getString(2131755289, String.format(Locale.getDefault(), "%.02f", value), districtCurrency));
                } catch (Exception ignore) {
                    priceInfo.append(getString(2131755289, order.getStartPrice().replaceAll(",", "."), districtCurrency));
                }
            }
            boolean hasKmPrice = false;
            if (order.getKmPrice() != null && order.getKmPrice().length() > 0) {
                if (priceInfo.length() > 0) {
                    priceInfo.append("<br>");
                }
                try {
                    Double value = Double.parseDouble(order.getKmPrice());
                    priceInfo.append(getString(2131755385, String.format(Locale.getDefault(), "%.02f", value), districtCurrency));
                } catch (Exception ignore) {
                    priceInfo.append(getString(2131755385, order.getKmPrice().replaceAll(",", "."), districtCurrency));
                }
                hasKmPrice = true;
            }
            if (order.getTariffDescription() != null && order.getTariffDescription().length() > 0) {
                // the description follows the per-km tariff on the same line
                if (!hasKmPrice) {
                    if (priceInfo.length() > 0) {
                        priceInfo.append("<br>");
                    }
                } else {
                    // When a per-km line exists, the description is appended to it after a space
                    // instead of starting a new "<br>" line.
                    priceInfo.append(" ");
                }
                // The description is wrapped as "<b>(...)</b>", so any HTML inside it is also
                // interpreted on display.
                priceInfo.append("<b>(");
                priceInfo.append(order.getTariffDescription());
                priceInfo.append(")</b>");
            }
            if (order.getFarePerMinute() != null && order.getFarePerMinute().length() > 0) {
                if (priceInfo.length() > 0) {
                    priceInfo.append("<br>");
                }
                try {
                    Double value = Double.parseDouble(order.getFarePerMinute());
                    if (isTaxiCompany) {
                        priceInfo.append(getString(2131755263, String.format(Locale.getDefault(), "%.02f", value), districtCurrency));
                    } else {
                        priceInfo.append(getString(2131755262, String.format(Locale.getDefault(), "%.02f", value), districtCurrency));
                    }
                } catch (Exception ignore) {
                    if (isTaxiCompany) {
                        priceInfo.append(getString(2131755263, order.getFarePerMinute().replaceAll(",", "."), districtCurrency));
                    } else {
                        priceInfo.append(getString(2131755262, order.getFarePerMinute().replaceAll(",", "."), districtCurrency));
                    }
                }
            }
            if (order.getMinimumFare() != null && order.getMinimumFare().length() > 0) {
                if (priceInfo.length() > 0) {
                    priceInfo.append("<br>");
                }
                try {
                    Double value = Double.parseDouble(order.getMinimumFare());
                    priceInfo.append(getString(2131755303, String.format(Locale.getDefault(), "%.02f", value), currencySymbol));
                } catch (Exception ignore) {
                    priceInfo.append(getString(2131755303, order.getMinimumFare().replaceAll(",", "."), currencySymbol));
                }
            }

            boolean hasEstimate = false;
            boolean hasPriceInfo = true;

            // Only the estimate goes into priceLayout. The tariff details below become visible
            // only when there is no estimate.
            if (estimate != null) {
                price.setText(estimateText);
                priceLayout.setVisibility(View.VISIBLE);
                destinationIcon.setVisibility(View.GONE);
                tariffInfoLayout.setVisibility(View.GONE);
                hasEstimate = true;
            } else {
                price.setText("");
                priceLayout.setVisibility(View.GONE);
                destinationIcon.setVisibility(View.GONE);
                tariffInfoLayout.setVisibility(View.GONE);
            }

            if (priceInfo.length() > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cancelText.setText(Html.fromHtml(priceInfo.toString(), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    cancelText.setText(Html.fromHtml(priceInfo.toString()));
                }

                if (estimate == null) {
                    tariffInfoLayout.setVisibility(View.VISIBLE);
                } else {
                    tariffInfoLayout.setVisibility(View.GONE);
                }

                destinationIcon.setVisibility(View.GONE);
            } else {
                cancelText.setText("");
                tariffInfoLayout.setVisibility(View.GONE);
                destinationIcon.setVisibility(View.GONE);
                hasPriceInfo = false;
            }

            // The footer is shown if at least one of company name, estimate or tariff info exists.
            // It is hidden only when all three are empty.
            if ((companyName != null && companyName.length() > 0) || hasEstimate || hasPriceInfo) {
                orderAdditInfoLayout.setVisibility(View.VISIBLE);
                addressFooter.setVisibility(View.VISIBLE);
                // both estimate and tariff info present: they toggle on click
                if (hasEstimate && hasPriceInfo) {
                    centerPinImage.setVisibility(View.VISIBLE);
                    // destinationIcon takes its visibility from tariffInfoLayout as it stands at
                    // this point.
                    destinationIcon.setVisibility((tariffInfoLayout.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
                    priceLayout.setOnClickListener(this);
                    tariffInfoLayout.setOnClickListener(this);
                } else {
                    centerPinImage.setVisibility(View.GONE);
                    destinationIcon.setVisibility(View.GONE);
                    priceLayout.setOnClickListener(null);
                    tariffInfoLayout.setOnClickListener(null);
                }
            } else {
                centerPinImage.setVisibility(View.GONE);
                destinationIcon.setVisibility(View.GONE);
                priceLayout.setOnClickListener(null);
                tariffInfoLayout.setOnClickListener(null);

                orderAdditInfoLayout.setVisibility(View.GONE);
                addressFooter.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Does nothing when addressPanel is null. It also does nothing when the panel is not visible
     * and no animation was requested, so a hidden panel keeps its last state.
     */
    private void updateExpandedState(boolean expanded, boolean animate) {
        if ((addressPanel != null) && ((addressPanel.getVisibility() == View.VISIBLE) || animate)) {
            if (expanded) {
                collapsedLayout.setVisibility(View.GONE);
                driverPhonePanel.setVisibility(View.VISIBLE);
            } else {
                driverPhonePanel.setVisibility(View.GONE);
                collapsedLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The refreshCarMarkers flag is logged (as isDistrict) only when location is null.
     */
    private void animateCameraToLocation3(Location location, boolean refreshCarMarkers) {
        logDebug("animateCameraToLocation() location=" + (location != null ? location.toString() : ("null; isDistrict=" + refreshCarMarkers)));
        // A latitude or longitude of exactly 0 is treated as "no fix" and the camera does not
        // move. Real points on the equator or the prime meridian are skipped too.
        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
            animateCameraToLocationInternal2(location.getLatitude(), location.getLongitude(), refreshCarMarkers);
        }
    }

    private void animateCameraToLatLng(LatLng latLng, boolean refreshCarMarkers) {
        logDebug("animateCameraToLocation() location=" + (latLng != null ? latLng.toString() : ("null; isDistrict=" + refreshCarMarkers)));
        // This uses the same zero-coordinate rule as the Location overload, so both entry points
        // accept and reject the same points.
        if (latLng != null && latLng.latitude != 0 && latLng.longitude != 0) {
            animateCameraToLocationInternal2(latLng.latitude, latLng.longitude, refreshCarMarkers);
        }
    }
}
