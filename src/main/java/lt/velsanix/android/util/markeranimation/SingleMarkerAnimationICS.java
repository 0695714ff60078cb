/*
 * Moves a map marker toward a target position with an ObjectAnimator on its position property,
 * sets its rotation on each frame, and reports each position to a weakly held client.
 * animateMarker resets any running animation, stores the target and duration, then starts a new
 * one. Pausing is noticed on the next frame, which saves the time left and cancels. Resuming
 * restarts toward the stored target for that time. The fields are state shared between the public
 * methods and the animator callbacks.
 */
package lt.velsanix.android.util.markeranimation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.SystemClock;
import android.util.Property;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.ref.WeakReference;

import lt.velsanix.android.BuildConfig;

@TargetApi(14)
public class SingleMarkerAnimationICS extends SingleMarkerAnimation {

    private LatLng endPosition = null;
    private Integer startDirection = null;
    private Integer endDirection = null;
    /**
     * Default duration in milliseconds; each animateMarker call replaces it.
     */
    private long duration = (long) 350;
    private boolean isPaused = false;

    private final WeakReference<Marker> markerRef;
    private final LatLngInterpolator interpolator;
    private final LinearInterpolator linearInterpolator;
    private WeakReference<SingleMarkerAnimationClient> clientRef;
    private ObjectAnimator animator = null;
    /**
     * Time left when an animation was paused; zero or less means the next start uses the full
     * duration.
     */
    private long remainingDuration = 0;
    /**
     * Passed to the client callback; stays -1 when the constructor without an id is used.
     */
    private int clientId = -1;

    public SingleMarkerAnimationICS(int paramClientId, Marker marker, LatLngInterpolator latLngInterpolator, SingleMarkerAnimationClient paramSingleMarkerAnimationClient) {
        trace("SingleMarkerAnimation()");
        this.clientId = paramClientId;
        this.markerRef = new WeakReference<>(marker);
        this.interpolator = latLngInterpolator;
        this.linearInterpolator = new LinearInterpolator();
        this.clientRef = new WeakReference<>(paramSingleMarkerAnimationClient);
    }

    public SingleMarkerAnimationICS(Marker marker, LatLngInterpolator latLngInterpolator, SingleMarkerAnimationClient paramSingleMarkerAnimationClient) {
        trace("SingleMarkerAnimation()");
        this.markerRef = new WeakReference<>(marker);
        this.interpolator = latLngInterpolator;
        this.linearInterpolator = new LinearInterpolator();
        this.clientRef = new WeakReference<>(paramSingleMarkerAnimationClient);
    }

    /**
     * Does marker object animation to new position/direction
     */
    private void animateMarkerToPosition() {
        trace("animateMarkerToICS()");
        // Start time for this run, used on pause to work out how much of this run's duration is
        // left.
        final long animateMarkerSTART = SystemClock.uptimeMillis();
        final Marker marker = markerRef.get();

        // With the marker collected, any previous animator is stopped and nothing new starts.
        if (marker == null) {
            if (animator != null) {
                animator.cancel();
            }

            return;
        }

        TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {

            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                return interpolator.interpolate(fraction, startValue, endValue);
            }
        };

        // Property.of finds the getPosition and setPosition accessors on Marker, so the animator
        // moves the marker through them.
        final Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");

