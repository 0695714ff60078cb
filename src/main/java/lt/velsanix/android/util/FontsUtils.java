/*
 * Gives out three system typefaces, regular, light and medium, created once and shared through one
 * lazily made instance. The many getters are roles mapped onto those three, so changing a field
 * changes every role that returns it.
 */
package lt.velsanix.android.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The typefaces of the app's texts, all from the device's own font families.
 */
public class FontsUtils {

    private static FontsUtils instance;

    private final Typeface regular = Typeface.create("sans-serif", Typeface.NORMAL);
    private final Typeface light = Typeface.create("sans-serif-light", Typeface.NORMAL);
    private final Typeface medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    /**
     * The context is not read; the first call makes the instance.
     */
    public static FontsUtils getInstance(Context context) {
        if (instance == null) {
            instance = new FontsUtils();
        }
        return instance;
    }

    public Typeface getRegularTypeface() {
        return regular;
    }

    public Typeface getDefaultTypeface() {
        return regular;
    }

    public Typeface getTextTypeface() {
        return regular;
    }

    public Typeface getInputTypeface() {
        return regular;
    }

    public Typeface getTypeface() {
        return regular;
    }

    public Typeface getLightTypeface() {
        return light;
    }

    public Typeface getMediumTypeface() {
        return medium;
    }

    public Typeface getButtonTypeface() {
        return medium;
    }
}
