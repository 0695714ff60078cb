// Stand-in booking server: one stored order, whose status moves on with the clock (one step per step time).
package standin;

import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Works out an order's status, status time, car position and JSON answers only from its stored
 * fields and the given clock, not from any driver's reports. From the creation time each stage
 * lasts one fixed step, and an order with a car set always counts as served by it. Cancellation is
 * the only outside change that is read (cancelledAt).
 */
class Order {

	// OrderStatus ordinals as the app numbers them.
	static final int NEW = 0, WAITING = 1, RESERVED = 2, ARRIVING = 4, ARRIVED = 5, CARRYING = 6, COMPLETED = 7, CANCELED = 8, OBSOLETE = 9;

	String id, phone, from, to, comments, paymentId, paymentType, estimatedRoute;
	JsonObject paymentTitle;
	Seed.District district;
	double fromLat, fromLon;
	Double toLat, toLon;
	int passengers;
	long created, reservedAt, cancelledAt;
	String cancelReason;
	Seed.Car car;
	double kmPrice, estimatedPrice, rideKm;
	String tariff;
	Integer feedbackRating, feedbackCause, feedbackBan;
	String feedbackComments, feedbackAmount;

	/** When the car sets off to the pickup. */
	long arrivingAt(long step) {
		long at = created + 2 * step;
		if (reservedAt > 0) at = Math.max(at, reservedAt - step);
		return at;
	}

	int status(long now, long step) {
		if (cancelledAt > 0) return CANCELED;
		long a = arrivingAt(step);
		if (now < created + step) return NEW;
		if (now < a) return reservedAt > 0 ? RESERVED : WAITING;
		// No free car was found for it: it runs out.
		if (car == null) return OBSOLETE;
		if (now < a + step) return ARRIVING;
		if (now < a + 2 * step) return ARRIVED;
		if (now < a + 3 * step) return CARRYING;
		return COMPLETED;
	}

	long statusTime(long now, long step) {
		long a = arrivingAt(step);
		switch (status(now, step)) {
			case CANCELED: return cancelledAt;
			case NEW: return created;
			case WAITING: case RESERVED: return created + step;
			case OBSOLETE: case ARRIVING: return a;
			case ARRIVED: return a + step;
			case CARRYING: return a + 2 * step;
			default: return a + 3 * step;
		}
	}

	boolean active(long now, long step) {
		return status(now, step) < COMPLETED;
	}

	/** The car's place: on its way from its spot to the pickup, then on the ride to the destination. */
	double[] carPosition(long now, long step) {
		long a = arrivingAt(step);
		double[] dest = toLat != null ? new double[] {toLat, toLon} : new double[] {fromLat, fromLon};
		if (now < a) return new double[] {car.lat, car.lon};
		if (now < a + step) return between(car.lat, car.lon, fromLat, fromLon, (now - a) / (double) step);
		if (now < a + 2 * step) return new double[] {fromLat, fromLon};
		if (now < a + 3 * step) return between(fromLat, fromLon, dest[0], dest[1], (now - a - 2 * step) / (double) step);
		return dest;
	}

	private static double[] between(double lat1, double lon1, double lat2, double lon2, double f) {
		return new double[] {lat1 + (lat2 - lat1) * f, lon1 + (lon2 - lon1) * f};
	}

	double finalPrice() {
		double p = car.company.priceStart + rideKm * kmPrice;
		return BookingServer.round2(p * (1 - car.company.discountPercent / 100));
	}

	String routeInCarrying() {
		return toLat != null ? Seed.coord(fromLat) + "," + Seed.coord(fromLon) + ";" + Seed.coord(toLat) + "," + Seed.coord(toLon) : Seed.coord(fromLat) + "," + Seed.coord(fromLon);
	}

	/** Ride minutes at the stand-in's speed. */
	int rideMinutes() {
		return (int) Math.ceil(rideKm / BookingServer.SPEED_KMH * 60);
	}

	private void addCar(JsonObject o) {
		o.addProperty("CompanyName", car.company.name);
		o.addProperty("CompanyID", car.company.id);
		o.addProperty("DriverName", car.driver);
		o.addProperty("PhoneNumber", car.phone);
		o.addProperty("CarRegId", car.regId);
		o.addProperty("CarColor", car.color);
		o.addProperty("CarMark", car.mark);
		o.addProperty("CarModel", car.model);
		o.addProperty("KmPrice", money(kmPrice));
		o.addProperty("StartPrice", money(car.company.priceStart));
		o.addProperty("TarrifDescription", tariff);
		o.addProperty("Currency", district.country.currency);
	}

