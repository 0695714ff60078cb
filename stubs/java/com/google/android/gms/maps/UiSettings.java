// Stand-in for Google Maps' UiSettings: keeps the switches; the stand-in map shows no controls.
package com.google.android.gms.maps;

/**
 * Switches are only stored and have no getters; nothing on the map changes with them.
 */
public final class UiSettings {

    private boolean zoomControls = true;
    private boolean compass = true;
    private boolean mapToolbar = true;
    private boolean scrollDuringRotateOrZoom = true;
    private boolean rotateGestures = true;
    private boolean tiltGestures = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setScrollGesturesEnabledDuringRotateOrZoom(boolean enabled) {
        scrollDuringRotateOrZoom = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }
}
