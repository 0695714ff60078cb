/*
 * Host for reverse address lookup: supplies the location, whether an address is needed and stored
 * locations, then gets loading state and the resolved address keyed by cache key.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

import android.location.Address;
import android.location.Location;

import javolution.util.FastList;

import lt.velsanix.android.util.geo.Geo;

public interface IUpdateAddressFromLocationTaskClient {
    void onAddressStarted();

    void setLoading(boolean isLoading);

    Location getLocation();

    boolean isAddressRequired();

    FastList<Geo.GeoLocation> getGeoLocations(int count);

    void onAddressResolved(Location location, Address address, String cacheKey);

    void onAddressUpdated(String cacheKey, boolean doDistanceCalc);
}
