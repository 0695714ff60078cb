/*
 * Runs the address search screen, started directly with the extras the order form sends, and
 * checks the result it finishes with. The NoGeocoderService shadow makes the platform geocoder
 * fail, so its lookups add no rows. One test searches, picks a row and reads the address and
 * coordinates back; the other clears the field while deletion is allowed.
 */
package lt.velsanix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;

import lt.velsanix.android.R;
import lt.velsanix.android.StandInTest;
import lt.velsanix.android.ui.adapter.SearchListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The address search screen against the stand-in server. */
@Config(shadows = OrderCreateTest.NoGeocoderService.class)
public class LocationSelectorTest extends StandInTest {

    @Test
    public void typedAddressIsSearchedAndReturnedWithItsCoordinates() throws Exception {
        signIn();
        loadReferenceData();
        // The field opens holding a value, which the test then replaces.
        final LocationSelector selector = open("Pilies g. 4", false);

        // The search starts once typing has paused for half a second, also for the first edit of an opening value
        ((EditText) selector.findViewById(R.id.cet_a_ls_search)).setText("Gedimino 9");
        // Exactly 500 ms of looper time starts the search. Results then arrive from elsewhere, so
        // waitFor keeps running the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView list = selector.findViewById(R.id.lv_a_ls);
        final SearchListAdapter rows = (SearchListAdapter) list.getAdapter();
        // Done when two rows are in and the loading view is gone, checked in 100 ms rounds for up
        // to 10 s.
        OrderCreateTest.waitFor(() -> rows.getCount() == 2 && selector.findViewById(R.id.rl_abt_loading).getVisibility() == View.GONE);

        // The stand-in geocoder's house and the booking server's street name come up; the first has its coordinates
        assertEquals(2, rows.getCount());
        assertEquals("Gedimino pr. 9, Senamiestis", rows.getItem(0).title);
        assertEquals("Gedimino pr. 9", rows.getItem(1).title);

        // Row 0 is chosen and confirmed through the done menu item, and the screen finishes with
        // that row's address and coordinates.
        list.performItemClick(rows.getView(0, null, list), 0, rows.getItemId(0));
        shadowOf(selector).clickMenuItem(R.id.menu_location_select_done);
        OrderCreateTest.waitFor(() -> selector.isFinishing());

        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        Intent result = shadowOf(selector).getResultIntent();
        assertEquals("Gedimino pr. 9, Senamiestis", result.getStringExtra("ACTIVITY_RESULT_LOCATION_SELECTOR_ADDRESS"));
        // Coordinates are compared within 1e-6 degrees.
        assertEquals(54.6868, result.getDoubleExtra("ACTIVITY_RESULT_MAP_PICKER_LATITUDE", 0), 1e-6);
        assertEquals(25.2810, result.getDoubleExtra("ACITIVITY_RESULT_MAP_PICKER_LONGITUDE", 0), 1e-6);
    }

    @Test
    public void deletedDestinationReturns2001() throws Exception {
        signIn();
        loadReferenceData();
        LocationSelector selector = open("Gedimino pr. 9", true);

        ((EditText) selector.findViewById(R.id.cet_a_ls_search)).setText("");
        // An empty field with deletion enabled makes done finish with result code 2001 instead of
        // RESULT_OK.
        shadowOf(selector).clickMenuItem(R.id.menu_location_select_done);

        assertTrue(selector.isFinishing());
        assertEquals(2001, shadowOf(selector).getResultCode());
    }

    /** Opens the search for a destination in Vilnius, as the order form does. */
    private LocationSelector open(String value, boolean deleteEnabled) {
        // ACTIVITY_REQUEST_LOCATION_ENABLE_DELETE decides whether clearing the field finishes as a
        // deletion.
        Intent intent = new Intent(app, LocationSelector.class)
                .putExtra("ACTIVITY_LABEL", app.getString(2131755236))
                .putExtra("ACTIVITY_REQUEST_LOCATION_SELECTOR_DISTRICT_ID", 1)
                .putExtra("ACTIVITY_REQUEST_LOCATION_ENABLE_DELETE", deleteEnabled)
                .putExtra("ACTIVITY_REQUEST_LOCATION_SELECTOR_VALUE", value);
        return Robolectric.buildActivity(LocationSelector.class, intent).setup().get();
    }
}
