package fr.calnotix.nominatim.client.request;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A structured search query: street, city and country sent as separate parameters.
 *
 */
public class ExtendedSearchQuery {

    private String street;
    private String city;
    private String country;

    public void setStreet(final String street) {
        this.street = street;
    }

    public void setCity(final String city) {
        this.city = city;
    }

    public void setCountry(final String country) {
        this.country = country;
    }

    /**
     * @return the parameters of this query, unset ones left out
     */
    Map<String, String> toParameters() {
        final Map<String, String> params = new LinkedHashMap<String, String>();
        if (street != null) {
            params.put("street", street);
        }
        if (city != null) {
            params.put("city", city);
        }
        if (country != null) {
            params.put("country", country);
        }
        return params;
    }
}
