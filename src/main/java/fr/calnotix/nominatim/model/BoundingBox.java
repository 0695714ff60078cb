/*
 * Holds the four edges of a box in degrees, with a getter and setter for each. Search results get
 * one through the adapter that JsonNominatimClient registers for this class.
 */
package fr.calnotix.nominatim.model;

/**
 * A box of latitudes and longitudes in degrees.
 *
 */
public class BoundingBox {

    /**
     * South and north are latitudes. West and east are longitudes.
     */
    private double south;
    private double north;
    private double west;
    private double east;

    public final double getSouth() {
        return south;
    }

    public final void setSouth(final double south) {
        this.south = south;
    }

    public final double getNorth() {
        return north;
    }

    public final void setNorth(final double north) {
        this.north = north;
    }

    public final double getWest() {
        return west;
    }

    public final void setWest(final double west) {
        this.west = west;
    }

    public final double getEast() {
        return east;
    }

    public final void setEast(final double east) {
        this.east = east;
    }
}
