package lt.velsanix.android.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.Utils;
import lt.velsanix.android.api.ApiResponse;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.util.FontsUtils;

/**
 * Dialog shown while PIN validation is being checked in background
 */
@SuppressWarnings("unused")
public class NotGettingPinDialog extends DialogFragment implements View.OnClickListener {

    // Dialog's root view
    private View mRootView;

    private TextView tvInfo;
    private TextView tvCancel;

    /**
     * Interface for clients of this class
     */
    public interface NotGettingPinDialogClient {

        /**
         * Delivered with the response body, surrounding quotes removed. No retry is scheduled
         * after this call.
         */
        void onPinReceived(String pin);

        /**
         * Sent from both the cancel view and a dialog cancel. The dialog does not dismiss itself.
         */
        void onCancelRequested();

    }

    // Client of this dialog (argument)
    private NotGettingPinDialogClient client;
    // Currently running AsyncTask that checks validation state
    private CheckValidationTask checkTask = null;
    // Log-in phone number (argument)
    private String phoneNumber;
    // Handler for giving running code to UI thread with delay
    private final Handler handler = new Handler();
    // Runnable for retrying the validation check
    private CheckValidationTaskRunnable checkRetryRunnable = new CheckValidationTaskRunnable();
    // Temporary PIN that is sent with the check request
    private String temporaryPin;

    /**
     * Debug log hook; messages are not written in this build
     *
     * @param message Message for log
     */
    private void log(String message) {
        BuildConfig.debug.booleanValue();
    }

    /**
     * Sets fonts for all views
     */
    private void setFonts() {

        // Log
        log("setFonts()");

        if (mRootView != null) {

            tvInfo.setTypeface(FontsUtils.getInstance(this.getContext()).getRegularTypeface());
            tvCancel.setTypeface(FontsUtils.getInstance(this.getContext()).getRegularTypeface());

        }

    }

