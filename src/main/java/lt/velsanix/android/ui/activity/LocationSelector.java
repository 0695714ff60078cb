/*
 * Lets the user pick an address inside one district, starting from a value, a position and flags
 * passed in the launching intent. Each edit of the search field is debounced for 500 ms and then
 * runs an UpdateSuggestionsTask. That task merges saved history, Nominatim reverse or forward
 * lookups, the platform Geocoder, server street suggestions and Foursquare venues into the list,
 * pushing partial results to the screen as each source finishes. Tapping a row copies its title
 * and any attached coordinates into the field. Confirming starts an AddressConfirmationTask, which
 * geocodes if needed, stores the address in history and returns it as the activity result. Each
 * running task is held in a field and cancelled before it is replaced.
 */
package lt.velsanix.android.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fi.foyt.foursquare.api.FoursquareApi;
import fi.foyt.foursquare.api.Result;
import fi.foyt.foursquare.api.entities.CompactVenue;
import fi.foyt.foursquare.api.entities.MiniVenue;
import fi.foyt.foursquare.api.entities.Recommendation;
import fi.foyt.foursquare.api.entities.RecommendationGroup;
import fi.foyt.foursquare.api.entities.Recommended;
import fi.foyt.foursquare.api.entities.VenuesAutocompleteResult;

import fr.calnotix.nominatim.client.JsonNominatimClient;
import fr.calnotix.nominatim.client.request.ExtendedSearchQuery;
import fr.calnotix.nominatim.client.request.NominatimReverseRequest;
import fr.calnotix.nominatim.client.request.NominatimSearchRequest;
import fr.calnotix.nominatim.model.Address;
import fr.calnotix.nominatim.model.AddressElement;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javolution.util.FastComparator;
import javolution.util.FastList;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.Const;
import lt.velsanix.android.R;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.custom.TypefaceSpan;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.ui.adapter.SearchListAdapter;
import lt.velsanix.android.ui.adapter.SearchListAdapter.SearchListAdapterEntry;
import lt.velsanix.android.ui.adapter.SearchListAdapter.TextViewHolder;
import lt.velsanix.android.util.FontsUtils;
import lt.velsanix.android.util.Utils;
import lt.velsanix.android.util.debug.Log;
import lt.velsanix.android.util.geo.Geo;

public class LocationSelector extends EActivity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener
{
	private EditText searchInput;
	private ListView suggestionList;
	/**
	 * Set to true just before a row tap rewrites the field, so the debounced handler skips exactly
	 * one search and clears the flag again.
	 */
	private boolean ignoreTextChange;
	/**
	 * Overwritten from the intent in onCreate; a missing or non-positive id finishes the activity
	 * before anything else is set up.
	 */
	private int districtId = 1;
	/**
	 * The current suggestion task. Every place that starts a new one cancels this first, so
	 * results from an older query cannot overwrite newer ones.
	 */
	private UpdateSuggestionsTask suggestionsTask;
	/**
	 * Non-null while a confirmation is pending; editing the text or tapping a row cancels it and
	 * sets it back to null.
	 */
	private AddressConfirmationTask confirmationTask;
	/**
	 * Coordinates attached to the last tapped row. They are cleared on any real user edit, because
	 * the text may no longer match them. When they are usable, the confirmation task skips
	 * geocoding.
	 */
	private Geo.GeoLocation selectedLocation;
	private RelativeLayout loadingLayout;
	/**
	 * True when the screen title equals the MY_POSITION string. It disables location updates,
	 * skips the reverse lookup, zeroes the street-suggestion coordinates and always puts history
	 * entries on top.
	 */
	private boolean fixedLabel = false;
	private EDistrict district;
	/**
	 * When true, confirming an empty field finishes the activity with result code 2001 instead of
	 * showing the short-input toast.
	 */
	private boolean deleteEnabled;
	/**
	 * When true and the intent carries non-zero coordinates, those coordinates are used at once
	 * instead of asking the locator in the background.
	 */
	private boolean fallbackToCurrent;
	
	/**
	 * Zero in either coordinate is treated throughout as "position unknown".
	 */
	private double latitude = 0;
	private double longitude = 0;
	/**
	 * A value of -1 means no accuracy is known yet, so the first fresh fix that passes the other
	 * checks is accepted.
	 */
	private float accuracy = -1;
	private AsyncTask<Void, Void, Void> locationTask = null;

	/**
	 * Needs the content view already set; it also fills loadingLayout, which setLoadingVisible
	 * relies on. A title equal to MY_POSITION sets fixedLabel here, before onStart reads it.
	 */
	private void setupToolbar(String label)
	{
		Toolbar toolbar = (Toolbar)findViewById(R.id.app_bar_top);
		Utils.tintOverflowIcon(toolbar);
		this.setSupportActionBar(toolbar);
		loadingLayout = (RelativeLayout)findViewById(R.id.rl_abt_loading);
		if (Build.VERSION.SDK_INT >= 11)
		{
			// Tints the progress spinner with the app bar colour; any failure is ignored and the
			// spinner keeps its default look.
			try
			{
				ProgressBar progress = (ProgressBar)findViewById(R.id.pb_abt);
				progress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(LocationSelector.this, R.color.default_app_bar_top_progress), PorterDuff.Mode.SRC_IN);
			}
			catch (Exception e)
			{
			}
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			if (label != null)
			{
				if (getString(R.string.MY_POSITION).equalsIgnoreCase(label))
					fixedLabel = true;
				SpannableString s = new SpannableString(label); 
				s.setSpan(new TypefaceSpan(LocationSelector.this, FontsUtils.getInstance(LocationSelector.this).getRegularTypeface()), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
				actionBar.setTitle(s);
			}
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}	
	}
	
