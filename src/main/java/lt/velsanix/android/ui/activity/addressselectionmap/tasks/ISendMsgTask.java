/*
 * Callbacks for sending a message: start and API response.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

import lt.velsanix.android.api.ApiResponse;

public interface ISendMsgTask {
    void onMessageStarted();

    void onMessageSent(ApiResponse apiResponse);
}
