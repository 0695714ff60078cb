package lt.velsanix.android.util.markeranimation;

import com.google.android.gms.maps.model.LatLng;

public abstract class SingleMarkerAnimation {

    public interface SingleMarkerAnimationClient {
        /**
         * Callback when the marker animation has computed a new marker position
         *
         * @param id     marker id
         * @param latLng position
         */
        void onPositionChanged(int id, LatLng latLng);
    }

    /**
     * Updates vehicle marker location in a nice animation.
     *
     * @param finalPosition        new vehicle position
     * @param finalDirection       new vehicle direction
     * @param animationDurationMS  animation duration MS (just duration of marker animation). Not application animation or anything like this.
     */
    public abstract void animateMarker(LatLng finalPosition, Integer finalDirection, long animationDurationMS);

    /**
     * The client is held weakly, so the caller must keep its own reference for callbacks to keep
     * arriving.
     */
    public abstract void setClient(SingleMarkerAnimationClient client);

    /**
     * Pausing keeps the pending target, and unpausing resumes it with the time that was left.
     */
    public abstract void setIsAnimationPaused(boolean paused);
}
