/*
 * Shows a dimmed, full-width prompt with a change button and a reset button, and forwards each tap
 * to a DispatchChangeDialogClient. The theme is set in onCreate, and views are bound and styled in
 * onViewCreated. Unlike the full-screen dialogs, the window keeps its content height, dims what is
 * behind it and can be closed by back or an outside tap. A button tap does not dismiss the dialog.
 */
package lt.velsanix.android.ui.dialogs;

import android.app.Dialog;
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

public class DispatchChangeDialog extends DialogFragment implements View.OnClickListener {

    private DispatchChangeDialogClient listener;
    private View contentView;

    private TextView titleView;
    private TextView changeButton;
    private TextView resetButton;

    public interface DispatchChangeDialogClient {
        void onChangeClicked();
        void onResetClicked();
    }

    public DispatchChangeDialog() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle only takes effect when called before the dialog is created, which is why it
        // runs in onCreate.
        setStyle(STYLE_NO_TITLE, R.style.Theme_etaksistyle_dialog);
    }

    private void logCall(final String s) {
        // debug trace hook; produces no output
        BuildConfig.debug.booleanValue();
    }

    private void setFonts() {
        logCall("setFonts()");
        if (contentView == null) return;

        titleView.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        changeButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        resetButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
    }

    private void initializeViews() {
        logCall("initializeViews()");
        if (contentView == null) return;

        titleView = (TextView) contentView.findViewById(R.id.tv_d_dc_title);
        changeButton = (TextView) contentView.findViewById(R.id.tv_d_dc_change);
        changeButton.setOnClickListener(this);
        resetButton = (TextView) contentView.findViewById(R.id.tv_d_dc_reset);
        resetButton.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logCall("onCreateView()");
        // getDialog or its window can be null, for example when the fragment is used as an
        // ordinary embedded fragment, so the title request is skipped then.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        contentView = inflater.inflate(R.layout.dialog_dispatch_change, container);

        return contentView;
    }

    @Override
    public void onStart() {
        logCall("onStart()");
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();

            if (window != null) {
                // Full width with WRAP_CONTENT height keeps the dialog only as tall as its layout,
                // unlike the MATCH_PARENT height of the other dialogs.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                
                WindowManager.LayoutParams params = window.getAttributes();
                // 0.75 darkens the content behind the dialog strongly; FLAG_DIM_BEHIND is what
                // makes the dimAmount apply.
                params.dimAmount = 0.75f;
                params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(params);
            }

            // These are set again on every start, so back presses and outside taps close this
            // dialog without calling the listener.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        logCall("onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        initializeViews();
        setFonts();
    }

    @Override
    public void onClick(View v) {
        // With no listener set, both cases fall through to a no-op, and the dialog stays open
        // either way.
        switch (v.getId()) {
            case R.id.tv_d_dc_change:
                if (listener != null) {
                    listener.onChangeClicked();
                }
                break;
            case R.id.tv_d_dc_reset:
                if (listener != null) {
                    listener.onResetClicked();
                }
                break;
        }
    }

    public void setListener(DispatchChangeDialogClient newClient) {
        listener = newClient;
    }

    public void clearListener() {
        listener = null;
    }
}
