/*
 * Builds the navigation drawer menu from a layout, gives each label the regular typeface, and
 * turns row taps into numeric item codes sent to the hosting activity. onCreateView inflates the
 * layout, then runs initializeViews, setFonts and setOnClickListeners in that order, because the
 * last two read the fields the first one fills. onAttach keeps the host as the listener only for
 * two activity types, and onDetach drops it, so taps at other times report nothing. The lost-items
 * row does not report a code; it shows or hides its own sub-rows instead.
 */
package lt.velsanix.android.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.ui.activity.ActivityAddressSelectionMap;
import lt.velsanix.android.ui.activity.History;
import lt.velsanix.android.util.FontsUtils;

public class NavigationDrawerFragment extends Fragment implements View.OnClickListener {

    /**
     * Receives codes 0, 1 and 3 to 10 from onClick; code 2 is never sent, because the lost-items
     * row only toggles its sub-rows.
     */
    public interface NavigationDrawerListener {
        void onDrawerItemSelected(int drawerItem);
    }

    /**
     * Set only in onAttach, and only when the host is ActivityAddressSelectionMap or History; it
     * stays null for any other host.
     */
    private NavigationDrawerListener listener;

    private LinearLayout callTaxiLayout;
    private LinearLayout historyLayout;
    private LinearLayout lostItemsLayout;
    /**
     * Container of the lost-items sub-rows; it gets no click listener and is only shown or hidden
     * when the lost-items row is tapped.
     */
    private LinearLayout lostItemsChildsLayout;
    private LinearLayout lostItemsChildCallLastDriverLayout;
    private LinearLayout contactLayout;
    private LinearLayout careerLayout;
    private LinearLayout fbLayout;
    private LinearLayout settingsLayout;
    private LinearLayout changeCityLayout;
    private LinearLayout privacyPolicyLayout;
    private LinearLayout becomeDriverLayout;

    private TextView callTaxiText;
    private TextView historyText;
    private TextView lostItemsText;
    private TextView lostItemsChildCallLastDriverText;
    private TextView contactText;
    private TextView careerText;
    private TextView fbText;
    private TextView settingsText;
    private TextView changeCityText;
    private TextView privacyPolicyText;
    private TextView becomeDriverText;

    public NavigationDrawerFragment() {

    }

    /**
     * Looks up every row and label by id. A null view leaves all fields null, and setFonts and
     * setOnClickListeners check each field for null, so a missing id just skips that row.
     */
    private void initializeViews(View v) {
        traceFunctionCall("initializeViews()");

        if (v == null) {
            return;
        }

        callTaxiLayout = (LinearLayout) v.findViewById(R.id.ll_f_nd_call_taxi);
        historyLayout = (LinearLayout) v.findViewById(R.id.ll_f_nd_history);
        lostItemsLayout = (LinearLayout) v.findViewById(R.id.ll_f_nd_lost_items);
        lostItemsChildsLayout = (LinearLayout) v.findViewById(R.id.ll_f_nd_lost_items_childs);
        lostItemsChildCallLastDriverLayout = (LinearLayout) v.findViewById(R.id.ll_f_nd_lost_items_child_call_last_driver);
        contactLayout = (LinearLayout) v.findViewById(R.id.ll_f_nd_contact);
        careerLayout = (LinearLayout) v.findViewById(R.id.ll_f_nd_career);
        fbLayout = (LinearLayout) v.findViewById(R.id.ll_f_nd_fb);
        settingsLayout = (LinearLayout) v.findViewById(R.id.ll_f_nd_settings);
        changeCityLayout = (LinearLayout) v.findViewById(R.id.ll_f_nd_change_city);
        privacyPolicyLayout = (LinearLayout) v.findViewById(R.id.ll_f_nd_privacy_policy);
        becomeDriverLayout = (LinearLayout) v.findViewById(R.id.ll_f_nd_become_driver);

        callTaxiText = (TextView) v.findViewById(R.id.tv_f_nd_call_taxi);
        historyText = (TextView) v.findViewById(R.id.tv_f_nd_history);
        lostItemsText = (TextView) v.findViewById(R.id.tv_f_nd_lost_items);
        lostItemsChildCallLastDriverText = (TextView) v.findViewById(R.id.tv_f_nd_lost_items_child_call_last_driver);
        contactText = (TextView) v.findViewById(R.id.tv_f_nd_contact);
        careerText = (TextView) v.findViewById(R.id.tv_f_nd_career);
        fbText = (TextView) v.findViewById(R.id.tv_f_nd_fb);
        settingsText = (TextView) v.findViewById(R.id.tv_f_nd_settings);
        changeCityText = (TextView) v.findViewById(R.id.tv_f_nd_change_city);
        privacyPolicyText = (TextView) v.findViewById(R.id.tv_f_nd_privacy_policy);
        becomeDriverText = (TextView) v.findViewById(R.id.tv_f_nd_become_driver);
    }

