/*
 * Tracks whether a map is being touched and whether its camera is moving or idle, and reports the
 * changes through the abstract callbacks. Camera changes and touch-downs from the fragment's
 * wrapper both call handleMoving. When a touch ends, or a camera change arrives while not
 * touching, a timer waits 500 ms and reports idle only if the camera still equals the position
 * captured when the timer was set. The touching and idle flags make onTouchDown, onTouchUp, onIdle
 * and onMoving fire once per transition. The constructor replaces any camera-change listener on
 * the map and any touch listener on the fragment.
 */
package lt.velsanix.android.ui.widget.touchablemap;

import android.app.Activity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Helps figuring out when the map is moving/idle and when is it being touched/not touched
 */
public abstract class TouchableMapStateListener {

    private boolean touching = false; // checks if map is being touched
    private boolean idle = false; // checks if map is idle
    private GoogleMap map; // GoogleMap instance
    private Activity activity;
    /**
     * At most one pending idle check; a cancelled Timer cannot be reused, so each scheduling
     * creates a new one.
     */
    private Timer idleTimer;
    /**
     * Position captured when the latest idle check was scheduled; handleMoving clears it to null.
     */
    private CameraPosition lastPosition;

    public TouchableMapStateListener(GoogleMap map, TouchableMapFragment fragment, Activity activity) {
        this.map = map;
        this.activity = activity;

        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition arg0) {
                handleMoving();

                // During a touch the camera follows the finger, so the idle check waits for
                // onTouchUp.
                if (!touching) {
                    scheduleIdleCheck();
                }
            }
        });

        fragment.setTouchListener(new TouchableWrapper.OnTouchListener() {
            @Override
            public void onDoubleTap() {
                // Zooms in one level with a 400 ms animation.
                CameraUpdate update = CameraUpdateFactory.zoomIn();
                if (TouchableMapStateListener.this.map != null) {
                TouchableMapStateListener.this.map.animateCamera(update, 400, null);
                }
            }

            @Override
            public void onTouchDown() {
                handleTouchDown();
                handleMoving();
            }

            @Override
            public void onTouchMove() {
                handleTouchMove();
            }

            @Override
            public void onTouchUp() {
                handleTouchUp();
                scheduleIdleCheck();
            }

            @Override
            public void onZoomIn(float ds) {
                GoogleMap map = TouchableMapStateListener.this.map;
                if (map != null) {
                    // Skipped when zoom already equals the max level; that limit is checked once,
                    // before the loop. Each loop step raises zoom by 0.002, and i < ds rounds the
                    // step count up: ds 10 gives ten steps (0.02 levels), ds 2.5 gives three.
                    if (map.getCameraPosition().zoom != map.getMaxZoomLevel()) {
                        for (int i = 0; i < ds; i++) {
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                    map.getCameraPosition().target, map.getCameraPosition().zoom + 0.002f));
                        }
                    }
                }
            }

            @Override
            public void onZoomOut(float ds) {
                GoogleMap map = TouchableMapStateListener.this.map;
                // Same stepping as onZoomIn, lowering zoom by 0.002 per step unless zoom already
                // equals the min level.
                if (map.getCameraPosition().zoom != map.getMinZoomLevel()) {
                    for (int i = 0; i < ds; i++) {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                map.getCameraPosition().target, map.getCameraPosition().zoom - 0.002f));
                    }
                }
            }
        });
    }

    private synchronized void handleTouchMove() {
        onTouchMove();
    }

    private synchronized void handleTouchUp() {
        // The touching flag makes repeated up events produce a single onTouchUp.
        if (touching) {
            touching = false;
            onTouchUp();
        }
    }

    public abstract void onTouchMove();

    public abstract void onTouchUp();

    private void scheduleIdleCheck() {
        // Records the position the timer will compare against.
        captureCameraPosition();

        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer.purge();
        }

        // 500 ms after the last scheduling, the check moves to the UI thread, where the map is
        // read, and reports idle only if the camera has not moved since capture.
        idleTimer = new Timer();
        idleTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final CameraPosition currentPosition = map.getCameraPosition();
                        if (currentPosition.equals(lastPosition)) {
                            handleIdle();
                        }
                    }
                });
            }
        }, 500);
    }

    private void captureCameraPosition() {
        // Posts the read to the UI thread; Activity.runOnUiThread runs it at once when already on
        // that thread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                lastPosition = map.getCameraPosition();
            }
        });
    }

    private void handleTouchDown() {
        if (!touching) {
            // Cancels a pending idle check so a timer started before this touch cannot report idle
            // mid-touch.
            if (idleTimer != null) {
                idleTimer.cancel();
                idleTimer.purge();
            }
            touching = true;
            onTouchDown();
        }
    }

    public abstract void onTouchDown();

    public abstract void onIdle();

    public abstract void onMoving();

    public void handleIdle() {
        // Fires onIdle only on the change from moving to idle.
        if (!idle) {
            idle = true;
            onIdle();
        }
    }

    public void handleMoving() {
        // Acts only when idle: it cancels any pending check, clears lastPosition and fires
        // onMoving. Further calls while moving do nothing.
        if (idle) {
            if (idleTimer != null) {
                idleTimer.cancel();
                idleTimer.purge();
            }

            idle = false;
            lastPosition = null;

            onMoving();
        }
    }
}
