/*
 * Checks app code that needs no booking server: the seeded reference database, the round trip of
 * GeoLocation through its text form, the Basic auth header ApiWrapper sends, and the Gson
 * deserializers on server JSON with null fields and dated text. The Robolectric runner supplies
 * the VelsaNix application, and the tests share no state except the velsanix.server property,
 * which the auth test sets and then clears.
 */
package lt.velsanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;

import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.model.ECompany;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.model.EOrderInfo;
import lt.velsanix.android.model.EPaymentMethod;
import lt.velsanix.android.util.geo.Geo.GeoLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void applicationStartsWithSeededDatabase() {
        // The database is expected to be seeded when the application starts, so loadCountries
        // succeeds without any network call.
        VelsaNix app = (VelsaNix) RuntimeEnvironment.getApplication();
        assertTrue(app.getDatabase().loadCountries());
        // Country 1 and district 2 come from the seed, and district 2 must link back to country 1.
        assertEquals("Lietuva", EDatabase.getCountry(1).getName());
        assertEquals("Kaunas", EDatabase.getDistrict(2).getName());
        assertEquals(1, EDatabase.getDistrict(2).getCountry().getId());
    }

    @Test
    public void geoLocationReadsBackWhatItWrote() {
        // Writes a point with toString and reads it back with parse; the name holds a semicolon
        // and spaces, so those must survive the round trip.
        GeoLocation point = GeoLocation.parse(new GeoLocation(54.6872, 25.2797, "Gedimino pr. 1; Vilnius").toString());
        // A delta of 0 requires the exact double back, not just a close one.
        assertEquals(54.6872, point.latitude, 0);
        assertEquals(25.2797, point.longitude, 0);
        assertEquals("Gedimino pr. 1; Vilnius", point.name);
        assertTrue(point.valid);

        // A location built from a typed name alone keeps its name but is not valid, since it has
        // no coordinates.
        GeoLocation typed = GeoLocation.parse(new GeoLocation("Gedimino pr. 1").toString());
        assertEquals("Gedimino pr. 1", typed.name);
        assertTrue(!typed.valid);
    }

    @Test
    public void requestsSendBasicAuthOfPhoneAndPin() throws Exception {
        RuntimeEnvironment.getApplication();
        final AtomicReference<String> auth = new AtomicReference<>();
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records the Authorization header and answers 401 with no body (length -1), which is
        // enough for checkLogin to return.
        server.createContext("/", exchange -> {
            auth.set(exchange.getRequestHeaders().getFirst("authorization"));
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        // Points the app at the local server through the velsanix.server property; the URL ends in
        // a slash.
        System.setProperty("velsanix.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            assertEquals(401, ApiWrapper.checkLogin("+37060000000", "a-rather-long-pin-that-would-wrap-in-base64", null, null).getStatusCode());
        } finally {
            System.clearProperty("velsanix.server");
            server.stop(0);
        }
        // The handler ran on the server's thread, so the AtomicReference carries the header back
        // to this one.
        assertNotNull(auth.get());
        assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString(
                "+37060000000:a-rather-long-pin-that-would-wrap-in-base64".getBytes()), auth.get());
    }

    @Test
    public void serverJsonWithNullFieldsAndZonedDatesReads() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(EOrderInfo.class, new EOrderInfo.Deserializer("order-1"))
                .registerTypeAdapter(EOrder.class, new EOrder.Deserializer())
                .registerTypeAdapter(ECompany.class, new ECompany.Deserializer(1))
                .registerTypeAdapter(EPaymentMethod.class, new EPaymentMethod.Deserializer()).create();

        // Before a driver is assigned the server sends the driver's fields as null
        EOrderInfo info = gson.fromJson("{\"OrderStatus\":1,\"CompanyName\":\"Sostinės taksi\",\"DriverName\":null,"
                + "\"CarRegId\":null,\"Latitude\":null,\"Price\":null}", EOrderInfo.class);
        // Status 1 maps to the OrderStatus constant at ordinal 1.
        assertEquals(EOrder.OrderStatus.values()[1], info.status);
        assertEquals("Sostinės taksi", info.companyName);
        assertNull(info.driverName);

        EOrder order = gson.fromJson("{\"ID\":\"order-1\",\"Status\":1,\"From\":\"Gedimino pr. 9\",\"To\":null,\"DistrictID\":1,"
                + "\"Passengers\":1,\"CreatedDate\":\"2026-12-17 10:20:30.000+0200\",\"StatusTimeStamp\":\"2026-12-17 10:20:30\","
                + "\"DriverName\":null}", EOrder.class);
        // The +0200 offset turns 10:20:30 local time into 08:20:30 UTC, so the epoch millis must
        // match that instant.
        assertEquals(Instant.parse("2026-12-17T08:20:30Z").toEpochMilli(), order.getDateCreated());
        // StatusTimeStamp carries no zone, so only its seconds are checked: (millis / 1000) % 60
        // stays 30 under any whole-minute zone offset.
        assertEquals(30, (order.getDateStatusUpdated() / 1000) % 60);
        assertNull(order.getDriverName());

        // A carrier without a discount may send its optional fields as null
        ECompany company = gson.fromJson("{\"ID\":\"c1\",\"Name\":\"Sostinės taksi\",\"MaxPassengers\":4,\"PriceStart\":1.5,\"PriceKm\":0.75,"
                + "\"PriceKmNight\":0.9,\"PriceKmMinivain\":1.1,\"PriceKmCountry\":0.6,\"PriceIdleMin\":0.2,\"IsAvailable\":true,"
                + "\"IsSelected\":true,\"DiscountKm\":null,\"DiscountPercent\":null,\"DiscountInfoTranslations\":null,"
                + "\"Description\":null,\"DescriptionShort\":null,\"PaymentMethods\":null,\"IsTaxi\":null}", ECompany.class);
        // A null DiscountKm reads as 0.
        assertEquals(0f, company.getDiscountKm(), 0);
        assertNull(company.getDiscountInfo());
        // A null IsTaxi reads as true.
        assertTrue(company.isTaxi());

        // and cash, which has no ID, may come with a null one
        EPaymentMethod cash = gson.fromJson("{\"ID\":null,\"Type\":\"1\",\"ImageUrl\":null,\"Title\":{\"en\":\"Cash\"}}", EPaymentMethod.class);
        assertNull(cash.getId());
        assertEquals("1", cash.getType());
    }
}
