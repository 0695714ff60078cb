// Stand-in for Google Maps' CameraUpdateFactory: the camera moves the app asks for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return new CameraPosition.Builder().target(target).zoom(zoom).build();
            }
        };
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                CameraPosition current = map.getCameraPosition();
                return new CameraPosition.Builder().target(current.target).zoom(current.zoom + 1).build();
            }
        };
    }

    /**
     * Centres the bounds and takes the highest zoom at which they fit inside the padded map, less
     * padding px on every side. Like the real map, it throws while the map view has no size yet.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                if (map.getViewportWidth() <= 0 || map.getViewportHeight() <= 0) {
                    throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occurred for the map view.");
                }
                double width = Math.max(1, map.getViewportWidth() - 2 * padding);
                double height = Math.max(1, map.getViewportHeight() - 2 * padding);
                double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
                double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
                // Pixels per degree needed on each axis, against what zoom 0 gives.
                double scale = Math.min(width / lngSpan, height / latSpan) / map.pixelsPerDegree(0);
                float zoom = (float) (Math.log(scale) / Math.log(2));
                return new CameraPosition.Builder().target(bounds.getCenter()).zoom(zoom).build();
            }
        };
    }
}
