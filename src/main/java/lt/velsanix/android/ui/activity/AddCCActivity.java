/*
 * Shows the add-card layout under a toolbar titled with the app name in the regular typeface; the
 * Up button closes the screen.
 */
package lt.velsanix.android.ui.activity;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import lt.velsanix.android.R;
import lt.velsanix.android.custom.TypefaceSpan;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.util.FontsUtils;
import lt.velsanix.android.util.Utils;

public class AddCCActivity extends EActivity {

    /**
     * Sets the toolbar as the support action bar before reading it back. The title is styled
     * through a span, and the home button is enabled as Up.
     */
    private void setupToolbarAndTitle() {
        final Toolbar tToolBar = (Toolbar) findViewById(R.id.app_bar_top);
        Utils.tintOverflowIcon(tToolBar);
        setSupportActionBar(tToolBar);
        final ActionBar tActionBar = getSupportActionBar();
        if (tActionBar != null) {
            final String tTitle = getString(R.string.app_name);
            SpannableString tTitleStr = new SpannableString(tTitle);
            tTitleStr.setSpan(new TypefaceSpan(this, FontsUtils.getInstance(this).getRegularTypeface()), 0, tTitleStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tActionBar.setTitle(tTitleStr);
            tActionBar.setDisplayHomeAsUpEnabled(true);
            tActionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_cc);
        setupToolbarAndTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up simply finishes the activity, returning to whichever screen started it.
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
