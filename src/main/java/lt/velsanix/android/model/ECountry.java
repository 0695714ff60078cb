/*
 * Represents a country with its districts mapped by district id. It is built either from a
 * database row, with districts added afterwards through addDistrict, or from a server JSON object
 * by the nested Deserializer. Deserialization reads the country first, then the district list,
 * then gives each district its companies from a JSON object keyed by the district id as a string.
 */
package lt.velsanix.android.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

import javolution.util.FastMap;

import lt.velsanix.android.api.ApiWrapper;

public class ECountry {

	private final String countryCode;
	private final String currencyCode;
	/**
	 * getDistricts returns this map directly, so callers that change it change the country's
	 * state.
	 */
	private final FastMap<Integer, EDistrict> districts;
	private final int id;
	private final String name;

	public ECountry(int id, String name, String countryCode, String currencyCode) {
		this.id = id;
		this.name = name;
		this.countryCode = countryCode;
		this.currencyCode = currencyCode;
		districts = new FastMap<Integer, EDistrict>();
	}

	/**
	 * Clears existing districts first, so it replaces rather than merges. A district with no entry
	 * in companies makes get return null and the call throw, which aborts the whole country.
	 */
	private void loadDistricts(EDistrict[] pDistricts, JsonObject companies) {
		districts.clear();
		for (EDistrict d : pDistricts) {
			// A fresh Gson per district binds ECompany.Deserializer to that district's id, so
			// companies under the key "12" get districtId 12.
			d.setCompanies(new GsonBuilder().registerTypeAdapter(ECompany.class, new ECompany.Deserializer(d.getId())).create().fromJson(companies.get(String.valueOf(d.getId())).getAsJsonArray(), ECompany[].class));
			districts.put(d.getId(), d);
		}
	}

	public static ECountry fromCursor(Cursor cursor) {
		return new ECountry(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
	}

	public void addDistrict(EDistrict district) {
		// Replaces any district already stored under the same id.
		districts.put(district.getId(), district);
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public FastMap<Integer, EDistrict> getDistricts() {
		return districts;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ContentValues toContentValues() {
		ContentValues v = new ContentValues();
		v.put("ID", id);
		v.put("Name", name);
		v.put("CountryCode", countryCode);
		v.put("CurrencyCode", currencyCode);
		return v;
	}

	@Override
	public String toString() {
		return "(ID[" + id + "] Name[" + name + "] CountryCode[" + countryCode + "] CurrencyCode[" + currencyCode + "] Districts[" + districts.size() + "])";
	}

	public static class Deserializer implements JsonDeserializer<ECountry> {

		@Override
		public ECountry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			JsonObject source = (JsonObject) json;
			JsonObject cntr = source.get("Country").getAsJsonObject();
			ECountry country = new ECountry(cntr.get("CountryID").getAsInt(), ApiWrapper.getLocalizedText(cntr.get("NameTranslations")), cntr.get("CountryCode").getAsString(), cntr.get("CurrencyCode").getAsString());
			JsonObject cmps = source.get("Companies").getAsJsonObject();
			// Districts are parsed with this country's id passed in, and their companies are
			// attached before the country is returned.
			country.loadDistricts(new GsonBuilder().registerTypeAdapter(EDistrict.class, new EDistrict.Deserializer(country.getId())).create().fromJson(source.get("Districts"), EDistrict[].class), cmps);
			return country;
		}

	}

}
