/*
 * Sends a message through ApiWrapper.sendMessage off the main thread. The weakly held listener is
 * told when sending starts, and afterwards gets the API response unless the task was cancelled or
 * the listener has been released.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import lt.velsanix.android.api.ApiResponse;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.model.EUser;

public class SendMsgTask extends AsyncTask<Void, Void, ApiResponse> {
    private final WeakReference<ISendMsgTask> taskRef;
    private final String message;
    private final EUser user;
    private final String text;

    public SendMsgTask(ISendMsgTask task,
                       String message,
                       EUser user,
                       String text) {
        taskRef = new WeakReference<>(task);
        this.message = message;
        this.user = user;
        this.text = text;
    }

    @Override
    protected ApiResponse doInBackground(Void... params) {
        // The response is returned as is, including null, and is delivered to onMessageSent.
        return ApiWrapper.sendMessage(user, message, text);
}

    @Override
    protected void onPostExecute(ApiResponse response) {
        if (!isCancelled()) {
            final ISendMsgTask task = taskRef.get();
            if (task != null)
                task.onMessageSent(response);
        }
    }

    @Override
    protected void onPreExecute() {
        final ISendMsgTask task = taskRef.get();
        // Runs on the main thread before the background send begins.
        if (task != null)
            task.onMessageStarted();
}
}
