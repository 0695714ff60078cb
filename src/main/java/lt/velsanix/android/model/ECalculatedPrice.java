/*
 * Price estimate for one company, built from an org.json object. Each of the six values is read on
 * its own, and any that is missing or cannot be converted becomes null.
 */
package lt.velsanix.android.model;

import org.json.JSONObject;

public class ECalculatedPrice {

    private String companyId;
    private Double min;
    private Double max;
    private Double kmPrice;
    private String timeToArrive;
    private Integer timeToArriveMin;

    /**
     * Parses immediately, so a new object is already filled or all-null.
     */
    public ECalculatedPrice(JSONObject data) {
        parseJson(data);
    }

    /**
     * A separate try for each field stops one bad value from clearing the others. For example,
     * {"Min":"abc","Max":12.5} gives a null min but a max of 12.5, because getDouble throws on
     * "abc". A null object sets all six fields to null.
     */
    private void parseJson(JSONObject data) {
        if (data != null) {
            try {
                setCompanyId(data.has("CompanyID") ? data.getString("CompanyID") : null);
            } catch (Exception ignore) {
                setCompanyId(null);
            }
            try {
                // The conditional mixes a double and null, so its type is Double and a missing key
                // yields null rather than 0.
                setMin(data.has("Min") ? data.getDouble("Min") : null);
            } catch (Exception ignore) {
                setMin(null);
            }
            try {
                setMax(data.has("Max") ? data.getDouble("Max") : null);
            } catch (Exception ignore) {
                setMax(null);
            }
            try {
                setKmPrice(data.has("KmPrice") ? data.getDouble("KmPrice") : null);
            } catch (Exception ignore) {
                setKmPrice(null);
            }
            try {
                setTimeToArrive(data.has("TimeToArrive") ? data.getString("TimeToArrive") : null);
            } catch (Exception ignore) {
                setTimeToArrive(null);
            }
            try {
                // A numeric string such as "15" is accepted, because getInt converts strings it
                // can parse.
                setTimeToArriveMin(data.has("TimeToArriveMin") ? data.getInt("TimeToArriveMin") : null);
            } catch (Exception ignore) {
                setTimeToArriveMin(null);
            }
        } else {
            setCompanyId(null);
            setMin(null);
            setMax(null);
            setKmPrice(null);
            setTimeToArrive(null);
            setTimeToArriveMin(null);
        }
    }

    public String getCompanyId() {
        return companyId;
    }

    public Double getKmPrice() {
        return kmPrice;
    }

    public Double getMax() {
        return max;
    }

    public Double getMin() {
        return min;
    }

    public String getTimeToArrive() {
        return timeToArrive;
    }

    public Integer getTimeToArriveMin() {
        return timeToArriveMin;
    }

    /**
     * These setters are public, so callers can overwrite any parsed value after construction.
     */
    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setKmPrice(Double kmPrice) {
        this.kmPrice = kmPrice;
    }

    public void setMax(Double max) {
        this.max = max;
    }

    public void setMin(Double min) {
        this.min = min;
    }

    public void setTimeToArrive(String timeToArrive) {
        this.timeToArrive = timeToArrive;
    }

    public void setTimeToArriveMin(Integer timeToArriveMin) {
        this.timeToArriveMin = timeToArriveMin;
    }
}
