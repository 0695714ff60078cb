/*
 * Turns a location into a display address for a selected district by trying sources in a fixed
 * order and returning the first usable one. Before searching, it makes sure there is a location
 * that is no older than one hour, asking the client if needed, and that is accurate to 300 m or
 * better. The sources are the client's saved geo locations within an accuracy-based radius, a
 * reverse-geocoding web request, the app's own street-name API, the platform Geocoder and a venue
 * search. A partial reverse-geocoding result serves as the fallback. onPostExecute checks the
 * result against the district's position, shortens street-type words and reports to the client.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import fi.foyt.foursquare.api.entities.CompactVenue;

import fr.calnotix.nominatim.client.JsonNominatimClient;
import fr.calnotix.nominatim.client.request.NominatimReverseRequest;
import fr.calnotix.nominatim.model.AddressElement;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.Const;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.ui.activity.LocationSelector;
import lt.velsanix.android.util.geo.Geo;

public class UpdateAddressFromLocationTask extends AsyncTask<Void, Void, android.location.Address> {
    private final WeakReference<IUpdateAddressFromLocationTaskClient> clientRef;
    private final WeakReference<Context> contextRef;
    /**
     * Replaced in doInBackground by the client's location when missing or stale; nulled on cancel.
     */
    private Location location;
    /**
     * When true, the history search is skipped and the client's loading indicator is switched off
     * instead.
     */
    private boolean skipHistory;
    /**
     * Values of 0 or below mean no district. It selects the history list, the reverse-geocoding
     * server and the distance check in onPostExecute.
     */
    private final int districtId;

    public UpdateAddressFromLocationTask(IUpdateAddressFromLocationTaskClient client,
                                         Context context,
                                         Location location,
                                         boolean skipHistory,
                                         int districtId) {
        clientRef = new WeakReference<>(client);
        contextRef = new WeakReference<>(context);
        this.location = location;
        this.skipHistory = skipHistory;
        this.districtId = districtId;
}

    private void log(String s) {
        // Logging output is not part of this build; only the flag is read
        BuildConfig.debug.booleanValue();
    }

    @Override
    protected Address doInBackground(Void... voids) {
        log("UpdateAddressFromLocationTask doInBackground()");

        // If location is not set or older than 1h, try getting new one
        long now = new Date().getTime();
        // 3600000 ms is one hour; abs makes a timestamp an hour or more in the future count as
        // stale too.
        if ((location == null) || (Math.abs(now - location.getTime()) >= 3600000)) {
            log("UpdateAddressFromLocationTask location is invalid");
            try {
                log("UpdateAddressFromLocationTask trying to get app location");
                final IUpdateAddressFromLocationTaskClient client = clientRef.get();
                Location newlocation = (client != null) ? client.getLocation() : null;
                // The replacement is accepted if it is stamped in the future or is at most one
                // hour old. Otherwise the task returns null, which onPostExecute reports as an
                // empty address.
                if ((newlocation != null) && ((newlocation.getTime() > now) || (now - newlocation.getTime() <= 3600000))) {
                    log("Calling updateFromAddress @ window init: Got last known location: acc[" + newlocation.getAccuracy() + "] provider[" + newlocation.getProvider() + "]");
                    location = newlocation;
                } else {
                    log("UpdateAddressFromLocationTask app location is invalid");
                    return null;
                }
            } catch (Exception e) {
                log("UpdateAddressFromLocationTask failed to get app location");
                return null;
            }
        } else {
            log("UpdateAddressFromLocationTask location is valid");
        }

        // Make sure location is set and is accurate enough
        if ((location == null) || (location.getAccuracy() > 300)) {
            log("UpdateAddressFromLocationTask location==null or accuracy too low");
            return null;
        }
        log("UpdateAddressFromLocationTask location accuracy: " + location.getAccuracy());
        log("UpdateAddressFromLocationTask searching for address");

        // Try searching in local DB
        if (!skipHistory) {
            log("UpdateAddressFromLocationTask starting history search");
            IUpdateAddressFromLocationTaskClient client = clientRef.get();
            if (client != null) {
                List<Geo.GeoLocation> locations = client.getGeoLocations(districtId);
                // The radius rounds accuracy up to steps of 100, 200 or 300 m; for example,
                // accuracy 150 searches within 200 m and 60 within 100 m, while exactly 300 keeps
                // 300.
                double radiusFilter = location.getAccuracy();
                if (location.getAccuracy() < 100) radiusFilter = 100;
                else if (location.getAccuracy() < 200) radiusFilter = 200;
                else if (location.getAccuracy() < 300) radiusFilter = 300;
                else if (location.getAccuracy() > 500) radiusFilter = 500;

                // The first saved location inside the radius wins, in the client's list order, not
                // the nearest one. Entries with an empty name or zero coordinates are skipped, and
                // a current position with zero coordinates skips them all.
                for (Geo.GeoLocation l : locations) {
                    if ((l.name != null) &&
                            (l.name.trim().length() != 0) &&
                            (l.latitude != 0) && (l.longitude != 0) &&
                            (location.getLatitude() != 0) && (location.getLongitude() != 0)) {
                        float[] res = new float[1];
                        Location.distanceBetween(l.latitude, l.longitude, location.getLatitude(), location.getLongitude(), res);
                        if (res[0] < radiusFilter) {
                            Address address = new Address(Locale.getDefault());
                            address.setAddressLine(0, l.name);
                            address.setLongitude(l.longitude);
                            address.setLatitude(l.latitude);
                            log("UpdateAddressFromLocationTask returning address from history search=" + l.name);
                            return address;
                        }
                    }
                }
            }
        } else {
            log("UpdateAddressFromLocationTask skipping history search");
            // The flag is cleared after one skip; setLoading is called here from the background
            // thread.
            skipHistory = false;
            IUpdateAddressFromLocationTaskClient client = clientRef.get();
            if (client != null) {
                client.setLoading(false);
            }
        }

        // Try nominati from street map
        log("UpdateAddressFromLocationTask starting nominati search");
        Address a = null;
        EDistrict selectedDistrict = EDatabase.getDistrict(districtId);
        log("UpdateAddressFromLocationTask selectedDistrict[" + ((selectedDistrict != null) ? selectedDistrict.getName() : "null") + "]");
        // This default endpoint is swapped for another when the district's country code is lt. The
        // chosen one is then passed with the path to Const.getServerUrl, and its result is the URL
        // used.
        String url = "https://open.mapquestapi.com/nominatim/v1/";
        if ((districtId > 0) && (selectedDistrict != null) && (selectedDistrict.getCountry() != null) && selectedDistrict.getCountry().getCountryCode().equalsIgnoreCase("lt"))
            url = "https://geo.mapserver.example/nominatim/";
        url = Const.getServerUrl("nominatim/", url);
        JsonNominatimClient nominatimClient = new JsonNominatimClient(url, "contact@mail.example");
        NominatimReverseRequest req = new NominatimReverseRequest();
        req.setZoom(18);
        req.setAddressDetails(true);
        // setQuery takes longitude before latitude.
        req.setQuery(location.getLongitude(), location.getLatitude());
        try {
            fr.calnotix.nominatim.model.Address result = nominatimClient.getAddress(req);
            // Only node or way results are used; any other type leaves a as null.
            if ((result != null) && (result.getOsmType().equalsIgnoreCase("node") ||
                    result.getOsmType().equalsIgnoreCase("way"))) {
                String name = null;
                String houseNumber = null;
                String road = null;
                String suburb = null;
                a = new Address(Locale.getDefault());
                // Zero coordinates in the result fall back to the device position.
                if ((result.getLatitude() != 0) && (result.getLongitude() != 0)) {
                    a.setLatitude(result.getLatitude());
                    a.setLongitude(result.getLongitude());
                } else {
                    a.setLatitude(location.getLatitude());
                    a.setLongitude(location.getLongitude());
                }
                AddressElement[] addressElements = result.getAddressElements();
                if (addressElements != null) {
                    // name takes the first element's value whatever its key. House number, road,
                    // suburb and city are picked by key, and city becomes the locality.
                    for (AddressElement elem : addressElements) {
                        if (name == null)
                            name = elem.getValue();
                        if (elem.getKey().equalsIgnoreCase("house_number"))
                            houseNumber = elem.getValue();
                        else if (elem.getKey().equalsIgnoreCase("road"))
                            road = elem.getValue();
                        if (elem.getKey().equalsIgnoreCase("suburb"))
                            suburb = elem.getValue();
                        if (elem.getKey().equalsIgnoreCase("city"))
                            a.setLocality(elem.getValue());
                    }
                }
                // Without a house number, when the first value differs from the road and a
                // district is known, the line is cut from the display name before the district
                // name, dropping its last two characters. For example, "Cafe X, 5, Main, Town, …"
                // split on "Town" gives "Cafe X, 5, Main, " and then "Cafe X, 5, Main".
                if ((houseNumber == null) && (name != null) && !name.equalsIgnoreCase(road) && (selectedDistrict != null)) {
                    String[] parts = result.getDisplayName().split(selectedDistrict.getName());
                    // A line without a digit is kept in a as a fallback; a display name that
                    // cannot be split this way clears a.
                    if ((parts.length > 1) && (parts[0].length() > 3)) {
                        a.setAddressLine(0, parts[0].substring(0, parts[0].length() - 2));
                        if (a.getAddressLine(0).matches(".*\\d.*")) {
                            log("UpdateAddressFromLocationTask returning address from nominati search=" + a.getAddressLine(0));
                            return a;
                        }
                    } else
                        a = null;

                } else if ((houseNumber != null) && (road != null)) {
                    // For example, road "Main", number "5", suburb "Old" and name "Cafe" give
                    // "Cafe (Main 5, Old)". When the first value equals the house number, only
                    // "Main 5, Old" is used.
                    String addr = road + " " + houseNumber;
                    if (suburb != null)
                        addr = addr.trim() + ", " + suburb;
                    a.setAddressLine(0,
                            (name != null) && !name.equals(houseNumber) ? name + " (" + addr.trim() + ")" : addr);

                    if (a.getAddressLine(0).matches(".*\\d.*")) {
                        log("UpdateAddressFromLocationTask returning address from nominati search=" + a.getAddressLine(0));
                        return a;
                    }

                } else if ((location.getAccuracy() < 200) && (road != null)) {
                    String addr = road;
                    if (suburb != null)
                        addr = addr.trim() + ", " + suburb;
                    a.setAddressLine(0,
                            (name != null) && !name.equals(road) ? name + " (" + addr.trim() + ")" : addr);

                    if (a.getAddressLine(0).matches(".*\\d.*")) {
                        log("UpdateAddressFromLocationTask returning address from nominati search=" + a.getAddressLine(0));
                        return a;
                    }
                } else
                    a = null;
            }
        } catch (Exception e) {
            // Any failure in the request or parsing clears the partial result.
            e.printStackTrace();
            a = null;
        }

        // Try own API address resolving
        Address a2 = null;
        try {
            log("UpdateAddressFromLocationTask starting Ridely search");

            // The street name is used only when it contains a digit; otherwise the task moves on
            // to the Geocoder.
            String streetName = ApiWrapper.getStreetNameAt(districtId, location.getLatitude(), location.getLongitude());

            // Form address by street name and building number
            if ((streetName != null) && (streetName.length() > 0) && streetName.matches(".*\\d.*")) {
                a2 = new Address(Locale.getDefault());
                a2.setAddressLine(0, streetName);
                a2.setLatitude(location.getLatitude());
                a2.setLongitude(location.getLongitude());
                if (a2.getAddressLine(0).matches(".*\\d.*")) {
                    log("UpdateAddressFromLocationTask returning address from Ridely search=" + a2.getAddressLine(0));
                    return a2;
                }
            }
        } catch (Exception e) {
            log("Failed to get address from Ridely API by location: " + e.getMessage());
            a2 = null;
        }

        // Try getting address from google location provider
        try {
            log("UpdateAddressFromLocationTask starting Google search");
            Context context = contextRef.get();
            // A released context ends the search with null, skipping the venue search and the
            // partial fallbacks.
            if (null == context) {
                log("UpdateAddressFromLocationTask cancelling Google search, context==null");
                return null;
            }
            Geocoder gcd = new Geocoder(context, Locale.getDefault());
            List<android.location.Address> locations = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            // If house number available from google then it is accurate
            if ((locations.get(0).getThoroughfare() != null) &&
                    ((locations.get(0).getAddressLine(0).matches(".*\\d.*")) || (location.getAccuracy() < 200)) &&
                    locations.get(0).getAddressLine(0).matches(".*\\w.*")) {
                log("UpdateAddressFromLocationTask returning address from Google search=" + locations.get(0).getAddressLine(0));
                return locations.get(0);
            }
        } catch (Exception e) {
            log("Failed to get address from Google by location: " + e.getMessage());
        }

        // FourSquare venue lookup if all others failed
        try {
            log("UpdateAddressFromLocationTask starting FourSquare search");
            // Searches venues with 200 and the current coordinates through LocationSelector.
            CompactVenue[] venues = LocationSelector.searchFoursquareVenues(200, location.getLatitude(), location.getLongitude());
            if (venues != null) {
                String nameAddress = null;
                // -1 marks "no distance yet", so the first venue is always taken. Later venues
                // replace it only with a known smaller distance, and if the first has a null
                // distance the next venue is taken as well.
                Double nearestDistance = -1d;
                for (CompactVenue venue : venues) {
                    Double distance = venue.getLocation().getDistance();
                    if ((nearestDistance < 0) || ((distance != null) && (distance < nearestDistance))) {
                        if (distance != null)
                            nearestDistance = distance;
                        String address = venue.getLocation().getAddress();
                        // For example, "Cafe (Main 5)", or just the venue name when it has no
                        // address.
                        nameAddress = venue.getName() + (((address != null) && (address.length() > 0)) ? " (" + address + ")" : "");
                    }
                }
                if (nameAddress != null) {
                    Address addr = new Address(Locale.getDefault());
                    addr.setAddressLine(0, nameAddress);
                    addr.setLatitude(location.getLatitude());
                    addr.setLongitude(location.getLongitude());
                    log("UpdateAddressFromLocationTask returning address from FourSquare search=" + addr.getAddressLine(0));
                    return addr;
                }
            }
        } catch (Exception e) {
            log("Failed to get address from FourSquare by location: " + e.getMessage());
        }

        // Nothing else found, fall back to the partial results
        if (a != null) {
            log("UpdateAddressFromLocationTask returning address1=" + a.getAddressLine(0));
            return a;
        } else {
            log("UpdateAddressFromLocationTask returning address2=" + ((a2 != null) ? a2.getAddressLine(0) : "null"));
            return a2;
        }
    }

    @Override
    protected void onPostExecute(android.location.Address address) {
        log("UpdateAddressFromLocationTask onPostExecute()");
        final IUpdateAddressFromLocationTaskClient client = clientRef.get();
        if (!isCancelled() && (client != null)) {
            // Only a non-null address with a district ID of at least 1 is checked and shown;
            // anything else reports an empty title without asking for a refresh.
            if ((address != null) && (districtId >= 1)) {
                EDistrict selectedDistrict = EDatabase.getDistrict(districtId);
                log("UpdateAddressFromLocationTask selectedDistrict[" + ((selectedDistrict != null) ? selectedDistrict.getName() : "null") + "] addressLocality[" + ((address.getLocality() != null) ? address.getLocality() : "null") + "]");
                if (selectedDistrict == null) {
                    // An unknown district reports an empty title without asking for a refresh.
                    if (!isCancelled())
                        client.onAddressUpdated("", false);
                    return;
                }
                // Check if resolved by map address is near currently selected district
                float[] res = new float[1];
                Location.distanceBetween(address.getLatitude(), address.getLongitude(), selectedDistrict.getLatitude(), selectedDistrict.getLongitude(), res);
                // 50000 m; for example, an address 70 km from the district's point reports an
                // empty title with the refresh flag set to true.
                if (res[0] > 50000) {
                    log("UpdateAddressFromLocationTask accurate address is too far from district, refreshing location");
                    if (!isCancelled())
                        client.onAddressUpdated("", true);
                    return;
                }
                // The locality is appended only when it differs from the district name, ignoring
                // case. Long street-type words are then shortened, e.g. "Main prospektas 5, Town"
                // becomes "Main pr. 5, Town".
                String title = (address.getAddressLine(0) +
                        (((address.getLocality() != null) && (selectedDistrict.getName() != null) && !address.getLocality().equalsIgnoreCase(selectedDistrict.getName())) ? ", " + address.getLocality() : ""))
                        .replace(" prospektas", " pr.")
                        .replace(" aikštė", " a.")
                        .replace(" gatvė", " g.")
                        .replace(" alėja", " al.")
                        .replace(" plentas", " pl.");
                // When the client no longer requires an address, neither callback is made.
                if (client.isAddressRequired() && !isCancelled()) {
                    client.onAddressResolved(location, address, title);
                    client.onAddressUpdated(title, false);
                }
            } else if (!isCancelled())
                client.onAddressUpdated("", false);
        }
    }

    @Override
    protected void onCancelled() {
        log("UpdateAddressFromLocationTask onCancelled()");
        super.onCancelled();
        // Clearing the location means a cancelled task keeps no position; onPostExecute is not
        // called after cancellation.
        location = null;
    }

    @Override
    protected void onPreExecute() {
        log("UpdateAddressFromLocationTask onPreExecute()");
        IUpdateAddressFromLocationTaskClient client = clientRef.get();
        // Called on the main thread before the background work starts.
        if (client != null)
            client.onAddressStarted();
}
}
