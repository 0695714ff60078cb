/*
 * Host for address suggestions: supplies query, search text, country, region and a filtered local
 * location search, and receives start, loaded entries or an empty notice.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

import java.util.List;

import javolution.util.FastList;

import lt.velsanix.android.ui.adapter.SearchListAdapter;
import lt.velsanix.android.util.geo.Geo;

public interface IUpdateSuggestionsTaskClient {
    void onSuggestionsLoaded(FastList<SearchListAdapter.SearchListAdapterEntry> searchListAdapterEntries);

    void onSuggestionsStarted();

    String getQuery();

    String getSearchText();

    String getCountry();

    void onSuggestionsEmpty();

    String getRegion();

    List<Geo.GeoLocation> findLocations(int maxResults, String filter);
}
