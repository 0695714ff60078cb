// Stand-in for the DateSlider widget's time labeler: the minute step of the time row.
package com.googlecode.android.widgets.DateSlider.labeler;

public class TimeLabeler {

	/** Minutes per step of the time row, used when a slider is given no step of its own. */
	public static int MINUTEINTERVAL = 1;
}
