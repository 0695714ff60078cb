/*
 * Edit text whose soft keyboard keeps showing the configured enter action.
 */
package lt.velsanix.android.ui.widget.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText without IME_FLAG_NO_ENTER_ACTION option set in its {@link EditorInfo}
 */
public class CustomActionEditText extends AppCompatEditText {


    public CustomActionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final InputConnection ic = super.onCreateInputConnection(outAttrs);
        // This must run after the super call, because that call fills outAttrs. Only the
        // no-enter-action bit is cleared, and the other imeOptions bits stay as they are.
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return ic;
    }



}