	/**
	 * Besides the list, this also looks up searchInput, so onCreate calls it before setupTypeface
	 * and before attaching the text listeners. Both click listeners are this activity.
	 */
	private void setupSuggestionList()
	{
		suggestionList = (ListView)findViewById(R.id.lv_a_ls);
		suggestionList.setAdapter(new SearchListAdapter(LocationSelector.this, R.layout.row_search_list_old, R.id.tv_r_slo_title, R.id.tv_r_slo_description, R.id.iv_r_slo_type));
		suggestionList.setOnItemLongClickListener(this);
		suggestionList.setOnItemClickListener(this);
		searchInput = (EditText)findViewById(R.id.cet_a_ls_search);
		
		suggestionList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Hides the keyboard as soon as the user starts scrolling, so it no longer covers
				// the suggestions.
				if (scrollState != SCROLL_STATE_IDLE)
					((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
	}

	private void setupTypeface()
	{
		searchInput.setTypeface(FontsUtils.getInstance(LocationSelector.this).getLightTypeface());
	}

	private void setLoadingVisible(boolean visible)
	{
		loadingLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Static and therefore shared by every instance. onCreate recreates it each time with the
	 * endpoint chosen for the current district's country.
	 */
	private static JsonNominatimClient nominatimClient;
	
	/**
	 * Asks Foursquare explore for up to 10 recommended venues within radius metres of the point
	 * and returns the venues of the first group only. It returns an empty array when there are no
	 * groups. It returns null when either coordinate is 0, when the response code is not 200, or
	 * when any exception occurs.
	 */
	public static CompactVenue[] searchFoursquareVenues(Integer radius, double latitude, double longitude)
	{
		if (latitude == 0 || longitude == 0)
		{
			Log.debug("Could not fetch FourSquare suggestions: invalid params.");
			return null;
		}
		
		CompactVenue[] venues = null;
		
		try
		{
			// Six decimals with a forced '.' separator keep the "lat,lng" string valid in locales
			// that use a decimal comma; for example 54.6871567 and 25.2796521 become
			// "54.687157,25.279652".
			DecimalFormat f = new DecimalFormat("#.000000");
			DecimalFormatSymbols dfs = f.getDecimalFormatSymbols();
			dfs.setDecimalSeparator('.');
			f.setDecimalFormatSymbols(dfs);
			
			String sb = f.format(latitude) + "," + f.format(longitude);
			FoursquareApi foursquareApi = new FoursquareApi("YOUR_FOURSQUARE_CLIENT_ID", "YOUR_FOURSQUARE_CLIENT_SECRET", null);
			Result<Recommended> result = foursquareApi.venuesExplore(sb, null, null, null, radius, null, null, 10, null);
			
			if (result.getMeta().getCode() == 200)
			{
				List<CompactVenue> venueList = new ArrayList<CompactVenue>();
				RecommendationGroup[] groups = result.getResult().getGroups();
				if (groups.length > 0)
				{
					for (Recommendation r : groups[0].getItems())
						venueList.add(r.getVenue());
				}
				
				venues = new CompactVenue[venueList.size()];
				venues = venueList.toArray(venues);
			}
			else
			{						 
				Log.debug("Error occured while searching for ForSquare venues:");
				Log.debug("  code: " + result.getMeta().getCode());
				Log.debug("  type: " + result.getMeta().getErrorType());
				Log.debug("  detail: " + result.getMeta().getErrorDetail());
			}
		}
		catch (Exception e)
		{			
			Log.error("Exception occurred while trying to get venue suggestions from ForSquare:", e);
		}
		return venues;
	}
	
	/**
	 * Asks Foursquare venue completion for at most 10 venues matching query near the point. It
	 * follows the same null rules as searchFoursquareVenues: a zero coordinate, a response code
	 * other than 200 or an exception gives null.
	 */
	private static MiniVenue[] suggestFoursquareVenues(String query, double latitude, double longitude)
	{
		if (latitude == 0 || longitude == 0)
		{
			Log.debug("Could not fetch FourSquare suggestions: invalid params.");
			return null;
		}
		
		MiniVenue[] venues = null;
		
		try
		{
			DecimalFormat f = new DecimalFormat("#.000000");
			DecimalFormatSymbols dfs = f.getDecimalFormatSymbols();
			dfs.setDecimalSeparator('.');
			f.setDecimalFormatSymbols(dfs);
			
			String sb = f.format(latitude) + "," + f.format(longitude);
			FoursquareApi foursquareApi = new FoursquareApi("YOUR_FOURSQUARE_CLIENT_ID", "YOUR_FOURSQUARE_CLIENT_SECRET", null);
			Result<VenuesAutocompleteResult> result = foursquareApi.venuesSuggestCompletion(sb, null, null, null, query, 10);
			
			if (result.getMeta().getCode() == 200)
			{
				venues = result.getResult().getVenues();
			}
			else
			{						 
				Log.debug("Error occured while searching for ForSquare venues:");
				Log.debug("  code: " + result.getMeta().getCode());
				Log.debug("  type: " + result.getMeta().getErrorType());
				Log.debug("  detail: " + result.getMeta().getErrorDetail());
			}
		}
		catch (Exception e)
		{			
			Log.error("Exception occurred while trying to get venue suggestions from ForSquare:", e);
		}
		return venues;
	}
	

	/**
	 * Accepts a fix only while the user has typed fewer than 4 non-blank characters, so results
	 * are not reshuffled mid-search. The fix must also be more accurate than the current one (or
	 * none is known yet) and at most one hour old. It then refreshes suggestions only when the
	 * position moved more than 50 m. For example, with current accuracy 30 m, a 20 m fix lying 80
	 * m away is taken. While the position is unknown, the distance is measured to 0,0, which far
	 * exceeds 50 m, so the first qualifying fix always triggers a refresh.
	 */
	@Override
	protected void onFreshLocation(Location location)
	{
		if (searchInput.getText().toString().trim().length() < 4 && (location.getAccuracy() < accuracy || accuracy == -1) && (new Date().getTime() - location.getTime()) <= DateUtils.HOUR_IN_MILLIS)
        {
			float[] result = new float[1];
			Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, result);

			if (result[0] > 50f)
			{
				accuracy = location.getAccuracy();
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				if (suggestionsTask != null)
					suggestionsTask.cancel(true);
				suggestionsTask = new UpdateSuggestionsTask("", true);
				suggestionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Order matters here. The district id is checked first, then views and listeners are set up,
	 * then the Nominatim client is built, and only then does the first suggestion search start.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		districtId = this.getIntent().getIntExtra("ACTIVITY_REQUEST_LOCATION_SELECTOR_DISTRICT_ID", -1);
		if (districtId < 1)
		{
			this.finish();
			return;
		}
		// May return null. Later code checks for null before the Nominatim endpoint choice, the
		// distance to centre and confirmation, but not in every suggestion stage.
		district = EDatabase.getDistrict(districtId);
		
		setContentView(R.layout.activity_location_select);
		
		String title = this.getIntent().getStringExtra("ACTIVITY_LABEL");
		deleteEnabled = this.getIntent().getBooleanExtra("ACTIVITY_REQUEST_LOCATION_ENABLE_DELETE", false);
		fallbackToCurrent = this.getIntent().getBooleanExtra("ACTIVITY_REQUEST_LOCATION_FALLBACK_TO_CURRENT_COORDINATES", false);
		setupSuggestionList();
		setupToolbar(title);
		setupTypeface();

		String query = this.getIntent().getStringExtra("ACTIVITY_REQUEST_LOCATION_SELECTOR_VALUE");
		
		// A value without any digit is trimmed and gets one trailing space, e.g. "Pilies g."
		// becomes "Pilies g. ". Values that contain a digit are kept as given. Row taps apply the
		// same rule.
		if (query != null)
		{
			if (!query.matches(".*\\d.*"))
				query = query.trim() + " ";
			searchInput.setText(query);
			searchInput.setSelection(searchInput.length());
			// The watcher is added below, after this setText, so the opening value starts no
			// search and the user's first edit does.
		}
		
		searchInput.addTextChangedListener(new TextWatcher()
		{
			// Debounce target: only message 0 is used. It carries the field text captured when the
			// message was scheduled.
			private final Handler handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					if (msg.what == 0)
                    {
						String navigationString = (String) msg.obj;
						Log.debug("afterTextChanged mHandler");
						// A search is skipped once after a programmatic setText from a row tap.
						// That flag is then cleared, so the next real edit searches normally.
						if (!ignoreTextChange)
						{
                            selectedLocation = null;
							
							// Any real edit aborts both the running search and a pending
							// confirmation, since the confirmation would otherwise return outdated
							// text.
							if (suggestionsTask != null)
								suggestionsTask.cancel(true);
							if (confirmationTask != null)
								confirmationTask.cancel(true);
							confirmationTask = null;
							
							suggestionsTask = new UpdateSuggestionsTask(navigationString, false);
							suggestionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
						else
							ignoreTextChange = false;
                    }
				}	
			};

			@Override
			@SuppressLint("NewApi")
			public void afterTextChanged(Editable editable)
			{
				Log.debug("afterTextChanged");
				
				String navigationString = searchInput.getText().toString();
				
				// Removing the pending message before scheduling a new one means only the last
				// edit within 500 ms starts a search. Typing "abc" quickly therefore yields a
				// single search for "abc".
				handler.removeMessages(0);
				Message msg = Message.obtain(handler, 0, navigationString);
				handler.sendMessageDelayed(msg, 500);
			
				if (Build.VERSION.SDK_INT >= 7)
		        {
			        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			        // Rebuilds the options menu so onPrepareOptionsMenu re-evaluates whether the
			        // done item is shown for the new text length.
			        invalidateOptionsMenu();
			        if (inputManager != null)
			        	inputManager.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
		        }
			}

			@Override
			public void beforeTextChanged(CharSequence cs, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {}
		});
		
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{	
				// Fewer than 5 trimmed characters cannot be confirmed. Empty text with
				// deleteEnabled finishes with code 2001; anything else shows a toast. Every action
				// id is consumed by returning true.
				if (searchInput.getText().toString().trim().length() < 5)
				{
					if (deleteEnabled && searchInput.getText().toString().trim().length() < 1)
					{
						setResult(2001, new Intent());
						LocationSelector.this.finish();
						return true;						
					}
					
					Toast.makeText(LocationSelector.this, R.string.error_short_destination, Toast.LENGTH_SHORT).show();
					return true;
				}
				// Restarts confirmation, so repeated Enter presses leave only the newest task
				// running.
				if (confirmationTask != null)
					confirmationTask.cancel(true);
				confirmationTask = new AddressConfirmationTask();
				confirmationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return true;
			}
		});		
		
		latitude = this.getIntent().getDoubleExtra("ACTIVITY_REQUEST_LOCATION_SELECTOR_LATITUDE", 0);
		longitude = this.getIntent().getDoubleExtra("ACTIVITY_REQUEST_LOCATION_SELECTOR_LONGITUDE", 0);
		accuracy = this.getIntent().getFloatExtra("ACTIVITY_REQUEST_LOCATION_SELECTOR_ACCURACY", -1);
		// Defaults to true when the extra is absent; it becomes useCurrentLocation for searches
		// that start without a known position.
		Boolean forcesearch = this.getIntent().getBooleanExtra("ACTIVITY_RESULT_LOCATION_SELECTOR_FORCESEARCH", true);
		// Picks a default endpoint by the district's country code, with a null district or country
		// keeping the first one. The choice is then passed to Const.getServerUrl, and its return
		// value is what the client uses.
		String nominatimApiUri = "https://geo.example/nominatim/";
		if (district != null && district.getCountry() != null && !district.getCountry().getCountryCode().equalsIgnoreCase("lt"))
			nominatimApiUri = "https://open.mapquestapi.com/nominatim/v1/";
		nominatimApiUri = Const.getServerUrl("nominatim/", nominatimApiUri);
		nominatimClient = new JsonNominatimClient(nominatimApiUri, "info@example.com");

		Log.debug(latitude + " " + longitude + " " + forcesearch);
		
		// With usable intent coordinates and fallbackToCurrent set, the first search starts
		// immediately. Otherwise the locator's last position is read on a background thread first.
		if (latitude != 0 && longitude != 0 && fallbackToCurrent)
		{
			if (suggestionsTask != null)
				suggestionsTask.cancel(true);
			suggestionsTask = new UpdateSuggestionsTask("", forcesearch);
			suggestionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{			
			if (locationTask != null)
				locationTask.cancel(true);
			// Reads the locator's last location and copies it into the shared fields only if it is
			// at most one day old; errors are just logged. The search then starts on the UI thread
			// once this finishes.
			locationTask = new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... params)
				{		
					try
					{
						Location lastLocation = getVelsaNix().getLocator().getLocation();
						if (lastLocation != null && ((new Date().getTime() - lastLocation.getTime()) <= (DateUtils.DAY_IN_MILLIS)))
						{
							latitude = lastLocation.getLatitude();
							longitude = lastLocation.getLongitude();
							accuracy = lastLocation.getAccuracy();
						}
					}
					catch (Exception e)
					{
						Log.error("Failed to get coordinates: ", e);
					}	
					
					return null;
				}
				
				@Override
				protected void onPostExecute(Void aVoid)
				{
			        if (suggestionsTask != null)
			        	suggestionsTask.cancel(true);
					// A known position or a fixed label forces useCurrentLocation; otherwise the
					// intent's forcesearch flag decides.
					if ((latitude != 0 && longitude != 0) || fixedLabel)
						suggestionsTask = new UpdateSuggestionsTask("", true);
					else
						suggestionsTask = new UpdateSuggestionsTask("", forcesearch);
					suggestionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				
			};
			locationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} 	
	}
	
	/**
	 * Styles the done item with the regular typeface and app bar text colour. A missing item or
	 * colour only prints a trace in debug builds.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.location_select, menu);
		
        try
        {
        	String menuLabel = getString(R.string.MENU_DONE);
			SpannableString s = new SpannableString(menuLabel); 
			s.setSpan(new TypefaceSpan(LocationSelector.this, FontsUtils.getInstance(LocationSelector.this).getRegularTypeface()), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
			s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(LocationSelector.this, R.color.default_app_bar_top_text)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
			menu.findItem(R.id.menu_location_select_done).setTitle(s);	
        }
        catch (Exception e)
        {
        	if (BuildConfig.debug) e.printStackTrace();
        }
		
		return true;
	}

	/**
	 * Cancels both tasks so their later stages see the cancel flag and stop posting to this
	 * activity's views.
	 */
	@Override
	protected void onDestroy() {
		if (suggestionsTask != null)
			suggestionsTask.cancel(true);
		if (confirmationTask != null)
			confirmationTask.cancel(true);
		confirmationTask = null;
		super.onDestroy();
	}
	
	/**
	 * Reacts only to the suggestion list. It cancels any pending confirmation, then copies the
	 * row's title and coordinates into the field without starting a new search.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (parent.getId() == R.id.lv_a_ls)
		{
			if (confirmationTask != null)
				confirmationTask.cancel(true);
			confirmationTask = null;
			
			// Must be set before setText below. Otherwise the debounced handler would clear
			// selectedLocation and start a search for the tapped title.
			ignoreTextChange = true;
			Object holder = view.getTag();
            // Rows whose holder carries a GeoLocation tag provide coordinates. Any other tag
            // clears the selection, so confirmation has to geocode the text.
            if (holder instanceof TextViewHolder)
            {
            	Object tag = ((TextViewHolder)holder).tag;
            	if (tag instanceof Geo.GeoLocation)
				{
					selectedLocation = (Geo.GeoLocation)tag;
					if (BuildConfig.debug)
						new StringBuilder().append("onClick() location[").append(selectedLocation).append("]");
				}
            	else
            		selectedLocation = null;
            }
            
			// The visible title becomes the field text, with the same digit rule as the opening
			// value.
			String value = ((TextView)view.findViewById(R.id.tv_r_slo_title)).getText().toString();
			if (!value.matches(".*\\d.*"))
				value = value.trim() + " ";
            searchInput.setText(value);
			searchInput.setSelection(searchInput.getText().length());
			searchInput.requestFocus();
			
			((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
		}	
	}

	/**
	 * Does the same as a tap and then sends an Enter key event, so the row is confirmed through
	 * the same path as the done menu item. It returns false for other lists so they can handle the
	 * long click.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (parent.getId() == R.id.lv_a_ls)
		{
			if (confirmationTask != null)
				confirmationTask.cancel(true);
			confirmationTask = null;
			
			ignoreTextChange = true;
			Object holder = view.getTag();
            if (holder instanceof TextViewHolder)
            {
            	Object tag = ((TextViewHolder)holder).tag;
            	if (tag instanceof Geo.GeoLocation)
				{
					selectedLocation = (Geo.GeoLocation)tag;
					if (BuildConfig.debug)
						new StringBuilder().append("onClick() location[").append(selectedLocation).append("]");
				}
            	else
            		selectedLocation = null;
            }

            String value = ((TextView)view.findViewById(R.id.tv_r_slo_title)).getText().toString();
            if (!value.matches(".*\\d.*"))
            	value = value.trim() + " ";
            searchInput.setText(value);
			searchInput.setSelection(searchInput.getText().length());
			searchInput.requestFocus();
			
			((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
			searchInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			return true;
		}
		return false;
	}
	
	/**
	 * Home finishes without setting a result. Done sends an Enter key event so it is handled
	 * exactly like the keyboard action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id)
		{
			case android.R.id.home:
				finish();
				return true;
				
			case R.id.menu_location_select_done:
				searchInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Shows done under the same conditions in which onEditorAction does more than show a toast: at
	 * least 5 trimmed characters, or empty text when deleting is enabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		Log.debug("OrderView: onPrepareOptionsMenu");
		try {
			if (searchInput.getText().toString().trim().length() >= 5 || (deleteEnabled && searchInput.getText().toString().trim().length() < 1))
				menu.findItem(R.id.menu_location_select_done).setVisible(true);
			else
				menu.findItem(R.id.menu_location_select_done).setVisible(false);
		} catch (Exception e) {
			Log.error("Menu("+menu.size()+"): MenuItem not found:" , e);
		}
		
		return true;
	}	

	/**
	 * Location updates are registered only without a fixed label, so a fixed-label list is not
	 * refreshed by new fixes.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		if (!fixedLabel)
			registerLocationReceiver();
	}

	/**
	 * Posted to the list so it runs after the window has laid out. Focus always moves to the
	 * field, but the keyboard is shown only when the display is at least 800 pixels tall.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			suggestionList.post(new Runnable()
            {
                @Override
                @SuppressLint("NewApi")
                public void run()
                {
                	Display display = getWindowManager().getDefaultDisplay();
            		Point point = new Point();
            		if (Build.VERSION.SDK_INT >= 13)
            		{
            			display.getSize(point);
            		}
            		else
            		{
            			point.x = display.getWidth();
            			point.y = display.getHeight();
            		}
            		searchInput.requestFocus();
            		
            		if (point.y >= 800)
            			((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                }
            });
		}
	}

	/**
	 * Builds the whole suggestion list off the UI thread in stages: history, a Nominatim reverse
	 * or forward lookup, the Geocoder, then street suggestions and venues. After each stage that
	 * adds results, it pushes history plus new entries to the adapter. The cancelled flag mirrors
	 * isCancelled and is checked between stages, so a stale search stops before touching the list
	 * again. Entry type numbers used are 1 for history, 3 for Geocoder, 4 for Nominatim and street
	 * suggestions, and 5 for venues.
	 */
	private final class UpdateSuggestionsTask extends AsyncTask<Void, Void, FastList<SearchListAdapterEntry>>
	{
		private final String query;
		private final boolean useCurrentLocation;
		private boolean cancelled = false;
		
		public UpdateSuggestionsTask(String query, boolean useCurrentLocation)
		{
			// The query is trimmed once here, so every length check below counts non-blank
			// characters; for example "  ab " counts as 2.
			this.query = query.trim();
			this.useCurrentLocation = useCurrentLocation;
		}

		@Override
		protected FastList<SearchListAdapterEntry> doInBackground(Void... params)
		{
			final FastList<SearchListAdapterEntry> entryList = new FastList<SearchListAdapterEntry>();

			// Orders history by distance from the current position, but only when one of the two
			// entries is within 2000 m. Entries without coordinates count as Integer.MAX_VALUE
			// metres away, and an unknown position makes everything equal. For example, 500 m vs
			// 1500 m gives -1000, so the nearer comes first, while 3000 m vs 5000 m gives 0 and
			// keeps their stored order. Collections.sort only calls compare, so hashCodeOf and
			// areEqual play no part here.
			FastComparator<Geo.GeoLocation> compareEntryLocations = new FastComparator<Geo.GeoLocation>()
			{
				@Override
				public int hashCodeOf(Geo.GeoLocation object)
				{
					return 0;
				}

				@Override
				public int compare(Geo.GeoLocation lhs, Geo.GeoLocation rhs)
				{
					if (longitude == 0 || latitude == 0)
						return 0;
					
					float[] resultLhs = new float[] { Integer.MAX_VALUE };
					float[] resultRhs = new float[] { Integer.MAX_VALUE };
					
					if (lhs.latitude != 0 && lhs.longitude != 0)
						Location.distanceBetween(lhs.latitude, lhs.longitude, latitude, longitude, resultLhs);
					if (rhs.latitude != 0 && rhs.longitude != 0)
						Location.distanceBetween(rhs.latitude, rhs.longitude, latitude, longitude, resultRhs);
					
					float distanceDiff = resultLhs[0] - resultRhs[0];
					
					if (resultLhs[0] < 2000 || resultRhs[0] < 2000)
						return (int)distanceDiff;

					return 0;
				}

				@Override
				public boolean areEqual(Geo.GeoLocation a, Geo.GeoLocation b)
				{
					return false;
				}
			};
			
			// History rows for this district that match the query; their order is only what the
			// comparator above imposes.
			List<Geo.GeoLocation> locations = getVelsaNix().getDatabase().searchHistory(districtId, query);
            Collections.sort(locations, compareEntryLocations);
			String iconDescription = getString(R.string.ICON_DESCRIPTION_YOUR_ADDRESS_FOR_DESTINATION);
			
			int idx = 0;
			for (Geo.GeoLocation location : locations)
			{
				// With a fixed label, the history entry equal to the intent's "from" value is
				// dropped. Inserting the others at idx++ keeps them in sorted order, the same as
				// appending.
				if (fixedLabel)
				{
					String from = getIntent().getStringExtra("ACTIVITY_REQUEST_LOCATION_FROM_VALUE");
					if (from == null || from.equalsIgnoreCase(location.name))
					{
						if (from == null)
							entryList.add(new SearchListAdapterEntry(null, location.name, iconDescription, null, 1, location));
					}
					else
						entryList.add(idx++, new SearchListAdapterEntry(null, location.name, iconDescription, null, 1, location));
				}
				else
					entryList.add(new SearchListAdapterEntry(null, location.name, iconDescription, null, 1, location));
			}
			
			// Stops before the first list update if a newer search or the destroy path has
			// cancelled this one.
			if (cancelled || isCancelled())
				return null;
			
			// First partial update: history only, so saved addresses appear before any network
			// answer.
			if (entryList.size() > 0)
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						((SearchListAdapter)suggestionList.getAdapter()).setEntries(entryList);
						((SearchListAdapter)suggestionList.getAdapter()).notifyDataSetChanged();
						suggestionList.setSelectionAfterHeaderView();
					}
				});
			}
			
