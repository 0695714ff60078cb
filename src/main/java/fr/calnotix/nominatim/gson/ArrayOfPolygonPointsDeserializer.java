/*
 * Gson adapter that maps a JSON array to a PolygonPoint array, passing each element back to the
 * Gson context so the PolygonPoint adapter registered there builds each point; non-array input
 * raises JsonParseException.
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
 * A {@link JsonDeserializer} for {@link PolygonPoint}s array.
 *
 */
public final class ArrayOfPolygonPointsDeserializer implements JsonDeserializer<PolygonPoint[]> {

    @Override
    public PolygonPoint[] deserialize(final JsonElement value, final Type type,
            final JsonDeserializationContext context) {

        PolygonPoint[] result;
        if (value.isJsonArray()) {
            final JsonArray array = value.getAsJsonArray();
            result = new PolygonPoint[array.size()];
            for (int i = 0; i < array.size(); i++) {
                // Order is kept, element i becoming point i, and an empty array gives an empty
                // result.
                result[i] = context.deserialize(array.get(i), PolygonPoint.class);
            }
        } else {
            throw new JsonParseException("Unexpected data: " + value.toString());
        }

        return result;
    }
}
