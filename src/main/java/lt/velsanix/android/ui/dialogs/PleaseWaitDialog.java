/*
 * A full-screen, untitled progress dialog that shows a title and an indeterminate progress bar
 * tinted with the yellow_main color. Whether the back key or a tap outside can close it comes from
 * cancelEnabled, which is applied once in onCreateView, so setCancelEnabled must be called before
 * the view is created. When the dialog is cancelled, the client, if still set, receives
 * onCancelled. clearClient lets a caller drop those callbacks before it dismisses the dialog
 * itself. onStart makes the window fill the screen with a transparent background and no visible
 * dimming.
 */
package lt.velsanix.android.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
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
import lt.velsanix.android.util.FontsUtils;

/**
 * Dialog - please wait.
 */
public class PleaseWaitDialog extends DialogFragment {

    private PleaseWaitDialogClient client = null;

    /**
     * The default false makes the dialog uncancellable unless setCancelEnabled(true) is called
     * before it is shown.
     */
    private boolean cancelEnabled = false;

    private View rootView;

    private TextView titleTextView;

    public interface PleaseWaitDialogClient {

        void onCancelled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (BuildConfig.debug) {
            log("onCreateView()");
        }
        // The title feature must be requested before the layout is inflated, because window
        // features cannot be set once content has been added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        rootView = inflater.inflate(R.layout.dialog_please_wait, container);
        // Cancelability is applied here, once, from the flag's value at view creation.
        applyCancelEnabled();
        return rootView;
    }

    /**
     * DialogFragment calls onCancel for a back press or an outside tap on a cancellable dialog,
     * not for a programmatic dismiss. The client therefore hears only about cancellation by the
     * user.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (client != null) {
            client.onCancelled();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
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
            // The layout and the background are applied before this block, so they stay in effect
            // even if updating the attributes throws.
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
        initializeViews();
        setFonts();
    }

    public void setCancelEnabled(boolean cancelEnabled) {
        this.cancelEnabled = cancelEnabled;
    }

    public void setClient(PleaseWaitDialogClient client) {
        this.client = client;
    }

    /**
     * After this, a later cancel still closes the dialog but no longer reaches the previous
     * caller.
     */
    public void clearClient() {
        client = null;
    }

    private void log(String msg) {
        BuildConfig.debug.booleanValue();
    }

    private void applyCancelEnabled() {
        try {
            // setCancelable governs the back key and setCanceledOnTouchOutside governs taps
            // outside the content, so both take the same flag.
            setCancelable(cancelEnabled);
            getDialog().setCanceledOnTouchOutside(cancelEnabled);
        } catch (Exception e) {

        }
    }

    private void initializeViews() {
        if (BuildConfig.debug) {
            log("initializeViews()");
        }
        if (rootView != null) {
            titleTextView = rootView.findViewById(R.id.tv_d_pw_title);
            ProgressBar progressBar = rootView.findViewById(R.id.pb_d_pw);
            // The tint is applied only on API level HONEYCOMB and above. SRC_IN keeps the
            // spinner's shape and replaces its color with yellow_main.
            if (progressBar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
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
            // Only the title gets a custom font. titleTextView is filled by initializeViews, which
            // runs just before this method.
            titleTextView.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        }
    }
}
