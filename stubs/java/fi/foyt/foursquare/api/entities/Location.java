// Stand-in for the Foursquare API client's venue location.
package fi.foyt.foursquare.api.entities;

public class Location {

	private final String address;
	private final String city;
	private final Double lat;
	private final Double lng;
	private final Double distance;

	public Location(String address, String city, Double lat, Double lng, Double distance) {
		this.address = address;
		this.city = city;
		this.lat = lat;
		this.lng = lng;
		this.distance = distance;
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public Double getLat() {
		return lat;
	}

	public Double getLng() {
		return lng;
	}

	/** Metres from the point searched around. */
	public Double getDistance() {
		return distance;
	}
}
