/*
 * Holds one geocoding result as Gson fills it from a Nominatim JSON object. The SerializedName
 * annotations map the server's keys onto the fields. The bounding box, address and polygon point
 * members are parsed by the adapters that JsonNominatimClient registers. Only the OSM type,
 * coordinates, display name and address elements have getters.
 */
package fr.calnotix.nominatim.model;

import com.google.gson.annotations.SerializedName;

/**
 * One place found by the geocoder.
 *
 */
public class Address {

    @SerializedName("place_id")
    private long placeId;

    @SerializedName("osm_type")
    private String osmType;

    @SerializedName("osm_id")
    private String osmId;

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    @SerializedName("display_name")
    private String displayName;

    /**
     * Parsed by the BoundingBox adapter registered in the client.
     */
    @SerializedName("boundingbox")
    private BoundingBox boundingBox;

    /**
     * The JSON "address" member is read through the AddressElement[] adapter registered in the
     * client.
     */
    @SerializedName("address")
    private AddressElement[] addressElements;

    @SerializedName("polygonpoints")
    private PolygonPoint[] polygonPoints;

    public final String getOsmType() {
        return osmType;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final AddressElement[] getAddressElements() {
        return addressElements;
    }
}
