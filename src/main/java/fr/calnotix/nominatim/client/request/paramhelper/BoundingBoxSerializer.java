/*
 * Turns a query parameter value into text: a BoundingBox becomes its four coordinates joined by
 * commas in west, north, east, south order, each formatted by the DoubleSerializer, and any other
 * value is appended as it is, so null yields "null".
 */
package fr.calnotix.nominatim.client.request.paramhelper;

import fr.calnotix.nominatim.model.BoundingBox;

/**
 * Handles the bounded box query param.
 *
 */
public class BoundingBoxSerializer implements QueryParameterSerializer {

    /**
     * Created once per serializer and reused for all four coordinates.
     */
    private final DoubleSerializer doubleSerializer;

    /**
     * Default constructor.
     */
    public BoundingBoxSerializer() {
        doubleSerializer = new DoubleSerializer();
    }

    @Override
    public String handle(final Object value) {
        final StringBuilder builder = new StringBuilder();

        if (value instanceof BoundingBox) {
            final BoundingBox bb = (BoundingBox) value;
            builder.append(doubleSerializer.handle(Double.valueOf(bb.getWest())));
            builder.append(',');
            builder.append(doubleSerializer.handle(Double.valueOf(bb.getNorth())));
            builder.append(',');
            builder.append(doubleSerializer.handle(Double.valueOf(bb.getEast())));
            builder.append(',');
            builder.append(doubleSerializer.handle(Double.valueOf(bb.getSouth())));
        } else {
            builder.append(value);
        }

        return builder.toString();
    }

}
