/*
 * Writes changed order fields to the app database off the main thread, using an order id and
 * ContentValues read from the Bundle given to the constructor.
 */
package lt.velsanix.android.ui.tasks;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;

import lt.velsanix.android.VelsaNix;

public class UpdateOrderTask extends AsyncTask<Void, Void, Void> {
    private final Bundle extras;

    public UpdateOrderTask(Bundle extras) {
        this.extras = extras;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            String watchedOrderId = extras.getString("ACTIVITY_REQUEST_ORDER_UPDATER_SERVICE_ID", null);
            ContentValues orderValues = extras.getParcelable("ACTIVITY_REQUEST_ORDER_UPDATER_SERVICE_VALUES");
            // Nothing is written unless both extras are present; any exception, including one from
            // a null bundle, is swallowed, so the task always finishes with null.
            if (watchedOrderId != null && orderValues != null) {
                VelsaNix.getInstance().getDatabase().updateOrder(watchedOrderId, orderValues);
            }
        } catch (Exception e) {
            // Ignore if we can't update
        }
        return null;
    }
}
