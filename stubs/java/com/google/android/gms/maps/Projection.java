// Stand-in for Google Maps' Projection: a flat (equirectangular) mapping of one camera snapshot.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final LatLng target;
    private final double pixelsPerDegree;
    private final float centerX;
    private final float centerY;

    /** The camera target sits at (centerX, centerY); one degree either way is pixelsPerDegree. */
    Projection(LatLng target, double pixelsPerDegree, float centerX, float centerY) {
        this.target = target;
        this.pixelsPerDegree = pixelsPerDegree;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(target.latitude - (point.y - centerY) / pixelsPerDegree,
                target.longitude + (point.x - centerX) / pixelsPerDegree);
    }
}
