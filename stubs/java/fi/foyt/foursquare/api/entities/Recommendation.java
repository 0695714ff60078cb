// Stand-in for the Foursquare API client's explore item.
package fi.foyt.foursquare.api.entities;

public class Recommendation {

	private final CompactVenue venue;

	public Recommendation(CompactVenue venue) {
		this.venue = venue;
	}

	public CompactVenue getVenue() {
		return venue;
	}
}
