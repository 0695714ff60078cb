/*
 * Works out a district ID for a location on a background thread and hands it to the client in
 * onPostExecute, together with the location and the force flag. It tries three sources in order.
 * First is the nearest district in EDatabase, if it lies within 30 km. Next is the locality from
 * the platform Geocoder, matched to a district by name. Last is the district of the first address
 * in the client's order history, which is dropped if that district is more than 30 km away. Client
 * and context are held weakly, so when either has been released the steps that need it are
 * skipped. A result of 0 means no district was found.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.model.ECountry;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.model.EOrder;

public class RefreshLocationTask extends AsyncTask<Void, Void, Integer> {
    /**
     * Weak so the running task does not keep the client alive; each use re-reads it and copes with
     * null.
     */
    private final WeakReference<IRefreshLocationTaskClient> clientRef;
    private final WeakReference<Context> contextRef;
    /**
     * May be null at construction; doInBackground then fills it from the client, and the filled-in
     * value is what onPostExecute passes on.
     */
    private Location location;
    /**
     * Passed through unchanged to onLocationRefreshed; the task itself never branches on it.
     */
    private boolean forceRefresh;

    public RefreshLocationTask(IRefreshLocationTaskClient client,
                               Context context,
                               Location location,
                               boolean forceRefresh
    ) {
        clientRef = new WeakReference<>(client);
        contextRef = new WeakReference<>(context);
        this.location = location;
        this.forceRefresh = forceRefresh;
    }

    private void log(String s) {
        // Logging output is not part of this build; only the flag is read
        BuildConfig.debug.booleanValue();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        log("RefreshLocationTask doInBackground()");
        // Stays 0 unless the order-history step finds a district; 0 is the "none" result the
        // client receives.
        int districtId = 0;
        try {
            // Get location if was null on creation
            if (null == location) {
                log("RefreshLocationTask doInBackground() location==null, getting from locator");
                IRefreshLocationTaskClient client = clientRef.get();
                // The client's getLocation is called here on the background thread.
                if (null != client)
                    location = client.getLocation();
            }

            // Try to find district from last known position
            if (location != null) {
                log("RefreshLocationTask doInBackground() location!=null");
                try {
                    EDistrict closestDistrict = null;
                    // Null until the first district is measured, so the first district always
                    // becomes the initial candidate.
                    Float minLongitudeLineDistance = null;
                    log("RefreshLocationTask doInBackground() trying to get districtId from db by distance");
                    for (ECountry country : EDatabase.getCountries())
                        for (EDistrict district : country.getDistricts().values()) {
                            float[] res = new float[1];
                            // distanceBetween writes the distance in meters into res[0].
                            Location.distanceBetween(location.getLatitude(), location.getLongitude(), district.getLatitude(), district.getLongitude(), res);
                            float longitudeLineDistance = res[0];
                            log("RefreshLocationTask doInBackground() districtId=" + district.getId() + "; longitudeLineDistance=" + longitudeLineDistance);
                            // Strict less-than keeps the earlier district when two are equally
                            // far.
                            if ((null == minLongitudeLineDistance) || (longitudeLineDistance < minLongitudeLineDistance)) {
                                closestDistrict = district;
                                minLongitudeLineDistance = longitudeLineDistance;
                            }
                        }
                    // The nearest district is accepted only within 30000 m; for example, nearest
                    // at 12000 m returns its ID, while nearest at 45000 m falls through to the
                    // Geocoder lookup.
                    if (minLongitudeLineDistance != null && minLongitudeLineDistance < 30000 && closestDistrict != null) {
                        log("RefreshLocationTask doInBackground() got districtId=" + closestDistrict.getId() + "; minLongitudeLineDistance=" + minLongitudeLineDistance);
                        return closestDistrict.getId();
                    }
                } catch (Exception e) {
                    // Any failure while scanning the database just moves on to the Geocoder
                    // lookup.
                    log("RefreshLocationTask doInBackground() failed to get districtId from db by distance");
                }
                Context context = contextRef.get();
                if (null != context) {
                    try {
                        log("RefreshLocationTask doInBackground() trying to get districtId from current location district name");
                        Geocoder gcd = new Geocoder(context, Locale.getDefault());
                        // A blocking lookup that may go over the network and asks for one result;
                        // an empty list makes get(0) throw, which is caught below and leads on to
                        // the order history.
                        List<Address> locations = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        String locationName = locations.get(0).getLocality();
                        // Matches the reverse-geocoded locality name against the known districts.
                        EDistrict district = EDatabase.findDistrictByName(locationName);
                        if (district != null) {
                            log("RefreshLocationTask doInBackground() found districtId by locationProvider: districtId[" + district.getId() + "] name[" + locationName + "]");
                            return district.getId();
                        }
                    } catch (Exception e) {
                        log("RefreshLocationTask doInBackground() failed to get districtId from current location district name");
                    }
                } else {
                    log("RefreshLocationTask doInBackground() context==null");
                }
            } else {
                log("RefreshLocationTask doInBackground() location==null");
            }

            // Try to get districtId from last order address
            log("RefreshLocationTask doInBackground() trying to get districtId from order history");
            // Reached when location is null or both location-based lookups found nothing.
            IRefreshLocationTaskClient client = clientRef.get();
            if (null != client) {
                Cursor c = client.getAddressCursor();
                if (c != null) {
                    if (c.getCount() >= 1) {
                        // Moves the cursor from before-first to the first row; only that row's
                        // column 0 is used as the address name.
                        c.moveToNext();
                        String locationName = c.getString(0);
                        try {
                            // Looks the address up again by name through the client and reads the
                            // district from the resulting order.
                            EOrder eOrder = EOrder.fromCursor(client.findAddressCursor(locationName));
                            if (null != eOrder)
                                districtId = eOrder.getDistrictId();

                            // If we still have district ID, check if it's not too far from current position
                            // (= last order address is in other city)
                            if (districtId > 0)
                                try {
                                    // A zero latitude or longitude is treated as unset, so the
                                    // distance check is skipped and the history district is kept.
                                    if (null != location)
                                        if ((location.getLatitude() != 0) && (location.getLongitude() != 0)) {
                                            EDistrict feaDistrict = EDatabase.getDistrict(districtId);
                                            if (feaDistrict != null) {
                                                float[] res = new float[1];
                                                Location.distanceBetween(
                                                        location.getLatitude(),
                                                        location.getLongitude(),
                                                        feaDistrict.getLatitude(),
                                                        feaDistrict.getLongitude(),
                                                        res);
                                                // For example, a history district 45 km away resets
                                                // the result to 0, while one 20 km away is kept.
                                                if (res[0] > 30000) {
                                                    log("RefreshLocationTask doInBackground() resetting districtId from order history=" + districtId + ", because too far (distance=" + res[0] + ")");
                                                    districtId = 0;
                                                }
                                            }
                                        }
                                } catch (Exception e) {
                                    // Keep the district from order history if the distance check fails
                                }
                        } catch (Exception e) {
                            // Any failure reading the order gives 0.
                            districtId = 0;
                        }
                        // The cursor is closed before returning the history result.
                        c.close();
                        log("RefreshLocationTask doInBackground() got districtId from order history=" + districtId);
                        return districtId;
                    }
                    // An empty cursor is closed and the task falls through to 0.
                    c.close();
                }
            }
            log("RefreshLocationTask doInBackground() returning districtId=0");
            return 0;
        } catch (Exception e) {
            log("Failed to get coordinates for last known location: " + e.getMessage());
            // Any unexpected failure in the whole lookup yields 0.
            return 0;
        }
    }

    @Override
    protected void onPostExecute(Integer districtId) {
        log("RefreshLocationTask onPostExecute() districtId=" + districtId);
        final IRefreshLocationTaskClient client = clientRef.get();
        // Runs on the main thread and is skipped when the task was cancelled or the client is
        // gone.
        if (!isCancelled() && (client != null))
            client.onLocationRefreshed(districtId, location, forceRefresh);
    }

    @Override
    protected void onCancelled() {
        log("RefreshLocationTask onCancelled()");
        super.onCancelled();
        // Cancellation clears the stored state; the client hears nothing, because this path does
        // not call onLocationRefreshed.
        location = null;
        forceRefresh = false;
    }

    @Override
    protected void onPreExecute() {
        log("RefreshLocationTask onPreExecute()");
    }
}
