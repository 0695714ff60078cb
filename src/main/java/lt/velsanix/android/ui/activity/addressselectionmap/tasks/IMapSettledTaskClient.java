/*
 * Receives MapSettledTask's result: whether the center moved, and the current center.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

import android.location.Location;

public interface IMapSettledTaskClient {
    void onMapSettled(boolean moved, Location location);
}
