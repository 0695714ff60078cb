package lt.velsanix.android.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Flat holder for one order's state as read from a JSON payload. Every field is public and set
 * only by Deserializer. A key missing from the payload leaves its field null, or 0 for the two
 * long timestamps.
 */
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
	public Double latitude;
	public Double longitude;
	public Integer direction;
	public Integer speed;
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
	public Boolean approved;
	public String tripReportUrl;

	/**
	 * The payload is never read for the order id. The caller supplies it here, so one Deserializer
	 * instance is tied to a single order.
	 */
	public static class Deserializer implements JsonDeserializer<EOrderInfo> {
		
		private final String orderId;

		public Deserializer(String orderId) {
			this.orderId = orderId;
		}

		@Override
		public EOrderInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			// Throws ClassCastException if the element is not a JSON object, for example an array
			// or JsonNull.
			JsonObject o = (JsonObject) json;
			EOrderInfo orderInfo = new EOrderInfo();
			orderInfo.orderId = orderId;
			// OrderStatus is the only required key: if it is absent, get returns null and this
			// throws NullPointerException. The number is used as an ordinal into
			// OrderStatus.values(). Reordering the enum constants therefore changes which status a
			// number maps to, and an out-of-range number throws ArrayIndexOutOfBoundsException.
			orderInfo.status = EOrder.OrderStatus.values()[o.get("OrderStatus").getAsInt()];
			// The null check only catches an absent key. A key present with JSON null yields
			// JsonNull, and getAsString on that throws.
			if (o.get("PhoneNumber") != null) {
				orderInfo.phoneNumber = o.get("PhoneNumber").getAsString();
			}
			if (o.get("CompanyName") != null) {
				orderInfo.companyName = o.get("CompanyName").getAsString();
			}
			if (o.get("CompanyID") != null) {
				orderInfo.companyId = o.get("CompanyID").getAsString();
			}
			if (o.get("Car") != null) {
				orderInfo.car = o.get("Car").getAsString();
			}
			if (o.get("DriverName") != null) {
				orderInfo.driverName = o.get("DriverName").getAsString();
			}
			if (o.get("DriverRatingsCount") != null) {
				orderInfo.driverRatingsCount = o.get("DriverRatingsCount").getAsInt();
			}
			if (o.get("DriverRating") != null) {
				orderInfo.driverRating = EOrder.parseDecimal(o.get("DriverRating").getAsString());
			}
			if (o.get("CanceledOrderType") != null) {
				orderInfo.canceledOrderType = o.get("CanceledOrderType").getAsString();
			}
			if (o.get("RecreatedOrderID") != null) {
				orderInfo.recreatedOrderId = o.get("RecreatedOrderID").getAsString();
			}
			if (o.get("CarRegId") != null) {
				orderInfo.carRegId = o.get("CarRegId").getAsString();
			}
			if (o.get("CarColor") != null) {
				orderInfo.carColor = o.get("CarColor").getAsString();
			}
			if (o.get("CarMark") != null) {
				orderInfo.carMark = o.get("CarMark").getAsString();
			}
			if (o.get("CarModel") != null) {
				orderInfo.carModel = o.get("CarModel").getAsString();
			}
			if (o.get("Latitude") != null) {
				orderInfo.latitude = EOrder.parseDecimal(o.get("Latitude").getAsString());
			}
			if (o.get("Longitude") != null) {
				orderInfo.longitude = EOrder.parseDecimal(o.get("Longitude").getAsString());
			}
			// locationDate is a primitive long, so an absent LocationDate leaves it 0 rather than
			// null.
			if (o.get("LocationDate") != null) {
				orderInfo.locationDate = EOrder.parseTimestamp(o.get("LocationDate").getAsString());
			}
			if (o.get("Direction") != null) {
				orderInfo.direction = o.get("Direction").getAsInt();
			}
			if (o.get("Speed") != null) {
				orderInfo.speed = o.get("Speed").getAsInt();
			}
			if (o.get("EstimatedArriveTime") != null) {
				orderInfo.estimatedArriveTime = EOrder.parseTimestamp(o.get("EstimatedArriveTime").getAsString());
			}
			// For this group, a present key is copied even when its value is an empty string.
			if (o.has("KmPrice") && o.get("KmPrice").getAsString() != null) {
				orderInfo.kmPrice = o.get("KmPrice").getAsString();
			}
			if (o.has("StartPrice") && o.get("StartPrice").getAsString() != null) {
				orderInfo.startPrice = o.get("StartPrice").getAsString();
			}
			// The key is matched exactly as spelled here, "TarrifDescription". A payload using
			// another spelling leaves tariffDescription null.
			if (o.has("TarrifDescription") && o.get("TarrifDescription").getAsString() != null) {
				orderInfo.tariffDescription = o.get("TarrifDescription").getAsString();
			}
			if (o.has("Message") && o.get("Message").getAsString() != null) {
				orderInfo.message = o.get("Message").getAsString();
			}
			if (o.has("MessageID") && o.get("MessageID").getAsString() != null) {
				orderInfo.messageId = o.get("MessageID").getAsString();
			}
			// From here on, an empty string also leaves the field null. For example, "Price": ""
			// gives price == null, whereas "Message": "" above gives "".
			if (o.has("Price") && o.get("Price").getAsString() != null && o.get("Price").getAsString().length() > 0) {
				orderInfo.price = o.get("Price").getAsString();
			}
			if (o.has("Km") && o.get("Km").getAsString() != null && o.get("Km").getAsString().length() > 0) {
				orderInfo.km = o.get("Km").getAsString();
			}
			if (o.has("Currency") && o.get("Currency").getAsString() != null
					&& o.get("Currency").getAsString().length() > 0) {
				orderInfo.currency = o.get("Currency").getAsString();
			}
			if (o.has("RouteInCarrying") && o.get("RouteInCarrying").getAsString() != null
					&& o.get("RouteInCarrying").getAsString().length() > 0) {
				orderInfo.routeInCarrying = o.get("RouteInCarrying").getAsString();
			}
			if (o.has("Duration") && o.get("Duration").getAsString() != null
					&& o.get("Duration").getAsString().length() > 0) {
				orderInfo.duration = o.get("Duration").getAsString();
			}
			if (o.has("EstimatedPrice") && o.get("EstimatedPrice").getAsString() != null
					&& o.get("EstimatedPrice").getAsString().length() > 0) {
				orderInfo.estimatedPrice = o.get("EstimatedPrice").getAsString();
			}
			if (o.has("MinutePrice") && o.get("MinutePrice").getAsString() != null
					&& o.get("MinutePrice").getAsString().length() > 0) {
				orderInfo.minutePrice = o.get("MinutePrice").getAsString();
			}
			if (o.has("MinimumFare") && o.get("MinimumFare").getAsString() != null
					&& o.get("MinimumFare").getAsString().length() > 0) {
				orderInfo.minimumFare = o.get("MinimumFare").getAsString();
			}
			if (o.has("DistancePrice") && o.get("DistancePrice").getAsString() != null
					&& o.get("DistancePrice").getAsString().length() > 0) {
				orderInfo.distancePrice = o.get("DistancePrice").getAsString();
			}

			if (o.has("DurationPrice") && o.get("DurationPrice").getAsString() != null
					&& o.get("DurationPrice").getAsString().length() > 0) {
				orderInfo.durationPrice = o.get("DurationPrice").getAsString();
			}

			if (o.has("ApprovalUrl") && o.get("ApprovalUrl").getAsString() != null
					&& o.get("ApprovalUrl").getAsString().length() > 0) {
				orderInfo.approvalUrl = o.get("ApprovalUrl").getAsString();
			}

			if (o.has("SuccessUrl") && o.get("SuccessUrl").getAsString() != null
					&& o.get("SuccessUrl").getAsString().length() > 0) {
				orderInfo.successUrl = o.get("SuccessUrl").getAsString();
			}

			if (o.has("CancelUrl") && o.get("CancelUrl").getAsString() != null
					&& o.get("CancelUrl").getAsString().length() > 0) {
				orderInfo.cancelUrl = o.get("CancelUrl").getAsString();
			}

			if (o.has("ErrorUrl") && o.get("ErrorUrl").getAsString() != null
					&& o.get("ErrorUrl").getAsString().length() > 0) {
				orderInfo.errorUrl = o.get("ErrorUrl").getAsString();
			}

			// IsApproved must be numeric, and only 1 counts as true. When the key is absent,
			// approved stays null rather than false.
			if (o.has("IsApproved")) {
				orderInfo.approved = o.get("IsApproved").getAsInt() == 1;
			}

			if (o.has("DriverLicenseID")) {
				orderInfo.driverLicenseId = o.get("DriverLicenseID").getAsString();
			}

			if (o.has("TripReportUrl")) {
				orderInfo.tripReportUrl = o.get("TripReportUrl").getAsString();
			}

			return orderInfo;
		}

	}

}
