/*
 * Shows address suggestions for ActivityAddressSelectionMap and reports the row the user picks.
 * Callers set the district, position, accuracy, origin value, search text and the toView flag
 * through the setters. After that, startSearch or refresh cancels any running
 * UpdateSuggestionsTask and starts a new one with the current values, while onViewCreated starts
 * the first search itself. The task reports back through the client callbacks, and
 * onSuggestionsLoaded posts results to the UI thread, where a non-empty list replaces the
 * adapter's entries. Calls into the host are cast and wrapped, so a failed cast or host call is
 * ignored.
 */
package lt.velsanix.android.ui.fragments;

import android.location.Location;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import javolution.util.FastList;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.ui.activity.ActivityAddressSelectionMap;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IUpdateSuggestionsTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.UpdateSuggestionsTask;
import lt.velsanix.android.ui.adapter.SearchListAdapter;
import lt.velsanix.android.util.Utils;
import lt.velsanix.android.util.geo.Geo;

/**
 * Lists address suggestions for the address selection screen. Each search runs in an
 * UpdateSuggestionsTask, and its results come back through onSuggestionsLoaded.
 */
public class LocationSelectorFragment extends Fragment implements View.OnClickListener, IUpdateSuggestionsTaskClient {
    private ListView listView;
    private EDistrict district;
    private String fromValue;
    private String selectedText;
    /**
     * Location of the last clicked row, or null when that row carried none.
     */
    private Geo.GeoLocation selectedLocation;
    /**
     * Task of the latest search, which is cancelled before a new one starts.
     */
    private UpdateSuggestionsTask suggestionsTask;
    /**
     * When true, every search widens its results (extendValues true) whatever the text is.
     */
    private boolean toView = false;
    /**
     * Latitude and longitude of 0 with an accuracy of -1 mean no known position, as set by
     * updateLocation(null).
     */
    private double latitude = 0;
    private double longitude = 0;
    private float accuracy = -1;
    /**
     * Initial query, used only by onViewCreated.
     */
    private String searchText;

