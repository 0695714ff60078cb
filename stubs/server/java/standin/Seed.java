// Stand-in booking server: the seed data (countries, districts, companies and their cars, payment methods, streets, places) and the look-ups on it.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the whole seed JSON once, in the constructor, into lists of countries, districts,
 * companies with their cars, streets with their houses, and places. Look-ups by ID are linear
 * scans. Nominatim-style search and reverse calls are then answered from this small data set
 * alone, not from OpenStreetMap. The osm IDs are counters made up here, starting at 100001, except
 * for cities, which reuse the district ID. Car spots are computed around the district centre, not
 * read from the seed.
 */
class Seed {

	static final double EARTH_RADIUS_M = 6371000;

	final String dataVersion;
	final JsonArray paymentMethods;
	final List<Country> countries = new ArrayList<>();
	final List<District> districts = new ArrayList<>();
	final List<Company> companies = new ArrayList<>();
	final List<Car> cars = new ArrayList<>();
	final List<Street> streets = new ArrayList<>();
	final List<House> houses = new ArrayList<>();
	final List<Place> places = new ArrayList<>();

	static class Country {
		int id;
		JsonObject json;
		String code, currency, name;
	}

	static class District {
		int id;
		Country country;
		JsonObject json;
		String name;
		double lat, lon, radiusKm;
	}

	static class Company {
		String id;
		District district;
		JsonObject json;
		String name;
		int maxPassengers;
		boolean available;
		double priceStart, priceKm, priceKmNight, priceKmMinivan, priceKmCountry, priceIdleMin, discountKm, discountPercent;
		final List<Car> cars = new ArrayList<>();
	}

	static class Car {
		Company company;
		String regId, mark, model, color, driver, phone;
		double rating, lat, lon;
		int ratings;
	}

	static class Street {
		District district;
		String name, suburb, postcode;
		long osmId;
		final List<House> houses = new ArrayList<>();
	}

	static class House {
		Street street;
		String nr;
		double lat, lon;
		long osmId;
	}

	static class Place {
		District district;
		String name, cls, type, street, houseNr;
		double lat, lon;
		long osmId;
	}

