/*
 * Models one ride order and moves it between three forms: a server JSON object, an SQLite row read
 * through a Cursor, and ContentValues written back to the database. The Gson Deserializer drops
 * null keys, normalises timestamps with parseTimestamp or parseWcfDate, and feeds the long
 * constructor. That constructor turns coordinate strings into Geo.GeoLocation values via
 * parseDecimal. The Cursor constructor reads the same data by column position and closes the
 * cursor, and toContentValues writes it out again. The status is stored as its enum name so
 * OrderStatus.valueOf can read it back, and status changes go through updateStatus or setStatus so
 * the status time moves with them.
 */
package lt.velsanix.android.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.util.debug.Log;
import lt.velsanix.android.util.geo.Geo;

/**
 * The lint suppression covers case conversion without an explicit Locale, such as the
 * toLowerCase() call in OrderStatus.translate.
 */
@SuppressLint("DefaultLocale")
public class EOrder {
	/**
	 * Declaration order is relied on twice: the Deserializer maps the server's numeric Status to
	 * values()[n], so 0 is New and 5 is Arrived, and isBeforeArrival compares ordinals against
	 * Arrived. Reordering or inserting constants changes both, and a number outside 0 to 9 makes
	 * deserialization throw.
	 */
	public enum OrderStatus {
		New,
		Waiting,
		Reserved,
		Delayed,
		Arriving,
		Arrived,
		Carrying,
		Completed,
		Canceled,
		Obsolete;

		/**
		 * Looks up a string resource named order_status_ plus the lowercase constant name, so
		 * Arrived becomes order_status_arrived, by reading that static field of R.string through
		 * reflection. If the field is missing or any step fails, it logs and returns the plain
		 * constant name instead of throwing.
		 */
		public String translate(Context context) {
			try {
				String statusStringId = "order_status_" + this.toString().toLowerCase();
				int statusId = R.string.class.getDeclaredField(statusStringId).getInt(null);
				return context.getString(statusId);
			} catch (Exception e) {
				Log.debug("Failed to get translation for order status (" + this.toString() + ")");
				return this.toString();
			}
		}

	}

	/**
	 * Changed only through setStatus, directly or via updateStatus, which keep dateStatusUpdated
	 * in step with it.
	 */
	private OrderStatus status;
	/**
	 * Null means never set, and isFlagged reads that as false. It is not a constructor argument or
	 * a database column, so copyOrder copies it separately.
	 */
	private Boolean flagged;
	private final String id;

	private final byte passengers;
	private final long dateCreated;
	private long dateStatusUpdated, dateReserved;

	/**
	 * Zero means no rating: hasFeedbackRating tests for non-zero, and toContentValues writes the
	 * rating and comment only when the rating is above zero.
	 */
	private int feedbackRating;
	private String feedbackComment;
	/**
	 * Null when the server sent no value or the column was NULL; toContentValues then leaves the
	 * column out.
	 */
	private Integer feedbackCauseId;
	private String feedbackAmount;
	/**
	 * Nullable like feedbackCauseId, but toContentValues always writes it, so a null is stored as
	 * NULL.
	 */
	private Integer feedbackBan;

	private long dateToArrive;
	private Long dateToAccept;
	private String paymentMethodId;
	private String paymentMethodType;
	/**
	 * Per-language titles as a JSON object. getPaymentTitles picks the localized one, and
	 * toContentValues stores it as JSON text that the Cursor constructor parses back.
	 */
	private JsonObject paymentMethodTitles;
	private String price;
	private String companyId;
	private String driverName;
	private String driverPhone;
	private String carRegId;
	private String carColor;
	private String carMark;
	private String carModel;
	private String kmPrice;
	private String startPrice;
	private String tariffDescription;
	private String rideKm;
	private String currency;
	private String routeInCarrying;
	private String routeEstimated;
	private String rideDuration;

	private String estimateFare;
	private String farePerMinute;
	private String minimumFare;
	private String distancePrice;
	private String durationPrice;

	private String approvalUrl;
	private String successUrl;
	private String cancelUrl;
	private String errorUrl;
	/**
	 * Null means unknown: isApproved reports false and toContentValues omits IsApproved; otherwise
	 * it is stored as 1 or 0.
	 */
	private Boolean approved;
	private String licenseId;
	private String tripReportUrl;

