package fr.calnotix.nominatim.client.request.paramhelper;

import java.util.Locale;

/**
 * Handles double query params: always a dot as decimal separator, whatever the default locale.
 *
 */
public class DoubleSerializer implements QueryParameterSerializer {

    @Override
    public String handle(final Object value) {
        if (value instanceof Double) {
            return String.format(Locale.US, "%.7f", (Double) value);
        }
        return String.valueOf(value);
    }
}
