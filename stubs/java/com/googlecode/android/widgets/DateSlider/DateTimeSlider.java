// Stand-in for the DateSlider widget's date-and-time dialog.
package com.googlecode.android.widgets.DateSlider;

import android.content.Context;

import com.googlecode.android.widgets.DateSlider.labeler.TimeLabeler;

import java.util.Calendar;

public class DateTimeSlider extends DateSlider {

	/** A date row stepping days and a time row stepping minuteInterval minutes (TimeLabeler.MINUTEINTERVAL when not above 0). */
	public DateTimeSlider(Context context, OnDateSetListener listener, Calendar initialTime, Calendar minTime, Calendar maxTime, int minuteInterval) {
		super(context, listener, initialTime, minTime, maxTime);
		int interval = minuteInterval > 0 ? minuteInterval : Math.max(1, TimeLabeler.MINUTEINTERVAL);
		// The start is rounded up to a whole step, e.g. 14:32 with 5 -> 14:35.
		int minuteOfDay = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
		time.add(Calendar.MINUTE, (minuteOfDay + interval - 1) / interval * interval - minuteOfDay);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		clamp();
		addRow(Calendar.DAY_OF_MONTH, 1, "yyyy-MM-dd EEE");
		addRow(Calendar.MINUTE, interval, "HH:mm");
	}
}
