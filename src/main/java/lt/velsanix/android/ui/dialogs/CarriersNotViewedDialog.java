/*
 * Shows a full-screen yes/no prompt and hands the choice to a CarriersNotViewedDialogClient. Views
 * are bound and styled in onViewCreated, not in onCreateView. Any tap on a bound button first
 * notifies the listener, if one is set, and then always dismisses the dialog. Dismissing through a
 * button does not reach onCancel, so the analytics event there is logged only when the dialog is
 * cancelled, for example by the back button.
 */
package lt.velsanix.android.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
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
import lt.velsanix.android.VelsaNix;
import lt.velsanix.android.R;
import lt.velsanix.android.util.FontsUtils;

public class CarriersNotViewedDialog extends DialogFragment implements View.OnClickListener {

    /**
     * May stay null, in which case button taps only close the dialog.
     */
    private CarriersNotViewedDialogClient listener;
    private View contentView;

    private TextView titleView;
    private TextView descriptionView;
    private TextView yesButton;
    private TextView noButton;

    public interface CarriersNotViewedDialogClient {
        void onYesClicked2();
        void onNoClicked2();
    }

    public CarriersNotViewedDialog() {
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
        yesButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        noButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
    }

    private void initializeViews() {
        logCall("initializeViews()");
        if (contentView == null) return;

        titleView = (TextView) contentView.findViewById(R.id.tv_d_cnv_title);
        descriptionView = (TextView) contentView.findViewById(R.id.tv_d_cnv_description);
        yesButton = (TextView) contentView.findViewById(R.id.tv_d_cnv_yes);
        yesButton.setOnClickListener(this);
        noButton = (TextView) contentView.findViewById(R.id.tv_d_cnv_no);
        noButton.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logCall("onCreateView()");
        // The no-title feature has to be requested before the window content is created, so it is
        // set before inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        contentView = inflater.inflate(R.layout.dialog_carriers_not_viewed, container);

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
            // A transparent window background with dimAmount 0 means the layout itself supplies
            // everything the user sees behind the dialog.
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
    public void onCancel(DialogInterface dialogInterface) {
        logCall("onCancel()");
        super.onCancel(dialogInterface);

        try {
            Bundle bundle = new Bundle();
            bundle.putString("From", "Carriers_not_viewed");
            VelsaNix.getInstance().getAnalytics().logEvent("Canceled_carriers_selection_advice", bundle);
        } catch (Exception e) {
            if (BuildConfig.debug) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_d_cnv_no) {
            if (listener != null) {
                listener.onNoClicked2();
            }
        } else if (v.getId() == R.id.tv_d_cnv_yes) {
            if (listener != null) {
                listener.onYesClicked2();
            }
        }

        // This runs after either branch, so the dialog always closes after notifying the listener,
        // and it closes even if the state was already saved.
        try {
            dismissAllowingStateLoss();
        } catch (Exception ex) {
        }
    }

    public void setListener(CarriersNotViewedDialogClient newClient) {
        listener = newClient;
    }
}
