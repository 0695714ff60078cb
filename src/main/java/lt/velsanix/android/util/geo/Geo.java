package lt.velsanix.android.util.geo;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.List;

import fr.calnotix.nominatim.client.JsonNominatimClient;
import fr.calnotix.nominatim.client.request.ExtendedSearchQuery;
import fr.calnotix.nominatim.client.request.NominatimSearchRequest;
import fr.calnotix.nominatim.model.Address;
import lt.velsanix.android.Const;
import lt.velsanix.android.VelsaNix;
import lt.velsanix.android.model.EDistrict;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Geocoding of typed addresses and the driving route between two points.
 */
public class Geo {

    /**
     * A point with an optional name. Without coordinates (only a typed address) it is not valid.
     * toString and parse are inverses: orders keep their addresses in the database that way.
     */
    public static class GeoLocation {

        public double latitude;
        public double longitude;
        public String name;
        public boolean valid;
        public boolean isMyLocation;
        public String id;

        public GeoLocation(String name) {
            this.name = name;
        }

        public GeoLocation(double latitude, double longitude) {
            this(latitude, longitude, null);
        }

        public GeoLocation(double latitude, double longitude, String name) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.name = name;
            this.valid = true;
        }

        // "54.6872;25.2797;Gedimino pr. 1", ";;Gedimino pr. 1" without coordinates, no third part without a name
        @Override
        public String toString() {
            return (valid ? latitude + ";" + longitude : ";") + (name != null ? ";" + name : "");
        }

        public static GeoLocation parse(String text) {
            if (text == null) {
                return null;
            }
            String[] parts = text.split(";", 3);
            if (parts.length < 2) {
                return new GeoLocation(text);
            }
            String name = parts.length > 2 ? parts[2] : null;
            if (parts[0].length() == 0) {
                return new GeoLocation(name);
            }
            return new GeoLocation(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), name);
        }
    }

    /**
     * A route: its length, driving time, the line to draw and the service's whole answer.
     */
    public static class GeoResponse {

        private int distanceMeters;
        private int durationSeconds;
        private String polyline;
        private String rawJson;

        public int getDistanceMeters() {
            return distanceMeters;
        }

        public void setDistanceMeters(int distanceMeters) {
            this.distanceMeters = distanceMeters;
        }

        public int getDurationSeconds() {
            return durationSeconds;
        }

        public void setDurationSeconds(int durationSeconds) {
            this.durationSeconds = durationSeconds;
        }

        public String getPolyline() {
            return polyline;
        }

        public void setPolyline(String polyline) {
            this.polyline = polyline;
        }

        public String getRawJson() {
            return rawJson;
        }

        public void setRawJson(String rawJson) {
            this.rawJson = rawJson;
        }
    }

    /**
     * Asks the route service for the route from one point to the other, for a ride at the given
     * time (epoch milliseconds, 0 for now); the route service answers one route for any time.
     */
    public static GeoResponse getRoute(GeoLocation from, GeoLocation to, long time) throws IOException {
        HttpUrl url = HttpUrl.parse(Const.getServerUrl("route", "https://geo.maps.example/route")).newBuilder()
                .addQueryParameter("fromLat", String.valueOf(from.latitude))
                .addQueryParameter("fromLon", String.valueOf(from.longitude))
                .addQueryParameter("toLat", String.valueOf(to.latitude))
                .addQueryParameter("toLon", String.valueOf(to.longitude))
                .build();
        okhttp3.OkHttpClient client = VelsaNix.getInstance().getHttpClient();
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        try {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Route service answered " + response.code());
            }
            String json = response.body().string();
            JsonObject route = JsonParser.parseString(json).getAsJsonObject();
            GeoResponse result = new GeoResponse();
            result.setRawJson(json);
            result.setDistanceMeters(route.get("distanceMeters").getAsInt());
            result.setDurationSeconds(route.get("durationSeconds").getAsInt());
            result.setPolyline(route.get("polyline").getAsString());
            return result;
        } finally {
            response.close();
        }
    }

    /**
     * Finds the coordinates of a typed address in the district's city; null when the geocoder
     * knows no such place.
     */
    public static GeoLocation getCoordinates(Context context, String address, EDistrict district) {
        try {
            JsonNominatimClient client = new JsonNominatimClient(
                    Const.getServerUrl("nominatim/", "https://geo.maps.example/nominatim/"), "contact@mail.example");
            NominatimSearchRequest request = new NominatimSearchRequest();
            ExtendedSearchQuery query = new ExtendedSearchQuery();
            query.setStreet(address);
            query.setCity(district.getName());
            if (district.getCountry() != null) {
                request.addCountryCode(district.getCountry().getCountryCode());
                query.setCountry(district.getCountry().getName());
            }
            request.setQuery(query);
            request.setLimit(1);
            List<Address> found = client.search(request);
            if (found.isEmpty()) {
                return null;
            }
            return new GeoLocation(found.get(0).getLatitude(), found.get(0).getLongitude(), address);
        } catch (IOException e) {
            return null;
        }
    }
}
