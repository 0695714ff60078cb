// Stand-in for the DateSlider widget: a dialog of rows with -/+ buttons that step a date and time between bounds.
package com.googlecode.android.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DateSlider extends Dialog {

	public interface OnDateSetListener {
		void onDateSet(DateSlider view, Calendar selectedDate);
	}

	protected final Calendar time;
	private final Calendar minTime;
	private final Calendar maxTime;
	private final LinearLayout rows;
	private final List<Runnable> refreshers = new ArrayList<Runnable>();

	protected DateSlider(Context context, final OnDateSetListener listener, Calendar initialTime, Calendar minTime, Calendar maxTime) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.time = (Calendar) (initialTime != null ? initialTime : Calendar.getInstance()).clone();
		this.minTime = minTime;
		this.maxTime = maxTime;
		clamp();

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		content.addView(rows);

		LinearLayout buttons = new LinearLayout(context);
		buttons.setGravity(Gravity.END);
		Button cancel = new Button(context);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onDateSet(DateSlider.this, (Calendar) time.clone());
				dismiss();
			}
		});
		buttons.addView(cancel);
		buttons.addView(ok);
		content.addView(buttons);
		setContentView(content);
	}

	/** Adds a row "- value +" whose buttons move the time by amount of the Calendar field. */
	protected void addRow(final int field, final int amount, String pattern) {
		Context context = getContext();
		final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		// Where the real widget scrolls a strip of labels for each field, each row here only steps
		// by amount per tap of - or +.
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		final Button less = new Button(context);
		less.setText("-");
		final TextView value = new TextView(context);
		value.setGravity(Gravity.CENTER);
		value.setTextSize(20);
		final Button more = new Button(context);
		more.setText("+");
		row.addView(less);
		row.addView(value, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		row.addView(more);
		rows.addView(row);

		less.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				step(field, -amount);
			}
		});
		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				step(field, amount);
			}
		});
		refreshers.add(new Runnable() {
			@Override
			public void run() {
				value.setText(format.format(time.getTime()));
				less.setEnabled(minTime == null || time.after(minTime));
				more.setEnabled(maxTime == null || time.before(maxTime));
			}
		});
		refreshers.get(refreshers.size() - 1).run();
	}

	private void step(int field, int amount) {
		time.add(field, amount);
		clamp();
		for (Runnable refresher : refreshers)
			refresher.run();
	}

	/** Keeps the time within the bounds. */
	protected void clamp() {
		if (minTime != null && time.before(minTime))
			time.setTimeInMillis(minTime.getTimeInMillis());
		if (maxTime != null && time.after(maxTime))
			time.setTimeInMillis(maxTime.getTimeInMillis());
	}
}
