/*
 * View pager holding a date picker page and a time picker page, sized to its tallest child.
 * Touches are split. A move that passes the paging slop horizontally goes to the pager for paging.
 * Other events go to the picker on the current page (0 for date, 1 for time) and then to the
 * pager's own touch handling. During measuring it finds both pickers by id and attaches one-shot
 * layout listeners that record their heights. Once both heights are known, the larger one becomes
 * the minimum height.
 */
package lt.velsanix.android.ui.widget.datetimepicker;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.viewpager.widget.ViewPager;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;

public class CustomViewPager extends ViewPager {

    private TimePicker timePicker;
    private DatePicker datePicker;

    /**
     * The start point of the current gesture, set on ACTION_DOWN and compared with each move.
     */
    private float downX;
    private float downY;
    private float moveX;
    private float moveY;
    /**
     * The minimum horizontal travel in pixels before a move counts as a page swipe, taken from the
     * platform's paging slop.
     */
    private float touchSlop;

    private TimePickerGlobalLayoutListener timePickerListener;
    private DatePickerGlobalLayoutListener datePickerListener;
    
    /**
     * A value of 0 means not measured yet; the minimum height waits until both values are
     * positive.
     */
    private int datePickerHeight = 0;
    private int timePickerHeight = 0;

    /**
     * Keeps onMeasure, which runs many times, from adding the same layout listener more than once.
     */
    private boolean datePickerListenerAttached = false;
    private boolean timePickerListenerAttached = false;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
    	// Initialize height values:
    	datePickerHeight = 0;
    	timePickerHeight = 0;
    	// Initialize listener trackers:
    	datePickerListenerAttached = false;
    	timePickerListenerAttached = false;
    	// Determine touch slop:
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledPagingTouchSlop();
        
        // Init listeners:
        datePickerListener = new DatePickerGlobalLayoutListener();
        timePickerListener = new TimePickerGlobalLayoutListener();
    }

    /** Set minimum height: max value from the two similar pickers */
    private void updateMinimumHeight() {
    	// Only when both heights are positive is the minimum set, to the larger of the two: 400
    	// and 450 px give 450. While either height is 0, the earlier minimum stays.
    	if(BuildConfig.debug) {
	    	StringBuilder logs = new StringBuilder();
	    	logs.append("invalidateHeight() mDatePickerHeight=");
	    	logs.append(datePickerHeight);
	    	logs.append("; mTimePickerHeight=");
	    	logs.append(timePickerHeight);
    	}
    	
        // Update pager minimum height:
        if(datePickerHeight>0L && timePickerHeight>0L)
        	setMinimumHeight(Math.max(datePickerHeight, timePickerHeight));
    }

    /**
     * Horizontal swipe
     * @param downX Down X
     * @param downY Down Y
     * @param currentX Move X
     * @param currentY Move Y
     * @return Horizontal swipe?
     */
    private boolean isHorizontalSwipe(float downX, float downY, float currentX, float currentY) {
        // A move is horizontal once |dx| passes the slop and also exceeds |dy|. With a slop of 16,
        // dx 30 with dy 10 qualifies, dx 30 with dy 40 does not, and dx 12 never does.
        final float diffX = (currentX - downX);
        return  Math.abs(diffX) > touchSlop && Math.abs(diffX) > Math.abs(currentY - downY);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch(ev.getAction()) {
        // ACTION_DOWN only records the start point, then continues to the picker and pager
        // handling below.
        case MotionEvent.ACTION_DOWN:
        	try {
        		downX = ev.getX();
        		downY = ev.getY();
        	}
        	catch (Exception e) {
        		// ignore
        	}
            break;
        case MotionEvent.ACTION_MOVE:
        	try {
        		moveX = ev.getX();
        		moveY = ev.getY();
        	}
        	catch (Exception e) {
        		// ignore
        	}
            // A horizontal move is handed to the pager's full dispatch and returned at once, so
            // the picker does not get it. If that dispatch throws, the move falls through to the
            // picker.
            if(isHorizontalSwipe(downX, downY, moveX, moveY)) {
            	// Dispatch event:
            	try {
            		return super.dispatchTouchEvent(ev);
            	}
            	catch (Exception e) {
            		// ignore
            	}
            }
            break;
        }

        // Every other event goes to the picker on the visible page. Pages other than 0 and 1 send
        // nothing to a picker.
        switch(getCurrentItem()) {
        case 0:
            if(datePicker != null) {
            	try {
            		datePicker.dispatchTouchEvent(ev);
            	}
            	catch(Exception e) {
            		// ignore
            	}
            }
            	
            break;
        case 1:
            if(timePicker != null) {
            	try {
            		timePicker.dispatchTouchEvent(ev);
            	}
            	catch(Exception e) {
            		// ignore
            	}
            }
            	
            break;
        }

        try {
        	// The pager also handles the event itself, so taps and vertical moves reach both the
        	// picker and the pager. An exception here reports the event as not handled.
        	return super.onTouchEvent(ev);
        }
        catch (Exception e) {
			return false;
		}
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child is measured with unbounded height, and the tallest child fixes the pager's
        // exact height. For example, pages of 380 and 420 px make the pager 420 px tall.
        int height = 0;
        for(int i = 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int h = child.getMeasuredHeight();
            if(h > height) height = h;
        }

        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Looked up on every measure so the fields point at the pickers once the pages exist. The
        // flags limit each picker to a single listener attach.
        datePicker = findViewById(R.id.datePicker);
        if(datePicker != null && !datePickerListenerAttached) {
        	datePickerListenerAttached = true;
            datePicker.getViewTreeObserver().addOnGlobalLayoutListener(datePickerListener);
        }

        timePicker = findViewById(R.id.timePicker);
        if(timePicker != null && !timePickerListenerAttached) {
        	timePickerListenerAttached = true;
            timePicker.getViewTreeObserver().addOnGlobalLayoutListener(timePickerListener);
        }
        
    }

    /** Date picker height listener */
    private class DatePickerGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            // Waits for a layout with a positive height and records it. The listener then removes
            // itself so later layouts cannot change the value, and asks for a minimum-height
            // update. Older platforms only provide the removeGlobalOnLayoutListener name.
            if(datePicker != null && datePicker.getHeight() > 0) {
            	datePickerHeight = datePicker.getHeight();
            	
            	// Log height:
            	if(BuildConfig.debug) {
                	StringBuilder logs = new StringBuilder();
                	logs.append("mDatePicker height=");
                	logs.append(datePicker.getHeight());
            	}
            	
            	// Remove global layout listener:
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    datePicker.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    datePicker.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                
                // Update min height:
                updateMinimumHeight();
            }
        }
    }

    /** Time picker height listener */
    private class TimePickerGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            // Mirrors the date listener for the time picker. Whichever of the two records its
            // height second is the one that sets the minimum height.
            if(timePicker != null && timePicker.getHeight() > 0) {
            	timePickerHeight = timePicker.getHeight();
            	
            	// Log height:
            	if(BuildConfig.debug) {
                	StringBuilder logs = new StringBuilder();
                	logs.append("mTimePicker height=");
                	logs.append(timePicker.getHeight());
            	}
            	
            	// Remove global layout listener:
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    timePicker.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    timePicker.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                
                // Update min height:
                updateMinimumHeight();
            }
        }
    }
    
}
