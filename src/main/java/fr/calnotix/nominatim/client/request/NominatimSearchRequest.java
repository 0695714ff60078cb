/*
 * Collects the options of a forward search and flattens them into query parameters in a fixed
 * order. The structured street, city and country parameters come first, then the country code
 * filter, addressdetails and the optional limit. JsonNominatimClient.search sends the result.
 */
package fr.calnotix.nominatim.client.request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parameters of a forward (search) request.
 *
 */
public class NominatimSearchRequest {

    /**
     * Codes are kept in insertion order and lowercased. Duplicates are not removed.
     */
    private final List<String> countryCodes = new ArrayList<String>();
    /**
     * Optional: when null, no street, city or country parameter is sent.
     */
    private ExtendedSearchQuery query;
    private boolean address;
    /**
     * Null until setLimit is called, so no limit parameter is sent by default.
     */
    private Integer limit;

    public void addCountryCode(final String countryCode) {
        countryCodes.add(countryCode.toLowerCase());
    }

    /**
     * @param address true to ask for the address details of each result
     */
    public void setAddress(final boolean address) {
        this.address = address;
    }

    public void setLimit(final int limit) {
        this.limit = limit;
    }

    public void setQuery(final ExtendedSearchQuery query) {
        this.query = query;
    }

    /**
     * @return the query parameters, in the order they are sent
     */
    public Map<String, String> toParameters() {
        final Map<String, String> params = new LinkedHashMap<String, String>();
        if (query != null) {
            params.putAll(query.toParameters());
        }
        if (!countryCodes.isEmpty()) {
            // Joins the codes with commas and no spaces. For example, adding "LT" then "fr" gives
            // countrycodes=lt,fr.
            final StringBuilder codes = new StringBuilder();
            for (final String code : countryCodes) {
                if (codes.length() > 0) {
                    codes.append(',');
                }
                codes.append(code);
            }
            params.put("countrycodes", codes.toString());
        }
        // Always sent, as "0" unless setAddress(true) was called.
        params.put("addressdetails", address ? "1" : "0");
        if (limit != null) {
            params.put("limit", String.valueOf(limit));
        }
        return params;
    }
}