			try
			{
				Thread.sleep(1);
			}
			catch (Exception e)
			{
			}
			
			FastList<SearchListAdapterEntry> reverseLookupList = new FastList<SearchListAdapterEntry>();
			// Stays 0 when the position or district is unknown, which makes every later "within 50
			// km" check pass.
			float distanceToCenter = 0;
			if (latitude != 0 && longitude != 0 && district != null)
			{
				float[] result = new float[1];
				Location.distanceBetween(latitude, longitude, district.getLatitude(), district.getLongitude(), result);
				
				distanceToCenter = result[0];
			}
			
			if (cancelled || isCancelled())
				return null;
			
			// Short queries near a known position get a reverse lookup of the current spot at zoom
			// 18, skipped for a fixed label. Longer queries get a forward search instead.
			if (query.length() <= 3 && latitude != 0 && longitude != 0 && !fixedLabel)
			{
				NominatimReverseRequest reverseRequest = new NominatimReverseRequest();
				reverseRequest.setZoom(18);
				reverseRequest.setAddressDetails(true);
				reverseRequest.setQuery(longitude, latitude);
				try 
				{
					String mapZoomDescription = getString(R.string.ICON_DESCRIPTION_MAP_ZOOM);
					Address address = nominatimClient.getAddress(reverseRequest);
					// Only node or way results with non-zero coordinates are turned into an entry.
					if (address != null && (address.getOsmType().equalsIgnoreCase("node") || address.getOsmType().equalsIgnoreCase("way")) && address.getLatitude() != 0 && address.getLongitude() != 0)
					{
						Locale locale = Locale.getDefault();
						android.location.Address addr = new android.location.Address(locale);
						addr.setLatitude(address.getLatitude());
						addr.setLongitude(address.getLongitude());
						
						String displayName = null;
						String addressName = null;
						String additionalString = null;
						String cityString = null;
						
						// Builds the label from address parts. The first element's value is kept
						// as a display name, road and house_number form the main part, suburb is
						// appended, and city sets the locality. For example, name "Cafe X", road
						// "Pilies g.", house_number "5" and suburb "Senamiestis" give "Cafe X
						// (Pilies g. 5, Senamiestis)". If the first element is the house number
						// itself, the label is just "Pilies g. 5, Senamiestis".
						if (address.getAddressElements() != null)
						{
							for (AddressElement addressElement : address.getAddressElements())
							{
								if (displayName == null)
									displayName = addressElement.getValue();
								
								if (addressElement.getKey().equalsIgnoreCase("house_number"))
									addressName = addressElement.getValue();
								else if (addressElement.getKey().equalsIgnoreCase("road"))
									cityString = addressElement.getValue();
								
								if (addressElement.getKey().equalsIgnoreCase("suburb"))
									additionalString = addressElement.getValue();
								
								if (addressElement.getKey().equalsIgnoreCase("city"))
									addr.setLocality(addressElement.getValue());
							}
						}
						else
							displayName = address.getDisplayName();
						
						if (addressName != null && cityString != null)
						{
							String string = cityString + " " + addressName;
							if (additionalString != null)
								string = string.trim() + ", " + additionalString;
							if (displayName != null && !displayName.equals(addressName))
								string = displayName + " (" + string.trim() + ")";
							addr.setAddressLine(0, string);
						}
						else if (address.getDisplayName().split(district.getName()).length > 1 && address.getDisplayName().split(district.getName())[0].length() > 3)
							addr.setAddressLine(0, address.getDisplayName().split(district.getName())[0].substring(0, address.getDisplayName().split(district.getName())[0].length() - 2));
						else
							addr.setAddressLine(0, address.getDisplayName());
						
						// Skips a label already present among history or earlier results,
						// comparing case-insensitively.
						boolean doItAnyway = true;
						for (SearchListAdapterEntry e : entryList)
							if (e.title.equalsIgnoreCase(addr.getAddressLine(0)))
							{
								doItAnyway = false;
								break;
							}
						
						if (doItAnyway)
						{
							for (SearchListAdapterEntry e : reverseLookupList)
								if (e.title.equalsIgnoreCase(addr.getAddressLine(0)))
								{
									doItAnyway = false;
									break;
								}
						}
						
						if (doItAnyway)
							reverseLookupList.add(new SearchListAdapterEntry(null, addr.getAddressLine(0), mapZoomDescription, null, 4, new Geo.GeoLocation(addr.getLatitude(), addr.getLongitude(), null)));
					}
				}
				catch (Exception e)
				{
					if (BuildConfig.debug)
						e.printStackTrace();
				}
			}
			else if (query.length() > 3)
			{
				try
				{
					String mapZoomDescription = getString(R.string.ICON_DESCRIPTION_MAP_ZOOM);
					NominatimSearchRequest searchRequest = new NominatimSearchRequest();
					searchRequest.addCountryCode(district.getCountry().getCountryCode());
					searchRequest.setAddress(true);
					ExtendedSearchQuery searchQuery = new ExtendedSearchQuery();
					searchQuery.setCity(district.getName());
					searchQuery.setCountry(district.getCountry().getName());
					searchQuery.setStreet(query);
					searchRequest.setLimit(5);
					searchRequest.setQuery(searchQuery);
					List<Address> addresses = nominatimClient.search(searchRequest);
					for (Address address : addresses)
					{
						if (address.getLatitude() != 0 && address.getLongitude() != 0)
						{
							Locale locale = Locale.getDefault();
							android.location.Address addr = new android.location.Address(locale);
							addr.setLatitude(address.getLatitude());
							addr.setLongitude(address.getLongitude());
							
							String displayName = null;
							String addressName = null;
							String additionalString = null;
							String cityString = null;
							
							if (address.getAddressElements() != null)
							{
								for (AddressElement addressElement : address.getAddressElements())
								{
									if (displayName == null)
										displayName = addressElement.getValue();
									
									if (addressElement.getKey().equalsIgnoreCase("house_number"))
										addressName = addressElement.getValue();
									else if (addressElement.getKey().equalsIgnoreCase("road"))
										cityString = addressElement.getValue();
									
									if (addressElement.getKey().equalsIgnoreCase("suburb"))
										additionalString = addressElement.getValue();
									
									if (addressElement.getKey().equalsIgnoreCase("city"))
										addr.setLocality(addressElement.getValue());
								}
							}
							else
								displayName = address.getDisplayName();
							
							if (addressName != null && cityString != null)
							{
								String string = cityString + " " + addressName;
								if (additionalString != null)
									string = string.trim() + ", " + additionalString;
								
								if (displayName != null && !displayName.equals(addressName))
									string = displayName + " (" + string.trim() + ")";
								addr.setAddressLine(0, string);
							}
							else if (address.getDisplayName().split(district.getName()).length > 1 && address.getDisplayName().split(district.getName())[0].length() > 3)
								addr.setAddressLine(0, address.getDisplayName().split(district.getName())[0].substring(0, address.getDisplayName().split(district.getName())[0].length() - 2));
							else
								addr.setAddressLine(0, address.getDisplayName());
							
							boolean doItAnyway = true;
							for (SearchListAdapterEntry e : entryList)
								if (e.title.equalsIgnoreCase(addr.getAddressLine(0)))
								{
									doItAnyway = false;
									break;
								}
							
							if (doItAnyway)
							{
								for (SearchListAdapterEntry e : reverseLookupList)
									if (e.title.equalsIgnoreCase(addr.getAddressLine(0)))
									{
										doItAnyway = false;
										break;
									}
							}
							
							if (doItAnyway)
								reverseLookupList.add(new SearchListAdapterEntry(null, addr.getAddressLine(0), mapZoomDescription, null, 4, new Geo.GeoLocation(addr.getLatitude(), addr.getLongitude(), null)));
						}
					}
					
				}
				catch (Exception e)
				{
					if (BuildConfig.debug)
						e.printStackTrace();
				}	
			}
			
