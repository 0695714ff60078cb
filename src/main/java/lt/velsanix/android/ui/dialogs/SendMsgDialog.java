/*
 * A full-screen dialog in which the user types a message for a target, given by setData as a
 * targetId and an EUser, and sends it with a background SendMsgTask. Confirm trims the input and,
 * if it is longer than one character, starts a task on the thread pool. The task calls back
 * onMessageStarted, which locks the dialog into a loading state, and then onMessageSent. That
 * callback unlocks the dialog and, on HTTP status 200, notifies the client and dismisses;
 * otherwise it shows a toast and leaves the dialog open. An EActivity host is asked to show a
 * dialog background when the view is created and to hide it when the view is destroyed or the
 * fragment detaches. An OrderView host is asked to refresh its content when the keyboard is hidden
 * or the view is destroyed. Destroying the view cancels a running task and drops the client.
 */
package lt.velsanix.android.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.api.ApiResponse;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.EUser;
import lt.velsanix.android.ui.activity.OrderView;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.ISendMsgTask;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.SendMsgTask;
import lt.velsanix.android.util.FontsUtils;
import lt.velsanix.android.util.Utils;

/**
 * Dialog - send message.
 */
public class SendMsgDialog extends DialogFragment implements View.OnClickListener, ISendMsgTask {

    /**
     * Set through setData before the user confirms, and passed unchanged to each new SendMsgTask.
     */
    private String targetId = null;
    private EUser user = null;

    /**
     * Holds the last trimmed text that was sent, or null after a rejected attempt. While this
     * fragment instance lives, restoreMessageText puts the text back when the view is recreated.
     */
    private String messageText = null;

    /**
     * Notified only on a successful send. It is cleared on view destruction and on detach.
     */
    private SendMsgDialogClient client = null;

    private View rootView;
    private RelativeLayout rootLayout;

    private TextView titleTextView;
    private EditText messageInput;
    private TextView confirmButton;
    private TextView cancelButton;
    private ProgressBar progressBar;
    /**
     * Only one task is referenced at a time; a new confirm cancels the previous task before
     * starting another.
     */
    private SendMsgTask sendTask = null;

    public interface SendMsgDialogClient {

        void onMessageSent();

