package lt.velsanix.android.ui.widget.datetimepicker;

import java.util.Date;

/**
 * Receives the date and time chosen in a SlideDateTimePicker.
 */
public interface SlideDateTimeListener {

    void onDateTimeSet(Date date);
}
