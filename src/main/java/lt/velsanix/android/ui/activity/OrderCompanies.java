/*
 * Shows the carriers of one district as a selectable list, lets the user include or exclude each
 * one, and on pause turns the exclusions into banned flags that are persisted. readArguments fills
 * the request fields from intent extras or saved state, and populateCompanyList builds one adapter
 * entry per district company from cached price estimates. It records each entry's starting
 * selection in mCompaniesChanges so that hasChanges can detect edits. A PriceReEstimationTask
 * fetches fresh prices and patches them into the adapter, after which ReEstimationRunnable is
 * queued on mHandler to repeat the request when the stored TTL passes; onPause and onResume stop
 * and restart that cycle.
 */
package lt.velsanix.android.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javolution.util.FastMap;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.VelsaNix;
import lt.velsanix.android.R;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.custom.TypefaceSpan;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.ECalculatedPrice;
import lt.velsanix.android.model.ECompany;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistanceCalcResult;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.model.EUser;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.UpdateCompanyListTask;
import lt.velsanix.android.ui.adapter.CompaniesListAdapter;
import lt.velsanix.android.util.FontsUtils;
import lt.velsanix.android.util.geo.Geo;
import lt.velsanix.android.util.geo.Geo.GeoLocation;
import lt.velsanix.android.util.geo.Geo.GeoResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderCompanies extends EActivity implements CompaniesListAdapter.CompaniesListAdapterClient, AbsListView.OnScrollListener {

	/**
	 * Returns true only when the district id is at least 1, so a null bundle or a missing or zero
	 * district id makes onCreate finish the screen. Location strings that fail to parse leave the
	 * matching field null rather than failing, and the other fields fall back to their defaults.
	 */
	private boolean readArguments(Bundle args) {
		boolean result = false;
		if(args != null) {
			mDistrictId = args.getInt("ACTIVITY_REQUEST_ORDER_COMPANIES_DISTRICT_ID", 0);
			mSelectedPaymentMethodId = args.getString("EXTRA_SELECTED_PAYMENT_METHOD_ID", null);
			mSelectedPaymentMethodType = args.getString("EXTRA_SELECTED_PAYMENT_METHOD_TYPE", null);
			mReEstimatePrice = args.getBoolean("EXTRA_PRICE_ESTIMATION_EXECUTE", false); // By default false
			String locationFrom = args.getString("EXTRA_PRICE_ESTIMATION_LOCATION_FROM");
			if(locationFrom != null) {
				try {
					mLocationFrom = GeoLocation.parse(locationFrom);
				} catch(Exception ex) {
					// Do nothing
				}
			}
			String locationTo = args.getString("EXTRA_PRICE_ESTIMATION_LOCATION_TO");
			if(locationTo != null) {
				try {
					mLocationTo = GeoLocation.parse(locationTo);
				} catch(Exception ex) {
					// Do nothing
				}
			}
			mDispatchTime = args.getLong("EXTRA_PRICE_ESTIMATION_DISPATCH", 0L);
			mPassengerCount = args.getInt("EXTRA_PRICE_ESTIMATION_PASSENGER_COUNT", 0);
			if(mDistrictId >= 1)
				result = true;
		}
		return result;
	}

	/**
	 * Compares each entry's current selection with the starting state saved in mCompaniesChanges,
	 * which populateCompanyList sets to !isBanned. Entries with no saved state never count as
	 * changed, so an empty adapter returns false.
	 */
	private boolean hasChanges() {
		debugLog("checkIfChangesMade()");
		boolean changesCheck = false;
		for(CompaniesListAdapter.CompaniesListEntry entry : mAdapter.getEntries()) {
			if(mCompaniesChanges.containsKey(entry.companyId) && mCompaniesChanges.getBoolean(entry.companyId, false) != entry.selected) {
				changesCheck = true;
			}
		}
		debugLog("checkIfChangesMade() return=" + changesCheck);
		return changesCheck;
	}

	/**
	 * The progress bar tint is wrapped in a try, so any failure there, such as a missing view,
	 * keeps the default tint without stopping the title setup below.
	 */
	private void setupActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar_top);
		setSupportActionBar(toolbar);
		try {
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.pb_abt);
			progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this,
					R.color.default_app_bar_top_progress), PorterDuff.Mode.SRC_IN);
		} catch(Exception e) {
			// Do nothing
		}
		ActionBar ab = getSupportActionBar();
		if(ab != null) {
			SpannableString title = new SpannableString(getString(R.string.order_companies_title));
			title.setSpan(new TypefaceSpan(this, FontsUtils.getInstance(this).getRegularTypeface()), 0,
					title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ab.setTitle(title);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
		}
	}

	/**
	 * Builds the adapter and adds one entry per district company. It finishes the screen if the
	 * district or its company map is missing, or if anything in the loop throws.
	 */
	private void populateCompanyList() {
		ListView lv = (ListView) findViewById(R.id.lv_a_oc);
		if(lv != null) {
			lv.setOnScrollListener(this);
		}
		String currencyCode = null;
		try {
			EDistrict pcDistrict = EDatabase.getDistrict(mDistrictId);
			if(pcDistrict != null)
				currencyCode = pcDistrict.getCountry().getCurrencyCode();
		} catch(Exception ex) {
			// Do nothing
		}
		// Any lookup failure, or a district without a country currency, falls back to EUR so that
		// the adapter always gets a code.
		if(currencyCode == null) currencyCode = "EUR";
		mAdapter = new CompaniesListAdapter(this, this, currencyCode);
		if(lv != null)
			lv.setAdapter(mAdapter);
		try {
			EDistrict pcDistrict = EDatabase.getDistrict(mDistrictId);
			FastMap<String, ECompany> scd = null;
			if(pcDistrict != null)
				scd = pcDistrict.getCompanies();
			if(scd == null) {
				finish();
				return;
			}

			List<ECalculatedPrice> prices = new ArrayList<ECalculatedPrice>();

			SharedPreferences sp = getVelsaNix().getPrefs();
			// Reads the last estimation response, which is expected to be a JSON object with a
			// "prices" array. Unparseable JSON gives an empty price list, and unparseable entries
			// are skipped one by one.
			String jsonPrices = sp.getString("PREFS_ESTIMATION_PRICES", null);
			if(jsonPrices != null) {
				JSONObject object = null;
				JSONArray jPrices = null;
				// Try to parse json object
				try {
					object = new JSONObject(jsonPrices);
					if(object.has("prices")) {
						jPrices = object.getJSONArray("prices");
					}
				} catch(Exception e) {
					if(BuildConfig.debug) e.printStackTrace();
				}
				// Try to parse prices
				if(jPrices != null) for(int i = 0; i < jPrices.length(); i++) {
					try {
						JSONObject jo = jPrices.getJSONObject(i);
						ECalculatedPrice calculatedPrice = new ECalculatedPrice(jo);
						prices.add(calculatedPrice);
					} catch(Exception e) {
						// Do nothing
					}
				}
			}

			for(ECompany company : scd.values()) {
				ECalculatedPrice pricing = null;
				// A linear search for the first cached price with a matching company id; companies
				// without one keep pricing null.
				for(ECalculatedPrice cp : prices) {
					if(cp.getCompanyId() != null && cp.getCompanyId().equals(company.getCompanyId())) {
						pricing = cp;
						break;
					}
				}
				// Stores the starting selection for this company, which is the inverse of its
				// banned flag, for later comparison by hasChanges and saveCarrierChanges.
				mCompaniesChanges.putBoolean(company.getCompanyId(), !company.isBanned());
				String priceNote = null;
				try {
					// The price note prefers the estimate's km price when it is positive,
					// formatted to two decimals (e.g. 1.5 gives "1.50" in an English locale).
					// Otherwise it falls back to the company's own km price.
					if(pricing != null && pricing.getKmPrice() != null && pricing.getKmPrice() > 0.0) {
						priceNote = String.format(Locale.getDefault(), "%.2f", pricing.getKmPrice());
					}
				} catch(Exception e) {
					priceNote = null;
				}
				if(priceNote == null) {
					try {
						priceNote = String.format(Locale.getDefault(), "%.02f", company.getPriceKm());
					} catch(Exception e) {
						// Do nothing
					}
				}

				SharedPreferences prefs = null;
				try {
					prefs = getSharedPreferences("eTaxi_carriers", MODE_PRIVATE);
				} catch(Exception e) {
					// Do nothing
				}
				// Defaults to seen. A company counts as not seen only when its id appears in this
				// district's semicolon-separated badge list, e.g. with "a;b", company b starts
				// unseen.
				boolean initiallySeen = true;
				String[] carriersInDistrict = null;
				if(prefs != null) {
					String carriersInDistrictStr = prefs.getString("carriers_in_district_badge_" + mDistrictId, null);
					if(carriersInDistrictStr != null && carriersInDistrictStr.length() > 0) {
						try {
							carriersInDistrict = carriersInDistrictStr.split(";");
						} catch(Exception ex) {
							// Do nothing
						}
					}
					if(carriersInDistrict != null && carriersInDistrict.length > 0) {
						try {
							List<String> carriersInDistrictList = Arrays.asList(carriersInDistrict);
							if(!carriersInDistrictList.contains(company.getCompanyId())) {
								initiallySeen = true;
							} else {
								try {
									debugLog("Company id=" + company.getCompanyId() + " is not seen yet");
								} catch(Exception ee) {
									// Do nothing
								}
								initiallySeen = false;
							}
						} catch(Exception ex) {
							initiallySeen = true;
						}
					}
				}

				// The has-price flag is true when any of the start, km or idle prices is non-zero,
				// and the initial selection is !isBanned, the same value stored in
				// mCompaniesChanges.
				mAdapter.addEntry(new CompaniesListAdapter.CompaniesListEntry(company.getCompanyId(), company.getName(), company.getDescriptionShort(),
						company.getPaymentMethods(), !company.isBanned(),	company.isAvailable(), company.getPriceStart() != 0.0f || company.getPriceKm() != 0.0f || company.getPriceIdle() != 0.0f,
						pricing, priceNote, initiallySeen, company.isTaxi()));
			}
		} catch(Exception ex) {
			// Some problems with fetching Companies. Cancel the activity!
			finish();
		}
	}

	private void findLoadingLayout() {
		mLoadingLayout = (RelativeLayout) findViewById(R.id.rl_abt_loading);
	}

	/**
	 * Marks the entry seen in memory and removes its id from the district's badge list. Positions
	 * at or past the adapter count are ignored.
	 */
	private void markItemSeen(int position) {
		if(position < mAdapter.getCount()) {
			debugLog("Marked item position=" + position + " with id=" + mAdapter.getItem(position).companyId
					+ " as seen");
			mAdapter.getItem(position).initiallySeen = true;
			SharedPreferences prefs = getSharedPreferences("eTaxi_carriers", MODE_PRIVATE);
			if(prefs != null) {
				String carrierIds = prefs.getString("carriers_in_district_badge_" + mDistrictId, null);
				if(carrierIds != null && carrierIds.length() > 0) {
					// Prefixes a separator so that the first id can match too, then strips it
					// again. For example, removing b from "a;b;c" turns ";a;b;c" into ";a;c" and
					// then into "a;c".
					carrierIds = (";" + carrierIds).replaceFirst(";" + mAdapter.getItem(position).companyId + ";", ";").substring(1);
					prefs.edit().putString("carriers_in_district_badge_" + mDistrictId, carrierIds).apply();
					debugLog("Removed this id from badge prefs");
				}
			}
		}
	}

	/**
	 * Runs when forced, or when the arguments asked for re-estimation with a valid district and at
	 * least one location. Any running task and any pending scheduled refresh are dropped first, so
	 * only one estimation is in flight at a time.
	 */
	private void reEstimatePriceIfNeeded(boolean forceIt) {
		debugLog("reEstimatePriceIfNeeded()");
		if(forceIt || (mReEstimatePrice && mDistrictId > 0 && (mLocationFrom != null || mLocationTo != null))) {
			if(mReEstimationTask != null) {
				mReEstimationTask.cancel(true);
				mReEstimationTask = null;
			}
			if(mHandler != null) {
				mHandler.removeCallbacks(mReEstimationRunnable);
			}
			if(mReEstimationTask != null) {
				mReEstimationTask.cancel(true);
			}
			mReEstimationTask = new PriceReEstimationTask();
			mReEstimationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Does nothing unless the selection differs from the starting state. It logs analytics for the
	 * change, notifies the order and map screens, marks every unselected company as banned in the
	 * district, persists that, and starts a fresh UpdateCompanyListTask.
	 */
	private void saveCarrierChanges() {
		if(!hasChanges()) return;
		Bundle sendToFirebase = new Bundle();
		try {
			int selectedCarriers = 0, unSelectedCarriers = 0, initiallySelectedCount = 0;
			boolean isPriority = false;
			for(CompaniesListAdapter.CompaniesListEntry entry : mAdapter.getEntries()) {
				if(entry.selected) {
					selectedCarriers++;
				} else {
					unSelectedCarriers++;
				}
				// Counts companies that started out selected, so the canceled-order event below
				// fires only when the user now selects more carriers than before.
				if(mCompaniesChanges.containsKey(entry.companyId) && mCompaniesChanges.getBoolean(entry.companyId, false)) {
					initiallySelectedCount++;
				}
				if(entry.companyId.contains("6e42de6c-f191-4294-a8ef-6365c6898e33")) {
					isPriority = entry.selected;
				}
				sendToFirebase.putString(entry.companyId, entry.selected ? "Selected" : "Unselected");
			}
			// The canceled-by-user flag is consumed here, so the extra event is logged at most
			// once per flag set.
			boolean priorityExist = getVelsaNix().getPrefs().getBoolean("PREFS_ORDER_CANCELED_BY_USER", false);
			if(priorityExist) {
				getVelsaNix().getPrefs().edit().remove("PREFS_ORDER_CANCELED_BY_USER").apply();
				if(initiallySelectedCount < selectedCarriers) {
					try {
						Bundle canceledBundle = new Bundle();
						getVelsaNix().getAnalytics().logEvent("Canceled_and_selected_more_carriers", canceledBundle);
					} catch(Exception e) {
						if(BuildConfig.debug)	e.printStackTrace();
					}
				}
			}
			sendToFirebase.putString("Selected_carriers_count", Integer.toString(selectedCarriers));
			sendToFirebase.putString("Unselected_carriers_count", Integer.toString(unSelectedCarriers));
			sendToFirebase.putString("Is_priority_selected", isPriority ? "Selected" : "Unselected");
			getVelsaNix().getAnalytics().logEvent("Changed_carriers", sendToFirebase);
		} catch(Exception e) {
			if(BuildConfig.debug) e.printStackTrace();
		}
		// Which pair of static calls is made depends on whether an estimation is still running at
		// this moment; a finished or absent task takes the reload branch.
		if(mReEstimationTask != null && mReEstimationTask.getStatus() == AsyncTask.Status.RUNNING) {
			OrderCreate.requestPriceRefresh();
			ActivityAddressSelectionMap.enableCameraSuppression();
		} else {
			OrderCreate.requestEstimationReload();
			ActivityAddressSelectionMap.setInitialized();
		}
		Bundle bundle = new Bundle();
		// Unselected ids become keys in the bundle; a company is banned exactly when its id is a
		// key, and the same bundle goes to the list update task.
		for(CompaniesListAdapter.CompaniesListEntry entry : mAdapter.getEntries()) {
			if(!entry.selected) {
				bundle.putBoolean(entry.companyId, true);
			}
		}
		EDistrict dist = EDatabase.getDistrict(mDistrictId);
		if(dist != null) {
			boolean banned;
			for(ECompany company : dist.getCompanies().values()) {
				banned = bundle.containsKey(company.getCompanyId());
				dist.getCompany(company.getCompanyId()).setBanned(banned);
			}
		}
		VelsaNix app = (VelsaNix) getApplication();
		app.getDatabase().updateCompaniesBanned(mDistrictId);
		// The previous update task is cancelled so that only the newest selection is sent.
		if(mCompanyListTask != null) {
			mCompanyListTask.cancel(true);
		}
		mCompanyListTask = new UpdateCompanyListTask(this, mDistrictId, bundle, getVelsaNix().getCurrentUser());
		mCompanyListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Toggles the loading overlay; the task's pre-execute and post-execute steps call it.
	 */
	private void showLoading(boolean yes) {
		mLoadingLayout.setVisibility(yes ? View.VISIBLE : View.GONE);
	}

	private void debugLog(String message) {
		// Messages are not written anywhere; only the debug flag is read
		BuildConfig.debug.booleanValue();
	}

	/**
	 * Toggling the entry with the fixed special id is the only row change that triggers a
	 * non-forced re-estimation; other rows just redraw.
	 */
	@Override
	public void onRowClicked(int position) {
		mAdapter.getItem(position).toggleSelected();
		mAdapter.notifyDataSetChanged();
		try {
			if(mAdapter.getItem(position).companyId.contains("6e42de6c-f191-4294-a8ef-6365c6898e33")) {
				reEstimatePriceIfNeeded(false);
			}
		} catch(Exception ex) {
			// Do nothing
		}
	}

	/**
	 * Negative positions are ignored; otherwise it opens the company info screen for this district
	 * and company.
	 */
	@Override
	public void onInfoClicked(int position) {
		if(position > -1) {
			Intent intent = new Intent(this, CompanyInfo.class).putExtra("ACTIVITY_REQUEST_COMPANY_INFO_DISTRICT_ID", mDistrictId).
					putExtra("ACTIVITY_REQUEST_COMPANY_INFO_COMPANY_ID", mAdapter.getItem(position).companyId);
			startActivity(intent);
		}
	}

	/**
	 * Arguments come from the saved state when the screen is recreated, and from the intent extras
	 * otherwise.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle str = null;
		super.onCreate(savedInstanceState);
		if(savedInstanceState == null) {
			if(getIntent() != null) {
				str = getIntent().getExtras();
			}
		} else {
			str = savedInstanceState;
		}
		if(readArguments(str)) {
			// Clears the not-viewed flag on the first visit; later visits find it already false
			// and skip the write.
			if(getVelsaNix().getPrefs().getBoolean("PREFS_CARRIERS_NOT_VIEWED", true)) {
				getVelsaNix().getPrefs().edit().putBoolean("PREFS_CARRIERS_NOT_VIEWED", false).apply();
			}
			setContentView(R.layout.activity_order_companies);
			findLoadingLayout();
			setupActionBar();
			populateCompanyList();
		} else {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.order_preferences, menu);
		// The Done item gets the app font and top-bar text colour; any failure leaves its plain
		// title.
		try {
			SpannableString title = new SpannableString(getString(R.string.done));
			title.setSpan(new TypefaceSpan(this, FontsUtils.getInstance(this).getRegularTypeface()), 0,
					title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,
					R.color.default_app_bar_top_text)), 0, title.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			menu.findItem(R.id.menu_order_preferences_done).setTitle(title);
		} catch(Exception ex) {
			if(BuildConfig.debug) ex.printStackTrace();
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mReEstimationTask != null) {
			mReEstimationTask.cancel(true);
			mReEstimationTask = null;
		}
	}

	/**
	 * Back is swallowed with a toast when nothing is selected or when the only selection is the
	 * special id, so the user must keep at least one other carrier.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if((keyCode == KeyEvent.KEYCODE_BACK) && (mAdapter.getSelectedEntries().isEmpty()
					|| (mAdapter.getSelectedEntries().size() == 1 && mAdapter.getSelectedEntries().get(0).companyId.contains("6e42de6c-f191-4294-a8ef-6365c6898e33")))) {
				Toast.makeText(this, R.string.toast_error_no_carriers, Toast.LENGTH_SHORT).show();
				return true;
			}
		} catch(Exception e) {
			// Do nothing
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id) {
			// Home finishes at once, without the carrier check that Done and Back apply.
			case android.R.id.home:
				finish();
				return true;
			case R.id.menu_order_preferences_done:
				try {
					if(mAdapter.getSelectedEntries().isEmpty()
							|| (mAdapter.getSelectedEntries().size() == 1 && mAdapter.getSelectedEntries().get(0).companyId.contains("6e42de6c-f191-4294-a8ef-6365c6898e33"))) {
						Toast.makeText(this, R.string.toast_error_no_carriers, Toast.LENGTH_SHORT).show();
						return true;
					}
				} catch(Exception e) {
					// Do nothing
				}
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sets the paused flag first so a task finishing later will not reschedule, and drops any
	 * queued refresh. Changes are saved only when the selection includes at least one carrier
	 * other than the special id, the complement of the Back check.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mActivityPaused = true;
		if(mHandler != null) {
			mHandler.removeCallbacks(mReEstimationRunnable);
		}
		try {
			if(mAdapter.getSelectedEntries().size() > 1 || (mAdapter.getSelectedEntries().size() == 1 && !mAdapter.getSelectedEntries().get(0).companyId.contains("6e42de6c-f191-4294-a8ef-6365c6898e33"))) {
				saveCarrierChanges();
			}
		} catch(Exception e) {
			// Do nothing
		}
	}

	/**
	 * Continues the refresh cycle: the TTL defaults to 180 seconds. If it has expired since the
	 * last estimate, prices are refetched at once; otherwise the rest is waited out, e.g. an
	 * estimate 60 s old with a TTL of 180 is refreshed after 120000 ms. Without a recorded
	 * estimate time, nothing is scheduled.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mActivityPaused = false;
		int estimTtl = getSharedPreferences("eTaxi", MODE_PRIVATE).getInt("PREFS_ETTL", 180);
		long ttlGot = getSharedPreferences("eTaxi", MODE_PRIVATE).getLong("PREFS_LAST_ESTIMATION_GOT", 0L);
		if(ttlGot > 0L) {
			if((System.currentTimeMillis() - ttlGot) >= (estimTtl * 1000L)) {
				debugLog("onResume() estimation TTL passed, calling");
				reEstimatePriceIfNeeded(true);
			} else {
				debugLog("onResume() estimation TTL not passed, resuming");
				if(mHandler != null)
					mHandler.postDelayed(mReEstimationRunnable, (estimTtl * 1000L)
							- (System.currentTimeMillis() - ttlGot));
			}
		}
	}

	/**
	 * The exclusive end of the visible range is first plus count, e.g. 3 and 5 cover items 3
	 * through 7. The range is rescanned only when that end changes, and each unseen entry in it is
	 * marked seen.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(view.getId() == R.id.lv_a_oc) {
			final int currentLastVisibleItem = firstVisibleItem + visibleItemCount;

			if(mLastVisibleItem != currentLastVisibleItem) {
				mLastVisibleItem = currentLastVisibleItem;
				for(int i = firstVisibleItem; i < currentLastVisibleItem; i++) {
					// Mark as seen
					try {
						if(!mAdapter.getItem(i).initiallySeen) {
							markItemSeen(i);
						}
					} catch(Exception ex) {
						if(BuildConfig.debug)
							ex.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}


	private CompaniesListAdapter mAdapter;

	private int mDistrictId;

	private boolean mReEstimatePrice;

	private RelativeLayout mLoadingLayout;

	private GeoLocation mLocationFrom;

	private GeoLocation mLocationTo;

	private long mDispatchTime;

	private int mPassengerCount;

	private String mSelectedPaymentMethodType;

	private String mSelectedPaymentMethodId;

	private PriceReEstimationTask mReEstimationTask;

	/**
	 * Starting selection per company id (true means not banned), filled once in
	 * populateCompanyList.
	 */
	private final Bundle mCompaniesChanges = new Bundle();

	/**
	 * Last exclusive visible end seen by onScroll, used to skip repeated callbacks for the same
	 * range.
	 */
	private int mLastVisibleItem = 0;

	private Handler mHandler = new Handler();

	private ReEstimationRunnable mReEstimationRunnable = new ReEstimationRunnable();

	/**
	 * Set in onPause and cleared in onResume; a finished task reads it before rescheduling the
	 * next refresh.
	 */
	private boolean mActivityPaused = false;

	private UpdateCompanyListTask mCompanyListTask = null;

	private static final String PREFS_ESTIMATION = "PREFS_ESTIMATION";
	private static final String PREFS_ESTIMATION_PRICES = "PREFS_ESTIMATION_PRICES";

	/**
	 * Fetches fresh prices off the main thread and applies them to the adapter on completion,
	 * while showing the loading overlay for the whole run.
	 */
	@SuppressLint("StaticFieldLeak")
	private final class PriceReEstimationTask extends AsyncTask<Void, Void, List<ECalculatedPrice>> {

		@Override
		protected List<ECalculatedPrice> doInBackground(Void... params) {
			// When a stored estimation has a positive tariffId, distance comes from its tariffId
			// and duration from its passengerCount. Otherwise a route is requested between the two
			// locations, with a missing end replaced by (0, 0).
			EDistanceCalcResult oldResult = null;
			int distance = 0;
			int duration = 0;
			try {
				String prefsFromJson = getVelsaNix().getPrefs().getString(PREFS_ESTIMATION, null);
				if(prefsFromJson != null && prefsFromJson.length() > 0) {
					oldResult = new Gson().fromJson(prefsFromJson, EDistanceCalcResult.class);
				}
			} catch(Exception ex) {
				// Do nothing
			}
			if(oldResult != null && oldResult.tariffId > 0) {
				distance = oldResult.tariffId;
				duration = oldResult.passengerCount;
			} else try {
				GeoResponse route = Geo.getRoute(new GeoLocation(mLocationFrom != null ? mLocationFrom.latitude : 0,
						mLocationFrom != null ? mLocationFrom.longitude : 0), new GeoLocation(mLocationTo != null ? mLocationTo.latitude : 0,
						mLocationTo != null ? mLocationTo.longitude : 0), mDispatchTime);
				// Negative route distances are clamped to 0; any routing failure leaves distance
				// and duration at 0.
				if(route.getDistanceMeters() <= 0)
					route.setDistanceMeters(0);
				distance = route.getDistanceMeters();
				duration = route.getDurationSeconds();
			} catch(Exception ex) {
				// Do nothing
			}
			// With a valid selection, the current exclusions are written as banned flags and
			// persisted before the request, in the same way as saveCarrierChanges.
			if(mAdapter.getSelectedEntries().size() > 1 || (mAdapter.getSelectedEntries().size() == 1 && !mAdapter.getSelectedEntries().get(0).companyId.contains("6e42de6c-f191-4294-a8ef-6365c6898e33"))) {
				Bundle bundle = new Bundle();
				for(CompaniesListAdapter.CompaniesListEntry entry : mAdapter.getEntries()) {
					if(!entry.selected) {
						bundle.putBoolean(entry.companyId, true);
					}
				}
				EDistrict dist = EDatabase.getDistrict(mDistrictId);
				boolean banned = false;
				if(dist != null && dist.getCompanies() != null) for(ECompany company : dist.getCompanies().values()) {
					banned = bundle.containsKey(company.getCompanyId());
					try {
						dist.getCompany(company.getCompanyId()).setBanned(banned);
					} catch(Exception e) {
						// Do nothing
					}
				}
				VelsaNix app = (VelsaNix) getApplication();
				app.getDatabase().updateCompaniesBanned(mDistrictId);
			}
			EUser user = null;
			try {
				user = VelsaNix.getInstance().getCurrentUser();
			} catch(Exception e) {
				// Do nothing
			}
			String response = ApiWrapper.calculatePrice(user, mDistrictId, distance, mDispatchTime,
					mLocationFrom, mLocationTo, mPassengerCount, duration,
					mSelectedPaymentMethodId, mSelectedPaymentMethodType);
			// A null or empty response, or cancellation, returns null, and onPostExecute then
			// leaves the adapter prices unchanged.
			if(response == null || response.length() == 0 || isCancelled()) {
				return null;
			}
			List<ECalculatedPrice> pricesCalculated = new ArrayList<>();
			JSONArray prices = null;
			JSONObject object;
			// Parse json array of results
			try {
				object = new JSONObject(response);
				if(object.has("prices")) {
					prices = object.getJSONArray("prices");
				}
				// A "ttl" field from the server replaces the stored refresh interval used by
				// onResume and onPostExecute.
				if(object.has("ttl")) try {
					getVelsaNix().getSharedPreferences("eTaxi", MODE_PRIVATE).edit().
							putInt("PREFS_ETTL", object.getInt("ttl")).apply();
				} catch(Exception e) {
					if(BuildConfig.debug) e.printStackTrace();
				}
			} catch(Exception e) {
				// Do nothing
			}

			if(prices != null) for(int e = 0; e < prices.length(); e++) {
				try {
					JSONObject jo = prices.getJSONObject(e);
					ECalculatedPrice calculatedPrice = new ECalculatedPrice(jo);
					pricesCalculated.add(calculatedPrice);
				} catch(Exception ex) {
					// Continue
				}
			}
			// The stored estimation is updated only when one was loaded. Its response and prices
			// are saved only if at least one price parsed and the task was not cancelled, and a
			// ttl other than 180 is written back to the prefs.
			if(oldResult != null) {
				oldResult.response = response;
				if(pricesCalculated.size() > 0) {
					oldResult.prices = pricesCalculated;
					if(!isCancelled()) {
						SharedPreferences.Editor editor = getVelsaNix().getPrefs().edit();
						String jsonResult = new Gson().toJson(oldResult, EDistanceCalcResult.class);
						editor.putString(PREFS_ESTIMATION, jsonResult);
						editor.putString(PREFS_ESTIMATION_PRICES, oldResult.response);
						editor.apply();
					}
				}
				if(oldResult.ttl != 180) {
					getSharedPreferences("eTaxi", MODE_PRIVATE).edit().putInt("PREFS_ETTL", oldResult.ttl).apply();
				}
			}
			return pricesCalculated;
		}

		/**
		 * Copies each matching price and its two-decimal km note onto the adapter entries by
		 * company id. It then schedules the next refresh after the stored TTL unless paused, and
		 * records the finish time that onResume uses.
		 */
		@Override
		protected void onPostExecute(List<ECalculatedPrice> result) {
			if(isCancelled())	return;
			if(result != null) {
				try {
					for(int e = 0; e < mAdapter.getCount(); e++) {
						CompaniesListAdapter.CompaniesListEntry entry = mAdapter.getItem(e);
						for(int j = 0; j < result.size(); j++) {
							ECalculatedPrice pr = result.get(j);
							if(entry.companyId != null && entry.companyId.equals(pr.getCompanyId())) {
								mAdapter.getItem(e).price = pr;
								mAdapter.getItem(e).priceNote = pr.getKmPrice() != null ?
										String.format(Locale.getDefault(), "%.2f", pr.getKmPrice()) : null;
								mAdapter.notifyDataSetChanged();
								break;
							}
						}
					}
				} catch(Exception ex) {
					// Do nothing
				}
			}
			if(mHandler != null) {
				mHandler.removeCallbacks(mReEstimationRunnable);
				if(!mActivityPaused) {
					mHandler.postDelayed(mReEstimationRunnable, getSharedPreferences("eTaxi", MODE_PRIVATE).getInt("PREFS_ETTL", 180) * 1000L);
				}
			}
			getSharedPreferences("eTaxi", MODE_PRIVATE).edit().putLong("PREFS_LAST_ESTIMATION_GOT", System.currentTimeMillis()).apply();
			showLoading(false);
			mReEstimationTask = null;
		}

		@Override
		protected void onPreExecute() {
			showLoading(true);
		}
	}

	/**
	 * The scheduled refresh: it does nothing while the screen is finishing, and it skips the cycle
	 * when a task is still running, so that overlapping requests are not started.
	 */
	private class ReEstimationRunnable implements Runnable {

		@Override
		public void run() {
			try {
				if(!isFinishing()) {
					if(mReEstimationTask != null && mReEstimationTask.getStatus() == AsyncTask.Status.RUNNING) {
						debugLog("Platform is still calculating estimate, will not refresh yet");
					} else {
						debugLog("Platform is refreshing estimate now");
						reEstimatePriceIfNeeded(true);
					}
				}
			} catch(Exception ex) {
				if(BuildConfig.debug)
					ex.printStackTrace();
			}
		}
	}

}
