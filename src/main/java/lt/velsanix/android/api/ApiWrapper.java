/*
 * Builds and sends HTTP calls to an orders service, one static method per endpoint. Each method
 * appends an endpoint path to Const.getOrdersUrl(), usually sets basic auth from the user's phone
 * and PIN when a user is given, and adds the same API version and application id headers plus a
 * lang parameter before calling execute. Most methods hand the raw ApiResponse back to the caller.
 * The rest read the body into a status, a string, a boolean or an array, and turn an exception
 * into null, false or an empty array. The static language and platformVersion fields are shared by
 * every call, and getLocalizedText uses the same language to pick one translation from a JSON
 * dictionary.
 */
package lt.velsanix.android.api;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.TimeZone;

import javolution.util.FastList;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.Const;
import lt.velsanix.android.api.ApiRequest.ApiJSONRequest;
import lt.velsanix.android.api.ApiRequest.ApiRequestMethod;
import lt.velsanix.android.model.EAddressInfo;
import lt.velsanix.android.model.ECompany;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.model.EOrder.OrderStatus;
import lt.velsanix.android.model.EUser;
import lt.velsanix.android.util.debug.Log;
import lt.velsanix.android.util.geo.Geo.GeoLocation;

public class ApiWrapper {
    /**
     * Set once when the class loads, so every request carries the locale the process started with,
     * not a later change. Underscores become dashes, and getLocalizedText matches dictionary keys
     * against this value by prefix.
     */
    public static String language = Locale.getDefault().getLanguage().replace("_", "-");
    /**
     * The release string is appended with no separator, so a release of "13" gives "Android13". It
     * is sent as platform or os, and createOrder may extend it with "-noPush".
     */
    public static String platformVersion = "Android" + Build.VERSION.RELEASE;

    // SendSMSAck API call
    public static ApiResponse sendSmsAck(final EUser user, String smsID) {
        ApiRequest req = new ApiRequest(Const.getOrdersUrl() + "SMSAck");
        // With a null user the request goes out without basic auth; the same null check appears in
        // most methods that take an EUser.
        if(user != null) req.addBasicAuth(user.getPhone(), user.getPin());
        return req.setMethod(ApiRequestMethod.POST).setSkipParams(true).
                addParam("SmsID", smsID).addHeader(new Pair<>("x-velsanix-api-version", "6")).
                addHeader(new Pair<>("x-velsanix-application-id", "DF7402BBFCF8v2")).
                addParam("lang", language).execute();
    }

    // CancelOrder API call
    public static ApiResponse cancelOrder(final EUser user, final String orderID, final String reason) {
        ApiRequest req = new ApiJSONRequest(Const.getOrdersUrl() + "CancelOrder");
        if(user != null) req.addBasicAuth(user.getPhone(), user.getPin());
        req.setMethod(ApiRequestMethod.DELETE).addParam("orderID", orderID);
        // Null and empty reasons are both left out, so the parameter only appears when text was
        // entered.
        if (reason != null && reason.length() > 0) req.addParam("reason", reason);
        return req.addHeader(new Pair<>("x-velsanix-api-version", "6")).addHeader(new Pair<>("x-velsanix-application-id", "DF7402BBFCF8v2")).addParam("lang", language).execute();
    }

    // RegisterUser API call
    @SuppressWarnings("unused")
    public static ApiResponse registerUser(FastList<Pair<String, Object>> params) {
        // The caller's params go first, then platform and lang are appended. No auth is added
        // because the caller has no account yet.
        return new ApiJSONRequest(Const.getOrdersUrl() + "User").setMethod(ApiRequestMethod.POST).
                addParams(params).addParam("platform", platformVersion).addParam("lang", language).
                addHeader("x-velsanix-api-version", "6").addHeader("x-velsanix-application-id", "DF7402BBFCF8v2").
                addHeader("content-type", "application/json").execute();
    }

