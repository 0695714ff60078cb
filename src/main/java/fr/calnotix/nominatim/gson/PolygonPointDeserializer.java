/*
 * Gson adapter that reads a point from a JSON array holding longitude first, then latitude;
 * non-array input raises JsonParseException.
 */
package fr.calnotix.nominatim.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import fr.calnotix.nominatim.model.PolygonPoint;

import java.lang.reflect.Type;

/**
 * A {@link JsonDeserializer} for {@link PolygonPoint}s.
 *
 */
public final class PolygonPointDeserializer implements JsonDeserializer<PolygonPoint> {

    @Override
    public PolygonPoint deserialize(final JsonElement value, final Type type,
            final JsonDeserializationContext context) {

        PolygonPoint result;
        if (value.isJsonArray()) {
            final JsonArray array = value.getAsJsonArray();
            result = new PolygonPoint();
            // E.g. [2.35, 48.85] gives longitude 2.35 and latitude 48.85; a shorter array throws
            // and elements after the second are ignored.
            result.setLongitude(array.get(0).getAsDouble());
            result.setLatitude(array.get(1).getAsDouble());
        } else {
            throw new JsonParseException("Unexpected data: " + value.toString());
        }

        return result;
    }
}
