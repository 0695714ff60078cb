package fr.calnotix.nominatim.client.request;

import fr.calnotix.nominatim.client.request.paramhelper.DoubleSerializer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of a reverse geocoding request.
 *
 */
public class NominatimReverseRequest {

    private final DoubleSerializer doubleSerializer = new DoubleSerializer();
    private Double longitude;
    private Double latitude;
    private Integer zoom;
    private boolean addressDetails;

    /**
     * @param longitude the longitude of the point
     * @param latitude the latitude of the point
     */
    public void setQuery(final double longitude, final double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public void setZoom(final int zoom) {
        this.zoom = zoom;
    }

    public void setAddressDetails(final boolean addressDetails) {
        this.addressDetails = addressDetails;
    }

    /**
     * @return the query parameters, in the order they are sent
     */
    public Map<String, String> toParameters() {
        final Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("lat", doubleSerializer.handle(latitude));
        params.put("lon", doubleSerializer.handle(longitude));
        if (zoom != null) {
            params.put("zoom", String.valueOf(zoom));
        }
        params.put("addressdetails", addressDetails ? "1" : "0");
        return params;
    }
}
