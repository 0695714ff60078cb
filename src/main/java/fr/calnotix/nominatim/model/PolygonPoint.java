package fr.calnotix.nominatim.model;

/**
 * Spherical (degrees only) point coordinates (not geohashed).
 *
 */
public class PolygonPoint {

    private double latitude;

    private double longitude;

    /**
     * @return the latitude
     */
    public final double getLatitude() {
        return latitude;
    }

    /**
     * @return 1E6 * latitude
     */
    public final int getLatitudeE6() {
        // The cast truncates toward zero, so 48.1234567 gives 48123456 and -1.5000009 gives
        // -1500000. Beyond about ±2147 degrees the result no longer fits an int.
        return (int) (1E6 * latitude);
    }

    /**
     * @return the longitude
     */
    public final double getLongitude() {
        return longitude;
    }

    /**
     * @return 1E6 * longitude
     */
    public final int getLongitudeE6() {
        return (int) (1E6 * longitude);
    }

    /**
     * @param latitude the latitude to set
     */
    public final void setLatitude(final double latitude) {
        this.latitude = latitude;
    }

    /**
     * @param latitudeE6 the latitude to set as 1E6 * latitude
     */
    public final void setLatitudeE6(final int latitudeE6) {
        // Dividing by the double 1E6 keeps the fraction, so 48123456 becomes 48.123456.
        this.latitude = latitudeE6 / 1E6;
    }

    /**
     * @param longitude the longitude to set
     */
    public final void setLongitude(final double longitude) {
        this.longitude = longitude;
    }

    /**
     * @param longitudeE6 the longitude to set as 1E6 * longitude
     */
    public final void setLongitudeE6(final int longitudeE6) {
        this.longitude = longitudeE6 / 1E6;
    }

}
