/*
 * Callbacks for confirming a map selection: start, a confirmed point or two-end route, each with
 * its LatLng, clearing, and toggling the confirm control.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

import com.google.android.gms.maps.model.LatLng;

import lt.velsanix.android.util.geo.Geo;

public interface IConfirmSelectedLocationTaskClient {
    void onLocationConfirmed(Geo.GeoLocation location, LatLng latLng);

    void onConfirmStarted();

    void onSelectionCleared();

    void onRouteSelected(Geo.GeoLocation from, Geo.GeoLocation to, LatLng fromLatLng, LatLng toLatLng);

    void onPointSelected(Geo.GeoLocation point, LatLng latLng);

    void setConfirmEnabled(boolean enabled);
}
