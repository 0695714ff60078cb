/*
 * Runs the home screen, which lists the stored recent orders, starts a new order and handles the
 * navigation drawer. onCreate shows the orders from the local database at once. Each onResume for
 * a signed-in user starts a LoadTask, unless one is already running. The task refreshes reference
 * data when none is stored or the static reload flag is set, then fetches orders changed since the
 * stored history date and saves them. When it finishes, the list is rebuilt from the database.
 * Orders open in the map screen or in the form screens, depending on device support.
 */
package lt.velsanix.android.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.GsonBuilder;

import java.util.Date;

import javolution.util.FastList;
import lt.velsanix.android.R;
import lt.velsanix.android.api.ApiResponse;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.model.EUser;
import lt.velsanix.android.ui.adapter.HistoryListAdapter;
import lt.velsanix.android.ui.fragments.NavigationDrawerFragment;
import lt.velsanix.android.util.geo.Geo;

/**
 * Home screen: the user's recent orders, a new order, and the navigation drawer. It loads the
 * reference data (countries, districts, carriers) when there is none or a reload was asked for.
 */
public class History extends EActivity implements NavigationDrawerFragment.NavigationDrawerListener, AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Set by screens that changed what the reference data depends on (e.g. the language); the next
	 * History start loads it again.
	 */
	public static boolean shouldReloadData = false;

	/**
	 * Used by the toolbar's navigation icon and by onDrawerItemSelected to open and close the
	 * drawer.
	 */
	private DrawerLayout drawerLayout;
	private View drawerView;
	private HistoryListAdapter adapter;
	private TextView emptyText;
	/**
	 * Non-null only while a LoadTask runs. onResume checks it so two loads never overlap, and
	 * onPostExecute clears it.
	 */
	private AsyncTask<Void, Void, Boolean> loadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);

		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar_top);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.title_activity_history);
		}

		drawerLayout = (DrawerLayout) findViewById(R.id.dl_a_h);
		drawerView = findViewById(R.id.f_a_h_navigation_drawer);
		toolbar.setNavigationIcon(R.drawable.ic_menu);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(drawerView);
			}
		});

		adapter = new HistoryListAdapter(this);
		ListView list = (ListView) findViewById(R.id.lv_a_h);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		emptyText = (TextView) findViewById(R.id.tv_a_h_empty);
		findViewById(R.id.b_a_h_new_order).setOnClickListener(this);

		// Shows what is stored before any network load, so the list is filled even offline.
		showOrders();
		// Only on first creation: after a recreation the same notification intent would otherwise
		// open its order a second time.
		if (savedInstanceState == null) {
			onNewIntent(getIntent());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Signed in now: reference data and orders come from the server
		if (getVelsaNix().getCurrentUser() != null && loadTask == null) {
			loadTask = new LoadTask(getVelsaNix().getCurrentUser()).execute();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// A notification for an order opens that order
		if (intent != null && intent.getStringExtra("ACTIVITY_REQUEST_ORDER_VIEW_ID") != null) {
			// Forwards every extra of the notification, including the order id, to the order
			// screen, marked as not a creation.
			Intent order = new Intent(this, mapsUsable() ? ActivityAddressSelectionMap.class : OrderView.class);
			order.putExtras(intent);
			order.putExtra("EXTRA_IS_ORDER_CREATE_ACTIVITY", false);
			startActivity(order);
		}
	}

	/**
	 * The map screen needs OpenGL ES 2 and Play services; without them the form screens serve.
	 */
	private boolean mapsUsable() {
		return getVelsaNix().isOpenGlSupported() && getVelsaNix().isPlayServicesResolvable();
	}

	private void showOrders() {
		// Expects the recent-orders cursor columns in this order: 0 id, 1 status name, 2 origin, 3
		// destination, 4 creation time in epoch millis.
		FastList<HistoryListAdapter.TextListEntry> entries = new FastList<HistoryListAdapter.TextListEntry>();
		Cursor cursor = getVelsaNix().getDatabase().queryRecentOrders();
		try {
			while (cursor.moveToNext()) {
				EOrder.OrderStatus status = EOrder.OrderStatus.valueOf(cursor.getString(1));
				Geo.GeoLocation from = Geo.GeoLocation.parse(cursor.getString(2));
				Geo.GeoLocation to = Geo.GeoLocation.parse(cursor.getString(3));
				long created = cursor.getLong(4);
				// The date and time are formatted with the device's own format settings. The
				// status ordinal is passed along next to its translated text.
				HistoryListAdapter.TextListEntry entry = new HistoryListAdapter.TextListEntry(cursor.getString(0),
						from != null ? from.name : null, to != null ? to.name : null,
						DateFormat.getDateFormat(this).format(new Date(created)) + " " + DateFormat.getTimeFormat(this).format(new Date(created)),
						created, status.translate(this), status.ordinal());
				// The order id is kept as the tag so that onItemClick can read it back from the
				// adapter.
				entry.tag = cursor.getString(0);
				entries.add(entry);
			}
		} finally {
			cursor.close();
		}
		adapter.setEntries(entries);
		adapter.notifyDataSetChanged();
		// The empty text shows exactly when the cursor gave no rows.
		emptyText.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent order = new Intent(this, mapsUsable() ? ActivityAddressSelectionMap.class : OrderView.class);
		order.putExtra("ACTIVITY_REQUEST_ORDER_VIEW_ID", (String) adapter.getItem(position).tag);
		order.putExtra("EXTRA_IS_ORDER_CREATE_ACTIVITY", false);
		startActivity(order);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.b_a_h_new_order) {
			Intent order = new Intent(this, mapsUsable() ? ActivityAddressSelectionMap.class : OrderCreate.class);
			// The district saved from the drawer's city picker is passed to the new order. It
			// defaults to 0 when none was picked.
			order.putExtra("ACTIVITY_REQUEST_ORDER_CREATE_DISTRICT_ID", getVelsaNix().getPrefs().getInt("PREFS_DISTRICT_ID", 0));
			startActivity(order);
		}
	}

	@Override
	public void onDrawerItemSelected(int drawerItem) {
		// The drawer is closed first so the screen behind it shows after the action.
		if (drawerLayout.isDrawerOpen(drawerView)) {
			drawerLayout.closeDrawer(drawerView);
		}
		// Positions with no case here do nothing.
		switch (drawerItem) {
			case 0:
				onClick(findViewById(R.id.b_a_h_new_order));
				return;
			case 3:
				dialPhone();
				return;
			case 4:
				sendSupportEmail();
				return;
			case 5:
				openCareersSite();
				return;
			case 6:
				openFacebookPage();
				return;
			case 7:
				// Request code 101 is the one onActivityResult checks for the settings result.
				startActivityForResult(new Intent(this, ActivitySettings.class), 101);
				return;
			case 8:
				// Request code 3 pairs with the district branch in onActivityResult. The current
				// district is passed so the picker can start on it.
				startActivityForResult(new Intent(this, DistrictPicker.class)
						.putExtra("ACTIVITY_REQUEST_DISTRICT_SELECTOR_ID", getVelsaNix().getPrefs().getInt("PREFS_DISTRICT_ID", 0))
						.putExtra("EXTRA_IS_CHANGE_CITY_FROM_MENU", true), 3);
				return;
			case 9:
				openPrivacyPolicy();
				return;
			case 10:
				openRegistrationSite();
				return;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 101 && resultCode == 13001) {
			// Settings answer 13001 when the language changed: the reference data is loaded again in it
			shouldReloadData = true;
		} else if (requestCode == 3 && resultCode == RESULT_OK && data != null) {
			// The city chosen in the drawer is the one new orders start in
			getVelsaNix().getPrefs().edit().putInt("PREFS_DISTRICT_ID", data.getIntExtra("ACTIVITY_RESULT_DISTRICT_PICKER_ID", 0)).apply();
		}
		// Called for every request code, after this screen has handled its own two.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Loads the reference data when there is none or a reload was asked for, then the orders
	 * changed since the last history update.
	 */
	private class LoadTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * The user who was current when onResume created the task. All server calls in the task
		 * use it.
		 */
		private final EUser user;

		LoadTask(EUser user) {
			this.user = user;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			EDatabase database = getVelsaNix().getDatabase();
			// A null version means reference data was never stored.
			String dataVersion = getVelsaNix().getPrefs().getString("PREFS_DATABASE_DATA_VERSION", null);
			// The flag is read once, so the rest of the method works with a single value of it.
			boolean reload = shouldReloadData;
			if (dataVersion == null || reload) {
				// The flag is cleared before the refresh, so a request raised while the refresh
				// runs survives to the next load.
				shouldReloadData = false;
				// A reload passes no version even when one is stored.
				String newVersion = database.refreshData(user, reload ? null : dataVersion);
				if (newVersion != null) {
					getVelsaNix().getPrefs().edit().putString("PREFS_DATABASE_DATA_VERSION", newVersion).apply();
				} else if (reload) {
					// A failed reload sets the flag again, so the next onResume retries it.
					shouldReloadData = true;
				}
			}
			// Orders are asked for from the stored history date onward.
			long since = database.getLastHistoryUpdateDate();
			ApiResponse response = ApiWrapper.getOrderHistory(user, since);
			if (response == null || response.getStatusCode() != 200) {
				// On failure the history date is left unchanged, so the next load asks from the
				// same point.
				return false;
			}
			EOrder[] orders = new GsonBuilder().registerTypeAdapter(EOrder.class, new EOrder.Deserializer()).create()
					.fromJson(response.getBody(), EOrder[].class);
			database.saveOrders(orders);
			// Next time only orders from the oldest one still in progress are fetched again
			long newUpdateDate = System.currentTimeMillis();
			for (EOrder order : orders) {
				if (order.getStatus().ordinal() <= EOrder.OrderStatus.Carrying.ordinal() && order.getDateCreated() < newUpdateDate) {
					// Example: if now is 1,000,000 and the in-progress orders were created at
					// 900,000 and 950,000, the stored date becomes 899,999. If no order has a
					// status at or before Carrying, it stays at now.
					newUpdateDate = order.getDateCreated() - 1;
				}
			}
			database.setLastHistoryUpdateDate(newUpdateDate);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean loaded) {
			// Cleared on the UI thread so that the next onResume may start a new load.
			loadTask = null;
			// Skips rebuilding the list for a screen that is closing.
			if (!isFinishing()) {
				showOrders();
			}
		}
	}
}
