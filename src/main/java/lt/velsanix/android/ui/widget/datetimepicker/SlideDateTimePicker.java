/*
 * Shows a dialog in which the user picks a date on one page and a time on the other, then passes
 * the combined minute to a listener. Builder gathers the settings, and build copies them straight
 * into the fragment's fields; show then adds the dialog with the stored fragment manager.
 * onCreateView wires the views and fills in default colours, and initPickers sets both pickers
 * from the initial date clamped by keepInRange. Tab clicks and swipes both end in selectTab
 * through the pager's page-change listener. OK reads both pickers back through getSelectedDate,
 * which clamps again before the listener is called.
 */
package lt.velsanix.android.ui.widget.datetimepicker;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Calendar;
import java.util.Date;

import lt.velsanix.android.R;

/**
 * Pickup date and time dialog. A CustomViewPager holds the date page and the time page, switched
 * by the two tabs or by a swipe. OK hands the chosen minute, kept between the minimum and maximum
 * dates, to the listener; Cancel only closes.
 */
public class SlideDateTimePicker extends DialogFragment implements View.OnClickListener {

    private FragmentManager fragmentManager;
    private SlideDateTimeListener listener;
    private Date initialDate;
    private Date minDate;
    private Date maxDate;
    /**
     * Null means not chosen, so initPickers follows the device's 12 or 24 hour setting.
     */
    private Boolean is24HourTime;
    /**
     * Zero means unset; onCreateView replaces it with themeColor.
     */
    private int indicatorColor;
    /**
     * Zero means unset; onCreateView replaces it with the accent colour.
     */
    private int themeColor;

    /**
     * These view fields are set in onCreateView, and initPickers, selectTab, getSelectedDate and
     * onClick all read them, so none of those may run before the view exists.
     */
    private CustomViewPager pager;
    private CustomDatePicker datePicker;
    private CustomTimePicker timePicker;
    private TextView dateTab;
    private TextView timeTab;
    private View dateIndicator;
    private View timeIndicator;

    /**
     * Fragments are recreated through this public no-argument constructor, so pickers are made
     * here and configured through Builder.
     */
    public SlideDateTimePicker() {
        super();
    }

    /**
     * Collects the picker's settings; a colour of 0 means not set.
     */
    public static class Builder {

        private final FragmentManager fragmentManager;
        private SlideDateTimeListener listener;
        private Date initialDate;
        private Date minDate;
        private Date maxDate;
        /**
         * Boxed so that leaving setIs24HourTime uncalled keeps null, the follow-the-device case.
         */
        private Boolean is24HourTime;
        private int indicatorColor;
        private int themeColor;

        public Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setListener(SlideDateTimeListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            this.initialDate = initialDate;
            return this;
        }

        public Builder setMinDate(Date minDate) {
            this.minDate = minDate;
            return this;
        }

        public Builder setMaxDate(Date maxDate) {
            this.maxDate = maxDate;
            return this;
        }

        public Builder setIs24HourTime(boolean is24HourTime) {
            this.is24HourTime = is24HourTime;
            return this;
        }

        public Builder setIndicatorColor(int indicatorColor) {
            this.indicatorColor = indicatorColor;
            return this;
        }

        public Builder setThemeColor(int themeColor) {
            this.themeColor = themeColor;
            return this;
        }

        /**
         * Each call gives a new picker carrying the settings gathered so far, so one builder can
         * make several alike pickers.
         */
        public SlideDateTimePicker build() {
            SlideDateTimePicker picker = new SlideDateTimePicker();
            picker.fragmentManager = fragmentManager;
            picker.listener = listener;
            picker.initialDate = initialDate;
            picker.minDate = minDate;
            picker.maxDate = maxDate;
            picker.is24HourTime = is24HourTime;
            picker.indicatorColor = indicatorColor;
            picker.themeColor = themeColor;
            return picker;
        }
    }

    /**
     * Adds the dialog with the manager given to Builder, under a fixed tag.
     */
    public void show() {
        show(fragmentManager, "SlideDateTimePicker");
    }

