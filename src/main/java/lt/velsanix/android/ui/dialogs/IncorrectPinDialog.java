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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.util.FontsUtils;

/**
 * "Incorrect PIN" dialog fragment
 */
@SuppressWarnings("unused")
public class IncorrectPinDialog extends DialogFragment implements View.OnClickListener {

    private TextView tvTitle;
    private TextView tvDescription;
    private TextView tvConfirm;

    // Dialog's root view
    private View mRootView;

    /**
     * Initializes UI components
     */
    private void initializeViews() {

        // Log
        log("initializeViews()");

        if (mRootView != null) {

            // Title
            tvTitle = (TextView) mRootView.findViewById(R.id.tv_d_ip_title);
            // Description
            tvDescription = (TextView) mRootView.findViewById(R.id.tv_d_ip_description);
            // "OK" button
            tvConfirm = (TextView) mRootView.findViewById(R.id.tv_d_ip_confirm);
            // This is the only click target. onClick ignores any other id.
            tvConfirm.setOnClickListener(this);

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
            // "OK" button
            tvConfirm.setTypeface(FontsUtils.getInstance(this.getContext()).getRegularTypeface());

        }

    }

    /**
     * Invoked on click
     *
     * @param view Item that was clicked
     */
    @Override
    public void onClick(View view) {

        // Only the confirm view closes the dialog. Other clicks do nothing.
        if (view.getId() == R.id.tv_d_ip_confirm) {

            // "OK" button

            try {
                // Allowing state loss lets the tap close the dialog even after the host has saved
                // its state. Failures are ignored.
                dismissAllowingStateLoss();
            } catch (Exception ignored) {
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

        // Requested before inflation because window features must be set before content.
        // getDialog() is used unchecked, so the fragment must be shown as a dialog.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mRootView = inflater.inflate(R.layout.dialog_incorrect_pin, container);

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

            // Full-screen transparent window, so the layout itself supplies the visible dialog.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            try {
                WindowManager.LayoutParams windowParams = window.getAttributes();
                // FLAG_DIM_BEHIND with a zero dim amount leaves the screen behind undarkened.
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
        // Runs after initializeViews because it styles the views assigned there.
        setFonts();

    }

}
