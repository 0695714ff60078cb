/*
 * Callbacks for cancelling an order: one when the request starts, one with the API response.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

import lt.velsanix.android.api.ApiResponse;

public interface ICancelOrderTaskClient {

    void onCancelStarted();

    void onCancelResponse(ApiResponse response);
}
