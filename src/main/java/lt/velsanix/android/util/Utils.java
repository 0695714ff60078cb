/*
 * Static helpers for debug-only logging, showing and hiding the soft keyboard, checking GPS and
 * network state, styling and tinting a toolbar, and reading the device's Android ID. Each method
 * stands alone and keeps no state; the Context or View passed in supplies the system service it
 * needs.
 */
package lt.velsanix.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import lt.velsanix.android.BuildConfig;

/**
 * Helpers the screens share: logging, keyboard, connectivity and toolbar styling.
 */
public class Utils {

    public static void log(String tag, String message, Exception e) {
        // BuildConfig.debug gates the output, so release builds log nothing.
        if (BuildConfig.debug) {
            android.util.Log.d(tag, message, e);
        }
    }

    // The Android log cuts lines at about 4000 characters, so long texts go in pieces
    public static void logLong(String tag, String message) {
        if (BuildConfig.debug) {
            // Example: a 9000-character message is logged as characters 0 to 4000, 4000 to 8000
            // and 8000 to 9000; an empty message logs nothing.
            for (int i = 0; i < message.length(); i += 4000) {
                android.util.Log.d(tag, message.substring(i, Math.min(message.length(), i + 4000)));
            }
        }
    }

    public static void hideKeyboard(View view) {
        // A null view or a missing input service makes this do nothing.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Works from the view's window token, so any view in that window will do.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public static void showKeyboard(Context context, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Also false when no location service is available.
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // False when there is no active network or it is not yet connected.
        return info != null && info.isConnected();
    }

    // The toolbar's title in the app's medium typeface
    public static void styleToolbar(Toolbar toolbar) {
        // Every TextView directly under the toolbar gets the medium typeface, so a subtitle
        // changes too; call it after the title is set, since views made later are not touched.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(FontsUtils.getInstance(toolbar.getContext()).getMediumTypeface());
            }
        }
    }

    public static void tintOverflowIcon(Toolbar toolbar) {
        Drawable icon = toolbar.getOverflowIcon();
        if (icon != null) {
            // mutate gives this icon its own state, so the white tint does not spread to other
            // users of the same drawable.
            Drawable tinted = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(tinted, Color.WHITE);
            toolbar.setOverflowIcon(tinted);
        }
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
