/*
 * Gson adapter that reads a bounding box from a four-element JSON array in south, north, west,
 * east order; anything but an array raises JsonParseException.
 */
package fr.calnotix.nominatim.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import fr.calnotix.nominatim.model.BoundingBox;

import java.lang.reflect.Type;

/**
 * A {@link JsonDeserializer} for {@link BoundingBox}s.
 *
 */
public final class BoundingBoxDeserializer implements JsonDeserializer<BoundingBox> {

    @Override
    public BoundingBox deserialize(final JsonElement value, final Type type,
            final JsonDeserializationContext context) {

        BoundingBox result;
        if (value.isJsonArray()) {
            final JsonArray array = value.getAsJsonArray();
            result = new BoundingBox();
            // Indexes are fixed: [1.0, 2.0, 3.0, 4.0] gives south 1, north 2, west 3, east 4.
            // Fewer than four elements throws from array.get, and extra elements are ignored.
            result.setSouth(array.get(0).getAsDouble());
            result.setNorth(array.get(1).getAsDouble());
            result.setWest(array.get(2).getAsDouble());
            result.setEast(array.get(3).getAsDouble());
        } else {
            throw new JsonParseException("Unexpected data: " + value.toString());
        }

        return result;
    }
}
