/*
 * Runs the app's ApiWrapper, EDatabase refresh, Geo routing and a Nominatim client against the
 * BookingServer that StandInTest starts for each test and points velsanix.server at. Reference
 * data is loaded with refreshData before any EDatabase lookup, and the price test reads carriers'
 * tariffs from that data to compute the prices it expects.
 */
package lt.velsanix.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Calendar;
import java.util.List;

import fr.calnotix.nominatim.client.JsonNominatimClient;
import fr.calnotix.nominatim.client.request.ExtendedSearchQuery;
import fr.calnotix.nominatim.client.request.NominatimReverseRequest;
import fr.calnotix.nominatim.client.request.NominatimSearchRequest;
import fr.calnotix.nominatim.model.Address;
import fr.calnotix.nominatim.model.AddressElement;
import lt.velsanix.android.model.ECompany;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.StandInTest;
import lt.velsanix.android.model.EUser;
import lt.velsanix.android.util.geo.Geo;

import org.junit.Test;

/** The app's own API, database and geocoder code against the stand-in server. */
public class StandInServerTest extends StandInTest {

    @Test
    public void referenceDataComesFromGetAllDb() {
        // A user made directly, without the SMS registration that signIn performs.
        EUser user = new EUser(PHONE, "000");
        // A null version asks for all reference data, and the call returns the version to pass on
        // the next refresh.
        String version = app.getDatabase().refreshData(user, null);
        assertNotNull(version);
        assertEquals("LT", EDatabase.getCountries().iterator().next().getCountryCode());
        assertTrue(EDatabase.getDistrict(3).getName().startsWith("Klaip"));
        assertEquals(3, EDatabase.getDistrict(1).countActiveCompanies());
        assertEquals(2, EDatabase.getPaymentMethods().size());

        // The same data version: the server answers {} and nothing changes
        assertEquals(version, app.getDatabase().refreshData(user, version));
        assertEquals(3, EDatabase.getDistrict(1).countActiveCompanies());
    }

    @Test
    public void phoneIsRegisteredWithTheSmsPin() throws Exception {
        assertEquals(200, ApiWrapper.sendPhoneVerificationCode(PHONE, "device-1", null, null).getStatusCode());
        String pin = server.lastPin(PHONE);
        // The PIN sent by SMS has three characters.
        assertEquals(3, pin.length());

        ApiResponse login = ApiWrapper.checkLogin(PHONE, pin, null, null);
        assertEquals(200, login.getStatusCode());
        // The login body is a JSON string holding the server's permanent PIN, which is what the
        // app stores after sign-in.
        assertEquals(server.permanentPin(PHONE), JsonParser.parseString(login.getBody()).getAsString());

        // Picks a PIN that must differ from the real one: 222 when the real PIN is 111, otherwise
        // 111.
        String wrong = pin.equals("111") ? "222" : "111";
        assertEquals(401, ApiWrapper.checkLogin(PHONE, wrong, null, null).getStatusCode());
    }

    @Test
    public void pricesFollowTheTariffsOverTheRoute() throws Exception {
        app.getDatabase().refreshData(new EUser(PHONE, "000"), null);
        Geo.GeoLocation from = new Geo.GeoLocation(54.6868, 25.2810);
        Geo.GeoLocation to = new Geo.GeoLocation(54.6705, 25.2846);
        // The points differ by about 0.0163° of latitude (≈1.81 km) and 0.0036° of longitude
        // (≈0.23 km), roughly 1.83 km in a straight line, so a 1.5–2.5 km route is expected.
        Geo.GeoResponse route = Geo.getRoute(from, to, 0);
        assertTrue(route.getDistanceMeters() > 1500 && route.getDistanceMeters() < 2500);

        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        String json = ApiWrapper.calculatePrice(null, 1, route.getDistanceMeters(), noon.getTimeInMillis(), from, to, 1,
                route.getDurationSeconds(), null, null);
        JsonObject answer = JsonParser.parseString(json).getAsJsonObject();
        assertTrue(answer.get("priceId").getAsString().length() > 0);
        JsonArray prices = answer.getAsJsonArray("prices");
        assertEquals(3, prices.size());
        for (int i = 0; i < prices.size(); i++) {
            JsonObject price = prices.get(i).getAsJsonObject();
            ECompany company = EDatabase.getDistrict(1).getCompany(price.get("CompanyID").getAsString());
            // getDiscountKm is the km price after a km discount, 0 without one
            double kmPrice = company.getDiscountKm() > 0 ? company.getDiscountKm() : company.getPriceKm();
            // For example, a start price of 1.5, a km price of 0.75 and 2000 m give 1.5 + 0.75 × 2
            // = 3.0, and a 10% discount makes that 2.7.
            double expected = (company.getPriceStart() + kmPrice * route.getDistanceMeters() / 1000.0)
                    * (1 - company.getDiscountPercent() / 100.0);
            // The 0.011 tolerance allows the server to round to cents.
            assertEquals(company.getName(), expected, price.get("Min").getAsDouble(), 0.011);
            assertTrue(price.get("Max").getAsDouble() >= price.get("Min").getAsDouble());
        }
    }

    @Test
    public void geocoderFindsAndReversesSeededPlaces() throws Exception {
        // The client talks to the booking server's nominatim/ path instead of a public geocoder.
        JsonNominatimClient client = new JsonNominatimClient(server.url() + "nominatim/", "contact@mail.example");
        NominatimSearchRequest search = new NominatimSearchRequest();
        search.addCountryCode("LT");
        search.setAddress(true);
        ExtendedSearchQuery query = new ExtendedSearchQuery();
        query.setStreet("Pilies g. 12");
        query.setCity("Vilnius");
        search.setQuery(query);
        search.setLimit(5);
        List<Address> found = client.search(search);
        assertFalse(found.isEmpty());
        // The first hit must lie within 0.001° of the expected latitude.
        assertEquals(54.6826, found.get(0).getLatitude(), 0.001);

        NominatimReverseRequest reverse = new NominatimReverseRequest();
        reverse.setZoom(18);
        reverse.setAddressDetails(true);
        // Longitude comes first: 25.2861 is the longitude and 54.6857 the latitude, as in the
        // coordinates used elsewhere.
        reverse.setQuery(25.2861, 54.6857);
        Address address = client.getAddress(reverse);
        String road = null;
        // If several elements are keyed road, the last one wins.
        for (AddressElement element : address.getAddressElements()) {
            if (element.getKey().equals("road")) {
                road = element.getValue();
            }
        }
        assertEquals("Gedimino pr.", road);
    }
}
