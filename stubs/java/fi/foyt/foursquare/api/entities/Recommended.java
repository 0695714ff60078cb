// Stand-in for the Foursquare API client's explore answer.
package fi.foyt.foursquare.api.entities;

public class Recommended {

	private final RecommendationGroup[] groups;

	public Recommended(RecommendationGroup[] groups) {
		this.groups = groups;
	}

	public RecommendationGroup[] getGroups() {
		return groups;
	}
}
