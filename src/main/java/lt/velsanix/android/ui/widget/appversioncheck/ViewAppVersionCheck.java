/*
 * Shows a prompt about a newer app version in one of two modes: a soft notice with Later and Now
 * buttons, or, when the installed version is too old, a Cancel and Update pair. Construction
 * inflates the layout, binds the text views, fills the texts, and then sets fonts and click
 * handling. setData switches the mode. Clicks go to an optional listener, which is dropped on
 * detach, and the mode flag is kept across state save and restore.
 */
package lt.velsanix.android.ui.widget.appversioncheck;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import icepick.Icepick;
import icepick.State;

import lt.velsanix.android.R;
import lt.velsanix.android.util.FontsUtils;

public class ViewAppVersionCheck extends RelativeLayout implements View.OnClickListener {

    /**
     * Selects the button pair: false shows Later/Now and true shows Cancel/Update. It is written
     * to and read from the Icepick state bundle.
     */
    @State boolean mAppVersionTooOld = false;

    private TextView titleView;
    private TextView descriptionView;
    private TextView laterView;
    private TextView nowView;
    private TextView cancelView;
    private TextView updateView;

    private IViewAppVersionCheck listener;

    /**
     * The order matters, because initStyleAndClicks uses the views that initViews looks up.
     */
    public ViewAppVersionCheck(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        initStyleAndClicks();
    }

    /**
     * Can be called at any time after construction; the texts and the button visibility change at
     * once.
     */
    public void setData(boolean appVersionTooOld) {
        mAppVersionTooOld = appVersionTooOld;
        updateTexts();

    }

    /**
     * Attaches the inflated layout directly to this RelativeLayout and caches the children.
     * updateTexts runs here with the default false flag, so a fresh view starts in Later/Now mode.
     */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_app_version_check, this, true);


        titleView = (TextView) findViewById(R.id.tv_v_avc_title);
        descriptionView = (TextView) findViewById(R.id.tv_v_avc_description);
        laterView = (TextView) findViewById(R.id.tv_v_avc_later);
        nowView = (TextView) findViewById(R.id.tv_v_avc_now);
        cancelView = (TextView) findViewById(R.id.tv_v_avc_cancel);
        updateView = (TextView) findViewById(R.id.tv_v_avc_update);

        // Update texts:
        updateTexts();
    }

    /**
     * Each branch sets the visibility of all four button views, so switching modes back and forth
     * never leaves both pairs shown. Only the pair being shown gets its text set.
     */
    private void updateTexts() {
        // Title:
        titleView.setText(getContext().getString(R.string.app_version_title));

        // Description:
        if(mAppVersionTooOld) {
            descriptionView.setText(getContext().getString(R.string.app_version_too_old));
            // Cancel or update:
            cancelView.setText(getContext().getString(R.string.app_version_cancel));
            updateView.setText(getContext().getString(R.string.app_version_update));
            laterView.setVisibility(GONE);
            nowView.setVisibility(GONE);
            cancelView.setVisibility(VISIBLE);
            updateView.setVisibility(VISIBLE);
        }
        else {
            descriptionView.setText(getContext().getString(R.string.app_version_new_available));
            // Later or now:
            laterView.setText(getContext().getString(R.string.app_version_later));
            nowView.setText(getContext().getString(R.string.app_version_now));
            cancelView.setVisibility(GONE);
            updateView.setVisibility(GONE);
            laterView.setVisibility(VISIBLE);
            nowView.setVisibility(VISIBLE);
        }
    }

    /**
     * The four buttons share this view as their click handler, and onClick tells them apart by id.
     */
    private void initStyleAndClicks() {
        // Title:
        titleView.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        // Description:
        descriptionView.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        // Later:
        laterView.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        laterView.setOnClickListener(this);
        // Now:
        nowView.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        nowView.setOnClickListener(this);
        // Cancel:
        cancelView.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        cancelView.setOnClickListener(this);
        // Update:
        updateView.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
        updateView.setOnClickListener(this);
    }

    public void setListener(IViewAppVersionCheck listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }


    @Override
    public void onClick(View v) {
        // Later and Cancel both dismiss, but with opposite flags: Later sends (isCancel=false,
        // isNo=true) and Cancel sends (true, false). Now and Update both confirm. When no listener
        // is set, a click does nothing.
        switch (v.getId()) {
            case R.id.tv_v_avc_later:
                // Later clicked
                if(listener!=null) {
                    listener.onDismissed(false, true);
                }
                break;
            case R.id.tv_v_avc_now:
                // Now clicked
                if(listener!=null) {
                    listener.onConfirmed();
                }
                break;
            case R.id.tv_v_avc_cancel:
                // "Cancel" clicked
                if(listener!=null) {
                    listener.onDismissed(true, false);
                }
                break;
            case R.id.tv_v_avc_update:
                // "Update" clicked
                if(listener!=null) {
                    listener.onConfirmed();
                }
                break;
        }

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the listener so that clicks after detaching reach no host. A host must call
        // setListener again after the view is re-attached.
        if(listener!=null)
            listener = null;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Icepick takes out mAppVersionTooOld and returns the parent state for the superclass.
        // updateTexts then redraws the buttons for the restored mode.
        super.onRestoreInstanceState(Icepick.restoreInstanceState(this, state));
        updateTexts();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Wraps the superclass state so that restore can unwrap it in reverse order.
        return Icepick.saveInstanceState(this, super.onSaveInstanceState());
    }


}
