// Stand-in for the Foursquare API client's short venue (autocomplete answers).
package fi.foyt.foursquare.api.entities;

public class MiniVenue {

	private final String name;
	private final Location location;

	public MiniVenue(String name, Location location) {
		this.name = name;
		this.location = location;
	}

	public String getName() {
		return name;
	}

	public Location getLocation() {
		return location;
	}
}
