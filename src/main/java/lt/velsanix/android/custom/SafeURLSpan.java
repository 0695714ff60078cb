package lt.velsanix.android.custom;

import android.content.ActivityNotFoundException;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Toast;

/**
 * A link that does not crash the screen when no app on the device can open it.
 */
public class SafeURLSpan extends URLSpan {

    public SafeURLSpan(String url) {
        super(url);
    }

    @Override
    public void onClick(View widget) {
        try {
            super.onClick(widget);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(widget.getContext(), getURL(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns an HTML text with &lt;a href&gt; links into styled text whose links are SafeURLSpans.
     */
    public static CharSequence linkify(String html) {
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html));
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new SafeURLSpan(span.getURL()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
