// Stand-in for Google Maps' GoogleMap: keeps camera, markers, lines and listeners; draws nothing.
package com.google.android.gms.maps;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera changes run every listener synchronously inside the calling method, while the public map
 * reports them from later frames; no move is ever cancelled here, so the cancel listener is stored
 * but never called.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    // Reasons passed to OnCameraMoveStartedListener.
    private static final int REASON_GESTURE = 1;
    private static final int REASON_DEVELOPER_ANIMATION = 3;

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
    private float maxZoom = MAX_ZOOM;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private View view;
    private float lastTouchX, lastTouchY;
    private boolean dragging;

    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraMoveListener moveListener;
    private OnCameraMoveCanceledListener moveCanceledListener;
    private OnCameraIdleListener idleListener;
    private OnCameraChangeListener changeListener;

    GoogleMap() {
    }

    /** Shows the map on view: its colour tells the map type, and a one-finger drag pans. */
    void attach(View view) {
        this.view = view;
        setMapType(mapType);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onDrag(event);
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(this), REASON_DEVELOPER_ANIMATION);
        if (idleListener != null) {
            idleListener.onCameraIdle();
        }
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        // No frames are drawn, so the animation ends at once.
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * durationMs is ignored, and the move is finished before this returns.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        animateCamera(update, callback);
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, maxZoomPreference));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker and line. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        if (view != null) {
            view.setBackgroundColor(type == MAP_TYPE_HYBRID ? 0xff3d5236 : 0xffe9e5dc);
        }
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stores the flag: no location dot is shown and no permission is checked, whereas the
        // public map throws SecurityException without location permission.
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The camera target sits in the middle of the map view less its padding. */
    public Projection getProjection() {
        float centerX = paddingLeft + getViewportWidth() / 2f;
        float centerY = paddingTop + getViewportHeight() / 2f;
        // Latitude maps linearly to pixels here rather than by the public map's Mercator
        // projection, so points away from the equator fall on other pixels than on a real map.
        return new Projection(camera.target, pixelsPerDegree(camera.zoom), centerX, centerY);
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        moveCanceledListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        changeListener = listener;
    }

    int getViewportWidth() {
        return view == null ? 0 : view.getWidth() - paddingLeft - paddingRight;
    }

    int getViewportHeight() {
        return view == null ? 0 : view.getHeight() - paddingTop - paddingBottom;
    }

    /** 256 dp show the whole 360 degrees at zoom 0, twice as many at each next level. */
    double pixelsPerDegree(float zoom) {
        float density = view == null ? 1f : view.getResources().getDisplayMetrics().density;
        return 256.0 * density * Math.pow(2, zoom) / 360.0;
    }

    private void setCamera(CameraPosition position, int reason) {
        float zoom = Math.max(MIN_ZOOM, Math.min(maxZoom, position.zoom));
        camera = zoom == position.zoom ? position : new CameraPosition.Builder().target(position.target).zoom(zoom).build();
        if (moveStartedListener != null) {
            moveStartedListener.onCameraMoveStarted(reason);
        }
        if (moveListener != null) {
            moveListener.onCameraMove();
        }
        if (changeListener != null) {
            changeListener.onCameraChange(camera);
        }
    }

    private boolean onDrag(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                double degrees = pixelsPerDegree(camera.zoom);
                LatLng target = new LatLng(camera.target.latitude + (event.getY() - lastTouchY) / degrees,
                        camera.target.longitude - (event.getX() - lastTouchX) / degrees);
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                dragging = true;
                setCamera(new CameraPosition.Builder().target(target).zoom(camera.zoom).build(), REASON_GESTURE);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging && idleListener != null) {
                    idleListener.onCameraIdle();
                }
                dragging = false;
                return true;
            default:
                return false;
        }
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
