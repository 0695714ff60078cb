/*
 * Mutable holder for one order's summary text, message id and trip figures (price, km, currency,
 * route, duration), all kept as strings. Only the summary and message id can be read back through
 * getters; the other fields are visible only through toString.
 */
package lt.velsanix.android.model;

public class OrderSummary {
    private String orderId;
    private String summary;
    private String messageId;
    private String price;
    private String km;
    private String currency;
    private String routeInCarrying;
    private String duration;

    public String getMessageId() {
        return messageId;
    }

    public String getSummary() {
        return summary;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setKm(String km) {
        this.km = km;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setRouteInCarrying(String routeInCarrying) {
        this.routeInCarrying = routeInCarrying;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Labels carry an m prefix that the field names lack, and a null field prints inside quotes,
     * as in mPrice='null'.
     */
    @Override
    public String toString() {
        return "OrderSummary{" +
                "mOrderId='" + orderId + '\'' +
                ", mSummary='" + summary + '\'' +
                ", mMessageId='" + messageId + '\'' +
                ", mPrice='" + price + '\'' +
                ", mKm='" + km + '\'' +
                ", mCurrency='" + currency + '\'' +
                ", mRouteInCarrying='" + routeInCarrying + '\'' +
                ", mDuration='" + duration + '\'' +
                '}';
    }
}
