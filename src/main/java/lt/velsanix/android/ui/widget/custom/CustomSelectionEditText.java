/*
 * Edit text that puts the cursor at the end of its trimmed text, minus a settable offset.
 */
package lt.velsanix.android.ui.widget.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/** Custom edit text, supports selection minus */
public class CustomSelectionEditText extends AppCompatEditText {

    private int selectionMinus = 0;

    public CustomSelectionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSelectionChanged(int start, int end) {
        try {
            // The position is the trimmed length minus selectionMinus. For "12.50 " with an offset
            // of 2, that is 5 - 2 = 3. An out-of-range position throws and falls back to 0.
            setSelection(getText().toString().trim().length() - selectionMinus);
        } catch (Exception e) {
            setSelection(0);
        }
    }

    public void setSelectionMinus(int selectionMinus) {
        this.selectionMinus = selectionMinus;
    }

}