	Seed(InputStream in) {
		JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		dataVersion = root.get("DataVersion").getAsString();
		paymentMethods = root.getAsJsonArray("PaymentMethods");
		for (JsonElement e : root.getAsJsonArray("Countries")) {
			Country c = new Country();
			c.json = e.getAsJsonObject();
			c.id = c.json.get("CountryID").getAsInt();
			c.code = c.json.get("CountryCode").getAsString();
			c.currency = c.json.get("CurrencyCode").getAsString();
			c.name = firstText(c.json.getAsJsonObject("NameTranslations"));
			countries.add(c);
		}
		for (JsonElement e : root.getAsJsonArray("Districts")) {
			JsonObject o = e.getAsJsonObject();
			District d = new District();
			d.id = o.get("ID").getAsInt();
			d.country = country(o.get("CountryID").getAsInt());
			d.name = firstText(o.getAsJsonObject("Names"));
			d.lat = o.get("Latitude").getAsDouble();
			d.lon = o.get("Longitude").getAsDouble();
			d.radiusKm = o.get("CityRadiusKm").getAsDouble();
			d.json = new JsonObject();
			d.json.addProperty("ID", d.id);
			d.json.add("Names", o.get("Names"));
			d.json.addProperty("Latitude", d.lat);
			d.json.addProperty("Longitude", d.lon);
			districts.add(d);
		}
		long osmId = 100000;
		for (JsonElement e : root.getAsJsonArray("Companies")) {
			JsonObject o = e.getAsJsonObject().deepCopy();
			Company c = new Company();
			c.id = o.get("ID").getAsString();
			c.district = district(o.remove("DistrictID").getAsInt());
			c.name = o.get("Name").getAsString();
			c.maxPassengers = o.get("MaxPassengers").getAsInt();
			c.available = o.get("IsAvailable").getAsBoolean();
			c.priceStart = o.get("PriceStart").getAsDouble();
			c.priceKm = o.get("PriceKm").getAsDouble();
			c.priceKmNight = o.get("PriceKmNight").getAsDouble();
			c.priceKmMinivan = o.get("PriceKmMinivain").getAsDouble();
			c.priceKmCountry = o.get("PriceKmCountry").getAsDouble();
			c.priceIdleMin = o.get("PriceIdleMin").getAsDouble();
			c.discountKm = o.has("DiscountKm") ? o.get("DiscountKm").getAsDouble() : 0;
			c.discountPercent = o.has("DiscountPercent") ? o.get("DiscountPercent").getAsDouble() : 0;
			for (JsonElement ce : o.remove("Cars").getAsJsonArray()) {
				JsonObject co = ce.getAsJsonObject();
				Car car = new Car();
				car.company = c;
				car.regId = co.get("RegId").getAsString();
				car.mark = co.get("Mark").getAsString();
				car.model = co.get("Model").getAsString();
				car.color = co.get("Color").getAsString();
				car.driver = co.get("Driver").getAsString();
				car.phone = co.get("Phone").getAsString();
				car.rating = co.get("Rating").getAsDouble();
				car.ratings = co.get("Ratings").getAsInt();
				// Each car waits at its own spot around the district centre: 0.6 to 3 km out, spread by the golden angle.
				int n = cars.size();
				double[] p = move(c.district.lat, c.district.lon, (n * 137.5) % 360, 600 + (n % 5) * 600);
				car.lat = p[0];
				car.lon = p[1];
				c.cars.add(car);
				cars.add(car);
			}
			c.json = o;
			companies.add(c);
		}
		for (JsonElement e : root.getAsJsonArray("Streets")) {
			JsonObject o = e.getAsJsonObject();
			Street s = new Street();
			s.district = district(o.get("DistrictID").getAsInt());
			s.name = o.get("Name").getAsString();
			s.suburb = o.has("Suburb") ? o.get("Suburb").getAsString() : null;
			s.postcode = o.has("Postcode") ? o.get("Postcode").getAsString() : null;
			s.osmId = ++osmId;
			for (JsonElement he : o.getAsJsonArray("Houses")) {
				JsonArray a = he.getAsJsonArray();
				House h = new House();
				h.street = s;
				h.nr = a.get(0).getAsString();
				h.lat = a.get(1).getAsDouble();
				h.lon = a.get(2).getAsDouble();
				h.osmId = ++osmId;
				s.houses.add(h);
				houses.add(h);
			}
			streets.add(s);
		}
		for (JsonElement e : root.getAsJsonArray("Places")) {
			JsonObject o = e.getAsJsonObject();
			Place p = new Place();
			p.district = district(o.get("DistrictID").getAsInt());
			p.name = o.get("Name").getAsString();
			p.cls = o.get("Class").getAsString();
			p.type = o.get("Type").getAsString();
			p.street = o.has("Street") ? o.get("Street").getAsString() : null;
			p.houseNr = o.has("HouseNr") ? o.get("HouseNr").getAsString() : null;
			p.lat = o.get("Latitude").getAsDouble();
			p.lon = o.get("Longitude").getAsDouble();
			p.osmId = ++osmId;
			places.add(p);
		}
	}

	Country country(int id) {
		for (Country c : countries) if (c.id == id) return c;
		return null;
	}

	District district(int id) {
		for (District d : districts) if (d.id == id) return d;
		return null;
	}

	Company company(String id) {
		for (Company c : companies) if (c.id.equals(id)) return c;
		return null;
	}

	List<Company> companies(District d) {
		List<Company> r = new ArrayList<>();
		for (Company c : companies) if (c.district == d) r.add(c);
		return r;
	}

	static String firstText(JsonObject texts) {
		if (texts.has("lt")) return texts.get("lt").getAsString();
		return texts.entrySet().iterator().next().getValue().getAsString();
	}

