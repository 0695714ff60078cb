// Stand-in for the Foursquare API client's autocomplete answer.
package fi.foyt.foursquare.api.entities;

public class VenuesAutocompleteResult {

	private final MiniVenue[] venues;

	public VenuesAutocompleteResult(MiniVenue[] venues) {
		this.venues = venues;
	}

	public MiniVenue[] getVenues() {
		return venues;
	}
}
