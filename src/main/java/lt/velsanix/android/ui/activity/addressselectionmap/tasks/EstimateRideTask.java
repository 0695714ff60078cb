/*
 * Estimates a ride's price in the background. Missing pickup or destination coordinates are
 * geocoded from the address text within the district. The route comes from the supplied Directions
 * or is fetched through Geo.getRoute, and its distance, duration and endpoints go to
 * ApiWrapper.calculatePrice. The client is told in order: onRideEstimateStarted before the work,
 * onDirectionsReceived with the route's raw JSON during the background step, and onRideEstimated
 * with the result or null at the end. Coordinates and directions are fields that doInBackground
 * rewrites and onPostExecute reads again.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.tyczj.mapnavigator.Directions;

import java.lang.ref.WeakReference;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.VelsaNix;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistanceCalcResult;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.model.EUser;
import lt.velsanix.android.util.geo.Geo;

public class EstimateRideTask extends AsyncTask<Void, Void, EDistanceCalcResult> {
    /**
     * Client and context are held weakly so a pending task does not keep them alive; each is
     * re-read and null-checked before use.
     */
    private final WeakReference<IEstimateRideTaskClient> clientRef;
    private final WeakReference<Context> contextRef;
    private final int districtId;
    private final long timeout;
    private Geo.GeoLocation fromLocation;
    private Geo.GeoLocation toLocation;
    private final String fromAddress;
    private final String toAddress;
    private Directions directions;
    private Location currentLocation;
    private final boolean express;
    private final String promoCode;
    private final String note;

    public EstimateRideTask(Context context, IEstimateRideTaskClient client, String aFromAddress, String aToAddress,
                            Geo.GeoLocation aFromLocation, Geo.GeoLocation aToLocation, Location aCurrentLocation,
                            Directions aDirections, long aTimeout, int districtIdentifier, boolean expressOrder,
                            String promoCode, String note) {
        contextRef = new WeakReference<>(context);
        clientRef = new WeakReference<>(client);
        // Empty address text falls back to the location's name: aFromAddress "" with name "Main
        // St" gives "Main St", and if both are empty or null the result is null.
        fromAddress = aFromAddress != null && aFromAddress.length() > 0 ? aFromAddress : (aFromLocation != null && aFromLocation.name != null && aFromLocation.name.length() > 0 ? aFromLocation.name : null);
        toAddress = aToAddress != null && aToAddress.length() > 0 ? aToAddress : (aToLocation != null && aToLocation.name != null && aToLocation.name.length() > 0 ? aToLocation.name : null);
        fromLocation = aFromLocation;
        toLocation = aToLocation;
        currentLocation = aCurrentLocation;
        directions = aDirections;
        timeout = aTimeout;
        districtId = districtIdentifier;
        this.express = expressOrder;
        this.promoCode = promoCode;
        this.note = note;
    }

    private void log(String m) {
        // Logging is a no-op; only the debug flag is read
        BuildConfig.debug.booleanValue();
    }

    @Override
    protected EDistanceCalcResult doInBackground(Void... params) {
        log("doInBackground()");

        // Without a positive district id nothing is computed and the client later receives a null
        // result.
        if (districtId <= 0) {
            return null;
        }
        // && binds tighter than ||, so a null location always needs a lookup, while a location
        // with a zero coordinate needs one only if address text exists; for example (0, 25.3) with
        // no address is used as it is.
        boolean needTofindAddressLocation = fromLocation == null || (fromLocation.longitude == 0 || fromLocation.latitude == 0) && fromAddress != null && fromAddress.length() > 0;
        boolean needToFindToAddressLocation = toLocation == null || (toLocation.longitude == 0 || toLocation.latitude == 0) && toAddress != null && toAddress.length() > 0;
        if (needTofindAddressLocation || needToFindToAddressLocation) {
            //Try to resolve fromLocation and toLocation if they were not resolved and an address is available
            EDistrict district = null;
            try {
                // Lookup errors are swallowed and treated like a missing district, which ends the
                // task with null.
                district = EDatabase.getDistrict(districtId);
            } catch (Exception ex) {
            }
            if (district == null) {
                return null;
            }
            Context context = contextRef.get();
            // If the context has been collected, the lookup is skipped and the location keeps its
            // previous value.
            if (needTofindAddressLocation && context != null) {
                if (fromAddress != null && fromAddress.length() > 0) {
                    fromLocation = Geo.getCoordinates(context, fromAddress, district);
                }
            }
            if (needToFindToAddressLocation && context != null) {
                if (toAddress != null && toAddress.length() > 0) {
                    toLocation = Geo.getCoordinates(context, toAddress, district);
                }
            }
        }


        Geo.GeoResponse geoExtResponse = null;
        // Supplied directions are reused only when distance and duration are non-zero and the raw
        // JSON is non-empty, which avoids a second route request.
        if (directions != null && directions.getDistanceInMeters() != 0 && directions.getDurationInSeconds() != 0
                && directions.getFullDirectionsResponse() != null && directions.getFullDirectionsResponse().length() != 0) {
            log("Creating geoExtResponse from existing directions");
            geoExtResponse = new Geo.GeoResponse();
            geoExtResponse.setRawJson(directions.getFullDirectionsResponse());
            geoExtResponse.setDistanceMeters(directions.getDistanceInMeters());
            geoExtResponse.setDurationSeconds(directions.getDurationInSeconds());
            geoExtResponse.setPolyline(directions.getRoutePolyline());
        } else {
            log("Creating calling getRouteDistance to find directions");
            try {
                // With no pickup coordinates the device's current location is the start; any
                // exception here, including a missing current or destination location, leaves the
                // response null.
                if (fromLocation == null) {
                    geoExtResponse = Geo.getRoute(new Geo.GeoLocation(currentLocation.getLatitude(), currentLocation.getLongitude()),
                            new Geo.GeoLocation(toLocation.latitude, toLocation.longitude), timeout);
                } else {
                    geoExtResponse = Geo.getRoute(new Geo.GeoLocation(fromLocation.latitude, fromLocation.longitude),
                            new Geo.GeoLocation(toLocation.latitude, toLocation.longitude), timeout);
                }
            } catch (Exception ex) {
            }
        }
        // Checked before pricing so that no price request is made once the client is gone.
        IEstimateRideTaskClient client = clientRef.get();
        if (client == null) {
            return null;
        }
        final EDistanceCalcResult distanceCalcResult;
        // A failed route becomes an empty response, so pricing still runs with zero distance and
        // duration and with null raw JSON.
        if (geoExtResponse == null) {
            geoExtResponse = new Geo.GeoResponse();
            geoExtResponse.setDistanceMeters(0);
            geoExtResponse.setPolyline(null);
            geoExtResponse.setDurationSeconds(0);
            geoExtResponse.setRawJson(null);
        }

        if (isCancelled()) {
            return null;
        }
        // Replaces the supplied directions with ones built from this response; onPostExecute hands
        // these, not the originals, to the client.
        directions = new Directions(geoExtResponse.getRawJson());
        client.onDirectionsReceived(geoExtResponse.getRawJson());
        // Negative distances are clamped to zero before pricing.
        if (geoExtResponse.getDistanceMeters() <= 0) {
            geoExtResponse.setDistanceMeters(0);
        }
        EUser user = null;
        try {
            user = VelsaNix.getInstance().getCurrentUser();
        } catch (Exception ex) {
        }
        // Without pickup coordinates the current location is sent instead, or (0, 0) when that is
        // also missing.
        String calcResult = ApiWrapper
                .calculatePrice(
                        user,
                        districtId,
                        geoExtResponse.getDistanceMeters(),
                        timeout,
                        fromLocation == null ? new Geo.GeoLocation(currentLocation != null ? currentLocation.getLatitude() : 0, currentLocation != null ? currentLocation.getLongitude() : 0, null) : fromLocation,
                        toLocation,
                        express ? 5 : 0,
                        geoExtResponse.getDurationSeconds(),
                        promoCode, note
                );
        // A null price response yields a null result, which reaches the client through
        // onRideEstimated.
        if (calcResult == null) {
            return null;
        }
        distanceCalcResult = new EDistanceCalcResult(districtId, geoExtResponse.getDistanceMeters(), calcResult, geoExtResponse.getDurationSeconds(), geoExtResponse.getPolyline());
        return distanceCalcResult;
    }

    @Override
    protected void onPostExecute(final EDistanceCalcResult edistanceCalcResult) {
        if (isCancelled())
            return;

        final IEstimateRideTaskClient client = clientRef.get();
        if (client != null) {
            client.onRideEstimated(edistanceCalcResult, directions);
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground starts.
        IEstimateRideTaskClient client = clientRef.get();
        if (client != null) {
            client.onRideEstimateStarted();
        }
    }


}