    /**
     * Callers drop the picker in onPause whether or not it is showing, so a picker that is not
     * added is left alone.
     */
    @Override
    public void dismiss() {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Drops the dialog's title bar and applies the app's dialog theme before any view is made.
        setStyle(STYLE_NO_TITLE, R.style.Theme_etaksistyle_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.dialog_slide_date_time_picker, container, false);

        pager = (CustomViewPager) contentView.findViewById(R.id.vp_d_sdtp);
        dateTab = (TextView) contentView.findViewById(R.id.tv_d_sdtp_date);
        dateTab.setOnClickListener(this);
        timeTab = (TextView) contentView.findViewById(R.id.tv_d_sdtp_time);
        timeTab.setOnClickListener(this);
        dateIndicator = contentView.findViewById(R.id.v_d_sdtp_date_indicator);
        timeIndicator = contentView.findViewById(R.id.v_d_sdtp_time_indicator);
        contentView.findViewById(R.id.tv_d_sdtp_cancel).setOnClickListener(this);
        contentView.findViewById(R.id.tv_d_sdtp_ok).setOnClickListener(this);

        // The indicator takes the theme colour unless it has its own.
        if (themeColor == 0) {
            // Example: with neither colour set, both indicators get the accent colour; with only
            // the theme colour set, the indicators take that colour.
            themeColor = ContextCompat.getColor(getContext(), R.color.accent);
        }
        if (indicatorColor == 0) {
            indicatorColor = themeColor;
        }
        dateIndicator.setBackgroundColor(indicatorColor);
        timeIndicator.setBackgroundColor(indicatorColor);

        // Both pages are inflated once here and kept for the dialog's life; the adapter below only
        // adds and removes these same views.
        final View[] pages = new View[]{
                inflater.inflate(R.layout.page_date_picker, pager, false),
                inflater.inflate(R.layout.page_time_picker, pager, false)
        };
        datePicker = (CustomDatePicker) pages[0].findViewById(R.id.datePicker);
        timePicker = (CustomTimePicker) pages[1].findViewById(R.id.timePicker);
        // Runs only after both pickers are found, since it writes to both.
        initPickers();

        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // The page view itself is the key that instantiateItem returns, so identity is the
                // match.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup collection, int position) {
                collection.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(@NonNull ViewGroup collection, int position, @NonNull Object object) {
                collection.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swipes and tab clicks both reach here, so the tab look changes in one place.
                selectTab(position);
            }
        });
        // The listener reports changes of page, so the starting page's tab is marked here by hand.
        selectTab(0);

        return contentView;
    }

    /**
     * The pickers start at the initial date (now when none was given), kept within the range.
     */
    private void initPickers() {
        Calendar calendar = Calendar.getInstance();
        // Example: with no initial date and a minimum two hours ahead, the pickers open at the
        // minimum rather than now.
        calendar.setTime(keepInRange(initialDate != null ? initialDate : new Date()));

        if (minDate != null) {
            datePicker.setMinDate(minDate.getTime());
        }
        if (maxDate != null) {
            datePicker.setMaxDate(maxDate.getTime());
        }
        // Calendar months start at 0, the same numbering getSelectedDate passes back from the date
        // picker.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        timePicker.setIs24HourView(is24HourTime != null ? is24HourTime : DateFormat.is24HourFormat(getContext()));
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    private void selectTab(int position) {
        // Position 0 is the date page and 1 the time page, the order of the pages array; only the
        // current tab's indicator shows, and INVISIBLE keeps the other's space.
        dateIndicator.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
        timeIndicator.setVisibility(position == 1 ? View.VISIBLE : View.INVISIBLE);
        int selected = ContextCompat.getColor(getContext(), R.color.text_primary);
        int other = ContextCompat.getColor(getContext(), R.color.text_secondary);
        dateTab.setTextColor(position == 0 ? selected : other);
        timeTab.setTextColor(position == 1 ? selected : other);
    }

    private Date keepInRange(Date date) {
        // Bounds are inclusive: a date equal to minDate or maxDate passes unchanged. Either bound
        // may be null, leaving that side open.
        if (minDate != null && date.before(minDate)) {
            return minDate;
        }
        if (maxDate != null && date.after(maxDate)) {
            return maxDate;
        }
        return date;
    }

    /**
     * The day from the date page and the hour and minute from the time page, at second 0.
     */
    private Date getSelectedDate() {
        Calendar calendar = Calendar.getInstance();
        // clear zeroes every field, milliseconds included, so the result lands exactly on the
        // minute.
        calendar.clear();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
        // Clamping here catches a chosen minute outside the range; for example, with minDate at
        // 12:30:45, a choice of 12:30 returns 12:30:45 itself.
        return keepInRange(calendar.getTime());
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.tv_d_sdtp_date:
                // Moving the pager fires onPageSelected, which updates the tabs.
                pager.setCurrentItem(0);
                break;
            case R.id.tv_d_sdtp_time:
                pager.setCurrentItem(1);
                break;
            case R.id.tv_d_sdtp_ok:
                if (listener != null) {
                    // The listener is optional; without one, OK still closes the dialog.
                    listener.onDateTimeSet(getSelectedDate());
                }
                // Goes through the overridden dismiss, which does nothing once the picker is no
                // longer added.
                dismiss();
                break;
            case R.id.tv_d_sdtp_cancel:
                dismiss();
                break;
        }
    }
}
