/*
 * Callbacks for order creation: when it starts and with the API response.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

import lt.velsanix.android.api.ApiResponse;

public interface ICreateOrderTaskClient {
    void onOrderCreateStarted();
    void onOrderCreated(ApiResponse response);
}