	// ---- geometry ----

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	static int bearing(double lat1, double lon1, double lat2, double lon2) {
		double y = Math.sin(Math.toRadians(lon2 - lon1)) * Math.cos(Math.toRadians(lat2));
		double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) - Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lon2 - lon1));
		return (int) Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
	}

	/** The point the given distance away along the given bearing (small distances: flat-earth step). */
	static double[] move(double lat, double lon, double bearingDeg, double meters) {
		double b = Math.toRadians(bearingDeg);
		double dLat = Math.toDegrees(meters * Math.cos(b) / EARTH_RADIUS_M);
		double dLon = Math.toDegrees(meters * Math.sin(b) / (EARTH_RADIUS_M * Math.cos(Math.toRadians(lat))));
		return new double[] {lat + dLat, lon + dLon};
	}

	static String coord(double v) {
		return String.format(Locale.US, "%.6f", v);
	}

	// ---- streets (the booking server's own address calls) ----

	static String norm(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
	}

	private static final Pattern NUMBER_LAST = Pattern.compile("^(.*?)[\\s,]+(\\d+[A-Za-z]?)$");
	private static final Pattern NUMBER_FIRST = Pattern.compile("^(\\d+[A-Za-z]?)[\\s,]+(.*)$");

	/** Splits "Gedimino pr. 9" or "9 Gedimino pr." into {name, number}; number is null when there is none. */
	static String[] splitNumber(String text) {
		text = text.trim();
		Matcher m = NUMBER_LAST.matcher(text);
		if (m.matches()) return new String[] {m.group(1).trim(), m.group(2)};
		m = NUMBER_FIRST.matcher(text);
		if (m.matches()) return new String[] {m.group(2).trim(), m.group(1)};
		return new String[] {text, null};
	}

	List<Street> streetsMatching(District d, String name) {
		List<Street> r = new ArrayList<>();
		String n = norm(name);
		for (Street s : streets) if ((d == null || s.district == d) && norm(s.name).contains(n)) r.add(s);
		return r;
	}

	House nearestHouse(District d, double lat, double lon) {
		House best = null;
		for (House h : houses) {
			if (d != null && h.street.district != d) continue;
			if (best == null || distance(lat, lon, h.lat, h.lon) < distance(lat, lon, best.lat, best.lon)) best = h;
		}
		return best;
	}

	// ---- Nominatim ----

	/** Nominatim search: free text (q) or street + city, within the given country codes ("" = any). */
	JsonArray search(String text, String city, String countryCodes, int limit) {
		JsonArray r = new JsonArray();
		if (text == null || text.trim().length() == 0) return r;
		String[] parts = text.split(",");
		String query = parts[0];
		for (int i = 1; i < parts.length && city == null; i++) for (District d : districts) if (norm(d.name).equals(norm(parts[i]))) city = d.name;
		String[] split = splitNumber(query);
		String name = norm(split[0]);
		if (name.length() == 0) return r;
		for (Place p : places) if (norm(p.name).contains(name) && fits(p.district, city, countryCodes)) r.add(place(p));
		for (Street s : streets) {
			if (!norm(s.name).contains(name) || !fits(s.district, city, countryCodes)) continue;
			if (split[1] != null) {
				for (House h : s.houses) if (h.nr.equalsIgnoreCase(split[1])) r.add(house(h));
			} else r.add(street(s));
		}
		for (District d : districts) if (norm(d.name).equals(name) && fits(d, null, countryCodes)) r.add(city(d));
		while (r.size() > limit) r.remove(r.size() - 1);
		return r;
	}

	private static boolean fits(District d, String city, String countryCodes) {
		if (city != null && city.trim().length() > 0 && !norm(d.name).equals(norm(city))) return false;
		return countryCodes == null || countryCodes.trim().length() == 0 || norm(countryCodes).contains(norm(d.country.code));
	}

	/** Nominatim reverse: the nearest house or place at zoom 17 and over, else the nearest street; null when nothing is near. */
	JsonObject reverse(double lat, double lon, int zoom) {
		// Zoom only matters at the 17 threshold. Any lower zoom, even one at which Nominatim would
		// answer with a city or country, still gives the street of the nearest house within 5 km.
		// A city is given only when no house is that close.
		if (zoom >= 17) {
			House h = nearestHouse(null, lat, lon);
			Place best = null;
			for (Place p : places) if (best == null || distance(lat, lon, p.lat, p.lon) < distance(lat, lon, best.lat, best.lon)) best = p;
			double dh = h == null ? Double.MAX_VALUE : distance(lat, lon, h.lat, h.lon);
			double dp = best == null ? Double.MAX_VALUE : distance(lat, lon, best.lat, best.lon);
			if (Math.min(dh, dp) <= 1500) return dp < dh ? place(best) : house(h);
		}
		Street near = null;
		double nearD = Double.MAX_VALUE;
		for (House h : houses) {
			double dd = distance(lat, lon, h.lat, h.lon);
			if (dd < nearD) {
				nearD = dd;
				near = h.street;
			}
		}
		if (near != null && nearD <= 5000) return street(near);
		for (District d : districts) if (distance(lat, lon, d.lat, d.lon) <= d.radiusKm * 1000) return city(d);
		return null;
	}

	private JsonObject place(Place p) {
		JsonObject address = new JsonObject();
		address.addProperty(p.cls, p.name);
		if (p.houseNr != null) address.addProperty("house_number", p.houseNr);
		if (p.street != null) address.addProperty("road", p.street);
		return result(p.osmId, "node", p.cls, p.type, p.lat, p.lon, box(p.lat, p.lat, p.lon, p.lon, 0.0005), address, p.district, null);
	}

	private JsonObject house(House h) {
		JsonObject address = new JsonObject();
		address.addProperty("house_number", h.nr);
		address.addProperty("road", h.street.name);
		return result(h.osmId, "node", "place", "house", h.lat, h.lon, box(h.lat, h.lat, h.lon, h.lon, 0.0001), address, h.street.district, h.street);
	}

	private JsonObject street(Street s) {
		double south = 90, north = -90, west = 180, east = -180, lat = 0, lon = 0;
		for (House h : s.houses) {
			south = Math.min(south, h.lat);
			north = Math.max(north, h.lat);
			west = Math.min(west, h.lon);
			east = Math.max(east, h.lon);
		}
		// The street's point is its middle house.
		House mid = s.houses.get(s.houses.size() / 2);
		lat = mid.lat;
		lon = mid.lon;
		JsonObject address = new JsonObject();
		address.addProperty("road", s.name);
		return result(s.osmId, "way", "highway", "residential", lat, lon, box(south, north, west, east, 0.0002), address, s.district, s);
	}

	private JsonObject city(District d) {
		return result(d.id, "relation", "place", "city", d.lat, d.lon, box(d.lat, d.lat, d.lon, d.lon, d.radiusKm / 111.0), new JsonObject(), d, null);
	}

	private static JsonArray box(double south, double north, double west, double east, double pad) {
		JsonArray a = new JsonArray();
		a.add(coord(south - pad));
		a.add(coord(north + pad));
		a.add(coord(west - pad));
		a.add(coord(east + pad));
		return a;
	}

	/** One result in Nominatim's JSON format; the address elements follow Nominatim's order (most detailed first). */
	private static JsonObject result(long osmId, String osmType, String cls, String type, double lat, double lon, JsonArray box, JsonObject address, District d, Street s) {
		if (s != null && s.suburb != null) address.addProperty("suburb", s.suburb);
		address.addProperty("city", d.name);
		if (s != null && s.postcode != null) address.addProperty("postcode", s.postcode);
		address.addProperty("country", d.country.name);
		address.addProperty("country_code", d.country.code.toLowerCase(Locale.ROOT));
		StringBuilder display = new StringBuilder();
		for (String key : address.keySet()) {
			if (key.equals("country_code")) continue;
			if (display.length() > 0) display.append(", ");
			display.append(address.get(key).getAsString());
		}
		JsonObject o = new JsonObject();
		// Here place_id is the same number as osm_id, whereas Nominatim keeps them as separate
		// IDs. The licence text is fixed.
		o.addProperty("place_id", osmId);
		o.addProperty("licence", "Data from the stand-in seed file");
		o.addProperty("osm_type", osmType);
		o.addProperty("osm_id", osmId);
		o.add("boundingbox", box);
		o.addProperty("lat", coord(lat));
		o.addProperty("lon", coord(lon));
		o.addProperty("display_name", display.toString());
		o.addProperty("class", cls);
		o.addProperty("type", type);
		o.add("address", address);
		return o;
	}
}
