package fr.calnotix.nominatim.client.request.paramhelper;

/**
 * Turns a request value into its query parameter text.
 *
 */
public interface QueryParameterSerializer {

    /**
     * @param value the value of the parameter
     * @return the text to put in the query string (not yet URL encoded)
     */
    String handle(Object value);
}
