/*
 * A FrameLayout placed around the map view that reports touch phases, double taps and pinch zoom
 * to an OnTouchListener and decides which events reach the map. Each event first reports down, up
 * or move to the listener and then goes to the gesture detector. Multi-pointer events are consumed
 * by the scale detector, which turns span changes into onZoomIn or onZoomOut, so the map never
 * handles pinches itself. After a multi-touch, the next single-pointer event is swallowed, and so
 * is any other single-pointer event that follows within 350 ms.
 */
package lt.velsanix.android.ui.widget.touchablemap;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

/**
 * Transparent wrapper for touch capturing of map fragment
 */
public class TouchableWrapper extends FrameLayout {

    public interface OnTouchListener {
        void onTouchDown();
        void onTouchMove();
        void onTouchUp();
        void onZoomIn(float ds);
        void onZoomOut(float ds);
        void onDoubleTap();
    }

    private OnTouchListener touchListener;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * Starts true, so the first single-pointer event after creation is also swallowed; each
     * multi-pointer event sets it again.
     */
    private boolean ignoreTouch = true;

    /**
     * Time of the last swallowed event; 0 until the first one.
     */
    private long lastSuppressTime = 0;

    public TouchableWrapper(Context context) {
        super(context);

        final GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (touchListener != null) {
                    touchListener.onDoubleTap();
                }
                return true;
            }
        };

        gestureDetector = new GestureDetector(context, listener);

        scaleDetector = new ScaleGestureDetector(context, new OnScaleGestureListener());
    }

    private boolean isMultiTouch(MotionEvent e) {
        return e.getPointerCount() > 1;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The raw action is compared, so only plain down, up and move match; second-finger down
        // and up actions match no case.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (touchListener != null) {
                    touchListener.onTouchDown();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchListener != null) {
                    touchListener.onTouchUp();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchListener != null) {
                    touchListener.onTouchMove();
                }
        }

        // When the detector handles an event, as on the second down of a double tap, the map does
        // not get it.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        } else if (isMultiTouch(event)) {
            ignoreTouch = true;
            scaleDetector.onTouchEvent(event);
            return true;
        } else {
            if (this.ignoreTouch) {
                this.ignoreTouch = false;
                this.lastSuppressTime = System.currentTimeMillis();
                return true;
            }

            // Example: an event swallowed at t=1000 ms blocks single-pointer events until just
            // before t=1350.
            if (this.lastSuppressTime != 0L && (System.currentTimeMillis() - this.lastSuppressTime) < 350) {
                return true;
            }

            // Only here does an event reach the wrapped map view.
            return super.dispatchTouchEvent(event);
        }
    }

    public void setTouchListener(OnTouchListener listener) {
        this.touchListener = listener;
    }

    private class OnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // ds is the absolute span change since the previous scale event, doubled when
            // reported. For example, spans 200 then 230 give a factor of 1.15, ds 30 and
            // onZoomIn(60). A factor of exactly 1 reports onZoomOut(0).
            float ds = 0;
            final float previousSpan = detector.getPreviousSpan();
            final float spanNow = detector.getCurrentSpan();
            if (previousSpan > spanNow) {
                ds = previousSpan - spanNow;
            } else {
                ds = spanNow - previousSpan;
            }
            if (detector.getScaleFactor() > 1) {
                if (touchListener != null) {
                    touchListener.onZoomIn(ds * 2);
                }
            }else {
                if (touchListener != null) {
                    touchListener.onZoomOut(ds * 2);
                }
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }
}