	private void addRide(JsonObject o) {
		o.addProperty("Price", money(finalPrice()));
		o.addProperty("Km", String.format(Locale.US, "%.1f", rideKm));
		o.addProperty("Duration", String.valueOf(rideMinutes()));
		o.addProperty("RouteInCarrying", routeInCarrying());
	}

	String carInfo() {
		return car.mark + " " + car.model + ", " + car.color + ", " + car.regId;
	}

	/** The OrderStatusWithDetails / WithShortDetails answer (EOrderInfo shape). */
	JsonObject info(long now, long step, boolean full) {
		int s = status(now, step);
		JsonObject o = new JsonObject();
		o.addProperty("OrderStatus", s);
		if (estimatedPrice > 0) o.addProperty("EstimatedPrice", money(estimatedPrice));
		boolean withCar = car != null && (s >= ARRIVING && s <= COMPLETED || s == CANCELED && cancelledAt >= arrivingAt(step));
		if (!withCar) return o;
		addCar(o);
		o.addProperty("Car", carInfo());
		o.addProperty("EstimatedArriveTime", String.valueOf(arrivingAt(step) + step));
		if (full) {
			o.addProperty("DriverRating", String.format(Locale.US, "%.1f", car.rating));
			o.addProperty("DriverRatingsCount", car.ratings);
			if (s >= ARRIVING && s <= CARRYING) {
				double[] p = carPosition(now, step);
				double[] ahead = carPosition(now + step / 10 + 1, step);
				o.addProperty("Latitude", Seed.coord(p[0]));
				o.addProperty("Longitude", Seed.coord(p[1]));
				o.addProperty("LocationDate", String.valueOf(now));
				// Standing at the pickup, the car keeps the heading it came in with.
				o.addProperty("Direction", p[0] == ahead[0] && p[1] == ahead[1] ? Seed.bearing(car.lat, car.lon, fromLat, fromLon) : Seed.bearing(p[0], p[1], ahead[0], ahead[1]));
				o.addProperty("Speed", s == ARRIVED ? 0 : (int) BookingServer.SPEED_KMH);
			}
		}
		if (s == COMPLETED) addRide(o);
		return o;
	}

	/** The Orders/20 answer for this order (EOrder shape). */
	JsonObject history(long now, long step) {
		int s = status(now, step);
		JsonObject o = new JsonObject();
		o.addProperty("ID", id);
		o.addProperty("Status", s);
		o.addProperty("From", from);
		o.addProperty("FromLatitude", Seed.coord(fromLat));
		o.addProperty("FromLongitude", Seed.coord(fromLon));
		if (to != null) o.addProperty("To", to);
		if (toLat != null) {
			o.addProperty("ToLatitude", Seed.coord(toLat));
			o.addProperty("ToLongitude", Seed.coord(toLon));
		}
		o.addProperty("DistrictID", district.id);
		o.addProperty("Passengers", passengers);
		o.addProperty("CreatedDate", String.valueOf(created));
		o.addProperty("StatusTimeStamp", String.valueOf(statusTime(now, step)));
		if (reservedAt > 0) o.addProperty("RezervationTime", "/Date(" + reservedAt + "+0000)/");
		if (comments != null) o.addProperty("Comments", comments);
		if (paymentId != null) o.addProperty("payment_id", paymentId);
		if (paymentType != null) o.addProperty("payment_type", paymentType);
		if (paymentTitle != null) o.add("payment_title", paymentTitle);
		if (estimatedRoute != null) o.addProperty("EstimatedRoute", estimatedRoute);
		if (estimatedPrice > 0) o.addProperty("EstimatedPrice", money(estimatedPrice));
		if (car != null && (s >= ARRIVING && s <= COMPLETED || s == CANCELED && cancelledAt >= arrivingAt(step))) {
			addCar(o);
			o.addProperty("CarInfo", carInfo());
			o.addProperty("DateToArrive", String.valueOf(arrivingAt(step) + step));
			if (s == COMPLETED) addRide(o);
		}
		if (feedbackRating != null) o.addProperty("OrderFeedback", feedbackRating);
		if (feedbackComments != null) o.addProperty("OrderFeedbackComments", feedbackComments);
		if (feedbackCause != null) o.addProperty("OrderFeedbackCauseId", feedbackCause);
		if (feedbackAmount != null) o.addProperty("OrderFeedbackAmount", feedbackAmount);
		if (feedbackBan != null) o.addProperty("OrderFeedbackBan", feedbackBan);
		return o;
	}

	static String money(double v) {
		return String.format(Locale.US, "%.2f", v);
	}
}
