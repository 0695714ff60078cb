/*
 * Converts dp to pixels and gives the screen width, both from display metrics read once, when the
 * shared instance is first made.
 */
package lt.velsanix.android.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and density conversions.
 */
public class DisplayUtils {

    private static DisplayUtils instance;

    private final DisplayMetrics metrics;

    private DisplayUtils(Context context) {
        metrics = context.getApplicationContext().getResources().getDisplayMetrics();
    }

    public static DisplayUtils getInstance(Context context) {
        if (instance == null) {
            instance = new DisplayUtils(context);
        }
        return instance;
    }

    public int dpToPx(int dp) {
        // Example: density 2.5 turns 3 dp into 7.5, rounded to 8 px.
        return Math.round(dp * metrics.density);
    }

    public int getScreenWidth() {
        return metrics.widthPixels;
    }
}
