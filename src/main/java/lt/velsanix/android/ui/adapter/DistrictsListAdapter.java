/*
 * Spinner adapter for a list of strings that applies the app's regular typeface to each row. The
 * closed spinner uses the layout passed to the constructor, while the open drop-down uses a fixed
 * drop-down layout. Both layouts must hold a TextView with android.R.id.text1.
 */
package lt.velsanix.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import lt.velsanix.android.R;
import lt.velsanix.android.util.FontsUtils;

public class DistrictsListAdapter extends ArrayAdapter {

    private Context context;
    private int layoutResId;
    /**
     * The same list handed to ArrayAdapter, kept here so items can be read by position.
     */
    private List<String> items;

    public DistrictsListAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.layoutResId = textViewResourceId;
        this.items = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Drop-down rows always use this layout, whatever layout the constructor received.
            row = inflater.inflate(R.layout.default_spinner_dropdown_item, null);
        }
        TextView textView = (TextView) row.findViewById(android.R.id.text1);
        // A null item leaves the row's text and typeface untouched, so a recycled row keeps what
        // it showed before.
        if ( items.get(position) != null) {
            textView.setText(items.get(position));
            textView.setTypeface(FontsUtils.getInstance(context).getRegularTypeface());
        }
        return row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Closed rows use the constructor's layout.
            row = inflater.inflate(layoutResId, null);
        }
        TextView textView = (TextView) row.findViewById(android.R.id.text1);
        if ( items.get(position) != null) {
            textView.setText(items.get(position));
            textView.setTypeface(FontsUtils.getInstance(context).getRegularTypeface());
        }
        return row;
    }

}
