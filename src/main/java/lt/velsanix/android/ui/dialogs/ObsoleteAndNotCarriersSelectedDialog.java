/*
 * A full-screen, untitled dialog fragment that shows a title, a message and a view, a no and a
 * confirm button, and reports the user's choice to an optional client. The caller sets the client
 * and the allCarriersSelected flag before the dialog is shown. onCreateView inflates the layout,
 * and onViewCreated binds the views and uses the flag to pick which buttons and which message text
 * appear. onStart stretches the window over the screen with a transparent background and no
 * visible dimming. A click on any bound button forwards to the client, if one is set, and then
 * dismisses the dialog.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.util.FontsUtils;

/**
 * Dialog - obsolete and not nacs message, options: view or no, confirm.
 */
public class ObsoleteAndNotCarriersSelectedDialog extends DialogFragment implements View.OnClickListener {

    private View rootView;

    private TextView titleTextView;
    private TextView msgTextView;
    private TextView viewBtnTextView;
    private TextView noBtnTextView;
    private TextView confirmBtnTextView;

    /**
     * Read only once, in initializeViews, so it must be set before the view is created; changing
     * it later does not update the layout already shown. The default true shows the confirm button
     * and hides the not-all row.
     */
    private boolean allCarriersSelected = true;

    /**
     * Receives the button callbacks; it may stay null, and then a click only dismisses the dialog.
     */
    private ObsoleteAndNotCarriersSelectedDialogClient client = null;

    /**
     * The view button calls onViewClicked, while both the no and the confirm buttons call
     * onConfirmed.
     */
    public interface ObsoleteAndNotCarriersSelectedDialogClient {
        void onViewClicked();

        void onConfirmed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (BuildConfig.debug) {
            log("onCreateView()");
        }
        // getDialog returns null when the fragment is not shown as a dialog, so the title feature
        // is requested only when the dialog and its window both exist. The request has to come
        // before the layout is inflated, because window features must be set before content is
        // added.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        rootView = inflater.inflate(R.layout.dialog_obsolete_and_nacs, container);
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
            if (window != null) {
                // Matching the parent lets the inflated layout cover the whole screen, and the
                // transparent background leaves anything the layout does not draw see-through.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams windowParams = window.getAttributes();
                // A dim amount of zero with FLAG_DIM_BEHIND set keeps the dim flag on but fully
                // transparent, so the activity behind is not darkened.
                windowParams.dimAmount = 0f;
                windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(windowParams);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (BuildConfig.debug) {
            log("onViewCreated()");
        }
        super.onViewCreated(view, savedInstanceState);
        // Views are bound before fonts are applied, because setFonts uses the fields that
        // initializeViews fills.
        initializeViews();
        setFonts();
    }

    @Override
    public void onClick(View v) {
        // Each branch fires at most one callback. A click with no client set still falls through
        // to the dismissal below.
        if (v.getId() == R.id.tv_d_oanacs_view) {
            if (client != null) {
                client.onViewClicked();
            }
        } else if (v.getId() == R.id.tv_d_oanacs_no || v.getId() == R.id.tv_d_oanacs_confirm) {
            if (client != null) {
                client.onConfirmed();
            }
        }
        // The dialog closes after every click that reaches this listener. dismissAllowingStateLoss
        // lets it close even after the host has saved its state, where a plain dismiss would
        // throw.
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {

        }
    }

    public void setClient(ObsoleteAndNotCarriersSelectedDialogClient client) {
        this.client = client;
    }

    public void setAllCarriersSelected(boolean allCarriersSelected) {
        this.allCarriersSelected = allCarriersSelected;
    }

    private void log(String msg) {
        BuildConfig.debug.booleanValue();
    }

    private void initializeViews() {
        if (BuildConfig.debug) {
            log("initializeViews()");
        }
        // rootView stays null until onCreateView has run. The lookups are used directly, so the
        // layout must contain every id.
        if (rootView != null) {
            titleTextView = rootView.findViewById(R.id.tv_d_oanacs_title);
            msgTextView = rootView.findViewById(R.id.tv_d_oanacs_description);
            viewBtnTextView = rootView.findViewById(R.id.tv_d_oanacs_view);
            viewBtnTextView.setOnClickListener(this);
            noBtnTextView = rootView.findViewById(R.id.tv_d_oanacs_no);
            noBtnTextView.setOnClickListener(this);
            confirmBtnTextView = rootView.findViewById(R.id.tv_d_oanacs_confirm);
            confirmBtnTextView.setOnClickListener(this);
            LinearLayout notAllLL = rootView.findViewById(R.id.ll_d_oanacs_not_all);
            // Exactly one of the confirm button and the not-all row is visible at a time, and the
            // message text changes with them. For example, false hides confirm, shows the row and
            // sets d_oanacs_description.
            if (allCarriersSelected) {
                notAllLL.setVisibility(View.GONE);
                confirmBtnTextView.setVisibility(View.VISIBLE);
                msgTextView.setText(R.string.carrier_not_selected_description);
            } else {
                confirmBtnTextView.setVisibility(View.GONE);
                notAllLL.setVisibility(View.VISIBLE);
                msgTextView.setText(R.string.d_oanacs_description);
            }
        }
    }

    private void setFonts() {
        if (BuildConfig.debug) {
            log("setFonts()");
        }
        if (rootView != null) {
            // All five text views get the same regular typeface from the shared FontsUtils
            // instance.
            titleTextView.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
            msgTextView.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
            viewBtnTextView.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
            noBtnTextView.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
            confirmBtnTextView.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        }
    }
}