        void onMessageFailed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before DialogFragment builds the dialog, so that
        // the DialogWithInput theme and the no-title style take effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogWithInput);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (BuildConfig.debug) {
            log("onCreateView()");
        }
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        rootView = inflater.inflate(R.layout.dialog_send_msg, container);
        // Views are bound here rather than in onViewCreated, so every step in onViewCreated can
        // already use them.
        initializeViews();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (BuildConfig.debug) {
            log("onDestroyView()");
        }
        super.onDestroyView();
        // The host is refreshed and its dialog background hidden before the client is dropped and
        // the task released.
        notifyOrderView();
        notifyActivityDetached();
        client = null;
        // Only a task still in the RUNNING state is cancelled, with interruption; a finished or
        // pending task is simply released.
        if (sendTask != null && sendTask.getStatus() == AsyncTask.Status.RUNNING) {
            sendTask.cancel(true);
        }
        sendTask = null;
    }

    @Override
    public void onDetach() {
        if (BuildConfig.debug) {
            log("onDetach()");
        }
        super.onDetach();
        // onDetach follows onDestroyView in the fragment lifecycle, so hideDialogBackground may
        // run twice, once from each.
        notifyActivityDetached();
        client = null;
    }

    @Override
    public void onStart() {
        if (BuildConfig.debug) {
            log("onStart()");
        }
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            try {
                WindowManager.LayoutParams windowParams = window.getAttributes();
                windowParams.dimAmount = 0f;
                windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(windowParams);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (BuildConfig.debug) {
            log("onViewCreated()");
        }
        super.onViewCreated(view, savedInstanceState);
        setFonts();
        // The order matters: fonts need the views bound in onCreateView, and the text is restored
        // before the keyboard opens so the cursor already sits after it.
        refreshActivity();
        restoreMessageText();
        Utils.showKeyboard(getContext(), messageInput);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_d_sm_cancel:
                try {
                    dismissAllowingStateLoss();
                } catch (Exception e) {

                }
                break;
            case R.id.tv_d_sm_confirm:
                // Examples: input "  a " trims to "a", whose length is 1, and is rejected; "ok"
                // has length 2 and is sent. Input made only of whitespace trims to an empty string
                // and is also rejected.
                messageText = messageInput.getText().toString().trim();
                if (messageText.length() > 1) {
                    try {
                        // The gray hint replaces any red hint left from an earlier rejected
                        // attempt.
                        messageInput.setHintTextColor(ContextCompat.getColor(getContext(), R.color.gray_3));
                    } catch (Exception e) {

                    }
                    // Cancelling a previous task before replacing it keeps two sends from running
                    // side by side for this dialog.
                    if (sendTask != null) {
                        sendTask.cancel(true);
                    }
                    sendTask = new SendMsgTask(this, targetId, user, messageText);
                    // THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead
                    // of queuing it on the default serial executor.
                    sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Rejected text is cleared from both the field and the saved copy, so it is
                    // not restored later, and the hint turns red to flag the empty field.
                    messageText = null;
                    messageInput.setText("");
                    try {
                        messageInput.setHintTextColor(ContextCompat.getColor(getContext(), R.color.red));
                    } catch (Exception e) {

                    }
                }
                break;
        }
    }

    public void setClient(SendMsgDialogClient client) {
        if (BuildConfig.debug) {
            log("setListener()");
        }
        this.client = client;
    }

    /**
     * Must be called before the user confirms, because the values are read when the task is
     * created.
     */
    public void setData(String targetId, EUser user) {
        if (BuildConfig.debug) {
            log("setData()");
        }
        this.targetId = targetId;
        this.user = user;
    }

    private void log(String msg) {
        BuildConfig.debug.booleanValue();
    }

    private void initializeViews() {
        if (BuildConfig.debug) {
            log("initializeViews()");
        }
        if (rootView != null) {
            rootLayout = rootView.findViewById(R.id.rl_d_sm);
            titleTextView = rootView.findViewById(R.id.tv_d_sm_title);
            cancelButton = rootView.findViewById(R.id.tv_d_sm_cancel);
            cancelButton.setOnClickListener(this);
            confirmButton = rootView.findViewById(R.id.tv_d_sm_confirm);
            confirmButton.setOnClickListener(this);
            messageInput = rootView.findViewById(R.id.et_d_sm_msg);
            progressBar = rootView.findViewById(R.id.pb_d_sm_confirm);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.yellow_main), PorterDuff.Mode.SRC_IN);
                } catch (Exception e) {

                }
            }
        }
    }

    private void setFonts() {
        if (BuildConfig.debug) {
            log("setFonts()");
        }
        if (rootView != null) {
            titleTextView.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
            cancelButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
            confirmButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
            messageInput.setTypeface(FontsUtils.getInstance(getContext()).getLightTypeface());
        }
    }

    private void refreshActivity() {
        try {
            // If calling showDialogBackground on the EActivity throws, the catch below falls back
            // to painting the dialog's own root layout with white_95op.
            if (getActivity() instanceof EActivity) {
                ((EActivity) getActivity()).showDialogBackground();
            }
        } catch (Exception e) {
            if (BuildConfig.debug) {
                e.printStackTrace();
            }
            try {
                rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white_95op));
            } catch (Exception e1) {

            }
        }
    }

    /**
     * Reverses refreshActivity for an EActivity host, ignoring any failure so that teardown can
     * continue.
     */
    private void notifyActivityDetached() {
        try {
            if (getActivity() instanceof EActivity) {
                ((EActivity) getActivity()).hideDialogBackground();
            }
        } catch (Exception e) {

        }
    }

    private void hideKeyboard() {
        try {
            if (getView() != null) {
                // Hides the soft keyboard for this fragment's window, then asks an OrderView host
                // to refresh its content layout.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
            notifyOrderView();
        } catch (Exception e) {

        }
    }

    private void notifyOrderView() {
        try {
            // Only an OrderView host is refreshed; any other host is left alone.
            if (getActivity() instanceof OrderView) {
                ((OrderView) getActivity()).refreshContentLayout();
            }
        } catch (Exception e) {

        }
    }

    private void restoreMessageText() {
        // Only non-empty saved text is restored. Setting the selection puts the cursor at its end,
        // for example at index 5 after "hello".
        if (messageText != null && messageText.length() > 0) {
            messageInput.setText(messageText);
            messageInput.setSelection(messageText.length());
        }
    }

    @Override
    public void onMessageStarted() {
        if (BuildConfig.debug) {
            log("onCancelOrderTaskPreExecute()");
        }
        // isAdded skips the UI work when the task calls back after the fragment has left its
        // activity.
        if (isAdded()) {
            showLoading();
        }
    }

    @Override
    public void onMessageSent(ApiResponse result) {
        if (BuildConfig.debug) {
            log("onCancelOrderTaskPostExecute()");
        }
        if (isAdded()) {
            hideLoading();
            // Only status 200 counts as success. A null result or any other status takes the toast
            // branch below, after hideLoading has already re-enabled the input.
            if (result != null && result.getStatusCode() == 200) {
                if (client != null) {
                    client.onMessageSent();
                }
            } else if (result == null || result.getStatusCode() != 200) {
                // On failure the dialog stays open so the message can be sent again
                try {
                    Toast.makeText(getContext(), R.string.orderview_complaint_error, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    if (BuildConfig.debug) {
                        e.printStackTrace();
                    }
                }
                return;
            } else {
                if (client != null) {
                    client.onMessageFailed();
                }
            }
            // After a success the client has been notified, and the dialog now closes.
            try {
                dismissAllowingStateLoss();
            } catch (Exception e) {

            }
        }
    }

    private void showLoading() {
        if (BuildConfig.debug) {
            log("showLoading()");
        }
        // While a message is sending, neither the back key nor an outside tap can close the
        // dialog. Focus moves to the root layout so the disabled input does not keep it, and the
        // confirm button is swapped for the progress bar.
        setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        hideKeyboard();
        rootLayout.requestFocus();
        messageInput.setEnabled(false);
        confirmButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        if (BuildConfig.debug) {
            log("hideLoading()");
        }
        // Reverses every change made by showLoading except the hidden keyboard, which stays closed
        // until the user taps the input again.
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        messageInput.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
    }


}
