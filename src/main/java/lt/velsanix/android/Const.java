/*
 * Resolves base URLs for the app's API: a velsanix.server system property overrides everything,
 * otherwise BuildConfig.serverType picks one of the fixed hosts, and unknown types fall back to
 * the same pair as type 2.
 */
package lt.velsanix.android;

public class Const {

    /**
     * Order endpoint base, i.e. getApiUrl with forOrders set.
     */
    public static String getOrdersUrl() {
        return getApiUrl(true);
    }

    /**
     * A "velsanix.server" system property (a base URL such as http://127.0.0.1:8080/) points the
     * app at another server; without it the default URL stands.
     */
    public static String getServerUrl(String path, String defaultUrl) {
        String server = System.getProperty("velsanix.server");
        return server != null ? server + path : defaultUrl;
    }

    public static String getApiUrl(boolean forOrders) {
        if (System.getProperty("velsanix.server") != null) {
            return getServerUrl(forOrders ? "Orders/" : "", null);
        }
        switch (BuildConfig.serverType) {
            case 0: {
                if (forOrders) return "http://203.0.113.11/booking-api/";
                else return "http://203.0.113.11/";
            }
            case 1: {
                if (forOrders) return "http://203.0.113.53/booking-api/";
                else return "http://203.0.113.53/";
            }
            case 2: {
                if (forOrders) return "https://api.booking-service.example/Orders/";
                else return "https://api.booking-service.example/";
            }
            default: {
                if (forOrders) return "https://api.booking-service.example/Orders/";
                else return "https://api.booking-service.example/";
            }
        }
    }
}