    private void traceFunctionCall(String id) {
        // Only the debug flag is read; no trace output is produced
        BuildConfig.debug.booleanValue();
    }

    /**
     * Fetches the FontsUtils instance from getContext() for each label, so it must run while the
     * fragment is attached, as it is from onCreateView.
     */
    private void setFonts() {
        traceFunctionCall("setFonts()");

        if (callTaxiText != null) callTaxiText.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        if (historyText != null) historyText.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        if (lostItemsText != null) lostItemsText.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        if (lostItemsChildCallLastDriverText != null)
            lostItemsChildCallLastDriverText.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        if (contactText != null) contactText.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        if (careerText != null) careerText.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        if (fbText != null) fbText.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        if (settingsText != null) settingsText.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        if (changeCityText != null) changeCityText.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        if (privacyPolicyText != null)
            privacyPolicyText.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        if (becomeDriverText != null) becomeDriverText.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
    }

    /**
     * Every clickable row, the call-last-driver sub-row included, routes to this fragment's
     * onClick, which tells them apart by view id.
     */
    private void setOnClickListeners() {
        traceFunctionCall("setOnClickListeners()");

        if (callTaxiLayout != null) callTaxiLayout.setOnClickListener(this);
        if (historyLayout != null) historyLayout.setOnClickListener(this);
        if (lostItemsLayout != null) lostItemsLayout.setOnClickListener(this);
        if (lostItemsChildCallLastDriverLayout != null) lostItemsChildCallLastDriverLayout.setOnClickListener(this);
        if (contactLayout != null) contactLayout.setOnClickListener(this);
        if (careerLayout != null) careerLayout.setOnClickListener(this);
        if (fbLayout != null) fbLayout.setOnClickListener(this);
        if (settingsLayout != null) settingsLayout.setOnClickListener(this);
        if (changeCityLayout != null) changeCityLayout.setOnClickListener(this);
        if (privacyPolicyLayout != null) privacyPolicyLayout.setOnClickListener(this);
        if (becomeDriverLayout != null) becomeDriverLayout.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast relies on both activity types implementing NavigationDrawerListener; a host of
        // any other type leaves the listener null.
        if (context instanceof ActivityAddressSelectionMap || context instanceof History) listener = (NavigationDrawerListener) context;
    }

    @Override
    public void onClick(View v) {
        int drawerId;
        // Maps the tapped row's id to an item code; for example, a tap on the settings row gives
        // 7, which becomes onDrawerItemSelected(7).
        switch (v.getId()) {
            case R.id.ll_f_nd_call_taxi: {
                drawerId = 0;
                break;
            }
            case R.id.ll_f_nd_history: {
                drawerId = 1;
                break;
            }
            case R.id.ll_f_nd_lost_items: {
                // Any state other than VISIBLE, including INVISIBLE, counts as hidden, so the next
                // tap makes the sub-rows VISIBLE.
                if (lostItemsChildsLayout.getVisibility() == View.VISIBLE) {
                    lostItemsChildsLayout.setVisibility(View.GONE);
                } else {
                    lostItemsChildsLayout.setVisibility(View.VISIBLE);
                }
                // Returns early so the toggle never reaches the listener call below.
                return;
            }
            case R.id.ll_f_nd_lost_items_child_call_last_driver: {
                drawerId = 3;
                break;
            }
            case R.id.ll_f_nd_contact: {
                drawerId = 4;
                break;
            }
            case R.id.ll_f_nd_career: {
                drawerId = 5;
                break;
            }
            case R.id.ll_f_nd_fb: {
                drawerId = 6;
                break;
            }
            case R.id.ll_f_nd_settings: {
                drawerId = 7;
                break;
            }
            case R.id.ll_f_nd_change_city: {
                drawerId = 8;
                break;
            }
            case R.id.ll_f_nd_privacy_policy: {
                drawerId = 9;
                break;
            }
            case R.id.ll_f_nd_become_driver: {
                drawerId = 10;
                break;
            }
            // Ids that are not drawer rows return without notifying anyone.
            default: {
                return;
            }
        }

        // The listener is null before attach, after detach, or when the host is not one of the two
        // accepted activities; the tap is then dropped.
        if (listener != null) {
            listener.onDrawerItemSelected(drawerId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        initializeViews(v);
        setFonts();
        setOnClickListeners();

        return v;
    }

    @Override
    public void onDetach() {
        // Clearing the reference stops the fragment from holding on to the activity after detach.
        if (listener != null) {
            listener = null;
        }

        super.onDetach();
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