    /**
     * Initializes UI components
     */
    private void initializeViews() {

        // Log
        log("initializeViews()");

        if (mRootView != null) {

            ProgressBar pbMain = (ProgressBar) mRootView.findViewById(R.id.pb_d_ngp);
            if (pbMain != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    try {
                        Drawable drawable = pbMain.getIndeterminateDrawable();
                        // SRC_IN recolors the spinner to yellow_main while keeping its shape.
                        drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.yellow_main), PorterDuff.Mode.SRC_IN);
                    } catch (Exception ignored) {
                    }
                }
            }

            tvInfo = (TextView) mRootView.findViewById(R.id.tv_d_ngp_info);
            tvCancel = (TextView) mRootView.findViewById(R.id.tv_d_ngp_cancel);
            tvCancel.setOnClickListener(this);

        }

    }

    /**
     * Async task to check whether validation has completed
     */
    private class CheckValidationTask extends AsyncTask<Void, Void, ApiResponse> {

        @Override
        protected ApiResponse doInBackground(Void... voids) {

            // Log
            log("CheckValidationTask doInBackground()");

            try {
                // Each check waits 750 ms before the request. With the 3000 ms retry delay, polls
                // run about 3.75 s apart plus request time.
                Thread.sleep(750);
            } catch (Exception ignored) {
            }

            // Blocking network call on a pool thread. It uses the temporaryPin set in setData.
            return ApiWrapper.checkLogin(phoneNumber, temporaryPin, null, null);
        }

        @Override
        protected void onPostExecute(ApiResponse response) {

            // Results of a cancelled task are dropped and schedule no retry.
            if (!this.isCancelled()) {

                boolean done = false;

                if ((response != null) && (response.getStatusCode() == 200)) {
                    String body = response.getBody();
                    if ((body != null) && (body.length() > 0)) {
                        // Remove starting and ending double quote char if present
                        try {
                            // Strips one quote at each end, so "\"abc\"" becomes abc. A body made
                            // of just one quote becomes empty and is retried.
                            if (body.startsWith("\"")) {
                                body = body.substring(1);
                            }
                            if ((body.length() > 0) && (body.endsWith("\""))) {
                                body = body.substring(0, (body.length() - 1));
                            }
                        } catch (Exception ignored) {
                        }
                        if (body.length() > 0) {
                            // Without a client the result is dropped and polling continues.
                            if (client != null) {
                                client.onPinReceived(body);
                                done = true;
                            }
                        }
                    }
                }

                if (!done) {
                    // A non-200 response, an empty body or a missing client all lead to a retry
                    // after 3000 ms.
                    handler.postDelayed(checkRetryRunnable, 3000);
                }

            } else {
                log("CheckValidationTask cancelled");
            }

        }

    }

    /**
     * Runnable for retrying the validation check
     */
    private class CheckValidationTaskRunnable implements Runnable {

        @Override
        public void run() {

            // Log
            log("CheckValidationTaskRunnable run()");

            // Cancels any previous task so that at most one check runs at a time.
            if (checkTask != null) {
                checkTask.cancel(true);
            }
            checkTask = null;
            // No new task starts once the fragment is detached, which ends the polling loop.
            if (!isDetached()) {
                checkTask = new CheckValidationTask();
                checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                log("CheckValidationTaskRunnable stopping, view detached");
            }


        }
    }

    /**
     * Stop all the async tasks and remove all callbacks running
     */
    public void stopChecking() {

        // Log
        log("onViewPaused()");

        if (checkTask != null) {
            checkTask.cancel(true);
        }
        checkTask = null;
        // Removing the pending retry as well keeps a queued runnable from restarting the loop.
        handler.removeCallbacks(checkRetryRunnable);
    }

    /**
     * Starts the validation check if it is not running
     */
    public void startChecking() {

        // Log
        log("onViewResumed()");

        // checkTask is not cleared when a run finishes, so this starts a task only after
        // stopChecking or before the first run.
        if (checkTask == null) {
            checkTask = new CheckValidationTask();
            checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Sets client to null
     */
    public void clearClient() {
        client = null;
    }

    /**
     * Sets {@link #phoneNumber} and {@link #temporaryPin}
     *
     * @param newPhoneNumber Phone number to send with the check request and create PIN from
     */
    public void setData(String newPhoneNumber) {

        // Log
        log("setData() phoneNumber=" + newPhoneNumber);

        phoneNumber = newPhoneNumber;

        if (phoneNumber != null) {
            String pinUn = Utils.hmacSha256(phoneNumber);
            // temporaryPin is set to the first 10 characters only when the HMAC string is longer
            // than 10; otherwise it keeps its previous value. Must be called before the view is
            // created, because the first check starts there.
            if (pinUn.length() > 10) {
                temporaryPin = pinUn.substring(0, 10);
                // Log
                log("setData() mTemporaryPin=" + temporaryPin);
            }
        }

    }

    /**
     * Sets new client value
     *
     * @param newClient Client to set
     */
    public void setClient(NotGettingPinDialogClient newClient) {
        client = newClient;
    }

    /**
     * Invoked on cancel
     *
     * @param dialog Dialog that was canceled
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or outside tap reports the same cancel request as the cancel view.
        if (client != null) {
            client.onCancelRequested();
        }
    }

    /**
     * Invoked on click
     *
     * @param view Item that was clicked
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.tv_d_ngp_cancel) {
            if (client != null) {
                client.onCancelRequested();
            }
        }

    }

    /**
     * Called to have the fragment instantiate its user interface view
     *
     * @param inflater           LayoutInflater that can be used to inflate the views in the fragment's UI
     * @param container          Parent view that the fragment's UI should be attached to
     * @param savedInstanceState Data this fragment was recently saved down to last time
     * @return Root view of the layout for this dialog
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Log
        log("onCreateView()");

        // Requested before inflation. getDialog() is used unchecked, so the fragment must be shown
        // as a dialog.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mRootView = inflater.inflate(R.layout.dialog_not_getting_pin, container);

        return mRootView;
    }

    /**
     * Called when the view previously created by {@link #onCreateView} has been detached from the fragment
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Stops polling along with the view, so no retry or client callback runs after it is gone.
        if (checkTask != null) {
            checkTask.cancel(true);
        }
        checkTask = null;
        handler.removeCallbacks(checkRetryRunnable);
    }

    /**
     * Full-screen sizing of the dialog
     */
    @Override
    public void onStart() {

        // Log
        log("onStart()");

        super.onStart();

        // Fullscreen setup
        Dialog dialog = getDialog();
        if (dialog != null) {

            Window window = dialog.getWindow();

            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            try {
                WindowManager.LayoutParams windowParams = window.getAttributes();
                windowParams.dimAmount = 0.0f;
                // The dim flag with a zero amount leaves the screen behind undarkened.
                windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(windowParams);
            } catch (Exception ignored) {
            }

        }

    }

    /**
     * Called immediately after onCreateView has returned, but before any saved state has been restored in to the view
     *
     * @param view               View returned by onCreateView
     * @param savedInstanceState Data this fragment was recently saved down to last time
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Log
        log("onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        // Initializations
        initializeViews();
        setFonts();
        // Each new view restarts polling, replacing any task left from an earlier view.
        if (checkTask != null) {
            checkTask.cancel(true);
        }
        checkTask = new CheckValidationTask();
        checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
