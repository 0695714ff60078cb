/*
 * Spinner adapter for language names that applies the app's regular typeface to each row. Both the
 * closed view and the drop-down guard against a missing list or a bad position. A failure while
 * binding leaves the row as inflated, is printed in debug builds, and is sent to Crashlytics with
 * the position and list size when that is enabled.
 */
package lt.velsanix.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.util.FontsUtils;

public class LanguagesListAdapter extends ArrayAdapter {

    private Context context;
    private int layoutResId;
    /**
     * The same list handed to ArrayAdapter; it may be null, which getCount treats as empty.
     */
    private List<String> languages;

    public LanguagesListAdapter(Context context, int textViewResourceId, List<String> languages) {
        super(context, textViewResourceId, languages);
        this.context = context;
        this.layoutResId = textViewResourceId;
        this.languages = languages;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows instead of failing.
        return languages != null ? languages.size() : 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Drop-down rows use a fixed layout; closed rows use the constructor's layout.
            row = inflater.inflate(R.layout.default_spinner_dropdown_item, null);
        }
        TextView textView = (TextView) row.findViewById(android.R.id.text1);
        // Catches a null list or an out-of-range position; the row is still returned so the
        // spinner has a view to show.
        try {
            if (languages.get(position) != null) {
                textView.setText(languages.get(position));
                textView.setTypeface(FontsUtils.getInstance(context).getRegularTypeface());
            }
        } catch (Exception e) {
            if (BuildConfig.debug) {
                e.printStackTrace();
            }

            if (BuildConfig.crashlyticsEnabled) {
                // The log line records the position and the list size, or "null" when there is no
                // list, before the exception itself is recorded.
                FirebaseCrashlytics.getInstance().log("LanguagesListAdapter " + "getDropDownView()"
                        + " position=" + position + "; " + "items size=" + (languages != null ? languages.size() : "null"));
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return row;
    }

    @Override
    public Object getItem(int position) {
        // In-range positions read the list directly; other positions go to ArrayAdapter's own
        // lookup.
        if (languages != null && position < languages.size()) {
            return languages.get(position);
        }
        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResId, null);
        }
        TextView textView = (TextView) row.findViewById(android.R.id.text1);
        // Same guard and reporting as the drop-down row.
        try {
            if (languages.get(position) != null) {
                textView.setText(languages.get(position));
                textView.setTypeface(FontsUtils.getInstance(context).getRegularTypeface());
            }
        } catch (Exception e) {
            if (BuildConfig.debug) {
                e.printStackTrace();
            }

            if (BuildConfig.crashlyticsEnabled) {
                FirebaseCrashlytics.getInstance().log("LanguagesListAdapter " + "getView()"
                        + " position=" + position + "; " + "items size=" + (languages != null ? languages.size() : "null"));
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return row;
    }

}
