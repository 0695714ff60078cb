/*
 * Fragment panel on the map screen that shows and edits the ride options (payment method, notes,
 * pickup time, minivan) and the ride estimate (distance, price range, price per km, arrival time,
 * carrier counts). newInstance packs the arguments, and onCreateView runs bindViews and then
 * loadArguments to read them. The fragment casts its host to ActivityAddressSelectionMap to start
 * estimates and report choices. Results come back through the task-client callbacks:
 * onRideEstimateStarted resets the estimate views, onRideEstimated fills them and saves the result
 * in shared preferences, and updateCarrierPrices and then updateCarriers derive the arrival and
 * carrier texts. Two static flags, shared by every instance, tell onResume whether to request a
 * new estimate or recalculate the stored one.
 */
package lt.velsanix.android.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.tyczj.mapnavigator.Directions;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javolution.util.FastList;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.VelsaNix;
import lt.velsanix.android.R;
import lt.velsanix.android.model.ECalculatedPrice;
import lt.velsanix.android.model.ECompany;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistanceCalcResult;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.model.EPaymentMethod;
import lt.velsanix.android.ui.activity.ActivityAddressSelectionMap;
import lt.velsanix.android.ui.activity.OrderCompanies;
import lt.velsanix.android.ui.activity.OrderPreferences;
import lt.velsanix.android.ui.activity.PaymentMethods;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IEstimateRideTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IPaymentMethodsUpdateTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.PaymentMethodsUpdateTask;
import lt.velsanix.android.ui.widget.SquareTextView;
import lt.velsanix.android.util.FontsUtils;
import lt.velsanix.android.util.geo.Geo;

/**
 * The class is its own click, checkbox, animation and task-client listener, so this instance is
 * handed straight to views, the exit animation and PaymentMethodsUpdateTask, and every callback
 * lands on the fields below.
 */
