/*
 * Supplies the location and address cursors for a refresh, then receives the district id, location
 * and skip flag.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

import android.database.Cursor;
import android.location.Location;

public interface IRefreshLocationTaskClient {
    Location getLocation();

    Cursor getAddressCursor();

    Cursor findAddressCursor(String query);

    void onLocationRefreshed(Integer districtId, Location location, boolean locationSkipped);
}
