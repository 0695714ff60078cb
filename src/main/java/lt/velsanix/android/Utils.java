package lt.velsanix.android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lt.velsanix.android.util.FontsUtils;

/**
 * Application-wide utility class
 */
public class Utils  {

    /**
     * Currency is not Comparable, so the map orders keys by ISO 4217 code; several locales share
     * one currency and the last one iterated replaces earlier ones.
     */
    private static SortedMap<Currency, Locale> currencyLocales = new TreeMap<>(new Comparator<Currency>() {
        @Override
        public int compare(Currency currency, Currency currency2) {
            return currency.getCurrencyCode().compareTo(currency2.getCurrencyCode());
        }
    });

    static {
        // Locales without a country make Currency.getInstance throw, and those with no currency
        // yield null, which fails in the comparator; both are skipped by the catch.
        for (Locale locale : Locale.getAvailableLocales()) {
            try {
                Currency currency = Currency.getInstance(locale);
                currencyLocales.put(currency, locale);
            } catch (Exception exc) {
                // Locale not a valid iso 3166 country code
            }
        }
    }

    /**
     * Given an ISO4217 currency code, returns the symbol/sign of that currency
     *
     * @param currencyCode ISO 4217 currency code
     * @return The currency sign
     */
    public static String getCurrencySymbol(String currencyCode) {
        try {
            Currency currency = Currency.getInstance(currencyCode);
            Locale currencyLocale = currencyLocales.get(currency);
            return currency.getSymbol(currencyLocale);
        } catch (Exception exc) {
            return null;
        }
    }

    /**
     * Returns the localized name of a car color given an index
     *
     * @param context  Current Android context
     * @param colorStr The color index
     * @return The name of the color such as 'Black' or 'Blue', else null
     */
    public static String getCarColorName(Context context, String colorStr) {
        if (context == null || colorStr == null || colorStr.length() <= 0)
            return null;

        try {
            int colorIndex = Integer.parseInt(colorStr);
            String[] colorNames = context.getResources().getStringArray(R.array.car_colors);
            List<String> colorNameList = Arrays.asList(colorNames);
            String color = colorNameList.get(colorIndex);
            return color;
        } catch (Exception exc) {
            // Invalid color index
            return null;
        }
    }

    /**
     * Returns the icon resource id of a given car type string
     *
     * @param carTypeStr The car type as a string
     * @return The icon resource id
     */
    public static int getCarIconRes(String carTypeStr) {
        int carType = 0;

        // Convert the car type string into an integer
        if (carTypeStr != null && carTypeStr.length() > 0) {
            try {
                carType = Integer.valueOf(carTypeStr);
            } catch (Exception exc) {
                carType = 0;
            }
        }

        // Set the correct car icon res id
        switch (carType) {
            case 1:
                return R.drawable.ic_car_1;

            case 2:
                return R.drawable.ic_car_2;

            case 3:
                return R.drawable.ic_car_3;

            case 4:
                return R.drawable.ic_car_4;

            case 5:
                return R.drawable.ic_car_5;

            case 6:
                return R.drawable.ic_car_6;

            case 7:
                return R.drawable.ic_car_7;

            case 8:
                return R.drawable.ic_car_8;

            case 9:
                return R.drawable.ic_car_9;

            case 10:
                return R.drawable.ic_car_10;

            case 11:
                return R.drawable.ic_car_11;

            case 12:
                return R.drawable.ic_car_12;

            case 13:
                return R.drawable.ic_car_13;

            case 0:
            default:
                return R.drawable.ic_car_0;
        }
    }

