package lt.velsanix.android.util.debug;

import android.content.Context;

/**
 * The app's log: every line goes to the Android log under the app's package name.
 */
public class Log {

    private static String tag = "VelsaNix";

    public static void init(Context context) {
        tag = context.getPackageName();
    }

    public static void debug(String message) {
        android.util.Log.d(tag, message);
    }

    public static void d(String message) {
        debug(message);
    }

    public static void error(String message, Exception e) {
        android.util.Log.e(tag, message, e);
    }

    public static void e(String message) {
        android.util.Log.e(tag, message);
    }

    public static void e(String message, Exception e) {
        error(message, e);
    }
}
