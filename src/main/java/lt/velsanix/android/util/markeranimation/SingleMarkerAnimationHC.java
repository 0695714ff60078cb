/*
 * Moves one map marker from its current position to a target over a set time with a ValueAnimator
 * running from 0 to 1. An update listener turns each animated fraction into a position through the
 * LatLngInterpolator, sets it on the marker and reports it to the client. animateMarker cancels
 * any running animator and starts a new one. setIsAnimationPaused makes the next update store the
 * time left and cancel, and on resume startAnimation builds a fresh animator from the marker's
 * current position for that leftover time. The end and cancel listeners clear finalPosition and
 * remainingDuration only while not paused, which is what lets a paused animation resume.
 */
package lt.velsanix.android.util.markeranimation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.ref.WeakReference;

import lt.velsanix.android.BuildConfig;

/**
 * Marker animation driven by a ValueAnimator
 */
@TargetApi (Build.VERSION_CODES.HONEYCOMB_MR1)
public class SingleMarkerAnimationHC extends SingleMarkerAnimation {
    // Held weakly; an update that finds the marker cleared cancels the animator.
    private final WeakReference<Marker> markerRef;
    private final LatLngInterpolator interpolator;
    private LatLng finalPosition = null;
    private long animationDuration = 350l;
    private boolean isPaused = false;
    // The last animator started; setIsAnimationPaused checks whether it is still running before it
    // starts another.
    private ValueAnimator animator = null;
    private WeakReference<SingleMarkerAnimationClient> clientRef;
    private long remainingDuration = 0l;
    private int markerId = -1;

    /**
     * Constructor
     * @param markerId Marker id
     * @param marker Marker
     * @param interpolator LatLng interpolator
     * @param client Client
     */
    public SingleMarkerAnimationHC(int markerId, Marker marker, LatLngInterpolator interpolator, SingleMarkerAnimationClient client) {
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
    public SingleMarkerAnimationHC(Marker marker, LatLngInterpolator interpolator, SingleMarkerAnimationClient client) {
        log("SingleMarkerAnimation()");
        this.markerRef = new WeakReference<Marker>(marker);
        this.interpolator = interpolator;
        this.clientRef = new WeakReference<SingleMarkerAnimationClient>(client);
    }


    // The cancel call runs the animator's cancel and end listeners, which keep state if paused;
    // the fields are then cleared anyway and the pause flag reset, so the next start uses the full
    // duration unpaused.
    private void cancelCurrentAnimation() {
        log("cancelCurrentAnimationInternal()");
        if (animator != null) {
            animator.cancel();
        }
        this.remainingDuration = 0l;
        this.finalPosition = null;
        this.isPaused = false;
    }

    private void log(String logtext) {
        if (BuildConfig.debug) {
            if (logtext != null) {
                Log.e("SingleMarkerAnimationHC", logtext);
            }
        }
    }

    private void startAnimation() {
        log("animateMarkerToHC()");
        Marker marker = markerRef.get();
        final LatLng startPosition = marker != null ? marker.getPosition() : null;
        // Captured here for the paused branch, which measures elapsed time itself instead of
        // asking the animator.
        final long startTime = SystemClock.uptimeMillis();
        // With no marker position or no target, state is cleared and nothing starts, so a later
        // resume does not try again.
        if (startPosition == null || finalPosition == null) {
            this.remainingDuration = 0l;
            this.finalPosition = null;
        } else {
            animator = new ValueAnimator();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Marker marker = markerRef.get();
                    if (marker == null) {
                        animator.cancel();
                    } else if (isPaused) {
                        // remember how much time is left so a resumed animation can continue
                        final long elapsed = SystemClock.uptimeMillis() - startTime;
                        remainingDuration = animation.getDuration() - elapsed;
                        // Cancelling while isPaused is true leaves finalPosition and
                        // remainingDuration intact, because both listeners below check the flag.
                        animator.cancel();
                    } else {
                        // The animated fraction already has the animator's time interpolator
                        // applied, so no separate easing step is needed.
                        float fraction = animation.getAnimatedFraction();
                        LatLng position = null;
                        try {
                            position = SingleMarkerAnimationHC.this.interpolator.interpolate(fraction, startPosition, finalPosition);
                            // A null position skips only this frame; the animator keeps running.
                            if (position == null) {
                                return;
                            }
                        } catch (Exception e) {
                            if (BuildConfig.debug) {
                                e.printStackTrace();
                            }
                            // A failing interpolation cancels the animator, and since it is not
                            // paused, the cancel listener clears the target.
                            animator.cancel();
                            return;
                        }
                        marker.setPosition(position);
                        SingleMarkerAnimationClient client = clientRef.get();
                        if (client != null) {
                            client.onPositionChanged(markerId, position);
                        }
                    }
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Skipped while paused, so the stored leftover time and target survive until
                    // resume.
                    if (!isPaused) {
                        remainingDuration = 0l;
                        finalPosition = null;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (!isPaused) {
                        remainingDuration = 0l;
                        finalPosition = null;
                    }
                }
            });
            animator.setFloatValues(0, 1);
            // Leftover time from a pause takes precedence over the full duration set by
            // animateMarker.
            animator.setDuration(remainingDuration > 0l ? remainingDuration : animationDuration);
            animator.start();
        }
    }

    @Override
    public void animateMarker(LatLng finalPosition, Integer finalDirection, long durationMS) {
        log("animateMarker() finalPosition=" + (finalPosition != null ? finalPosition.toString() : "null") + "; animationDurationMS=" + durationMS);
        Marker marker = markerRef.get();
        if (marker != null && interpolator != null) {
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
            // The running check keeps a resume call from starting a second animator while one is
            // still active, for example when a pause was set and cleared before any update saw it.
            if (this.finalPosition != null && (animator == null || !animator.isRunning())) {
                startAnimation();
            }
        }
    }
}
