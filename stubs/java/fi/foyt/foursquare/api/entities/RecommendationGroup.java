// Stand-in for the Foursquare API client's explore group.
package fi.foyt.foursquare.api.entities;

public class RecommendationGroup {

	private final Recommendation[] items;

	public RecommendationGroup(Recommendation[] items) {
		this.items = items;
	}

	public Recommendation[] getItems() {
		return items;
	}
}
