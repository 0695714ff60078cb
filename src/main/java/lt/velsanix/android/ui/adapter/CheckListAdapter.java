/*
 * Adapter backing a list of checkable text rows. Callers add CheckListEntry objects; the list view
 * asks for the count, the items and the rows, and each row mirrors its entry's text, checked and
 * enabled flags. Check state lives in the entries rather than in the views, so callers set and
 * read it through the entries, for example with getCheckedEntries.
 */
package lt.velsanix.android.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import javolution.util.FastList;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.util.FontsUtils;

public final class CheckListAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;

    /**
     * Layout inflated for each new row; its root must be a CheckedTextView, because getView casts
     * the whole row to one.
     */
    private final int layoutResId;
    private FastList<CheckListEntry> entries;

    public CheckListAdapter(final Activity mainActivity) {
        // Uses the platform's simple checked list item, whose root is a CheckedTextView.
        this(mainActivity, android.R.layout.simple_list_item_checked);
    }

    private CheckListAdapter(final Activity mainActivity, final int layoutResId) {
        super();
        this.context = mainActivity;
        this.inflater = mainActivity.getLayoutInflater();
        this.layoutResId = layoutResId;
        this.entries = new FastList<CheckListEntry>();
    }

    public void addEntry(final CheckListEntry entry) {
        entries.add(entry);
    }

    /**
     * Clears only the entries' flags and does not notify the adapter, so visible rows change only
     * once the list is refreshed.
     */
    public void uncheckAll() {
        for (final CheckListEntry entry : entries)
            entry.checked = false;
    }

    /**
     * notifyDataSetInvalidated tells the list view the data is gone, not merely changed.
     */
    public void clear() {
        entries.clear();
        notifyDataSetInvalidated();
    }

    /**
     * Returns the adapter's own list, so adding or removing through it changes what the adapter
     * shows.
     */
    public FastList<CheckListEntry> getEntries() {
        return entries;
    }

    @Override
    public CheckListEntry getItem(final int position) {
        return entries.get(position);
    }

    /**
     * Builds a new list in display order; an empty adapter or no checked entries gives an empty
     * list, never null.
     */
    public FastList<CheckListEntry> getCheckedEntries() {
        final FastList<CheckListEntry> result = new FastList<CheckListEntry>();
        for (final CheckListEntry entry : entries) {
            if (!entry.checked)
                continue;
            result.add(entry);
        }
        return result;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public long getItemId(final int position) {
        // The id is the entry's hash, which includes checked and enabled, so ticking a row changes
        // its id; a position outside the list yields -1.
        try {
            return entries.get(position).hashCode();
        } catch (final Exception e) {
            return -1;
        }
    }

    @Override
    public View getView(final int position, View row, final ViewGroup parent) {

        // A recycled row is reused as is, so every property below is set on each call to overwrite
        // what the row showed before.
        if (row == null)
            row = inflater.inflate(layoutResId, parent, false);

        final CheckListEntry entry = getItem(position);
        final CheckedTextView checkedRow = (CheckedTextView) row;
        checkedRow.setText(entry.text);
        checkedRow.setChecked(entry.checked);

try{
    // API 23 and up take only the style; older versions need the context variant. Any failure is
    // printed in debug builds and otherwise ignored, leaving the row's current appearance.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        ((CheckedTextView) row).setTextAppearance(R.style.TextDefaultTitle);
    } else {
        ((CheckedTextView)row).setTextAppearance(context, R.style.TextDefaultTitle);
    }
} catch (Exception ex) {
    if(BuildConfig.debug) {
        ex.printStackTrace();
    }
}

        // The typeface is set after the text appearance so the style cannot replace it.
        checkedRow.setTypeface(FontsUtils.getInstance(context).getRegularTypeface());
        checkedRow.setCheckMarkDrawable(R.drawable.new_ic_checkmark);
        // A disabled entry still shows, but its row is drawn disabled.
        row.setEnabled(entry.enabled);
        return row;
    }

    public static final class CheckListEntry {

        public final String key;
        public String text;
        public boolean checked;
        public boolean enabled;

        public CheckListEntry(final String key, final String text, final boolean checked) {
            this(key, text, checked, true);
        }

        public CheckListEntry(final String key, final String text, final boolean checked, final boolean enabled) {
            super();
            this.key = key;
            this.text = text;
            this.checked = checked;
            this.enabled = enabled;
        }

        /**
         * Combines key, text and both flags. For a null key and text, checked false and enabled
         * true: 17*31 = 527, then 527*31 = 16337, 16337*31 = 506447, and 506447*31 + 1 = 15699858.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 17;
            result = prime * result + ((key == null) ? 0 : key.hashCode());
            result = prime * result + ((text == null) ? 0 : text.hashCode());
            result = prime * result + (checked ? 1 : 0);
            result = prime * result + (enabled ? 1 : 0);
            return result;
        }
    }

}
