/*
 * Keeps a local SQLite copy of countries, districts, companies, payment methods, past orders,
 * address history and per-order directions, and mirrors the first four in static maps that the
 * static lookup methods read. refreshData is the main path: it drops directions of finished
 * orders, calls updateDatabase to fetch everything from the API, wipe the tables and rewrite them,
 * and reloads the maps from the tables if they are still empty. updateDatabase also stores server
 * settings in the "eTaxi" preferences and compares old and new company IDs per district in the
 * "eTaxi_carriers" preferences. Until loadCountries, loadPaymentMethods, ensureLoaded or a
 * successful update has run, the static lookups find nothing.
 */
package lt.velsanix.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Collection;

import javolution.util.FastList;
import javolution.util.FastMap;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.api.ApiResponse;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.util.debug.Log;
import lt.velsanix.android.util.geo.Geo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two maps are static, so every instance of this helper and every static caller share one
 * in-memory copy, while the update guard and update flag belong to each instance.
 */
public class EDatabase extends SQLiteOpenHelper {

    /**
     * Any change to this number makes SQLiteOpenHelper call onUpgrade, which drops and recreates
     * every table, so all cached orders, history and directions are lost.
     */
    private static final int VERSION = 24;

    /**
     * Keyed by country ID and filled by loadCountries or updateDatabase; getCountry, getDistrict
     * and the company lists all read it, so they return null or nothing until it is loaded.
     */
    private static final FastMap<Integer, ECountry> countries = new FastMap<Integer, ECountry>();
    /**
     * Keyed by ID followed by Type when the ID is non-empty, otherwise by Type alone; for ID "7"
     * and Type "card" the key is "7card". findPaymentMethod builds its key the same way, so every
     * writer must keep this scheme.
     */
    private static final FastMap<String, EPaymentMethod> paymentMethods = new FastMap<String, EPaymentMethod>();

    /**
     * Set while updateDatabase runs so a second call returns null at once instead of wiping tables
     * that the first call is still filling.
     */
    private boolean updating;
    /**
     * Cleared by disableUpdates and set again at the end of saveOrders; this class only stores it,
     * and callers read it through isUpdateEnabled.
     */
    private boolean updateEnabled = true;
    /**
     * Needed for the SharedPreferences read and written in updateDatabase and onUpgrade.
     */
    private Context context;

    /**
     * The tables are not made here; SQLiteOpenHelper calls onCreate or onUpgrade on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public EDatabase(Context context) {
        super(context, "ETaxiDB", null, VERSION);
        this.context = context;
    }

    /**
     * Rebuilds the payment method map from the payment_methods table; it returns false and keeps
     * the current map when the table is empty, and true after a rebuild. When two rows give the
     * same key, the later row replaces the earlier one.
     */
    private boolean loadPaymentMethods() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query("payment_methods", new String[]{"ID", "Type", "Image_url", "Payment_data", "Titles", "Descriptions"}, null, null, null, null, null);

        // Checking before the clear means an empty table never wipes methods that are already in
        // memory.
        if (cursor.getCount() < 1) {
            Log.debug("Error occurred while fetching data from DB: Did not find any payment methods.");
            cursor.close();
            return false;
        }

        paymentMethods.clear();

        while (cursor.moveToNext()) {
            EPaymentMethod method = EPaymentMethod.fromCursor(cursor);

            // Rows with a null or empty Type are left out; findPaymentMethod rejects an empty
            // type, so they could never be looked up anyway.
            if (method.getType() != null && method.getType().length() != 0) {
                if (method.getId() != null && method.getId().length() > 0) {
                    paymentMethods.put(method.getId() + method.getType(), method);
                } else {
                    paymentMethods.put(method.getType(), method);
                }
            }
        }

