/*
 * Shows a full-screen error message with a single button that closes it. The caller supplies the
 * title and message through setTitleAndMessage. They are saved in the instance state and restored
 * in onCreate, so a recreated dialog shows the same text. A null or blank value is replaced by a
 * default string resource when the views are bound in onViewCreated.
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

public class ErrorDialog extends DialogFragment implements View.OnClickListener {

    private View contentView;

    private TextView titleView;
    private TextView descriptionView;
    private TextView confirmButton;

    /**
     * Both fields are read only in initializeViews, so setTitleAndMessage must be called before
     * the view is created for the text to appear.
     */
    private String title = null;
    private String message = null;

    public ErrorDialog() {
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
        confirmButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
    }

    private void initializeViews() {
        logCall("initializeViews()");
        if (contentView == null) return;

        titleView = contentView.findViewById(R.id.tv_d_e_title);
        descriptionView = contentView.findViewById(R.id.tv_d_e_description);
        confirmButton = contentView.findViewById(R.id.tv_d_e_confirm);
        confirmButton.setOnClickListener(this);

        // A title that trims to empty, such as "   ", counts as missing and shows
        // R.string.error_dialog_default_title; the description follows the same rule with its own
        // default.
        titleView.setText(title != null && title.trim().length() > 0 ? title : getString(R.string.error_dialog_default_title));
        descriptionView.setText(message != null && message.trim().length() > 0 ? message : getString(R.string.error_dialog_default_message));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logCall("onCreateView()");
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
            }
        }
        contentView = inflater.inflate(R.layout.dialog_error, container);

        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state replaces the fields with the stored values, including null, before the
        // views read them.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nulls are stored as they are, so a recreated dialog again falls back to the default
        // strings.
        outState.putString("title", title);
        outState.putString("message", message);
    }

    @Override
    public void onStart() {
        logCall("onStart()");
        super.onStart();

        Dialog dialogV = getDialog();
        if (dialogV != null) {
            Window dialog = dialogV.getWindow();
            if (dialog != null) {
                int width = ViewGroup.LayoutParams.MATCH_PARENT;
                int height = ViewGroup.LayoutParams.MATCH_PARENT;
                dialog.setLayout(width, height);

                // A transparent background with dimAmount 0 leaves the full-screen layout to draw
                // everything behind the message.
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
        // Only the confirm id is handled; dismissal tolerates an already-saved host state.
        if (v.getId() == R.id.tv_d_e_confirm) {
            try {
                dismissAllowingStateLoss();
            } catch (Exception ex) {
            }
        }
    }

    public void setTitleAndMessage(String newTitle, String newMessage) {
        title = newTitle;
        message = newMessage;
    }

}
