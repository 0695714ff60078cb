/*
 * Computes a point between two map coordinates for an animation fraction; the nested linear
 * variant blends latitude and longitude separately.
 */
package lt.velsanix.android.util.markeranimation;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator {
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    class Linear implements LatLngInterpolator {

        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            // Fraction 0.5 from latitude 10 to 20 gives 15.
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lng = (b.longitude - a.longitude) * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }
}
