// Stand-in for the booking server, the Nominatim geocoder and the route service the app calls, working from the seed data file.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An HTTP server on the loopback address serves three sets of calls from data in the seed.json
 * resource: a geocoder under nominatim/ (search and reverse), a straight-line route under route,
 * and a booking API under Orders/. Each exchange goes through handle, which parses the query, a
 * JSON body and Basic auth into a Request, then routes it under the server's lock, so the PIN
 * maps, quotes, orders and logs are only touched one request at a time. A phone gets a short PIN
 * via SendPhoneVerificationCode, trades it at CheckLogin for a permanent PIN, and sends that
 * permanent PIN as Basic auth for the order calls. Order status is worked out from the time
 * elapsed, one step per stepMillis, and the public getters hand tests copies of what was recorded.
 */
public class BookingServer {

	/** Speed of the stand-in's cars, and of the route service's durations. */
	static final double SPEED_KMH = 30;
	/** Lifetime of a price quote, seconds. */
	static final int QUOTE_TTL = 180;

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final HttpServer http;
	private final ExecutorService pool;
	private final Seed seed;
	private final Random random = new SecureRandom();
	private volatile long stepMillis = Long.parseLong(System.getProperty("standin.stepMillis", "20000"));

	// Keyed by the phone's digits.
	private final Map<String, String> smsPins = new HashMap<>();
	private final Map<String, String> acceptedPins = new HashMap<>();
	private final Map<String, String> permanentPins = new HashMap<>();
	private final Map<String, Set<String>> banned = new HashMap<>();
	private final Map<String, JsonObject> quotes = new HashMap<>();
	private final List<Order> orders = new ArrayList<>();
	private final List<JsonObject> messages = new ArrayList<>();
	private final List<JsonObject> feedback = new ArrayList<>();
	private final List<JsonObject> cancellations = new ArrayList<>();
	private final List<JsonObject> smsAcks = new ArrayList<>();
	private final List<JsonObject> pushRegistrations = new ArrayList<>();
	private final List<JsonObject> userRequests = new ArrayList<>();

