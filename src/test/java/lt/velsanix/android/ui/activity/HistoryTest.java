/*
 * Checks the home screen built from History: the orders it lists from the server, the screens its
 * navigation drawer opens, and how a city and a language chosen from the drawer carry through.
 * Each test builds a fresh History after signedIn grants the phone-state and fine-location
 * permissions and signs in, and englishAgain then resets the process-wide language. Steps between
 * screens use SignInTest's follow, back and texts helpers, and slide advances the drawer's
 * animation. Waits poll with idle in 100 ms steps, for up to 100 rounds.
 */
package lt.velsanix.android.ui.activity;

import static lt.velsanix.android.ui.activity.SignInTest.back;
import static lt.velsanix.android.ui.activity.SignInTest.follow;
import static lt.velsanix.android.ui.activity.SignInTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import lt.velsanix.android.R;
import lt.velsanix.android.StandInTest;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.model.EDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The home screen: the user's orders from the server and the drawer's items. */
public class HistoryTest extends StandInTest {

    @Before
    public void signedIn() {
        // As the user allowed them at the first start
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        signIn();
        loadReferenceData();
    }

    @After
    public void englishAgain() {
        // A language chosen in settings stays in the JVM's default and the API client's static
        Locale.setDefault(Locale.ENGLISH);
        // The language test below changes both values, and later tests in the same JVM would
        // otherwise see the new language.
        ApiWrapper.language = Locale.ENGLISH.getLanguage();
    }

    @Test
    public void listsTheOrdersTheServerHasForTheUser() throws Exception {
        // placeOrder creates an order on the server and returns its id, which the opened screen
        // must carry.
        String id = placeOrder();

        History history = Robolectric.buildActivity(History.class).setup().get();
        ListView list = (ListView) history.findViewById(R.id.lv_a_h);
        // The list fills once the server's orders have loaded, polled for up to 100 rounds of 100
        // ms.
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
            idle(100);
        }
        // Exactly the one placed order is listed.
        assertEquals(1, list.getCount());
        String row = texts(list.getChildAt(0));
        assertTrue(row, row.contains("Gedimino pr. 9") && row.contains("Pilies g. 12"));
        // The empty-list message must not be on the screen.
        assertFalse(texts(history).contains(history.getString(R.string.a_h_empty)));

        // A tap opens the order
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent opened = shadowOf(history).getNextStartedActivity();
        assertEquals(OrderView.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getStringExtra("ACTIVITY_REQUEST_ORDER_VIEW_ID"));
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        History history = Robolectric.buildActivity(History.class).setup().get();
        DrawerLayout drawerLayout = (DrawerLayout) history.findViewById(R.id.dl_a_h);
        View drawer = history.findViewById(R.id.f_a_h_navigation_drawer);
        Toolbar toolbar = (Toolbar) history.findViewById(R.id.app_bar_top);
        // Every ImageButton in the toolbar is clicked, which covers the drawer's toggle.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        slide(history);
        assertTrue(drawerLayout.isDrawerOpen(drawer));

        // Each row pairs a drawer item's id with what its tap must start: a class name for an
        // in-app screen, or the data of an implicit intent.
        Object[][] rows = {
                {R.id.ll_f_nd_settings, ActivitySettings.class.getName()},
                {R.id.ll_f_nd_change_city, DistrictPicker.class.getName()},
                {R.id.ll_f_nd_call_taxi, OrderCreate.class.getName()},
                {R.id.ll_f_nd_contact, "mailto:support@cabservice.example"},
                {R.id.ll_f_nd_career, "https://www.karjera.cabservice.example"},
                {R.id.ll_f_nd_fb, "https://www.facebook.com/cabservice"},
                {R.id.ll_f_nd_privacy_policy, "https://cabservice.example/privatumo-politika/"},
                {R.id.ll_f_nd_become_driver, "https://registracija.cabservice.example"},
        };
        for (Object[] row : rows) {
            history.findViewById((Integer) row[0]).performClick();
            Intent intent = shadowOf(history).getNextStartedActivity();
            // An intent with a component is an in-app screen, and it is also built and set up, so
            // a crash at its start fails the test. Intents without one are compared by their data
            // string.
            if (intent.getComponent() != null) {
                assertEquals(row[1], intent.getComponent().getClassName());
                Robolectric.buildActivity(Class.forName((String) row[1]).asSubclass(Activity.class), intent).setup();
            } else {
                assertEquals(row[1], intent.getDataString());
            }
        }
        slide(history);
        // After the items' taps, the drawer has closed again.
        assertFalse(drawerLayout.isDrawerOpen(drawer));

        // The lost-items item expands a child row, and tapping that child starts a dial intent.
        history.findViewById(R.id.ll_f_nd_lost_items).performClick();
        history.findViewById(R.id.ll_f_nd_lost_items_child_call_last_driver).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(history).getNextStartedActivity().getAction());
    }

    @Test
    public void cityAndLanguageChosenFromTheDrawerApply() throws Exception {
        ActivityController<History> history = Robolectric.buildActivity(History.class).setup();
        // The first load is done before the user turns to the drawer
        for (int i = 0; i < 100 && app.getDatabase().getLastHistoryUpdateDate() == 0; i++) {
            idle(100);
        }
        history.get().findViewById(R.id.ll_f_nd_change_city).performClick();
        DistrictPicker picker = (DistrictPicker) follow(history, DistrictPicker.class);
        ListView districts = (ListView) picker.findViewById(R.id.lv_a_dp_districts);
        // Every row whose text contains Kaunas is clicked.
        for (int i = 0; i < districts.getCount(); i++) {
            if (texts(districts.getChildAt(i)).contains("Kaunas")) {
                districts.performItemClick(districts.getChildAt(i), i, districts.getItemIdAtPosition(i));
            }
        }
        // Done in the picker's menu finishes it, and back then hands its result to History.
        shadowOf(picker).clickMenuItem(R.id.menu_order_district_picker_done);
        back(history, picker, null);
        history.get().findViewById(R.id.b_a_h_new_order).performClick();
        // The new-order intent now carries district 2, the city picked above.
        assertEquals(2, shadowOf(history.get()).getNextStartedActivity().getIntExtra("ACTIVITY_REQUEST_ORDER_CREATE_DISTRICT_ID", 0));

        history.get().findViewById(R.id.ll_f_nd_settings).performClick();
        ActivitySettings settings = (ActivitySettings) follow(history, ActivitySettings.class);
        ((Spinner) settings.findViewById(R.id.sp_a_settings_language)).setSelection(0);
        // The short idle lets the confirmation dialog be added before it is looked up by its tag.
        idle(100);
        View confirm = settings.getSupportFragmentManager().findFragmentByTag("CLConfirmDialog").getView();
        confirm.findViewById(R.id.tv_d_clc_confirm).performClick();
        // The back key ends settings with result code 13001, which back hands to History.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(13001, shadowOf(settings).getResultCode());
        back(history, settings, null);
        // Waits for country 1's stored name to read Lietuva after History has handled the result,
        // for at most 100 rounds of 100 ms.
        for (int i = 0; i < 100 && !EDatabase.getCountry(1).getName().equals("Lietuva"); i++) {
            idle(100);
        }
        assertEquals("Lietuva", EDatabase.getCountry(1).getName());
    }

    /** Lets the drawer slide: it moves as the screen is drawn. */
    private static void slide(Activity activity) {
        // Drawing onto a 320 by 470 bitmap drives the animation, and 20 rounds of 50 ms give it 1
        // s of looper time.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            activity.getWindow().getDecorView().draw(canvas);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }
}
