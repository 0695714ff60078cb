// Stand-in for the Foursquare API client: searches the venues of foursquare/venues.json on the classpath.
package fi.foyt.foursquare.api;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import fi.foyt.foursquare.api.entities.CompactVenue;
import fi.foyt.foursquare.api.entities.Location;
import fi.foyt.foursquare.api.entities.MiniVenue;
import fi.foyt.foursquare.api.entities.Recommendation;
import fi.foyt.foursquare.api.entities.RecommendationGroup;
import fi.foyt.foursquare.api.entities.Recommended;
import fi.foyt.foursquare.api.entities.VenuesAutocompleteResult;

/**
 * Unlike the real Foursquare client, which calls the Foursquare web API with the client id and
 * secret, this stub never goes over the network and answers from the venues file bundled on the
 * classpath.
 */
public class FoursquareApi {

	private static final String VENUES_FILE = "/foursquare/venues.json";
	private static final int DEFAULT_LIMIT = 30;

	/** One entry of the venues file. */
	private static class Venue {
		String name;
		String address;
		String city;
		double lat;
		double lng;
	}

	/** A venue with its distance from the searched point. */
	private static class Hit {
		final Venue venue;
		final double distance;

		Hit(Venue venue, double distance) {
			this.venue = venue;
			this.distance = distance;
		}

		Location location() {
			return new Location(venue.address, venue.city, venue.lat, venue.lng, distance);
		}
	}

	private static Venue[] venues;

	/** The client id, secret and redirect address are not needed by the local search. */
	public FoursquareApi(String clientId, String clientSecret, String redirectUrl) {
	}

	/** Venues nearest to ll first, within radius metres when given, named with query when given. */
	public Result<Recommended> venuesExplore(String ll, Double llAcc, Double alt, Double altAcc, Integer radius, String section, String query, Integer limit, String basis) {
		// llAcc, alt, altAcc, section and basis are ignored here, whereas the real client sends
		// them with the explore request.
		double[] point = parsePoint(ll);
		if (point == null)
			return new Result<Recommended>(new ResultMeta(400, "param_error", "Invalid ll: " + ll), null);
		List<Hit> hits = search(point, radius, query, limit);
		Recommendation[] items = new Recommendation[hits.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = new Recommendation(new CompactVenue(hits.get(i).venue.name, hits.get(i).location()));
		return new Result<Recommended>(new ResultMeta(200, null, null), new Recommended(new RecommendationGroup[] { new RecommendationGroup(items) }));
	}

	/** Venues whose name has a word starting with query, nearest to ll first. */
	public Result<VenuesAutocompleteResult> venuesSuggestCompletion(String ll, Double llAcc, Double alt, Double altAcc, String query, Integer limit) {
		// llAcc, alt and altAcc are ignored here, whereas the real client sends them with the
		// suggest-completion request.
		double[] point = parsePoint(ll);
		if (point == null)
			return new Result<VenuesAutocompleteResult>(new ResultMeta(400, "param_error", "Invalid ll: " + ll), null);
		if (query == null || query.trim().length() == 0)
			return new Result<VenuesAutocompleteResult>(new ResultMeta(400, "param_error", "Missing query"), null);
		List<Hit> hits = search(point, null, query, limit);
		MiniVenue[] found = new MiniVenue[hits.size()];
		for (int i = 0; i < found.length; i++)
			found[i] = new MiniVenue(hits.get(i).venue.name, hits.get(i).location());
		return new Result<VenuesAutocompleteResult>(new ResultMeta(200, null, null), new VenuesAutocompleteResult(found));
	}

	private static List<Hit> search(double[] point, Integer radius, String query, Integer limit) {
		String prefix = query != null && query.trim().length() > 0 ? fold(query.trim()) : null;
		List<Hit> hits = new ArrayList<Hit>();
		for (Venue venue : loadVenues()) {
			double distance = distance(point[0], point[1], venue.lat, venue.lng);
			if (radius != null && distance > radius)
				continue;
			if (prefix != null && !hasWordStarting(fold(venue.name), prefix))
				continue;
			hits.add(new Hit(venue, distance));
		}
		Collections.sort(hits, new Comparator<Hit>() {
			@Override
			public int compare(Hit a, Hit b) {
				return Double.compare(a.distance, b.distance);
			}
		});
		int max = limit != null && limit > 0 ? limit : DEFAULT_LIMIT;
		return hits.size() > max ? hits.subList(0, max) : hits;
	}

	private static boolean hasWordStarting(String name, String prefix) {
		for (int i = 0; i + prefix.length() <= name.length(); i++) {
			if ((i == 0 || !Character.isLetterOrDigit(name.charAt(i - 1))) && name.startsWith(prefix, i))
				return true;
		}
		return false;
	}

	/** Lower case without accents, so "zalg" finds "Žalgiris". */
	private static String fold(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	/** "lat,lng" as two numbers, or null. */
	private static double[] parsePoint(String ll) {
		if (ll == null)
			return null;
		String[] parts = ll.split(",");
		if (parts.length != 2)
			return null;
		try {
			return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	/** Great-circle distance in metres. */
	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private static synchronized Venue[] loadVenues() {
		if (venues == null) {
			InputStream in = FoursquareApi.class.getResourceAsStream(VENUES_FILE);
			if (in == null)
				throw new IllegalStateException(VENUES_FILE + " is not on the classpath");
			try {
				venues = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Venue[].class);
			} finally {
				try {
					in.close();
				} catch (IOException ignore) {
				}
			}
		}
		return venues;
	}
}
