/*
 * Edit text that reports each completed text change to one optional listener, passing itself as
 * the source view. It registers itself as its own TextWatcher in the constructor, so callers only
 * need setListener.
 */
package lt.velsanix.android.ui.widget.custom;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomEditText extends AppCompatEditText implements TextWatcher {

    private CustomEditTextListener listener;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerTextWatcher();
    }

    private void registerTextWatcher() {
        this.addTextChangedListener(this);
    }

    public void setListener(CustomEditTextListener listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit, including programmatic setText. Nothing is reported while no
        // listener is set.
        if(listener!=null) {
            listener.onTextEdited(this, s);
        }
    }

    public interface CustomEditTextListener {
        void onTextEdited(View v, Editable s);
    }

}