public class RideDetailsFragment
    extends Fragment
    implements View.OnClickListener, Animation.AnimationListener, IPaymentMethodsUpdateTaskClient, CompoundButton.OnCheckedChangeListener, IEstimateRideTaskClient
{
    /**
     * Host callbacks. onLayoutHeightChanged fires once, from the global layout listener in
     * onViewCreated, with the first non-zero root height. onAnimationFinished fires when the exit
     * slide animation from onCreateAnimation ends. Both are skipped while no client has been set.
     */
    public interface IRideDetailsFragmentClient
    {
        void onLayoutHeightChanged(int height);
        void onAnimationFinished();
    }

    /**
     * Static, so the value is shared by every instance and outlives any one of them. onPause sets
     * it, and the next onResume then reuses the stored estimate through recalculatePrice, unless a
     * re-estimation is pending as well.
     */
    private static boolean priceRecalculationNeeded = false;
    /**
     * Also static. When set, onResume asks the host for a fresh estimate and skips recalculation.
     * loadArguments sets it at its end, so the first resume after creation always requests an
     * estimate, and onRideEstimated clears both flags.
     */
    private static boolean priceReEstimationNeeded = false;

    /**
     * Opened in onCreateView before loadArguments, which reads it at once, so that order must be
     * kept; loadArguments writes PREFS_LAST_ESTIMATION_GOT into the same file.
     */
    private SharedPreferences preferences = null;
    private IRideDetailsFragmentClient client = null;

    // Views

    private RelativeLayout rootLayout = null;

    private LinearLayout paymentMethodLayout = null;
    private TextView paymentMethodText = null;
    private ImageView paymentMethodIcon = null;
    private ProgressBar paymentMethodProgress = null;
    private TextView notesText = null;
    private TextView timeText = null;
    private CheckBox minivanCheckBox = null;
    private TextView carriersText = null;
    private SquareTextView newCarriersBadge = null;
    private LinearLayout estimateLoadingLayout = null;
    private LinearLayout estimateDataLayout = null;
    private TextView estimateDistanceText = null;
    private TextView estimatePriceText = null;
    private TextView estimatePricePerKmText = null;
    private TextView estimateTimeToArriveText = null;

    // Variables

    private int districtId = -1;
    /**
     * Used as a pair with paymentMethodType. A null id with type "1" is the fallback that
     * checkPaymentMethod and showPaymentMethod both use, and the cash text and icon go with it.
     */
    private String paymentMethodId = null;
    private String paymentMethodType = null;
    /**
     * Kept so that a newer refresh or releaseViews can cancel the running one before it reports
     * back.
     */
    private PaymentMethodsUpdateTask paymentMethodsUpdateTask = null;
    /**
     * Set by selectPaymentMethod so the next onResume revalidates and redraws the chosen method
     * exactly once, then cleared there.
     */
    private boolean paymentMethodPending = false;
    private String notes = null;
    /**
     * Pickup time in epoch milliseconds. 0 means as soon as possible, which both displayTime and
     * the time row in onClick test for.
     */
    private long time = 0;
    private boolean minivan = false;
    /**
     * Rebuilt from the serialized response in the arguments, or from a complete estimate in
     * onRideEstimated. It is set to null after an incomplete estimate and by releaseViews.
     */
    private Directions directions = null;
    /**
     * True only while the arrival line compares the selected carriers with a faster unselected
     * one. updateCarriers reads it to pick the HTML comparison text over the plain count text.
     */
    private boolean hasEstimateTimeToArriveMinNotSelected = false;

    /**
     * Built lazily by the first showPaymentMethod call, with an OkHttp3 downloader, and shut down
     * in onDestroy.
     */
    private Picasso picasso = null;
    private Handler handler = new Handler();

    /**
     * Set in onPause and cleared in onResume.
     */
    private boolean paused = false;

    /**
     * Packs the ride options into the argument bundle that loadArguments reads back under the same
     * keys. Directions are stored as their full response string and left out when null, so
     * loadArguments then leaves the directions field as it was.
     */
    public static RideDetailsFragment newInstance(int districtId, String paymentMethodId, String paymentMethodType, String notes, long time, boolean minivan, Directions directions)
    {
        RideDetailsFragment fragment = new RideDetailsFragment();

        Bundle extras = new Bundle();
        extras.putInt("EXTRA_DISTRICT_ID", districtId);
        extras.putString("EXTRA_SELECTED_PAYMENT_METHOD_ID", paymentMethodId);
        extras.putString("EXTRA_SELECTED_PAYMENT_METHOD_TYPE", paymentMethodType);
        extras.putString("EXTRA_NOTES", notes);
        extras.putLong("EXTRA_TIME", time);
        extras.putBoolean("EXTRA_MINIVAN", minivan);
        if (directions != null)
        {
            extras.putString("EXTRA_CURRENT_DIRECTIONS", directions.getFullDirectionsResponse());
        }
        fragment.setArguments(extras);

        return fragment;
    }

    /**
     * Callers still build their message strings by concatenation before this is reached, even
     * though nothing is printed.
     */
    private static void log(String logString)
    {
        // Log output is disabled; only the debug flag is read
        BuildConfig.debug.booleanValue();
    }

    /**
     * Rebuilds the fragment state from the arguments and pushes it into the views, so bindViews
     * must have run first. notesText, timeText, minivanCheckBox and, when no refresh is wanted,
     * the payment progress view are used on this path without null checks.
     */
    private void loadArguments()
    {
        // Reset the estimation flags while loading
        priceReEstimationNeeded = false;
        priceRecalculationNeeded = false;

        Bundle extras = getArguments();

        // A missing bundle and a missing key both give -1.
        districtId = extras != null ? extras.getInt("EXTRA_DISTRICT_ID", -1) : -1;

        // The stored preferred method is the starting value. Any argument bundle then overwrites
        // both fields, possibly with null, and the two checks below refill nulls from preferences.
        // Example: arguments with id null and type "2" end with the stored preferred id and type
        // "2".
        paymentMethodId = preferences.getString("PREFS_PREFERRED_PAYMENT_METHOD_ID", null);
        paymentMethodType = preferences.getString("PREFS_PREFERRED_PAYMENT_METHOD_TYPE", "1");
        if (extras != null)
        {
            paymentMethodId = extras.getString("EXTRA_SELECTED_PAYMENT_METHOD_ID");
            paymentMethodType = extras.getString("EXTRA_SELECTED_PAYMENT_METHOD_TYPE");
        }
        if (paymentMethodId == null)
        {
            paymentMethodId = preferences.getString("PREFS_PREFERRED_PAYMENT_METHOD_ID", null);
        }
        if (paymentMethodType == null)
        {
            paymentMethodType = preferences.getString("PREFS_PREFERRED_PAYMENT_METHOD_TYPE", "1");
        }
        // Shows the stored method right away. checkPaymentMethod then resets it to cash if it is
        // unknown or not offered by any company, and updatePaymentMethod may start a server
        // refresh.
        showPaymentMethod(getPaymentMethod(paymentMethodId, paymentMethodType));
        checkPaymentMethod(true, false);
        updatePaymentMethod();

        // Blank notes such as three spaces become null, so the notes screen in onClick, which
        // passes only non-empty notes, receives nothing instead of whitespace.
        notes = extras != null && extras.getString("EXTRA_NOTES") != null ? extras.getString("EXTRA_NOTES") : null;
        if (notes != null && notes.trim().length() == 0)
        {
            notes = null;
        }
        notesText.setText(notes == null ? null : notes);

        // Missing arguments give 0, which displayTime shows as the as-soon-as-possible text.
        time = extras != null ? extras.getLong("EXTRA_TIME", 0) : 0;
        displayTime(time);

        minivan = extras != null && extras.getBoolean("EXTRA_MINIVAN", false);
        // The listener is detached while restoring the saved state so onCheckedChanged does not
        // fire. Otherwise it would notify the host and request an estimate during creation.
        minivanCheckBox.setOnCheckedChangeListener(null);
        minivanCheckBox.setChecked(minivan);
        minivanCheckBox.setOnCheckedChangeListener(this);

        String directionsString = extras != null ? extras.getString("EXTRA_CURRENT_DIRECTIONS") : null;
        // An empty string is treated like a missing route and keeps the current directions.
        if (directionsString != null && directionsString.length() > 0)
        {
            directions = new Directions(directionsString);
        }

        // Set after the reset at the top, so the first onResume asks the host for a fresh
        // estimate. The stored estimation timestamp is zeroed in the same preferences file at the
        // same time.
        priceReEstimationNeeded = true;
        getContext().getSharedPreferences("eTaxi", Context.MODE_PRIVATE).edit().putLong("PREFS_LAST_ESTIMATION_GOT", 0).apply();
    }

    /**
     * Looks up every view in the inflated layout, gives its texts the regular typeface and
     * registers this fragment as click and checkbox listener. Each lookup is null-checked, so a
     * layout without a view leaves that field null, and the later methods that guard on these
     * fields then skip their work.
     */
    private void bindViews(View rootView)
    {
        if (rootView == null)
        {
            return;
        }

        // rootLayout is not checked here; onViewCreated adds its global layout listener to it
        // directly.
        rootLayout = (RelativeLayout)rootView.findViewById(R.id.rl_f_rd_root);

        paymentMethodLayout = (LinearLayout)rootView.findViewById(R.id.ll_f_rd_payment_method);
        if (paymentMethodLayout != null)
        {
            paymentMethodLayout.setOnClickListener(this);
        }
        paymentMethodText = (TextView)rootView.findViewById(R.id.tv_f_rd_payment_method);
        if (paymentMethodText != null)
        {
            paymentMethodText.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        }
        paymentMethodIcon = (ImageView)rootView.findViewById(R.id.iv_f_rd_payment_method);
        // The progress bar doubles as the busy marker for a payment refresh: onClick ignores taps
        // on the payment row while it is visible.
        paymentMethodProgress = (ProgressBar)rootView.findViewById(R.id.pb_f_rd_payment_method);

        LinearLayout notesLayout = (LinearLayout)rootView.findViewById(R.id.ll_f_rd_notes);
        if (notesLayout != null)
        {
            notesLayout.setOnClickListener(this);
        }
        notesText = (TextView)rootView.findViewById(R.id.tv_f_rd_notes);
        if (notesText != null)
        {
            notesText.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        }

        LinearLayout timeLayout = (LinearLayout)rootView.findViewById(R.id.ll_f_rd_time);
        if (timeLayout != null)
        {
            timeLayout.setOnClickListener(this);
        }
        timeText = (TextView)rootView.findViewById(R.id.tv_f_rd_time);
        if (timeText != null)
        {
            timeText.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        }

        LinearLayout minivanLayout = (LinearLayout)rootView.findViewById(R.id.ll_f_rd_minivan);
        if (minivanLayout != null)
        {
            minivanLayout.setOnClickListener(this);
        }
        TextView minivanText = (TextView)rootView.findViewById(R.id.tv_f_rd_minivan);
        if (minivanText != null)
        {
            minivanText.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        }
        minivanCheckBox = (CheckBox)rootView.findViewById(R.id.cb_f_rd_minivan);
        if (minivanCheckBox != null)
        {
            minivanCheckBox.setOnCheckedChangeListener(this);
        }

        LinearLayout carriersLayout = (LinearLayout)rootView.findViewById(R.id.ll_f_rd_carriers);
        if (carriersLayout != null)
        {
            carriersLayout.setOnClickListener(this);
        }
        carriersText = (TextView)rootView.findViewById(R.id.tv_f_rd_carriers);
        if (carriersText != null)
        {
            carriersText.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        }
        newCarriersBadge = (SquareTextView) rootView.findViewById(R.id.stv_f_rd_new_carriers);
        if (newCarriersBadge != null) {
            newCarriersBadge.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        }

        estimateLoadingLayout = (LinearLayout)rootView.findViewById(R.id.ll_f_rd_estimate_loading);
        TextView estimateLoadingText = (TextView)rootView.findViewById(R.id.tv_f_rd_estimate_loading);
        if (estimateLoadingText != null)
        {
            estimateLoadingText.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        }

        estimateDataLayout = (LinearLayout)rootView.findViewById(R.id.ll_f_rd_estimate_data);

        estimateDistanceText = (TextView)rootView.findViewById(R.id.tv_f_rd_estimate_distance);
        if (estimateDistanceText != null)
        {
            estimateDistanceText.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        }

        estimatePriceText = (TextView)rootView.findViewById(R.id.tv_f_rd_estimate_price);
        if (estimatePriceText != null)
        {
            estimatePriceText.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        }

        estimatePricePerKmText = (TextView)rootView.findViewById(R.id.tv_f_rd_estimate_price_per_km);
        if (estimatePricePerKmText != null)
        {
            estimatePricePerKmText.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        }

        estimateTimeToArriveText = (TextView)rootView.findViewById(R.id.tv_f_rd_estimate_time_to_arrive);
        if (estimateTimeToArriveText != null)
        {
            estimateTimeToArriveText.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        }
    }

    /**
     * Shows how many new carriers are stored for this district in a separate preferences file. The
     * value is a semicolon-separated list of ids and the badge shows the item count, so "12;15;20"
     * gives 3. A missing or empty value, or any failure reading it, hides the badge.
     */
    private void updateCarrierBadge() {
        log("invalidateNewCarriers()");
        String badgeText = "";
        SharedPreferences carrierPrefs = null;

        try {
            // getActivity can be null once the fragment is detached; the resulting exception is
            // swallowed and the badge ends up hidden.
            carrierPrefs = getActivity().getSharedPreferences(
                    "eTaxi_carriers",
                    Context.MODE_PRIVATE);
        } catch (Exception e) {}

        if (carrierPrefs != null) {
            String newCarriers = carrierPrefs.getString(
                    "carriers_in_district_badge_" + districtId,
                    null);
            if (newCarriers != null && newCarriers.length() > 0) {
                try {
                    String[] carriersIds = newCarriers.split(";");
                    badgeText = Integer.toString(carriersIds.length);
                } catch (Exception e) {}
            }
        }

        if (newCarriersBadge != null) {
            try {
                if (badgeText.length() > 0) {
                    newCarriersBadge.setText(badgeText);
                    newCarriersBadge.setVisibility(View.VISIBLE);
                }
                else {
                    newCarriersBadge.setVisibility(View.GONE);
                }
            }
            catch (Exception e) {}
        }
    }

    /**
     * Writes the carrier summary as selected count against total. The selected count is the size
     * of the filtered district company list and the total is countActiveCompanies, both passed as
     * strings. Example: 3 filtered companies in a district with 8 active ones give "3" and "8". An
     * unknown district or one without companies leaves the text unchanged; any exception shows the
     * empty-carriers text.
     */
    private void updateCarriers()
    {
        log("updateCarriers() hasEstimateTimeToArriveMinNotSelected=" + hasEstimateTimeToArriveMinNotSelected);
        if (!isAdded() || carriersText == null)
        {
            return;
        }

        try {
            // The database lookups run on the calling thread on every resume, estimate start and
            // estimate result.
            EDistrict district = EDatabase.getDistrict(districtId);
            if (district != null && district.getCompanies().size() > 0) {
                log("updateCarriers() size=" + district.getCompanies().size());
                FastList<ECompany> districtCompanies =
                        EDatabase.getDistrictCompaniesFiltered(districtId);
                String selectedCarriersString =
                        districtCompanies != null ?
                        Integer.toString(districtCompanies.size()) : "0";
                String totalCarriersString = Integer.toString(district.countActiveCompanies());
                // The comparison variant is parsed as HTML and is used while updateCarrierPrices
                // has found a faster unselected carrier. The plain variant goes through
                // String.format and is set as plain text.
                if (hasEstimateTimeToArriveMinNotSelected)
                {
                    String selected2TotalString =
                            getString(R.string.ride_details_carriers_estimatetime, selectedCarriersString, totalCarriersString);
                    // API 24 and later take the flags argument of Html.fromHtml; older versions
                    // use the one-argument form. The same split repeats for every Html.fromHtml
                    // call in this class.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        carriersText.setText(Html.fromHtml(selected2TotalString, Html.FROM_HTML_MODE_LEGACY));
                    }
                    else
                    {
                        carriersText.setText(Html.fromHtml(selected2TotalString));
                    }
                }
                else
                {
                    String selected2TotalString =
                            String.format(getResources().getString(R.string.ride_details_carriers), selectedCarriersString, totalCarriersString);
                    carriersText.setText(selected2TotalString);
                }
            }
        } catch (Exception ex) {
            carriersText.setText(getString(R.string.ride_details_carriers_empty));
        }
    }

    /**
     * Wraps the lookup so any exception becomes null, which showPaymentMethod then shows as the
     * cash fallback.
     */
    private EPaymentMethod getPaymentMethod(String paymentMethodId, String paymentMethodType)
    {
        log("getPaymentMethod() paymentMethodId=" + paymentMethodId
            + "; paymentMethodType=" + paymentMethodType);

        EPaymentMethod paymentMethod = null;
        try
        {
            paymentMethod = EDatabase.findPaymentMethod(paymentMethodId, paymentMethodType);
        }
        catch (Exception ignored) {}
        return paymentMethod;
    }

    /**
     * Shows a payment method in the row and reports its id and type to the host. It also hides the
     * refresh spinner and re-enables the row, which undoes what onPaymentMethodsStarted did, so a
     * refresh ends visually whenever this runs.
     */
    private void showPaymentMethod(EPaymentMethod paymentMethod)
    {
        if (!isAdded())
        {
            return;
        }

        if (paymentMethodProgress != null)
        {
            paymentMethodProgress.setVisibility(View.GONE);
        }

        // Created here rather than in onCreateView, so Picasso exists only once a method has been
        // shown; onDestroy releases it.
        if (picasso == null)
        {
            Picasso.Builder picassoBuilder = new Picasso.Builder(getContext());
            picassoBuilder.downloader(new OkHttp3Downloader(getContext()));
            picasso = picassoBuilder.build();
        }

        if (paymentMethod != null && paymentMethod.getTitle() != null)
        {
            if (paymentMethodText != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    // The title is wrapped in bold tags, put into the resource string, and the
                    // result is parsed as HTML.
                    paymentMethodText.setText(Html.fromHtml(getString(R.string.ride_details_payment_method, "<b>" + paymentMethod.getTitle() + "</b>"), Html.FROM_HTML_MODE_LEGACY));
                }
                else
                {
                    paymentMethodText.setText(Html.fromHtml(getString(R.string.ride_details_payment_method, "<b>" + paymentMethod.getTitle() + "</b>")));
                }
            }
            if (paymentMethodIcon != null)
            {
                // A remote image takes priority and shows the cash drawable until it loads.
                // Without a URL the icon is chosen by type: "2" gives the card icon, and "1" and
                // every other type give the cash icon.
                if (paymentMethod.getImageUrl() != null && paymentMethod.getImageUrl().length() > 0)
                {
                    picasso.load(paymentMethod.getImageUrl())
                        .placeholder(ContextCompat.getDrawable(getContext(), R.drawable.ic_va_cash))
                        .into(paymentMethodIcon);
                }
                else
                {
                    switch (paymentMethod.getType())
                    {
                    case "2":
                        paymentMethodIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_va_cc));
                        break;

                    case "1":
                    default:
                        paymentMethodIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_va_cash));
                        break;
                    }
                }
            }
            // The host is notified inside a try because the activity may be null or of another
            // type. Failures are ignored, and the row is still shown.
            try
            {
                ((ActivityAddressSelectionMap)getActivity()).onPaymentMethodIdValueChanged(paymentMethod.getId());
                ((ActivityAddressSelectionMap)getActivity()).onPaymentMethodTypeValueChanged(paymentMethod.getType());
            }
            catch (Exception ignored) {}
        }
        else
        {
            // A null or untitled method falls back to the cash text and icon and reports id null
            // with type "1" to the host. The view update needs both views to be present.
            if (paymentMethodText != null && paymentMethodIcon != null)
            {
                paymentMethodText.setText(getString(R.string.ride_details_payment_method_cash));
                paymentMethodIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_va_cash));
            }
            try
            {
                ((ActivityAddressSelectionMap)getActivity()).onPaymentMethodIdValueChanged(null);
                ((ActivityAddressSelectionMap)getActivity()).onPaymentMethodTypeValueChanged("1");
            }
            catch (Exception ignored) {}
        }

        // Re-enabled on both branches, so the row is clickable again after any refresh.
        if (paymentMethodLayout != null)
        {
            paymentMethodLayout.setOnClickListener(this);
            paymentMethodLayout.setEnabled(true);
        }
    }

    /**
     * A refresh runs only while PREFS_SHOULD_REFRESH_PAYMENT_METHODS is set. Any running task is
     * cancelled first so only the newest task reports back. That flag is cleared in
     * onPaymentMethodSelected, and only on success.
     */
    private void updatePaymentMethod()
    {
        log("updatePaymentMethod()");

        // The flag is read fresh from preferences on each call; onPaymentMethodSelected clears it
        // after a successful refresh.
        if (preferences.getBoolean("PREFS_SHOULD_REFRESH_PAYMENT_METHODS", false))
        {
            if (paymentMethodsUpdateTask != null) {
                paymentMethodsUpdateTask.cancel(true);
            }
            // The task gets this fragment as its client, the current user from the application
            // object and the district. It reports back through onPaymentMethodsStarted,
            // onPaymentMethodsLoaded and onPaymentMethodSelected. Running on the thread-pool
            // executor lets it overlap other AsyncTasks.
            paymentMethodsUpdateTask = new PaymentMethodsUpdateTask(this, ((VelsaNix)getActivity().getApplication()).getCurrentUser(), districtId);
            if (getActivity() != null)
            {
                paymentMethodsUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        else
        {
            // The progress view is used here without a check, so it must exist when loadArguments
            // reaches this branch.
            paymentMethodProgress.setVisibility(View.GONE);
            paymentMethodsUpdateTask = null;
        }
    }

    /**
     * Recomputes prices from the estimate stored under PREFS_ESTIMATION instead of asking the
     * server. Only a successful display of both min and max prices returns early. Every other
     * path, including missing JSON, unparsable JSON, an empty price list, missing min or max, or
     * an exception, ends by asking the host for a new estimate.
     */
    private void recalculatePrice()
    {
        if (!isAdded() || estimatePriceText == null)
        {
            return;
        }

        // Cleared up front, so a failing recalculation is not repeated on the next resume unless
        // onPause sets the flag again.
        priceRecalculationNeeded = false;
        String estimationJson = null;
        EDistanceCalcResult estimateRideResult = null;
        try
        {
            // The stored JSON is read through the host's application object; a host of another
            // type gives null and leads straight to refreshEstimate.
            estimationJson = ((ActivityAddressSelectionMap)getActivity()).getVelsaNix().getPrefs().getString("PREFS_ESTIMATION", null);
        }
        catch (Exception ignored) {}
        if (estimationJson != null && estimationJson.length() > 0)
        {
            try
            {
                estimateRideResult = new Gson().fromJson(estimationJson, EDistanceCalcResult.class);
            }
            catch (Exception ignored) {}

            // The result needs at least one per-company price before recalculatePrices is
            // meaningful; otherwise the method falls through to a new estimate.
            if (estimateRideResult != null && estimateRideResult.prices != null && estimateRideResult.prices.size() > 0)
            {
                // recalculatePrices is expected to fill minPrice and maxPrice from the price list,
                // and the check below tests both before formatting them with two decimals.
                estimateRideResult.recalculatePrices();
                try
                {
                    if (estimateRideResult.minPrice != null && estimateRideResult.maxPrice != null)
                    {
                        EDistrict district = EDatabase.getDistrict(districtId);
                        // Example: minPrice 12.5 and maxPrice 18 in a district whose currency code
                        // is EUR give "12.50-18.00 EUR". Equal values give only "12.50 EUR", and
                        // an unknown district leaves out the currency.
                        String priceText = new DecimalFormat("0.00").format(estimateRideResult.minPrice) + (!estimateRideResult.minPrice.equals(estimateRideResult.maxPrice) ? "-" + new DecimalFormat("0.00").format(estimateRideResult.maxPrice) : "") + (district != null ? " " + district.getCountry().getCurrencyCode() : "");
                        priceText = "<b>" + priceText + "</b>";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            estimatePriceText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_price, priceText), Html.FROM_HTML_MODE_LEGACY));
                        }
                        else
                        {
                            estimatePriceText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_price, priceText)));
                        }
                        // The recalculated result and its raw response are written back together.
                        // If writing fails, both keys are removed so a result is never left stored
                        // without its response.
                        try
                        {
                            ((ActivityAddressSelectionMap)getActivity()).getVelsaNix().getPrefs().edit()
                                .putString("PREFS_ESTIMATION", new Gson().toJson(estimateRideResult, EDistanceCalcResult.class))
                                .putString("PREFS_ESTIMATION_PRICES", estimateRideResult.response)
                                .apply();
                        }
                        catch (Exception exc)
                        {
                            if (BuildConfig.debug)
                            {
                                exc.printStackTrace();
                            }
                            try
                            {
                                ((ActivityAddressSelectionMap)getActivity()).getVelsaNix().getPrefs().edit()
                                    .remove("PREFS_ESTIMATION")
                                    .remove("PREFS_ESTIMATION_PRICES")
                                    .apply();
                            }
                            catch (Exception ignored) {}
                        }

                        // The arrival time and carrier texts are derived from the same
                        // recalculated result.
                        updateCarrierPrices(estimateRideResult);

                        return;
                    }
                    else
                    {
                        // Without min and max the price shows a dash and the stored estimate is
                        // dropped. Execution then falls through to refreshEstimate, as it does
                        // after the catch below.
                        log("Calculate price does not have min and max values");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            estimatePriceText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_price, "<b>-</b>"), Html.FROM_HTML_MODE_LEGACY));
                        }
                        else
                        {
                            estimatePriceText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_price, "<b>-</b>")));
                        }
                        try
                        {
                            ((ActivityAddressSelectionMap)getActivity()).getVelsaNix().getPrefs().edit()
                                .remove("PREFS_ESTIMATION")
                                .remove("PREFS_ESTIMATION_PRICES")
                                .apply();
                        }
                        catch (Exception ignored) {}
                    }
                }
                catch (Exception e)
                {
                    if (BuildConfig.debug)
                    {
                        e.printStackTrace();
                    }
                    log("Failed to display price estimate");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        estimatePriceText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_price, "<b>-</b>"), Html.FROM_HTML_MODE_LEGACY));
                    }
                    else
                    {
                        estimatePriceText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_price, "<b>-</b>")));
                    }
                    try
                    {
                        ((ActivityAddressSelectionMap)getActivity()).getVelsaNix().getPrefs().edit()
                            .remove("PREFS_ESTIMATION")
                            .remove("PREFS_ESTIMATION_PRICES")
                            .apply();
                    }
                    catch (Exception ignored) {}
                }
            }
        }

        refreshEstimate(false, false);
    }

    /**
     * Delegates to the host's estimateRide and passes both flags through unchanged. Any exception,
     * including a host of another type, is ignored, so the estimate views then stay as they were.
     */
    private void refreshEstimate(boolean showAlert, boolean execute)
    {
        try
        {
            if (getActivity() != null)
            {
                ((ActivityAddressSelectionMap)getActivity()).estimateRide(showAlert, execute);
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * 0 shows the as-soon-as-possible text. Other values are epoch milliseconds, formatted as
     * year-month-day and 24-hour time in the device's default time zone and locale, and placed
     * into the time resource as HTML. timeText must be bound, as it is used directly.
     */
    private void displayTime(long time)
    {
        if (time == 0)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                timeText.setText(Html.fromHtml(getString(R.string.ride_details_time, getString(R.string.ride_details_time_asap)), Html.FROM_HTML_MODE_LEGACY));
            }
            else
            {
                timeText.setText(Html.fromHtml(getString(R.string.ride_details_time, getString(R.string.ride_details_time_asap))));
            }
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                timeText.setText(Html.fromHtml(getString(R.string.ride_details_time, new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(time)), Html.FROM_HTML_MODE_LEGACY));
            }
            else
            {
                timeText.setText(Html.fromHtml(getString(R.string.ride_details_time, new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(time))));
            }
        }
    }

    /**
     * Static, so code without an instance can ask that the next onResume request a fresh estimate.
     */
    public static void setPriceReEstimationNeeded()
    {
        priceReEstimationNeeded = true;
    }

    /**
     * Asks the next onResume to recalculate from the stored estimate; onPause calls this on every
     * pause.
     */
    public static void setPriceRecalculationNeeded()
    {
        priceRecalculationNeeded = true;
    }

    /**
     * Derives the arrival-time line from the per-company prices and finally redraws the carrier
     * text. It finds the fastest arrival among the filtered district companies and, separately,
     * among visible companies flagged by isBanned. The second value is shown only when it is
     * strictly faster. An arrival of -1 stands for no car, which selects the no-car texts.
     */
    private void updateCarrierPrices(EDistanceCalcResult estimateRideResult)
    {
        if (estimateRideResult != null && estimateRideResult.prices != null && !estimateRideResult.prices.isEmpty())
        {
            // Each filtered company is matched to the per-company prices by id, so a price for a
            // company outside this list has no effect on the selected minimum.
            FastList<ECompany> companies = EDatabase.getDistrictCompaniesFiltered(districtId);
            Integer calcMinTimeToArriveMin = null;
            String calcMinTimeToArrive = null;
            if (companies != null)
            {
                for (ECompany company : companies)
                {
                    for (ECalculatedPrice price : estimateRideResult.prices)
                    {
                        // A company takes the first price with its id; the break skips any later
                        // entries for the same company.
                        if (company.getCompanyId() != null && price.getCompanyId() != null && company.getCompanyId().equals(price.getCompanyId()))
                        {
                            // The first match is always taken. After that, a stored -1 is replaced
                            // by any value, and a positive value replaces a larger stored one.
                            // Example: arrivals -1, 7 and 4 in that order give -1, then 7, then 4.
                            // A stored 0 is replaced by neither -1 nor a positive value, so it
                            // stays.
                            if (price.getTimeToArriveMin() != null && (calcMinTimeToArriveMin == null || calcMinTimeToArriveMin == -1 || price.getTimeToArriveMin() > 0 && calcMinTimeToArriveMin > price.getTimeToArriveMin()))
                            {
                                calcMinTimeToArrive = price.getTimeToArrive();
                                calcMinTimeToArriveMin = price.getTimeToArriveMin();
                            }
                            break;
                        }
                    }
                }
            }

            // A second pass over the visible companies, kept apart from the selected minimum so
            // the two can be compared.
            FastList<ECompany> visibleCompanies = EDatabase.getVisibleCompanies(districtId);
            Integer visibleMinTimeToArriveMin = null;
            String visibleMinTimeToArrive = null;
            if (visibleCompanies != null)
            {
                for (ECompany visibleCompany : visibleCompanies)
                {
                    // Only flagged visible companies count, and only positive arrivals; -1 and 0
                    // are skipped here, unlike in the first pass.
                    if (visibleCompany.isBanned())
                    {
                        for (ECalculatedPrice price : estimateRideResult.prices)
                        {
                            if (visibleCompany.getCompanyId() != null && price.getCompanyId() != null && visibleCompany.getCompanyId().equals(price.getCompanyId()))
                            {
                                if (price.getTimeToArriveMin() != null && price.getTimeToArriveMin() > 0 && (visibleMinTimeToArriveMin == null || visibleMinTimeToArriveMin > price.getTimeToArriveMin()))
                                {
                                    visibleMinTimeToArrive = price.getTimeToArrive();
                                    visibleMinTimeToArriveMin = price.getTimeToArriveMin();
                                }
                                break;
                            }
                        }
                    }
                }

                // Example: a selected fastest of 6 and an unselected fastest of 3 keep 3 for the
                // comparison, while an unselected 6 or 8 is dropped. A selected -1 fails the > 0
                // test, so any positive unselected arrival is kept next to the no-car text.
                if (visibleMinTimeToArriveMin != null && calcMinTimeToArriveMin != null && calcMinTimeToArriveMin > 0 && visibleMinTimeToArriveMin >= calcMinTimeToArriveMin)
                {
                    // Not selected carriers do not arrive faster than the selected ones
                    visibleMinTimeToArriveMin = null;
                }
            }

            // Only -1 or a positive minimum is shown; null or 0 hides the arrival line.
            if (calcMinTimeToArriveMin != null && (calcMinTimeToArriveMin == -1 || calcMinTimeToArriveMin > 0))
            {
                if (!isAdded() || estimateTimeToArriveText == null)
                {
                    // Returning here also skips updateCarriers, so the carriers text keeps its
                    // previous variant.
                    return;
                }
                // Text supplied with the price wins over the minute count. Without it, -1 maps to
                // the no-car text and any other value to the minutes resource.
                String arrivalMinutesString = calcMinTimeToArrive != null ? calcMinTimeToArrive : calcMinTimeToArriveMin == -1 ? getString(R.string.ride_details_estimate_arrival_time_nocar) : getString(R.string.ride_details_estimate_arrival_time_minutes, calcMinTimeToArriveMin);
                String finalString;
                if (visibleMinTimeToArriveMin != null)
                {
                    // The unselected side follows the same rule: its supplied text if present,
                    // otherwise the minute count.
                    String visibleArrivalMinutesString = visibleMinTimeToArrive != null ? visibleMinTimeToArrive : getString(R.string.ride_details_estimate_arrival_time_minutes, visibleMinTimeToArriveMin);
                    finalString = calcMinTimeToArriveMin == -1 ?
                        getString(R.string.ride_details_estimate_arrival_time_vs_nocar, visibleArrivalMinutesString) :
                        getString(R.string.ride_details_estimate_arrival_time_vs, arrivalMinutesString, visibleArrivalMinutesString);
                    // This flag switches the carriers text in updateCarriers to the comparison
                    // variant. It has to be set before the updateCarriers call at the end of this
                    // method.
                    hasEstimateTimeToArriveMinNotSelected = true;
                }
                else
                {
                    // In the no-car case the text is shown bold on its own; otherwise it goes into
                    // the arrival-time resource.
                    finalString = calcMinTimeToArriveMin == -1 ?
                        "<b>" + arrivalMinutesString + "</b>" :
                        getString(R.string.ride_details_estimate_arrival_time, "<b>" + arrivalMinutesString + "</b>");
                    hasEstimateTimeToArriveMinNotSelected = false;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    estimateTimeToArriveText.setText(Html.fromHtml(finalString, Html.FROM_HTML_MODE_LEGACY));
                }
                else
                {
                    estimateTimeToArriveText.setText(Html.fromHtml(finalString));
                }
                estimateTimeToArriveText.setVisibility(View.VISIBLE);
                // Distance is hidden whenever the arrival line is shown, even when onRideEstimated
                // has just made it visible.
                estimateDistanceText.setVisibility(View.GONE);
            }
            else
            {
                if (!isAdded() || estimateTimeToArriveText == null)
                {
                    return;
                }
                // The flag is cleared on both hidden paths so updateCarriers falls back to the
                // plain count text.
                estimateTimeToArriveText.setVisibility(View.GONE);
                hasEstimateTimeToArriveMinNotSelected = false;
            }
        }
        else
        {
            if (!isAdded() || estimateTimeToArriveText == null)
            {
                return;
            }
            estimateTimeToArriveText.setVisibility(View.GONE);
            hasEstimateTimeToArriveMinNotSelected = false;
        }

        // Runs on every path except the three early returns, so the carriers text matches the flag
        // set above.
        updateCarriers();
    }

    // Public methods

    public void hideEstimateViews()
    {
        // Hides both the loading and the data rows, so the estimate area stays empty until
        // onRideEstimateStarted shows the loading row again.
        if (!isAdded())
        {
            return;
        }

        if (estimateLoadingLayout != null && estimateDataLayout != null)
        {
            estimateLoadingLayout.setVisibility(View.GONE);
            estimateDataLayout.setVisibility(View.GONE);
        }
    }

    public void setClient(IRideDetailsFragmentClient client)
    {
        this.client = client;
    }

    /**
     * Without minivan every ride passes. With minivan, at least one non-banned district company
     * must take five or more passengers, the same count onClick sends to the carriers screen for
     * minivan rides. Example: a largest capacity of 4 shows the passenger-limit notification and
     * the empty state and returns false. No companies, or capacities of 0, show the load error
     * dialog instead.
     */
    public boolean checkPassengerCapacity()
    {
        log("checkPassengerCapacity()");

        if (!minivan)
        {
            return true;
        }

        int maxPassengers = 0;

        FastList<ECompany> companies = EDatabase.getNotBannedCompanies(districtId);
        if (companies != null)
        {
            for (ECompany company : companies)
            {
                if (company.getMaxPassengers() > maxPassengers)
                {
                    maxPassengers = company.getMaxPassengers();
                }
            }
        }

        if (maxPassengers < 5)
        {
            try
            {
                if (maxPassengers == 0)
                {
                    ((ActivityAddressSelectionMap)getActivity()).showLoadErrorDialog();
                }
                else
                {
                    ((ActivityAddressSelectionMap)getActivity()).invalidateNotificationGeneral(getString(R.string.car_selection_title), getString(R.string.ride_ready_dispatch_error_passengers_limit), null);
                    ((ActivityAddressSelectionMap)getActivity()).showEmptyState();
                }
            }
            catch (Exception ignored) {}
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Validates the current method and falls back to cash. An unknown id and type pair, or a null
     * type, resets to id null with type "1". Type "1" is always available; another type is
     * available when some non-banned company lists its number. Example: type "2" with a company
     * offering 1 and 2. An unavailable non-cash method is reported but not reset here.
     */
    public boolean checkPaymentMethod(boolean animate, boolean showAlert)
    {
        log("checkPaymentMethod()");

        EPaymentMethod paymentMethod = null;
        boolean paymentMethodAvailable = false;

        try
        {
            paymentMethod = EDatabase.findPaymentMethod(paymentMethodId, paymentMethodType);
        }
        catch (Exception ignored) {}
        // A failed lookup also lands here, because the exception leaves paymentMethod null.
        if (paymentMethod == null)
        {
            paymentMethodId = null;
            paymentMethodType = "1";
        }

        if (paymentMethodType == null)
        {
            paymentMethodId = null;
            paymentMethodType = "1";
        }

        if (paymentMethodType.equals("1"))
        {
            paymentMethodAvailable = true;
        }
        else
        {
            try
            {
                FastList<ECompany> companies = EDatabase.getNotBannedCompanies(districtId);
                if (companies != null)
                {
                    for (ECompany company : companies)
                    {
                        if (company.getPaymentMethods() != null && company.getPaymentMethods().length > 0)
                        {
                            // The loop variable shadows the field of the same name, hence
                            // this.paymentMethodType for the stored string; the int is compared
                            // through its decimal text. The break leaves only the inner loop, and
                            // the flag stays true.
                            for (int paymentMethodType : company.getPaymentMethods())
                            {
                                if (this.paymentMethodType.equals(Integer.toString(paymentMethodType)))
                                {
                                    paymentMethodAvailable = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ignored) {}
        }

        // With animate, the method is looked up again because the fields may have been reset
        // above, and the result is redrawn, which also hides the spinner.
        if (animate)
        {
            try
            {
                paymentMethod = EDatabase.findPaymentMethod(paymentMethodId, paymentMethodType);
            }
            catch (Exception ignored) {}
            showPaymentMethod(paymentMethod);
        }

        // The return value still reports the result when the alert cannot be shown.
        if (!paymentMethodAvailable && showAlert)
        {
            try
            {
                ((ActivityAddressSelectionMap)getActivity()).showAlertDialog();
            }
            catch (Exception ignored) {}
        }
        return paymentMethodAvailable;
    }

    /**
     * Stores the host's choice without validating it. onResume validates and redraws it through
     * paymentMethodPending, and a new estimate is requested with execute set.
     */
    public void selectPaymentMethod(String paymentMethodId, String paymentMethodType)
    {
        log("onPaymentMethodSelected()"
            + " paymentMethodId=" + (paymentMethodId != null ? paymentMethodId : "null")
            + "; paymentMethodType=" + (paymentMethodType != null ? paymentMethodType : "null"));
        this.paymentMethodId = paymentMethodId;
        this.paymentMethodType = paymentMethodType;
        paymentMethodPending = true;
        refreshEstimate(false, true);
    }

    public void updateNotes(String notes)
    {
        // The field is updated only while views are bound. Blank text clears the view but keeps
        // the blank string in the field, which onClick then passes on because its length is not
        // zero.
        log("onNotesUpdated() notes=" + (notes != null ? notes : "null"));
        if (notesText != null)
        {
            this.notes = notes;
            notesText.setText(notes != null && notes.trim().length() > 0 ? notes : "");
        }
    }

    public void updateTime(long time)
    {
        // Stores and shows the new pickup time, then requests an estimate with execute set.
        log("onTimeUpdated() time=" + time);
        this.time = time;
        displayTime(time);
        refreshEstimate(false, true);
    }

    /**
     * Drops every view reference and the ride state, cancels a running payment refresh and clears
     * both static flags, so nothing pending carries over to another instance. Afterwards the
     * methods that guard on null views skip their work; the others expect views to be bound again
     * first.
     */
    public void releaseViews()
    {
        log("onRemove()");

        rootLayout = null;

        paymentMethodLayout = null;
        paymentMethodText = null;
        paymentMethodIcon = null;
        paymentMethodProgress = null;
        notesText = null;
        timeText = null;
        minivanCheckBox = null;
        carriersText = null;
        newCarriersBadge = null;
        estimateLoadingLayout = null;
        estimateDataLayout = null;
        estimateDistanceText = null;
        estimatePriceText = null;
        estimatePricePerKmText = null;
        estimateTimeToArriveText = null;

        paymentMethodId = null;
        paymentMethodType = null;
        if (paymentMethodsUpdateTask != null) {
            paymentMethodsUpdateTask.cancel(true);
        }
        paymentMethodsUpdateTask = null;
        paymentMethodPending = false;
        notes = null;
        directions = null;

        priceReEstimationNeeded = false;
        priceRecalculationNeeded = false;
    }

    public Directions getDirections()
    {
        return directions;
    }

    public String getPaymentMethodId()
    {
        return paymentMethodId;
    }

    public String getPaymentMethodType()
    {
        // Null after releaseViews; otherwise "1" or a type kept from the arguments, preferences or
        // selectPaymentMethod.
        return paymentMethodType;
    }

    /**
     * Start of a payment refresh: it clears the text, disables the row and shows the spinner.
     * onClick checks that spinner to block opening the payment screen, and showPaymentMethod
     * undoes all three. A missing view throws, and the exception is printed only in debug builds.
     */
    @Override
    public void onPaymentMethodsStarted()
    {
        log("onPaymentMethodsUpdateTaskPreExecute()");
        try
        {
            paymentMethodText.setText("");
            paymentMethodLayout.setOnClickListener(null);
            paymentMethodLayout.setEnabled(false);
            paymentMethodProgress.setVisibility(View.VISIBLE);
        }
        catch (Exception exc)
        {
            if (BuildConfig.debug)
            {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Saves the downloaded methods through the application's database. Failures, including a
     * detached fragment with no activity, are printed only in debug builds.
     */
    @Override
    public void onPaymentMethodsLoaded(EPaymentMethod[] paymentMethods)
    {
        log("onPaymentMethodsUpdateTaskUpdatePaymentMethods()");
        try
        {
            ((VelsaNix)getActivity().getApplication()).getDatabase().savePaymentMethods(paymentMethods);
        }
        catch (Exception exc)
        {
            if (BuildConfig.debug)
            {
                exc.printStackTrace();
            }
        }
    }

    /**
     * End of a refresh. The current choice is revalidated and redrawn, which also hides the
     * spinner. A false or null result leaves the refresh flag set, so the next updatePaymentMethod
     * call starts another refresh.
     */
    @Override
    public void onPaymentMethodSelected(Boolean result)
    {
        log("onPaymentMethodsUpdateTaskPostExecute()");

        if (!isAdded())
        {
            return;
        }

        try
        {
            checkPaymentMethod(true, false);
        }
        catch (Exception exc)
        {
            if (BuildConfig.debug)
            {
                exc.printStackTrace();
            }
        }

        // Boolean unboxing is guarded by the null check, so a null result is treated like false.
        if (result != null && result)
        {
            try
            {
                preferences.edit()
                    .putBoolean("PREFS_SHOULD_REFRESH_PAYMENT_METHODS", false)
                    .apply();
            }
            catch (Exception exc)
            {
                if (BuildConfig.debug)
                {
                    exc.printStackTrace();
                }
            }
        }
    }

    /**
     * Puts the estimate area into its loading state. Every estimate text gets a dash placeholder
     * and is hidden, the comparison flag is cleared, and the carriers text is redrawn in its plain
     * form. A missing view stops the reset at that point without any message.
     */
    @Override
    public void onRideEstimateStarted()
    {
        log("onEstimateRideTaskPreExecute()");

        try
        {
            // Show loading views
            estimateDataLayout.setVisibility(View.GONE);
            estimateLoadingLayout.setVisibility(View.VISIBLE);
            // Reset views before loading

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                estimateDistanceText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_distance, "<b>-</b>"), Html.FROM_HTML_MODE_LEGACY));
            }
            else
            {
                estimateDistanceText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_distance, "<b>-</b>")));
            }
            estimateDistanceText.setVisibility(View.GONE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                estimatePriceText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_price, "<b>-</b>"), Html.FROM_HTML_MODE_LEGACY));
            }
            else
            {
                estimatePriceText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_price, "<b>-</b>")));
            }
            estimatePriceText.setVisibility(View.GONE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                // The per-km placeholder always uses EUR; onRideEstimated later sets the district
                // currency when it shows a per-km price.
                estimatePricePerKmText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_price_per_km, "<b>-</b>", "<b>EUR</b>"), Html.FROM_HTML_MODE_LEGACY));
            }
            else
            {
                estimatePricePerKmText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_price_per_km, "<b>-</b>", "<b>EUR</b>")));
            }
            estimatePricePerKmText.setVisibility(View.GONE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                estimateTimeToArriveText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_arrival_time, "<b>-</b>"), Html.FROM_HTML_MODE_LEGACY));
            }
            else
            {
                estimateTimeToArriveText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_arrival_time, "<b>-</b>")));
            }
            estimateTimeToArriveText.setVisibility(View.GONE);
            hasEstimateTimeToArriveMinNotSelected = false;

            // Redrawn after the flag is cleared so the carrier count drops its comparison variant
            // while loading.
            updateCarriers();
        }
        catch (Exception exc) {}
    }

    /**
     * Applies a finished estimate. A result is complete when tariffId and passengerCount are both
     * positive: they become the route distance in meters and the duration in seconds on
     * directions, pickupAddress becomes the polyline, and the distance and total price are shown.
     * Otherwise the route is dropped and a per-km price is shown, taken from the result's prices
     * or else from the district companies. Both paths end with updateCarrierPrices and the host's
     * refreshBottomButtons.
     */
    @Override
    public void onRideEstimated(EDistanceCalcResult estimateRideResult, Directions directions)
    {
        log("onEstimateRideTaskPostExecute()");

        // Cleared before the isAdded check, so a result that arrives while the fragment is
        // detached still counts as the pending estimate.
        priceReEstimationNeeded = false;
        priceRecalculationNeeded = false;

        if (!isAdded())
        {
            return;
        }

        if (estimateRideResult != null && estimateRideResult.tariffId > 0 && estimateRideResult.passengerCount > 0)
        {
            // A result without directions gets an empty Directions object so that distance,
            // duration and polyline can still be set.
            this.directions = directions != null ? directions : new Directions(null);
            this.directions.setDistanceInMeters(estimateRideResult.tariffId);
            this.directions.setDurationInSeconds(estimateRideResult.passengerCount);
            this.directions.setRoutePolyline(estimateRideResult.pickupAddress);

            if (estimateDistanceText != null)
            {
                try
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        // Example: tariffId 7500 gives 7500 / 1000 = 7.5, shown as "~7.5 km"; the
                        // pattern keeps up to two decimals and drops trailing zeros.
                        estimateDistanceText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_distance, "<b>~" + new DecimalFormat("0.##").format((double)estimateRideResult.tariffId / 1000) + " km</b>"), Html.FROM_HTML_MODE_LEGACY));
                    }
                    else
                    {
                        estimateDistanceText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_distance, "<b>~" + new DecimalFormat("0.##").format((double)estimateRideResult.tariffId / 1000) + " km</b>")));
                    }
                    estimateDistanceText.setVisibility(View.VISIBLE);
                }
                catch (Exception exc)
                {
                    // If formatting fails, the row still becomes visible with a dash.
                    if (isAdded())
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            estimateDistanceText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_distance, "<b>-</b>"), Html.FROM_HTML_MODE_LEGACY));
                        }
                        else
                        {
                            estimateDistanceText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_distance, "<b>-</b>")));
                        }
                        estimateDistanceText.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (estimatePriceText != null)
            {
                // Calculate total prices
                try
                {
                    if (estimateRideResult.minPrice != null && estimateRideResult.maxPrice != null)
                    {
                        EDistrict district = EDatabase.getDistrict(districtId);
                        // Formatted exactly as in recalculatePrice. The result is saved with its
                        // raw response so recalculatePrice can work from it on the next resume.
                        String priceText = new DecimalFormat("0.00").format(estimateRideResult.minPrice) + (!estimateRideResult.minPrice.equals(estimateRideResult.maxPrice) ? "-" + new DecimalFormat("0.00").format(estimateRideResult.maxPrice) : "") + (district != null ? " " + district.getCountry().getCurrencyCode() : "");
                        priceText = "<b>" + priceText + "</b>";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            estimatePriceText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_price, priceText), Html.FROM_HTML_MODE_LEGACY));
                        }
                        else
                        {
                            estimatePriceText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_price, priceText)));
                        }
                        estimatePriceText.setVisibility(View.VISIBLE);
                        try
                        {
                            ((ActivityAddressSelectionMap)getActivity()).getVelsaNix().getPrefs().edit()
                                .putString("PREFS_ESTIMATION", new Gson().toJson(estimateRideResult, EDistanceCalcResult.class))
                                .putString("PREFS_ESTIMATION_PRICES", estimateRideResult.response)
                                .apply();
                        }
                        catch (Exception exc)
                        {
                            if (BuildConfig.debug)
                            {
                                exc.printStackTrace();
                            }
                            try
                            {
                                ((ActivityAddressSelectionMap)getActivity()).getVelsaNix().getPrefs().edit()
                                    .remove("PREFS_ESTIMATION")
                                    .remove("PREFS_ESTIMATION_PRICES")
                                    .apply();
                            }
                            catch (Exception ignored) {}
                        }
                    }
                    else
                    {
                        log("Calculate price does not have min and max values");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            estimatePriceText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_price, "<b>-</b>"), Html.FROM_HTML_MODE_LEGACY));
                        }
                        else
                        {
                            estimatePriceText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_price, "<b>-</b>")));
                        }
                        estimatePriceText.setVisibility(View.VISIBLE);
                        try
                        {
                            ((ActivityAddressSelectionMap)getActivity()).getVelsaNix().getPrefs().edit()
                                .remove("PREFS_ESTIMATION")
                                .remove("PREFS_ESTIMATION_PRICES")
                                .apply();
                        }
                        catch (Exception ignored) {}
                    }
                }
                catch (Exception e)
                {
                    // Any failure shows a dash and removes the stored estimate so it is not
                    // recalculated later.
                    if (BuildConfig.debug)
                    {
                        e.printStackTrace();
                    }
                    log("Failed to display price estimate");
                    if (isAdded())
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            estimatePriceText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_price, "<b>-</b>"), Html.FROM_HTML_MODE_LEGACY));
                        }
                        else
                        {
                            estimatePriceText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_price, "<b>-</b>")));
                        }
                        estimatePriceText.setVisibility(View.VISIBLE);
                    }
                    try
                    {
                        ((ActivityAddressSelectionMap)getActivity()).getVelsaNix().getPrefs().edit()
                            .remove("PREFS_ESTIMATION")
                            .remove("PREFS_ESTIMATION_PRICES")
                            .apply();
                    }
                    catch (Exception ignored) {}
                }
            }

            // Finish
            if (isAdded() && estimateDataLayout != null && estimateLoadingLayout != null)
            {
                // The data row replaces the loading row only now, after distance and price are
                // set; per-km stays hidden on this path.
                estimateDataLayout.setVisibility(View.VISIBLE);
                estimateLoadingLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            // Incomplete result: the route is dropped and the stored estimate removed first, so
            // recalculatePrice cannot reuse an earlier one.
            this.directions = null;

            try
            {
                ((ActivityAddressSelectionMap)getActivity()).getVelsaNix().getPrefs().edit()
                        .remove("PREFS_ESTIMATION")
                        .remove("PREFS_ESTIMATION_PRICES")
                        .apply();
            }
            catch (Exception exc)
            {
                if (BuildConfig.debug)
                {
                    exc.printStackTrace();
                }
            }

            if (isAdded())
            {
                if (estimateRideResult != null && estimateRideResult.prices != null && estimateRideResult.prices.size() > 0)
                {
                    // Backup variant, estimation did not return distance
                    try
                    {
                        log("priceKm from response");
                        // Kept as doubles, with 0 meaning not found. Only positive per-km prices
                        // count, from filtered companies that have a matching price entry.
                        double minPricePerKm = 0;
                        double maxPricePerKm = 0;
                        EDistrict district = EDatabase.getDistrict(districtId);
                        String currencyString = district != null ? district.getCountry().getCurrencyCode() : "EUR";
                        FastList<ECompany> companies = EDatabase.getDistrictCompaniesFiltered(districtId);
                        if (companies != null)
                        {
                            for (ECompany company : companies)
                            {
                                for (ECalculatedPrice price : estimateRideResult.prices)
                                {
                                    if (company.getCompanyId() != null && price.getCompanyId() != null && company.getCompanyId().equals(price.getCompanyId()))
                                    {
                                        // The min and max are updated independently, so a single
                                        // matching price sets both to the same value.
                                        if (price.getKmPrice() != null && price.getKmPrice() > 0 && (minPricePerKm == 0 || minPricePerKm > price.getKmPrice()))
                                        {
                                            minPricePerKm = price.getKmPrice();
                                        }
                                        if (price.getKmPrice() != null && price.getKmPrice() > 0 && (maxPricePerKm == 0 || maxPricePerKm < price.getKmPrice()))
                                        {
                                            maxPricePerKm = price.getKmPrice();
                                        }
                                        break;
                                    }
                                }
                            }
                            if (estimatePricePerKmText != null)
                            {
                                // Three outcomes. A real range uses the two-value resource: for
                                // example 0.80 and 1.10 appear as "0.80" and "1.10" with the
                                // currency. A single value, or equal bounds, uses the one-value
                                // resource. No value hides the data row. Numbers use the default
                                // locale, so the decimal separator can be a comma.
                                if (minPricePerKm > 0 && maxPricePerKm > 0 && minPricePerKm != maxPricePerKm)
                                {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    {
                                        estimatePricePerKmText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_price_per_km2, "<b>" + String.format(Locale.getDefault(), "%.2f", minPricePerKm) + "</b>", "<b>" + String.format(Locale.getDefault(), "%.2f", maxPricePerKm) + "</b>", currencyString), Html.FROM_HTML_MODE_LEGACY));
                                    }
                                    else
                                    {
                                        estimatePricePerKmText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_price_per_km2, "<b>" + String.format(Locale.getDefault(), "%.2f", minPricePerKm) + "</b>", "<b>" + String.format(Locale.getDefault(), "%.2f", maxPricePerKm) + "</b>", currencyString)));
                                    }
                                    estimatePricePerKmText.setVisibility(View.VISIBLE);
                                    estimateDataLayout.setVisibility(View.VISIBLE);
                                    estimateLoadingLayout.setVisibility(View.GONE);
                                }
                                else if (minPricePerKm > 0)
                                {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    {
                                        estimatePricePerKmText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_price_per_km, "<b>" + String.format(Locale.getDefault(), "%.2f", minPricePerKm) + "</b>", currencyString), Html.FROM_HTML_MODE_LEGACY));
                                    }
                                    else
                                    {
                                        estimatePricePerKmText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_price_per_km, "<b>" + String.format(Locale.getDefault(), "%.2f", minPricePerKm) + "</b>", currencyString)));
                                    }
                                    estimatePricePerKmText.setVisibility(View.VISIBLE);
                                    estimateDataLayout.setVisibility(View.VISIBLE);
                                    estimateLoadingLayout.setVisibility(View.GONE);
                                }
                                else if (maxPricePerKm > 0)
                                {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    {
                                        estimatePricePerKmText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_price_per_km, "<b>" + String.format(Locale.getDefault(), "%.2f", maxPricePerKm) + "</b>", currencyString), Html.FROM_HTML_MODE_LEGACY));
                                    }
                                    else
                                    {
                                        estimatePricePerKmText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_price_per_km, "<b>" + String.format(Locale.getDefault(), "%.2f", maxPricePerKm) + "</b>", currencyString)));
                                    }
                                    estimatePricePerKmText.setVisibility(View.VISIBLE);
                                    estimateDataLayout.setVisibility(View.VISIBLE);
                                    estimateLoadingLayout.setVisibility(View.GONE);
                                }
                                else
                                {
                                    estimateDataLayout.setVisibility(View.GONE);
                                    estimateLoadingLayout.setVisibility(View.GONE);
                                }
                                estimateLoadingLayout.setVisibility(View.GONE);
                            }
                        }
                        else if (isAdded())
                        {
                            if (estimateDataLayout != null && estimateLoadingLayout != null)
                            {
                                estimateDataLayout.setVisibility(View.GONE);
                                estimateLoadingLayout.setVisibility(View.GONE);
                            }
                        }

                        // The result is stored only when something is on screen, judged by the
                        // data row's visibility as set just above.
                        if (isAdded() && estimateDataLayout != null && estimateDataLayout.getVisibility() == View.VISIBLE)
                        {
                            try
                            {
                                ((ActivityAddressSelectionMap)getActivity()).getVelsaNix().getPrefs().edit()
                                        .putString("PREFS_ESTIMATION", new Gson().toJson(estimateRideResult, EDistanceCalcResult.class))
                                        .putString("PREFS_ESTIMATION_PRICES", estimateRideResult.response)
                                        .apply();
                            }
                            catch (Exception exc)
                            {
                                if (BuildConfig.debug)
                                {
                                    exc.printStackTrace();
                                }
                                try
                                {
                                    ((ActivityAddressSelectionMap)getActivity()).getVelsaNix().getPrefs().edit()
                                            .remove("PREFS_ESTIMATION")
                                            .remove("PREFS_ESTIMATION_PRICES")
                                            .apply();
                                }
                                catch (Exception ignored) {}
                            }
                        }
                        else
                        {
                            try
                            {
                                ((ActivityAddressSelectionMap)getActivity()).getVelsaNix().getPrefs().edit()
                                        .remove("PREFS_ESTIMATION")
                                        .remove("PREFS_ESTIMATION_PRICES")
                                        .apply();
                            }
                            catch (Exception exc)
                            {
                                if (BuildConfig.debug)
                                {
                                    exc.printStackTrace();
                                }
                            }
                        }
                    }
                    catch (Exception exc)
                    {
                        // A failure anywhere in the fallback leaves the estimate area empty and
                        // the stored estimate removed.
                        if (isAdded() && estimateDataLayout != null && estimateLoadingLayout != null)
                        {
                            estimateDataLayout.setVisibility(View.GONE);
                            estimateLoadingLayout.setVisibility(View.GONE);
                        }
                        try
                        {
                            ((ActivityAddressSelectionMap)getActivity()).getVelsaNix().getPrefs().edit()
                                    .remove("PREFS_ESTIMATION")
                                    .remove("PREFS_ESTIMATION_PRICES")
                                    .apply();
                        }
                        catch (Exception e)
                        {
                            if (BuildConfig.debug)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                else
                {
                    // Price per km range from the district companies
                    try
                    {
                        // Floats here, unlike the branch above. 0 means unset, so the first
                        // company sets both bounds. Example: priceKm values 0.9, 1.2 and 0.9 give
                        // "0.90-1.20"; equal bounds give "0.90"; no companies leave "-".
                        float minPricePerKm = 0;
                        float maxPricePerKm = 0;
                        String priceText = "-";
                        FastList<ECompany> companies = EDatabase.getDistrictCompaniesFiltered(districtId);
                        if (companies != null)
                        {
                            for (ECompany company : companies)
                            {
                                if (minPricePerKm == 0 || minPricePerKm > company.getPriceKm())
                                {
                                    minPricePerKm = company.getPriceKm();
                                }
                                if (maxPricePerKm == 0 || maxPricePerKm < company.getPriceKm())
                                {
                                    maxPricePerKm = company.getPriceKm();
                                }
                            }
                        }
                        if (minPricePerKm != 0)
                        {
                            priceText = String.format(Locale.getDefault(), "%.2f", minPricePerKm);
                        }
                        // The second bound is added only when it differs from the first, so a
                        // single price never shows as a range.
                        if (maxPricePerKm != 0 && maxPricePerKm != minPricePerKm)
                        {
                            if (!priceText.equals("-"))
                            {
                                priceText += "-";
                                priceText += String.format(Locale.getDefault(), "%.2f", maxPricePerKm);
                            }
                            else
                            {
                                priceText = String.format(Locale.getDefault(), "%.2f", maxPricePerKm);
                            }
                        }
                        EDistrict district = EDatabase.getDistrict(districtId);
                        String currencyString = district != null ? district.getCountry().getCurrencyCode() : "EUR";
                        if (isAdded() && estimatePricePerKmText != null)
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            {
                                estimatePricePerKmText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_price_per_km, "<b>" + priceText + "</b>", currencyString), Html.FROM_HTML_MODE_LEGACY));
                            }
                            else
                            {
                                estimatePricePerKmText.setText(Html.fromHtml(getString(R.string.ride_details_estimate_price_per_km, "<b>" + priceText + "</b>", currencyString)));
                            }
                            // The per-km row and data row are shown even when the text is only
                            // "-".
                            estimatePricePerKmText.setVisibility(View.VISIBLE);
                            estimateDataLayout.setVisibility(View.VISIBLE);
                            estimateLoadingLayout.setVisibility(View.GONE);
                        }
                    }
                    catch (Exception exc0)
                    {
                        if (isAdded() && estimateDataLayout != null && estimateLoadingLayout != null)
                        {
                            estimateDataLayout.setVisibility(View.GONE);
                            estimateLoadingLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        // Called on every path, including a null result. While the fragment is attached, a null
        // result hides the arrival line and redraws the carriers text.
        updateCarrierPrices(estimateRideResult);

        try
        {
            // getActivity may be null after detaching; casting null succeeds, and the null check
            // skips the call.
            ActivityAddressSelectionMap activityAddressSelection = ((ActivityAddressSelectionMap)getActivity());
            if (activityAddressSelection != null)
            {
                activityAddressSelection.refreshBottomButtons();
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Stores the raw directions under the key "current" in the application database; failures are
     * printed only in debug builds.
     */
    @Override
    public void onDirectionsReceived(String directions)
    {
        log("onEstimateRideTaskSaveOrderDirections()");

        try
        {
            ((ActivityAddressSelectionMap)getActivity()).getVelsaNix().getDatabase().addOrderDirections("current", directions);
        }
        catch (Exception exc)
        {
            if (BuildConfig.debug)
            {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Fires for taps on the checkbox itself. The row click and loadArguments detach this listener
     * while they set the box, so those paths never come here. It requests an estimate with execute
     * false, while the row click passes true.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (buttonView.getId() == R.id.cb_f_rd_minivan)
        {
            minivan = isChecked;
            try
            {
                ((ActivityAddressSelectionMap)getActivity()).setMinivanSelected(minivan);
            }
            catch (Exception ignored) {}
            refreshEstimate(false, false);
        }
    }

    /**
     * The exit animation from onCreateAnimation is the only one given this listener, so this
     * reports the end of the slide-out.
     */
    @Override
    public void onAnimationEnd(Animation animation)
    {
        if (client != null)
        {
            client.onAnimationFinished();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ll_f_rd_time:

                // A scheduled time opens the change-time dialog, with the date-time picker as
                // fallback if that throws. An as-soon-as-possible ride opens the dispatch menu,
                // with the slider as fallback.
                if (time > 0)
                {
                    try
                    {
                        ((ActivityAddressSelectionMap)getActivity()).showChangeTimeDialog();
                    }
                    catch (Exception ignored)
                    {
                        try
                        {
                            ((ActivityAddressSelectionMap)getActivity()).showDateTimePicker();
                        }
                        catch (Exception exc) {}
                    }
                }
                else
                {
                    try
                    {
                        ((ActivityAddressSelectionMap)getActivity()).showDispatchMenu();
                    }
                    catch (Exception ignored)
                    {
                        try
                        {
                            ((ActivityAddressSelectionMap)getActivity()).showDateTimeSlider();
                        }
                        catch (Exception exc) {}
                    }
                }
                break;

            case R.id.ll_f_rd_carriers:
                try
                {
                    Bundle params = new Bundle();
                    params.putString("From", "ASM");
                    // The analytics event is best effort; if it fails, the carriers screen still
                    // opens.
                    VelsaNix.getInstance().getAnalytics().logEvent("Clicked_on_carriers_selection", params);
                }
                catch (Exception exc)
                {
                    if (BuildConfig.debug)
                    {
                        exc.printStackTrace();
                    }
                }
                Intent carriersIntent = new Intent(getContext(), OrderCompanies.class);

                // Each location is read in its own try, so a failure leaves that location null and
                // the screen still opens.
                Geo.GeoLocation pickupLocation = null;
                try
                {
                    pickupLocation = ((ActivityAddressSelectionMap)getActivity()).getFromLocation();
                }
                catch (Exception ignored) {}
                Geo.GeoLocation destinationLocation = null;
                try
                {
                    destinationLocation = ((ActivityAddressSelectionMap)getActivity()).getToLocation();
                }
                catch (Exception ignored) {}

                // The carriers screen gets everything it needs for its own estimate: the district,
                // both locations as strings or null, the pickup time, a passenger count of 5 for
                // minivan rides and 0 otherwise, and the payment method.
                carriersIntent
                    .putExtra("ACTIVITY_REQUEST_ORDER_COMPANIES_DISTRICT_ID", districtId)
                    .putExtra("EXTRA_PRICE_ESTIMATION_EXECUTE", true)
                    .putExtra("EXTRA_PRICE_ESTIMATION_LOCATION_FROM", pickupLocation != null ? pickupLocation.toString() : null)
                    .putExtra("EXTRA_PRICE_ESTIMATION_LOCATION_TO", destinationLocation != null ? destinationLocation.toString() : null)
                    .putExtra("EXTRA_PRICE_ESTIMATION_DISPATCH", time)
                    .putExtra("EXTRA_PRICE_ESTIMATION_PASSENGER_COUNT", minivan ? 5 : 0)
                    .putExtra("EXTRA_SELECTED_PAYMENT_METHOD_ID", paymentMethodId)
                    .putExtra("EXTRA_SELECTED_PAYMENT_METHOD_TYPE", paymentMethodType);
                startActivity(carriersIntent);
                break;

            case R.id.ll_f_rd_notes:
                try
                {
                    Intent notesIntent = new Intent(getActivity(), OrderPreferences.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    {
                        notesIntent.addFlags(524288);
                    }
                    notesIntent.putExtra("ACTIVITY_REQUEST_ORDER_PREFERENCES_DISTRICT_ID", districtId);
                    if (notes != null && notes.length() > 0)
                    {
                        notesIntent.putExtra("ACTIVITY_REQUEST_ORDER_PREFS_NOTES", notes);
                    }
                    // Started from the activity, so the result for request code 1007 goes to the
                    // activity rather than to this fragment.
                    getActivity().startActivityForResult(notesIntent, 1007);
                }
                catch (Exception ignored) {}
                break;

            case R.id.ll_f_rd_payment_method:
                // Opens only when the spinner exists and is not visible, so taps during a payment
                // refresh do nothing.
                if (paymentMethodProgress != null && paymentMethodProgress.getVisibility() != View.VISIBLE)
                {
                    try
                    {
                        Bundle params = new Bundle();
                        params.putString("From", "ASM");
                        VelsaNix.getInstance().getAnalytics().logEvent("Clicked_payment_methods", params);
                    }
                    catch (Exception exc)
                    {
                        if (BuildConfig.debug)
                        {
                            exc.printStackTrace();
                        }
                    }

                    try
                    {
                        Intent intent = new Intent(getActivity(), PaymentMethods.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        {
                            intent.addFlags(524288);
                        }
                        // Started from the activity as well; the result for request code 1354 goes
                        // there, carrying along the current selection and district.
                        getActivity().startActivityForResult(intent
                            .putExtra("EXTRA_SELECTED_PAYMENT_METHOD_ID", paymentMethodId)
                            .putExtra("EXTRA_SELECTED_PAYMENT_METHOD_TYPE", paymentMethodType)
                            .putExtra("EXTRA_DISTRICT_ID", districtId), 1354);
                    }
                    catch (Exception ignored) {}
                }
                break;

            case R.id.ll_f_rd_minivan:
                // The row toggles the state itself and sets the box without firing
                // onCheckedChanged, so the host is notified once and only one estimate is
                // requested.
                minivan = !minivan;
                minivanCheckBox.setOnCheckedChangeListener(null);
                minivanCheckBox.setChecked(minivan);
                minivanCheckBox.setOnCheckedChangeListener(this);
                try
                {
                    ((ActivityAddressSelectionMap)getActivity()).setMinivanSelected(minivan);
                }
                catch (Exception ignored) {}
                refreshEstimate(false, true);
                break;
        }
    }

    /**
     * Entering uses the default animation. Leaving slides to the bottom inside a set, and this
     * fragment listens on the inner animation so that onAnimationEnd can tell the client.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        log("onCreateAnimation() enter=" + enter);

        if (enter)
        {
            return super.onCreateAnimation(transit, true, nextAnim);
        }

        Animation animationOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_bottom);
        animationOut.setAnimationListener(this);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(animationOut);
        return animationSet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        log("onCreateView()");
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container.
        View rootView = inflater.inflate(R.layout.fragment_ride_details, container, false);

        preferences = getContext().getSharedPreferences("eTaxi", Context.MODE_PRIVATE);

        // Order matters: preferences must exist before loadArguments, and bindViews must run
        // before it because loadArguments writes into the views.
        bindViews(rootView);
        loadArguments();

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        log("onDestroy()");

        // Picasso is shut down only if showPaymentMethod created it.
        if (picasso != null)
        {
            picasso.shutdown();
            picasso = null;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        log("onPause()");

        // paused is not read anywhere in this class.
        paused = true;

        // Every pause marks a recalculation, so each resume without a pending re-estimation
        // redraws the prices from the stored estimate.
        setPriceRecalculationNeeded();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        log("onResume()");

        // Resume order: revalidate a pending payment choice, redraw the carrier count, then either
        // request a new estimate or recalculate the stored one, never both, and finally refresh
        // the new-carriers badge.
        paused = false;

        if (paymentMethodPending)
        {
            paymentMethodPending = false;
            checkPaymentMethod(true, false);
        }
        updateCarriers();

        if (priceReEstimationNeeded)
        {
            log("onResume() sPriceReEstimationNeeded=true");
            refreshEstimate(false, false);
        }
        else if (priceRecalculationNeeded)
        {
            log("onResume() sPriceRecalculationNeeded=true");
            recalculatePrice();
        }

        updateCarrierBadge();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        log("onViewCreated()");

        // Waits for the first layout with a non-zero root height, then removes itself so the
        // client hears about the height once, and reports it. API levels below 16 only have the
        // older removal method name.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout()
            {
                if (rootLayout != null && rootLayout.getHeight() > 0)
                {
                    try
                    {
                        if (Build.VERSION.SDK_INT < 16)
                        {
                            rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        else
                        {
                            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                    catch (Exception exc)
                    {
                        if (BuildConfig.debug)
                        {
                            exc.printStackTrace();
                        }
                        if (BuildConfig.crashlyticsEnabled)
                        {
                            FirebaseCrashlytics.getInstance().log("RideDetailsFragment onGlobalLayout() unable to remove global layout listener");
                            FirebaseCrashlytics.getInstance().recordException(exc);
                        }
                    }

                    // The height is reported even if removing the listener failed, and in that
                    // case later layouts can report it again.
                    if (client != null)
                    {
                        client.onLayoutHeightChanged(rootLayout.getHeight());
                    }
                }
            }
        });
    }
}
