/*
 * Adapter for order history rows, each showing from and to places, a time, and a description
 * coloured by the order status. Rows use a view holder stored in the row's tag, so view lookups
 * and typefaces happen only when a row is first inflated, and recycled rows just get new values.
 * setEntries replaces the list and removeAt shrinks it; neither notifies the list view, so callers
 * refresh the adapter themselves.
 */
package lt.velsanix.android.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import javolution.util.FastList;

import lt.velsanix.android.R;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.util.FontsUtils;

public final class HistoryListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    /**
     * Layout and view ids kept in fields and used by getView when building a new row's holder.
     */
    private final int layoutResId;
    private final int fromLayoutId;
    private final int fromTextId;
    private final int toLayoutId;
    private final int toTextId;
    private final int timeTextId;
    private final int headerTextId;
    private FastList<TextListEntry> entries;

    public HistoryListAdapter(final Activity mainActivity) {
        super();
        this.inflater = mainActivity.getLayoutInflater();
        this.layoutResId = R.layout.row_history;
        this.fromLayoutId = R.id.ll_r_h_from;
        this.fromTextId = R.id.tv_r_h_from;
        this.toLayoutId = R.id.ll_r_h_to;
        this.toTextId = R.id.tv_r_h_to;
        this.timeTextId = R.id.tv_r_h_time;
        this.headerTextId = R.id.tv_r_h_description;
        this.entries = new FastList<TextListEntry>();
    }

    public void clear() {
        // Invalidates rather than reporting a change, so the list view treats the old data as
        // gone.
        entries.clear();
        notifyDataSetInvalidated();
    }

    @Override
    public TextListEntry getItem(final int position) {
        return entries.get(position);
    }

    public TextListEntry findEntryByKey(final String key) {
        // Compares keys ignoring case and returns the first match; returns null when nothing
        // matches or the list is empty.
        for (final TextListEntry historyListEntry : entries)
            if (historyListEntry.getKey().equalsIgnoreCase(key))
                return historyListEntry;
        return null;
    }

    public TextListEntry removeAt(final int position) {
        // Throws for an index outside the list, as List.remove does.
        return entries.remove(position);
    }

    public void setEntries(final FastList<TextListEntry> entries) {
        // Keeps the caller's list itself, so later changes made through that reference show up
        // here.
        this.entries = entries;
    }

    @Override
    public int getCount() {
        return this.entries.size();
    }

    @Override
    public long getItemId(final int position) {
        try {
            // Same hash-based id as the other adapters, with -1 for a bad position.
            return this.entries.get(position).hashCode();
        } catch (final Exception e) {
            return -1;
        }
    }

    @Override
    public View getView(final int position, View row, final ViewGroup parent) {
        TextViewHolder rowHolder;
        // New row: each view is looked up once, fonts are set, and the holder is stored in the
        // row's tag for reuse.
        if (row == null) {
            row = inflater.inflate(layoutResId, parent, false);
            rowHolder = new TextViewHolder();

            rowHolder.fromLayout = (LinearLayout) row.findViewById(fromLayoutId);
            rowHolder.fromText = (TextView) row.findViewById(fromTextId);
            rowHolder.fromText.setTypeface(FontsUtils.getInstance(row.getContext()).getRegularTypeface());

            rowHolder.toLayout = (LinearLayout) row.findViewById(toLayoutId);
            rowHolder.toText = (TextView) row.findViewById(toTextId);
            rowHolder.toText.setTypeface(FontsUtils.getInstance(row.getContext()).getRegularTypeface());

            rowHolder.timeText = (TextView) row.findViewById(timeTextId);
            rowHolder.timeText.setTypeface(FontsUtils.getInstance(row.getContext()).getRegularTypeface());

            rowHolder.descriptionText = (TextView) row.findViewById(headerTextId);
            rowHolder.descriptionText.setTypeface(FontsUtils.getInstance(row.getContext()).getRegularTypeface());

            row.setTag(rowHolder);
        } else {
            // Recycled row: the holder from its tag already has its views and fonts.
            rowHolder = (TextViewHolder) row.getTag();
        }
        final TextListEntry entry = getItem(position);
        // A null or empty from or to hides its whole layout, not just the text.
        if (entry.from != null && entry.from.length() != 0) {
            rowHolder.fromText.setText(entry.from);
            rowHolder.fromLayout.setVisibility(View.VISIBLE);
        } else {
            rowHolder.fromLayout.setVisibility(View.GONE);
        }
        if (entry.to != null && entry.to.length() != 0) {
            rowHolder.toText.setText(entry.to);
            rowHolder.toLayout.setVisibility(View.VISIBLE);
        } else {
            rowHolder.toLayout.setVisibility(View.GONE);
        }
        // The time line always shows, with a dash when no time is given.
        if (entry.time != null && entry.time.length() > 0) {
            rowHolder.timeText.setText(entry.time);
        } else {
            rowHolder.timeText.setText("-");
        }
        if (entry.description != null && entry.description.length() > 0) {
            rowHolder.descriptionText.setText(entry.description);
            rowHolder.descriptionText.setVisibility(View.VISIBLE);
        } else {
            rowHolder.descriptionText.setVisibility(View.GONE);
        }

        // The numeric status is compared with the ordinals of three order statuses, in this order.
        // The first threshold the status is below decides the colour: below Arriving is yellow,
        // below Carrying green, below Canceled dark grey, and anything else red.
        if (entry.status < EOrder.OrderStatus.Arriving.ordinal() ) {
            rowHolder.descriptionText.setTextColor(ContextCompat.getColor(row.getContext(), R.color.yellow_main));
        }  else if (entry.status < EOrder.OrderStatus.Carrying.ordinal() ) {
            rowHolder.descriptionText.setTextColor(ContextCompat.getColor(row.getContext(), R.color.green_1));
        }  else if (entry.status < EOrder.OrderStatus.Canceled.ordinal() ) {
            rowHolder.descriptionText.setTextColor(ContextCompat.getColor(row.getContext(), R.color.gray_dark));
        } else  { //Status >= canceled
            rowHolder.descriptionText.setTextColor(ContextCompat.getColor(row.getContext(), R.color.red_1));
        }

        // Copies the entry's tag into the holder, which the row carries as its own tag, so code
        // holding the row can reach it.
        rowHolder.tag = entry.tag;
        return row;
    }

    /**
     * Holder cached in each row's tag, with the row's views and the tag of the entry it currently
     * shows.
     */
    public final static class TextViewHolder {

        public Object tag;
        public LinearLayout fromLayout;
        public TextView fromText;
        public LinearLayout toLayout;
        public TextView toText;
        public TextView timeText;
        public TextView descriptionText;

    }

    /**
     * One history row. Only the key is fixed; the display fields, the status and the tag are
     * public and can be changed in place.
     */
    public static class TextListEntry {

        private final String key;
        public String from;
        public String to;
        public String time;
        public String description;
        public int status;
        public Object tag;
        public long timestamp;

        public TextListEntry(final String key, final String from, final String to, final String time, final long timestamp, final String description, final int status) {
            super();
            this.key = key;
            this.from = from;
            this.to = to;
            this.time = time;
            this.timestamp = timestamp;
            this.description = description;
            this.status = status;
        }

        public String getKey() {
            return key;
        }

        /**
         * Uses the key, the four text fields and the tag; status and timestamp leave the hash
         * unchanged.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 17;
            result = prime * result + ((key == null) ? 0 : key.hashCode());
            result = prime * result + ((from == null) ? 0 : from.hashCode());
            result = prime * result + ((to == null) ? 0 : to.hashCode());
            result = prime * result + ((time == null) ? 0 : time.hashCode());
            result = prime * result + ((description == null) ? 0 : description.hashCode());
            result = prime * result + ((tag == null) ? 0 : tag.hashCode());
            return result;
        }

    }

}
