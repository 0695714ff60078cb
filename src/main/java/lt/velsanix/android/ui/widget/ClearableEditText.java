package lt.velsanix.android.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import lt.velsanix.android.R;
import lt.velsanix.android.Strings;
import lt.velsanix.android.ui.adapter.TextWatcherAdapter;

/**
 * An {@link EditText} which shows an 'X' button to clear the contents when a text is entered and current focus
 */
public class ClearableEditText extends AppCompatEditText implements View.OnTouchListener, View.OnFocusChangeListener, TextWatcherAdapter.TextWatcherListener {

    public interface Listener {
        void onClear();
    }

    private Drawable clearIcon;
    private OnTouchListener touchListener;
    private OnFocusChangeListener focusListener;
    private Listener listener;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    @SuppressLint("ClickableViewAccessibility")
    private void init() {
        // Index 2 is the right drawable (order: left, top, right, bottom). An icon set there in
        // XML is kept as the clear icon.
        clearIcon = getCompoundDrawables()[2];

        // If no right icon is set, use the default clear drawable
        if (clearIcon == null) {
            clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_highlight_off_black_24dp);
        }
        if (clearIcon != null) {
            clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        }
        // The icon starts hidden but stays stored in clearIcon for setClearIconVisible to restore.
        setClearIconVisible(false);

        // Instead of overriding this class, we set the touch listener ourselves to detect clear tap, and pass other events to the touch listener (if set)
        super.setOnTouchListener(this);
        // This calls super directly because the overridden setters below only store the outside
        // listeners.
        super.setOnFocusChangeListener(this);
        // To show/hide the clear icon if text is changed/removed
        addTextChangedListener(new TextWatcherAdapter(this, this));
    }

    @Override
    public void onTextChange(EditText v, String text) {
        // Text set while the view is unfocused leaves the icon as it is.
        if (isFocused()) {
            setClearIconVisible(Strings.isNotEmpty(text));
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        setClearIconVisible(hasFocus ? Strings.isNotEmpty(getText()) : false);
        if (focusListener != null) {
            focusListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        OnTouchListener l = null;
        // If the clear button is set
        if (getCompoundDrawables()[2] != null) {
            // Detect if the drawable is clicked
            boolean tappedClear = false;
            try {
                final float x = event.getX();
                // The hit area is a full-height strip from the icon's left edge to the right edge
                // of the view. If clearIcon is null, this line throws and the touch goes to the
                // outside listener.
                tappedClear = x > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth();
            } catch (Exception e) {
                // Ignore; treat the touch as not hitting the clear icon
            }

            // If click on X, clear the edit text. ACTION_UP to avoid triggering both up and down
            if (tappedClear) {
                // Every action on the icon is consumed, but the text is cleared only on ACTION_UP,
                // so one tap clears once.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                    if (listener != null) {
                        listener.onClear();
                    }
                }
                // Consume the event, don't dispatch
                return true;
            } else {
                // Other wise set the listener initially set (if it was set before using our setter)
                l = touchListener;
            }
        } else {
            // If there's no X button, dispatch to the initial listener (if it was set)
            l = touchListener;
        }
        if (l != null) {
            return l.onTouch(v, event);
        }
        return false;
    }

    /**
     * Show or hide the clear icon
     */
    protected void setClearIconVisible(boolean visible) {
        final Drawable clearIcon = visible ? this.clearIcon : null;
        // The other three drawables are kept and only the right slot changes.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], clearIcon, getCompoundDrawables()[3]);
    }

    // region Helpers
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Overriding so we keep our own focus listener and forward focus changes to the given one
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        this.focusListener = l;
    }

    /**
     * Overriding so we can use our own touch listener. We get exclusive control over touch events
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        this.touchListener = l;
    }

    // endregion
}
