/*
 * Adapter for a list of selectable company rows. Each row shows a name, an optional description, a
 * "new" marker, a price line, a time to arrive and an info icon. Selection, seen flags and prices
 * live on the CompaniesListEntry objects, and getView only renders them. Taps on a row or its icon
 * come back to this adapter, which reads the position from the tapped view's tag and forwards it
 * to the client. The time-to-arrive colour compares each row against the selected entries through
 * getMinPrice, so changing a selection changes how other rows are drawn.
 */
package lt.velsanix.android.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;

import javolution.util.FastList;

import lt.velsanix.android.R;
import lt.velsanix.android.Utils;
import lt.velsanix.android.model.ECalculatedPrice;
import lt.velsanix.android.util.FontsUtils;

public class CompaniesListAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Callback that receives forwarded clicks; both methods get the row position stored as the
     * clicked view's tag.
     */
    public interface CompaniesListAdapterClient {
        void onInfoClicked(int position);
        void onRowClicked(int position);
    }

    private final CompaniesListAdapterClient client;
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Colours resolved once from resources: red for highlighted times, grey otherwise.
     */
    private final int highlightColor, normalColor;

    private final int layoutResId;
    private FastList<CompaniesListEntry> entries;

    /**
     * Currency code passed to Utils.getCurrencySymbol for every price text.
     */
    private final String currency;

    public CompaniesListAdapter(final Activity mainActivity, final CompaniesListAdapterClient client, String currency) {
        super();
        this.context = mainActivity;
        this.inflater = mainActivity.getLayoutInflater();
        this.layoutResId = R.layout.row_company;
        this.entries = new FastList<CompaniesListEntry>();
        this.client = client;
        this.currency = currency;

        highlightColor = ContextCompat.getColor(mainActivity, R.color.red);
        normalColor = ContextCompat.getColor(mainActivity, R.color.gray_4);
    }

    //returns the lowest positive time to arrive among all selected entries
    private Integer getMinPrice() {
        // Stays null when no selected entry has a positive time. Entries without a price, without
        // a time, or with zero or -1 are skipped; for selected times 12, -1 and 8 the result is 8.
        Integer minTime = null;
        ECalculatedPrice price;
        for (CompaniesListEntry entry : getSelectedEntries()) {
            price = entry.price;
            if (price != null && price.getTimeToArriveMin() != null && price.getTimeToArriveMin() > 0) {
                if (minTime == null || price.getTimeToArriveMin() < minTime) {
                    minTime = price.getTimeToArriveMin();
                }
            }
        }
        return minTime;
    }


    public void addEntry(final CompaniesListEntry entry) {
        // Does not notify the list view; callers refresh the adapter after adding.
        entries.add(entry);
    }

    public FastList<CompaniesListEntry> getEntries() {
        return entries;
    }

    @Override
    public CompaniesListEntry getItem(final int position) {
        return entries.get(position);
    }

    public FastList<CompaniesListEntry> getSelectedEntries() {
        // New list, in display order, of the entries whose selected flag is set; it is empty when
        // none are.
        final FastList<CompaniesListEntry> result = new FastList<CompaniesListEntry>();
        for (final CompaniesListEntry entry : entries) {
            if (!entry.selected)
                continue;
            result.add(entry);
        }
        return result;
    }

    @Override
    public int getCount() {
        return this.entries.size();
    }

    @Override
    public long getItemId(final int position) {
        try {
            // The hash includes selected, so toggling an entry changes its id; an out-of-range
            // position gives -1.
            return this.entries.get(position).hashCode();
        } catch (final Exception e) {
            return -1;
        }
    }

    @Override
    public View getView(final int position, View row, final ViewGroup parent) {
        if (row == null)
            row = inflater.inflate(this.layoutResId, parent, false);

        final CompaniesListEntry entry = getItem(position);

        final RelativeLayout rlSelect = (RelativeLayout)row.findViewById(R.id.rl_r_company);
        // The position is stored as an Integer tag so onClick can tell which row was tapped. It is
        // set on every bind because recycled rows move between positions.
        rlSelect.setTag(Integer.valueOf(position));
        rlSelect.setOnClickListener(this);

        final CheckBox selectedCheckBox = (CheckBox) row.findViewById(R.id.cb_r_company);
        selectedCheckBox.setChecked(entry.selected);

        final TextView textView = ((TextView) row.findViewById(R.id.tv_r_company));
        textView.setTypeface(FontsUtils.getInstance(context).getRegularTypeface());
        textView.setText(entry.name);

        final TextView tvNewlySeen = ((TextView) row.findViewById(R.id.tv_r_company_seen));
        tvNewlySeen.setTypeface(FontsUtils.getInstance(context).getRegularTypeface());
        //apply seen tag logic
        if(!entry.seen){
            tvNewlySeen.setVisibility(View.VISIBLE);
        }else {
            tvNewlySeen.setVisibility(View.GONE);
        }

        //description
        final TextView tvDescription = ((TextView) row.findViewById(R.id.tv_r_company_short_description));
        tvDescription.setTypeface(FontsUtils.getInstance(context).getRegularTypeface());
        // Only a non-empty description shows; a null or empty one hides the view so it takes no
        // space.
        if (entry.description != null && entry.description.length() > 0) {
                tvDescription.setText(entry.description);
                tvDescription.setVisibility(View.VISIBLE);

        } else {
            tvDescription.setVisibility(View.GONE);
        }

        //calculated price
        final TextView calculatedText = ((TextView) row.findViewById(R.id.tv_r_company_calculated_price));
        calculatedText.setTypeface(FontsUtils.getInstance(context).getRegularTypeface());
        // Entries whose id contains this fixed value never show a price line.
        if (entry.companyId != null && entry.companyId.contains("6e42de6c-f191-4294-a8ef-6365c6898e33")){
            calculatedText.setVisibility(View.GONE);
        }else {
            // show price text
            if (entry.price == null || entry.price.getMin() == null || entry.price.getMax() == null) {
                if (entry.priceNote != null) {
                    calculatedText.setVisibility(View.VISIBLE);
                    final String text = row.getContext().getString(R.string.msg_calculated_price_from_company, "<b>" + entry.priceNote + "</b>", "<b>" + Utils.getCurrencySymbol(currency) + "</b>");
                    // API 24 and up take an explicit HTML mode flag; older versions use the
                    // single-argument call.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        calculatedText.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        calculatedText.setText(Html.fromHtml(text));
                    }
                } else {
                    calculatedText.setVisibility(View.GONE);
                }
            } else {
                //paint calculated price
                try {
                    // Both bounds get two decimals in the default locale, and equal bounds print
                    // once. Min 10 and max 15.3 give "10.00-15.30"; 12.5 and 12.5 give just
                    // "12.50".
                    String calculatedStr = new StringBuilder()
                            .append(new DecimalFormat("0.00").format(entry.price.getMin()))
                            .append(
                                    entry.price.getMin().equals(entry.price.getMax())
                                            ? ""
                                            : "-" + new DecimalFormat("0.00").format(entry.price.getMax())).toString();

                    String calculatedUnformatted =
                            row.getContext().getString(R.string.calculated_price) + " "
                            + "<b>"
                            + calculatedStr
                            + " "
                            + Utils.getCurrencySymbol(currency)
                            + "</b>";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        calculatedText.setText(Html.fromHtml(calculatedUnformatted, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        calculatedText.setText(Html.fromHtml(calculatedUnformatted));
                    }
                    calculatedText.setVisibility(View.VISIBLE);
                } catch (final Exception e) {
                    // Any failure while formatting hides the price line instead of showing partial
                    // text.
                    calculatedText.setVisibility(View.GONE);
                }
            }
        }

        // time to arrive
        final TextView timeToArriveTextView = ((TextView) row.findViewById(R.id.tv_r_company_time_to_arrive));
        timeToArriveTextView.setTypeface(FontsUtils.getInstance(context).getMediumTypeface());
        //-1 is shown with a fixed text instead of the time
        Integer timeToArrive = (entry.price != null ? entry.price.getTimeToArriveMin() : null);
        // Only -1 or a positive time shows the view; null, zero and other negatives hide it.
        if ( timeToArrive!=null && (timeToArrive == -1 || timeToArrive > 0 )){
            timeToArriveTextView.setVisibility(View.VISIBLE);

            //set time to arrive
            String timeToArrive_Str = entry.price.getTimeToArrive();
            // A non-empty text from the price wins. Otherwise -1 shows a fixed prompt, and a
            // positive value is formatted into the time string.
            if (timeToArrive_Str != null && !timeToArrive_Str.isEmpty()){
                timeToArriveTextView.setText(entry.price.getTimeToArrive());
            } else if (timeToArrive==-1) {
                timeToArriveTextView.setText(context.getString(R.string.company_time_to_arrive_click_for_info));
            } else {
                timeToArriveTextView.setText(context.getString(R.string.company_time_to_arrive, timeToArrive));
            }

            //highlight (red) the time if it is shorter than the shortest among selected entries, or equal to it on an unselected entry
            Integer minPriceTimeToArrive = getMinPrice();
            // Example: with selected times 10 and 15, the minimum is 10. A row with 8 is red, an
            // unselected row with 10 is red, the selected row with 10 is grey, and 15 is grey.
            // When no selected entry has a positive time, every positive time is red; -1 is always
            // grey.
            timeToArriveTextView.setTextColor( (minPriceTimeToArrive==null && timeToArrive > 0)
                    || (minPriceTimeToArrive!=null && timeToArrive>0 && (timeToArrive < minPriceTimeToArrive || (timeToArrive.equals(minPriceTimeToArrive) && !entry.selected))) ? //less than min or (equal to min and not selected)
                    highlightColor : normalColor);
        }else{
            timeToArriveTextView.setVisibility(View.GONE);
        }

        //info image
        final ImageView infoImageView = (ImageView) row.findViewById(R.id.iv_r_company_info);
        // Carries the same position tag as the row area so onClick forwards the right index.
        infoImageView.setTag(Integer.valueOf(position));
        infoImageView.setOnClickListener(this);

        if (entry.hasInfo)
            infoImageView.setVisibility(View.VISIBLE);
        else
            infoImageView.setVisibility(View.GONE);

        return row;
    }


    @Override
    public void onClick(final View v) {
        // Dispatches on the id of the clicked view; both views get this adapter as listener in
        // getView, and any other id is ignored. A missing or non-Integer tag, or an exception from
        // the client, is caught and the click is dropped.
        switch (v.getId()) {
            case R.id.iv_r_company_info:
                try {
                    client.onInfoClicked((Integer)v.getTag());
                } catch (final Exception e) {
                }
                break;
            case R.id.rl_r_company:
                try {
                    client.onRowClicked((Integer)v.getTag());
                } catch (final Exception e) {
                }
                break;
        }
    }

    /**
     * Data for one company row. Selection, price, price note and the seen flags can change and are
     * read on every bind; the other fields are fixed at construction.
     */
    public static final class CompaniesListEntry {

        public final String companyId;
        public final String name;
        public final String description;
        public final int[] options;
        public boolean selected;
        public final boolean hasInfo;
        public final boolean active;
        public ECalculatedPrice price;
        public String priceNote;
        public boolean initiallySeen;
        public boolean seen;
        public boolean flagged;

        public CompaniesListEntry(final String companyId, final String name, final String description, final int[] options, final boolean selected, final boolean active,
                                  final boolean hasInfo, final ECalculatedPrice price, final String priceNote, final boolean seen, final boolean isFlagged) {
            this.companyId = companyId;
            this.name = name;
            this.description = description;
            this.selected = selected;
            this.active = active;
            this.options = options;
            this.hasInfo = hasInfo;
            this.price = price;
            this.priceNote = priceNote;
            // Both flags start from the same argument, so initiallySeen keeps the constructed
            // value while seen can change afterwards.
            this.initiallySeen = seen;
            this.seen = seen;
            this.flagged = isFlagged;
        }

        /**
         * Changes only the flag; the checkbox redraws once the adapter is notified.
         */
        public void toggleSelected() {
            selected = !selected;
        }

        /**
         * Built from the id, the name and the selected and active flags; price and seen leave the
         * hash unchanged.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 17;
            result = prime * result + ((companyId == null) ? 0 : companyId.hashCode());
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + (selected ? 1 : 0);
            result = prime * result + (active ? 1 : 0);
            return result;
        }

    }

}
