package lt.velsanix.android.ui.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Locale;

import javolution.util.FastMap;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.model.ECompany;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.util.FontsUtils;

/**
 * "New carriers" dialog fragment
 */
@SuppressWarnings("unused")
public class NewCarriersDialog extends DialogFragment implements View.OnClickListener {

    private TextView tvTitle;
    private TextView tvDescription;
    private TextView tvConfirm;
    private LinearLayout llCarriers;
    private ScrollView svCarriers;

    // Dialog's root view
    private View mRootView;
    // Client of this dialog
    private NewCarriersDialogClient client = null;
    // Set of companies to show (argument)
    private FastMap<String, ECompany> newCarriers = null;

    // Height of scroll view
    private int mSVHeight;
    // Height of list layout
    private int mLLHeight;
    // Flag for initial fix of {@link #svCarriers} height
    private boolean mViewsFixed;

    // District corresponding to the new companies (argument)
    private EDistrict mDistrict;
    // Currency for prices
    private String currency;
    // Id list last given to setData, kept for recreation
    private String mNewCarriersIds;
    // District id last given to setData, kept for recreation
    private int mDistrictId;

    /**
     * Interface for clients of this class
     */
    public interface NewCarriersDialogClient {

    }

    /**
     * Debug log hook; messages are not written in this build
     *
     * @param message Message for log
     */
    private void log(String message) {
        BuildConfig.debug.booleanValue();
    }

    /**
     * Sets fonts for all views
     */
    private void setFonts() {

        // Log
        log("setFonts()");

        if (mRootView != null) {

            // Title
            tvTitle.setTypeface(FontsUtils.getInstance(this.getContext()).getRegularTypeface());
            // Description
            tvDescription.setTypeface(FontsUtils.getInstance(this.getContext()).getRegularTypeface());
            // "Confirm" button
            tvConfirm.setTypeface(FontsUtils.getInstance(this.getContext()).getRegularTypeface());

        }

    }

    /**
     * Resizes {@link #svCarriers} so that content in it wouldn't need to scroll
     *
     * @return TRUE when enough values are initialized to correctly size layouts
     */
    private boolean fixViews() {

        // Log
        log("fixViews()");

        // Once the view is shrunk, or marked as not needing it in onViewCreated, every later
        // layout pass returns true here, so both listeners unregister.
        if (mViewsFixed) {
            log("fixViews() mViewsFixed already true");
            return true;
        }

        // Both heights stay 0 until each view has been laid out. Nothing is resized until both
        // listeners have reported.
        if ((mLLHeight > 0) && (mSVHeight > 0)) {

            log("fixViews() mLLHeight=" + mLLHeight + "; mSVHeight=" + mSVHeight);

            // Shrinks only when the content is shorter than the scroll area. Example: list 300 px
            // and scroll view 500 px give a 300 px scroll view. When the content is as tall or
            // taller, this returns false and the listeners stay registered.
            if (mLLHeight < mSVHeight) {

                // Set correct height for ScrollView
                LinearLayout.LayoutParams svParams = (LinearLayout.LayoutParams) svCarriers.getLayoutParams();
                svParams.height = mLLHeight;
                // Weight 0 so the parent LinearLayout no longer stretches the scroll view past the
                // fixed height.
                svParams.weight = 0;
                svCarriers.setLayoutParams(svParams);
                mViewsFixed = true;

                return true;
            }

        }

        log("fixViews() false");
        return false;
    }

