/*
 * Holds one order's live state as sent by the server (status, assigned driver and car, vehicle
 * position, fares and payment links) and builds it from a JSON object through a Gson deserializer.
 * The deserializer is constructed with the order id and copies it into the result, because the id
 * is not read from the JSON. Each other field is filled only when its capitalized key is present
 * and non-null, so absent data stays null, or 0 for the two long timestamps. Decimal and timestamp
 * strings are converted by EOrder.parseDecimal and EOrder.parseTimestamp.
 */
package lt.velsanix.android.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class EOrderInfo {

	public String orderId;
	public String message;
	public String companyName;
	public String companyId;
	public String car;
	public String driverName;
	public String driverLicenseId;
	public String canceledOrderType;
	public String recreatedOrderId;
	public String carRegId;
	public String carColor;
	public String carMark;
	public String carModel;
	public String phoneNumber;
	public String price;
	public String successUrl;
	public String cancelUrl;
	public String errorUrl;
	public String km;
	public String currency;
	public String routeInCarrying;
	public String kmPrice;
	public String startPrice;
	public String tariffDescription;
	/**
	 * Boxed so that a missing position can be told apart from a real coordinate of 0.0; these stay
	 * null when the key is absent.
	 */
	public Double latitude;
	public Double longitude;
	public Integer direction;
	public Integer speed;
	/**
	 * Primitive, so when LocationDate or EstimatedArriveTime is absent, this field and
	 * estimatedArriveTime read 0 rather than null; test them for 0, not null.
	 */
	public long locationDate;
	public long estimatedArriveTime;
	public EOrder.OrderStatus status;
	public String messageId;
	public Integer driverRatingsCount;
	public Double driverRating;
	public String duration;
	public String estimatedPrice;
	public String minutePrice;
	public String minimumFare;
	public String distancePrice;
	public String durationPrice;
	public String approvalUrl;
	/**
	 * Null when IsApproved is absent; otherwise true only for the integer 1.
	 */
	public Boolean approved;
	public String tripReportUrl;

	/**
	 * Carries the order id as state, so each order whose JSON is parsed needs its own instance.
	 */
	public static class Deserializer implements JsonDeserializer<EOrderInfo> {
		
		private final String orderId;

		public Deserializer(String orderId) {
			this.orderId = orderId;
		}

		@Override
		public EOrderInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			// The JSON must be an object; any other element type makes this cast throw
			// ClassCastException.
			JsonObject o = (JsonObject) json;
			EOrderInfo orderInfo = new EOrderInfo();
			orderInfo.orderId = orderId;
			// OrderStatus is required, and a missing key throws NullPointerException. The integer
			// is used as an ordinal, so 2 maps to the third declared constant. A value at or
			// beyond the count of constants throws ArrayIndexOutOfBoundsException, and reordering
			// the enum changes every mapping.
			orderInfo.status = EOrder.OrderStatus.values()[o.get("OrderStatus").getAsInt()];
			// A key that is absent or sent as JSON null leaves its field unset.
			if (o.has("PhoneNumber") && !o.get("PhoneNumber").isJsonNull()) {
				orderInfo.phoneNumber = o.get("PhoneNumber").getAsString();
			}
			if (o.has("CompanyName") && !o.get("CompanyName").isJsonNull()) {
				orderInfo.companyName = o.get("CompanyName").getAsString();
			}
			if (o.has("CompanyID") && !o.get("CompanyID").isJsonNull()) {
				orderInfo.companyId = o.get("CompanyID").getAsString();
			}
			if (o.has("Car") && !o.get("Car").isJsonNull()) {
				orderInfo.car = o.get("Car").getAsString();
			}
			if (o.has("DriverName") && !o.get("DriverName").isJsonNull()) {
				orderInfo.driverName = o.get("DriverName").getAsString();
			}
			if (o.has("DriverRatingsCount") && !o.get("DriverRatingsCount").isJsonNull()) {
				// getAsInt accepts a JSON number or a numeric string such as "4"; non-numeric text
				// throws NumberFormatException.
				orderInfo.driverRatingsCount = o.get("DriverRatingsCount").getAsInt();
			}
			if (o.has("DriverRating") && !o.get("DriverRating").isJsonNull()) {
				// Read as text first so that a JSON number and a quoted decimal reach parseDecimal
				// the same way; for example, 4.5 and "4.5" both pass the string 4.5.
				orderInfo.driverRating = EOrder.parseDecimal(o.get("DriverRating").getAsString());
			}
			if (o.has("CanceledOrderType") && !o.get("CanceledOrderType").isJsonNull()) {
				orderInfo.canceledOrderType = o.get("CanceledOrderType").getAsString();
			}
			if (o.has("RecreatedOrderID") && !o.get("RecreatedOrderID").isJsonNull()) {
				orderInfo.recreatedOrderId = o.get("RecreatedOrderID").getAsString();
			}
			if (o.has("CarRegId") && !o.get("CarRegId").isJsonNull()) {
				orderInfo.carRegId = o.get("CarRegId").getAsString();
			}
			if (o.has("CarColor") && !o.get("CarColor").isJsonNull()) {
				orderInfo.carColor = o.get("CarColor").getAsString();
			}
			if (o.has("CarMark") && !o.get("CarMark").isJsonNull()) {
				orderInfo.carMark = o.get("CarMark").getAsString();
			}
			if (o.has("CarModel") && !o.get("CarModel").isJsonNull()) {
				orderInfo.carModel = o.get("CarModel").getAsString();
			}
			if (o.has("Latitude") && !o.get("Latitude").isJsonNull()) {
				orderInfo.latitude = EOrder.parseDecimal(o.get("Latitude").getAsString());
			}
			if (o.has("Longitude") && !o.get("Longitude").isJsonNull()) {
				orderInfo.longitude = EOrder.parseDecimal(o.get("Longitude").getAsString());
			}
			if (o.has("LocationDate") && !o.get("LocationDate").isJsonNull()) {
				// The timestamp text is converted to a long by EOrder.parseTimestamp, which
				// decides what formats are accepted.
				orderInfo.locationDate = EOrder.parseTimestamp(o.get("LocationDate").getAsString());
			}
			if (o.has("Direction") && !o.get("Direction").isJsonNull()) {
				orderInfo.direction = o.get("Direction").getAsInt();
			}
			if (o.has("Speed") && !o.get("Speed").isJsonNull()) {
				orderInfo.speed = o.get("Speed").getAsInt();
			}
			if (o.has("EstimatedArriveTime") && !o.get("EstimatedArriveTime").isJsonNull()) {
				orderInfo.estimatedArriveTime = EOrder.parseTimestamp(o.get("EstimatedArriveTime").getAsString());
			}
			if (o.has("KmPrice") && !o.get("KmPrice").isJsonNull()) {
				orderInfo.kmPrice = o.get("KmPrice").getAsString();
			}
			if (o.has("StartPrice") && !o.get("StartPrice").isJsonNull()) {
				orderInfo.startPrice = o.get("StartPrice").getAsString();
			}
			if (o.has("TarrifDescription") && !o.get("TarrifDescription").isJsonNull()) {
				orderInfo.tariffDescription = o.get("TarrifDescription").getAsString();
			}
			if (o.has("Message") && !o.get("Message").isJsonNull()) {
				orderInfo.message = o.get("Message").getAsString();
			}
			if (o.has("MessageID") && !o.get("MessageID").isJsonNull()) {
				orderInfo.messageId = o.get("MessageID").getAsString();
			}
			// From Price through ErrorUrl, an empty string is treated like an absent key and
			// leaves the field null, so callers can test these fields for null alone. For example,
			// "Price":"" leaves price null, while "PhoneNumber":"" above sets phoneNumber to "".
			if (o.has("Price") && !o.get("Price").isJsonNull() && o.get("Price").getAsString().length() > 0) {
				orderInfo.price = o.get("Price").getAsString();
			}
			if (o.has("Km") && !o.get("Km").isJsonNull() && o.get("Km").getAsString().length() > 0) {
				orderInfo.km = o.get("Km").getAsString();
			}
			if (o.has("Currency") && !o.get("Currency").isJsonNull()
					&& o.get("Currency").getAsString().length() > 0) {
				orderInfo.currency = o.get("Currency").getAsString();
			}
			if (o.has("RouteInCarrying") && !o.get("RouteInCarrying").isJsonNull()
					&& o.get("RouteInCarrying").getAsString().length() > 0) {
				orderInfo.routeInCarrying = o.get("RouteInCarrying").getAsString();
			}
			if (o.has("Duration") && !o.get("Duration").isJsonNull()
					&& o.get("Duration").getAsString().length() > 0) {
				orderInfo.duration = o.get("Duration").getAsString();
			}
			if (o.has("EstimatedPrice") && !o.get("EstimatedPrice").isJsonNull()
					&& o.get("EstimatedPrice").getAsString().length() > 0) {
				orderInfo.estimatedPrice = o.get("EstimatedPrice").getAsString();
			}
			if (o.has("MinutePrice") && !o.get("MinutePrice").isJsonNull()
					&& o.get("MinutePrice").getAsString().length() > 0) {
				orderInfo.minutePrice = o.get("MinutePrice").getAsString();
			}
			if (o.has("MinimumFare") && !o.get("MinimumFare").isJsonNull()
					&& o.get("MinimumFare").getAsString().length() > 0) {
				orderInfo.minimumFare = o.get("MinimumFare").getAsString();
			}
			if (o.has("DistancePrice") && !o.get("DistancePrice").isJsonNull()
					&& o.get("DistancePrice").getAsString().length() > 0) {
				orderInfo.distancePrice = o.get("DistancePrice").getAsString();
			}

			if (o.has("DurationPrice") && !o.get("DurationPrice").isJsonNull()
					&& o.get("DurationPrice").getAsString().length() > 0) {
				orderInfo.durationPrice = o.get("DurationPrice").getAsString();
			}

			if (o.has("ApprovalUrl") && !o.get("ApprovalUrl").isJsonNull()
					&& o.get("ApprovalUrl").getAsString().length() > 0) {
				orderInfo.approvalUrl = o.get("ApprovalUrl").getAsString();
			}

			if (o.has("SuccessUrl") && !o.get("SuccessUrl").isJsonNull()
					&& o.get("SuccessUrl").getAsString().length() > 0) {
				orderInfo.successUrl = o.get("SuccessUrl").getAsString();
			}

			if (o.has("CancelUrl") && !o.get("CancelUrl").isJsonNull()
					&& o.get("CancelUrl").getAsString().length() > 0) {
				orderInfo.cancelUrl = o.get("CancelUrl").getAsString();
			}

			if (o.has("ErrorUrl") && !o.get("ErrorUrl").isJsonNull()
					&& o.get("ErrorUrl").getAsString().length() > 0) {
				orderInfo.errorUrl = o.get("ErrorUrl").getAsString();
			}

			if (o.has("IsApproved") && !o.get("IsApproved").isJsonNull()) {
				// Any integer other than 1, such as 0 or 2, gives false; a value that is not
				// numeric throws NumberFormatException.
				orderInfo.approved = o.get("IsApproved").getAsInt() == 1;
			}

			// As in the first group of keys, an empty string here is kept as "" rather than left
			// null.
			if (o.has("DriverLicenseID") && !o.get("DriverLicenseID").isJsonNull()) {
				orderInfo.driverLicenseId = o.get("DriverLicenseID").getAsString();
			}

			if (o.has("TripReportUrl") && !o.get("TripReportUrl").isJsonNull()) {
				orderInfo.tripReportUrl = o.get("TripReportUrl").getAsString();
			}

			// Fields whose keys were not matched keep their defaults: null for object types, 0 for
			// the two longs.
			return orderInfo;
		}

	}

}
