/*
 * Builds the address suggestion list for a map-based address picker on a background thread, in
 * stages: locations supplied by the client, Nominatim street search, the Android Geocoder, the
 * app's address API and Foursquare venues. After each stage that adds remote entries, the task
 * builds a new list: the local entries, then the remote ones sorted by
 * LocationsComparatorSecondary. It pushes that list to the client through onSuggestionsLoaded from
 * the worker thread, so results fill in step by step. The client and context are held weakly and
 * read again before each use, and the cancelled flag and isCancelled() are checked between stages.
 * onPreExecute calls onSuggestionsStarted; onPostExecute hands over the final list and then calls
 * onSuggestionsEmpty, as does onCancelled.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import fi.foyt.foursquare.api.FoursquareApi;
import fi.foyt.foursquare.api.Result;
import fi.foyt.foursquare.api.entities.CompactVenue;
import fi.foyt.foursquare.api.entities.MiniVenue;
import fi.foyt.foursquare.api.entities.Recommendation;
import fi.foyt.foursquare.api.entities.RecommendationGroup;
import fi.foyt.foursquare.api.entities.Recommended;
import fi.foyt.foursquare.api.entities.VenuesAutocompleteResult;

import fr.calnotix.nominatim.client.JsonNominatimClient;
import fr.calnotix.nominatim.client.request.ExtendedSearchQuery;
import fr.calnotix.nominatim.client.request.NominatimSearchRequest;
import fr.calnotix.nominatim.model.Address;
import fr.calnotix.nominatim.model.AddressElement;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javolution.util.FastList;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.Const;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.model.EAddressInfo;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.ui.activity.addressselectionmap.comparators.LocationsComparator;
import lt.velsanix.android.ui.activity.addressselectionmap.comparators.LocationsComparatorSecondary;
import lt.velsanix.android.ui.adapter.SearchListAdapter.SearchListAdapterEntry;
import lt.velsanix.android.util.geo.Geo.GeoLocation;

/**
 * Asynchronous task for loading and filtering address results (local
 * locations, Nominatim, Geocoder, API, FourSquare).
 * 
 */
