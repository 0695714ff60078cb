/*
 * Time picker that replaces the selection-divider drawable of its hour, minute and AM/PM wheels.
 * It gets the wheel view ids by reflection from the platform's internal id class, finds the
 * matching NumberPicker children, and sets the app's divider drawable into NumberPicker's private
 * divider field. Any failed step is skipped, with a stack trace only in debug builds, so the
 * picker still builds and keeps its stock dividers.
 */
package lt.velsanix.android.ui.widget.datetimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;

@SuppressWarnings("JavaReflectionInvocation")
public class CustomTimePicker extends TimePicker {

    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        Class<?> idClass = null;

        try {

            try {
                idClass = Class.forName("com.android.internal.R$id");
            } catch (Exception e) {
                if (BuildConfig.debug)
                    e.printStackTrace();
            }

            Field hourField = null;
            Field minuteField = null;
            Field amPmField = null;

            // The three id fields are looked up only when the id class was found, and each one
            // separately, so a missing name leaves just that field null.
            if (idClass != null) {
                try {
                    hourField = idClass.getField("hour");
                } catch (Exception e) {
                    if (BuildConfig.debug)
                        e.printStackTrace();
                }
                try {
                    minuteField = idClass.getField("minute");
                } catch (Exception e) {
                    if (BuildConfig.debug)
                        e.printStackTrace();
                }
                try {
                    amPmField = idClass.getField("amPm");
                } catch (Exception e) {
                    if (BuildConfig.debug)
                        e.printStackTrace();
                }
            }

            // findViewById gives null when no child has that id. A view of another type makes the
            // cast throw, which the outer catch absorbs.
            NumberPicker mHourSpinner = null;
            if (hourField != null) {
                mHourSpinner = (NumberPicker) findViewById(hourField.getInt(null));
            }

            NumberPicker mMinuteSpinner = null;
            if (minuteField != null) {
                mMinuteSpinner = (NumberPicker) findViewById(minuteField.getInt(null));
            }

            NumberPicker mAmPmSpinner = null;
            if (amPmField != null) {
                mAmPmSpinner = (NumberPicker) findViewById(amPmField.getInt(null));
            }

            Class<?> numberPickerClass = null;
            try {
                numberPickerClass = Class.forName("android.widget.NumberPicker");
            } catch (Exception e) {
                if (BuildConfig.debug)
                    e.printStackTrace();
            }

            // The divider field is private and declared on NumberPicker, which is why
            // getDeclaredField and setAccessible are used.
            Field selectionDividerField = null;
            if (numberPickerClass != null) {
                try {
                    selectionDividerField = numberPickerClass.getDeclaredField("mSelectionDivider");
                } catch (Exception e) {
                    if (BuildConfig.debug)
                        e.printStackTrace();
                }
            }

            if (selectionDividerField != null) {
                selectionDividerField.setAccessible(true);
                // The wheels are set in order: hour, then minute, then AM/PM. A null wheel makes
                // set throw, so any later wheels are left unstyled.
                selectionDividerField.set(mHourSpinner, ContextCompat.getDrawable(getContext(), R.drawable.selection_divider));
                selectionDividerField.set(mMinuteSpinner, ContextCompat.getDrawable(getContext(), R.drawable.selection_divider));
                selectionDividerField.set(mAmPmSpinner, ContextCompat.getDrawable(getContext(), R.drawable.selection_divider));
            }
        } catch (Exception e) {
            // Covers access, type and null failures from getInt, set and the casts, and leaves the
            // picker usable.
            if (BuildConfig.debug)
                e.printStackTrace();
        }
    }

}
