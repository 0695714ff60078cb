/*
 * Sends search and reverse geocoding requests to a Nominatim server and turns the JSON answers
 * into model objects. Each public method asks its request object for a parameter map, passes it to
 * get(), and parses the returned text with a Gson instance that has custom adapters for bounding
 * boxes, address elements and polygon points. get() builds the URL from the base URL, the path,
 * format=json, the request's parameters and the optional email. It then runs a blocking HTTP call
 * and hands back the body. Every client shares one static HTTP client.
 */
package fr.calnotix.nominatim.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import fr.calnotix.nominatim.client.request.NominatimReverseRequest;
import fr.calnotix.nominatim.client.request.NominatimSearchRequest;
import fr.calnotix.nominatim.gson.ArrayOfAddressElementsDeserializer;
import fr.calnotix.nominatim.gson.ArrayOfPolygonPointsDeserializer;
import fr.calnotix.nominatim.gson.BoundingBoxDeserializer;
import fr.calnotix.nominatim.gson.PolygonPointDeserializer;
import fr.calnotix.nominatim.model.Address;
import fr.calnotix.nominatim.model.AddressElement;
import fr.calnotix.nominatim.model.BoundingBox;
import fr.calnotix.nominatim.model.PolygonPoint;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Talks to a Nominatim server's JSON API: search and reverse geocoding.
 *
 */
public final class JsonNominatimClient {

    /**
     * One OkHttpClient for all instances, so every client uses the same connection pool and
     * dispatcher.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    private final String baseUrl;
    private final String email;
    private final Gson gson;

    /**
     * @param baseUrl the server's base URL, ending with a slash (search and reverse are appended)
     * @param email a contact address, sent with each request as the server's usage policy asks
     */
    public JsonNominatimClient(final String baseUrl, final String email) {
        this.baseUrl = baseUrl;
        this.email = email;
        // The custom adapters let Address parse its boundingbox, address and polygon point
        // members, which do not map field by field.
        this.gson = new GsonBuilder()
                .registerTypeAdapter(BoundingBox.class, new BoundingBoxDeserializer())
                .registerTypeAdapter(AddressElement[].class, new ArrayOfAddressElementsDeserializer())
                .registerTypeAdapter(PolygonPoint.class, new PolygonPointDeserializer())
                .registerTypeAdapter(PolygonPoint[].class, new ArrayOfPolygonPointsDeserializer())
                .create();
    }

    /**
     * @return the places found, best first (empty when none)
     */
    public List<Address> search(final NominatimSearchRequest request) throws IOException {
        // The path is appended directly to baseUrl, so a base URL without a trailing slash yields
        // a wrong path.
        final String json = get("search", request.toParameters());
        final List<Address> addresses = gson.fromJson(json, new TypeToken<List<Address>>() { }.getType());
        // Gson returns null for an empty body. An empty list therefore comes from a JSON "[]",
        // while no text at all is reported as an IOException.
        if (addresses == null) {
            throw new IOException("Empty answer from " + baseUrl);
        }
        return addresses;
    }

    /**
     * @return the place at the point, or null when the server knows none there
     */
    public Address getAddress(final NominatimReverseRequest request) throws IOException {
        final String json = get("reverse", request.toParameters());
        // An answer with no place carries an "error" member instead of place fields. Any body
        // containing that quoted key is treated as no place found.
        if (json.contains("\"error\"")) {
            return null;
        }
        return gson.fromJson(json, Address.class);
    }

    private String get(final String path, final Map<String, String> params) throws IOException {
        // HttpUrl.parse returns null for text it cannot read as an http or https URL, such as a
        // base URL without a scheme.
        final HttpUrl base = HttpUrl.parse(baseUrl + path);
        if (base == null) {
            throw new IOException("Bad URL: " + baseUrl + path);
        }
        // format=json goes first, then the request's parameters in their map order, then email.
        // addQueryParameter URL-encodes both names and values.
        final HttpUrl.Builder url = base.newBuilder().addQueryParameter("format", "json");
        for (final Map.Entry<String, String> param : params.entrySet()) {
            url.addQueryParameter(param.getKey(), param.getValue());
        }
        if (email != null) {
            url.addQueryParameter("email", email);
        }
        // execute() blocks the calling thread until the answer arrives, so callers must not run
        // this on a UI thread.
        final Response response = HTTP_CLIENT.newCall(new Request.Builder().url(url.build()).build()).execute();
        try {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code() + " from " + url);
            }
            // string() reads the whole body into memory. The finally block closes the response on
            // both the success and the exception paths.
            return response.body().string();
        } finally {
            response.close();
        }
    }
}
