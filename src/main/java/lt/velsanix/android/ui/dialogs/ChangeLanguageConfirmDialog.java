/*
 * Shows a full-screen confirm/cancel prompt for a language change and reports the tapped button to
 * a ChangeLanguageConfirmDialogClient. Views are looked up and given fonts in onViewCreated.
 * Neither button closes the dialog here, so closing it is left to the listener or the caller. The
 * caller can detach its callback with clearListener.
 */
package lt.velsanix.android.ui.dialogs;

import android.app.Dialog;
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

public class ChangeLanguageConfirmDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Null until setListener runs, and again after clearListener; while it is null, both buttons
     * do nothing.
     */
    private ChangeLanguageConfirmDialogClient listener;
    private View contentView;

    private TextView titleView;
    private TextView descriptionView;
    private TextView confirmButton;
    private TextView cancelButton;

    public interface ChangeLanguageConfirmDialogClient {
        void onConfirmClicked();
        void onCancelClicked();
    }

    public ChangeLanguageConfirmDialog() {
        super();
    }

    private void logCall(final String s) {
        // debug trace hook; produces no output
        BuildConfig.debug.booleanValue();
    }

    private void setFonts() {
        logCall("setFonts()");
        if (contentView == null) return;

        titleView.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        descriptionView.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        cancelButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        confirmButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
    }

    private void initializeViews() {
        logCall("initializeViews()");
        if (contentView == null) return;

        titleView = (TextView) contentView.findViewById(R.id.tv_d_clc_title);
        descriptionView = (TextView) contentView.findViewById(R.id.tv_d_clc_description);
        cancelButton = (TextView) contentView.findViewById(R.id.tv_d_clc_cancel);
        cancelButton.setOnClickListener(this);
        confirmButton = (TextView) contentView.findViewById(R.id.tv_d_clc_confirm);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logCall("onCreateView()");
        // The no-title feature is requested before the layout is inflated into the dialog window.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        contentView = inflater.inflate(R.layout.dialog_change_language_confirm, container);

        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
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
            // The window is transparent and undimmed, so the inflated layout fills the screen and
            // draws its own background.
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        logCall("onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        // Views must be looked up before fonts are applied; setFonts does nothing while
        // contentView is null.
        initializeViews();
        setFonts();
    }

    @Override
    public void onClick(View v) {
        // Only the confirm and cancel ids are handled, and the dialog stays open afterwards in
        // both cases.
        if (v.getId() == R.id.tv_d_clc_confirm) {
            if (listener != null) {
                listener.onConfirmClicked();
            }
        } else if (v.getId() == R.id.tv_d_clc_cancel) {
            if (listener != null) {
                listener.onCancelClicked();
            }
        }
    }

    public void setListener(ChangeLanguageConfirmDialogClient newClient) {
        listener = newClient;
    }

    /**
     * Lets the caller drop its callback, for example before it is destroyed, without closing the
     * dialog.
     */
    public void clearListener() {
        listener = null;
    }

}
