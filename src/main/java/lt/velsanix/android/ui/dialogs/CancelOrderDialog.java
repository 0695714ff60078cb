/*
 * Shows a full-screen dialog that asks for a reason and sends an order-cancel request on a
 * background task. The host first passes the order, user and cancel source through setData and a
 * callback through setListener. Tapping yes starts a CancelOrderTask with this dialog as its
 * client, and the onCancelStarted and onCancelResponse callbacks switch the loading state. A 200
 * response notifies the listener and closes the dialog. While the dialog is shown, the host
 * activity draws the backdrop; tearing the view down hides that backdrop, refreshes an OrderView
 * host and cancels a running task.
 */
package lt.velsanix.android.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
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
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.CancelOrderTask;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.ICancelOrderTaskClient;
import lt.velsanix.android.util.FontsUtils;
import lt.velsanix.android.util.Utils;

public class CancelOrderDialog extends DialogFragment implements View.OnClickListener, ICancelOrderTaskClient {

    /**
     * Receives onOrderCancelled only after a successful response; it is set to null in both
     * onDestroyView and onDetach.
     */
    private CancelOrderDialogClient listener;
    private View contentView;

    private RelativeLayout rootLayout;
    private TextView titleView;
    private TextView noButton;
    private TextView yesButton;
    private EditText reasonInput;
    private ProgressBar progressBar;

    /**
     * These fields stay null until setData runs, and they are passed unchanged to the
     * CancelOrderTask constructor.
     */
    private String orderCode = null;
    private Long orderId = null;
    private EUser user = null;
    /**
     * Holds the last trimmed text that passed the length check, or null after a rejected attempt;
     * restoreReason puts it back into the input field.
     */
    private String reason = null;
    /**
     * "NULL" is sent as the cancel source unless setData receives a non-empty value.
     */
    private String cancelSource = "NULL";

    /**
     * Holds at most one task at a time; a new tap on yes cancels the previous task before
     * replacing it.
     */
    private CancelOrderTask cancelTask = null;

    public interface CancelOrderDialogClient {
        void onOrderCancelled();
    }