public class UpdateSuggestionsTask extends
		AsyncTask<Void, Void, FastList<SearchListAdapterEntry>> {

	/**
	 * Trimmed query, with null turned into an empty string, so its length alone selects the stages
	 * that run: over 3 characters for Nominatim, over 2 for the API and the name-based Foursquare
	 * search.
	 */
	private final String searchValue;
	private final boolean forceSearch;
	private final EDistrict district;
	/**
	 * Map center used for searches and distance checks; the constructor replaces a zero pair with
	 * the district center.
	 */
	private final double latitude, longitude;
	/**
	 * Compared with 100 to choose the Foursquare explore radius, and used with a floor of 300 as
	 * the distance in meters that counts as near the map center when local entries are ordered.
	 */
	private final float radius;
	/**
	 * When set, skips reverse geocoding, sends zero coordinates to the API, leaves the Foursquare
	 * explore radius unset, puts every local entry first in the final list and enables excludeName
	 * filtering.
	 */
	private final boolean mapSearch;
	/**
	 * A local location whose name matches this, ignoring case, is left out, but only during a map
	 * search.
	 */
	private final String excludeName;
	/**
	 * Set by onCancelled and checked together with isCancelled() between stages, so nothing more
	 * is published after cancellation.
	 */
	private boolean cancelled = false;
	/** reference to activity context */
	/**
	 * reference to activity context
	 */
	private final WeakReference<Context> contextRef;

	/** weak reference to the client receiving suggestions */
	/**
	 * weak reference to the client receiving suggestions
	 */
	private final WeakReference<IUpdateSuggestionsTaskClient> clientRef;

	/**
	 * Constructor
	 * 
	 * @param updateSuggestionsTaskClient
	 *            - client receiving suggestions
	 * @param context
	 *            - reference to activity context (used for Geocoder)
	 * @param searchValue
	 *            - locality search value
	 * @param district
	 *            - necessary for address search
	 * @param latitude
	 *            - latitude of current map center
	 * @param longitude
	 *            - longitude of current map center
	 * @param radius
	 *            - map zoom radius
	 */
	public UpdateSuggestionsTask(
			IUpdateSuggestionsTaskClient updateSuggestionsTaskClient,
			Context context, String searchValue, boolean forceSearch,
			EDistrict district, double latitude, double longitude,
			float radius, boolean mapSearch, String excludeName) {

		// Weak references let the activity and client be released while the task runs; every later
		// use calls get() and skips the work when it returns null.
		this.clientRef = new WeakReference<IUpdateSuggestionsTaskClient>(
				updateSuggestionsTaskClient);
		this.contextRef = new WeakReference<Context>(context);
		this.searchValue = searchValue != null ? searchValue.trim() : "";
		this.forceSearch = forceSearch;
		this.district = district;
		this.radius = radius;
		this.mapSearch = mapSearch;
		this.excludeName = excludeName;
		// Both coordinates exactly zero mean no map position, and both are replaced by the
		// district center; e.g. (0, 0) with a district at (54.69, 25.28) becomes (54.69, 25.28),
		// while (0, 25.1) is kept as given.
		this.latitude = this.district != null && latitude == 0
				&& longitude == 0.0 ? this.district.getLatitude() : latitude;
		this.longitude = this.district != null && latitude == 0
				&& longitude == 0.0 ? this.district.getLongitude() : longitude;

		log("mLatitude=" + this.latitude + "; mLongitude=" + this.longitude);

	}

	/**
	 * Debug logging hook whose body does nothing, so the messages built for it are never written.
	 */
	private static void log(String message) {
		if (BuildConfig.debug) {
			// no-op: messages are not written anywhere
		}
	}

	/**
	 * Retrieve suggestions from FourSquare.
	 * 
	 * @param radius
	 * @param latitude
	 * @param longitude
	 * @return
	 */
	private static CompactVenue[] exploreVenues(Integer radius,
			double latitude, double longitude) {
		log("venuesExplore()");
		// A zero latitude or longitude skips the request and returns null, which the caller treats
		// as no venues.
		if (latitude != 0 && longitude != 0) {
			try {

				// Forces six decimals and a dot separator whatever the device locale, so 54.6872
				// becomes "54.687200" and the "lat,lon" pair keeps its single comma.
				DecimalFormat dept = new DecimalFormat("#.000000");
				DecimalFormatSymbols dfs = dept.getDecimalFormatSymbols();
				dfs.setDecimalSeparator('.');
				dept.setDecimalFormatSymbols(dfs);

				FoursquareApi foursquareApi = new FoursquareApi(
						"YOUR_FOURSQUARE_CLIENT_ID",
						"YOUR_FOURSQUARE_CLIENT_SECRET",
						null);
				// Explores recommended venues around the point within the given radius (null
				// leaves the radius unset), with at most 10 results.
				Result<Recommended> result = foursquareApi.venuesExplore(
						dept.format(latitude) + "," + dept.format(longitude),
						null, null, null, radius, null, null, 10, null);

				// Only the first recommendation group is read, and its venues are copied into an
				// array; a non-200 meta code or any exception ends in null.
				if (result.getMeta().getCode() == 200) {
					ArrayList<CompactVenue> list = new ArrayList<CompactVenue>();
					RecommendationGroup[] groups;
					int groupCount = (groups = result.getResult()
							.getGroups()).length;
					if (groupCount > 0) {
						Recommendation[] items;
						int itemCount = (items = groups[0]
								.getItems()).length;
						for (int index = 0; index < itemCount; index++) {
							Recommendation recommendation = items[index];
							list.add(recommendation.getVenue());
						}
					}
					return (CompactVenue[]) list
							.toArray(new CompactVenue[list.size()]);
				} else {
					log("Error occured while searching for ForSquare venues:");
					log("Error  code: " + result.getMeta().getCode());
					log("Error  type: " + result.getMeta().getErrorType());
					log("Error  detail: " + result.getMeta().getErrorDetail());
				}
			} catch (Exception e) {
				log("Exception occurred while trying to get venue suggestions from ForSquare:"
						+ e.getMessage());
			}
			return null;
		} else {
			log("Could not fetch FourSquare suggestions: invalid params.");
			return null;
		}
	}

	/**
	 * Retrieve suggestions from Foursquare.
	 * 
	 * @param query
	 * @param latitude
	 * @param longitude
	 * @return
	 */
	private static MiniVenue[] suggestVenues(String query, double latitude,
			double longitude) {
		log("venuesSuggest()");
		if (latitude != 0 && longitude != 0) {
			try {

				DecimalFormat dept = new DecimalFormat("#.000000");
				DecimalFormatSymbols dfs = dept.getDecimalFormatSymbols();
				dfs.setDecimalSeparator('.');
				dept.setDecimalFormatSymbols(dfs);

				FoursquareApi foursquareApi = new FoursquareApi(
						"YOUR_FOURSQUARE_CLIENT_ID",
						"YOUR_FOURSQUARE_CLIENT_SECRET",
						null);
				// Asks for autocomplete matches of the query near the point, at most 10 venues; on
				// code 200 the array is returned as given, otherwise null.
				Result<VenuesAutocompleteResult> result = foursquareApi
						.venuesSuggestCompletion(dept.format(latitude) + ","
								+ dept.format(longitude), null, null, null,
								query, 10);

				if (result.getMeta().getCode() == 200) {
					return result.getResult().getVenues();
				} else {
					log("Error occured while searching for ForSquare venues:");
					log("Error code: " + result.getMeta().getCode());
					log("Error type: " + result.getMeta().getErrorType());
					log("Error detail: " + result.getMeta().getErrorDetail());
				}
			} catch (Exception e) {
				log("Exception occurred while trying to get venue suggestions from ForSquare:"
						+ e.getMessage());
			}
			return null;
		} else {
			log("Could not fetch FourSquare suggestions: invalid params.");
			return null;
		}
	}

	/**
	 * Asynchronously retrieve and filter all values.
	 */
	@Override
	protected FastList<SearchListAdapterEntry> doInBackground(Void... params) {

		// Without a district there is nothing to scope the searches, so the result is null and
		// onPostExecute only calls onSuggestionsEmpty.
		if (district == null) {
			return null;
		}

		FastList<SearchListAdapterEntry> suggestions = new FastList<SearchListAdapterEntry>();

		LocationsComparator lc = new LocationsComparator(latitude, longitude);

		String region = "", country = "", query = "", subtitle = "";

		// Local locations and the subtitle strings come from the client; if it is already gone,
		// suggestions stays empty and region, country, query and subtitle stay empty strings.
		IUpdateSuggestionsTaskClient updateSuggestionTaskClient = clientRef
				.get();
		if (updateSuggestionTaskClient != null) {
			List<GeoLocation> locations = updateSuggestionTaskClient
					.findLocations(
							this.district != null ? this.district.getId() : 0,
							searchValue);

			region = updateSuggestionTaskClient.getRegion();
			country = updateSuggestionTaskClient.getCountry();
			query = updateSuggestionTaskClient.getQuery();
			subtitle = updateSuggestionTaskClient.getSearchText();

			// Sorted with LocationsComparator around the map center, and every later publication
			// keeps the local entries in this order.
			Collections.sort(locations, lc);

			String districtName = district != null ? district.getName() : null;
			int counter = 0;
			for (GeoLocation loc : locations) {
				// Blank names are skipped. In a map search with an exclude name, matching names
				// are dropped and the rest are inserted at counter, which equals the list size at
				// that point, so order is kept; in every other case the entry is appended. Local
				// entries use type 1.
				if (loc.name != null && loc.name.trim().length() != 0) {
					if (this.mapSearch) {
						if (this.excludeName != null
								&& !this.excludeName
										.equalsIgnoreCase(loc.name)) {
							suggestions.add(counter,
									new SearchListAdapterEntry(null, loc.name,
											region, districtName, 1, loc));
							counter++;
						} else if (this.excludeName != null) {
							continue;
						} else {
							suggestions.add(new SearchListAdapterEntry(null,
									loc.name, region, districtName, 1, loc));
						}
					} else {
						suggestions.add(new SearchListAdapterEntry(null,
								loc.name, region, districtName, 1, loc));
					}
				}
			}
		}

		if (cancelled
				|| isCancelled()) {
			return null;
		}

		// Bring results to UI
		if (suggestions.size() > 0
				&& !cancelled
				&& !isCancelled()) {

			// Pushes the local entries to the client from the worker thread before any network
			// stage starts, so they appear first.
			IUpdateSuggestionsTaskClient client = clientRef.get();
			if (client != null) {
				client.onSuggestionsLoaded(suggestions);
			}
		}

		// Gathers the entries of every remote stage; it is sorted in place each time it is
		// published and becomes the task's result.
		FastList<SearchListAdapterEntry> remoteSuggestions = new FastList<SearchListAdapterEntry>();

		// Distance from the map center to the district center
		// ------------------------------------------------------------------
		float distanceToDistrict = 0;
		// Straight-line distance in meters from the map center to the district center; it stays 0
		// when either coordinate is zero, which later counts as within the 50000 m (50 km) limit
		// that decides between the map center and the district center.
		if (latitude != 0 && longitude != 0 && district != null) {
			float[] result = new float[1];
			Location.distanceBetween(latitude, longitude,
					district.getLatitude(), district.getLongitude(), result);
			distanceToDistrict = result[0];
		}

		if (cancelled
				|| isCancelled()) {
			return null;
		}

		// Nominatim search; districts outside Lithuania use MapQuest's server
		if (searchValue.length() > 3) {

			try {

				// Lithuanian districts use the default server and others the MapQuest Nominatim
				// endpoint; Const.getServerUrl then receives this URL with the "nominatim/" path,
				// and the client uses its return value.
				String url = "https://geo.maps.example/nominatim/";

				if (this.district != null && this.district.getCountry() != null) {
					if (!this.district.getCountry().getCountryCode().equalsIgnoreCase("lt")) {
						url = "https://open.mapquestapi.com/nominatim/v1/";
					}
				}
				url = Const.getServerUrl("nominatim/", url);

				JsonNominatimClient nominatimClient = new JsonNominatimClient(
						url, "contact@mail.example");

				// Structured search: the query is the street, city and country come from the
				// district, results are limited to the district's country code, address details
				// are requested and at most 5 results are returned.
				NominatimSearchRequest nominatimSearchRequest = new NominatimSearchRequest();
				nominatimSearchRequest
						.addCountryCode(this.district.getCountry().getCountryCode());
				nominatimSearchRequest.setAddress(true);
				ExtendedSearchQuery searchQuery = new ExtendedSearchQuery();
				searchQuery.setCity(this.district.getName());
				searchQuery.setCountry(this.district.getCountry().getName());
				searchQuery.setStreet(this.searchValue);

				nominatimSearchRequest.setLimit(5);
				nominatimSearchRequest.setQuery(searchQuery);
				List<Address> nominatimResponse = nominatimClient
						.search(nominatimSearchRequest);

				for (Address address : nominatimResponse) {

					android.location.Address adres = null;

					// Results with a zero coordinate are skipped; each kept result is collected
					// into an android.location.Address to build one address line and a locality.
					if (address.getLatitude() != 0 && address.getLongitude() != 0) {
						adres = new android.location.Address(Locale.getDefault());
						adres.setLatitude(address.getLatitude());
						adres.setLongitude(address.getLongitude());

						String suburb = null, road = null, houseNumber = null, displayName = null;

						// Without address details the display name is used. Otherwise the first
						// element's value serves as the display name, and house_number, road,
						// suburb, city and town are picked out by key. A town becomes the locality
						// only when no city is set yet, but a city seen later still overwrites it.
						AddressElement[] addressElements = address
								.getAddressElements();
						if (addressElements == null) {
							displayName = address.getDisplayName();
						} else {
							for (AddressElement addressElement : addressElements) {
								if (displayName == null) {
									displayName = addressElement.getValue();
								}
								if (addressElement.getKey().equalsIgnoreCase(
										"house_number")) {
									houseNumber = addressElement.getValue();
								} else if (addressElement.getKey()
										.equalsIgnoreCase("road")) {
									road = addressElement.getValue();
								}
								if (addressElement.getKey().equalsIgnoreCase(
										"suburb")) {
									suburb = addressElement.getValue();
								}
								if (addressElement.getKey().equalsIgnoreCase(
										"city")) {
									adres.setLocality(addressElement.getValue());
								}
								if (addressElement.getKey().equalsIgnoreCase(
										"town")
										&& adres.getLocality() == null) {
									adres.setLocality(addressElement.getValue());
								}
							}
						}

						String addressLine = null;
						// With both road and number the line is "road number", plus ", suburb"
						// when present, wrapped as "name (…)" when the first element is not the
						// house number itself. E.g. name=Cafe, house_number=5, road=Main St,
						// suburb=Old Town gives "Cafe (Main St 5, Old Town)"; when the first
						// element is house_number=5 it gives "Main St 5, Old Town".
						if (houseNumber != null && road != null) {
							addressLine = road + " " + houseNumber;
							if (suburb != null) {
								addressLine = addressLine.trim();
								addressLine = addressLine + ", " + suburb;
							}
							if (displayName != null && !displayName.equals(houseNumber)) {
								addressLine = displayName + " (" + addressLine.trim()
										+ ")";
							}
							adres.setAddressLine(0, addressLine);
						} else {
							// Otherwise the display name is cut at the district name (String.split
							// reads it as a regular expression), and the part before it is kept
							// minus its last two characters, the ", " separator. E.g. "Main St,
							// Vilnius, Lithuania" with district Vilnius gives "Main St"; a leading
							// part of 3 characters or fewer keeps the full display name.
							String[] parts = address.getDisplayName().split(
									this.district.getName());
							if (parts.length > 1 && parts[0].length() > 3) {
								addressLine = parts[0]
										.substring(0, parts[0].length() - 2);
							} else {
								addressLine = address.getDisplayName();
							}
							adres.setAddressLine(0, addressLine);
						}

						try {
							log("Adding from Nominatim: " + adres.getAddressLine(0)
									+ "; latitude=" + adres.getLatitude()
									+ "; longitude=" + adres.getLongitude());
						} catch (Exception e) {
						}

						// Nominatim entries are type 4, with the client's country as subtitle and
						// the parsed locality.
						remoteSuggestions
								.add(new SearchListAdapterEntry(null, adres
										.getAddressLine(0),
										country, adres.getLocality(), 4,
										new GeoLocation(adres.getLatitude(), adres
												.getLongitude(), null)));
					}
				}

			} catch (Exception e) {

				// An exception ends this stage early; entries already added stay, and the task
				// goes on to the Geocoder.
				if (BuildConfig.debug) {
					e.printStackTrace();
				}

			}

		}

		if (cancelled
				|| isCancelled()) {
			return null;
		}

		if (remoteSuggestions.size() > 0
				&& !cancelled
				&& !isCancelled()) {

			IUpdateSuggestionsTaskClient client = clientRef.get();
			if (client != null) {

				// Each publication builds a new list: local entries, then the remote entries
				// sorted in place with LocationsComparatorSecondary around the map center. A
				// failing sort only leaves the remote order as it was.
				FastList<SearchListAdapterEntry> results = new FastList<SearchListAdapterEntry>();
				results.addAll(suggestions);

				try {
					Collections.sort(remoteSuggestions,
							new LocationsComparatorSecondary(latitude, longitude));
				} catch (Exception e) {
					if (BuildConfig.debug) {
						e.printStackTrace();
					}
				}

				results.addAll(remoteSuggestions);

				client.onSuggestionsLoaded(results);
			}
		}

		// -------------------------------------------------------------------

		// ADD FROM GEOCODER:
		// -------------------------------------------------------------------
		if (searchValue.length() > 3 || searchValue.length() == 0) {
			try {
				List<android.location.Address> addresses = null;
				Context context = contextRef.get();

				// Reverse geocode only within 50 km of the selected district
				if (context != null) {
					// The map center is reverse geocoded only for an empty query outside a map
					// search, when the center is known and within 50 km of the district. Otherwise
					// a query longer than 2 characters is forward geocoded as "query, district
					// name", so an empty query during a map search asks the Geocoder nothing.
					if (!mapSearch
							&& searchValue.length() == 0
							&& distanceToDistrict <= 50000
							&& longitude != 0
							&& latitude != 0) {
						addresses = new Geocoder(context, Locale.getDefault())
								.getFromLocation(latitude, longitude, 5);
					} else {
						if (searchValue.length() > 2) {
							addresses = new Geocoder(context, Locale.getDefault())
									.getFromLocationName(
											searchValue + ", "
													+ district.getName(), 5);
						}
					}
				}

				if (addresses != null) {
					for (android.location.Address adres : addresses) {

						// Results 50 km or more from the district center, or without a first
						// address line, are ignored.
						float[] result = new float[1];
						Location.distanceBetween(adres.getLatitude(),
								adres.getLongitude(), district.getLatitude(),
								district.getLongitude(), result);

						String addressLine0 = adres.getMaxAddressLineIndex() >= 0 ? adres
								.getAddressLine(0) : null;
						String lowerCaseAddressLine = addressLine0 != null ? addressLine0
								.toLowerCase() : "";

						// A query over 5 characters that appears in the line accepts the result at
						// once. Any other result needs a thoroughfare, a digit and a word
						// character in its first line; e.g. a 4-letter query is accepted only if
						// the line passes these street checks.
						if (addressLine0 != null
								&& lowerCaseAddressLine != null
								&& result[0] < 50000) {

							// check is address contains searched value
							if (this.searchValue.length() > 5
									&& lowerCaseAddressLine.contains(this.searchValue
											.toLowerCase())) {

							} else {
								if (adres.getThoroughfare() == null) {
									continue;
								} else if (!addressLine0.matches(".*\\d.*")) { // Accept
																				// only
																				// locations
																				// with
																				// street
																				// numbers
									continue;
								} else if (!addressLine0.matches(".*\\w.*")) { // Accept
																				// only
																				// locations
																				// with
																				// street
																				// names
									continue;
								}
							}

							// Shortens Lithuanian street-type words to their usual abbreviations,
							// e.g. "Laisvės alėja 5" becomes "Laisvės al. 5"; each pattern
							// includes its leading space, so a word at the very start of the line
							// stays unchanged.
							String addressLine = addressLine0.replace(
									" prospektas", " pr.")
									.replace(" aikštė", " a.")
									.replace(" gatvė", " g.")
									.replace(" alėja", " al.")
									.replace(" plentas", " pl.");

							// Geocoder entries are type 3 and carry the client's query string as
							// subtitle, which the Foursquare name search later checks.
							remoteSuggestions.add(new SearchListAdapterEntry(null,
									addressLine, query,
									adres.getLocality(), 3,
									new GeoLocation(adres.getLatitude(), adres
											.getLongitude(), null)));
						}
					}
				}

			} catch (Exception e) {
				if (BuildConfig.debug) {
					e.printStackTrace();
				}
			}
		}

		// -------------------------------------------------------------------

		if (cancelled
				|| isCancelled()) {
			return null;
		}

		// Bring results to UI
		if (remoteSuggestions.size() > 0
				&& !cancelled
				&& !isCancelled()) {
			// Publishes again with the same merge, now including Geocoder entries.
			IUpdateSuggestionsTaskClient client = clientRef.get();
			if (client != null) {

				FastList<SearchListAdapterEntry> results = new FastList<SearchListAdapterEntry>();
				results.addAll(suggestions);

				try {
					Collections.sort(remoteSuggestions,
							new LocationsComparatorSecondary(latitude, longitude));
				} catch (Exception e) {
					if (BuildConfig.debug) {
						e.printStackTrace();
					}
				}

				results.addAll(remoteSuggestions);

				client.onSuggestionsLoaded(results);
			}
		}

		// GET SUGGESTIONS FROM API
		// -------------------------------------------------------------------
		if (forceSearch
				|| searchValue.length() > 2) {

			// The API and Foursquare stages, and the merge of local entries into the returned
			// list, run only when the search is forced or the query is longer than 2 characters.
			EAddressInfo[] addresses;
			String localityFallback = district != null ? district.getName()
					: null;
			int districtId = this.district != null ? this.district.getId() : 0;

			double latitudeToSend = 0, longitudeToSend = 0;

			// The map center is sent only outside map searches and within 50 km of the district;
			// otherwise zeros are sent, e.g. a center 62 km away sends (0, 0).
			if (mapSearch
					|| distanceToDistrict > 50000) {
				latitudeToSend = 0;
				longitudeToSend = 0;
			} else {
				latitudeToSend = latitude;
				longitudeToSend = longitude;
			}

			addresses = ApiWrapper.getAddressSuggestions(districtId,
					searchValue, latitudeToSend, longitudeToSend);

			// Entries without a street name are skipped. The line is "street house" when a house
			// number exists, the locality falls back to the district name, and coordinates are
			// attached only when both are present and non-zero. API entries are type 4 with the
			// country subtitle, and an exception skips only that entry.
			for (EAddressInfo eAddressInfo : addresses) {
				try {
					if (eAddressInfo.getStreetName() != null
							&& eAddressInfo.getStreetName().length() > 0) {

						String addressLine = eAddressInfo.getStreetName();

						if (eAddressInfo.getHouseNr() != null
								&& eAddressInfo.getHouseNr().length() > 0) {
							addressLine += " " + eAddressInfo.getHouseNr();
						}

						String adress[] = new String[2];
						adress[0] = addressLine;

						if (eAddressInfo.getLocality() != null
								&& eAddressInfo.getLocality().length() > 0) {
							adress[1] = eAddressInfo.getLocality();
						} else {
							adress[1] = localityFallback;
						}

						if (eAddressInfo.getLatitude() != null
								&& eAddressInfo.getLatitude().doubleValue() != 0
								&& eAddressInfo.getLongitude() != null
								&& eAddressInfo.getLongitude().doubleValue() != 0) {

							remoteSuggestions.add(new SearchListAdapterEntry(
									null, adress[0], country, adress[1],
									4, new GeoLocation(eAddressInfo
											.getLatitude(),
											eAddressInfo.getLongitude(), null)));
						} else {
							remoteSuggestions.add(new SearchListAdapterEntry(
									null, adress[0], country, adress[1],
									4));
						}
					}
				} catch (Exception e) {
					if (BuildConfig.debug) {
						e.printStackTrace();
					}
				}

			}

			if (cancelled
					|| isCancelled()) {
				return null;
			}

			if (remoteSuggestions.size() > 0
					&& !cancelled
					&& !isCancelled()) {
				// Publishes again, now including the API results.
				IUpdateSuggestionsTaskClient client = clientRef.get();
				if (client != null) {

					FastList<SearchListAdapterEntry> results = new FastList<SearchListAdapterEntry>();
					results.addAll(suggestions);

					try {
						Collections.sort(remoteSuggestions,
								new LocationsComparatorSecondary(latitude,
										longitude));
					} catch (Exception e) {

						if (BuildConfig.debug) {
							e.printStackTrace();
						}

					}

					results.addAll(remoteSuggestions);

					client.onSuggestionsLoaded(results);
				}
			}

			// -----------------------------------------------------------------------

			// GET SUGGESTIONS FROM FOURSQUARE:
			// -------------------------------------------------------------------
			if (searchValue.length() > 2) {

				// Searching by name:
				MiniVenue[] miniVenues = null;
				try {

					String city;

					city = searchValue;

					// The venue search centers on the map when that coordinate is non-zero and
					// within 50 km of the district, otherwise on the district center; each axis is
					// chosen on its own.
					double lat = 0, lon = 0;
					if (latitude != 0
							&& distanceToDistrict <= 50000) {
						lat = this.latitude;
					} else {
						lat = this.district.getLatitude();
					}
					if (longitude != 0
							&& distanceToDistrict <= 50000) {
						lon = this.longitude;
					} else {
						lon = this.district.getLongitude();
					}

					miniVenues = UpdateSuggestionsTask.suggestVenues(city, lat,
							lon);
				} catch (Exception e) {
				}

				if (miniVenues != null) {
					// Up to two venues are slotted among the first remote entries and the rest are
					// appended. allowSwizz turns false when the top remote entry has the query as
					// subtitle, as Geocoder entries do, and no digit in its title.
					int searchIndex = Math.min(remoteSuggestions.size(), 2);
					boolean allowSwizz = true;

					if (searchIndex > 0) {
						try {
							if (remoteSuggestions.get(0).subtitle.equals(query)
									&& !remoteSuggestions.get(0).title.matches(".*\\d.*")) {
								allowSwizz = false;
							}
						} catch (Exception e) {
							if (BuildConfig.debug) {
								e.printStackTrace();
							}

						}

					}

					int counter = 0;
					for (MiniVenue venue : miniVenues) {
						try {

							log("Venue name=" + venue.getName() + "; address="
									+ venue.getLocation().getAddress()
									+ "; distance="
									+ venue.getLocation().getDistance());

							String address = venue.getLocation().getAddress();

							String title = String.valueOf(venue.getName());

							if (address != null && address.length() > 0) {
								title += " (" + address + ")";
							}

							// Traced positions: with two or more remote entries and allowSwizz,
							// venue 0 goes to 1 and venue 1 to 3, giving r0, v0, r1, v1, r2…;
							// without allowSwizz they go to 0 and 1, ahead of every remote entry;
							// with one remote entry and allowSwizz they go to 1 and 2. Venues are
							// type 5 with the client's search text as subtitle.
							if (searchIndex > 0
									&& counter < 2) {

								int threshold = 0;

								if (counter == 0 && searchIndex > 1 && allowSwizz) {
									threshold = searchIndex - 1;
								} else if (counter == 0 && searchIndex > 1
										&& !allowSwizz) {
									threshold = 0;
								} else if (allowSwizz) {
									threshold = searchIndex + counter;
								} else {
									threshold = counter;
								}

								remoteSuggestions.add(threshold,
										new SearchListAdapterEntry(null, title,
												subtitle, venue
														.getLocation()
														.getCity(), 5,
												new GeoLocation(venue
														.getLocation().getLat(),
														venue.getLocation()
																.getLng(),
														address)));
							} else {
								remoteSuggestions.add(new SearchListAdapterEntry(
										null, title, subtitle, venue
												.getLocation().getCity(), 5,
										new GeoLocation(venue.getLocation()
												.getLat(), venue.getLocation()
												.getLng(), address)));
							}

							counter++;
						} catch (Exception e) {
						}
					}
				}
			} else {
				// With a short query, which only reaches here when the search is forced, nearby
				// venues are explored if this is a map search or the center is within 50 km. The
				// radius stays unset for map searches; otherwise it is 300 when radius exceeds
				// 100, else 200.
				if (mapSearch
						|| distanceToDistrict <= 50000) {

					// Searching by distance
					CompactVenue[] venues = null;
					try {

						Integer distance = null;
						if (!mapSearch) {
							distance = radius > 100 ? 300 : 200;

						}

						double lat = 0, lon = 0;
						if (latitude != 0
								&& distanceToDistrict <= 50000) {
							lat = this.latitude;
						} else {
							lat = this.district.getLatitude();
						}
						if (longitude != 0
								&& distanceToDistrict <= 50000) {
							lon = this.longitude;
						} else {
							lon = this.district.getLongitude();
						}

						venues = UpdateSuggestionsTask.exploreVenues(distance,
								lat, lon);

					} catch (Exception e) {
					}

					if (venues != null) {
						// The first two venues are slotted the same way but without the Geocoder
						// check: with two or more remote entries they land at 1 and 3, with one at
						// 1 and 2.
						int searchIndex = Math.min(remoteSuggestions.size(), 2);

						int counter = 0;
						for (CompactVenue venue : venues) {
							try {

								String address = venue.getLocation()
										.getAddress();

								String title = String.valueOf(venue.getName());

								if (address != null && address.length() > 0) {
									title += " (" + address + ")";
								}

								if (searchIndex > 0
										&& counter < 2) {

									int threshold = 0;

									if (counter == 0 && searchIndex > 1) {
										threshold = searchIndex - 1;
									} else {
										threshold = searchIndex + counter;
									}

									remoteSuggestions.add(threshold,
											new SearchListAdapterEntry(null,
													title, subtitle, venue
															.getLocation()
															.getCity(), 5,
													new GeoLocation(venue
															.getLocation()
															.getLat(), venue
															.getLocation()
															.getLng(), address)));
								} else {
									remoteSuggestions.add(new SearchListAdapterEntry(
											null, title, subtitle, venue
													.getLocation().getCity(), 5,
											new GeoLocation(venue.getLocation()
													.getLat(), venue
													.getLocation().getLng(),
													address)));
								}

								counter++;
							} catch (Exception e) {
								if (BuildConfig.debug) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}

			if (remoteSuggestions.size() > 0
					&& !cancelled
					&& !isCancelled()) {
				// Publishes with the venues; when a client exists, this also sorts
				// remoteSuggestions in place before it is returned.
				IUpdateSuggestionsTaskClient client = clientRef.get();
				if (client != null) {
					FastList<SearchListAdapterEntry> returnValues = new FastList<SearchListAdapterEntry>();
					returnValues.addAll(suggestions);

					try {
						Collections.sort(remoteSuggestions,
								new LocationsComparatorSecondary(latitude,
										longitude));
					} catch (Exception e) {

						if (BuildConfig.debug) {
							e.printStackTrace();
						}
					}

					returnValues.addAll(remoteSuggestions);
					client.onSuggestionsLoaded(returnValues);
				}
			}

			// -------------------------------------------------------------------

			if (suggestions.size() > 0) {

				// Fill up list placing closest in beginning:
				if (mapSearch
						|| searchValue.length() > 2) {
					// Map searches and queries longer than 2 characters put every local entry in
					// front of the remote ones.
					remoteSuggestions.addAll(0, suggestions);
				} else {

					// Otherwise local entries, already ordered by LocationsComparator, go in front
					// while each lies within max(radius, 300) meters of the map center; the first
					// one beyond that and all after it are appended. Entries without a GeoLocation
					// payload are appended and do not end the run. E.g. radius 150 gives a 300 m
					// limit.
					int counter = 0;
					boolean allow = true;

					for (SearchListAdapterEntry entry : suggestions) {
						try {
							if (allow
									&& entry.payload instanceof GeoLocation) {

								float[] result = new float[1];
								Location.distanceBetween(
										((GeoLocation) entry.payload).latitude,
										((GeoLocation) entry.payload).longitude,
										latitude, longitude, result);

								if (result[0] < (radius > 300 ? radius : 300)) {
									remoteSuggestions.add(counter, entry);
									counter++;
								} else {
									allow = false;
									remoteSuggestions.add(entry);
								}
							} else {
								remoteSuggestions.add(entry);
							}
						} catch (Exception e) {
							if (BuildConfig.debug) {
								e.printStackTrace();
							}
						}
					}

				}
			}

		}

		// When the forced or long-query branch was skipped, the returned list holds only Nominatim
		// and Geocoder entries, without the local ones.
		return remoteSuggestions;
	}

	@Override
	@SuppressLint("NewApi")
	protected void onPostExecute(FastList<SearchListAdapterEntry> result) {

		// Runs on the UI thread: delivers the final list when the task is not cancelled and the
		// list is non-empty, then calls onSuggestionsEmpty whether or not anything was delivered,
		// so each completed run ends with that call.
		IUpdateSuggestionsTaskClient client = clientRef.get();

		// Final:
		if (!cancelled
				&& !isCancelled()) {

			if (result != null
					&& result.size() > 0) {
				log("onPostExecute() replacing entries, size=" + result.size());
				if (client != null) {
					client.onSuggestionsLoaded(result);
				}
			}
		}

		if (client != null) {
			client.onSuggestionsEmpty();
		}

	}

	@Override
	protected void onCancelled() {

		// Marks cancellation so later checks in the background stop publishing, then calls
		// onSuggestionsEmpty just as a completed run does.
		this.cancelled = true;

		IUpdateSuggestionsTaskClient client = clientRef.get();
		if (client != null) {
			client.onSuggestionsEmpty();
		}

	}

	@Override
	protected void onPreExecute() {
		log("UpdateSuggestionsTask onPreExecute() mSearchValue="
				+ searchValue
				+ "; mForceSearch="
				+ forceSearch
				+ "; mDistrictId="
				+ (this.district != null ? this.district.getId() : "null"));

		// Tells the client that loading is starting, before doInBackground runs.
		IUpdateSuggestionsTaskClient client = clientRef.get();
		if (client != null) {
			client.onSuggestionsStarted();
		}
	}
}