    /**
     * The adapter is created once per view; its entries are replaced later by
     * UpdateListWithDataRunnable.
     */
    private void initListView(View view) {
        listView = (ListView) view.findViewById(R.id.listSearchResults);
        listView.setAdapter(new SearchListAdapter(getActivity(), R.layout.list_item_2_rows, R.id.rowText, -1, R.id.rowDesc, R.id.rowValue));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This is set before onUserSelectedLocation below, so the host already has the
                // flag when it handles the selection.
                try {
                    ((ActivityAddressSelectionMap) LocationSelectorFragment.this.getActivity()).setChangedOnClick(true);
                }
                catch (Exception ignore) {
                }

                Geo.GeoLocation location = null;
                Object tag = view.getTag();
                // The row's view holder carries the GeoLocation, if any, in its tag; a row without
                // one reports a null location.
                if (tag instanceof SearchListAdapter.TextViewHolder) {
                    SearchListAdapter.TextViewHolder holder = (SearchListAdapter.TextViewHolder) tag;
                    if (holder.tag instanceof Geo.GeoLocation) {
                        location = (Geo.GeoLocation) holder.tag;
                        LocationSelectorFragment.log("onItemClick() location=" + location.toString());
                    }
                    else {
                        LocationSelectorFragment.log("onItemClick() location=null");
                    }
                }
                selectedText = ((TextView) view.findViewById(R.id.rowText)).getText().toString();
                // Text with no digit is trimmed and given one trailing space, so "Main Street"
                // becomes "Main Street ", while "Main Street 5" is kept as it is.
                if (!selectedText.matches(".*\\d.*")) {
                    selectedText = selectedText.trim() + " ";
                }
                selectedLocation = location;
                try {
                    ((ActivityAddressSelectionMap) LocationSelectorFragment.this.getActivity()).onUserSelectedLocation(selectedLocation, selectedText);
                }
                catch (Exception ignore) {
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The keyboard is hidden as soon as the list starts moving, by touch or by fling.
                // A null focus or a detached fragment makes this throw, and the exception is
                // ignored.
                if (scrollState != SCROLL_STATE_IDLE) {
                    try {
                        Utils.hideKeyboard(getActivity().getCurrentFocus());
                    }
                    catch (Exception e) {
                    }
                }
            }
        });
    }

    private static void log(String msg) {
        if (BuildConfig.debug) Log.e("LocationSelectorF", msg);
    }

    /**
     * Client callback that returns the stored history matching the search for the given mode. If
     * the host cast or the lookup throws, an empty list is returned; otherwise whatever
     * searchHistory returns is passed on.
     */
    @Override
    public List<Geo.GeoLocation> findLocations(int mode, String search) {
        log("getLocalHistoryList() districtId=" + mode + "; searchValue=" + search);
        FastList<Geo.GeoLocation> loadedList = new FastList<Geo.GeoLocation>();
        try {
            loadedList = ((ActivityAddressSelectionMap) getActivity()).getVelsaNix().getDatabase().searchHistory(mode, search);
        }
        catch (Exception ignore) {
        }

        return loadedList;
    }

    @Override
    public void onSuggestionsStarted() {
        log("onShowActionBarLoading()");
        try {
            ((ActivityAddressSelectionMap) getActivity()).showAddressSelection();
        }
        catch (Exception ignore) {
        }
    }

    public void setLatitude(double value) {
        this.latitude = value;
    }

    public void setAccuracy(float value) {
        this.accuracy = value;
    }

    public void setDistrictId(int value) {
        log("setDistrictId() value=" + value);

        district = EDatabase.getDistrict(value);
    }

    /**
     * A null location resets the position to the no-fix values 0, 0 and -1.
     */
    public void updateLocation(Location currentLocation) {
        if (currentLocation != null) {
            this.latitude = currentLocation.getLatitude();
            this.longitude = currentLocation.getLongitude();
            this.accuracy = currentLocation.getAccuracy();
        }
        else {
            this.latitude = 0;
            this.longitude = 0;
            this.accuracy = -1;
        }
    }

    /**
     * In toView mode results are always widened; otherwise only non-empty text widens them, so ""
     * searches unwidened and "Ma" widened. In the non-toView branch searchValue must not be null,
     * since its length is read.
     */
    public void refresh(String searchValue) {
        log("refresh()");
        if (toView) {
            startSearch(true, searchValue, true);
        }
        else {
            boolean extendValues = searchValue.length() != 0;
            startSearch(false, searchValue, extendValues);
        }
    }

    @Override
    public void onSuggestionsLoaded(FastList<SearchListAdapter.SearchListAdapterEntry> entries) {
        log("onUpdateListWithData() replacing entries, size=" + (entries != null ? entries.size() : "null"));
        // A fragment that is no longer added may have no activity to post to, so late results are
        // dropped.
        if (!isAdded()) return;
        getActivity().runOnUiThread(new UpdateListWithDataRunnable(entries));
    }

    public void setToView(boolean value) {
        log("isToView() value=" + value);

        toView = value;
    }

    /**
     * Also stores isToView in the field, so a later refresh keeps the same mode. Position and
     * accuracy are read when the task is built, so later setter calls affect only the next search.
     */
    public void startSearch(boolean isToView, String enteredText, boolean extendValues) {
        log("onAfterTextChanged() isToView=" + isToView + "; enteredText=" + enteredText);

        setToView(isToView);
        if (suggestionsTask != null) suggestionsTask.cancel(true);
        suggestionsTask = new UpdateSuggestionsTask(this, getContext(), enteredText, extendValues, district, this.latitude, this.longitude, this.accuracy, isToView, fromValue);
        suggestionsTask.execute();
    }

    @Override
    public void onSuggestionsEmpty() {
        log("onShowActionBarLoading()");
        try {
            ((ActivityAddressSelectionMap) getActivity()).hideActionBarLoading();
        }
        catch (Exception ignore) {
        }
    }

    public void setLongitude(double value) {
        this.longitude = value;
    }

    public void setFromValue(String value) {
        log("setFromValue() value=" + value);

        fromValue = value;
    }

    /**
     * Each of these label getters returns a fixed string resource, independent of the current
     * search state.
     */
    @Override
    public String getRegion() {
        log("getSuggestionDescHistory()");
        return getString(R.string.label_location_desc_history);
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    @Override
    public String getCountry() {
        log("onShowActionBarLoading()");
        return getString(R.string.label_location_desc_velsanix);
    }

    @Override
    public String getQuery() {
        log("onShowActionBarLoading()");
        return getString(R.string.label_location_desc_google);
    }

    @Override
    public String getSearchText() {
        log("onShowActionBarLoading()");
        return getString(R.string.label_location_desc_foursquare);
    }

    /**
     * Clearing the field leaves a later startSearch or onDestroy with no old task to cancel.
     */
    public void cancelSuggestions() {
        if (suggestionsTask != null) {
            suggestionsTask.cancel(true);
        }
        suggestionsTask = null;
    }

    /**
     * Runs on the UI thread; a null or empty result leaves the previous entries showing.
     */
    private class UpdateListWithDataRunnable implements Runnable {
        private FastList<SearchListAdapter.SearchListAdapterEntry> entries;

        public UpdateListWithDataRunnable(FastList<SearchListAdapter.SearchListAdapterEntry> entries) {
            this.entries = entries;
        }

        @Override
        public void run() {
            if (entries != null && entries.size() > 0) {
                ((SearchListAdapter) listView.getAdapter()).setEntries(entries);
                ((SearchListAdapter) listView.getAdapter()).notifyDataSetChanged();
                // Scrolls back to the first row once the new entries are in place.
                listView.setSelectionAfterHeaderView();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView()");
        View view = inflater.inflate(R.layout.fragment_location_selector, container, false);

        initListView(view);
        // Each new view starts with no selection.
        selectedLocation = null;
        selectedText = null;

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy()");
        // Cancels any search still running when the fragment is destroyed.
        if (suggestionsTask != null) suggestionsTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        log("onPause()");
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume()");
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        log("onViewCreated()");
        // update listview:

        if (toView) {
            // The first search uses searchText, or "" when it is null or empty. It follows the
            // same widening rule as refresh: always widened in toView mode, otherwise only for
            // non-empty text.
            suggestionsTask = new UpdateSuggestionsTask(this, getContext(), (this.searchText != null && this.searchText.length() > 0) ? this.searchText : "", true, district, this.latitude, this.longitude, this.accuracy, toView, fromValue);
            suggestionsTask.execute();
        }
        else {
            suggestionsTask = new UpdateSuggestionsTask(this, getContext(), (this.searchText != null && this.searchText.length() > 0) ? this.searchText : "", (this.searchText != null && this.searchText.length() > 0) ? true : false, district, this.latitude, this.longitude, this.accuracy, toView, fromValue);
            suggestionsTask.execute();
        }
    }
}
