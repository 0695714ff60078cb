/*
 * Address record filled by Gson from the JSON keys given in the annotations. Fields missing from
 * the JSON stay null, including the boxed coordinates.
 */
package lt.velsanix.android.model;

import com.google.gson.annotations.SerializedName;

public class EAddressInfo {

    @SerializedName("HouseNr")
    String houseNr;

    @SerializedName("Locality")
    String locality;

    @SerializedName("Latitude")
    Double latitude;

    @SerializedName("Longitude")
    Double longitude;

    /**
     * Reads the JSON key exactly as spelled in the annotation.
     */
    @SerializedName("SreetName")
    String streetName;

    public String getHouseNr() {
        return houseNr;
    }

    public Double getLatitude() {
        return latitude;
    }

    public String getLocality() {
        return locality;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getStreetName() {
        return streetName;
    }
}
