package fr.calnotix.nominatim.client.request.paramhelper;

/**
 * Enumeration for the different type descriptor OSM objects have.
 *
 */
public enum OsmType {
    /**
     * OSM node.
     */
    NODE("N"),
    /**
     * OSM way.
     */
    WAY("W"),
    /**
     * OSM relation.
     */
    RELATION("R");

    private final String value;

    /**
     * Constructor.
     * @param value the osm type
     */
    OsmType(final String value) {
        this.value = value;
    }

    /**
     * Returns the kind of OSM object the provided value represent.
     * @param input N, W or R
     * @return The OSM type
     */
    public static OsmType from(final String input) {
        final OsmType[] values = OsmType.values();
        OsmType osmType = null;
        // The match on the one-letter code ignores case and the loop stops at the first hit.
        // Unknown or null input returns null.
        for (int i = 0; osmType == null && i < values.length; i++) {
            if (values[i].value.equalsIgnoreCase(input)) {
                osmType = values[i];
            }
        }
        return osmType;
    }

    @Override
    public String toString() {
        // Yields the one-letter code rather than the constant name, so from(toString())
        // round-trips.
        return this.value;
    }
}
