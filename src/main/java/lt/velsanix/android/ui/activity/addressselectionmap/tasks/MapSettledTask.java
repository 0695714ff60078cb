/*
 * Decides after a short delay whether the map center really moved. The background step sleeps,
 * then measures the distance from the previous center. onPostExecute hands the verdict and the
 * current center to the client.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

import android.location.Location;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import lt.velsanix.android.BuildConfig;

public class MapSettledTask extends AsyncTask<Void, Void, Boolean> {
    private final WeakReference<IMapSettledTaskClient> clientRef;
    private Location currentLocation;
    private final Location previousLocation;

    public MapSettledTask(IMapSettledTaskClient client, Location previousLocation, Location currentLocation) {
        clientRef = new WeakReference<>(client);
        this.previousLocation = previousLocation;
        this.currentLocation = currentLocation;
    }

    private void log(String text) {
        // Logging is a no-op; only the debug flag is read
        BuildConfig.debug.booleanValue();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Waits 300 ms before judging; an interruption only ends the wait early.
            Thread.sleep(300);
        } catch (Exception ex) {

        }
        Location location = currentLocation;
        if (location == null) {
            log("onMapSettled() could not determine projection");
            return false;
        }
        // distanceTo gives meters and is null only when there is no previous center, which counts
        // as moved; the check below tests previousLocation first, so the Float is never unboxed
        // while null. For example 4.2 m means not moved, 15 m means moved, and exactly 10 m means
        // not moved.
        Float distance = previousLocation != null ? previousLocation.distanceTo(location) : null;
        log("onMapSettled() distance=" + (distance != null ? distance : "null"));
        // Compare centers with previous location. If user just simply rotated the map, then centers
        // should be very close.
        final boolean moved;
        // distance is not necessarily exactly 0 when user rotated the map
        if (previousLocation != null && !(distance > 10)) {
            log("onMapSettled() was not moved, skipping");
            moved = false;
        } else {
            moved = true;
        }
        return moved;
    }

    @Override
    protected void onPostExecute(Boolean moved) {
        if (isCancelled())
            return;
        IMapSettledTaskClient client = clientRef.get();
        // No callback when the client is gone or there is no current center, even though the
        // background step returned false in that case.
        if (client == null || moved == null || currentLocation== null) {
            return;
        }
        client.onMapSettled(moved, currentLocation);
    }
}
