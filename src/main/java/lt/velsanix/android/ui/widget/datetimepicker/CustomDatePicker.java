/*
 * Date picker that replaces the selection-divider drawable of its month, day and year wheels. It
 * reads the wheels' view ids by reflection from the platform's internal id class and finds those
 * NumberPicker children. It then writes the app's drawable into NumberPicker's private divider
 * field on each one. Every lookup that fails is skipped, and a stack trace is printed only in
 * debug builds. The picker then keeps its default look, and construction does not fail.
 */
package lt.velsanix.android.ui.widget.datetimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;

@SuppressWarnings("JavaReflectionInvocation")
public class CustomDatePicker extends DatePicker {

    public CustomDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        Class<?> idClass = null;

        try {
            try {
                idClass = Class.forName("com.android.internal.R$id");
            } catch (Exception e) {
                if(BuildConfig.debug)
                    e.printStackTrace();
            }

            // Without the internal id class, none of the wheels can be located, so styling stops
            // here.
            if(idClass == null)
                return;

            // Each id field is looked up on its own, so one missing name does not prevent finding
            // the others.
            Field monthField = null;
            try {
                monthField = idClass.getField("month");
            } catch (Exception e) {
                if(BuildConfig.debug)
                    e.printStackTrace();
            }

            Field dayField = null;
            try {
                dayField = idClass.getField("day");
            } catch (Exception e) {
                if(BuildConfig.debug)
                    e.printStackTrace();
            }

            Field yearField = null;
            try {
                yearField = idClass.getField("year");
            } catch (Exception e) {
                if(BuildConfig.debug)
                    e.printStackTrace();
            }

            // findViewById gives null when no child has that id. The cast throws if the view is
            // not a NumberPicker, and the outer catch then ends the styling.
            NumberPicker mMonthSpinner = null;
            if (monthField != null) {
                mMonthSpinner = (NumberPicker) findViewById(monthField.getInt(null));
            }

            NumberPicker mDaySpinner = null;
            if (dayField != null) {
                mDaySpinner = (NumberPicker) findViewById(dayField.getInt(null));
            }

            NumberPicker mYearSpinner = null;
            if (yearField != null) {
                mYearSpinner = (NumberPicker) findViewById(yearField.getInt(null));
            }

            Class<?> numberPickerClass = null;
            try {
                numberPickerClass = Class.forName("android.widget.NumberPicker");
            } catch (Exception e) {
                if(BuildConfig.debug)
                    e.printStackTrace();
            }

            // The field is declared privately on NumberPicker itself, so getDeclaredField is
            // needed, followed by setAccessible below.
            Field selectionDividerField = null;
            if (numberPickerClass != null) {
                try {
                    selectionDividerField = numberPickerClass.getDeclaredField("mSelectionDivider");
                } catch (Exception e) {
                    if(BuildConfig.debug)
                        e.printStackTrace();
                }
            }

            if (selectionDividerField != null) {
                selectionDividerField.setAccessible(true);
                // The wheels are set in order: month, then day, then year. If a wheel is null, set
                // throws for that instance field, and the outer catch skips the wheels that
                // remain.
                selectionDividerField.set(mMonthSpinner, ContextCompat.getDrawable(getContext(), R.drawable.selection_divider));
                selectionDividerField.set(mDaySpinner, ContextCompat.getDrawable(getContext(), R.drawable.selection_divider));
                selectionDividerField.set(mYearSpinner, ContextCompat.getDrawable(getContext(), R.drawable.selection_divider));
            }
            
        } catch (Exception e) {
            // Catches failures from getInt, set and the casts, which leaves the dividers as they
            // were.
            if(BuildConfig.debug)
                e.printStackTrace();
        }
    }
    
}
