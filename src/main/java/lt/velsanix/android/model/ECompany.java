/*
 * Holds one company's tariff and display data within a district, and moves it between three forms:
 * a database row (fromCursor and toContentValues), a server JSON object (the nested Deserializer),
 * and the getters. Every field is fixed at construction except the banned flag, which setBanned
 * can change later. The row form stores booleans as 1/0 and payment methods as a comma-joined
 * string, so fromCursor and toContentValues must agree on those encodings. The JSON form takes its
 * district id from the deserializer's constructor, not from the object.
 */
package lt.velsanix.android.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.api.ApiWrapper;

public class ECompany {
	private final String companyId;
	private final int districtId;
	private final String name;
	private final int maxPassengers;
	private final float priceStart;
	private final float priceIdle;
	private final float priceKm;
	private final float priceKmNight;
	private final float priceKmMinivan;
	private final float priceKmCountry;
	private boolean available;
	private boolean banned;
	private final float discountKm;
	private final float discountPercent;
	private final String discountInfo;
	private final String description;
	private final String descriptionShort;
	/**
	 * Null when no methods are known: fromCursor gives null for an empty column, and the
	 * deserializer gives null for a missing or unreadable array.
	 */
	private final int[] paymentMethods;
	/**
	 * Kept as an int flag. isTaxi() treats only the value 1 as true, so 0 or any other number
	 * reads as false.
	 */
	private final int isTaxi;

	public ECompany(String id, int districtId, String name, int maxPassengers, float priceStart, float priceKm, float priceKmNight, float priceKmMinivan, float priceKmCountry, float priceIdle, boolean isAvailable, boolean isBanned, float discountKm, float discountPercent, String discountInfo, String description, String descriptionShort, int[] paymentMethods, int isTaxi) {
		companyId = id;
		this.districtId = districtId;
		this.name = name;
		this.maxPassengers = maxPassengers;
		this.priceStart = priceStart;
		this.priceIdle = priceIdle;
		this.priceKm = priceKm;
		this.priceKmNight = priceKmNight;
		this.priceKmMinivan = priceKmMinivan;
		this.priceKmCountry = priceKmCountry;
		available = isAvailable;
		banned = isBanned;
		this.discountKm = discountKm;
		this.discountPercent = discountPercent;
		this.discountInfo = discountInfo;
		this.description = description;
		this.descriptionShort = descriptionShort;
		this.paymentMethods = paymentMethods;
		this.isTaxi = isTaxi;
	}

