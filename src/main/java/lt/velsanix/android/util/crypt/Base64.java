package lt.velsanix.android.util.crypt;

/**
 * Base64 as the server's Basic authorization wants it: one line, no line breaks.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
