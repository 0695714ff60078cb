/*
 * Moves one map marker from its current position to a target over a set time by posting a Runnable
 * to a Handler about every 16 ms. Each frame eases the elapsed fraction and asks the
 * LatLngInterpolator for the position in between. animateMarker resets any running loop and starts
 * a fresh runnable. setIsAnimationPaused stops frames from moving the marker, and on resume it
 * starts a new runnable from where the marker stands, using the time left. The runnable shares
 * finalPosition, remainingDuration and isPaused with these methods: a non-null finalPosition marks
 * an animation as unfinished, and remainingDuration carries the leftover time across a pause.
 */
package lt.velsanix.android.util.markeranimation;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.ref.WeakReference;

import lt.velsanix.android.BuildConfig;

/**
 * Marker animation driven by a Handler posting frames, without the Android animation API
 */
public class SingleMarkerAnimationGB extends SingleMarkerAnimation {
    /**
     * Held weakly; once the marker is gone, animateMarker does nothing and a running frame loop
     * stops on its next frame.
     */
    private final WeakReference<Marker> markerRef;
    private final LatLngInterpolator interpolator;
    private LatLng finalPosition = null;
    private long animationDuration = 350l;
    private boolean isPaused = false;
    private final Handler handler = new Handler();
    private AnimateMarkerToGBRunnable animateRunnable = null;
    private WeakReference<SingleMarkerAnimationClient> clientRef;
    /**
     * Time left when a frame saw the pause flag; zero means the next runnable uses the full
     * animationDuration.
     */
    private long remainingDuration = 0l;
    /**
     * Stays -1 when the constructor without an id is used, and is passed to the client with every
     * position change.
     */
    private int markerId = -1;

    /**
     * Constructor
     * @param markerId Marker id
     * @param marker Marker
     * @param interpolator LatLng interpolator
     * @param client Client
     */
    public SingleMarkerAnimationGB(int markerId, Marker marker, LatLngInterpolator interpolator, SingleMarkerAnimationClient client) {
        log("SingleMarkerAnimation()");
        this.markerId = markerId;
        this.markerRef = new WeakReference<Marker>(marker);
        this.interpolator = interpolator;
        this.clientRef = new WeakReference<SingleMarkerAnimationClient>(client);
    }

    /**
     * Constructor
     * @param marker Marker
     * @param interpolator LatLng interpolator
     * @param client Client
     */
    public SingleMarkerAnimationGB(Marker marker, LatLngInterpolator interpolator, SingleMarkerAnimationClient client) {
        log("SingleMarkerAnimation()");
        this.markerRef = new WeakReference<Marker>(marker);
        this.interpolator = interpolator;
        this.clientRef = new WeakReference<SingleMarkerAnimationClient>(client);
    }


    /**
     * Removes pending frames and clears the target, leftover time and pause flag, so the next
     * start uses the full duration and an animateMarker call made during a pause runs unpaused.
     */
    private void cancelCurrentAnimation() {
        log("cancelCurrentAnimationInternal()");
        if (animateRunnable != null) {
            handler.removeCallbacks(animateRunnable);
        }
        remainingDuration = 0l;
        this.finalPosition = null;
        this.isPaused = false;
    }

    private void log(String logtext) {
        if (BuildConfig.debug) {
            if (logtext != null) {
                Log.e("SingleMarkerAnimation", logtext);
            }
        }
    }

    /**
     * The runnable reads the marker's position, the clock and the duration when it is created, so
     * remainingDuration and finalPosition must already be set before this is called.
     */
    private void startAnimation() {
        log("animateMarkerToGB()");
        animateRunnable = new AnimateMarkerToGBRunnable();
        handler.post(animateRunnable);
    }


    @Override
    public void animateMarker(LatLng finalPosition, Integer finalDirection, long durationMS) {
        log("animateMarker() finalPosition=" + (finalPosition != null ? finalPosition.toString() : "null") + "; animationDurationMS=" + durationMS);
        Marker marker = markerRef.get();
        if (marker != null && interpolator != null) {
            // Cancelling first also zeroes remainingDuration, so the new animation is not
            // shortened by time left over from an earlier pause.
            cancelCurrentAnimation();
            this.finalPosition = finalPosition;
            this.animationDuration = durationMS;
            startAnimation();
        }
    }


    @Override
    public void setClient(SingleMarkerAnimationClient client) {
        log("setClient() client=" + (client == null ? "null" : "not null"));
        this.clientRef = new WeakReference<SingleMarkerAnimationClient>(client);
    }

    @Override
    public void setIsAnimationPaused(boolean paused) {
        log("setIsAnimationPaused() value=" + paused);
        this.isPaused = paused;
        if (!this.isPaused) {
            if (this.finalPosition != null) {
                // Resuming drops any queued frame before starting a new runnable, so two frame
                // loops never post at once; the new loop starts from the marker's current
                // position.
                if (animateRunnable != null) {
                    handler.removeCallbacks(animateRunnable);
                }
                startAnimation();
            }
        }
    }

    private class AnimateMarkerToGBRunnable implements Runnable {
        private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        private final LatLng startPosition = markerRef.get() != null ? markerRef.get().getPosition() : null;
        private final long startTime = SystemClock.uptimeMillis();
        /**
         * Example: a 350 ms animation whose pause is seen at 140 ms elapsed leaves
         * remainingDuration at 210, so the resumed runnable covers the rest of the path in 210 ms.
         */
        private final float duration = remainingDuration > 0l ? (float) remainingDuration : (float) animationDuration;
        private long elapsed;
        private float fraction;
        private float interpolatedFraction;

        @Override
        public void run() {
            Marker marker = markerRef.get();
            // Without a marker, a start or a target there is nothing to move; clearing
            // finalPosition keeps a later resume from restarting.
            if (marker == null || startPosition == null || finalPosition == null) {
                remainingDuration = 0l;
                finalPosition = null;
                handler.removeCallbacks(this);
                return;
            } else {
                elapsed = SystemClock.uptimeMillis() - startTime;
                // Uses the elapsed clock time rather than a frame count, so late frames jump ahead
                // instead of stretching the animation.
                fraction = elapsed / duration;
                interpolatedFraction = interpolator.getInterpolation(fraction);
                LatLng position = null;
                try {
                    position = SingleMarkerAnimationGB.this.interpolator.interpolate(interpolatedFraction, startPosition, finalPosition);
                } catch (Exception e) {
                    if (BuildConfig.debug) {
                        e.printStackTrace();
                    }
                    remainingDuration = 0l;
                    finalPosition = null;
                    handler.removeCallbacks(this);
                    return;
                }
                // While paused the computed position is not applied, so the marker stays where the
                // last frame put it.
                if (!isPaused) {
                    if (position != null) {
                        marker.setPosition(position);
                        SingleMarkerAnimationClient client = clientRef.get();
                        if (client != null) {
                            client.onPositionChanged(markerId, position);
                        }
                    }
                }
                // This check comes after the update, so the frame that reaches a fraction of 1 or
                // more still places the marker before the loop ends.
                if (fraction < 1.0f) {
                    if (!isPaused) {
                        handler.postDelayed(this, 16l);
                    } else {
                        // remember how much time is left so a resumed animation can continue
                        remainingDuration = (long) duration - elapsed;
                        handler.removeCallbacks(this);
                    }
                } else {
                    remainingDuration = 0l;
                    finalPosition = null;
                }
            }
        }

    }

}