			if (cancelled || isCancelled())
				return null;
	
			// Second partial update: history followed by the lookup results gathered so far.
			if (reverseLookupList.size() > 0)
			{
				final FastList<SearchListAdapterEntry> updateList = new FastList<SearchListAdapterEntry>();
				updateList.addAll(entryList);
				updateList.addAll(reverseLookupList);
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						((SearchListAdapter)suggestionList.getAdapter()).setEntries(updateList);
						((SearchListAdapter)suggestionList.getAdapter()).notifyDataSetChanged();
						suggestionList.setSelectionAfterHeaderView();
					}
				});
			}
			
			// The Geocoder runs only for queries longer than 3 characters, searching "query,
			// district name" for up to 5 addresses.
			if (query.length() > 3)
			{
				try
				{
					List<android.location.Address> locationsStreets = null;
					if (!fixedLabel && query.length() == 0 && distanceToCenter <= 50000 && longitude != 0 && latitude != 0)
					{
						Geocoder geocoder = new Geocoder(LocationSelector.this, Locale.getDefault());
						locationsStreets = geocoder.getFromLocation(latitude, longitude, 5);
					}
					else if (query.length() > 2)
					{
						Geocoder geocoder = new Geocoder(LocationSelector.this, Locale.getDefault());
						locationsStreets = geocoder.getFromLocationName(query + ", " + district.getName(), 5);
					}
					if (locationsStreets != null)
					{
						String locationDescription = getString(R.string.ICON_DESCRIPTION_LOCATION);
						for (android.location.Address address : locationsStreets)
						{
							float[] result = new float[1];
							Location.distanceBetween(address.getLatitude(), address.getLongitude(), district.getLatitude(), district.getLongitude(), result);
							
							String fullAddress = null;
							if (address.getMaxAddressLineIndex() >= 0)
								fullAddress = address.getAddressLine(0);
							
							String lowerCaseAddress = "";
							if (fullAddress != null)
								lowerCaseAddress = fullAddress.toLowerCase();
						
							// Keeps only results with a first address line that lie within 50 km
							// of the district centre.
							if (fullAddress != null && lowerCaseAddress != null && result[0] < 50000)
							{	
								// && binds tighter than ||. A result is kept either when the query
								// is longer than 5 characters and appears in the line, or when it
								// has a thoroughfare and its line contains a digit and a word
								// character.
								if (query.length() > 5 && lowerCaseAddress.contains(query.toLowerCase()) || (address.getThoroughfare() != null && fullAddress.matches(".*\\d.*") && address.getAddressLine(0).matches(".*\\w.*")))
								{
									String city = "";
									// Appends the locality only when it differs from the district
									// name, e.g. "Pilies g. 5, Trakai" for a nearby town.
									if (address.getLocality() != null && (district.getName() != null && !address.getLocality().equalsIgnoreCase(district.getName())))
										city = ", " + address.getLocality();
									String doItNow = address.getAddressLine(0) + city;
									// Shortens Lithuanian street-type words, e.g. "Gedimino
									// prospektas 9" becomes "Gedimino pr. 9". Deduplication then
									// compares the shortened form.
									doItNow = doItNow.replace(" prospektas", " pr.");
									doItNow = doItNow.replace(" aikštė", " a.");
									doItNow = doItNow.replace(" gatvė", " g.");
									doItNow = doItNow.replace(" alėja", " al.");
									doItNow = doItNow.replace(" plentas", " pl.");
									
									boolean doItAnyway = true;
									for (SearchListAdapterEntry e : entryList)
										if (e.title.equalsIgnoreCase(doItNow))
										{
											doItAnyway = false;
											break;
										}
									
									if (doItAnyway)
									{								
										for (SearchListAdapterEntry e : reverseLookupList)
											if (e.title.equalsIgnoreCase(doItNow))
											{
												doItAnyway = false;
												break;
											}
									}
									
									if (doItAnyway)
										reverseLookupList.add(new SearchListAdapterEntry(null, doItNow, locationDescription, null, 3, new Geo.GeoLocation(address.getLatitude(), address.getLongitude(), null)));
								}
							}
						}
					}
				}
				catch (Exception e)
				{			
					if (BuildConfig.debug)
						e.printStackTrace();
				}	
			}
			
			if (cancelled || isCancelled())
				return null;
	
			if (reverseLookupList.size() > 0)
			{
				final FastList<SearchListAdapterEntry> updateList = new FastList<SearchListAdapterEntry>();
				updateList.addAll(entryList);
				updateList.addAll(reverseLookupList);
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						((SearchListAdapter)suggestionList.getAdapter()).setEntries(updateList);
						((SearchListAdapter)suggestionList.getAdapter()).notifyDataSetChanged();
						suggestionList.setSelectionAfterHeaderView();
					}
				});
			}
			
			// The final stage runs when the current position was requested or the query has more
			// than 2 characters. History entries are merged into the returned list only inside
			// this block.
			if (useCurrentLocation || query.length() > 2)
			{
				String streetDescription = getString(R.string.ICON_DESCRIPTION_MAP_ZOOM);
				// Street suggestions get zero coordinates for a fixed label or when the user is
				// over 50 km from the district centre, so they are not biased to a distant
				// position.
				String[] addresses = ApiWrapper.getStreetSuggestions(districtId, query, fixedLabel ? 0 : (distanceToCenter > 50000 ? 0 : latitude), fixedLabel ? 0 : (distanceToCenter > 50000 ? 0 : longitude));
				for (String address : addresses)
				{
					boolean add = true;
					
					for (SearchListAdapterEntry e : entryList)
					{
						if (e.title.equalsIgnoreCase(address))
						{
							add = false;
							break;
						}
					}
					
					if (add)
					{
						for (SearchListAdapterEntry e : reverseLookupList)
						{
							if (e.title.equalsIgnoreCase(address))
							{
								add = false;
								break;
							}
						}
					}
					
					if (add)
					{
						reverseLookupList.add(new SearchListAdapterEntry(null, address, streetDescription, null, 4));
					}
				}
				if (cancelled || isCancelled())
					return null;
				
				// Venue completion is anchored at the current position when it is known and within
				// 50 km of the centre, and at the district centre otherwise.
				if (query.length() > 2)
				{
					String venueIconDescription = getString(R.string.ICON_DESCRIPTION_NEARBY_VENUES);
					MiniVenue[] venuesSuggestions = null;
					try
					{
						venuesSuggestions = suggestFoursquareVenues(query, (latitude != 0 && distanceToCenter <= 50000) ? latitude : district.getLatitude(), (longitude != 0 && distanceToCenter <= 50000) ? longitude : district.getLongitude());
					}
					catch (Exception e) {}
					
					if (venuesSuggestions != null)
					{
						// At most the first two lookup results are interleaved with venues; every
						// later venue is appended at the end.
						int addressCount = reverseLookupList.size() > 2 ? 2 : reverseLookupList.size();
						boolean addressesFirst = true;
						
						// Venues go first when the top suggestion is a geocoded place without a house number
						if (addressCount > 0)
							if (reverseLookupList.get(0).subtitle.equals(getString(R.string.ICON_DESCRIPTION_LOCATION)) && !reverseLookupList.get(0).title.matches(".*\\d.*"))
								addressesFirst = false;
						
						int i = 0;	
						for (MiniVenue venue : venuesSuggestions)
						{
							try {
								String address = venue.getLocation().getAddress();
								String title = venue.getName() + (address != null && address.length() > 0 ? " (" + address + ")" : "");
								if (addressCount > 0 && i < 2)
								{
									// With addressesFirst and two addresses A0,A1, venue 0 goes to
									// index 1 and venue 1 to index 3, giving A0,V0,A1,V1. Without
									// addressesFirst they go to indexes 0 and 1, giving
									// V0,V1,A0,A1. With a single address and addressesFirst, they
									// go to 1 and 2, giving A0,V0,V1.
									int index = i == 0 && addressCount > 1 ? (addressesFirst ? addressCount - 1 : 0) : (addressesFirst ? addressCount + i : i);
									reverseLookupList.add(index, new SearchListAdapterEntry(null, title, venueIconDescription, null, 5, new Geo.GeoLocation(venue.getLocation().getLat(), venue.getLocation().getLng(), address)));
								}
								else
									reverseLookupList.add(new SearchListAdapterEntry(null, title, venueIconDescription, null, 5, new Geo.GeoLocation(venue.getLocation().getLat(), venue.getLocation().getLng(), address)));
								
								i++;
							}
							catch (Exception e){}
						}
					}
				}
				else if (fixedLabel || (distanceToCenter <= 50000))
				{
					String venueIconDescription = getString(R.string.ICON_DESCRIPTION_NEARBY_VENUES);
					CompactVenue[] venuesList = null;
					try
					{
						// The radius is none for a fixed label, 300 m when accuracy is worse than
						// 100 m, and 200 m otherwise (including the unknown -1).
						venuesList = searchFoursquareVenues(fixedLabel ? null : (accuracy > 100 ? 300 : 200), (latitude != 0 && distanceToCenter <= 50000) ? latitude : district.getLatitude(), (longitude != 0 && distanceToCenter <= 50000) ? longitude : district.getLongitude());
					}
					catch (Exception e) {}
					if (venuesList != null)
					{
						int addressCount = reverseLookupList.size() > 2 ? 2 : reverseLookupList.size();
						
						int i = 0;	
						for (CompactVenue venue : venuesList)
						{
							String address = venue.getLocation().getAddress();
							String title = venue.getName() + (address != null && address.length() > 0 ? " (" + address + ")" : "");
							if (addressCount > 0 && i < 2)
							{
								// Same interleaving as above without the venues-first case: with
								// two addresses, the first two venues land at indexes 1 and 3.
								int index = i == 0 && addressCount > 1 ? addressCount - 1 : addressCount + i;
								reverseLookupList.add(index, new SearchListAdapterEntry(null, title, venueIconDescription, null, 5, new Geo.GeoLocation(venue.getLocation().getLat(), venue.getLocation().getLng(), address)));
							}
							else
								reverseLookupList.add(new SearchListAdapterEntry(null, title, venueIconDescription, null, 5, new Geo.GeoLocation(venue.getLocation().getLat(), venue.getLocation().getLng(), address)));
							
							i++;
						}	
					}
				}
				
				if (entryList.size() > 0)
				{
					// A fixed label or a real query puts all history on top, in sorted order.
					if (fixedLabel || query.length() > 2)
					{
						reverseLookupList.addAll(0, entryList);
					}
					else
					{
						// History entries near the current position go to the top
						Boolean found = true;
						// Leading history entries within max(accuracy, 300) m of the position move
						// to the top in order. From the first farther entry on, the rest are
						// appended at the end; for example, accuracy 50 gives a 300 m limit.
						int idx1 = 0;
						for (SearchListAdapterEntry entry : entryList)
						{
							float[] result = new float[1];
							if (found && entry.payload instanceof Geo.GeoLocation)
							{
								Geo.GeoLocation geo = (Geo.GeoLocation)entry.payload;
								Location.distanceBetween(geo.latitude, geo.longitude, latitude, longitude, result);
								
								if (result[0] < (accuracy > 300 ? accuracy : 300))
								{
									reverseLookupList.add(idx1++, entry);
									continue;
								}
								else
									found = false;	
							}
							reverseLookupList.add(entry);
						}
					}
				}
			}

			return reverseLookupList;
		}

		/**
		 * Runs only when doInBackground finished uncancelled. It shows the final list and hides
		 * the spinner unless a confirmation is still running, since both tasks share it.
		 */
		@Override
		@SuppressLint("NewApi")
		protected void onPostExecute(FastList<SearchListAdapterEntry> list)
		{
			super.onPostExecute(list);
			
			if (!cancelled && !isCancelled())
			{
				if (list.size() > 0)
				{
					((SearchListAdapter)suggestionList.getAdapter()).setEntries(list);
					((SearchListAdapter)suggestionList.getAdapter()).notifyDataSetChanged();
					suggestionList.setSelectionAfterHeaderView();
					
					// On newer platforms, the spinner is hidden only after the list's next layout,
					// so the new rows are drawn first. The listener removes itself after one call.
					if (Build.VERSION.SDK_INT > 11)
					{
						suggestionList.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
						{
							@Override
							public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
							{
								if (confirmationTask == null || confirmationTask.getStatus() != AsyncTask.Status.RUNNING)
									setLoadingVisible(false);
								
								suggestionList.removeOnLayoutChangeListener(this);	
							}
						});
					}
					else if (confirmationTask == null || confirmationTask.getStatus() != AsyncTask.Status.RUNNING)
					{
						setLoadingVisible(false);
					}
				}
				else if (confirmationTask == null || confirmationTask.getStatus() != AsyncTask.Status.RUNNING)
				{
					setLoadingVisible(false);
				}			
			}
		}

		/**
		 * Records cancellation so the checks between background stages see it even before
		 * isCancelled would.
		 */
		@Override
		protected void onCancelled()
		{
			cancelled = true;
			super.onCancelled();
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			Log.debug("Executing SuggestionUpdaterTask..");
			setLoadingVisible(true);
		}
	}
	
	/**
	 * onPreExecute captures the trimmed field text on the UI thread and shows the spinner.
	 * doInBackground geocodes that text if no usable coordinates were tapped, then stores it in
	 * history. onPostExecute returns the address and any coordinates as RESULT_OK and finishes.
	 */
	private class AddressConfirmationTask extends AsyncTask<Void, Void, Void>
	{
		private String address = "";

		@Override
		protected Void doInBackground(Void... params)
		{		
			// Geocodes only when there are no usable tapped coordinates, the text has more than 3
			// characters and the district is known. Otherwise the tapped coordinates, or none at
			// all, are kept.
			if ((selectedLocation == null || selectedLocation.latitude == 0 || selectedLocation.longitude == 0) && address.length() > 3 && district != null)
			{		
				selectedLocation = Geo.getCoordinates(LocationSelector.this, address, district);
				
				if (isCancelled())
				{
					return null;
				}
				
				if (selectedLocation != null)
				{
					float[] result = new float[1];
					
					Location.distanceBetween(selectedLocation.latitude, selectedLocation.longitude, district.getLatitude(), district.getLongitude(), result);
					
					// A geocoded point more than 50 km from the district centre is discarded, so
					// the address is returned without coordinates.
					if (result[0] > 50000)
					{
						selectedLocation = null;
					}
				}						
			}
			
			if (!isCancelled())
			{
				// History always gets the address. Coordinates are stored only when both are
				// non-zero; otherwise 0,0 is saved.
				getVelsaNix().getDatabase().addHistory(address, (selectedLocation != null && selectedLocation.latitude != 0 && selectedLocation.longitude != 0) ? selectedLocation.latitude : 0, (selectedLocation != null && selectedLocation.latitude != 0 && selectedLocation.longitude != 0 ) ? selectedLocation.longitude : 0, districtId);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			if (!isCancelled() && !LocationSelector.this.isFinishing())
            {
                try
                {
                	// Hides the shared spinner only if no suggestion search is still running.
                	if (suggestionsTask == null || suggestionsTask.getStatus() != AsyncTask.Status.RUNNING)
                		setLoadingVisible(false);

                    Intent intent = new Intent();
                    intent.putExtra("ACTIVITY_RESULT_LOCATION_SELECTOR_ADDRESS", address);
                    // Coordinate extras are added only when both values are non-zero, so callers
                    // must treat their absence as "address only".
                    if (selectedLocation != null && selectedLocation.latitude != 0 && selectedLocation.longitude != 0)
                    {
                         intent.putExtra("ACTIVITY_RESULT_MAP_PICKER_LATITUDE", selectedLocation.latitude);
                         intent.putExtra("ACITIVITY_RESULT_MAP_PICKER_LONGITUDE", selectedLocation.longitude);
                    }
                    setResult(RESULT_OK, intent);
                    LocationSelector.this.finish();
                }
                catch (Exception e)
                {
                }
            }
			// Cleared whether or not a result was delivered, so later checks see no pending
			// confirmation.
			confirmationTask = null;
		}

		/**
		 * Hides the spinner on cancellation unless a suggestion search still needs it.
		 */
		@Override
		protected void onCancelled()
		{
			if (suggestionsTask == null || suggestionsTask.getStatus() != AsyncTask.Status.RUNNING)
				setLoadingVisible(false);
		}

		@Override
		protected void onPreExecute()
		{
			// Captured on the UI thread before the background work starts, so later edits do not
			// change what is confirmed.
			address = searchInput.getText().toString().trim();
			Utils.hideKeyboard(getCurrentFocus());
			setLoadingVisible(true);
		}
	}
}
