/*
 * Represents a district with its position and its companies mapped by company id. It is filled
 * either from JSON, with countryId supplied to the Deserializer, or from a database row followed
 * by addCompany calls. The owning country is not held, so getCountry looks it up in EDatabase on
 * each call.
 */
package lt.velsanix.android.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

import javolution.util.FastMap;

import lt.velsanix.android.api.ApiWrapper;

public class EDistrict {

	private final int id;
	private final int countryId;
	private final String name;
	private final float latitude;
	private final float longitude;
	private final FastMap<String, ECompany> companies;

	public EDistrict(int id, int countryId, String name, float latitude, float longitude) {
		this.id = id;
		this.countryId = countryId;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		companies = new FastMap<String, ECompany>();
	}

	public static EDistrict fromCursor(Cursor cursor) {
		// The column order must be id, country id, name, latitude, longitude.
		return new EDistrict(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getFloat(3), cursor.getFloat(4));
	}

	public void setCompanies(ECompany[] pCompanies) {
		// Replaces the whole map, and among companies sharing an id the last one wins. A null
		// array throws after the map has already been cleared.
		companies.clear();
		for (ECompany c : pCompanies)
			companies.put(c.getCompanyId(), c);
	}

	public void addCompany(ECompany company) {
		companies.put(company.getCompanyId(), company);
	}

	public FastMap<String, ECompany> getCompanies() {
		return companies;
	}

	/**
	 * Counts every company whose id does not contain the fixed value below. If an exception occurs
	 * partway, the count reached so far is returned.
	 */
	public int countActiveCompanies() {
		int activeCount = 0;
		try {
			for (ECompany company : companies.values()) {
				// one specific company is left out of the count
				if(company.getCompanyId() != null && company.getCompanyId().contains("6e42de6c-f191-4294-a8ef-6365c6898e33"))
					continue;
				// A company with a null id is counted. The check uses contains, so any id holding
				// that value as a substring is skipped.
				activeCount++;
			}
		} catch (Exception e) {
		}
		return activeCount;
	}

	public ECompany getCompany(String companyId) {
		return companies.get(companyId);
	}

	public ECountry getCountry() {
		return EDatabase.getCountry(countryId);
	}

	public int getId() {
		return id;
	}

	public float getLatitude() {
		return latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public String getName() {
		return name;
	}

	public ContentValues toContentValues() {
		ContentValues v = new ContentValues();
		v.put("ID", id);
		v.put("CountryID", countryId);
		v.put("Name", name);
		v.put("Latitude", latitude);
		v.put("Longitude", longitude);
		return v;
	}

	@Override
	public String toString() {
		// getCountry queries EDatabase twice here. The result is "Name, CountryName", or just the
		// name when no country is found.
		return name + (getCountry() != null ? ", " + getCountry().getName() : "");
	}

	public static class Deserializer implements JsonDeserializer<EDistrict> {
		private final int countryId;

		public Deserializer(int countryId) {
			this.countryId = countryId;
		}

		@Override
		public EDistrict deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			JsonObject source = (JsonObject) json;
			// The display name comes from the Names translations through
			// ApiWrapper.getLocalizedText. The country id comes from the constructor, not from the
			// JSON.
			return new EDistrict(source.get("ID").getAsInt(), countryId, ApiWrapper.getLocalizedText(source.get("Names")), source.get("Latitude").getAsFloat(), source.get("Longitude").getAsFloat());
		}

	}

}
