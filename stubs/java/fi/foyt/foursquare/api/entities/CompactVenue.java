// Stand-in for the Foursquare API client's venue (explore answers).
package fi.foyt.foursquare.api.entities;

public class CompactVenue extends MiniVenue {

	public CompactVenue(String name, Location location) {
		super(name, location);
	}
}
