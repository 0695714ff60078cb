/*
 * Immutable payment method that moves between three forms: server JSON read by the nested Gson
 * deserializer, a database row read by fromCursor, and ContentValues written by toContentValues.
 * Title and description are kept as JSON objects and turned into text only when read, through
 * ApiWrapper.getLocalizedText. Parsing and localization failures are swallowed; they give null, or
 * an empty string when writing to the database.
 */
package lt.velsanix.android.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.api.ApiWrapper;

public class EPaymentMethod {

	private final String id;
	private final String type;
	private final String imageUrl;
	private final String paymentData;
	private final JsonObject title;
	private final JsonObject description;

	public EPaymentMethod(String id, String type, String imageUrl, String paymentData, JsonObject title,
			JsonObject description) {
		this.id = id;
		this.type = type;
		this.imageUrl = imageUrl;
		this.paymentData = paymentData;
		this.title = title;
		this.description = description;
	}

	/**
	 * Columns are read by position, 0 to 5 as ID, Type, Image_url, Payment_data, Titles and
	 * Descriptions, so the query's projection must list them in that order.
	 */
	public static EPaymentMethod fromCursor(Cursor cursor) {
		String id = cursor.getString(0);
		String type = cursor.getString(1);
		String imageUrl = cursor.getString(2);
		String paymentData = cursor.getString(3);
		JsonObject title = null;
		// An empty, null or non-object value in the Titles column, such as the "" that
		// toContentValues writes for a missing title, leaves title null instead of failing the
		// whole row.
		try {
			title = new JsonParser().parse(cursor.getString(4)).getAsJsonObject();
		} catch (Exception e) {
		}
		JsonObject description = null;
		try {
			description = new JsonParser().parse(cursor.getString(5)).getAsJsonObject();
		} catch (Exception e) {
		}
		return new EPaymentMethod(id, type, imageUrl, paymentData, title, description);
	}

	/**
	 * Returns null when there is no description or when localization throws; the stack trace is
	 * printed only in debug builds.
	 */
	public String getDescription() {
		if (description == null)
			return null;
		try {
			return ApiWrapper.getLocalizedText(description);
		} catch (Exception e) {
			if (BuildConfig.debug) {
				e.printStackTrace();
			}
			return null;
		}
	}

	public String getId() {
		return id;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getPaymentData() {
		return paymentData;
	}

	public String getTitle() {
		if (title == null) {
			return null;
		}
		try {
			return ApiWrapper.getLocalizedText(title);
		} catch (Exception e) {
			if (BuildConfig.debug) {
				e.printStackTrace();
			}
			return null;
		}
	}

	public JsonObject getTitleObject() {
		return title;
	}

	public String getType() {
		return type;
	}

	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("ID", id);
		cv.put("Type", type);
		cv.put("Image_url", imageUrl);
		cv.put("Payment_data", paymentData);
		// A null title makes toString throw NullPointerException, so "" is stored instead, and
		// fromCursor reads that back as null.
		try {
			cv.put("Titles", title.toString());
		} catch (Exception e) {
			cv.put("Titles", "");
		}
		try {
			cv.put("Descriptions", description.toString());
		} catch (Exception e) {
			cv.put("Descriptions", "");
		}
		return cv;
	}

	@Override
	public String toString() {
		// A null title or description prints as the text null.
		String t = "null";
		try {
			t = title.toString();
		} catch (Exception e) {
		}
		String d = "null";
		try {
			d = description.toString();
		} catch (Exception e) {
		}
		return "(ID[" + id + "] Type[" + type + "] ImageURL[" + imageUrl + "] mPaymentData[" + paymentData + "] Title["
				+ t + "] Description[" + d + ")";
	}

	public static class Deserializer implements JsonDeserializer<EPaymentMethod> {

		@Override
		public EPaymentMethod deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			JsonObject o = (JsonObject) json;
			String id = o.has("ID") && !o.get("ID").isJsonNull() ? o.get("ID").getAsString() : null;
			String type = o.has("Type") && !o.get("Type").isJsonNull() ? o.get("Type").getAsString() : null;
			String imageUrl = o.has("ImageUrl") && !o.get("ImageUrl").isJsonNull() ? o.get("ImageUrl").getAsString() : null;
			// When present, payment_data, Title and Description must hold JSON objects; a JSON
			// null or a primitive makes getAsJsonObject throw IllegalStateException. payment_data
			// is kept as its serialized JSON text.
			String paymentData = o.has("payment_data") ? o.get("payment_data").getAsJsonObject().toString() : null;
			JsonObject title = o.has("Title") ? o.get("Title").getAsJsonObject() : null;
			JsonObject description = o.has("Description") ? o.get("Description").getAsJsonObject() : null;
			return new EPaymentMethod(id, type, imageUrl, paymentData, title, description);
		}
	}

}
