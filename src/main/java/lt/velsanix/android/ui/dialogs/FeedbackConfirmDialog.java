package lt.velsanix.android.ui.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.util.FontsUtils;

/**
 * "Feedback confirmation" dialog fragment
 */
@SuppressWarnings("unused")
public class FeedbackConfirmDialog extends DialogFragment implements View.OnClickListener {

    private TextView tvTitle;
    private TextView tvDescription;
    private TextView tvRate;
    private TextView tvContact;

    // Dialog's root view
    private View mRootView;

    /**
     * Interface for clients of this class
     */
    public interface FeedbackConfirmDialogClient {

        /**
         * Called from onClick when the "Rate" view is tapped, just before the dialog dismisses
         * itself.
         */
        void onRateRequested();

        /**
         * Called from onClick when the "Contact" view is tapped, just before the dialog dismisses
         * itself.
         */
        void onContactRequested();
    }

    // Client of this dialog (argument)
    private FeedbackConfirmDialogClient client;

    /**
     * Initializes UI components
     */
    private void initializeViews() {

        // Log
        log("initializeViews()");

        // Views are looked up only after onCreateView has inflated the root. setFonts relies on
        // the fields assigned here.
        if (mRootView != null) {

            // Title
            tvTitle = (TextView) mRootView.findViewById(R.id.tv_d_fc_title);
            // Description
            tvDescription = (TextView) mRootView.findViewById(R.id.tv_d_fc_description);
            // "Rate" button
            tvRate = (TextView) mRootView.findViewById(R.id.tv_d_fc_rate);
            tvRate.setOnClickListener(this);
            // "Contact" button
            tvContact = (TextView) mRootView.findViewById(R.id.tv_d_fc_contact);
            tvContact.setOnClickListener(this);
            // "X" button
            ImageView ivClose = (ImageView) mRootView.findViewById(R.id.iv_d_fc_close);
            ivClose.setOnClickListener(this);

        }

    }

    /**
     * Debug log hook; messages are not written in this build
     *
     * @param message Message for log
     */
    private void log(String message) {
        BuildConfig.debug.booleanValue();
    }

    /**
     * Sets fonts for all texts
     */
    private void setFonts() {

        // Log
        log("setFonts()");

        if (mRootView != null) {

            // Title
            tvTitle.setTypeface(FontsUtils.getInstance(this.getContext()).getRegularTypeface());
            // Description
            tvDescription.setTypeface(FontsUtils.getInstance(this.getContext()).getRegularTypeface());
            // "Rate" button
            tvRate.setTypeface(FontsUtils.getInstance(this.getContext()).getRegularTypeface());
            // "Contact" button
            tvContact.setTypeface(FontsUtils.getInstance(this.getContext()).getRegularTypeface());

        }

    }

    /**
     * Invoked on click
     *
     * @param view Item that was clicked
     */
    @Override
    public void onClick(View view) {

        // Every click, including the close icon, falls through to the dismiss below. Only the two
        // buttons notify the client first.
        if (view.getId() == R.id.tv_d_fc_contact) {

            // "Contact" button
            if (client != null) {
                client.onContactRequested();
            }

        } else if (view.getId() == R.id.tv_d_fc_rate) {

            // "Rate" button
            if (client != null) {
                client.onRateRequested();
            }

        }

        // Dismissing with state loss allowed lets a tap close the dialog even after the host has
        // saved its state. Failures are ignored.
        try {
            dismissAllowingStateLoss();
        } catch (Exception ignored) {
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

        // A window feature must be requested before content is set, so this runs before inflation.
        // getDialog() is not checked for null here, so the fragment must be shown as a dialog.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mRootView = inflater.inflate(R.layout.dialog_feedback_confirm, container);

        return mRootView;
    }

    /**
     * Called when the view previously created by {@link #onCreateView} has been detached from the fragment
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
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

            // Stretches the window over the whole screen. The transparent background means only
            // the layout's own drawing is visible.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            try {
                WindowManager.LayoutParams windowParams = window.getAttributes();
                // The dim flag is set but with an amount of 0, so content behind the dialog is not
                // darkened.
                windowParams.dimAmount = 0.0f;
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
        // Must follow initializeViews, which assigns the text views styled here.
        setFonts();

    }

    /**
     * Sets new client value
     *
     * @param newClient Client to set
     */
    public void setClient(FeedbackConfirmDialogClient newClient) {
        // May be null. Clicks then only dismiss the dialog.
        client = newClient;
    }
}