    /**
     * Fixes all android DatePicker/TimePicker fonts.
     * Pass either a DatePicker or TimePicker view
     *
     * @param picker A DatePicker or TimePicker
     */
    public static void applyPickerFont(View picker) {
        // See if we were passed a date or time picker
        ViewGroup datePicker = null;
        // A failed cast throws ClassCastException, which is how the picker type is told apart. A
        // null view casts without error and is caught by the null check below.
        try {
            datePicker = (DatePicker) picker;
        } catch (Exception exc) {
            try {
                datePicker = (TimePicker) picker;
            } catch (Exception exc2) {
                // Neither a date nor a time picker was passed -- abort
                return;
            }
        }
        if (datePicker == null)
            return;

        // Traverse into the bowels of the date/time picker
        LinearLayout first = (LinearLayout) datePicker.getChildAt(0);

        // On a time picker whose second child is a NumberPicker, change that picker's font too
        if (datePicker instanceof TimePicker && first.getChildAt(1) instanceof NumberPicker) {
            // The NumberPicker paint draws the wheel rows and each EditText child draws the
            // selected value, so both get the typeface. The paint is set before the EditText cast,
            // so non-EditText children still get it.
            NumberPicker third = (NumberPicker) first.getChildAt(1);
            int childCount = third.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = third.getChildAt(i);
                try {
                    // This finds the private field only when the runtime class is NumberPicker
                    // itself; on a subclass it throws and the font is left unchanged.
                    Field selectorWheelPaintField = third.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(third)).setTypeface(FontsUtils.getInstance(picker.getContext()).getTypeface());
                    ((EditText) child).setTypeface(FontsUtils.getInstance(picker.getContext()).getTypeface());
                    third.invalidate();
                } catch (Exception e) {
                    // don't crash
                }
            }
        }

        // Traverse into the bowels of the date/time picker
        LinearLayout any = (LinearLayout) first.getChildAt(0);

        // Try to change the font of the picker
        for (int i = 0; i < 3; i++) {
            // Checks at most three children of the inner layout; any that are not NumberPickers
            // are ignored.
            try {
                if (any.getChildAt(i) instanceof NumberPicker) {
                    NumberPicker numberPicker = (NumberPicker) any.getChildAt(i);
                    int count = numberPicker.getChildCount();
                    for (int k = 0; k < count; k++) {
                        View child = numberPicker.getChildAt(k);
                        try {
                            Field selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                            selectorWheelPaintField.setAccessible(true);
                            ((Paint) selectorWheelPaintField.get(numberPicker)).setTypeface(FontsUtils.getInstance(picker.getContext()).getTypeface());
                            ((EditText) child).setTypeface(FontsUtils.getInstance(picker.getContext()).getTypeface());
                            numberPicker.invalidate();
                        } catch (Exception e) {
                            // don't crash
                        }
                    }
                }
            } catch (Exception e) {
                // don't crash
            }
        }
    }

    /**
     * Signs a query String with HMAC-SHA256 using the http server key
     *
     * @param query The resulting query string to sign
     * @return The hex-encoded signature
     */
    public static String hmacSha256(String query) {
        if (BuildConfig.debug)
            new StringBuilder().append("sha256() base=").append(query);

        String retString = "";
        String key = "YOUR_HMAC_KEY";

        StringBuilder buf = new StringBuilder();
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret = new SecretKeySpec(key.getBytes(), "HmacSHA1");
            mac.init(secret);

            // getBytes uses the platform default charset, so non-ASCII queries sign differently if
            // that charset differs from the server's.
            byte[] digest = mac.doFinal(query.getBytes());
            for (byte b : digest) {
                int i = b & 0xff;
                String str = Integer.toHexString(i);
                // Pads single-digit bytes so each byte is two characters: 0x0a becomes "0a", not
                // "a".
                if (str.length() == 1) {
                    buf.append('0');
                }
                buf.append(str);
            }
        } catch (Exception exc) {
        }

        retString = buf.toString();

        if (BuildConfig.debug)
            new StringBuilder().append("sha256() returning=").append(retString);

        return retString;
    }

    /**
     * Styles a dialog's title and title bottom divider line
     * @param dialog The dialog to be styled
     */
    public static void styleDialogTitle(Dialog dialog) {
        if (dialog == null || dialog.getContext() == null)
            return;

        // Find title divider and change color
        Integer dividerColor = null;
        try {
            dividerColor = ContextCompat.getColor(dialog.getContext(), R.color.gray_1);
        } catch (Exception exc) {
            // invalid color id
        }
        Integer dividerId = null;
        try {
            // A fully qualified "package:type/name" string lets type and package be passed as
            // null.
            dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        } catch (Exception exc) {
            // invalid id
        }
        if (dividerId != null && dividerColor != null) {
            try {
                View divider = dialog.findViewById(dividerId);
                if (divider != null) {
                    divider.setBackgroundColor(dividerColor);
                }
            } catch (Exception exc) {
                // Title not initialized yet
            }
        }

        // Find the standard Android alert title and change its color
        Integer titleTextId = null;
        try {
            titleTextId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        } catch (Exception exc) {
            // invalid id
        }

        if (titleTextId != null && dividerColor != null) {
            try {
                TextView title = (TextView) dialog.findViewById(titleTextId);
                if (title != null) {
                    // The title text uses the same gray_1 colour as the divider.
                    title.setTextColor(dividerColor);
                }
            } catch (Exception exc2) {
                // Title not initialized yet
            }
        }
    }

}