	private BookingServer(int port) throws IOException {
		InputStream in = BookingServer.class.getResourceAsStream("seed.json");
		try {
			seed = new Seed(in);
		} finally {
			in.close();
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
	}

	/** Starts the server on 127.0.0.1; port 0 takes a free port. */
	public static BookingServer start(int port) throws IOException {
		BookingServer s = new BookingServer(port);
		s.http.start();
		return s;
	}

	public static void main(String[] args) throws IOException {
		BookingServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in booking server at " + s.url() + " (booking API " + s.url() + "Orders/, geocoder " + s.url() + "nominatim/, routes " + s.url() + "route)");
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Time each order status lasts before the next. */
	public void setStepMillis(long millis) {
		stepMillis = millis;
	}

	// ---- what it recorded (for tests) ----

	/** The last PIN sent by SMS to the phone, or null. */
	public synchronized String lastPin(String phone) {
		return smsPins.get(key(phone));
	}

	/** The permanent PIN CheckLogin gave the phone, or null. */
	public synchronized String permanentPin(String phone) {
		return permanentPins.get(key(phone));
	}

	/** Accepts a PIN the app made itself (NotGettingPinDialog's temporary PIN) once the phone is confirmed another way. */
	public synchronized void acceptPin(String phone, String pin) {
		acceptedPins.put(key(phone), pin);
		System.out.println("Phone " + phone + " confirmed: PIN " + pin + " accepted");
	}

	public synchronized List<String> banned(String phone) {
		Set<String> s = banned.get(key(phone));
		return s == null ? new ArrayList<>() : new ArrayList<>(s);
	}

	/** The stored orders, as Orders/20 shows them now. */
	public synchronized List<JsonObject> orders() {
		List<JsonObject> r = new ArrayList<>();
		long now = System.currentTimeMillis();
		for (Order o : orders) r.add(o.history(now, stepMillis));
		return r;
	}

	public synchronized List<JsonObject> messages() {
		return new ArrayList<>(messages);
	}

	public synchronized List<JsonObject> feedback() {
		return new ArrayList<>(feedback);
	}

	public synchronized List<JsonObject> cancellations() {
		return new ArrayList<>(cancellations);
	}

	public synchronized List<JsonObject> smsAcks() {
		return new ArrayList<>(smsAcks);
	}

	public synchronized List<JsonObject> pushRegistrations() {
		return new ArrayList<>(pushRegistrations);
	}

	public synchronized List<JsonObject> userRequests() {
		return new ArrayList<>(userRequests);
	}

	// ---- HTTP ----

	private static class Request {
		String method, path;
		final Map<String, String> params = new HashMap<>();
		JsonObject body;
		String authPhone, authPin;

		String get(String name) {
			String v = params.get(name);
			return v == null || v.trim().length() == 0 ? null : v.trim();
		}
	}

	private static class Reply {
		final int code;
		final String body, type;

		Reply(int code, String body, String type) {
			this.code = code;
			this.body = body;
			this.type = type;
		}
	}

	private static Reply json(int code, JsonElement body) {
		return new Reply(code, GSON.toJson(body), "application/json; charset=utf-8");
	}

	private static Reply text(int code, String body) {
		return new Reply(code, body, "text/plain; charset=utf-8");
	}

	private static Reply message(int code, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("Message", message);
		return json(code, o);
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			reply = route(parse(ex));
		} catch (Exception e) {
			e.printStackTrace();
			reply = message(500, String.valueOf(e));
		}
		byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > 0) ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.code, bytes.length > 0 ? bytes.length : -1);
		if (bytes.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		}
		ex.close();
	}

	private static Request parse(HttpExchange ex) throws IOException {
		Request r = new Request();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getRawPath();
		String query = ex.getRequestURI().getRawQuery();
		// A second "?" (one call appends "?lang=" to a URL that already has a query) is read as "&".
		if (query != null) for (String pair : query.replace('?', '&').split("&")) {
			if (pair.length() == 0) continue;
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			if (!r.params.containsKey(k)) r.params.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
		String body = buf.toString("UTF-8").trim();
		if (body.startsWith("{")) {
			r.body = JsonParser.parseString(body).getAsJsonObject();
			for (Map.Entry<String, JsonElement> e : r.body.entrySet()) {
				JsonElement v = e.getValue();
				if (!v.isJsonNull()) r.params.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
			}
		}
		List<String> auth = ex.getRequestHeaders().get("Authorization");
		if (auth != null) for (String a : auth) {
			if (!a.regionMatches(true, 0, "Basic ", 0, 6)) continue;
			String creds = new String(Base64.getMimeDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = creds.indexOf(':');
			if (colon < 0) continue;
			r.authPhone = creds.substring(0, colon);
			r.authPin = creds.substring(colon + 1);
		}
		return r;
	}

	private synchronized Reply route(Request r) throws Exception {
		String[] seg = r.path.replaceAll("^/+", "").split("/");
		if (seg[0].equalsIgnoreCase("nominatim") && seg.length > 1) {
			if (seg[1].startsWith("search")) return nominatimSearch(r);
			if (seg[1].startsWith("reverse")) return nominatimReverse(r);
		}
		if (seg[0].equalsIgnoreCase("route")) return route2(r);
		if (!seg[0].equalsIgnoreCase("Orders") || seg.length < 2) return message(404, "No such call: " + r.path);
		String call = seg[1];
		String user = user(r);
		switch (call) {
			case "SendPhoneVerificationCode": return sendPhoneVerificationCode(r);
			case "CheckLogin": return checkLogin(r);
			case "User": return registerUser(r);
			case "GetAllDB": return getAllDb(r, user);
			case "PaymentMethods": return paymentMethods(r);
			case "CalculatePrice": return calculatePrice(r, user);
			case "StreetsNames": return streetNames(seg, r);
			case "StreetsNames2": return streetNames2(seg, r);
			case "SMSAck": return smsAck(r, user);
			case "registerGoogleCloudMessaging": return registerPush(r, user);
			case "SendMsg": return sendMessage(r, user);
			default:
		}
		if (user == null) return message(401, "Authorization has been denied for this request.");
		switch (call) {
			case "CreateOrder": return createOrder(r, user);
			case "Orders": return history(seg, r, user);
			case "OrderStatus": return orderStatus(r, user);
			case "OrderStatusWithDetails": return orderDetails(r, user, true);
			case "OrderStatusWithShortDetails": return orderDetails(r, user, false);
			case "CancelOrder": return cancelOrder(r, user);
			case "SendFeedback": return sendFeedback(seg, r, user);
			case "BannedCompanies": return bannedCompanies(r, user);
			default: return message(404, "No such call: " + call);
		}
	}

	// ---- phones and PINs ----

	private static String key(String phone) {
		return phone == null ? "" : phone.replaceAll("[^0-9]", "");
	}

	/** The phone of a request whose Basic auth carries its permanent PIN, else null. */
	private String user(Request r) {
		if (r.authPhone == null) return null;
		String pin = permanentPins.get(key(r.authPhone));
		return pin != null && pin.equals(r.authPin) ? key(r.authPhone) : null;
	}

	private Reply sendPhoneVerificationCode(Request r) {
		String phone = r.get("phone");
		if (phone == null || key(phone).length() < 8) return message(400, "The phone number is not valid.");
		String pin = String.valueOf(100 + random.nextInt(900));
		smsPins.put(key(phone), pin);
		System.out.println("SMS to " + phone + ": PIN " + pin);
		return text(200, "");
	}

	private Reply checkLogin(Request r) {
		if (r.authPhone == null || r.authPin == null) return message(401, "Authorization has been denied for this request.");
		String k = key(r.authPhone);
		String pin = r.authPin;
		boolean ok = pin.length() > 0 && (pin.equals(permanentPins.get(k)) || pin.equals(smsPins.get(k)) || pin.equals(acceptedPins.get(k)));
		if (!ok) return message(401, "The PIN is not correct.");
		String permanent = permanentPins.get(k);
		if (permanent == null) {
			permanent = String.valueOf(100000 + random.nextInt(900000));
			permanentPins.put(k, permanent);
		}
		return json(200, new JsonPrimitive(permanent));
	}

	private Reply registerUser(Request r) {
		JsonObject got = r.body != null ? r.body.deepCopy() : new JsonObject();
		userRequests.add(got);
		JsonObject user = new JsonObject();
		boolean facebook = r.get("facebookId") != null && r.get("facebookToken") != null;
		boolean google = r.get("googleId") != null && r.get("googleToken") != null;
		if (facebook) {
			user.addProperty("facebokId", r.get("facebookId"));
			user.addProperty("facebookToken", r.get("facebookToken"));
		}
		if (google) {
			user.addProperty("googleId", r.get("googleId"));
			user.addProperty("googleToken", r.get("googleToken"));
		}
		JsonObject o = new JsonObject();
		o.addProperty("success", facebook || google);
		// The account has no phone yet: the app goes on to confirm one by PIN.
		o.addProperty("message", facebook || google ? "Signed in; confirm your phone number." : "No sign-in token was given.");
		if (facebook || google) o.add("user", user);
		return json(facebook || google ? 200 : 400, o);
	}

	// ---- reference data ----

	private Set<String> bans(String user) {
		Set<String> s = banned.get(user);
		if (s == null) {
			s = new LinkedHashSet<>();
			if (user != null) banned.put(user, s);
		}
		return s;
	}

	/** The seed's version, plus the user's bans (they set IsSelected). */
	private String dataVersion(String user) {
		Set<String> s = bans(user);
		return s.isEmpty() ? seed.dataVersion : seed.dataVersion + "-" + Integer.toHexString(s.hashCode());
	}

	private Reply getAllDb(Request r, String user) {
		String version = dataVersion(user);
		if (version.equals(r.get("DataVersion"))) return json(200, new JsonObject());
		Set<String> bans = bans(user);
		JsonArray records = new JsonArray();
		for (Seed.Country c : seed.countries) {
			JsonArray districts = new JsonArray();
			JsonObject companies = new JsonObject();
			for (Seed.District d : seed.districts) {
				if (d.country != c) continue;
				districts.add(d.json);
				JsonArray list = new JsonArray();
				for (Seed.Company co : seed.companies(d)) {
					JsonObject o = co.json.deepCopy();
					o.addProperty("IsSelected", !bans.contains(co.id));
					list.add(o);
				}
				companies.add(String.valueOf(d.id), list);
			}
			JsonObject record = new JsonObject();
			record.add("Country", c.json);
			record.add("Districts", districts);
			record.add("Companies", companies);
			records.add(record);
		}
		JsonObject o = new JsonObject();
		o.add("FullCountryRecords", records);
		o.add("Payment_methods", seed.paymentMethods);
		o.addProperty("DataVersion", version);
		return json(200, o);
	}

	/** The payment methods of the types the district's companies take (all of them for an unknown district). */
	private Reply paymentMethods(Request r) {
		Seed.District d = seed.district(toInt(r.get("districtID"), 0));
		Set<String> types = new LinkedHashSet<>();
		if (d != null) for (Seed.Company c : seed.companies(d)) {
			if (c.json.has("PaymentMethods")) for (JsonElement e : c.json.getAsJsonArray("PaymentMethods")) types.add(e.getAsString());
		}
		JsonArray a = new JsonArray();
		for (JsonElement m : seed.paymentMethods) if (d == null || types.contains(m.getAsJsonObject().get("Type").getAsString())) a.add(m);
		return json(200, a);
	}

	private Reply bannedCompanies(Request r, String user) {
		Set<String> s = bans(user);
		if (r.method.equals("PUT")) {
			s.clear();
			String list = r.get("compList");
			if (list != null) for (String id : list.replace("\"", "").split(";")) if (id.trim().length() > 0) s.add(id.trim());
			return text(200, "");
		}
		return text(200, String.join(";", s));
	}

	// ---- prices ----

	/** Km price and its name: minivan for more than 4 passengers, country outside the city, night 22:00-06:00, else day; less the company's km discount. */
	private static Object[] tariff(Seed.Company c, int passengers, long localTime, double lat1, double lon1, Double lat2, Double lon2) {
		Seed.District d = c.district;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(localTime);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		boolean outside = Seed.distance(d.lat, d.lon, lat1, lon1) > d.radiusKm * 1000 || lat2 != null && Seed.distance(d.lat, d.lon, lat2, lon2) > d.radiusKm * 1000;
		double km;
		String name;
		if (passengers > 4) {
			km = c.priceKmMinivan;
			name = "Minivan";
		} else if (outside) {
			km = c.priceKmCountry;
			name = "Country";
		} else if (hour >= 22 || hour < 6) {
			km = c.priceKmNight;
			name = "Night";
		} else {
			km = c.priceKm;
			name = "Day";
		}
		km = Math.max(0, km - c.discountKm);
		String currency = d.country.currency;
		return new Object[] {km, name + ": " + Order.money(c.priceStart) + " " + currency + " + " + Order.money(km) + " " + currency + "/km"};
	}

	static double round2(double v) {
		return Math.round(v * 100) / 100.0;
	}

	private boolean busy(Seed.Car car, long now) {
		for (Order o : orders) if (o.car == car && o.active(now, stepMillis)) return true;
		return false;
	}

	/** The nearest free car of the companies, or null. */
	private Seed.Car nearestFreeCar(List<Seed.Company> companies, double lat, double lon, long now) {
		Seed.Car best = null;
		for (Seed.Company c : companies) for (Seed.Car car : c.cars) {
			if (busy(car, now)) continue;
			if (best == null || Seed.distance(lat, lon, car.lat, car.lon) < Seed.distance(lat, lon, best.lat, best.lon)) best = car;
		}
		return best;
	}

	/** The listed companies of the district that are available and seat the passengers; all such companies when none is listed. */
	private List<Seed.Company> selected(Seed.District d, String list, int passengers) {
		List<Seed.Company> fit = new ArrayList<>();
		for (Seed.Company c : seed.companies(d)) if (c.available && c.maxPassengers >= passengers) fit.add(c);
		List<Seed.Company> r = new ArrayList<>();
		if (list != null) for (String id : list.replace("\"", "").split(";")) {
			for (Seed.Company c : fit) if (c.id.equals(id.trim()) && !r.contains(c)) r.add(c);
		}
		return r.isEmpty() ? fit : r;
	}

	private Reply calculatePrice(Request r, String user) {
		Seed.District d = seed.district(toInt(r.get("districtID"), 0));
		if (d == null) return message(400, "Unknown district.");
		long now = System.currentTimeMillis();
		int passengers = Math.max(1, toInt(r.get("passangersCount"), 1));
		Double lat1 = toDouble(r.get("latitude1")), lon1 = toDouble(r.get("longitude1"));
		Double lat2 = toDouble(r.get("latitude2")), lon2 = toDouble(r.get("longitude2"));
		double pLat = lat1 != null && lon1 != null ? lat1 : d.lat, pLon = lat1 != null && lon1 != null ? lon1 : d.lon;
		if (lat2 == null || lon2 == null) lat2 = lon2 = null;
		double meters = toInt(r.get("distanceMeters"), 0);
		if (meters <= 0 && lat2 != null) meters = Seed.distance(pLat, pLon, lat2, lon2);
		double seconds = toInt(r.get("timeSec"), 0);
		if (seconds <= 0) seconds = meters / (SPEED_KMH / 3.6);
		long localTime = parseLocal(r.get("localOrderDateTime"), now);
		List<Seed.Company> companies = selected(d, r.get("compList"), passengers);

		JsonArray prices = new JsonArray();
		JsonObject quote = new JsonObject();
		for (Seed.Company c : companies) {
			Object[] t = tariff(c, passengers, localTime, pLat, pLon, lat2, lon2);
			double kmPrice = (Double) t[0];
			double factor = 1 - c.discountPercent / 100;
			// Min: start + km price x distance; Max adds idle time for a quarter of the ride.
			double min = c.priceStart + kmPrice * meters / 1000;
			double max = min + c.priceIdleMin * seconds / 60 / 4;
			JsonObject p = new JsonObject();
			p.addProperty("CompanyID", c.id);
			p.addProperty("Min", round2(min * factor));
			p.addProperty("Max", round2(max * factor));
			p.addProperty("KmPrice", round2(kmPrice));
			Seed.Car car = nearestFreeCar(Collections.singletonList(c), pLat, pLon, now);
			if (car != null) {
				int minutes = (int) Math.ceil(Seed.distance(car.lat, car.lon, pLat, pLon) / 1000 / SPEED_KMH * 60);
				p.addProperty("TimeToArrive", minutes + " min");
				p.addProperty("TimeToArriveMin", minutes);
			}
			prices.add(p);
			quote.add(c.id, p);
		}
		JsonArray drivers = new JsonArray();
		for (Seed.Company c : seed.companies(d)) for (Seed.Car car : c.cars) {
			if (busy(car, now) || Seed.distance(car.lat, car.lon, pLat, pLon) > 10000) continue;
			JsonObject o = new JsonObject();
			o.addProperty("ID", car.regId);
			o.addProperty("Latitude", round6(car.lat));
			o.addProperty("Longitude", round6(car.lon));
			o.addProperty("Direction", Seed.bearing(car.lat, car.lon, pLat, pLon));
			o.addProperty("IsSelected", companies.contains(c));
			drivers.add(o);
		}
		String priceId = UUID.randomUUID().toString();
		quotes.put(priceId, quote);
		JsonObject o = new JsonObject();
		o.add("prices", prices);
		o.add("drivers", drivers);
		o.addProperty("ttl", QUOTE_TTL);
		o.addProperty("priceId", priceId);
		return json(200, o);
	}

	// ---- orders ----

	private Reply createOrder(Request r, String user) {
		Seed.District d = seed.district(toInt(r.get("districtID"), 0));
		if (d == null) return message(400, "Unknown district.");
		String from = r.get("fromAddress");
		if (from == null) return message(400, "The pickup address is missing.");
		long now = System.currentTimeMillis();
		Order o = new Order();
		o.id = UUID.randomUUID().toString();
		o.phone = user;
		o.district = d;
		o.from = from;
		o.to = r.get("toAddress");
		o.passengers = toInt(r.get("passengers"), 0);
		o.comments = r.get("comments");
		o.created = now;
		Double lat = toDouble(r.get("latitude")), lon = toDouble(r.get("longitude"));
		if (lat == null || lon == null) {
			lat = toDouble(r.get("pin_latitude"));
			lon = toDouble(r.get("pin_longitude"));
		}
		o.fromLat = lat != null && lon != null ? lat : d.lat;
		o.fromLon = lat != null && lon != null ? lon : d.lon;
		o.toLat = toDouble(r.get("dest_latitude"));
		o.toLon = toDouble(r.get("dest_longitude"));
		if (o.toLat == null || o.toLon == null) o.toLat = o.toLon = null;
		long reservation = parseLocal(r.get("reservationDate"), 0);
		if (reservation > now) o.reservedAt = reservation;
		o.paymentId = r.get("payment_id");
		o.paymentType = r.get("payment_type");
		// A method is known by its type, and by its ID where it has one
		if (o.paymentType != null) for (JsonElement m : seed.paymentMethods) {
			JsonObject method = m.getAsJsonObject();
			if (method.get("Type").getAsString().equals(o.paymentType) && (!method.has("ID") || method.get("ID").getAsString().equals(o.paymentId))) o.paymentTitle = method.getAsJsonObject("Title");
		}
		o.estimatedRoute = r.get("route");
		int seats = Math.max(1, o.passengers);
		List<Seed.Company> companies = selected(d, r.get("SelectedCompaniesID"), seats);
		if (companies.isEmpty()) return message(400, "No carrier of this district takes " + seats + " passengers.");
		o.car = nearestFreeCar(companies, o.fromLat, o.fromLon, now);
		Seed.Company company = o.car != null ? o.car.company : companies.get(0);
		Object[] t = tariff(company, seats, o.reservedAt > 0 ? o.reservedAt : now, o.fromLat, o.fromLon, o.toLat, o.toLon);
		o.kmPrice = (Double) t[0];
		o.tariff = (String) t[1];
		Double km = toDouble(r.get("km"));
		o.rideKm = o.toLat != null ? Seed.distance(o.fromLat, o.fromLon, o.toLat, o.toLon) / 1000 : km != null ? km : 0;
		JsonObject quote = r.get("priceId") != null ? quotes.get(r.get("priceId")) : null;
		if (quote != null && quote.has(company.id)) {
			JsonObject p = quote.getAsJsonObject(company.id);
			o.estimatedPrice = round2((p.get("Min").getAsDouble() + p.get("Max").getAsDouble()) / 2);
		} else if (o.rideKm > 0) {
			o.estimatedPrice = round2((company.priceStart + o.rideKm * o.kmPrice) * (1 - company.discountPercent / 100));
		}
		orders.add(o);

		StringBuilder names = new StringBuilder();
		for (Seed.Company c : companies) names.append(names.length() > 0 ? ", " : "").append(c.name);
		JsonObject res = new JsonObject();
		res.addProperty("OrderID", o.id);
		res.addProperty("MessageTitle", o.reservedAt > 0 ? "Order reserved" : "Looking for a car");
		res.addProperty("MessageContent", "Asked: " + names);
		res.addProperty("SecondsToAccept", Math.max(1, toInt(r.get("minutesToAccept"), 3)) * 60);
		res.addProperty("IsApproved", true);
		return json(201, res);
	}

	private Order order(String id, String user) {
		if (id != null) for (Order o : orders) if (o.id.equalsIgnoreCase(id.replace("\"", "")) && (user == null || o.phone.equals(user))) return o;
		return null;
	}

	private Reply history(String[] seg, Request r, String user) {
		int max = seg.length > 2 ? toInt(seg[2], 20) : 20;
		long since = 0;
		if (r.get("fromDate") != null) {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				since = f.parse(r.get("fromDate")).getTime();
			} catch (Exception e) {
				return message(400, "fromDate is not a date.");
			}
		}
		long now = System.currentTimeMillis();
		JsonArray a = new JsonArray();
		for (int i = orders.size() - 1; i >= 0 && a.size() < max; i--) {
			Order o = orders.get(i);
			if (o.phone.equals(user) && o.statusTime(now, stepMillis) >= since) a.add(o.history(now, stepMillis));
		}
		return json(200, a);
	}

	private Reply orderStatus(Request r, String user) {
		Order o = order(r.get("orderID"), user);
		if (o == null) return message(404, "No such order.");
		return json(200, new JsonPrimitive(o.status(System.currentTimeMillis(), stepMillis)));
	}

	private Reply orderDetails(Request r, String user, boolean full) {
		Order o = order(r.get("orderID"), user);
		if (o == null) return message(404, "No such order.");
		return json(200, o.info(System.currentTimeMillis(), stepMillis, full));
	}

	private Reply cancelOrder(Request r, String user) {
		Order o = order(r.get("orderID"), user);
		if (o == null) return message(404, "No such order.");
		long now = System.currentTimeMillis();
		if (!o.active(now, stepMillis)) return message(400, "The order can no longer be cancelled.");
		o.cancelledAt = now;
		o.cancelReason = r.get("reason");
		JsonObject rec = new JsonObject();
		rec.addProperty("orderID", o.id);
		rec.addProperty("phone", user);
		if (o.cancelReason != null) rec.addProperty("reason", o.cancelReason);
		cancellations.add(rec);
		return text(200, "");
	}

	private Reply sendFeedback(String[] seg, Request r, String user) {
		Order o = order(seg.length > 2 ? seg[2] : null, user);
		if (o == null) return message(404, "No such order.");
		if (r.get("rating") != null) o.feedbackRating = toInt(r.get("rating"), 0);
		if (r.get("comments") != null) o.feedbackComments = r.get("comments");
		if (r.get("causeId") != null) o.feedbackCause = toInt(r.get("causeId"), 0);
		if (r.get("amount") != null) o.feedbackAmount = r.get("amount");
		if (r.get("ban") != null) o.feedbackBan = toInt(r.get("ban"), 0);
		// A ban in the feedback bans the order's carrier for this rider.
		if (o.feedbackBan != null && o.feedbackBan == 1 && o.car != null) bans(user).add(o.car.company.id);
		JsonObject rec = new JsonObject();
		rec.addProperty("orderID", o.id);
		rec.addProperty("phone", user);
		for (String k : new String[] {"rating", "comments", "causeId", "amount", "ban", "email"}) if (r.get(k) != null) rec.addProperty(k, r.get(k));
		feedback.add(rec);
		return text(201, "");
	}

	private Reply sendMessage(Request r, String user) {
		Order o = order(r.get("orderID"), user);
		if (o == null) return message(404, "No such order.");
		if (r.get("message") == null) return message(400, "The message is empty.");
		JsonObject rec = new JsonObject();
		rec.addProperty("orderID", o.id);
		rec.addProperty("phone", o.phone);
		if (o.car != null) rec.addProperty("driverPhone", o.car.phone);
		rec.addProperty("message", r.get("message"));
		messages.add(rec);
		return text(200, "");
	}

	private Reply smsAck(Request r, String user) {
		JsonObject rec = new JsonObject();
		if (user != null) rec.addProperty("phone", user);
		if (r.get("SmsID") != null) rec.addProperty("SmsID", r.get("SmsID"));
		smsAcks.add(rec);
		return text(200, "");
	}

	private Reply registerPush(Request r, String user) {
		if (r.get("registrationId") == null) return message(400, "registrationId is missing.");
		JsonObject rec = new JsonObject();
		if (user != null) rec.addProperty("phone", user);
		rec.addProperty("registrationId", r.get("registrationId"));
		pushRegistrations.add(rec);
		return text(200, "");
	}

	// ---- streets ----

	/** StreetsNames/{district}/{count}/: the nearest "street number" to a point, or street names by prefix. */
	private Reply streetNames(String[] seg, Request r) {
		Seed.District d = seed.district(seg.length > 2 ? toInt(seg[2], 0) : 0);
		int max = seg.length > 3 ? toInt(seg[3], 10) : 10;
		JsonArray a = new JsonArray();
		if (d == null) return json(200, a);
		Double lat = toDouble(r.get("latitude")), lon = toDouble(r.get("longitude"));
		String prefix = r.get("prefixText");
		if (prefix == null && lat != null && lon != null && max == 1) {
			Seed.House h = seed.nearestHouse(d, lat, lon);
			if (h != null && Seed.distance(lat, lon, h.lat, h.lon) <= 1000) a.add(h.street.name + " " + h.nr);
			return json(200, a);
		}
		String[] split = Seed.splitNumber(prefix == null ? "" : prefix);
		List<Seed.Street> streets = seed.streetsMatching(d, split[0]);
		if (lat != null && lon != null) {
			final double la = lat, lo = lon;
			streets.sort((s1, s2) -> Double.compare(near(s1, la, lo), near(s2, la, lo)));
		}
		for (Seed.Street s : streets) {
			if (split[1] == null) a.add(s.name);
			else for (Seed.House h : s.houses) if (h.nr.toLowerCase(Locale.ROOT).startsWith(split[1].toLowerCase(Locale.ROOT))) a.add(s.name + " " + h.nr);
		}
		while (a.size() > max) a.remove(a.size() - 1);
		return json(200, a);
	}

	private static double near(Seed.Street s, double lat, double lon) {
		double best = Double.MAX_VALUE;
		for (Seed.House h : s.houses) best = Math.min(best, Seed.distance(lat, lon, h.lat, h.lon));
		return best;
	}

	/** StreetsNames2/{district}/{count}/: addresses by prefix, a house for "street number", else the street at its middle house. */
	private Reply streetNames2(String[] seg, Request r) {
		Seed.District d = seed.district(seg.length > 2 ? toInt(seg[2], 0) : 0);
		int max = seg.length > 3 ? toInt(seg[3], 10) : 10;
		JsonArray a = new JsonArray();
		String prefix = r.get("prefixText");
		if (d == null || prefix == null) return json(200, a);
		String[] split = Seed.splitNumber(prefix);
		for (Seed.Street s : seed.streetsMatching(d, split[0])) {
			if (split[1] == null) a.add(address(s, s.houses.get(s.houses.size() / 2), false));
			else for (Seed.House h : s.houses) if (h.nr.toLowerCase(Locale.ROOT).startsWith(split[1].toLowerCase(Locale.ROOT))) a.add(address(s, h, true));
		}
		while (a.size() > max) a.remove(a.size() - 1);
		return json(200, a);
	}

	private static JsonObject address(Seed.Street s, Seed.House h, boolean withNumber) {
		JsonObject o = new JsonObject();
		if (withNumber) o.addProperty("HouseNr", h.nr);
		o.addProperty("Locality", s.district.name);
		o.addProperty("Latitude", h.lat);
		o.addProperty("Longitude", h.lon);
		o.addProperty("SreetName", s.name);
		return o;
	}

	// ---- geocoder and routes ----

	private Reply nominatimSearch(Request r) {
		String text = r.get("q") != null ? r.get("q") : r.get("street");
		return json(200, seed.search(text, r.get("city"), r.get("countrycodes"), toInt(r.get("limit"), 10)));
	}

	private Reply nominatimReverse(Request r) {
		Double lat = toDouble(r.get("lat")), lon = toDouble(r.get("lon"));
		JsonObject o = lat != null && lon != null ? seed.reverse(lat, lon, toInt(r.get("zoom"), 18)) : null;
		if (o == null) {
			o = new JsonObject();
			o.addProperty("error", "Unable to geocode");
		}
		return json(200, o);
	}

	/** A straight route: great-circle distance, duration at the set speed, the two points as polyline. */
	private Reply route2(Request r) {
		Double lat1 = toDouble(r.get("fromLat")), lon1 = toDouble(r.get("fromLon"));
		Double lat2 = toDouble(r.get("toLat")), lon2 = toDouble(r.get("toLon"));
		if (lat1 == null || lon1 == null || lat2 == null || lon2 == null) return message(400, "fromLat, fromLon, toLat and toLon are needed.");
		double meters = Seed.distance(lat1, lon1, lat2, lon2);
		JsonObject o = new JsonObject();
		o.addProperty("distanceMeters", (int) Math.round(meters));
		o.addProperty("durationSeconds", (int) Math.round(meters / (SPEED_KMH / 3.6)));
		o.addProperty("polyline", Seed.coord(lat1) + "," + Seed.coord(lon1) + ";" + Seed.coord(lat2) + "," + Seed.coord(lon2));
		return json(200, o);
	}

	// ---- values ----

	private static int toInt(String s, int def) {
		try {
			return s == null ? def : (int) Math.round(Double.parseDouble(s.trim().replace(',', '.')));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static Double toDouble(String s) {
		try {
			return s == null ? null : Double.valueOf(s.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static double round6(double v) {
		return Math.round(v * 1e6) / 1e6;
	}

	/** A local "yyyy-MM-dd'T'HH:mm:ss" time as epoch ms, or def. */
	private static long parseLocal(String s, long def) {
		if (s == null) return def;
		try {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(s).getTime();
		} catch (Exception e) {
			return def;
		}
	}
}
