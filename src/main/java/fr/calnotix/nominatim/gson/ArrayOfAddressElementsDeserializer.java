/*
 * Gson adapter that turns a JSON object into an array of AddressElement key/value pairs, one per
 * property, in the object's entry order; any other JSON shape raises JsonParseException.
 */
package fr.calnotix.nominatim.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import fr.calnotix.nominatim.model.AddressElement;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

/**
 * A {@link JsonDeserializer} for {@link AddressElement}s array.
 *
 */
public final class ArrayOfAddressElementsDeserializer implements JsonDeserializer<AddressElement[]> {

    @Override
    public AddressElement[] deserialize(final JsonElement value, final Type type,
            final JsonDeserializationContext context) {

        AddressElement[] result;
        if (value.isJsonObject()) {
            // The array is sized from the entry count, so each entry fills exactly one slot and an
            // empty object yields an empty array.
            result = new AddressElement[value.getAsJsonObject().entrySet().size()];
            final Set<Map.Entry<String, JsonElement>> entrySet = value.getAsJsonObject().entrySet();

            int i = 0;
            for (final Map.Entry<String, JsonElement> entry: entrySet) {
                result[i] = new AddressElement();
                result[i].setKey(entry.getKey());
                // Values are read with getAsString, so a nested object here throws; e.g.
                // {"city":"Paris"} gives key city and value Paris.
                result[i].setValue(entry.getValue().getAsString());
                i++;
            }

        } else {
            throw new JsonParseException("Unexpected data: " + value.toString());
        }

        return result;
    }
}
