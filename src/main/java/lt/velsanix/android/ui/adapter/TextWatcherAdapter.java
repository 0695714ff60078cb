/*
 * Forwards each text change of one EditText to a listener, passing the field together with its
 * full current text; the before and after callbacks do nothing.
 */
package lt.velsanix.android.ui.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class TextWatcherAdapter implements TextWatcher
{
	public interface TextWatcherListener
	{
		void onTextChange(EditText editText, String newValue);
	}

	private final EditText editText;
	private final TextWatcherListener listener;

	public TextWatcherAdapter(EditText editText, TextWatcherListener listener)
	{
		this.editText = editText;
		this.listener = listener;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// s holds the whole current text, so the listener gets the full value, not just the
		// changed span.
		listener.onTextChange(editText, s.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
		int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