    // CheckLogin API call
    public static ApiResponse checkLogin(String phone, String pin, Double latitude, Double longitude) {
        ApiJSONRequest req = new ApiJSONRequest(Const.getOrdersUrl() + "CheckLogin");
        // Credentials come straight from the arguments rather than from an EUser, and
        // requestNewPsw is always sent as "true".
        req.setMethod(ApiRequestMethod.GET).addBasicAuth(phone, pin).addParam("requestNewPsw", "true").
                addHeader(new Pair<>("x-velsanix-api-version", "6")).addHeader(new Pair<>("x-velsanix-application-id", "DF7402BBFCF8v2")).addParam("lang", language);
        // Coordinates are sent only when both are non-null and strictly positive, so zero, missing
        // or negative values (southern or western hemisphere) leave both parameters out.
        if(latitude != null && latitude > 0 && longitude != null && longitude > 0) {
            // Any comma is swapped for a dot so the server always sees a dot decimal separator.
            req.addParam("latitude", String.valueOf(latitude).replaceAll(",", "."));
            req.addParam("longitude", String.valueOf(longitude).replaceAll(",", "."));
        }
        return req.execute();
    }

    // CreateOrder API call
    public static ApiResponse createOrder(EUser user, FastList<Pair<String, Object>> requestParams, boolean doNotNotify) {
        String deviceOS = platformVersion;
        // For example, a release of "13" with doNotNotify set sends platform "Android13-noPush".
        if(doNotNotify) deviceOS += "-noPush";
        ApiRequest req = new ApiJSONRequest(Const.getOrdersUrl() + "CreateOrder").setMethod(ApiRequestMethod.POST);
        if(user != null) req.addBasicAuth(user.getPhone(), user.getPin());
        // Only when both debug and verbose build flags are set, the first SelectedCompaniesID
        // entry in the caller's own list is removed and a fixed id is added at the end. The break
        // stops the loop right after the list changes.
        if(BuildConfig.debug && BuildConfig.verbose) for(Pair<String, Object> param : requestParams) {
            if(param.first.equals("SelectedCompaniesID")) {
                requestParams.remove(param);
                requestParams.add(new Pair<>("SelectedCompaniesID", "00000000-0000-0000-0000-000000000001"));
                break;
            }
        }
        // deviceOS, not platformVersion, is sent so that the -noPush suffix reaches the server. An
        // explicit JSON content type is set, as in registerUser.
        return req.addParams(requestParams).addParam("platform", deviceOS).addParam("lang", language).
                addHeader("x-velsanix-api-version", "6").addHeader("x-velsanix-application-id", "DF7402BBFCF8v2").
                addHeader("content-type", "application/json").execute();
    }

    // GetOrderHistory API call
    public static ApiResponse getOrderHistory(EUser user, long fromDate) {
        ApiRequest req = new ApiJSONRequest(Const.getOrdersUrl() + "Orders/20").addHeader(new Pair<>("x-velsanix-application-id", "DF7402BBFCF8v2")).addHeader(new Pair<>("x-velsanix-api-version", "6"));
        if(user != null) req.addBasicAuth(user.getPhone(), user.getPin());
        // A fromDate of zero or less sends no date filter at all.
        if(fromDate > 0) {
            Log.debug("downloadOrderHistory() fromDate=" + fromDate);
            // The epoch milliseconds are formatted in GMT with no zone suffix. For example,
            // 86400000 becomes "1970-01-02T00:00:00" whatever the device time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            req.addParam("fromDate", sdf.format(fromDate));
        }
        req.addParam("lang", language);
        return req.execute();
    }

    // Get PaymentMethods API call
    public static ApiResponse getPaymentMethods(EUser user, int districtID) {
        // districtID is always sent, including zero, because no check is made before addIntParam.
        final ApiRequest req = new ApiJSONRequest(Const.getOrdersUrl() + "PaymentMethods").
                addHeader(new Pair<>("x-velsanix-application-id", "DF7402BBFCF8v2")).addHeader(new Pair<>("x-velsanix-api-version", "6")).addIntParam("districtID", districtID);
        if(user != null) req.addBasicAuth(user.getPhone(), user.getPin());
        req.addParam("lang", language);
        return req.execute();
    }

    // GetAllDB API call
    public static ApiResponse getAllDb(final EUser user, final String dbVersion) {
        final ApiJSONRequest req = new ApiJSONRequest(Const.getOrdersUrl() + "GetAllDB");
        if(user != null) req.addBasicAuth(user.getPhone(), user.getPin());
        // The data version is sent only when non-empty, so a null or "" version asks without one.
        if(dbVersion != null && dbVersion.length() > 0) req.addParam("DataVersion", dbVersion);
        req.addParam("lang", language);
        return req.addHeader(new Pair<>("x-velsanix-application-id", "DF7402BBFCF8v2")).addHeader(new Pair<>("x-velsanix-api-version", "6")).execute();
    }

