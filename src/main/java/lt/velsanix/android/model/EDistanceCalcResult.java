/*
 * Holds one price-estimate response for a district and tariff. The constructor parses the raw JSON
 * into per-company prices, the min and max across them, nearby drivers, a price id and a
 * time-to-live, then stores the drivers in shared preferences. Min and max count only prices whose
 * company is in EDatabase.getNotBannedCompanies for the district. recalculatePrices repeats that
 * pass over the stored prices without parsing the response again.
 */
package lt.velsanix.android.model;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import javolution.util.FastList;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.VelsaNix;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDistanceCalcResult {

	private int districtId;

	public EDistanceCalcResult(int districtId, int tariffId, String response, int passengers, String pickupAddress) {
		this.districtId = districtId;
		this.tariffId = tariffId;
		this.response = response;
		this.passengerCount = passengers;
		this.pickupAddress = pickupAddress;
		// Default time-to-live, kept when the response has no usable ttl. The field initializers
		// declared further down run before this body, so they do not overwrite what parseResponse
		// sets.
		ttl = 180;
		parseResponse();
		saveDriversToPreferences();
	}

	private void parseResponse() {
		minPrice = null;
		maxPrice = null;
		prices = null;
		drivers = null;

		// A null or empty response leaves prices, drivers, min, max and priceId null.
		if (response == null || response.length() == 0)
			return;

		JSONArray pArr = null;
		JSONArray dArr = null;

		try {
			JSONObject js = new JSONObject(response);
			if (js.has("prices"))
				pArr = js.getJSONArray("prices");
			if (js.has("drivers"))
				dArr = js.getJSONArray("drivers");
			// A ttl or priceId of the wrong type is ignored, and the earlier value stays.
			if (js.has("ttl"))
				try {
					ttl = js.getInt("ttl");
				} catch (Exception e) {
				}
			if (js.has("priceId"))
				try {
					priceId = js.getString("priceId");
				} catch (Exception e) {
				}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (pArr != null) {
			// When this returns null, no prices are kept at all, because the loop that builds the
			// list never runs.
			FastList<ECompany> companies = EDatabase.getNotBannedCompanies(districtId);
			if (companies != null) {
				OUTER:
				for (int i = 0; i < pArr.length(); i++) {
					try {
						JSONObject js = pArr.getJSONObject(i);
						ECalculatedPrice price = new ECalculatedPrice(js);
						if (prices == null)
							prices = new ArrayList<ECalculatedPrice>();
						// Every parsed price is stored, even one with no matching company, so
						// recalculatePrices can count it if the company list changes. Only min and
						// max are filtered.
						prices.add(price);
						for (ECompany c : companies) {
							// Prices A 5..8 and B 4..9, with B absent from the list, give minPrice
							// 5 and maxPrice 8. The labelled continue stops after the first
							// matching company.
							if (c.getCompanyId() != null && c.getCompanyId().equals(price.getCompanyId())) {
								if (price.getMin() != null) {
									if (minPrice != null) {
										if (minPrice > price.getMin()) {
											minPrice = price.getMin();
										}
									} else {
										minPrice = price.getMin();
									}
								}
								if (price.getMax() != null) {
									if (maxPrice != null) {
										if (maxPrice < price.getMax()) {
											maxPrice = price.getMax();
										}
									} else {
										maxPrice = price.getMax();
									}
								}
								continue OUTER;
							}
						}
					} catch (Exception e) {
						if (BuildConfig.debug)
							e.printStackTrace();
					}
				}
			}
		}

		if (dArr != null) {
			for (int i = 0; i < dArr.length(); i++) {
				try {
					JSONObject js = dArr.getJSONObject(i);
					EDriver driver = new EDriver(js);
					if (drivers == null) {
						drivers = new ArrayList<>();
					}
					drivers.add(driver);
				} catch (Exception e) {
					if (BuildConfig.debug) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public Double minPrice = null;
	public Double maxPrice = null;
	public final int tariffId;
	public final int passengerCount;
	public final String pickupAddress;
	public String response;
	public List<ECalculatedPrice> prices = null;
	private void saveDriversToPreferences() {
		SharedPreferences prefs = VelsaNix.getInstance().getPrefs();
		if (prefs != null) {
			// Removing the key when there are no drivers keeps an earlier estimate's drivers from
			// being read back.
			if (drivers == null || drivers.isEmpty()) {
				prefs.edit().remove("PREFS_ESTIMATION_DRIVERS").apply();
			} else {
				try {
					// Gson writes EDriver's fields by name and leaves out null ones by default.
					String json = new Gson().toJson(drivers);
					prefs.edit().putString("PREFS_ESTIMATION_DRIVERS", json).apply();
				} catch (Exception e) {
				}
			}
		}
	}

	public List<EDriver> drivers = null;
	public String priceId = null;
	public int ttl;

	/**
	 * Resets min and max and recomputes them over the stored prices against the current company
	 * list. If either the list or prices is null, both stay null.
	 */
	public void recalculatePrices() {
		minPrice = null;
		maxPrice = null;
		FastList<ECompany> companies = EDatabase.getNotBannedCompanies(districtId);
		if (companies != null && prices != null) {
			ECompany c;
			OUTER:
			for (int i = 0; i < prices.size(); i++) {
				try {
					ECalculatedPrice p = prices.get(i);
					for (ECompany c1 : companies) {
						c = c1;
						if (c.getCompanyId() != null && c.getCompanyId().equals(p.getCompanyId())) {
							if (p.getMin() != null) {
								if (minPrice != null) {
									if (minPrice > p.getMin())
										minPrice = p.getMin();
								} else
									minPrice = p.getMin();
							}
							if (p.getMax() != null) {
								if (maxPrice != null) {
									if (maxPrice < p.getMax())
										maxPrice = p.getMax();
								} else
									maxPrice = p.getMax();
							}
							continue OUTER;
						}
					}
				} catch (Exception e) {
					if (BuildConfig.debug)
						e.printStackTrace();
				}
			}
		}
	}

}
