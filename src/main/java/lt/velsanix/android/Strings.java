/*
 * Null-safe emptiness checks: null and zero-length sequences count as empty, whitespace does not.
 */
package lt.velsanix.android;

public class Strings {
    public static boolean isEmpty(CharSequence string) {
        return string == null || string.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence string) {
        return !isEmpty(string);
    }
}