    /**
     * Picks one translation in three passes. The first key whose name starts with language wins,
     * then the first key starting with "en", then simply the first entry. With language "lt" and
     * keys {"en-US":"Street","lt-LT":"Gatve"} it returns "Gatve"; with "de" it returns "Street".
     * It returns null for null input or an empty dictionary. A JsonElement that is not an object
     * makes getAsJsonObject throw.
     */
    public static String getLocalizedText(JsonElement object) {
        if(object == null) return null;
        final JsonObject dictionary = object.getAsJsonObject();
        for(Entry<String, JsonElement> entry : dictionary.entrySet()) if(entry.getKey().startsWith(language)) return dictionary.get(entry.getKey()).getAsString();

        for(Entry<String, JsonElement> entry : dictionary.entrySet()) if(entry.getKey().startsWith("en")) return dictionary.get(entry.getKey()).getAsString();

        for(Entry<String, JsonElement> entry : dictionary.entrySet()) return dictionary.get(entry.getKey()).getAsString(); // Get just first translation.

        return null; // Other cases - no translations.
    }

    /**
     * The body is parsed as an integer and used as an index into OrderStatus.values(), so the
     * server's number must match the enum's declaration order; for example, body "2" gives the
     * third constant. A null user, a failed request, a non-numeric body or an out-of-range index
     * all end in the catch and return null.
     */
    public static OrderStatus getOrderStatus(String orderID, int lastKnownOrderStatus, EUser user) {
        try {
            final ApiJSONRequest req = new ApiJSONRequest(Const.getOrdersUrl() + "OrderStatus");
            req.addHeader(new Pair<>("x-velsanix-api-version", "6"));
            req.addBasicAuth(user.getPhone(), user.getPin()).addParam("orderID", orderID).addHeader(new Pair<>("x-velsanix-application-id", "DF7402BBFCF8v2"));
            // Pass -1 or lower to leave out the last known status.
            if (lastKnownOrderStatus > -1) req.addParam("lastKnownOrderStatus", String.valueOf(lastKnownOrderStatus));
            req.addParam("lang", language);
            return OrderStatus.values()[Integer.valueOf(req.execute().getBody())];
        } catch (Exception e) {
            Log.error("Failed to get status of an order (ID: " + orderID + "): ", e);
            return null;
        }
    }

    /**
     * A null user throws inside the try and yields null, like a failed request. Any response that
     * does arrive is returned whatever its status code.
     */
    public static ApiResponse getOrderStatusWithDetails(String orderID, EUser user) {
        try {
            final ApiJSONRequest req = new ApiJSONRequest(Const.getOrdersUrl() + "OrderStatusWithDetails");
            req.addHeader(new Pair<>("x-velsanix-api-version", "6"));
            req.addBasicAuth(user.getPhone(), user.getPin()).addParam("orderID", orderID).addHeader(new Pair<>("x-velsanix-application-id", "DF7402BBFCF8v2"));
            req.addParam("lang", language);
            return req.execute();
        } catch (Exception e) {
            Log.error("Failed to get OrderStatusWithDetails of an order (ID: " + orderID + "): ", e);
            return null;
        }
    }

    /**
     * Same flow as getOrderStatusWithDetails against the short-details endpoint; exceptions,
     * including a null user, give null.
     */
    public static ApiResponse getOrderStatusWithShortDetails(String orderID, EUser user) {
        try {
            final ApiJSONRequest req = new ApiJSONRequest(Const.getOrdersUrl() + "OrderStatusWithShortDetails");
            req.addBasicAuth(user.getPhone(), user.getPin()).addParam("orderID", orderID).addHeader(new Pair<>("x-velsanix-api-version", "6")).addHeader(new Pair<>("x-velsanix-application-id", "DF7402BBFCF8v2"));
            req.addParam("lang", language);
            return req.execute();
        } catch (Exception e) {
            Log.error("Failed to get OrderStatusWithDetails of an order (ID: " + orderID + "): ", e);
            return null;
        }
    }