	/**
	 * Takes every server field, with coordinates as text, and stores the rest as given, nulls
	 * included. extraInfo and flagged are not parameters and start out null.
	 */
	public EOrder(String id, OrderStatus status, String fromName, String fromLatitude, String fromLongitude,
				   String toName, String toLatitude, String toLongitude, int districtId, byte passengers, long dateCreated,
				   long dateStatusUpdated, long dateToArrive, long dateReserved, String comments, String companyName, String carInfo,
				   int feedbackRating, String feedbackComment, Integer feedbackCauseId, String feedbackAmount, Integer feedbackBan,
				   Long dateToAccept, String paymentMethodId, String paymentMethodType, JsonObject paymentMethodTitles,
				   String price, String companyId, String driverName, String driverPhone, String carRegId, String carColor,
				   String carMark, String carModel, String kmPrice, String startPrice, String tariffDescription, String rideKm,
				   String currency, String routeInCarrying, String routeEstimated, String rideDuration, String estimateFare,
				   String farePerMinute, String minimumFare, String distancePrice, String durationPrice, String approvalUrl,
				   String successUrl, String cancelUrl, String errorUrl, Boolean approved, String licenseId, String tripReportUrl) {
		this.id = id;
		this.status = status;

		// Coordinates are kept only when both strings are non-empty; otherwise, or if anything
		// throws, the location is built from the name alone. Text that parseDecimal cannot read
		// does not throw but becomes 0.
		try {
			if (fromLongitude == null || fromLatitude == null || fromLongitude.equals("") || fromLatitude.equals("")) {
				this.from = new Geo.GeoLocation(fromName);
			} else {
				this.from = new Geo.GeoLocation(parseDecimal(fromLatitude), parseDecimal(fromLongitude), fromName);
			}
		} catch (Exception ex) {
			this.from = new Geo.GeoLocation(fromName);
		}

		// Same rule for the destination; the Deserializer passes a null name here when To is
		// absent.
		try {
			if (toLatitude == null || toLongitude == null || toLatitude.equals("") || toLongitude.equals("")) {
				this.to = new Geo.GeoLocation(toName);
			} else {
				this.to = new Geo.GeoLocation(parseDecimal(toLatitude), parseDecimal(toLongitude), toName);
			}
		} catch (Exception ex) {
			this.to = new Geo.GeoLocation(toName);
		}

		this.districtId = districtId;

		this.passengers = passengers;
		this.dateCreated = dateCreated;
		this.dateStatusUpdated = dateStatusUpdated;
		this.dateReserved = dateReserved;
		this.dateToArrive = dateToArrive;

		this.comments = comments;

		this.companyName = companyName;
		this.carInfo = carInfo;

		this.feedbackRating = feedbackRating;
		this.feedbackComment = feedbackComment;

		this.feedbackCauseId = feedbackCauseId;
		this.feedbackAmount = feedbackAmount;
		this.feedbackBan = feedbackBan;

		this.dateToAccept = dateToAccept;
		this.paymentMethodId = paymentMethodId;
		this.paymentMethodType = paymentMethodType;
		this.paymentMethodTitles = paymentMethodTitles;
		this.price = price;
		this.companyId = companyId;
		this.driverName = driverName;
		this.driverPhone = driverPhone;
		this.carRegId = carRegId;
		this.carColor = carColor;
		this.carMark = carMark;
		this.carModel = carModel;
		this.kmPrice = kmPrice;
		this.startPrice = startPrice;
		this.tariffDescription = tariffDescription;
		this.rideKm = rideKm;
		this.currency = currency;
		this.routeInCarrying = routeInCarrying;
		this.routeEstimated = routeEstimated;
		this.rideDuration = rideDuration;

		this.estimateFare = estimateFare;
		this.farePerMinute = farePerMinute;
		this.minimumFare = minimumFare;
		this.distancePrice = distancePrice;
		this.durationPrice = durationPrice;

		this.approvalUrl = approvalUrl;
		this.successUrl = successUrl;
		this.cancelUrl = cancelUrl;
		this.errorUrl = errorUrl;
		this.approved = approved;
		this.licenseId = licenseId;
		this.tripReportUrl = tripReportUrl;
	}

	/**
	 * Reads the current row by position, so the query must return columns in this order: 0 id, 1
	 * status name, 2 and 3 the locations as text, 4 district, 5 passengers, 6 to 8 the created,
	 * status and reserved times, 9 rating, 10 comment, 12 amount, 14 comments, 15 company, 16 car
	 * info, then 17 to 49 as assigned below. Columns 11 and 13 are found by name. The cursor is
	 * closed once construction succeeds.
	 */
	public EOrder(Cursor c) {
		this.id = c.getString(0);
		// The text must be an exact constant name, as written by toContentValues; any other text
		// throws, and fromCursor turns that into a null result.
		this.status = OrderStatus.valueOf(c.getString(1));

		this.from = Geo.GeoLocation.parse(c.getString(2));
		this.to = Geo.GeoLocation.parse(c.getString(3));
		this.districtId = c.getInt(4);

		this.passengers = (byte) c.getInt(5);
		this.dateCreated = c.getLong(6);
		this.dateStatusUpdated = c.getLong(7);
		this.dateReserved = c.getLong(8);

		this.feedbackRating = 0;

		// Keeps only the leading run of digits, so "4.5" gives 4. A NULL column, or text not
		// starting with a digit, leaves the rating at 0.
		try {
			this.feedbackRating = Integer.parseInt(c.getString(9).split("[^0-9]")[0]);
		} catch (Exception ignore) {
		}

		this.feedbackComment = c.getString(10);

		// Read by name through readNullableInt so that a NULL stays null instead of becoming 0.
		this.feedbackCauseId = readNullableInt(c, "FeedbackCauseId");
		this.feedbackAmount = c.getString(12);
		this.feedbackBan = readNullableInt(c, "FeedbackBan");

		this.comments = c.getString(14);

		this.companyName = c.getString(15);
		this.carInfo = c.getString(16);

		this.dateToArrive = c.getLong(17);
		// Autoboxed from getLong, so an order loaded here never has a null dateToAccept.
		this.dateToAccept = c.getLong(18);
		this.paymentMethodId = c.getString(19);
		this.paymentMethodType = c.getString(20);
		// A NULL column or text that is not a JSON object leaves the titles null.
		try {
			this.paymentMethodTitles = new JsonParser().parse(c.getString(21)).getAsJsonObject();
		} catch (Exception ignore) {
		}
		this.price = c.getString(22);
		this.companyId = c.getString(23);
		this.driverName = c.getString(24);
		this.driverPhone = c.getString(25);
		this.carRegId = c.getString(26);
		this.carColor = c.getString(27);
		this.carMark = c.getString(28);
		this.carModel = c.getString(29);
		this.kmPrice = c.getString(30);
		this.startPrice = c.getString(31);
		this.tariffDescription = c.getString(32);
		this.rideKm = c.getString(33);
		this.currency = c.getString(34);
		this.routeInCarrying = c.getString(35);
		this.routeEstimated = c.getString(36);
		this.rideDuration = c.getString(37);

		this.estimateFare = c.getString(38);

		this.farePerMinute = c.getString(39);
		this.minimumFare = c.getString(40);
		this.distancePrice = c.getString(41);
		this.durationPrice = c.getString(42);
		this.approvalUrl = c.getString(43);
		this.successUrl = c.getString(44);
		this.cancelUrl = c.getString(45);
		this.errorUrl = c.getString(46);
		// Only a stored 1 reads as true, so an order read here always has a non-null approved.
		this.approved = c.getInt(47) == 1 ? true : false;
		this.licenseId = c.getString(48);
		this.tripReportUrl = c.getString(49);

		c.close();
	}