    /**
     * Create rows for list
     */
    private void initializeCarrierRows() {

        // Log
        log("initializeData()");

        // With no carriers, no rows or layout listeners are added, and onStart then dismisses the
        // dialog.
        if ((newCarriers != null) && (newCarriers.size() > 0)) {

            // Data rows
            for (ECompany item : newCarriers.values()) {

                // "Name" value must be valid
                if ((item.getName() == null) || (item.getName().length() <= 0)) {
                    // Companies without a name produce no row.
                    continue;
                }

                // A failure while building one row skips only that row.
                try {

                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    // Inflated without attaching, so the row is added below only after all of its
                    // fields are filled.
                    View row = inflater.inflate(R.layout.row_new_carrier, llCarriers, false);

                    // Name
                    TextView tvCarrierName = (TextView) row.findViewById(R.id.tv_r_nc_title);
                    tvCarrierName.setTypeface(FontsUtils.getInstance(this.getContext()).getRegularTypeface());
                    tvCarrierName.setText(item.getName());

                    // Description
                    TextView tvDescription = (TextView) row.findViewById(R.id.tv_r_nc_description);
                    tvDescription.setTypeface(FontsUtils.getInstance(this.getContext()).getRegularTypeface());
                    // The full description wins over the short one. With neither, the description
                    // line is hidden.
                    if ((item.getDescription() != null) && (item.getDescription().length() > 0)) {
                        tvDescription.setText(item.getDescription());
                        tvDescription.setVisibility(View.VISIBLE);
                    } else if ((item.getDescriptionShort() != null) && (item.getDescriptionShort().length() > 0)) {
                        tvDescription.setText(item.getDescriptionShort());
                        tvDescription.setVisibility(View.VISIBLE);
                    } else {
                        tvDescription.setVisibility(View.GONE);
                    }

                    // Tariff description
                    TextView tvCarrierTariff = (TextView) row.findViewById(R.id.tv_r_nc_tariff);
                    tvCarrierTariff.setTypeface(FontsUtils.getInstance(this.getContext()).getRegularTypeface());
                    String tariffString = "";
                    if (item.getPriceStart() > 0) {
                        // Prices use two decimals in the device locale, for example 1.5 becomes
                        // "1.50" or "1,50". Prices of 0 or less are left out.
                        tariffString += getString(R.string.new_carriers_tariff_start,
                                String.format(Locale.getDefault(), "%.02f",
                                        (float) (item.getPriceStart())), currency);
                    }
                    if (item.getPriceKm() > 0) {
                        if (tariffString.length() > 0) {
                            // Separates the start part from the per-km part. Only the per-km part
                            // ends with its own period, so start alone has none and both read
                            // "start.km.".
                            tariffString += ".";
                        }
                        tariffString += getString(R.string.new_carriers_tariff_km,
                                String.format(Locale.getDefault(), "%.02f",
                                        (float) (item.getPriceKm())), currency) + ".";
                    }
                    // With neither price positive, the tariff line is hidden.
                    if (tariffString.length() > 0) {
                        tvCarrierTariff.setText(tariffString);
                        tvCarrierTariff.setVisibility(View.VISIBLE);
                    } else {
                        tvCarrierTariff.setVisibility(View.GONE);
                    }

                    llCarriers.addView(row);

                } catch (Exception e) {
                    if (BuildConfig.debug) {
                        e.printStackTrace();
                    }
                }
            }

            // Set proper size to fit all content
            // ScrollView
            if (Build.VERSION.SDK_INT < 16) {
                // Below API 16 only removeGlobalOnLayoutListener exists. The two branches differ
                // only in which removal call they use.
                ViewTreeObserver viewTreeObserver = svCarriers.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // Log
                        log("onGlobalLayout()");

                        try {

                            // Log
                            log("onGlobalLayout() svNewCarriers height=" + svCarriers.getHeight());

                            // Records the scroll view height on every layout pass and stays
                            // registered until fixViews reports success.
                            mSVHeight = svCarriers.getHeight();
                            if (fixViews()) {
                                svCarriers.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                        } catch (Exception e) {
                            if (BuildConfig.debug) {
                                e.printStackTrace();
                            }
                        }

                    }
                });
            } else {
                ViewTreeObserver viewTreeObserver = svCarriers.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // Log
                        log("onGlobalLayout()");

                        try {

                            // Log
                            log("onGlobalLayout() svNewCarriers height=" + svCarriers.getHeight());

                            mSVHeight = svCarriers.getHeight();
                            if (fixViews()) {
                                svCarriers.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }

                        } catch (Exception e) {
                            if (BuildConfig.debug) {
                                e.printStackTrace();
                            }
                        }

                    }
                });
            }
            // LinearLayout
            if (Build.VERSION.SDK_INT < 16) {
                ViewTreeObserver viewTreeObserver = llCarriers.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // Log
                        log("onGlobalLayout()");

                        try {

                            // Log
                            log("onGlobalLayout() llNewCarriers height=" + llCarriers.getHeight());

                            // Same as the scroll view listener, but for the height of the row
                            // container.
                            mLLHeight = llCarriers.getHeight();
                            if (fixViews()) {
                                llCarriers.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                        } catch (Exception e) {
                            if (BuildConfig.debug) {
                                e.printStackTrace();
                            }
                        }

                    }
                });
            } else {
                ViewTreeObserver viewTreeObserver = llCarriers.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // Log
                        log("onGlobalLayout()");

                        try {

                            // Log
                            log("onGlobalLayout() llNewCarriers height=" + llCarriers.getHeight());

                            mLLHeight = llCarriers.getHeight();
                            if (fixViews()) {
                                llCarriers.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }

                        } catch (Exception e) {
                            if (BuildConfig.debug) {
                                e.printStackTrace();
                            }
                        }

                    }
                });
            }

        }

    }

    /**
     * Initializes UI components
     */
    private void initializeViews() {

        // Log
        log("initializeViews()");

        if (mRootView != null) {

            // Title
            tvTitle = (TextView) mRootView.findViewById(R.id.tv_d_nc_title);
            // Description
            tvDescription = (TextView) mRootView.findViewById(R.id.tv_d_nc_description);
            // "Confirm" button
            tvConfirm = (TextView) mRootView.findViewById(R.id.tv_d_nc_confirm);
            tvConfirm.setOnClickListener(this);
            // Layout for carrier rows
            llCarriers = (LinearLayout) mRootView.findViewById(R.id.ll_d_nc);
            // Scroll view for carrier rows
            svCarriers = (ScrollView) mRootView.findViewById(R.id.sv_d_nc);

        }

    }

    /**
     * Sets initial arguments for this dialog
     *
     * @param newCarriersIds List of new companies of API format
     * @param districtId     Id of district corresponding to the new carriers
     */
    public void setData(String newCarriersIds, int districtId) {

        // Log
        log("setData() newCarriersIds=" + newCarriersIds + "; districtId=" + districtId);

        // A null or empty id list leaves mDistrict, currency and newCarriers unchanged, so without
        // earlier data the dialog dismisses itself in onStart.
        if ((newCarriersIds != null) && (newCarriersIds.length() > 0)) {

            mNewCarriersIds = newCarriersIds;
            mDistrictId = districtId;

            // Get district
            mDistrict = null;
            try {
                // If this lookup throws, mDistrict stays null and no carrier map is built.
                mDistrict = EDatabase.getDistrict(districtId);
                if ((mDistrict != null) && (mDistrict.getCountry() != null) && (mDistrict.getCountry().getCurrencyCode() != null)
                        && (mDistrict.getCountry().getCurrencyCode().length() > 0)) {
                    currency = mDistrict.getCountry().getCurrencyCode();
                } else {
                    // Fallback used when the district has no country currency.
                    currency = "EUR";
                }
            } catch (Exception e) {
                if (BuildConfig.debug) {
                    e.printStackTrace();
                }
            }

            // Set up list of companies that are valid for new carriers and are defined in the district
            if (mDistrict != null) {
                // A separate map, so the removals below do not alter the district's own companies
                // map.
                newCarriers = new FastMap<>();
                newCarriers.putAll(mDistrict.getCompanies());
                // Iterate and remove others
                if ((newCarriers != null) && (newCarriers.size() > 0)) {
                    for (ECompany currentCompany : new ArrayList<>(newCarriers.values())) {
                        // Companies with no id are always kept.
                        if (currentCompany.getCompanyId() != null) {
                            // Ids are matched as "id;" within the list, so "12;34;" keeps
                            // companies 12 and 34. Entries are removed using the company id as the
                            // key.
                            if (!(";" + newCarriersIds).contains(";" + currentCompany.getCompanyId() + ";")) {
                                newCarriers.remove(currentCompany.getCompanyId());
                            }
                        }
                    }
                }
            }

        }

    }

    /**
     * Invoked on click
     *
     * @param view Item that was clicked
     */
    @Override
    public void onClick(View view) {

        // Close us
        try {
            // Any click closes the dialog, and the confirm view is the only one wired. Allowing
            // state loss lets this work after the host has saved its state.
            dismissAllowingStateLoss();
        } catch (Exception e) {
            if (BuildConfig.debug) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Restores the data given to setData when the fragment is recreated
     *
     * @param savedInstanceState Data this fragment was recently saved down to last time
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            setData(savedInstanceState.getString("newCarriersIds"), savedInstanceState.getInt("districtId"));
        }
    }

    /**
     * Keeps the data given to setData for recreation
     *
     * @param outState Bundle to save state into
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("newCarriersIds", mNewCarriersIds);
        outState.putInt("districtId", mDistrictId);
    }

    /**
     * Called to have the fragment instantiate its user interface view
     *
     * @param inflater           LayoutInflater that can be used to inflate the views in the fragment's UI
     * @param container          Parent view that the fragment's UI should be attached to
     * @param savedInstanceState Data this fragment was recently saved down to last time
     * @return Root view of the layout for this dialog
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Log
        log("onCreateView()");

        try {
            // Requested before inflation because window features must be set before content. A
            // failure here only leaves the title feature unchanged.
            this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception ignored) {
        }

        mRootView = inflater.inflate(R.layout.dialog_new_carriers, container);
        return mRootView;

    }

    /**
     * Called when the view previously created by {@link #onCreateView} has been detached from the fragment
     */
    @Override
    public void onDestroyView() {

        // Log
        log("onDestroyView()");

        super.onDestroyView();

    }

    /**
     * Full-screen sizing of the dialog
     */
    @Override
    public void onStart() {

        // Log
        log("onStart()");

        super.onStart();

        // Fullscreen setup
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                try {
                    WindowManager.LayoutParams windowParams = window.getAttributes();
                    windowParams.dimAmount = 0.0f;
                    windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    window.setAttributes(windowParams);
                } catch (Exception e) {
                    if (BuildConfig.debug) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Runs after the window setup. With no carriers to show, for example when setData was not
        // called, the dialog closes right away.
        if ((newCarriers == null) || (newCarriers.size() == 0)) {
            // Log
            log("onStart() dismissing dialog, because newCarriers is empty");
            try {
                dismissAllowingStateLoss();
            } catch (Exception e) {
                if (BuildConfig.debug) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Called immediately after onCreateView has returned, but before any saved state has been restored in to the view
     *
     * @param view               View returned by onCreateView
     * @param savedInstanceState Data this fragment was recently saved down to last time
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Log
        log("onViewCreated()");

        super.onViewCreated(view, savedInstanceState);

        // Initializations
        initializeViews();

        // Try to fix views
        mLLHeight = llCarriers.getHeight();
        // Heights are usually 0 here, before the first layout, which leaves mViewsFixed false so
        // the layout listeners do the sizing.
        mSVHeight = svCarriers.getHeight();
        // Content at least as tall as the scroll area needs no shrinking, so it is marked fixed up
        // front.
        mViewsFixed = (llCarriers.getHeight() > 0) && (svCarriers.getHeight() > 0)
                && (llCarriers.getHeight() >= svCarriers.getHeight());

        // Further initializations
        setFonts();
        // Must follow initializeViews, because rows go into llCarriers and listeners attach to
        // both views. setData must have run before this point.
        initializeCarrierRows();

    }

}