    /**
     * Returns the raw response body as a string without parsing it. A null user or any failure
     * yields null.
     */
    public static String getBannedCompanies(EUser user) {
        try {
            ApiRequest req = new ApiRequest(Const.getOrdersUrl() + "BannedCompanies");
            return req.addBasicAuth(user.getPhone(), user.getPin()).addHeader(new Pair<>("x-velsanix-application-id", "DF7402BBFCF8v2")).addHeader(new Pair<>("x-velsanix-api-version", "6")).addParam("lang", language).execute().getBody();
        } catch(Exception e) {
            Log.error("Exception occurred while trying to get the price of the route:", e);
            return null;
        }
    }

    /**
     * Collects route, time, passenger and payment details into one request and returns the raw
     * response body, or null on any exception. Optional parts are left out when empty: coordinates
     * equal to zero, a non-positive timestamp and null payment fields.
     */
    public static String calculatePrice(EUser user, int districtID, int tripDistance, long localTimestamp, GeoLocation pickupLoc, GeoLocation dropoffLoc, int passengers, int time, String payID, String payType) {
        try {
            ApiRequest req = new ApiRequest(Const.getOrdersUrl() + "CalculatePrice");
            if(user != null) req.addBasicAuth(user.getPhone(), user.getPin());
            req.addParam("lang", language);
            req.addParam("districtID", String.valueOf(districtID));
            req.addParam("distanceMeters", String.valueOf(tripDistance));
            // Formatted in the device's default time zone, unlike the GMT formatting in
            // getOrderHistory.
            if(localTimestamp > 0) req.addParam("localOrderDateTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(localTimestamp)));
            // Each endpoint is sent only when both its coordinates are non-zero, so a missing
            // location contributes no parameters.
            if(pickupLoc != null && pickupLoc.latitude != 0 && pickupLoc.longitude != 0) {
                req.addParam("longitude1", String.valueOf(pickupLoc.longitude));
                req.addParam("latitude1", String.valueOf(pickupLoc.latitude));
            }
            if(dropoffLoc != null && dropoffLoc.latitude != 0 && dropoffLoc.longitude != 0) {
                req.addParam("longitude2", String.valueOf(dropoffLoc.longitude));
                req.addParam("latitude2", String.valueOf(dropoffLoc.latitude));
            }
            req.addParam("timeSec", String.valueOf(time));
            StringBuilder sb = new StringBuilder();
            // Company ids come from the local database, not the server, and are joined with
            // semicolons. For example, ids 3, 7 and 9 give "3;7;9". No companies, or a null list,
            // sends an empty compList.
            FastList<ECompany> companies = EDatabase.getNotBannedCompanies(districtID);
            if(companies != null) for(ECompany company : companies) {
                if(sb.length() > 0) sb.append(";");
                sb.append(company.getCompanyId());
            }
            req.addParam("compList", sb.toString());
            // The parameter name is spelled as the server expects it and must not be corrected
            // here.
            req.addIntParam("passangersCount", passengers);
            if(payID != null) req.addParam("payment_id", payID);
            if(payType != null) req.addParam("payment_type", payType);
            return req.addHeader(new Pair<>("x-velsanix-application-id", "DF7402BBFCF8v2")).addHeader(new Pair<>("x-velsanix-api-version", "6")).execute().getBody();
        } catch(Exception e) {
            Log.error("Exception occurred while trying to get the price of the route:", e);
            return null;
        }
    }

    public static String getStreetNameAt(int districtID, double lat, double lon) {
        Log.debug("Will attempt to get coordinates at: DistrictID[" + districtID + "] Latitude[" + lat + "] Longitude[" + lon + "]");
        EDistrict district = EDatabase.getDistrict(districtID);
        // Returns "" when a lookup was attempted but found nothing (non-200, empty array, parse
        // error). Returns null when the district's address mode does not use street lookup. An
        // unknown district is treated as mode 1.
        // Districts carry no address mode, so each one uses the street lookup.
        {
            try {
                // Longitude and latitude are joined into the path as a query string by plain
                // double-to-string concatenation, for example
                // "StreetsNames/5/1/?longitude=25.28&latitude=54.69", while lang goes through
                // addParam.
                ApiResponse response = new ApiJSONRequest(Const.getOrdersUrl() + "StreetsNames/" + districtID + "/1/?longitude=" + lon + "&latitude=" + lat).addHeader(new Pair<>("x-velsanix-api-version", "6")).addHeader(new Pair<>("x-velsanix-application-id", "DF7402BBFCF8v2")).addParam("lang", language).execute();
                if(response.getStatusCode() == 200) return (new Gson().fromJson(response.getBody(), String[].class))[0];
            } catch(Exception ignore) {/* No street name found*/}
            return "";
        }
    }

    /**
     * The request is built outside the try, so a null user throws out of the method instead of
     * returning false. Only the send itself is guarded.
     */
    public static boolean sendFeedback(final String orderID, final EUser user, int rating, String comments, Integer cause, String amount, Integer ban, String invite) {
        ApiRequest req = new ApiRequest(Const.getOrdersUrl() + "SendFeedback/" + orderID).addBasicAuth(user.getPhone(), user.getPin()).setMethod(ApiRequestMethod.PUT).addHeader(new Pair<>("x-velsanix-api-version", "6")).addHeader(new Pair<>("x-velsanix-application-id", "DF7402BBFCF8v2")).setSkipParams(true);
        req.addParam("lang", language);
        // Each optional field is sent only when meaningful: a positive rating, non-empty text
        // fields, a non-null cause, and ban only when it is exactly 0 or 1.
        if (rating > 0) req.addParam("rating", String.valueOf(rating));
        if (comments != null && comments.length() > 0) req.addParam("comments", comments);
        if (cause != null) req.addIntParam("causeId", cause);
        if (amount != null && amount.length() > 0) req.addParam("amount", amount);
        if (ban != null && (ban == 0 || ban == 1)) req.addIntParam("ban", ban);
        if (invite != null && invite.length() > 0) req.addParam("email", invite);
        try {
            // Only a 201 response counts as success; any other status, including 200, returns
            // false.
            return req.execute().getStatusCode() == 201;
        } catch (Exception e) {
            Log.error("Exception occurred while trying to post feedback: ", e);
            return false;
        }
    }

    public static ApiResponse registerPushId(final EUser user, final String pushID) {
        // Registers the device's push id with PUT; a null user sends it without auth.
        ApiRequest req = new ApiRequest(Const.getOrdersUrl() + "registerGoogleCloudMessaging");
        if(user != null) req.addBasicAuth(user.getPhone(), user.getPin());
        return req.setMethod(ApiRequestMethod.PUT).addParam("lang", language).addParam("registrationId", pushID).addHeader(new Pair<>("x-velsanix-api-version", "6")).addHeader(new Pair<>("x-velsanix-application-id", "DF7402BBFCF8v2")).execute();
    }

    /**
     * Fire-and-forget: the method returns at once, and the server response is discarded without
     * being checked. Only the Bundle's keys are used as company ids; its values are ignored.
     */
    public static void updateBannedCompanies(final EUser user, final Bundle bannedCompanies) {
        new AsyncTask<Void, Void, Void>() {
            private String keys = "";

            // onPreExecute runs on the thread that calls execute, before doInBackground, so keys
            // is complete before the request reads it. For example, keys "12" and "40" give
            // "12;40", in the Bundle's own key order.
            @Override protected void onPreExecute() {
                for(String key : bannedCompanies.keySet()) {
                    if(keys.length() > 0) keys += ";";
                    keys += key;
                }
            }

            @Override protected Void doInBackground(Void... params) {
                new ApiRequest(Const.getOrdersUrl() + "BannedCompanies").addBasicAuth(user.getPhone(), user.getPin()).setMethod(ApiRequestMethod.PUT).
                        addParam("compList", keys).setSkipParams(true).addHeader(new Pair<>("x-velsanix-api-version", "6")).
                        addHeader(new Pair<>("x-velsanix-application-id", "DF7402BBFCF8v2")).addParam("lang", language).execute();
                return null;
            }
        }.execute();
    }

    public static ApiResponse sendMessage(final EUser user, String orderID, String message) {
        // Authenticated when a user is given, and posts the order id and message text together.
        ApiRequest req = new ApiJSONRequest(Const.getOrdersUrl() + "SendMsg");
        if(user != null) req.addBasicAuth(user.getPhone(), user.getPin());
        return req.setMethod(ApiRequestMethod.POST).setSkipParams(true).addParam("orderID", orderID).addParam("message", message).addHeader(new Pair<>("x-velsanix-api-version", "6")).addHeader(new Pair<>("x-velsanix-application-id", "DF7402BBFCF8v2")).addParam("lang", language).execute();
    }

    /**
     * Used before an account exists, so no basic auth is added. It sends os and a fixed "v" value,
     * adds deviceId only when non-null, and applies the same positive-coordinate rule as
     * checkLogin.
     */
    @SuppressWarnings("unused")
    public static ApiResponse sendPhoneVerificationCode(String phone, String deviceID, Double latitude, Double longitude) {
        final ApiRequest req = new ApiRequest(Const.getOrdersUrl() + "SendPhoneVerificationCode").setMethod(ApiRequestMethod.POST).setSkipParams(true);
        req.addParam("phone", phone).addParam("lang", language).addParam("os", platformVersion).addParam("v", "2");
        req.addHeader(new Pair<>("x-velsanix-api-version", "6")).addHeader(new Pair<>("x-velsanix-application-id", "DF7402BBFCF8v2"));
        if(deviceID != null) req.addParam("deviceId", deviceID);
        if(latitude != null && latitude > 0 && longitude != null && longitude > 0.0) {
            req.addParam("latitude", String.valueOf(latitude).replaceAll(",", "."));
            req.addParam("longitude", String.valueOf(longitude).replaceAll(",", "."));
        }
        return req.execute();
    }

    /**
     * Never returns null. A body Gson reads as null, such as an empty one, and every exception
     * both give an empty array.
     */
    public static String[] getStreetSuggestions(int district, String prefix, double latitude, double longitude) {
        try {
            final ApiJSONRequest req = new ApiJSONRequest(Const.getOrdersUrl() + "StreetsNames/" + district + "/10/");
            req.addHeader(new Pair<>("x-velsanix-api-version", "6"));
            req.addHeader(new Pair<>("x-velsanix-application-id", "DF7402BBFCF8v2"));
            if (prefix != null) {
                // The prefix is trimmed first, so a prefix of only spaces is not sent.
                prefix = prefix.trim();
                if (prefix.length() > 0) req.addParam("prefixText", prefix);
            }
            // Coordinates are sent only when both are strictly positive, and they are not
            // comma-normalised here.
            if (latitude > 0.0 && longitude > 0.0) {
                req.addParam("longitude", String.valueOf(longitude));
                req.addParam("latitude", String.valueOf(latitude));
            }
            req.addParam("lang", language);
            String[] suggestions = new Gson().fromJson(req.execute().getBody(), String[].class);
            if(suggestions == null) {
                Log.debug("Failed to deserialize array of street suggestions.");
                suggestions = new String[0];
            }
            return suggestions;
        } catch(Exception e) {
            Log.error("Failed to fetch street name suggestions: exception occurred: ", e);
            return new String[0];
        }
    }

    /**
     * Same request flow as getStreetSuggestions against a second endpoint, but the body is parsed
     * into EAddressInfo objects. It never returns null; an empty body or any exception gives an
     * empty array.
     */
    public static EAddressInfo[] getAddressSuggestions(int district, String prefix, double latitude, double longitude) {
        try {
            final ApiJSONRequest req = new ApiJSONRequest(Const.getOrdersUrl() + "StreetsNames2/" + district + "/10/");
            req.addHeader(new Pair<>("x-velsanix-api-version", "6"));
            req.addHeader(new Pair<>("x-velsanix-application-id", "DF7402BBFCF8v2"));
            if (prefix != null) {
                prefix = prefix.trim();
                if (prefix.length() > 0) req.addParam("prefixText", prefix);
            }
            req.addParam("lang", language);
            EAddressInfo[] suggestions = new Gson().fromJson(req.execute().getBody(), EAddressInfo[].class);
            if(suggestions == null) {
                Log.debug("Failed to deserialize array of street suggestions.");
                suggestions = new EAddressInfo[0];
            }
            return suggestions;
        } catch(Exception e) {
            Log.error("Failed to fetch street name suggestions: exception occurred: ", e);
            return new EAddressInfo[0];
        }
    }
}