	/**
	 * Returns null for a NULL column and also whenever reading throws, so one unreadable column
	 * never aborts loading the whole order.
	 */
	static private Integer readNullableInt(Cursor cursor, String columnName) {
		Integer result;

		try {
			if (cursor.isNull(cursor.getColumnIndex(columnName))) {
				result = null;
			} else {
				result = cursor.getInt(cursor.getColumnIndex(columnName));
			}
		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	/**
	 * Builds a separate EOrder by feeding every getter back through the long constructor, and
	 * returns null for a null order. A missing location becomes one named "" without coordinates.
	 * The paymentMethodTitles JsonObject is passed by reference, so both orders share that one
	 * object.
	 */
	public static EOrder copyOrder(EOrder order) {
		if (order == null) {
			return null;
		}

		// The passenger count is cast back to byte without loss, because getPassengers only widens
		// the stored byte.
		EOrder newOrder = new EOrder(order.getId(), order.getStatus(),
				order.getFrom() != null ? order.getFrom().name : "", order.getFromLatitude(), order.getFromLongitude(),
				order.getTo() != null ? order.getTo().name : "", order.getToLatitude(), order.getToLongitude(),
				order.getDistrictId(), (byte) order.getPassengers(),
				order.getDateCreated(), order.getDateStatusUpdated(), order.getDateToArrive(), order.getDateReserved(),
				order.getComments(), order.getCompanyName(), order.getCarInfo(), order.getFeedbackRating(),
				order.getFeedbackComment(), order.getFeedbackCauseId(), order.getFeedbackAmount(), order.getFeedbackBan(),
				order.getDateToAccept(), order.getPaymentMethodId(), order.getPaymentMethodType(), order.getPaymentMethodTitles(), order.getPrice(), order.getCompanyId(),
				order.getDriverName(), order.getDriverPhone(), order.getCarRegId(), order.getCarColor(),
				order.getCarMark(), order.getCarModel(), order.getKmPrice(), order.getStartPrice(),
				order.getTariffDescription(), order.getRideKm(), order.getCurrency(), order.getRouteInCarrying(), order.getRouteEstimated(), order.getRideDuration(),
				order.getEstimateFare(), order.getFarePerMinute(), order.getMinimumFare(), order.getDistancePrice(), order.getDurationPrice(),
				order.getApprovalUrl(), order.getSuccessUrl(), order.getCancelUrl(), order.getErrorUrl(), order.isApproved(), order.getLicenseId(), order.getTripReportUrl()
		);
		// extraInfo and flagged are not constructor arguments; without these two lines the copy
		// would lose them.
		newOrder.setExtraInfo(order.getExtraInfo());
		newOrder.setFlagged(order.isFlagged());
		return newOrder;
	}

	// Parses a "/Date(millis+zone)/" string and shifts it by the difference between local time and UTC;
	// falls back to two minutes from now when the string can't be parsed
	static private long parseWcfDate(String wcfDateString) {
		long timestamp;

		try {
			// Group 1 captures an optional minus sign and the millisecond digits. Group 2, an
			// optional signed zone suffix such as +0200, is matched but never used.
			Matcher matcher = Pattern.compile("\\/Date\\((\\-?\\d*?)([\\+\\-]\\d*)?\\)\\/").matcher(wcfDateString);
			// The boolean result is ignored: on a non-matching string, group(1) throws
			// IllegalStateException, which lands in the fallback below.
			matcher.matches();

			// An empty digit run, as in /Date()/, makes this throw and also reaches the fallback.
			long milliseconds = Long.valueOf(matcher.group(1));

			// Both offsets are taken at the parsed instant, so daylight saving at that moment
			// counts; the UTC offset is always 0.
			int aDefaultOffset  = TimeZone.getDefault().getOffset(milliseconds);
			int aUTCOffset = TimeZone.getTimeZone("UTC").getOffset(milliseconds);

			int additionNeeded;

			// Because aUTCOffset is 0, both branches reduce to -aDefaultOffset. A local offset of
			// +7,200,000 ms gives -(7,200,000 + 0), and -18,000,000 ms gives 0 + 18,000,000.
			if (aDefaultOffset >= 0) {
				if (aUTCOffset > 0) {
					aUTCOffset = aUTCOffset * -1;
				} else {
					aUTCOffset = Math.abs(aUTCOffset);
				}

				additionNeeded = (aDefaultOffset + aUTCOffset) * -1;
			} else {
				if (aUTCOffset <= 0) {
					aUTCOffset = Math.abs(aUTCOffset) * -1;
				}

				additionNeeded = aUTCOffset + Math.abs(aDefaultOffset);
			}

			// A captured value M in a zone at +7,200,000 ms therefore yields M - 7,200,000.
			long correctDate = milliseconds + additionNeeded;

			timestamp = new Date(correctDate).getTime();
		} catch (Exception ex) {
			// Fallback for any failure: the current time plus 120,000 ms, which is two minutes.
			timestamp = System.currentTimeMillis() + 1000 * 60 * 2;
		}

		return timestamp;
	}

	/**
	 * Returns the first row as an order, or null for a null cursor, an empty cursor or a failed
	 * read. A non-null cursor ends up closed either way: by the constructor on success and here
	 * otherwise.
	 */
	static public EOrder fromCursor(Cursor c) {
		if (c == null) {
			return null;
		}

		EOrder result;

		try {
			if (c.moveToFirst()) {
				result = new EOrder(c);
			} else {
				result = null;
				c.close();
			}
		} catch (Exception ex) {
			result = null;
			c.close();
			Log.error("EOrder: Failed to create EOrder object from a DB cursor: ", ex);
		}

		return result;
	}

	static Pattern digitPattern = Pattern.compile("(\\d+)");

	/**
	 * Tried in this order, and the first that parses wins. SimpleDateFormat.parse may stop before
	 * the end of the text, so each longer pattern sits ahead of its shorter variant; otherwise a
	 * shorter pattern could accept a longer string and drop its seconds.
	 */
	static String[] dateFormats = new String[] {
			"yyyy.MM.dd HH:mm:ss.SSSZ",
			"yyyy.MM.dd HH:mm:ss",
			"yyyy.MM.dd HH:mmZ",
			"yyyy.MM.dd HH:mm",
			"yyyy.MM.dd'T'HH:mm:ss.SSSZ",
			"yyyy-MM-dd HH:mm:ss.SSSZ",
			"yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd HH:mmZ",
			"yyyy-MM-dd HH:mm",
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
	};

	/**
	 * Returns epoch milliseconds from the first matching pattern, or 0 when none matches. Patterns
	 * without Z use the device's default zone. A dashed string with seconds but no fraction fails
	 * the five dotted patterns and the dashed millisecond one, then matches yyyy-MM-dd HH:mm:ss.
	 */
	static private long parseDateWithFormats(String date) {
		long result = 0;

		for (String formatString : dateFormats) {
			// A new formatter per attempt, so no formatter instance is shared between calls or
			// threads.
			SimpleDateFormat format = new SimpleDateFormat(formatString);

			try {
				result = format.parse(date).getTime();
				break;
			} catch (Exception ignored) {
			}
		}

		return result;
	}

	/**
	 * Returns epoch milliseconds from either a number embedded in text or a formatted date, and 0
	 * for null, short or unreadable input. Unlike parseWcfDate it applies no offset shift, and any
	 * zone suffix after the digits is ignored.
	 */
	static public long parseTimestamp(String timestamp) {
		if (timestamp == null) {
			return 0;
		}

		Matcher matcher = digitPattern.matcher(timestamp);
		long result = 0;

		try {
			// A first digit run of at least 10 digits is taken as the value itself, so
			// "/Date(12345678901)/" gives 12345678901. A run too long for a long throws, which
			// yields 0.
			if (matcher.find() && matcher.group(0).length() >= 10) {
				result = Long.valueOf(matcher.group(0));
			} else if (timestamp.length() >= 10) {
				result = parseDateWithFormats(timestamp);
			}
		} catch (Exception ignored) {
		}

		return result;
	}

	/**
	 * Accepts ',' or '.' as the decimal separator by turning commas into dots and fixing the
	 * separator to '.', so "54,6872" and "54.6872" both give 54.6872. Unreadable text gives 0, and
	 * text after a leading number is ignored. A null argument throws, since only ParseException is
	 * caught.
	 */
	public static double parseDecimal(String decimalString) {
		double parsedValue = 0;

		DecimalFormat nf = new DecimalFormat("#.000000");
		DecimalFormatSymbols dfs = nf.getDecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		nf.setDecimalFormatSymbols(dfs);

		try {
			Number number = nf.parse(decimalString.replaceAll(",", "."));
			parsedValue = number.doubleValue();
		} catch (ParseException ignore) {
		}

		return parsedValue;
	}

	/**
	 * ID, Status, From, DistrictID, Passengers, CreatedDate and StatusTimeStamp are read
	 * unconditionally, so a missing one throws. Every other key falls back to "", 0, false or null
	 * as written in its argument.
	 */
	static public class Deserializer implements JsonDeserializer<EOrder> {
		@Override
		public EOrder deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			// The element must be a JSON object; anything else fails this cast.
			JsonObject i = (JsonObject) json;
			// A key sent as JSON null counts as absent.
			for (String key : new ArrayList<>(i.keySet())) {
				// The loop walks a copy of the key set because entries are removed while it runs.
				// Afterwards, == null and has() agree on which keys are absent.
				if (i.get(key).isJsonNull()) {
					i.remove(key);
				}
			}

			// Missing coordinates become "", so the constructor builds a name-only location.
			// RezervationTime goes through parseWcfDate with its offset shift, while the other
			// dates use parseTimestamp. Driver, car and price fields default to null, which
			// toContentValues does not write. IsApproved counts as true only when it equals 1.
			return new EOrder(i.get("ID").getAsString(),
					OrderStatus.values()[i.get("Status").getAsInt()],
					i.get("From").getAsString(),
					i.get("FromLatitude") == null ? "" : i.get("FromLatitude").getAsString(),
					i.get("FromLongitude") == null ? "" : i.get("FromLongitude").getAsString(),
					i.get("To") == null ? null : i.get("To").getAsString(),
					i.get("ToLatitude") == null ? "" : i.get("ToLatitude").getAsString(),
					i.get("ToLongitude") == null ? "" : i.get("ToLongitude").getAsString(),
					i.get("DistrictID").getAsInt(),
					i.get("Passengers").getAsByte(),
					parseTimestamp(i.get("CreatedDate").getAsString()),
					parseTimestamp(i.get("StatusTimeStamp").getAsString()),
					i.get("DateToArrive") == null ? 0 : parseTimestamp(i.get("DateToArrive").getAsString()),
					i.get("RezervationTime") == null ? 0 : parseWcfDate(i.get("RezervationTime").getAsString()),
					i.get("Comments") == null ? "" : i.get("Comments").getAsString(),
					i.get("CompanyName") == null ? "" : i.get("CompanyName").getAsString(),
					i.get("CarInfo") == null ? "" : i.get("CarInfo").getAsString(),
					i.get("OrderFeedback") == null ? 0 : i.get("OrderFeedback").getAsInt(),
					i.get("OrderFeedbackComments") == null ? "" : i.get("OrderFeedbackComments").getAsString(),
					i.has("OrderFeedbackCauseId") ? i.get("OrderFeedbackCauseId").getAsInt() : null,
					i.has("OrderFeedbackAmount") ? i.get("OrderFeedbackAmount").getAsString() : null,
					i.has("OrderFeedbackBan") ? i.get("OrderFeedbackBan").getAsInt() : null,
					i.has("DateToAccept") ? parseTimestamp(i.get("DateToAccept").getAsString()) : null,
					i.has("payment_id") ? i.get("payment_id").getAsString() : null,
					i.has("payment_type") ? i.get("payment_type").getAsString() : null,
					i.has("payment_title") ? i.get("payment_title").getAsJsonObject() : null,
					i.has("Price") ? i.get("Price").getAsString() : null,
					i.has("CompanyID") ? i.get("CompanyID").getAsString() : null,
					i.has("DriverName") ? i.get("DriverName").getAsString() : null,
					i.has("PhoneNumber") ? i.get("PhoneNumber").getAsString() : null,
					i.has("CarRegId") ? i.get("CarRegId").getAsString() : null,
					i.has("CarColor") ? i.get("CarColor").getAsString() : null,
					i.has("CarMark") ? i.get("CarMark").getAsString() : null,
					i.has("CarModel") ? i.get("CarModel").getAsString() : null,
					i.has("KmPrice") ? i.get("KmPrice").getAsString() : null,
					i.has("StartPrice") ? i.get("StartPrice").getAsString() : null,
					i.has("TarrifDescription") ? i.get("TarrifDescription").getAsString() : null,
					i.has("Km") ? i.get("Km").getAsString() : null,
					i.has("Currency") ? i.get("Currency").getAsString() : null,
					i.has("RouteInCarrying") ? i.get("RouteInCarrying").getAsString() : null,
					i.has("EstimatedRoute") ? i.get("EstimatedRoute").getAsString() : null,
					i.has("Duration") ? i.get("Duration").getAsString() : null,
					i.has("EstimatedPrice") ? i.get("EstimatedPrice").getAsString() : null,
					i.has("MinutePrice") ? i.get("MinutePrice").getAsString() : null,
					i.has("MinimumFare") ? i.get("MinimumFare").getAsString() : null,
					i.has("DistancePrice") ? i.get("DistancePrice").getAsString() : null,
					i.has("DurationPrice") ? i.get("DurationPrice").getAsString() : null,
					i.has("ApprovalUrl") ? i.get("ApprovalUrl").getAsString() : null,
					i.has("SuccessUrl") ? i.get("SuccessUrl").getAsString() : null,
					i.has("CancelUrl") ? i.get("CancelUrl").getAsString() : null,
					i.has("ErrorUrl") ? i.get("ErrorUrl").getAsString() : null,
					i.has("IsApproved") ? (i.get("IsApproved").getAsInt() == 1 ? true : false) : false,
					i.has("DriverLicenseID") ? i.get("DriverLicenseID").getAsString() : null,
					i.has("TripReportUrl") ? i.get("TripReportUrl").getAsString() : null
			);
		}
	}

	/**
	 * Set only through setExtraInfo and never written by toContentValues, so it does not survive a
	 * database round trip.
	 */
	private String extraInfo;
	/**
	 * The coordinate getters return "" for a null location, but toContentValues calls toString()
	 * on both when withFullOrderData is false.
	 */
	private Geo.GeoLocation from, to;
	private final int districtId;
	private String comments, companyName, carInfo;

	/**
	 * The value is String.valueOf text, the form copyOrder passes back into the constructor.
	 */
	public String getFromLongitude() {
		return from != null ? String.valueOf(from.longitude) : "";
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public Geo.GeoLocation getTo() {
		return to;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getToLatitude() {
		return to != null ? String.valueOf(to.latitude) : "";
	}

	public String getCurrency() {
		return currency;
	}

	public void setApproved(boolean approved) {
		this.approved = approved;
	}

	public String getToLongitude() {
		return to != null ? String.valueOf(to.longitude) : "";
	}

	public long getDateCreated() {
		return dateCreated;
	}

	public void setDateToArrive(long dateToArrive) {
		this.dateToArrive = dateToArrive;
	}

	public long getDateReserved() {
		return dateReserved;
	}

	public String getDistancePrice() {
		return distancePrice;
	}

	public void setDistancePrice(String distancePrice) {
		this.distancePrice = distancePrice;
	}

	public long getDateStatusUpdated() {
		return dateStatusUpdated;
	}

	public int getDistrictId() {
		return districtId;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setCarColor(String carColor) {
		this.carColor = carColor;
	}

	public Long getDateToAccept() {
		return dateToAccept;
	}

	public void setDriverPhone(String driverPhone) {
		this.driverPhone = driverPhone;
	}

	public String getDriverPhone() {
		return driverPhone;
	}

	public void setCarInfo(String carInfo) {
		this.carInfo = carInfo;
	}

	public long getDateToArrive() {
		return dateToArrive;
	}

	public void setDurationPrice(String durationPrice) {
		this.durationPrice = durationPrice;
	}

	public String getDurationPrice() {
		return durationPrice;
	}

	public void setCarMark(String carMark) {
		this.carMark = carMark;
	}

	public void setErrorUrl(String errorUrl) {
		this.errorUrl = errorUrl;
	}

	public Geo.GeoLocation getFrom() {
		return from;
	}

	public String getErrorUrl() {
		return errorUrl;
	}

	public void setCarModel(String carModel) {
		this.carModel = carModel;
	}

	public String getFromLatitude() {
		return from != null ? String.valueOf(from.latitude) : "";
	}

	public void setCarRegId(String carRegId) {
		this.carRegId = carRegId;
	}

	public void setEstimateFare(String estimateFare) {
		this.estimateFare = estimateFare;
	}

	public String getEstimateFare() {
		return estimateFare;
	}

	public String getCarRegId() {
		return carRegId;
	}

	public void setFarePerMinute(String farePerMinute) {
		this.farePerMinute = farePerMinute;
	}

	public String getFarePerMinute() {
		return farePerMinute;
	}

	public void setKmPrice(String kmPrice) {
		this.kmPrice = kmPrice;
	}

	public int getPassengers() {
		return passengers;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}

	public void setStartPrice(String startPrice) {
		this.startPrice = startPrice;
	}

	public void setRideKm(String rideKm) {
		this.rideKm = rideKm;
	}

	public String getRideKm() {
		return rideKm;
	}

	public void setTariffDescription(String tariffDescription) {
		this.tariffDescription = tariffDescription;
	}

	public void setTripReportUrl(String tripReportUrl) {
		this.tripReportUrl = tripReportUrl;
	}

	public String getTripReportUrl() {
		return tripReportUrl;
	}

	public boolean isApproved() {
		if (approved != null) {
			return approved.booleanValue();
		} else {
			return false;
		}
	}

	public void setMinimumFare(String minimumFare) {
		this.minimumFare = minimumFare;
	}

	public String getKmPrice() {
		return kmPrice;
	}

	/**
	 * Acts only when the status really changes, so repeating the same status keeps the earlier
	 * change time. Epoch milliseconds do not depend on the calendar's zone, so this is simply the
	 * current instant.
	 */
	public void updateStatus(OrderStatus status) {
		if (this.status != status) {
			long currentTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime().getTime();
			setStatus(status, currentTime);
		}
	}

	/**
	 * True for New through Arriving. Delayed (3) is below Arrived (5), while Carrying (6) and
	 * Canceled (8) are not. Throws if status is null.
	 */
	public boolean isBeforeArrival() {
		return this.status.ordinal() < OrderStatus.Arrived.ordinal();
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}

	public String getLicenseId() {
		return licenseId;
	}

	public String getMinimumFare() {
		return minimumFare;
	}

	/**
	 * Unlike updateStatus it always overwrites the change time, using the caller's timestamp.
	 */
	public void setStatus(OrderStatus status, long dateStatusUpdated) {
		this.status = status;
		this.dateStatusUpdated = dateStatusUpdated;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public String getPaymentMethodId() {
		return paymentMethodId;
	}

	/**
	 * Returns the title chosen by ApiWrapper.getLocalizedText, or null when there are no titles or
	 * the lookup throws. The stack trace is printed only in debug builds.
	 */
	public String getPaymentTitles() {
		String result = null;
		if (paymentMethodTitles != null) {
			try {
				result = ApiWrapper.getLocalizedText(paymentMethodTitles);
			} catch (Exception e) {
				if (BuildConfig.debug) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public JsonObject getPaymentMethodTitles() {
		return paymentMethodTitles;
	}

	public OrderStatus getStatus() {
		return status;
	}

	public void setApprovalUrl(String approvalUrl) {
		this.approvalUrl = approvalUrl;
	}

	public boolean isFinished() {
		return this.isFinishedStatus();
	}

	public String getPaymentMethodType() {
		return paymentMethodType;
	}

	/**
	 * One null or empty URL among the four makes this false.
	 */
	public boolean hasAllUrls() {
		return (approvalUrl != null && approvalUrl.length() > 0) &&
			   (successUrl != null && successUrl.length() > 0) &&
			   (cancelUrl != null && cancelUrl.length() > 0) &&
			   (errorUrl != null && errorUrl.length() > 0);
	}

	public void setCancelUrl(String cancelUrl) {
		this.cancelUrl = cancelUrl;
	}

	public String getCancelUrl() {
		return cancelUrl;
	}

	public String getRideDuration() {
		return rideDuration;
	}

	public void setSuccessUrl(String successUrl) {
		this.successUrl = successUrl;
	}

	public String getSuccessUrl() {
		return successUrl;
	}

	/**
	 * Status, the three dates, DateToAccept, FeedbackBan and the payment method fields are always
	 * written. Most other fields are added only when non-null, and some only when also non-empty,
	 * so a missing value adds no key rather than NULL or "".
	 */
	public ContentValues toContentValues(boolean withFullOrderData) {
		ContentValues cv = new ContentValues();

		// False includes the identity and creation fields guarded by this flag; true leaves them
		// out.
		if (!withFullOrderData) {
			cv.put("ID", id);
		}

		// Written as the constant name, such as "Arrived", which the Cursor constructor reads back
		// with OrderStatus.valueOf.
		cv.put("Status", String.valueOf(status));

		if (!withFullOrderData) {
			cv.put("AddressFrom", from.toString());
			cv.put("AddressTo", to.toString());
			cv.put("DistrictID", districtId);

			cv.put("Passengers", passengers);
			cv.put("DateCreated", dateCreated);

			cv.put("Comments", comments);
			cv.put("CompanyName", companyName);
			cv.put("CarInfo", carInfo);
		}

		cv.put("DateStatusUpdated", dateStatusUpdated);
		cv.put("DateReserved", dateReserved);
		cv.put("DateToArrive", dateToArrive);

		// The comment is written only together with a rating above zero; a comment alone is never
		// stored.
		if (feedbackRating > 0) {
			cv.put("FeedbackRating", feedbackRating);
			cv.put("FeedbackComment", feedbackComment);
		}

		if (feedbackCauseId != null) {
			cv.put("FeedbackCauseId", feedbackCauseId);
		}

		if (feedbackAmount != null) {
			cv.put("FeedbackAmount", feedbackAmount);
		}

		// Written even when null, so these two can store NULL, while the nullable fields around
		// them are skipped instead.
		cv.put("FeedbackBan", feedbackBan);
		cv.put("DateToAccept", dateToAccept);

		cv.put("PaymentMethodId", paymentMethodId);
		cv.put("PaymentMethodType", paymentMethodType);
		// Null titles make toString() throw, and the column gets "", which the Cursor constructor
		// reads back as null titles.
		try {
			cv.put("PaymentMethodTitles", paymentMethodTitles.toString());
		} catch (Exception e) {
			cv.put("PaymentMethodTitles", "");
		}

		if (price != null) {
			cv.put("Price", price);
		}

		if (companyId != null) {
			cv.put("CompanyID", companyId);
		}

		if (driverName != null) {
			cv.put("DriverName", driverName);
		}

		// Phone, currency, routes, duration and the four URLs are skipped when empty as well as
		// when null.
		if (driverPhone != null && driverPhone.length() > 0) {
			cv.put("DriverPhone", driverPhone);
		}

		if (carRegId != null) {
			cv.put("CarRegId", carRegId);
		}

		if (carColor != null) {
			cv.put("CarColor", carColor);
		}

		if (carMark != null) {
			cv.put("CarMark", carMark);
		}

		if (carModel != null) {
			cv.put("CarModel", carModel);
		}

		if (kmPrice != null) {
			cv.put("KmPrice", kmPrice);
		}

		if (startPrice != null) {
			cv.put("StartPrice", startPrice);
		}

		if (tariffDescription != null) {
			cv.put("TariffDescription", tariffDescription);
		}

		if (rideKm != null) {
			cv.put("RideKm", rideKm);
		}

		if (currency != null && currency.length() > 0) {
			cv.put("Currency", currency);
		}

		if (routeInCarrying != null && routeInCarrying.length() > 0) {
			cv.put("RouteInCarrying", routeInCarrying);
		}

		if (routeEstimated != null && routeEstimated.length() > 0) {
			cv.put("RouteEstimated", routeEstimated);
		}

		if (rideDuration != null && rideDuration.length() > 0) {
			cv.put("RideDuration", rideDuration);
		}

		if (estimateFare != null) {
			cv.put("EstimateFare", estimateFare);
		}

		if (farePerMinute != null) {
			cv.put("FarePerMinute", farePerMinute);
		}

		if (minimumFare != null) {
			cv.put("MinimumFare", minimumFare);
		}

		if (distancePrice != null) {
			cv.put("DistancePrice", distancePrice);
		}

		if (durationPrice != null) {
			cv.put("DurationPrice", durationPrice);
		}

		if (approvalUrl != null && approvalUrl.length() > 0) {
			cv.put("ApprovalUrl", approvalUrl);
		}


		if (successUrl != null && successUrl.length() > 0) {
			cv.put("SuccessUrl", successUrl);
		}


		if (cancelUrl != null && cancelUrl.length() > 0) {
			cv.put("CancelUrl", cancelUrl);
		}


		if (errorUrl != null && errorUrl.length() > 0) {
			cv.put("ErrorUrl", errorUrl);
		}

		// Stored as 1 or 0 to match the Cursor constructor, which treats only 1 as approved.
		if (approved != null) {
			cv.put("IsApproved", approved.booleanValue() ? 1 : 0);
		}

		if (licenseId != null) {
			cv.put("LicenseId", licenseId);
		}

		if (tripReportUrl != null) {
			cv.put("TripReportUrl", tripReportUrl);
		}

		return cv;
	}

	public String getRouteEstimated() {
		return routeEstimated;
	}

	public String getApprovalUrl() {
		return approvalUrl;
	}

	public boolean isFlagged() {
		return flagged == null ? false : flagged;
	}

	public void setRouteInCarrying(String routeInCarrying) {
		this.routeInCarrying = routeInCarrying;
	}

	/**
	 * Checks constants by name, so unlike isBeforeArrival it does not depend on enum order; a null
	 * status gives false.
	 */
	public boolean isFinishedStatus() {
		return (status == OrderStatus.Completed || status == OrderStatus.Canceled || status == OrderStatus.Obsolete);
	}

	public String getRouteInCarrying() {
		return routeInCarrying;
	}

	public String getCarColor() {
		return carColor;
	}

	public String getStartPrice() {
		return startPrice;
	}

	public String getTariffDescription() {
		return tariffDescription;
	}

	public void setRideDuration(String rideDuration) {
		this.rideDuration = rideDuration;
	}

	public String getCarInfo() {
		return carInfo;
	}

	public String getCarMark() {
		return carMark;
	}

	public String getCarModel() {
		return carModel;
	}

	public String getComments() {
		return comments;
	}

	public Integer getFeedbackCauseId() {
		return feedbackCauseId;
	}

	public void setFeedbackCauseId(Integer feedbackCauseId) {
		this.feedbackCauseId = feedbackCauseId;
	}

	public String getFeedbackAmount() {
		return feedbackAmount;
	}

	public void setFeedbackAmount(String feedbackAmount) {
		this.feedbackAmount = feedbackAmount;
	}

	public Integer getFeedbackBan() {
		return feedbackBan;
	}

	public void setFeedbackBan(Integer feedbackBan) {
		this.feedbackBan = feedbackBan;
	}

	public int getFeedbackRating() {
		return feedbackRating;
	}

	/**
	 * Any non-zero rating counts, including a negative one, whereas toContentValues writes only
	 * ratings above zero.
	 */
	public boolean hasFeedbackRating() {
		return feedbackRating != 0;
	}

	public void setFlagged(Boolean flagged) {
		this.flagged = flagged;
	}

	public String getFeedbackComment() {
		return feedbackComment;
	}

	public String getId() {
		return id;
	}

	public String getCompanyId() {
		return companyId;
	}

	@Override
	public String toString() {
		// Null titles make toString() throw, so the text stays "null".
		String pmTitlesString = "null";
		try {
			pmTitlesString = paymentMethodTitles.toString();
		} catch (Exception ignore) {
		}
		return "(" +
				"ID[" + this.id + "] " +
				"Status[" + this.status + "] " +
				"From[" + this.from + "] " +
				"To[" + this.to + "] " +
				"DistrictID[" + this.districtId + "] " +
				"Passengers[" + this.passengers + "] " +
				"DateCreated[" + this.dateCreated + "] " +
				"DateStatusChanged[" + this.dateStatusUpdated + "] " +
				"DateReserved[" + this.dateReserved + "] " +
				"FeedbackRating[" + this.feedbackRating + "] " +
				"FeedbackComment[" + this.feedbackComment + "] " +
				"FeedbackCauseId[" + this.feedbackCauseId + "] " +
				"FeedbackAmount[" + this.feedbackAmount + "] " +
				"FeedbackBan[" + this.feedbackBan + "] " +
				"mDateToAccept[" + this.dateToAccept + "] " +
				"PaymentMethodId[" + this.paymentMethodId + "] " +
				"PaymentMethodType[" + this.paymentMethodType + "] " +
				"PaymentMethodTitles[" + pmTitlesString + "] " +
				"Price[" + this.price + "] " +
				"CompanyId[" + this.companyId + "] " +
				"DriverName[" + this.driverName + "] " +
				"DriverPhone[" + this.driverPhone + "] " +
				"CarRegId[" + this.carRegId + "] " +
				"CarColor[" + this.carColor + "] " +
				"CarMark[" + this.carMark + "] " +
				"CarModel[" + this.carModel + "] " +
				"KmPrice[" + this.kmPrice + "] " +
				"StartPrice[" + this.startPrice + "] " +
				"TariffDescription[" + this.tariffDescription + "] " +
				"RideKm[" + this.rideKm + "] " +
				"Currency[" + this.currency + "] " +
				"RouteInCarrying[" + this.routeInCarrying + "] " +
				"RouteEstimated[" + this.routeEstimated + "] " +
				"RideDuration[" + this.rideDuration + "] " +
				"mEstimateFare[" + this.estimateFare + "] " +
				"mFarePerMinute[" + this.farePerMinute + "] " +
				"mMinimumFare[" + this.minimumFare + "] " +
				"mDistancePrice[" + this.distancePrice + "] " +
				"mDurationPrice[" + this.durationPrice + "] " +
				"mApprovalUrl[" + this.approvalUrl + "] " +
				"mSuccessUrl[" + this.successUrl + "] " +
				"mCancelUrl[" + this.cancelUrl + "] " +
				"mErrorUrl[" + errorUrl + "] " +
				"mIsApproved[" + approved + "] " +
				"mLicenseId[" + licenseId + "] " +
				"mTripReportUrl[" + tripReportUrl + "] " +
				")";
	}

	/**
	 * Setting 0 makes hasFeedbackRating false and stops toContentValues from writing the rating
	 * and comment.
	 */
	public void setFeedbackRating(int feedbackRating) {
		this.feedbackRating = feedbackRating;
	}

	public void setFeedbackComment(String feedbackComment) {
		this.feedbackComment = feedbackComment;
	}

	/**
	 * An empty currency is kept in memory but is not written by toContentValues.
	 */
	public void setCurrency(String currency) {
		this.currency = currency;
	}
}