    public CancelOrderDialog() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.DialogWithInput);
    }

    private void logCall(final String s) {
        // debug trace hook; produces no output
        BuildConfig.debug.booleanValue();
    }

    private void setFonts() {
        logCall("setFonts()");
        if (contentView == null) return;

        titleView.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());

        noButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        yesButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        reasonInput.setTypeface(FontsUtils.getInstance(getContext()).getLightTypeface());
    }

    private void initializeViews() {
        logCall("initializeViews()");
        if (contentView == null) return;

        // Each view is bound here once per inflated layout, so setFonts and the loading methods
        // assume these fields are non-null.
        rootLayout = (RelativeLayout) contentView.findViewById(R.id.rl_d_co);
        titleView = (TextView) contentView.findViewById(R.id.tv_d_co_title);
        noButton = (TextView) contentView.findViewById(R.id.tv_d_co_no);
        noButton.setOnClickListener(this);
        yesButton = (TextView) contentView.findViewById(R.id.tv_d_co_yes);
        yesButton.setOnClickListener(this);
        reasonInput = (EditText) contentView.findViewById(R.id.et_d_co_reason);
        progressBar = (ProgressBar) contentView.findViewById(R.id.pb_d_co_yes);

        // HONEYCOMB is API 11; the spinner is tinted with R.color.yellow_main, and any failure
        // leaves the default tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.yellow_main), android.graphics.PorterDuff.Mode.SRC_IN);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logCall("onCreateView()");
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        contentView = inflater.inflate(R.layout.dialog_cancel_order, container);

        initializeViews();

        return contentView;
    }

    @Override
    public void onDestroyView() {
        logCall("onDestroyView()");
        super.onDestroyView();

        // The host is refreshed first, then its dialog backdrop is hidden, which undoes
        // updateActivityState from onViewCreated.
        refreshOrderView();
        resetActivityState();
        listener = null;

        // stop cancel order
        if (cancelTask != null && cancelTask.getStatus() == AsyncTask.Status.RUNNING) {
            cancelTask.cancel(true);
        }
        cancelTask = null;
    }

    @Override
    public void onDetach() {
        logCall("onDetach()");
        super.onDetach();

        resetActivityState();
        listener = null;
    }

    @Override
    public void onStart() {
        logCall("onStart()");
        super.onStart();

        Dialog dialogV = getDialog();
        if (dialogV != null) {
            Window dialog = dialogV.getWindow();

            {
                int width = ViewGroup.LayoutParams.MATCH_PARENT;
                int height = ViewGroup.LayoutParams.MATCH_PARENT;
                dialog.setLayout(width, height);
            }
            // Colour 0 is fully transparent ARGB, and dimAmount 0 with FLAG_DIM_BEHIND leaves the
            // content behind undimmed, so any backdrop comes from the activity or the root layout.
            dialog.setBackgroundDrawable(new ColorDrawable(0));
            try {
                WindowManager.LayoutParams params = dialog.getAttributes();
                params.dimAmount = 0.0f;
                params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                dialog.setAttributes(params);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * An EActivity host draws the backdrop itself; if that call throws, the dialog's root layout
     * is painted with R.color.white_95op instead.
     */
    private void updateActivityState() {
        try {
            if (getActivity() instanceof EActivity) {
                ((EActivity) getActivity()).showDialogBackground();
            }
        } catch (Exception e) {
            if (BuildConfig.debug) {
                e.printStackTrace();
            }
            try {
                rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white_95op));
            } catch (Exception ex) {
            }
        }
    }

    private void resetActivityState() {
        try {
            if (getActivity() instanceof EActivity) {
                ((EActivity) getActivity()).hideDialogBackground();
            }
        } catch (Exception e) {
        }
    }

    private void refreshOrderView() {
        try {
            if (getActivity() instanceof OrderView) {
                ((OrderView) getActivity()).refreshContentLayout();
            }
        } catch (Exception e) {
        }
    }

    private void restoreReason() {
        // An empty or null reason leaves the field untouched; the cursor is placed after the last
        // character so typing continues at the end.
        if (reason != null && reason.length() > 0) {
            reasonInput.setText(reason);
            reasonInput.setSelection(reason.length());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        logCall("onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        setFonts();
        updateActivityState();

        restoreReason();
        // The keyboard opens as soon as the view exists, because the reason field is the dialog's
        // only input.
        Utils.showKeyboard(getContext(), reasonInput);
    }

    @Override
    public void onCancelStarted() {
        logCall("onCancelOrderTaskPreExecute()");
        // The callback can arrive after the fragment has left its activity, when getContext and
        // the dialog are no longer usable.
        if (!isAdded()) {
            return;
        }
        showLoading();
    }

    @Override
    public void onCancelResponse(ApiResponse apiResponse) {
        logCall("onCancelOrderTaskPostExecute()");
        if (!isAdded()) {
            return;
        }
        hideLoading();

        // Only status 200 counts as success; for example 201, 204 or a null response all show the
        // failure toast and keep the dialog open.
        if (apiResponse == null || apiResponse.getStatusCode() != 200) {
            try {
                Toast.makeText(getContext(), R.string.cancel_order_failed, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                if (BuildConfig.debug) {
                    e.printStackTrace();
                }
            }
        } else {
            if (listener != null) {
                listener.onOrderCancelled();
            }
            try {
                // The state-loss variant allows the dismissal to go through even after the host
                // has saved its state, which a late network response can trigger.
                dismissAllowingStateLoss();
            } catch (Exception e) {
            }
        }
    }

    private void hideKeyboard() {
        try {

            if (getView() != null) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
            // The order screen is refreshed even when no view is attached, because the refresh
            // sits outside the null check.
            refreshOrderView();
        } catch (Exception e) {
        }
    }

    private void showLoading() {
        logCall("showLoading()");
        // While the request is in flight, the back button and outside taps cannot close the
        // dialog, and the yes button is swapped for the spinner so it cannot be tapped twice.
        setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        hideKeyboard();
        rootLayout.requestFocus();
        reasonInput.setEnabled(false);
        yesButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        logCall("hideLoading()");
        // These calls reverse each change made by showLoading, so the user can edit the reason and
        // retry after a failure.
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        reasonInput.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        yesButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_d_co_no) {
            try {
                dismissAllowingStateLoss();
            } catch (Exception ex) {
            }
        } else if (v.getId() == R.id.tv_d_co_yes) {
            reason = reasonInput.getText().toString().trim();
            // The trimmed reason must have at least four characters; for example "abc  " trims to
            // "abc" (length 3) and is rejected.
            if (reason.length() > 3) {
                try {
                    reasonInput.setHintTextColor(ContextCompat.getColor(getContext(), R.color.gray_3));
                } catch (Exception ex) {
                }
                if (cancelTask != null) {
                    cancelTask.cancel(true);
                }
                cancelTask = new CancelOrderTask(this, orderCode, user, reason, cancelSource, orderId);
                // THREAD_POOL_EXECUTOR lets the request run in parallel instead of queuing behind
                // other AsyncTasks on the default serial executor.
                cancelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // On rejection, the field is cleared and its hint turns red to signal the missing
                // reason; a later valid entry turns the hint gray again.
                reason = null;
                reasonInput.setText("");
                try {
                    reasonInput.setHintTextColor(ContextCompat.getColor(getContext(), R.color.red));
                } catch (Exception ex) {
                }
            }
        }
    }

    public void setListener(CancelOrderDialogClient newClient) {
        logCall("setListener()");
        listener = newClient;
    }

    // set parameters for task
    public void setData(String orderCode, Long orderId, EUser user, String cancelSource) {
        logCall("setData()");
        this.orderCode = orderCode;
        this.orderId = orderId;
        this.user = user;
        // A null or empty cancelSource keeps the current value, which is "NULL" unless an earlier
        // call set another one.
        if (cancelSource != null && cancelSource.length() > 0) {
            this.cancelSource = cancelSource;
        }
    }
}
