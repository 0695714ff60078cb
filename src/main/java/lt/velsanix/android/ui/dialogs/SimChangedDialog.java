/*
 * A full-screen, untitled dialog with a title, a description and yes and no buttons, which
 * forwards the chosen answer to a client and then closes. onCreateView inflates the layout, and
 * onViewCreated binds the views, registers the click listener and applies fonts. onStart stretches
 * the window over the screen with a transparent background and a zero dim amount. The client is
 * optional; without one, either button only dismisses the dialog.
 */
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
 * Dialog - SIM changed message, options: yes or no.
 */
public class SimChangedDialog extends DialogFragment implements View.OnClickListener {

    private View rootView;

    private TextView titleTextView;
    private TextView descriptionTextView;
    private TextView yesButton;
    private TextView noButton;


    /**
     * Read at click time, so a client set while the dialog is showing still receives the next
     * click.
     */
    private SimChangedDialogClient client = null;

    public interface SimChangedDialogClient {
        void onYesClicked();

        void onNoClicked();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (BuildConfig.debug) {
            log("onCreateView()");
        }
        // Window features must be requested before any content is added, hence this call comes
        // before inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        rootView = inflater.inflate(R.layout.dialog_sim_changed, container);
        return rootView;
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
            // The window fills the screen, and the transparent background leaves only what the
            // layout itself draws visible.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            try {
                WindowManager.LayoutParams windowParams = window.getAttributes();
                // With the dim amount at zero, the FLAG_DIM_BEHIND set below does not darken the
                // activity behind.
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
        // initializeViews must run first, because setFonts uses the fields it fills.
        initializeViews();
        setFonts();
    }

    @Override
    public void onClick(View v) {
        // Each button maps to exactly one callback, and the dialog is dismissed afterwards in
        // every case.
        if (v.getId() == R.id.tv_d_sc_no) {
            if (client != null) {
                client.onNoClicked();
            }
        } else if (v.getId() == R.id.tv_d_sc_yes) {
            if (client != null) {
                client.onYesClicked();
            }
        }
        try {
            // dismissAllowingStateLoss lets the dialog close even after the host activity has
            // saved its state, where a plain dismiss would throw.
            dismissAllowingStateLoss();
        } catch (Exception e) {

        }
    }

    public void setClient(SimChangedDialogClient client) {
        this.client = client;
    }

    private void log(String msg) {
        BuildConfig.debug.booleanValue();
    }

    private void initializeViews() {
        if (BuildConfig.debug) {
            log("initializeViews()");
        }
        // The layout must contain all four ids. This fragment is the listener for both buttons,
        // and its onClick tells them apart by id.
        if (rootView != null) {
            titleTextView = rootView.findViewById(R.id.tv_d_sc_title);
            descriptionTextView = rootView.findViewById(R.id.tv_d_sc_description);
            yesButton = rootView.findViewById(R.id.tv_d_sc_yes);
            yesButton.setOnClickListener(this);
            noButton = rootView.findViewById(R.id.tv_d_sc_no);
            noButton.setOnClickListener(this);
        }
    }

    private void setFonts() {
        if (BuildConfig.debug) {
            log("setFonts()");
        }
        if (rootView != null) {
            // All four views share the regular typeface from the shared FontsUtils instance.
            titleTextView.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
            descriptionTextView.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
            yesButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
            noButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        }
    }
}