	/**
	 * Reads columns by position, so the query must return them in exactly this order: 0 id, 1
	 * district, 2 name, 3 max passengers, 4 to 9 the start, km, night, minivan, country and idle
	 * prices, 10 available, 11 banned, 12 to 16 discounts and texts, 17 payment methods, 18 taxi
	 * flag.
	 */
	public static ECompany fromCursor(Cursor cursor) {
		int[] paymentMethods = null;
		try {
			// Column 17 holds the comma-joined list written by toContentValues, so "1,3" becomes
			// {1, 3}. A null or empty value leaves the array null.
			String s = cursor.getString(17);
			if (s != null && s.length() > 0) {
				String[] tmp = s.split(",");
				paymentMethods = new int[(tmp.length)];
				for (int i = 0; i < tmp.length; i++) {
					paymentMethods[i] = Integer.parseInt(tmp[i]);
				}
			}
		} catch (Exception e) {
			// A non-numeric entry throws out of the loop after the array is allocated, so the
			// slots after it stay 0. For example, "2,x" gives {2, 0}, and the company is still
			// built.
			e.printStackTrace();
		}

		// Columns 10 and 11 are stored as 1/0, and any value other than 1 reads as false.
		return new ECompany(cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3), cursor.getFloat(4), cursor.getFloat(5), cursor.getFloat(6), cursor.getFloat(7), cursor.getFloat(8), cursor.getFloat(9), cursor.getInt(10) == 1, cursor.getInt(11) == 1, cursor.getFloat(12), cursor.getFloat(13), cursor.getString(14), cursor.getString(15), cursor.getString(16), paymentMethods, cursor.getInt(18));
	}

	public String getDescription() {
		return description;
	}

	public String getDescriptionShort() {
		return descriptionShort;
	}

	public String getDiscountInfo() {
		return discountInfo;
	}

	public float getDiscountKm() {
		// Returns the discounted per-km price, not the discount itself. With priceKm 1.20 and
		// discountKm 0.20 the result is 1.00. A discountKm of zero or below yields 0.
		return !(discountKm <= 0) ? priceKm - discountKm : 0;
	}

	public float getDiscountPercent() {
		return discountPercent;
	}

	public String getCompanyId() {
		return companyId;
	}

	public float getPriceIdle() {
		return priceIdle;
	}

	public int getMaxPassengers() {
		return maxPassengers;
	}

	public String getName() {
		return name;
	}

	public int[] getPaymentMethods() {
		return paymentMethods;
	}

	public float getPriceKm() {
		return priceKm;
	}

	public float getPriceKmCountry() {
		return priceKmCountry;
	}

	public float getPriceKmMinivan() {
		return priceKmMinivan;
	}

	public float getPriceKmNight() {
		return priceKmNight;
	}

	public float getPriceStart() {
		return priceStart;
	}

	/**
	 * True when the company gives a night, minivan or country km price besides the plain one.
	 */
	public boolean hasExtraPrices() {
		return priceKmNight > 0 || priceKmMinivan > 0 || priceKmCountry > 0;
	}

	public boolean isAvailable() {
		return available;
	}

	public boolean isBanned() {
		return banned;
	}

	public boolean isTaxi() {
		return isTaxi == 1;
	}

	/**
	 * The banned flag is the only field with a setter. toContentValues writes its current value,
	 * so a changed ban is persisted on the next save.
	 */
	public void setBanned(boolean banned) {
		this.banned = banned;
	}

	@Override
	public String toString() {
		return "CompanyId=" + (companyId != null ? companyId : "null") + "; Name=" + (name != null ? name : "null");
	}

	public ContentValues toContentValues() {
		ContentValues v = new ContentValues();
		// Builds the same comma-joined form that fromCursor parses. A null or empty array is
		// stored as an empty string, which reads back as null.
		String paymentMethodsStr = "";
		if (paymentMethods != null && paymentMethods.length > 0) {
			for (int i = 0; i < paymentMethods.length; i++) {
				if (i != 0)
					paymentMethodsStr += ",";
				paymentMethodsStr += paymentMethods[i];
			}
		}
		v.put("ID", companyId);
		v.put("DistrictID", districtId);
		v.put("Name", name);
		v.put("MaxPassengers", maxPassengers);
		v.put("PriceStart", priceStart);
		v.put("PriceKm", priceKm);
		v.put("PriceKmNight", priceKmNight);
		// The key is kept with the spelling PriceKmMinivain, the same spelling the deserializer
		// reads from JSON.
		v.put("PriceKmMinivain", priceKmMinivan);
		v.put("PriceKmCountry", priceKmCountry);
		v.put("PriceIdle", priceIdle);
		v.put("Available", available ? 1 : 0);
		v.put("Banned", banned ? 1 : 0);
		v.put("DiscountKm", discountKm);
		v.put("DiscountPercent", discountPercent);
		v.put("DiscountInfo", discountInfo);
		v.put("Description", description);
		v.put("DescriptionShort", descriptionShort);
		v.put("PaymentMethods", paymentMethodsStr);
		v.put("IsTaxi", isTaxi);
		return v;
	}

	/**
	 * Gson adapter for one company object from the server. The district id is supplied per
	 * instance, so one adapter is built per district, as ECountry.loadDistricts does.
	 */
	public static class Deserializer implements JsonDeserializer<ECompany> {
		private final int districtId;

		public Deserializer(int districtId) {
			this.districtId = districtId;
		}

		@Override
		public ECompany deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			JsonObject source = (JsonObject) json;
			int[] paymentMethods;
			try {
				// A present but JSON-null PaymentMethods passes this check, because get returns
				// JsonNull rather than null. getAsJsonArray then throws, and the catch below sets
				// the array to null.
				if (source.has("PaymentMethods") && source.get("PaymentMethods") != null) {
					JsonArray arr = source.getAsJsonArray("PaymentMethods");
					// A plain Gson converts the array, so [1, 3] becomes {1, 3}. A non-integer
					// element throws and is caught below.
					Gson gson = new Gson();
					paymentMethods = gson.fromJson(arr, int[].class);
				} else {
					paymentMethods = null;
				}
			} catch (Exception e) {
				if (BuildConfig.debug)
					e.printStackTrace();
				paymentMethods = null;
			}
			// Banned is the inverse of "IsSelected", and priceIdle comes from "PriceIdleMin".
			// Missing or JSON-null discounts default to 0, and a missing or null "IsTaxi" defaults to
			// 1. Required keys such as "ID" or "Name" throw if absent.
			return new ECompany(source.get("ID").getAsString(), districtId, source.get("Name").getAsString(), source.get("MaxPassengers").getAsInt(), source.get("PriceStart").getAsFloat(), source.get("PriceKm").getAsFloat(), source.get("PriceKmNight").getAsFloat(), source.get("PriceKmMinivain").getAsFloat(), source.get("PriceKmCountry").getAsFloat(), source.get("PriceIdleMin").getAsFloat(), source.get("IsAvailable").getAsBoolean(), !source.get("IsSelected").getAsBoolean(), source.has("DiscountKm") && !source.get("DiscountKm").isJsonNull() ? source.get("DiscountKm").getAsFloat() : 0f, source.has("DiscountPercent") && !source.get("DiscountPercent").isJsonNull() ? source.get("DiscountPercent").getAsFloat() : 0f, source.has("DiscountInfoTranslations") && !source.get("DiscountInfoTranslations").isJsonNull() ? ApiWrapper.getLocalizedText(source.get("DiscountInfoTranslations")) : null, source.has("Description") && !source.get("Description").isJsonNull() ? ApiWrapper.getLocalizedText(source.get("Description")) : null, source.has("DescriptionShort") && !source.get("DescriptionShort").isJsonNull() ? ApiWrapper.getLocalizedText(source.get("DescriptionShort")) : null, paymentMethods, source.has("IsTaxi") && !source.get("IsTaxi").isJsonNull() ? source.get("IsTaxi").getAsInt() : 1);
		}

	}

}
