package fr.calnotix.nominatim.model;

/**
 * One part of an address, e.g. key "road", value "Gedimino prospektas".
 *
 */
public class AddressElement {

    private String key;
    private String value;

    public final String getKey() {
        return key;
    }

    public final void setKey(final String key) {
        this.key = key;
    }

    public final String getValue() {
        return value;
    }

    public final void setValue(final String value) {
        this.value = value;
    }
}