        cursor.close();
        return true;
    }
    /**
     * Allows access to the fetched/loaded list of countries
     *
     * @return list of countries
     */
    public static Collection<ECountry> getCountries() {
        // Empty until loadCountries or updateDatabase puts countries into the shared map.
        return countries.values();
    }

    public static Collection<EPaymentMethod> getPaymentMethods() {
        // Holds whatever loadPaymentMethods, savePaymentMethods or updateDatabase last put in the
        // map.
        return paymentMethods.values();
    }

    /**
     * Returns every company of the district except the one with the fixed ID while it is banned;
     * other banned companies stay in the list. A non-positive ID gives null, and an unknown
     * district also gives null, because getDistrict returns null and the exception from calling
     * getCompanies on it is caught below.
     */
    public static FastList<ECompany> getVisibleCompanies(int districtId) {

        if (districtId <= 0) {
            return null;
        }

        try {
            FastList<ECompany> res = new FastList<ECompany>();

            FastMap<String, ECompany> carriers = getDistrict(districtId).getCompanies();

            for (ECompany comp : carriers.values()) {
                // the company with this fixed ID is hidden only while it is banned
                if (comp.getCompanyId() !=null && comp.getCompanyId().contains("6e42de6c-f191-4294-a8ef-6365c6898e33") && comp.isBanned()) {
                    continue;
                }
                res.add(comp);
            }

            return res;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Searches for specific country by its ID
     *
     * @param id - the ID of the country to search for
     * @return country with a specified ID or null if not found
     */
    public static ECountry getCountry(int id) {
        // Returns null when no country with this ID has been loaded.
        return countries.get(id);
    }

    /**
     * Searches for the district in all of the fetched/loaded countries
     *
     * @param id - the ID of the district to search for
     * @return district with a specified ID or null if not found
     */
    public static EDistrict getDistrict(int id) {
        // Scans the countries in map order and returns the first district found, so a district ID
        // is expected to be unique across countries.
        for (ECountry country : countries.values()) {
            if (country.getDistricts().containsKey(id)) {
                return country.getDistricts().get(id);
            }
        }

        return null;
    }

    public static EDistrict findDistrictByName(String name) {
        if (name != null) {
            for (ECountry country : countries.values()) {
                for (EDistrict district : country.getDistricts().values()) {
                    // The match is case-insensitive, so "vilnius" finds the district named
                    // "Vilnius"; a null name returns null without a scan.
                    if (district.getName().equalsIgnoreCase(name)) {
                        return district;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Describes the district with a specified ID
     *
     * @param id - the ID of the district for which description is needed
     * @return description of the district or null if not found
     */
    public static String describeDistrict(int id) {
        try {
            // An unknown ID makes getDistrict return null, and the exception from calling toString
            // on it is caught so that null is returned.
            return getDistrict(id).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when nothing is loaded or the type is empty; an ID lookup and a type-only
     * lookup use different keys, so a method stored with ID "7" is found by ("7", "card") but not
     * by (null, "card").
     */
    public static EPaymentMethod findPaymentMethod(String id, String type) {
        if (paymentMethods == null || paymentMethods.size() == 0) {
            return null;
        }

        if (type == null || type.length() == 0) {
            return null;
        }

        if (id != null && id.length() > 0) {
            return paymentMethods.get(id + type);
        }

        return paymentMethods.get(type);
    }

    /**
     * Lists the district's companies that are not banned
     *
     * @param districtId - the ID of the district
     * @return list with not banned companies or null if not found
     */
    public static FastList<ECompany> getNotBannedCompanies(int districtId) {
        // Unlike getVisibleCompanies, this drops every banned company, and like it, returns null
        // for a non-positive or unknown district ID.
        if (districtId <= 0) {
            return null;
        }

        try {
            FastList<ECompany> res = new FastList<ECompany>();
            FastMap<String, ECompany> carriers = getDistrict(districtId).getCompanies();

            for (ECompany comp : carriers.values()) {
                if (comp.isBanned()) {
                    continue;
                }
                res.add(comp);
            }

            return res;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The strictest list: it drops every banned company and always drops the company with the
     * fixed ID, banned or not; an unknown district returns null through the explicit check.
     */
    public static FastList<ECompany> getDistrictCompaniesFiltered(int districtId) {

        if (districtId <= 0) {
            return null;
        }

        try {
            FastList<ECompany> res = new FastList<ECompany>();
            EDistrict resto = getDistrict(districtId);
            if (resto != null) {
                FastMap<String, ECompany> companies = resto.getCompanies();
                for (ECompany comp : companies.values()) {
                    // skips banned companies and the company with this fixed ID
                    if (comp.isBanned() || (comp.getCompanyId() != null && comp.getCompanyId().contains("6e42de6c-f191-4294-a8ef-6365c6898e33"))) {
                        continue;
                    }
                    res.add(comp);
                }

                return res;
            }

            return null;

        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Drops and recreates every table, then seeds one country, five districts and two db_info
     * rows. A null argument makes it open the writable database itself, as recreateTables does;
     * onCreate passes its own handle, because asking SQLiteOpenHelper for a database while it is
     * creating one fails.
     */
    private void createTables(SQLiteDatabase database) {

        if (database == null) {
            database = this.getWritableDatabase();
        }

        // Dropping first lets this run over an existing schema, which recreateTables and onUpgrade
        // rely on.
        database.execSQL("DROP TABLE IF EXISTS countries");

        database.execSQL("CREATE TABLE 'countries' ("
                + "'ID' integer NOT NULL,"
                + "'Name' text NOT NULL,"
                + "'CountryCode' text NOT NULL,"
                + "'CurrencyCode' text NOT NULL,"
                + "PRIMARY KEY('ID')"
                + ")");

        // The seed rows are written in a transaction so a failed insert leaves the table empty
        // rather than half filled.
        database.beginTransaction();

        try {
            database.execSQL("INSERT INTO 'countries' VALUES (1, 'Lietuva', 'LT', 'LTL')");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        database.execSQL("DROP TABLE IF EXISTS districts");

        database.execSQL("CREATE TABLE 'districts' ("
                + "'ID' integer NOT NULL,"
                + "'CountryID' integer NOT NULL,"
                + "'Name' text NOT NULL,"
                + "'Latitude' real NOT NULL,"
                + "'Longitude' real NOT NULL,"
                + "PRIMARY KEY('ID')"
                + ")");

        // The index serves loadCountries, which selects districts by CountryID once per country.
        database.execSQL("CREATE INDEX 'CountryID' ON districts (CountryID COLLATE BINARY ASC)");

        database.beginTransaction();

        try {
            database.execSQL("INSERT INTO 'districts' VALUES (1, 1, 'Vilnius', 54.677778, 25.291667)");
            database.execSQL("INSERT INTO 'districts' VALUES (2, 1, 'Kaunas', 54.900000, 23.933333)");
            database.execSQL("INSERT INTO 'districts' VALUES (3, 1, 'Klaipėda', 55.711111, 21.130556)");
            database.execSQL("INSERT INTO 'districts' VALUES (4, 1, 'Panevėžys', 55.725000, 24.363889)");
            database.execSQL("INSERT INTO 'districts' VALUES (5, 1, 'Šiauliai', 55.922222, 23.316667)");

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        database.execSQL("DROP TABLE IF EXISTS companies");

        database.execSQL("CREATE TABLE 'companies' ("
                + "'ID' text NOT NULL,"
                + "'DistrictID' integer NOT NULL,"
                + "'Name' text NOT NULL,"
                + "'MaxPassengers' integer NOT NULL,"
                + "'PriceStart' real NOT NULL,"
                + "'PriceKm' real NOT NULL,"
                + "'PriceKmNight' real NOT NULL,"
                + "'PriceKmMinivain' real NOT NULL,"
                + "'PriceKmCountry' real NOT NULL,"
                + "'PriceIdle' real NOT NULL,"
                + "'Available' integer NOT NULL DEFAULT 1,"
                + "'Banned' integer NOT NULL DEFAULT 0,"
                + "'DiscountKm' real NOT NULL DEFAULT 0,"
                + "'DiscountPercent' real NOT NULL DEFAULT 0,"
                + "'DiscountInfo' text DEFAULT NULL,"
                + "'Description' text DEFAULT NULL,"
                + "'DescriptionShort' text DEFAULT NULL,"
                + "'PaymentMethods' text DEFAULT NULL,"
                + "'IsTaxi' integer NOT NULL,"
                + "PRIMARY KEY('ID')"
                + ")");

        // The index serves loadCountries, which selects companies by DistrictID once per district.
        database.execSQL("CREATE INDEX 'DistrictID' ON companies (DistrictID COLLATE BINARY ASC)");



        database.execSQL("DROP TABLE IF EXISTS orders");

        // Every column here must match what EOrder.toContentValues writes in saveOrders and what
        // EOrder reads from queryOrder's cursor; a renamed or missing column makes those inserts
        // fail.
        database.execSQL("CREATE TABLE 'orders' ("
                + "'ID' text NOT NULL,"
                + "'Status' text NOT NULL,"
                + "'AddressFrom' text NOT NULL,"
                + "'AddressTo' text DEFAULT NULL,"
                + "'DistrictID' integer NOT NULL,"
                + "'Passengers' integer NOT NULL,"
                + "'DateCreated' integer NOT NULL,"
                + "'DateStatusUpdated' integer NOT NULL,"
                + "'DateReserved' integer NOT NULL,"
                + "'FeedbackRating' text NOT NULL DEFAULT '',"
                + "'FeedbackComment' text DEFAULT NULL,"
                + "'FeedbackCauseId' integer DEFAULT NULL,"
                + "'FeedbackAmount' text DEFAULT NULL,"
                + "'FeedbackBan' integer DEFAULT NULL,"
                + "'Comments' text DEFAULT NULL,"
                + "'CompanyName' text DEFAULT NULL,"
                + "'CarInfo' text DEFAULT NULL,"
                + "'DateToArrive' integer NOT NULL,"
                + "'DateToAccept' integer,"
                + "'PaymentMethodId' text DEFAULT NULL,"
                + "'PaymentMethodType' text DEFAULT NULL,"
                + "'PaymentMethodTitles' text DEFAULT NULL,"
                + "'Price' text DEFAULT NULL,"
                + "'CompanyID' text DEFAULT NULL,"
                + "'DriverName' text DEFAULT NULL,"
                + "'DriverPhone' text DEFAULT NULL,"
                + "'CarRegId' text DEFAULT NULL,"
                + "'CarColor' text DEFAULT NULL,"
                + "'CarMark' text DEFAULT NULL,"
                + "'CarModel' text DEFAULT NULL,"
                + "'KmPrice' text DEFAULT NULL,"
                + "'StartPrice' text DEFAULT NULL,"
                + "'TariffDescription' text DEFAULT NULL,"
                + "'RideKm' text DEFAULT NULL,"
                + "'Currency' text DEFAULT NULL,"
                + "'RouteInCarrying' text DEFAULT NULL,"
                + "'RouteEstimated' text DEFAULT NULL,"
                + "'RideDuration' text DEFAULT NULL,"
                + "'EstimateFare' text DEFAULT NULL,"
                + "'FarePerMinute' text DEFAULT NULL,"
                + "'MinimumFare' text DEFAULT NULL,"
                + "'DistancePrice' text DEFAULT NULL,"
                + "'DurationPrice' text DEFAULT NULL,"
                + "'ApprovalUrl' text DEFAULT NULL,"
                + "'SuccessUrl' text DEFAULT NULL,"
                + "'CancelUrl' text DEFAULT NULL,"
                + "'ErrorUrl' text DEFAULT NULL,"
                + "'IsApproved' integer NOT NULL,"
                + "'LicenseId' text DEFAULT NULL,"
                + "'TripReportUrl' text DEFAULT NULL,"
                + "PRIMARY KEY('ID')"
                + ")");


        database.execSQL("DROP TABLE IF EXISTS history");

        // Address alone is the primary key, so an address string can have one row only, even
        // across districts; inserting it again fails, and addHistory then updates the row instead.
        database.execSQL("CREATE TABLE 'history' ("
                + "'Address' text NOT NULL, "
                + "'Latitude' real NOT NULL, "
                + "'Longitude' real NOT NULL, "
                + "'DistrictID' integer NOT NULL, "
                + "'DateAdded' integer NOT NULL, "
                + "PRIMARY KEY('Address')"
                + ")");

        database.execSQL("CREATE INDEX 'HistoryDistrictID' ON history (DistrictID COLLATE BINARY ASC)");

        database.execSQL("DROP TABLE IF EXISTS db_info");

        // A name-value store without a key; updates select rows by Name, and Value is text, so a
        // long written into it is stored as text and read back with getLong, which converts it.
        database.execSQL("CREATE TABLE 'db_info' ("
                + "'Name' text NOT NULL, "
                + "'Value' text DEFAULT NULL"
                + ")");

        // Both dates start at 0: getLastHistoryUpdateDate then returns 0, so the first saveOrders
        // replaces every stored order.
        database.execSQL("INSERT INTO 'db_info' VALUES ('DateUpdated', '0')");

        database.execSQL("INSERT INTO 'db_info' VALUES ('LastHistoryUpdateDate', '0')");

        database.execSQL("DROP TABLE IF EXISTS payment_methods");

        // There is no primary key, so the same method can be stored twice; the in-memory map keeps
        // only one entry per key.
        database.execSQL("CREATE TABLE 'payment_methods' ("
                + "'ID' text DEFAULT NULL,"
                + "'Type' text NOT NULL,"
                + "'Image_url' text DEFAULT NULL,"
                + "'Payment_data' text DEFAULT NULL,"
                + "'Titles' text DEFAULT NULL,"
                + "'Descriptions' text DEFAULT NULL"
                + ")");

        database.execSQL("DROP TABLE IF EXISTS order_directions");

        // Keyed by order ID; a row saved under the ID "current" can later be moved to the real
        // order ID by renameCurrentOrderDirections.
        database.execSQL("CREATE TABLE 'order_directions' ("
                + "'ID' text NOT NULL,"
                + "'Directions' text DEFAULT NULL,"
                + "PRIMARY KEY('ID')"
                + ")");
    }

    /**
     * Updates all data (countries, districts, companies, payment methods) in database
     */

    private String updateDatabase(EUser user, String lang) {
        // Returns lang when the server has nothing new, the server's DataVersion after a full
        // rewrite (null when the response has none), and null when the API call fails or another
        // update is running.
        if (updating) {
            return null;
        }

        updating = true;

        JSONObject res = null;
        ECountry[] countriesTmp = null;
        EPaymentMethod[] paymentMethodsTmp = null;
        String dataVersion = null;

        try {
            // All network work and parsing happen before any table is touched, so a failed or
            // malformed response returns null and leaves the stored data as it was.
            ApiResponse data = ApiWrapper.getAllDb(user, lang);

            if (data == null || data.getStatusCode() != 200) {

                Log.debug("Failed to get a valid response from the API: " + data);

                updating = false;
                return null;
            }

            // A body of "{}", "[]" or "" means the data is current; only the DateUpdated stamp is
            // refreshed and the tables and maps stay unchanged.
            if (data.getBody() != null && (data.getBody().equals("{}") || data.getBody().equals("[]") || data.getBody().equals(""))) {
                Log.debug("No need to update database");

                SQLiteDatabase database = this.getWritableDatabase();
                database.beginTransaction();

                try {
                    ContentValues values = new ContentValues();
                    values.put("Value", System.currentTimeMillis());
                    database.update("db_info", values, "Name=?", new String[]{"DateUpdated"});

                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }

                updating = false;
                return lang;
            }

            // getJSONArray throws when "FullCountryRecords" or "Payment_methods" is missing, and
            // the outer catch then ends the update with null before anything is deleted.
            res = new JSONObject(data.getBody());

            // Get countries with their districts and companies
            JSONArray FullCountryRecords = res.getJSONArray("FullCountryRecords");
            Gson gson2 = new GsonBuilder().registerTypeAdapter(ECountry.class, new ECountry.Deserializer()).create();
            countriesTmp = gson2.fromJson(FullCountryRecords.toString(), ECountry[].class);

            // Get payment methods
            JSONArray paymentMethodsJson = res.getJSONArray("Payment_methods");

            // When the payment methods fail to deserialize, the update still goes on with the
            // countries, so after the wipe below the payment_methods table and map stay empty.
            if (paymentMethodsJson != null && paymentMethodsJson.length() > 0) {

                try {
                    Gson gson = new GsonBuilder().registerTypeAdapter(EPaymentMethod.class, new EPaymentMethod.Deserializer()).create();
                    paymentMethodsTmp = gson.fromJson(paymentMethodsJson.toString(), EPaymentMethod[].class);
                } catch (Exception e) {
                    // continue without payment methods
                }

            }

            // Get parameters
            int newestAppVersion = 0;
            int minimalAppVersion = 0;

            // Defaults used when a key is absent or unreadable: parallel tasks on, one idle
            // connection, and both app versions 0.
            int prefs_PT = 1;
            int prefs_MIC = 1;

            if (res.has("DataVersion")) {
                dataVersion = res.getString("DataVersion");
            }

            if (res.has("ParallelTasks")) {
                try {
                    prefs_PT = res.getBoolean("ParallelTasks") ? 1 : 0;
                } catch (JSONException e) {
                    // keep the default value
                }
            }

            if (res.has("MaxIdleConnections")) {
                try {
                    prefs_MIC = res.getInt("MaxIdleConnections");
                } catch (JSONException e) {
                    // keep the default value
                }
            }

            if (res.has("MinimalAppVersion")) {
                try {
                    // getString also returns a JSON number as text, so a value of 57 becomes "57"
                    // and then 57.
                    minimalAppVersion = Integer.valueOf(res.getString("MinimalAppVersion"));
                } catch (JSONException e) {
                    // keep the default value
                }
            }

            if (res.has("NewestAppVersion")) {
                try {
                    newestAppVersion = Integer.valueOf(res.getString("NewestAppVersion"));
                } catch (JSONException e) {
                    // keep the default value
                }
            }

            // These settings are saved before the tables are rewritten, so they stay even if the
            // database phase fails.
            if (context != null) {
                SharedPreferences prefs = context.getSharedPreferences("eTaxi", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putBoolean("PREFS_PT", prefs_PT == 1);
                editor.putInt("PREFS_MIC", prefs_MIC);
                editor.putInt("PREFS_MINIMAL_APP_VERSION_ALLOWED", minimalAppVersion);
                editor.putInt("PREFS_NEWEST_APP_VERSION", newestAppVersion);

                editor.apply();
            }

        } catch (Exception e) {
            Log.debug("Failed to get a valid response from the API: " + e.getMessage());

            updating = false;
            return null;
        }

        // Second phase: the company IDs now stored for each district are written to
        // "eTaxi_carriers" before the wipe, so that new companies can be detected afterwards. A
        // district with companies A and B is saved as "A;B;".
        SharedPreferences.Editor editor = null;

        SQLiteDatabase database = this.getWritableDatabase();

        try {
            // When memory is empty the snapshot is taken from the stored tables, so a fresh
            // process still compares against the last saved data.
            if (countries == null || countries.size()==0) {
                loadCountries();
            }

            FastMap<Integer, ECountry> countriesExisting = countries;

            SharedPreferences prefs = context.getSharedPreferences("eTaxi_carriers", Context.MODE_PRIVATE);
            editor = prefs.edit();
            String carriers = "";

            // With nothing to compare, every carrier key is cleared; each district then has no old
            // list, so no company is reported as new.
            if (countriesExisting == null || countriesExisting.size() <= 0) {
                editor.clear().apply();
            } else {
                // remember the current carriers of every district
                Collection<ECountry> countriesExistingCollection = countriesExisting.values();
                for (ECountry country : countriesExistingCollection) {
                    FastMap<Integer, EDistrict> districtsMap = country.getDistricts();

                    for (EDistrict dis : districtsMap.values()) {
                        carriers = "";

                        FastMap<String, ECompany> companiesMap = dis.getCompanies();

                        for (ECompany car : companiesMap.values()) {
                            carriers += car.getCompanyId() + ";";
                        }

                        editor.putString("old_carriers_in_district_" + dis.getId(), carriers);
                    }
                }

                editor.apply();

            }

        } catch (Exception e) {
            if (BuildConfig.debug) {
                e.printStackTrace();
            }
        }

        // From here until the inserts below, the static lookups see no data at all.
        countries.clear();
        paymentMethods.clear();

        // One transaction empties every table, including orders and history, and sets both db_info
        // dates back to 0, so the next saveOrders deletes and rewrites all orders.
        database.beginTransaction();

        database.delete("countries", null, null);
        database.delete("districts", null, null);
        database.delete("companies", null, null);
        database.delete("orders", null, null);
        database.delete("history", null, null);
        database.delete("payment_methods", null, null);
        database.delete("order_directions", null, null);

        ContentValues values;

        values = new ContentValues();
        values.put("Value", 0);
        database.update("db_info", values, "Name=?", new String[]{"LastHistoryUpdateDate"});

        values = new ContentValues();
        values.put("Value", 0);
        database.update("db_info", values, "Name=?", new String[]{"DateUpdated"});

        database.setTransactionSuccessful();
        database.endTransaction();

        // Each method goes into both the map and the table; one that fails is skipped, and the
        // rest are still inserted and committed.
        if (paymentMethodsTmp != null && paymentMethodsTmp.length > 0) {
            database.beginTransaction();

            try {
                for (EPaymentMethod method : paymentMethodsTmp) {
                    try {
                        if (method.getType() != null) {
                            if (method.getId() != null && method.getId().length() > 0) {
                                paymentMethods.put(method.getId() + method.getType(), method);
                            } else {
                                paymentMethods.put("" + method.getType(), method);
                            }
                        }

                        database.insert("payment_methods", null, method.toContentValues());
                    } catch (Exception e) {
                        if (BuildConfig.debug) {
                            e.printStackTrace();
                       }
                    }
                }

                database.setTransactionSuccessful();

            } finally {
                database.endTransaction();
            }
        }

        // Each country is put into the map before the district check, but only countries with at
        // least one district are written to the table, so loadCountries never brings back an empty
        // country.
        database.beginTransaction();

        try {
            for (ECountry country : countriesTmp) {
                countries.put(country.getId(), country);

                Collection<EDistrict> districts = country.getDistricts().values();

                if (districts.size() > 0) {
                    SharedPreferences carriersPrefs = context.getSharedPreferences("eTaxi_carriers", Context.MODE_PRIVATE);

                    database.insert("countries", null, country.toContentValues());

                    for (EDistrict district : districts) {
                        database.insert("districts", null, district.toContentValues());

                        // The stored list gets a leading ";" so that every ID, the first included,
                        // is matched between delimiters: with old "A;B;", company "C" is not found
                        // in ";A;B;" and is recorded as new, while "A" cannot match inside an ID
                        // such as "AB".
                        String oldCarriers = carriersPrefs.getString("old_carriers_in_district_" + district.getId(), null);
                        String newCarriers = "";
                        for (ECompany company : district.getCompanies().values()) {

                            database.insert("companies", null, company.toContentValues());

                            // a carrier missing from the remembered list is new
                            if (oldCarriers != null && oldCarriers.length() > 0 && !(";" + oldCarriers).contains(";" + company.getCompanyId() + ";")) {
                                newCarriers += company.getCompanyId()+";";
                            }
                        }

                        // New companies are stored under both the list key and the badge key, and
                        // the dialog flag is reset; when none are new, the snapshot and both lists
                        // for the district are removed.
                        if (newCarriers.length() > 0) {
                            carriersPrefs.edit().putString("carriers_in_district_" + district.getId(), newCarriers).apply();
                            carriersPrefs.edit().putString("carriers_in_district_badge_" + district.getId(), newCarriers).apply();
                            carriersPrefs.edit().putBoolean("new_carriers_in_district_dialog_showed", false).apply();
                        } else {
                            carriersPrefs.edit().remove("old_carriers_in_district_" + district.getId()).apply();
                            carriersPrefs.edit().remove("carriers_in_district_" + district.getId()).apply();
                            carriersPrefs.edit().remove("carriers_in_district_badge_" + district.getId()).apply();
                        }

                    }
                }

            }

            values = new ContentValues();
            values.put("Value", System.currentTimeMillis());
            database.update("db_info", values, "Name=?", new String[]{"DateUpdated"});

            // If any insert above throws, this is skipped, so endTransaction rolls back every
            // country, district and company row and the DateUpdated stamp, while the map keeps the
            // countries put before the failure.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            if (BuildConfig.debug) {
                e.printStackTrace();
            }
        } finally {
            database.endTransaction();
        }

        updating = false;

        return dataVersion;
    }

    /**
     * Inserts or updates an address in the history table. At most 20 addresses are kept per district; if the
     * district is full, then the oldest entries are discarded.
     *
     * @param addr       - the address string; this is saved as the DB records PK, so this must be the same between same addresses (eg. Don't add "Vilnius" at one
     *                   time and "vilnius" at another - these both are regarded as different records)
     * @param lat        - address latitude
     * @param lng        - address longitude
     * @param districtId - address district ID
     */
    public void addHistory(String addr, Double lat, Double lng, int districtId) {
        // Before the new address is added, the district is cut to at most 19 entries, so it holds
        // at most 20 after the insert.
        SQLiteDatabase database = this.getWritableDatabase();

        Cursor cur = database.query("history", new String[]{"DateAdded"}, "DistrictID=?", new String[]{String.valueOf(districtId)}, null, null, "DateAdded DESC", "20");

        Log.debug("Got " + cur.getCount() + " history entries for district #" + districtId + ".");

        // Deletes the 20th newest entry and everything older: with 25 entries, the 20th newest
        // timestamp T is read and the 6 entries at or before T are removed, leaving 19. Entries
        // that share T are removed with it.
        if (cur.getCount() >= 20) {
            Log.debug("History table for district #" + districtId + " is full - will delete the last entries..");

            cur.moveToLast();
            database.delete("history", "DistrictID=? AND DateAdded <= ?", new String[]{String.valueOf(districtId), String.valueOf(cur.getLong(0))});
        }

        cur.close();

        ContentValues values = new ContentValues();
        // The trimmed text is the primary key, so " Vilnius " and "Vilnius" are one row, but
        // "vilnius" is another.
        values.put("Address", addr.trim());
        values.put("Latitude", lat);
        values.put("Longitude", lng);
        values.put("DistrictID", districtId);
        values.put("DateAdded", System.currentTimeMillis());

        try {
            // insertOrThrow fails when the address is already stored; the catch then refreshes
            // that row's coordinates, district and DateAdded, which moves it to the top of
            // searchHistory. The update is skipped when either coordinate is null or 0, so a
            // stored location is never overwritten with a missing one.
            database.insertOrThrow("history", null, values);
        } catch (Exception e) {
            if (lat != null && lat != 0 && lng != null && lng != 0) {
                try {
                    values.remove("Address");
                    getWritableDatabase().update("history", values, "Address=?", new String[]{addr.trim()});
                } catch (Exception e1) {}
            }
        }
    }

    /**
     * A plain insert: when the order ID already has directions, SQLiteDatabase.insert reports the
     * conflict by returning -1 and the old directions are kept.
     */
    public void addOrderDirections(String orderId, String directions) {
        SQLiteDatabase database = this.getWritableDatabase();

        database.beginTransaction();
        try {
            try {
                ContentValues values = new ContentValues();
                values.put("ID", orderId);
                values.put("Directions", directions);
                database.insert("order_directions", null, values);
            } catch (Exception e) {
                if (BuildConfig.debug) {
                    e.printStackTrace();
                }
            }

            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }
    }

    /**
     * Makes sure everything in here is loaded
     */
    public void ensureLoaded() {
        // Loads each map from the tables only when that map is empty, and ignores failures, so a
        // map can stay empty when its table is empty.
        if (countries == null || countries.size() == 0) {
            try {
                loadCountries();
            } catch (Exception ignored) {
            }
        }

        if (paymentMethods == null || paymentMethods.size() == 0) {
            try {
                loadPaymentMethods();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Removes the directions for one order; an ID with no row deletes nothing.
     */
    public void deleteOrderDirections(String orderId) {
        SQLiteDatabase database = this.getWritableDatabase();

        database.beginTransaction();

        try {
            database.delete("order_directions", "ID == ?", new String[]{orderId});

            database.setTransactionSuccessful();
        } catch (Exception e) {
            if (BuildConfig.debug) {
                e.printStackTrace();
            }
        } finally {
            database.endTransaction();
        }


    }

    /**
     * Deletes one order row by its ID; its directions and history entries are not touched.
     */
    public void deleteOrder(String orderId) {
        SQLiteDatabase sql = getWritableDatabase();

        try {
            sql.beginTransaction();
            sql.delete("orders", "ID == ?", new String[]{orderId});
            sql.setTransactionSuccessful();
            sql.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads/fetches all data (countries, districts, companies) from database into memory
     */
    public boolean loadCountries() {
        // Rebuilds the countries map from the tables, one district query per country and one
        // company query per district. It returns false and keeps the current map when the
        // countries table is empty; otherwise it clears the map, and countries without districts
        // are left out.
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor countriesCursor = database.query("countries", new String[]{"ID", "Name", "CountryCode", "CurrencyCode"}, null, null, null, null, null);
        Cursor districtsCursor, companiesCursor;

        if (countriesCursor.getCount() < 1) {
            Log.debug("Error occurred while fetching data from DB: Did not find any countries..");
            countriesCursor.close();
            return false;
        }

        countries.clear();

        while (countriesCursor.moveToNext()) {
            ECountry country = ECountry.fromCursor(countriesCursor);

            // Column 0 of the countries cursor is ID, as set by the column list above.
            districtsCursor = this.getReadableDatabase().query("districts", new String[]{"ID", "CountryID", "Name", "Latitude", "Longitude"}, "CountryID=?", new String[]{String.valueOf(countriesCursor.getInt(0))}, null, null, null);

            while (districtsCursor.moveToNext()) {
                EDistrict district = EDistrict.fromCursor(districtsCursor);

                // A null column list selects all columns, which ECompany.fromCursor reads.
                companiesCursor = this.getReadableDatabase().query("companies", null, "DistrictID=?", new String[]{String.valueOf(districtsCursor.getInt(0))}, null, null, null);

                while (companiesCursor.moveToNext()) {
                    district.addCompany(ECompany.fromCursor(companiesCursor));
                }
                companiesCursor.close();

                country.addDistrict(district);
            }
            districtsCursor.close();

            if (country.getDistricts().size() < 1) {
                Log.debug("Will skip country (Name: " + country.getName() + ") because it has no districts..");
                continue;
            }

            countries.put(country.getId(), country);
        }

        countriesCursor.close();
        return true;
    }

    public long getLastHistoryUpdateDate() {
        try {
            // Returns 0 when the row is missing or the read fails, the same value the row holds
            // right after createTables or updateDatabase.
            Cursor c = getReadableDatabase().query("db_info", new String[]{"Value"}, "Name = ?", new String[]{"LastHistoryUpdateDate"}, null, null, null, "1");
            boolean success = c.moveToFirst();

            if (!success) {
                c.close();
                return 0;
            }

            long res = c.getLong(0);
            c.close();

            return res;
        } catch (Exception e) {
        }

        return 0;
    }

    public String getOrderDirections(String orderId) {
        String directions = null;

        try {
            // Returns the directions of the first matching row, or null when there is none or the
            // read fails.
            Cursor cur = this.getReadableDatabase().query("order_directions", new String[]{"ID", "Directions"}, "ID=?", new String[]{orderId}, null, null, null);

            if (cur.getCount() >= 1) {
                cur.moveToFirst();
                directions = cur.getString(1);
            }

            cur.close();
        } catch (Exception e) {
        }

        return directions;
    }

    /**
     * @return the 20 most recent orders
     */

    public Cursor queryRecentOrders() {
        SQLiteDatabase db = this.getReadableDatabase();

        // The limit is written into the orderBy text, giving the 20 newest orders. ID and Status
        // come first because refreshData reads columns 0 and 1, and the caller must close the
        // cursor.
        return db.query("orders", new String[]{"ID", "Status", "AddressFrom", "AddressTo", "DateCreated", "DateToAccept", "PaymentMethodId", "PaymentMethodType", "PaymentMethodTitles", "Price"}, null, null, null, null, "DateCreated DESC LIMIT 20");
    }

    /**
     * Gets order details from DB
     *
     * @param orderId - order ID
     * @return cursor object with all available information about the order
     */
    public Cursor queryOrder(String orderId) {
        // Returns a cursor over every column of at most one order; the caller must close it.
        return this.getReadableDatabase().query("orders", null, "ID=?", new String[]{orderId}, null, null, null, "1");
    }

    public FastList<Geo.GeoLocation> searchHistory(int districtId, String filter) {
        FastList<Geo.GeoLocation> addresses = new FastList<Geo.GeoLocation>();

        try {
            // The filter is wrapped in "%", so it matches anywhere in the address; a "%" or "_" in
            // the filter also acts as a wildcard. Results are the 20 newest matches in the
            // district.
            Cursor cur = this.getReadableDatabase().query("history", new String[]{"Address", "Latitude", "Longitude"}, "DistrictID=? AND Address LIKE ?", new String[]{String.valueOf(districtId), "%" + filter + "%"}, null, null, "DateAdded DESC", "20");

            while (cur.moveToNext()) {
                addresses.add(new Geo.GeoLocation(cur.getDouble(1), cur.getDouble(2), cur.getString(0)));
            }

            cur.close();
        } catch (Exception e) {
            Log.error("Exception occurred while fetching street history from DB: ", e);
        }

        return addresses;
    }

    /**
     * Drops directions of finished orders, updates the database from the API and reloads the data into memory
     */
    public String refreshData(EUser user, String lang) {
        // Directions are only dropped for orders among the 20 newest. A status whose declared
        // position is at or after Completed counts as finished, so this depends on the declaration
        // order of EOrder.OrderStatus. An unknown status text makes valueOf throw, which ends the
        // loop through the catch.
        Cursor cur = null;
        try {
            cur = queryRecentOrders();

            if (cur != null) {
                while (cur.moveToNext()) {
                    String orderId = cur.getString(0);
                    EOrder.OrderStatus status = EOrder.OrderStatus.valueOf(cur.getString(1));

                    if (status.ordinal() >= EOrder.OrderStatus.Completed.ordinal()) {
                        deleteOrderDirections(orderId);
                    }
                }
            }
        } catch (Exception e) {
            if (BuildConfig.debug) {
                e.printStackTrace();
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        // On success updateDatabase has already filled both maps, so the reloads below mainly run
        // after a failed update or a "nothing new" reply when memory is still empty.
        String res = updateDatabase(user, lang);

        // Get fresh data from database
        if (countries == null || countries.size() == 0) {
            try {
                loadCountries();
            } catch (Exception e) {
                // A failed load leads to one more full update; its result becomes the return
                // value.
                Log.error("Failed to fetch all the info from DB. Probably because update process was interrupted pre-maturely. Will try to update DB again..", e);
                // Probably not all info is loaded, will try again loading...
                res = updateDatabase(user, lang);
            }
        }

        if (paymentMethods == null || paymentMethods.size() == 0) {
            try {
                loadPaymentMethods();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    public void disableUpdates() {
        // Stays false until saveOrders runs.
        updateEnabled = false;
    }

    public boolean isUpdateEnabled() {
        return updateEnabled;
    }

    /**
     * Writes the in-memory Banned flag of every company in the district back to its row. An
     * unknown district makes getDistrict return null; the exception then leaves the method after
     * finally has ended the transaction without committing.
     */
    public void updateCompaniesBanned(int districtId) {
        SQLiteDatabase database = this.getWritableDatabase();
        database.beginTransaction();

        try {
            for (ECompany company : getDistrict(districtId).getCompanies().values()) {
                ContentValues values = new ContentValues();
                values.put("Banned", company.isBanned() ? 1 : 0);
                database.update("companies", values, "ID=?", new String[]{company.getCompanyId()});
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Replaces the stored orders created after the last history update date with the given ones
     * and adds their addresses to the history, all in one transaction.
     */
    public void saveOrders(EOrder[] orders) {
        SQLiteDatabase database = this.getWritableDatabase();
        database.beginTransaction();

        // Remove all orders that are newer than last history update date
        database.delete("orders", "DateCreated > ?", new String[]{String.valueOf(getLastHistoryUpdateDate())});

        // Insert all the new orders
        for (EOrder order : orders) {
            Log.debug("+ Inserting an order to DB: " + order);

            try {
                database.insertOrThrow("orders", "ID, Status, AddressFrom, AddressTo, DistrictID, Passengers, DateCreated, DateStatusUpdated, DateReserved, FeedbackRating, FeedbackComment, FeedbackCauseId, FeedbackAmount, FeedbackBan, Comments, CompanyName, CarInfo, DateToArrive, DateToAccept, PaymentMethodId, PaymentMethodType, PaymentMethodTitles, Price, CompanyID, DriverName, DriverPhone, CarRegId, CarColor, CarMark, CarModel, KmPrice, StartPrice, TariffDescription, RideKm, Currency, RouteInCarrying, RouteEstimated, RideDuration, EstimateFare, FarePerMinute, MinimumFare, DistancePrice, DurationPrice, ApprovalUrl, SuccessUrl, CancelUrl, ErrorUrl, IsApproved, LicenseId, TripReportUrl", order.toContentValues(false));
            } catch (SQLException e) {
                Log.error("Exception occurred while inserting an order " + order + ": ", e);
            }

            // Also add the street to history
            ContentValues hv1 = new ContentValues();

            try {
                // History rows are dated with the order's creation time and are not trimmed to 20
                // per district as addHistory does; an address that is already stored fails the
                // insert and is left as it was.
                hv1.put("Address", order.getFrom().name);
                hv1.put("Latitude", order.getFrom().latitude);
                hv1.put("Longitude", order.getFrom().longitude);
                hv1.put("DistrictID", order.getDistrictId());
                hv1.put("DateAdded", order.getDateCreated());

                database.insertOrThrow("history", null, hv1);
            } catch (SQLException e) {
                // Will ignore
            }

            // .. And the 2nd address
            if (order.getTo() != null) {
                ContentValues hv2 = new ContentValues();

                try {
                    hv2.put("Address", order.getTo().name);
                    hv2.put("Latitude", order.getTo().latitude);
                    hv2.put("Longitude", order.getTo().longitude);
                    hv2.put("DistrictID", order.getDistrictId());
                    hv2.put("DateAdded", order.getDateCreated());

                    database.insertOrThrow("history", null, hv2);
                } catch (SQLException e) {
                    // Will ignore
                }
            }
        }

        database.setTransactionSuccessful();
        database.endTransaction();

        // Set only after the orders are committed.
        updateEnabled = true;
    }

    /**
     * saveOrders later compares each order's DateCreated with this date, so the value must be on
     * the same time scale.
     */
    public void setLastHistoryUpdateDate(long date) {
        SQLiteDatabase database = this.getWritableDatabase();
        database.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("Value", date);
            database.update("db_info", values, "Name=?", new String[]{"LastHistoryUpdateDate"});

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void renameCurrentOrderDirections(String newOrderId) {
        SQLiteDatabase database = this.getWritableDatabase();

        // An empty ID returns before the transaction starts, so the "current" row stays as it is.
        if (newOrderId == null || newOrderId.length() == 0) {
            return;
        }

        database.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("ID", newOrderId);
            // When no "current" row exists, no row is changed; when newOrderId already has
            // directions, the primary key conflict throws, the catch logs it and the rename is not
            // committed.
            database.update("order_directions", values, "ID == ?", new String[]{"current"});

            database.setTransactionSuccessful();

        } catch (Exception e) {
            if (BuildConfig.debug) {
                e.printStackTrace();
            }
        } finally {
            database.endTransaction();
        }

    }

    /**
     * Updates order in database with new information
     *
     * @param orderId - ID of the order to be updated
     * @param values  - content data
     * @return number of rows affected (will be 1 if success)
     */
    public int updateOrder(String orderId, ContentValues values) {
        SQLiteDatabase database = this.getWritableDatabase();
        // Returns 0 when no order has this ID.
        return database.update("orders", values, "ID=?", new String[]{orderId});
    }

    /**
     * Replaces all payment methods in memory and in the table. The clear and delete happen before
     * and outside the transaction, so a null or empty array leaves both empty.
     */
    public void savePaymentMethods(EPaymentMethod[] methods) {
        SQLiteDatabase database = this.getWritableDatabase();

        paymentMethods.clear();

        database.delete("payment_methods", null, null);

        if (methods == null || methods.length <= 0) {
            return;
        }

        database.beginTransaction();

        try {
            for (EPaymentMethod method : methods) {
                try {
                    if (method.getType() != null) {
                        if (method.getId() != null && method.getId().length() > 0) {
                            paymentMethods.put(method.getId() + method.getType(), method);
                        } else {
                            // A method without an ID is keyed by its type alone, so two such
                            // methods of the same type keep only the later one in the map, while
                            // the table stores both.
                            paymentMethods.put("" + method.getType(), method);
                        }
                    }

                    database.insert("payment_methods", null, method.toContentValues());
                } catch (Exception e) {
                    if (BuildConfig.debug) {
                        e.printStackTrace();
                    }
                }
            }

            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }
    }

    public void recreateTables() {
        // Drops and rebuilds every table on the writable database; the static maps are not
        // cleared, so they still hold the old data until reloaded.
        createTables(null);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Called once when the database file is first created, with the handle being created.
        createTables(database);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        if (!db.isOpen()) {
            db = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Every version change, up or down, rebuilds all tables and removes the stored data
        // version key from the "eTaxi" preferences, and a failure while editing them is ignored.
        onCreate(database);
        database.setVersion(newVersion);
        try {
            SharedPreferences prefs = context.getSharedPreferences("eTaxi", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("PREFS_DATABASE_DATA_VERSION");
            editor.apply();
        } catch (Exception e) {
        }
    }
}