        // Given only an end value, the animator takes its start value from the marker's current
        // position; with no target, no animation runs.
        if (endPosition != null) {
            animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, endPosition);
        } else {
            animator = null;
        }

        // Rotation is blended from this captured value: from 90 to 180 at fraction 0.5 the marker
        // is set to 135.
        startDirection = (int) marker.getRotation();

        if (animator != null) {
            // After a pause that left 250 ms, the resumed run lasts 250 ms instead of the full
            // duration.
            animator.setDuration(remainingDuration <= 0 ? duration : remainingDuration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Marker markerL = markerRef.get();

                    if (markerL != null) {
                        if (!isPaused) {
                            int currentRotation = 0;

                            // With no direction, or -1, the rotation is set to 0.
                            if (endDirection != null && endDirection != -1) {
                                currentRotation = (int) (startDirection + (endDirection - startDirection) * animation.getAnimatedFraction());
                            }

                            LatLng currentPosition = null;

                            try {
                                currentPosition = markerL.getPosition();
                                markerL.setRotation(currentRotation);
                            } catch (Exception e) {
                                // Any failure while touching the marker stops the animation; the
                                // stack trace is printed only when the debug flag is set.
                                if (BuildConfig.debug) {
                                    e.printStackTrace();
                                }

                                animator.cancel();
                                return;
                            }

                            if (currentPosition != null) {
                                SingleMarkerAnimationClient client = clientRef.get();

                                if (client != null) {
                                    client.onPositionChanged(clientId, currentPosition);
                                }
                            }
                        } else {
                            // flag animation has been paused
                            long elapsed = SystemClock.uptimeMillis() - animateMarkerSTART;
                            // With a 350 ms duration and 100 ms elapsed, 250 ms is kept. The
                            // cancel below leaves the target in place because isPaused is still
                            // true.
                            remainingDuration = animation.getDuration() - elapsed;
                            animator.cancel();
                        }
                    } else {
                        // our marker is probably destroyed
                        animator.cancel();
                    }
                }
            });

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Target and remaining time are cleared only when not paused, so a paused
                    // animation can resume toward the same position.
                    if (!isPaused) {
                        remainingDuration = 0;
                        endPosition = null;
                        endDirection = null;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (!isPaused) {
                        remainingDuration = 0;
                        endPosition = null;
                        endDirection = null;
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            animator.start();
        }
    }

    /**
     * Stops vehicle marker object animation
     */
    private void cancelCurrentAnimation() {
        trace("cancelCurrentAnimationInternal()");

        // Cancelling runs the old animator's listeners before the fields below are reset.
        if (animator != null) {
            animator.cancel();
        }

        remainingDuration = 0;
        endPosition = null;
        endDirection = null;
        // Clearing the pause flag means that a new animateMarker call also ends any pause.
        isPaused = false;
    }

    // Trace output is disabled; only the debug flag is read.
    private void trace(String message) {
        BuildConfig.debug.booleanValue();
    }


    @Override
    public void animateMarker(LatLng finalPosition, Integer finalDirection, long animationDurationMS) {
        trace("animateMarker() finalPosition=" + (finalPosition != null ? finalPosition.toString() : "null") + "; finalDirection=" + (finalDirection != null ? finalDirection.toString() : "null") + "; animationDurationMS=" + animationDurationMS);
        Marker marker = markerRef.get();

        // The call is ignored when the marker has been collected or an interpolator is missing.
        if (marker != null && interpolator != null && linearInterpolator != null) {
            // The reset comes before the new target is stored, so the old animator's cancel
            // callbacks can clear only the previous target.
            cancelCurrentAnimation();
            endPosition = finalPosition;
            endDirection = finalDirection;
            duration = animationDurationMS;
            animateMarkerToPosition();
        }
    }

    @Override
    public void setClient(SingleMarkerAnimationClient client) {
        trace("setClient() client=" + (client == null ? "null" : "not null"));
        // Held weakly: the caller must keep the client referenced elsewhere, or callbacks stop
        // once it is collected.
        clientRef = new WeakReference<>(client);
    }

    @Override
    public void setIsAnimationPaused(boolean paused) {
        trace("setIsAnimationPaused() value=" + paused);
        // Setting the flag stops nothing at once; the running animator's next frame sees it and
        // cancels itself.
        isPaused = paused;

        if (!isPaused) {
            // A resume restarts only when a target is still stored and no animator is running. It
            // then uses the saved remaining time.
            if (endPosition != null && (animator == null || !animator.isRunning())) {
                animateMarkerToPosition();
            }
        }
    }

}
