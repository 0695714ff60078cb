package lt.velsanix.android.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;

import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.googlecode.android.widgets.DateSlider.DateTimeSlider;
import com.googlecode.android.widgets.DateSlider.labeler.TimeLabeler;

import fi.foyt.foursquare.api.entities.CompactVenue;

import fr.calnotix.nominatim.client.JsonNominatimClient;
import fr.calnotix.nominatim.client.request.NominatimReverseRequest;
import fr.calnotix.nominatim.model.AddressElement;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javolution.util.FastList;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.Const;
import lt.velsanix.android.VelsaNix;
import lt.velsanix.android.R;
import lt.velsanix.android.Strings;
import lt.velsanix.android.api.ApiResponse;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.custom.TypefaceSpan;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.ECalculatedPrice;
import lt.velsanix.android.model.ECompany;
import lt.velsanix.android.model.ECountry;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistanceCalcResult;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.model.EPaymentMethod;
import lt.velsanix.android.model.EUser;
import lt.velsanix.android.service.AlarmReceiver;
import lt.velsanix.android.service.Gcm;
import lt.velsanix.android.ui.dialogs.DispatchChangeDialog;
import lt.velsanix.android.ui.widget.datetimepicker.SlideDateTimeListener;
import lt.velsanix.android.ui.widget.datetimepicker.SlideDateTimePicker;
import lt.velsanix.android.util.FontsUtils;
import lt.velsanix.android.util.Utils;
import lt.velsanix.android.util.debug.Log;
import lt.velsanix.android.util.geo.Geo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as the click listener for every form row and the confirm button, and as the client of
 * DispatchChangeDialog through onChangeClicked and onResetClicked.
 */
public class OrderCreate extends EActivity implements DispatchChangeDialog.DispatchChangeDialogClient, View.OnClickListener {
	/**
	 * 0 means no district chosen yet; the pickers, notes, carriers and placeOrder all return early
	 * while it is 0 or below.
	 */
	private int districtId = 0;
	/**
	 * Pickup coordinates, null when only text is known. Coordinates of 0 are treated as missing
	 * wherever they are sent, saved or passed to a picker.
	 */
	private Geo.GeoLocation fromLocation = null;
	private Geo.GeoLocation toLocation = null;
	/**
	 * Destination text captured by placeOrder only when the destination row holds a real address;
	 * it is then stored in the new EOrder.
	 */
	private String toAddress;
	private String notes = null;
	private String orderId;
	/**
	 * Reservation time in epoch milliseconds; 0 means as soon as possible, which the time row
	 * shows as the ASAP text.
	 */
	private long dispatchTime = 0;
	/**
	 * 0 means the default option; a positive count is shown in the passengers row, checked against
	 * company capacity and sent with the order.
	 */
	private int passengerCount = 0;
	/**
	 * Index into passengerOptions of the checked entry; buildPassengerOptions recomputes it from
	 * passengerCount each time the dialog opens.
	 */
	private int selectedPassengerOption = 0;
	private CharSequence[] passengerOptions;
	/**
	 * Selected payment method id and type. The type falls back to "1" with no id whenever the pair
	 * is unknown, and both are written to preferences when the payment screen returns.
	 */
	private String paymentMethodId;
	private String paymentMethodType;
	private Button confirmButton;
	private SlideDateTimePicker dateTimePicker;
	private View cityRow;
	private TextView cityValue;
	private View fromRow;
	private TextView fromValue;
	private ProgressBar fromProgress;
	private View toRow;
	private TextView toValue;
	private View paymentRow;
	private TextView paymentValue;
	private ProgressBar paymentProgress;
	/**
	 * Route figures taken from the last shown estimate; placeOrder sends them as km, timeSec,
	 * route and priceId when they are not null.
	 */
	private String distanceKm;
	private String durationSec;
	private String route;
	private View notesRow;
	private TextView notesValue;
	private View timeRow;
	private TextView timeValue;
	private View passengersRow;
	private TextView passengersValue;
	private View carriersRow;
	private TextView carriersValue;
	private TextView estimationDescriptionView;
	private TextView estimationValue;
	private ProgressBar estimationProgress;
	private String errorMessage;
	/**
	 * While true, an address found by updateFromAddress may replace the pickup text. It is cleared
	 * once such an address is written, and whenever the user sets the pickup or district another
	 * way.
	 */
	private boolean autoLocation = true;
	/**
	 * Value of the ref parameter of a view link; placeOrder sends it as partnerRef when not empty.
	 */
	private String partnerRef = null;
	private boolean fromLocationPicked = false;
	private boolean toLocationPicked = false;
	/**
	 * Once true, a finished lookup no longer opens the pickup picker by itself, and
	 * refreshLocation stops treating an unchanged district as new. It is set when a location
	 * picker opens, in onPause and on an accepted location.
	 */
	private boolean locationSelectorOpened = false;
	/**
	 * Best accuracy in metres seen so far: -1 before any location, 0 after a point is picked on a
	 * map or restored from extras, and is passed to the pickup picker.
	 */
	private float locationAccuracy = -1;
	private String priceId;
	/**
	 * Last location accepted by onFreshLocation; used as route and order start when fromLocation
	 * is null, and sent as the gps_* fields.
	 */
	private Location lastLocation = null;
	/**
	 * Keeps a single address lookup in flight: set before the lookup task starts and cleared first
	 * thing in its onPostExecute.
	 */
	private volatile boolean addressLookupRunning = false;
	/**
	 * Set by the refresh-location menu item so the next lookup skips matching saved history
	 * addresses; that lookup clears it again.
	 */
	private boolean forceLocationRefresh = false;
	/**
	 * Keeps a single refreshLocation task in flight; cleared in its onPostExecute before any
	 * follow-up lookup.
	 */
	private volatile boolean locationRefreshing = false;
	/**
	 * Trimmed row text at the moment a picker opened; a result with the same text skips the price
	 * refresh.
	 */
	private String fromTextBeforePick = null;
	private String toTextBeforePick = null;
	/**
	 * Current payment methods download; onResume cancels an older one before starting a new one.
	 */
	private PaymentMethodsUpdateAsyncTask paymentMethodsTask = null;
	/**
	 * Static so they outlive this instance: set by requestPriceRefresh, requestEstimationReload
	 * and requestCompaniesOnResume, consumed in onRestart or onResume, and cleared in onCreate, by
	 * the estimate task and when notes come back.
	 */
	private static boolean priceRefreshPending = false;
	private static boolean estimationReloadPending = false;
	private static boolean companiesRequested = false;
	/**
	 * Created by the first address lookup and then shared by every instance in the process, so its
	 * base URL is chosen from the district's country at that first use only.
	 */
	private static JsonNominatimClient nominatimClient;
	private DispatchChangeDialog dispatchChangeDialog = null;
	/**
	 * The running estimate; refreshPriceEstimation cancels it before starting a new one, and a
	 * cancelled AsyncTask does not run onPostExecute, so only the newest result is shown.
	 */
	private PriceEstimationTask priceTask = null;

	/**
	 * Routes each picker's answer by request code: 101 settings, 1008 district picker, 1005
	 * pickup, 1006 destination, 1007 notes, 1354 payment methods; any other code goes to the base
	 * class.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 101:
				// Result 13001 from settings drops the stored database data version and restarts
				// this screen with the same intent.
				if (resultCode == 13001) {
					this.getVelsaNix().getPrefs().edit().remove("PREFS_DATABASE_DATA_VERSION").apply();
					this.restartActivity();
				}
				break;
			case 1008:
				// Re-enables the city row that openDistrictPicker disabled, whatever the result,
				// so only one district picker can be open at a time.
				cityRow.setEnabled(true);
				if (resultCode == Activity.RESULT_OK && data != null) {
					// A picked district turns off automatic pickup lookup and location updates
					// before setDistrict, which clears both addresses when the id differs.
					this.autoLocation = false;
					this.stopLocation();
					this.setDistrict(data.getIntExtra("ACTIVITY_RESULT_DISTRICT_PICKER_ID", 0));
				}
				break;
			case 1005:
				if (resultCode == Activity.RESULT_OK && data != null) {
					this.autoLocation = false;
					stopLocation();
					fromValue.setText(data.getStringExtra("ACTIVITY_RESULT_LOCATION_SELECTOR_ADDRESS"));
					fromLocationPicked = false;
					confirmButton.setEnabled(true);
					invalidateMenu();
					// Coordinates of 0 mean the picker returned text only, so fromLocation is
					// cleared and the estimate task will geocode the text instead; a real point
					// sets accuracy to 0, marking it as exact.
					final double latitude = data.getDoubleExtra("ACTIVITY_RESULT_MAP_PICKER_LATITUDE", 0d);
					final double longitude = data.getDoubleExtra("ACITIVITY_RESULT_MAP_PICKER_LONGITUDE", 0d);
					if (latitude != 0d && longitude != 0d) {
						fromLocation = new Geo.GeoLocation(latitude, longitude);
						locationAccuracy = 0;
					} else {
						fromLocation = null;
					}

					// With a destination already known the estimate reruns only if the pickup text
					// changed; with none, the destination picker opens next so the user goes
					// straight from pickup to destination.
					if (toLocation != null || !this.toValue.getText().toString().equals(getString(R.string.address_not_set))) {
						if (this.fromTextBeforePick == null || !this.fromTextBeforePick.trim().equals(this.fromValue.getText().toString().trim())) {
							refreshPriceEstimation();
						}
					} else {
						this.openToPicker();
					}
				}
				break;
			case 1006:
				if (resultCode == Activity.RESULT_OK && data != null) {
					this.toValue.setText(data.getStringExtra("ACTIVITY_RESULT_LOCATION_SELECTOR_ADDRESS"));
					final double latitude = data.getDoubleExtra("ACTIVITY_RESULT_MAP_PICKER_LATITUDE", 0d);
					final double longitude = data.getDoubleExtra("ACITIVITY_RESULT_MAP_PICKER_LONGITUDE", 0d);
					if (latitude != 0d && longitude != 0d) {
						this.toLocation = new Geo.GeoLocation(latitude, longitude);
					} else {
						this.toLocation = null;
					}

					if (this.toTextBeforePick == null || !this.toTextBeforePick.trim().equals(this.toValue.getText().toString().trim())) {
						refreshPriceEstimation();
					}
				} else if (resultCode == 2001) {
					this.toValue.setText(R.string.address_not_set);
					refreshPriceEstimation();
				}
				toLocationPicked = false;
				break;
			case 1007:
				// No result data (the notes screen left with Up) keeps the notes. The pending flags
				// are cleared only when data came back.
				if (data == null) {
					break;
				} else {
					notes = data.getStringExtra("ACTIVITY_RESULT_ORDER_PREFERENCES_NOTES");
					// Empty notes are kept as null so placeOrder and onSaveInstanceState leave
					// them out.
					if (notes != null && notes.length() > 0) {
						this.notesValue.setText(notes);
					} else {
						this.notesValue.setText(R.string.order_notes_empty);
						notes = null;
					}
					priceRefreshPending = false;
					estimationReloadPending = false;
				}
				break;
			case 1354:
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						if (data.hasExtra("EXTRA_SELECTED_PAYMENT_METHOD_ID")) {
							paymentMethodId = data.getStringExtra("EXTRA_SELECTED_PAYMENT_METHOD_ID");
						} else {
							paymentMethodId = null;
						}
						if (data.hasExtra("EXTRA_SELECTED_PAYMENT_METHOD_TYPE")) {
							paymentMethodType = data.getStringExtra("EXTRA_SELECTED_PAYMENT_METHOD_TYPE");
						} else {
							paymentMethodType = null;
						}
					}
					// A missing type, from the result or from before, falls back to type "1" with
					// no id before both are stored as the preferred method.
					if (paymentMethodType == null) {
						paymentMethodId = null;
						paymentMethodType = "1";
					}

					getVelsaNix().getPrefs().edit().putString("PREFS_PREFERRED_PAYMENT_METHOD_ID", paymentMethodId).apply();
					getVelsaNix().getPrefs().edit().putString("PREFS_PREFERRED_PAYMENT_METHOD_TYPE", paymentMethodType).apply();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Handles taps on the form rows, the confirm button and the bottom bar's place-order view,
	 * which both call placeOrder.
	 */
	@Override
	public void onClick(final View v) {
		final Intent i;

		switch (v.getId()) {
			case R.id.rl_abb_place_order:
			case R.id.b_a_oc_confirm:
				this.placeOrder();
				break;
			case R.id.rl_a_oc_time:
				// A set time opens the change/reset dialog, otherwise the sliding picker; an
				// exception while showing either falls back to the simpler dialog-based chooser.
				if (dispatchTime > 0) {
					try {
						this.showDispatchChangeDialog();
					} catch (Exception e) {
						this.showTimeOptions();
					}
				} else {
					try {
						this.showDateTimePicker();
					} catch (Exception e) {
						this.showDateTimeSlider();
					}
				}
				break;
			case R.id.rl_a_oc_city:
				this.openDistrictPicker();
				cityRow.isEnabled();
				break;
			case R.id.rl_a_oc_from:
				this.openFromPicker();
				break;
			case R.id.r_a_oc_to:
				this.openToPicker();
				break;
			case R.id.rl_a_oc_passengers:
				this.showPassengerDialog();
				break;
			case R.id.rl_a_oc_payment_method:
				try {
					Bundle b = new Bundle();
					b.putString("From", "Order_create");
					getVelsaNix().getAnalytics().logEvent("Clicked_payment_methods", b);
				} catch (Exception e) {
					if (BuildConfig.debug) {
						e.printStackTrace();
					}
				}

				// The current selection and district go to the payment screen; its answer arrives
				// in onActivityResult under code 1354.
				i = new Intent(OrderCreate.this, PaymentMethods.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				i.putExtra("EXTRA_SELECTED_PAYMENT_METHOD_ID", paymentMethodId).putExtra("EXTRA_SELECTED_PAYMENT_METHOD_TYPE", paymentMethodType).putExtra("EXTRA_DISTRICT_ID", districtId);
				startActivityForResult(i, 1354);
				break;
			case R.id.rl_a_oc_notes:
				// Notes depend on the district, so the row does nothing until one is chosen.
				if (districtId <= 0) {
					return;
				}
				i = new Intent(OrderCreate.this, OrderPreferences.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				i.putExtra("ACTIVITY_REQUEST_ORDER_PREFERENCES_DISTRICT_ID", this.districtId);
				if (notes != null && notes.length() > 0) {
					i.putExtra("ACTIVITY_REQUEST_ORDER_PREFS_NOTES", notes);
				}
				startActivityForResult(i, 1007);
				break;
			case R.id.rl_a_oc_carriers:
				if (districtId <= 0) {
					return;
				}

				try {
					Bundle b = new Bundle();
					b.putString("From", "Order_create");
					getVelsaNix().getAnalytics().logEvent("Clicked_on_carriers_selection", b);
				} catch (Exception e) {
					if (BuildConfig.debug) {
						e.printStackTrace();
					}
				}

				// The carriers screen gets the current order fields so it can run its own
				// estimate, which it is asked to do only when both pickup and destination hold
				// real addresses.
				startActivity(
						new Intent(
								OrderCreate.this,
								OrderCompanies.class
						)
								.putExtra("ACTIVITY_REQUEST_ORDER_COMPANIES_DISTRICT_ID", districtId)
								.putExtra("EXTRA_PRICE_ESTIMATION_EXECUTE", !fromValue.getText().toString().equals(getString(R.string.address_not_set)) && !toValue.getText().toString().equals(getString(R.string.address_not_set)))
								.putExtra("EXTRA_PRICE_ESTIMATION_LOCATION_FROM", fromLocation != null ? fromLocation.toString() : null)
								.putExtra("EXTRA_PRICE_ESTIMATION_LOCATION_TO", toLocation != null ? toLocation.toString() : null)
								.putExtra("EXTRA_PRICE_ESTIMATION_DISPATCH", dispatchTime)
								.putExtra("EXTRA_PRICE_ESTIMATION_PASSENGER_COUNT", passengerCount)
								.putExtra("EXTRA_SELECTED_PAYMENT_METHOD_ID", paymentMethodId)
								.putExtra("EXTRA_SELECTED_PAYMENT_METHOD_TYPE", paymentMethodType)
				);
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	/**
	 * Builds the form in a fixed order: views and toolbar, then a view link's parameters, then
	 * stored payment preferences, then launch extras or saved state, and last the automatic lookup
	 * and estimate.
	 */
	@SuppressWarnings("ConstantConditions")
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("App: onCreate: ");

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_order_create);

		getVelsaNix().checkSimChanged(this);

		this.cityRow = this.findViewById(R.id.rl_a_oc_city);
		((TextView) this.findViewById(R.id.tv_a_oc_city_title)).setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
		this.cityValue = (TextView) this.findViewById(R.id.tv_a_oc_city_value);
		this.cityValue.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());

		this.fromRow = this.findViewById(R.id.rl_a_oc_from);
		((TextView) this.findViewById(R.id.tv_a_oc_from_title)).setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
		this.fromValue = (TextView) this.findViewById(R.id.tv_a_oc_from_value);
		this.fromValue.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());

		this.fromProgress = (ProgressBar) this.findViewById(R.id.pb_a_oc_from);

		this.toRow = this.findViewById(R.id.r_a_oc_to);
		((TextView) this.findViewById(R.id.tv_a_oc_to_title)).setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
		this.toValue = (TextView) this.findViewById(R.id.tv_a_oc_to_value);
		this.toValue.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());

		this.paymentRow = this.findViewById(R.id.rl_a_oc_payment_method);
		((TextView) this.findViewById(R.id.tv_a_oc_payment_method_title)).setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
		this.paymentValue = (TextView) this.findViewById(R.id.tv_a_oc_payment_method_value);
		this.paymentValue.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());

		this.paymentProgress = (ProgressBar) this.findViewById(R.id.pb_a_oc_payment_method);

		this.notesRow = this.findViewById(R.id.rl_a_oc_notes);
		((TextView) this.findViewById(R.id.tv_a_oc_notes_title)).setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
		this.notesValue = (TextView) this.findViewById(R.id.tv_a_oc_notes_value);
		this.notesValue.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());

		this.timeRow = this.findViewById(R.id.rl_a_oc_time);
		((TextView) this.findViewById(R.id.tv_a_oc_time_title)).setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
		this.timeValue = (TextView) this.findViewById(R.id.tv_a_oc_time_value);
		this.timeValue.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());

		this.passengersRow = this.findViewById(R.id.rl_a_oc_passengers);
		((TextView) this.findViewById(R.id.tv_a_oc_passengers_title)).setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
		this.passengersValue = (TextView) this.findViewById(R.id.tv_a_oc_passengers_value);
		this.passengersValue.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());

		this.carriersRow = this.findViewById(R.id.rl_a_oc_carriers);
		((TextView) this.findViewById(R.id.tv_a_oc_carriers_title)).setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
		this.carriersValue = (TextView) this.findViewById(R.id.tv_a_oc_carriers_value);
		this.carriersValue.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());

		this.estimationDescriptionView = (TextView) this.findViewById(R.id.tv_a_oc_estimation_description);
		this.estimationDescriptionView.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
		this.estimationValue = (TextView) this.findViewById(R.id.tv_a_oc_estimation_value);
		this.estimationValue.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());

		this.estimationProgress = (ProgressBar) this.findViewById(R.id.pb_a_oc_estimation);

		confirmButton = (Button) this.findViewById(R.id.b_a_oc_confirm);

		this.toolbar();

		this.partnerRef = null;

		final Intent i = getIntent();

		// A view link can prefill the form through the query parameters districtId, from, fromLat,
		// fromLng, to, toLat, toLng, notes, time, passengers and ref; each value that fails to
		// parse is skipped on its own.
		if (Intent.ACTION_VIEW.equals(i.getAction())) {
			final Uri u = i.getData();
			final String linkFrom = u.getQueryParameter("from");
			final String linkFromLat = u.getQueryParameter("fromLat");
			final String linkFromLng = u.getQueryParameter("fromLng");

			try {
				// Integer.parseInt throws on a missing or non-numeric value, which the empty catch
				// turns into no change.
				final int p = Integer.parseInt(u.getQueryParameter("districtId"));
				if (p > 0) {
					this.districtId = p;
				}
			} catch (Exception ignored) {
			}

			// Pickup text or a full coordinate pair stops location tracking; only pickup text also
			// turns off the automatic address lookup, so bare coordinates are still resolved into
			// text below.
			if (!Strings.isEmpty(linkFrom) || (!Strings.isEmpty(linkFromLat)) && !Strings.isEmpty(linkFromLng)) {
				if (!Strings.isEmpty(linkFrom)) {
					this.autoLocation = false;
					fromValue.setText(linkFrom.trim());
				}
				this.stopLocation();
			}
			if (!Strings.isEmpty(linkFromLat) && !Strings.isEmpty(linkFromLng)) {
				// Text that is not a number gives 0, and the coordinates are then left out.
				final double lat = EOrder.parseDecimal(linkFromLat.trim());
				final double lng = EOrder.parseDecimal(linkFromLng.trim());

				if (lat != 0 && lng != 0) {
					Location location = new Location("");
					location.setLatitude(lat);
					location.setLongitude(lng);
					location.setTime(System.currentTimeMillis());
					// Coordinates near a known district override the link's districtId;
					// determineDistrictId gives -1 when no district point lies within 50 km.
					final int determinedDistrictId = this.determineDistrictId(location);
					if (determinedDistrictId != -1) {
						this.districtId = determinedDistrictId;
					}

					if (!Strings.isEmpty(linkFrom)) {
						this.fromLocation = new Geo.GeoLocation(lat, lng, linkFrom.trim());
					} else {
						// Try to resolve address
						this.updateFromAddress(location);
					}
				}
			}

			final String linkTo = u.getQueryParameter("to");
			final String linkToLat = u.getQueryParameter("toLat");
			final String linkToLng = u.getQueryParameter("toLng");

			if (!Strings.isEmpty(linkTo)) {
				toValue.setText(linkTo.trim());
			}

			if (!Strings.isEmpty(linkToLat) && !Strings.isEmpty(linkToLng)) {
				final double lat = EOrder.parseDecimal(linkToLat.trim());
				final double lng = EOrder.parseDecimal(linkToLng.trim());

				if (lat != 0 && lng != 0) {
					// The destination chooses the district only when neither the districtId
					// parameter nor the pickup did.
					if (districtId <= 0) {
						Location location = new Location("");
						location.setLatitude(lat);
						location.setLongitude(lng);
						final int determinedDistrictId = this.determineDistrictId(location);
						if (determinedDistrictId != -1) {
							this.districtId = determinedDistrictId;
						}
					}
					// Coordinates without a name show "-" so the row no longer reads as not set.
					if (Strings.isEmpty(linkTo)) {
						toValue.setText("-");
						this.toLocation = new Geo.GeoLocation(lat, lng, "-");
					} else {
						this.toLocation = new Geo.GeoLocation(lat, lng, linkTo.trim());
					}
				}
			}

			final String linkNotes = u.getQueryParameter("notes");
			if (Strings.isNotEmpty(linkNotes)) {
				notes = linkNotes;
				notesValue.setText(linkNotes);
			}

			try {
				// time is seconds since the epoch: 3600 becomes a dispatchTime of 3600000 ms,
				// shown as yyyy-MM-dd HH:mm in the default locale.
				int timeOrdered = Integer.parseInt(u.getQueryParameter("time"));
				if (timeOrdered > 0) {
					try {
						dispatchTime = timeOrdered * 1000L;
						timeValue.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(dispatchTime));
					} catch (Exception ignored) {
					}
				}
			} catch (Exception ignored) {
			}

			try {
				int passengersAmount = Integer.parseInt(u.getQueryParameter("passengers"));
				if (passengersAmount > 0) {
					passengerCount = passengersAmount;
					this.passengersValue.setText(String.valueOf(passengersAmount));
				}
			} catch (Exception ignored) {
			}

			// Get partner ref
			this.partnerRef = u.getQueryParameter("ref");

			// The order can be confirmed at once only with a district and some pickup, as text or
			// as a coordinate pair.
			if (this.districtId > 0 && (!Strings.isEmpty(linkFrom) || !Strings.isEmpty(linkFromLat) && !Strings.isEmpty(linkFromLng))) {
				confirmButton.setEnabled(true);
			}

			this.invalidateMenu();
		}

		// Stored preferences give the default payment method; a bundle below can override it.
		paymentMethodId = getVelsaNix().getPrefs().getString("PREFS_PREFERRED_PAYMENT_METHOD_ID", null);
		paymentMethodType = getVelsaNix().getPrefs().getString("PREFS_PREFERRED_PAYMENT_METHOD_TYPE", "1");

		// Launch extras win over saved state: savedInstanceState is read only when the intent
		// carries no extras.
		Bundle e = getIntent().getExtras();

		if (e == null) {
			e = savedInstanceState;
		}

		if (e != null) {
			// Whenever this bundle exists its district key decides districtId, giving 0 when the
			// key is absent.
			districtId = e.getInt("ACTIVITY_REQUEST_ORDER_CREATE_DISTRICT_ID", 0);

			paymentMethodId = e.getString("EXTRA_SELECTED_PAYMENT_METHOD_ID");
			paymentMethodType = e.getString("EXTRA_SELECTED_PAYMENT_METHOD_TYPE");

			if (paymentMethodId == null) {
				paymentMethodId = this.getVelsaNix().getPrefs().getString("PREFS_PREFERRED_PAYMENT_METHOD_ID", null);
			}
			if (paymentMethodType == null) {
				paymentMethodType = this.getVelsaNix().getPrefs().getString("PREFS_PREFERRED_PAYMENT_METHOD_TYPE", "1");
			}

			String title = null;
			try {
				final EPaymentMethod paymentMethod = EDatabase.findPaymentMethod(paymentMethodId, paymentMethodType);
				title = (paymentMethod != null) ? paymentMethod.getTitle() : null;
			} catch (Exception ee) {
			}
			if (title != null) {
				paymentValue.setText(title);
			} else {
				paymentValue.setText(getString(R.string.address_not_set));
			}

			if (districtId > 0) {
				CharSequence s = e.getCharSequence("ACTIVITY_REQUEST_ORDER_CREATE_FROM");
				double lat = e.getDouble("ACTIVITY_REQUEST_ORDER_CREATE_FROM_LATITUDE", 0d);
				double lon = e.getDouble("ACTIVITY_REQUEST_ORDER_CREATE_FROM_LONGITUDE", 0d);
				if (s != null && s.length() > 0) {
					// The my-location label is not kept as pickup text; it is shown as not set
					// instead.
					if (s.equals(getString(R.string.address_my_location))) {
						s = getString(R.string.address_not_set);
					}
					fromValue.setText(s);
					autoLocation = false;
					this.stopLocation();
				}
				if (lat != 0 && lon != 0) {
					// Restored coordinates count as exact, so accuracy becomes 0.
					fromLocation = new Geo.GeoLocation(lat, lon, String.valueOf(s));
					locationAccuracy = 0.0f;
				}

				CharSequence to = e.getCharSequence("ACTIVITY_REQUEST_ORDER_CREATE_TO");
				lat = e.getDouble("ACTIVITY_REQUEST_ORDER_CREATE_TO_LATITUDE", 0d);
				lon = e.getDouble("ACTIVITY_REQUEST_ORDER_CREATE_TO_LONGITUDE", 0d);

				if (to != null && to.length() > 0) {
					if (to.equals(getString(R.string.address_my_location))) {
						to = getString(R.string.address_not_set);
					}
					toValue.setText(to);
				}
				if (lat != 0 && lon != 0) {
					toLocation = new Geo.GeoLocation(lat, lon, String.valueOf(to));
				}

				passengerCount = e.getInt("ACTIVITY_REQUEST_ORDER_CREATE_PASSENGERS", 0);
				if (passengerCount > 0) {
					passengersValue.setText(String.valueOf(passengerCount));
				}

				notes = e.getString("ACTIVITY_REQUEST_ORDER_PREFS_NOTES");
				if (notes != null && notes.length() > 0) {
					notesValue.setText(notes);
				}

				// getLong gives 0 for a missing key, which shows the ASAP text.
				dispatchTime = e.getLong("ACTIVITY_REQUEST_ORDER_PREFS_DISPATCH");
				if (dispatchTime > 0) {
					timeValue.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(dispatchTime));
				} else {
					timeValue.setText(R.string.order_time_asap);
				}

				// Confirm is enabled only when the restored pickup text is a real address.
				if (s != null && s.length() > 0 && !s.toString().equals(getString(R.string.address_not_set))) {
					confirmButton.setEnabled(true);
					this.invalidateMenu();
				}
			}
		}

		if (districtId > 0) {
			final String districtName = EDatabase.describeDistrict(districtId);
			if (districtName != null) {
				cityValue.setText(districtName);
			}
		}

		this.setClickListeners();

		Log.d("App: onCreate end");

		// Pending flags from an earlier instance are dropped because this onCreate starts its own
		// lookup and estimate right after.
		priceRefreshPending = false;
		estimationReloadPending = false;

		Log.d("App: Calling updateFromAddress onCreate");
		// With autoLocation still on this resolves the pickup from the device location; with no
		// district yet it first goes through refreshLocation.
		this.updateFromAddress(null);

		this.refreshPriceEstimation();
	}

	/**
	 * Sets up the top toolbar and its title.
	 */
	private void toolbar() {
		// The title is wrapped in a TypefaceSpan so it uses the app's regular typeface.
		final Toolbar t = (Toolbar) this.findViewById(R.id.app_bar_top);
		Utils.styleToolbar(t);
		setSupportActionBar(t);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			SpannableString s = new SpannableString(getString(R.string.order_create_title));
			s.setSpan(new TypefaceSpan(this, FontsUtils.getInstance(this).getRegularTypeface()), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			actionBar.setTitle(s);
		}
	}

	/**
	 * Create basement menu.
	 *
	 * @param menu Menu
	 * @return Created
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items go into the bottom toolbar rather than the given menu; clearing first keeps
		// repeated invalidateMenu calls from adding the items twice.
		final Toolbar t = (Toolbar) this.findViewById(R.id.app_bar_bottom);

		if(t.getMenu() != null){
			t.getMenu().clear();
		}

		t.inflateMenu(R.menu.def);
		try {
			Menu m = t.getMenu();

			SpannableString s = new SpannableString(getString(R.string.menu_contact_us));
			s.setSpan(new TypefaceSpan(this, FontsUtils.getInstance(this).getRegularTypeface()), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			m.findItem(R.id.menu_def_option_contact).setTitle(s);

			s = new SpannableString(getString(R.string.menu_call_dispatcher));
			s.setSpan(new TypefaceSpan(this, FontsUtils.getInstance(this).getRegularTypeface()), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			m.findItem(R.id.menu_def_option_call).setTitle(s);

			s = new SpannableString(getString(R.string.menu_facebook));
			s.setSpan(new TypefaceSpan(this, FontsUtils.getInstance(this).getRegularTypeface()), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			m.findItem(R.id.menu_def_option_fb).setTitle(s);
		} catch (Exception ignored) {
		}

		// The order_create menu is inflated on top of the def menu, and the bottom bar's
		// place-order view is wired to onClick here.
		t.inflateMenu(R.menu.order_create);
		try {
			Menu m = t.getMenu();

			SpannableString s = new SpannableString(getString(R.string.menu_order_history));
			s.setSpan(new TypefaceSpan(this, FontsUtils.getInstance(this).getRegularTypeface()), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			m.findItem(R.id.menu_order_create_option_history).setTitle(s);

			s = new SpannableString(getString(R.string.menu_refresh_location));
			s.setSpan(new TypefaceSpan(this, FontsUtils.getInstance(this).getRegularTypeface()), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			m.findItem(R.id.menu_order_create_option_refresh_location).setTitle(s);

			s = new SpannableString(getString(R.string.order_create_place_order));
			s.setSpan(new TypefaceSpan(this, FontsUtils.getInstance(this).getRegularTypeface()), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			((TextView) this.findViewById(R.id.tv_abb_place_order)).setText(s);
			this.findViewById(R.id.rl_abb_place_order).setOnClickListener(this);

			s = new SpannableString(getString(R.string.menu_settings));
			s.setSpan(new TypefaceSpan(this, FontsUtils.getInstance(this).getRegularTypeface()), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			m.findItem(R.id.menu_order_create_option_settings).setTitle(s);
		} catch (Exception ignored) {
		}

		// Bottom toolbar items are routed through onOptionsItemSelected like action bar items.
		t.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				return onOptionsItemSelected(menuItem);
			}
		});

		return true;
	}

	/**
	 * Below API 11 the hardware menu key opens the options menu explicitly.
	 */
	@Override
	public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
		if (Build.VERSION.SDK_INT < 11) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					this.openOptionsMenu();
					return true;
				}
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * An exception in any handler is swallowed and the item still counts as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
		try {
			switch (item.getItemId()) {
				case R.id.menu_order_create_option_history:
					// History leaves this screen through the default back handling.
					super.onBackPressed();
					break;
				case R.id.menu_order_create_option_refresh_location:
					Log.d("App: Calling updateFromAddress menu_order_create_option_refresh_location");

					// Turns automatic lookup back on and makes the next lookup skip saved history
					// matches, so a new reverse geocode runs for the current location.
					this.autoLocation = true;
					this.forceLocationRefresh = true;
					registerLocationReceiver();

					this.refreshLocation(null, true);
					break;
				case R.id.menu_order_create_option_settings:
					startActivityForResult(new Intent(OrderCreate.this, ActivitySettings.class), 101);
					break;
				default:
					return super.onOptionsItemSelected(item);
			}
		} catch (Exception ignored) {
		}

		return true;
	}

	/**
	 * Marks a selector as opened so a lookup finishing later does not open the pickup picker on
	 * its own, and drops the date picker, which is rebuilt each time it is shown.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.locationSelectorOpened = true;
		if (dateTimePicker != null) {
			dateTimePicker.dismiss();
		}
		dateTimePicker = null;
	}

	/**
	 * Runs after invalidateMenu: the place-order view shows only while confirm is enabled and the
	 * payment methods are not being reloaded.
	 */
	@Override
	public boolean onPrepareOptionsMenu(@NonNull Menu menu) {
		Log.d("App: OrderView: onPrepareOptionsMenu");
		try {
			if (confirmButton.isEnabled() && paymentProgress.getVisibility() != View.VISIBLE) {
				findViewById(R.id.rl_abb_place_order).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.rl_abb_place_order).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Log.e("App: Menu(" + menu.size() + "): MenuItem not found:", e);
		}
		return true;
	}

	/**
	 * Back on this instance, carriers and payment may have changed elsewhere, so both are
	 * rechecked; a price refresh request takes precedence over reloading the saved estimate.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		this.checkPassengerCapacity();
		this.checkPaymentMethod(true, false);

		if (priceRefreshPending) {
			this.refreshPriceEstimation();
		} else if (estimationReloadPending) {
			this.restorePriceEstimation();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.setTitle(R.string.order_create_title);
		this.checkPassengerCapacity();
		this.checkPaymentMethod(true, false);

		// A carriers request opens the carriers screen and takes the place of the SIM-changed
		// dialog on this resume.
		if (companiesRequested) {
			companiesRequested = false;

			if (districtId <= 0) {
				return;
			}

			startActivity(
					new Intent(
							OrderCreate.this,
							OrderCompanies.class
					)
							.putExtra("ACTIVITY_REQUEST_ORDER_COMPANIES_DISTRICT_ID", districtId)
							.putExtra("EXTRA_PRICE_ESTIMATION_EXECUTE", !fromValue.getText().toString().equals(getString(R.string.address_not_set)) && !toValue.getText().toString().equals(getString(R.string.address_not_set)))
							.putExtra("EXTRA_PRICE_ESTIMATION_LOCATION_FROM", fromLocation != null ? fromLocation.toString() : null)
							.putExtra("EXTRA_PRICE_ESTIMATION_LOCATION_TO", toLocation != null ? toLocation.toString() : null)
							.putExtra("EXTRA_PRICE_ESTIMATION_DISPATCH", dispatchTime)
							.putExtra("EXTRA_PRICE_ESTIMATION_PASSENGER_COUNT", passengerCount)
							.putExtra("EXTRA_SELECTED_PAYMENT_METHOD_ID", paymentMethodId)
							.putExtra("EXTRA_SELECTED_PAYMENT_METHOD_TYPE", paymentMethodType)
			);
		} else if (getVelsaNix().isSimChanged()) {
			getVelsaNix().setSimChanged(false);
			try {
				this.showSimChangedDialog();
			} catch (Exception ee) {
			}
		}

		// When the preference asks for it, payment methods are downloaded again with the row
		// showing progress; otherwise the row and menu are set back to their normal state.
		if (getVelsaNix().getPrefs().getBoolean("PREFS_SHOULD_REFRESH_PAYMENT_METHODS", false)) {
			if (paymentMethodsTask != null) {
				paymentMethodsTask.cancel(true);
			}

			paymentMethodsTask = new PaymentMethodsUpdateAsyncTask();
			paymentMethodsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			paymentMethodsTask = null;
			paymentProgress.setVisibility(View.INVISIBLE);
			paymentValue.setVisibility(View.VISIBLE);
			this.invalidateMenu();
		}
	}

	/**
	 * Writes the same keys onCreate reads back, leaving out not-set texts, empty notes and zero
	 * coordinates.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("EXTRA_ADDRESS_NOT_SET_BEFORE", getString(R.string.address_not_set));

		if (districtId > 0) {
			outState.putInt("ACTIVITY_REQUEST_ORDER_CREATE_DISTRICT_ID", districtId);
		}

		outState.putString("EXTRA_SELECTED_PAYMENT_METHOD_ID", paymentMethodId);
		outState.putString("EXTRA_SELECTED_PAYMENT_METHOD_TYPE", paymentMethodType);

		if (fromValue.length() > 0 && !fromValue.getText().equals(getString(R.string.address_not_set))) {
			outState.putCharSequence("ACTIVITY_REQUEST_ORDER_CREATE_FROM", fromValue.getText());
		}
		if (fromLocation != null && fromLocation.latitude != 0 && fromLocation.longitude != 0) {
			outState.putDouble("ACTIVITY_REQUEST_ORDER_CREATE_FROM_LATITUDE", fromLocation.latitude);
			outState.putDouble("ACTIVITY_REQUEST_ORDER_CREATE_FROM_LONGITUDE", fromLocation.longitude);
		}

		if (toValue.length() > 0 && !toValue.getText().equals(getString(R.string.address_not_set))) {
			outState.putCharSequence("ACTIVITY_REQUEST_ORDER_CREATE_TO", toValue.getText());
		}
		if (toLocation != null && toLocation.latitude != 0 && toLocation.longitude != 0) {
			outState.putDouble("ACTIVITY_REQUEST_ORDER_CREATE_TO_LATITUDE", toLocation.latitude);
			outState.putDouble("ACTIVITY_REQUEST_ORDER_CREATE_TO_LONGITUDE", toLocation.longitude);
		}

		outState.putInt("ACTIVITY_REQUEST_ORDER_CREATE_PASSENGERS", passengerCount);

		if (notes != null && notes.length() > 0) {
			outState.putString("ACTIVITY_REQUEST_ORDER_PREFS_NOTES", notes);
		}

		outState.putLong("ACTIVITY_REQUEST_ORDER_PREFS_DISPATCH", dispatchTime);
	}

	/**
	 * Registers the location receiver while the address is resolved automatically.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (autoLocation) {
			this.registerLocationReceiver();
		}
	}

	/**
	 * Restart activity.
	 */
	private void restartActivity() {
		// The same intent, with its extras, starts a new instance after this one finishes.
		final Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	/**
	 * Sets clicklisteners.
	 */
	private void setClickListeners() {
		cityRow.setOnClickListener(this);
		fromRow.setOnClickListener(this);
		toRow.setOnClickListener(this);
		paymentRow.setOnClickListener(this);
		notesRow.setOnClickListener(this);
		timeRow.setOnClickListener(this);
		passengersRow.setOnClickListener(this);
		carriersRow.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
	}

	/**
	 * Checks the form, collects the request parameters on the UI thread, then sends them from a
	 * background task and handles every response status in onPostExecute.
	 */
	private void placeOrder() {
		try {
			if (districtId <= 0) {
				return;
			}

			// The first attempt shows the carriers dialog instead of ordering; the preference is
			// set to false beforehand, so the next attempt goes on. If the dialog cannot be shown,
			// ordering continues now.
			if (getVelsaNix().getPrefs().getBoolean("PREFS_CARRIERS_NOT_VIEWED", true)) {
				getVelsaNix().getPrefs().edit().putBoolean("PREFS_CARRIERS_NOT_VIEWED", false).apply();
				try {
					this.showCarriersNotViewedDialog();
					return;
				} catch (Exception ee) {
				}
			}

			// An unusable payment method stops here; checkPaymentMethod has already shown its
			// alert.
			if (!checkPaymentMethod(false, true)) {
				return;
			}

			final FastList<Pair<String, Object>> params = new FastList<>();
			params.add(new Pair<>("districtID", String.valueOf(districtId)));

			getVelsaNix().getDatabase();
			EPaymentMethod selectedPaymentMethod = EDatabase.findPaymentMethod(paymentMethodId, paymentMethodType);
			if (selectedPaymentMethod != null) {
				if (selectedPaymentMethod.getId() != null) {
					params.add(new Pair<>("payment_id", selectedPaymentMethod.getId()));
				}
				params.add(new Pair<>("payment_type", selectedPaymentMethod.getType()));

				String pd = selectedPaymentMethod.getPaymentData();

				// Payment data is sent as a JSON object; text that does not parse as one is left
				// out.
				if (pd != null && pd.length() > 0) {
					try {
						params.add(new Pair<>("payment_data", new JSONObject(pd)));
					} catch (Exception e) {
					}
				}
			}

			params.add(new Pair<>("passengers", String.valueOf(passengerCount)));

			params.add(new Pair<>("fromAddress", fromValue.getText().toString()));
			// The destination is sent only as real text: the not-set label and any text containing
			// ">" are left out.
			if (toValue.length() > 0 && !toValue.getText().toString().equals(getString(R.string.address_not_set)) && !toValue.getText().toString().contains(">")) {
				toAddress = toValue.getText().toString();
				params.add(new Pair<>("toAddress", toAddress));
			}

			if (fromLocation != null && fromLocation.latitude != 0 && fromLocation.longitude != 0) {
				params.add(new Pair<>("latitude", String.valueOf(fromLocation.latitude)));
				params.add(new Pair<>("longitude", String.valueOf(fromLocation.longitude)));
			}

			if (toLocation != null && toLocation.latitude != 0 && toLocation.longitude != 0) {
				params.add(new Pair<>("dest_latitude", String.valueOf(toLocation.latitude)));
				params.add(new Pair<>("dest_longitude", String.valueOf(toLocation.longitude)));
			}

			if (this.notes != null && this.notes.length() > 0) {
				params.add(new Pair<>("comments", this.notes));
			}

			params.add(new Pair<>("minutesToAccept", "3"));

			// Reservations are formatted in the device's default zone with no offset, as
			// yyyy-MM-dd'T'HH:mm:ss.
			if (dispatchTime > 0) {
				final String dateFormatted = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(dispatchTime));
				params.add(new Pair<>("reservationDate", dateFormatted));
			}

			// Nothing is sent while confirm is disabled, which includes the time an order task
			// runs: onPreExecute disables it and each outcome enables it again.
			if (confirmButton.isEnabled()) {
				new AsyncTask<Void, Void, ApiResponse>() {
					// Epoch milliseconds when the task is created; the time zone passed in does
					// not change this value. It becomes a time field of the saved EOrder.
					long startTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime().getTime();

					@Override
					protected ApiResponse doInBackground(final Void... voids) {
						final FastList<ECompany> companies = EDatabase.getNotBannedCompanies(districtId);

						// Companies not banned in the district are joined with ";", so ids A and B
						// give "A;B". A null list or a rejected selection returns null, which
						// onPostExecute shows as a load error.
						if (companies != null) {
							String companiesValue = "";
							boolean hasPriorityCompanySelected = false;
							boolean hasOtherCompaniesSelected = false;
							for (final ECompany c : companies) {
								if (companiesValue.length() > 0) {
									companiesValue += ";";
								}
								if (c.getCompanyId() != null && c.getCompanyId().contains("6e42de6c-f191-4294-a8ef-6365c6898e33")) {
									hasPriorityCompanySelected = true;
								} else {
									hasOtherCompaniesSelected = true;
								}
								companiesValue += c.getCompanyId();
							}

							// Ordering only from the priority company is not allowed
							if (companiesValue.length() < 1 || (hasPriorityCompanySelected && !hasOtherCompaniesSelected)) {
								return null;
							}

							params.add(new Pair<>("SelectedCompaniesID", companiesValue));
						} else {
							return null;
						}

						ApiResponse response;

						// The order call is flagged as registering when there is no stored push
						// registration id (one is stored only once the server took it).
						final boolean registering = new Gcm().getRegistrationId(getApplicationContext()).length() == 0;

						if (Strings.isNotEmpty(partnerRef)) {
							params.add(new Pair<>("partnerRef", partnerRef));
						}

						// The last accepted device location goes along separately from the pickup
						// coordinates, with accuracy rounded to whole metres.
						if (lastLocation != null) {
							try {
								params.add(new Pair<>("gps_latitude", Double.toString(lastLocation.getLatitude())));
								params.add(new Pair<>("gps_longitude", Double.toString(lastLocation.getLongitude())));

								if (lastLocation.hasAccuracy()) {
									params.add(new Pair<>("gps_accuracy", Integer.toString(Math.round(lastLocation.getAccuracy()))));
								}
							} catch (Exception e) {
							}
						}

						if (distanceKm != null) {
							params.add(new Pair<>("km", distanceKm));
						}

						if (durationSec != null) {
							params.add(new Pair<>("timeSec", durationSec));
						}

						if (route != null) {
							params.add(new Pair<>("route", route));
						}

						if (priceId != null) {
							params.add(new Pair<>("priceId", priceId));
						}

						// Analytics only: the bundle records the district, each company id as
						// Selected or Unselected, and the counts; a failure here never stops the
						// order.
						final Bundle b = new Bundle();
						b.putString("From", "Order_create");
						b.putString("District_id", Integer.toString(districtId));
						try {
							EDistrict d = EDatabase.getDistrict(districtId);
							if (d != null) {
								b.putString("District_name", d.getName());
							}
						} catch (Exception ignored) {
						}

						int selected = 0;
						int unselected = 0;
						boolean prioritySelected = false;

						try {
							EDistrict d = EDatabase.getDistrict(districtId);

							if (d != null) {
								for (final ECompany c : d.getCompanies().values()) {
									if (c.isBanned()) {
										unselected++;
									} else {
										selected++;
									}

									if (c.getCompanyId() != null && c.getCompanyId().contains("6e42de6c-f191-4294-a8ef-6365c6898e33")) {
										prioritySelected = !c.isBanned();
									}

									b.putString(c.getCompanyId(), c.isBanned() ? "Unselected" : "Selected");
								}
							}

							b.putString("Selected_carriers_count", Integer.toString(selected));
							b.putString("Unselected_carriers_count", Integer.toString(unselected));
							b.putString("Is_priority_selected", prioritySelected ? "Selected" : "Unselected");
						} catch (Exception e) {
							if (BuildConfig.debug) {
								e.printStackTrace();
							}
						}

						try {
							OrderCreate.this.getVelsaNix().getAnalytics().logEvent("Clicked_order_car", b);
						} catch (Exception e) {
							if (BuildConfig.debug) {
								e.printStackTrace();
							}
						}

						response = ApiWrapper.createOrder(getVelsaNix().getCurrentUser(), params, registering);

						return response;
					}

					// Every failure path re-enables confirm, hides the wait dialog and deletes the
					// "current" directions stored by the estimate; only 201 with an OrderID in the
					// body counts as success.
					@SuppressWarnings({"ConstantConditions"})
					@Override
					protected void onPostExecute(final ApiResponse response) {
						if (response == null) {
							if (!isFinishing()) {
								try {
									showLoadErrorDialog();
								} catch (Exception ignored) {

								}
							}
							confirmButton.setEnabled(true);
							try {
								dismissPleaseWait();
							} catch (Exception ignored) {
							}
							getVelsaNix().getDatabase().deleteOrderDirections("current");
							return;
						} else if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
							confirmButton.setEnabled(true);
							invalidateMenu();
							try {
								dismissPleaseWait();
							} catch (Exception ignored) {
							}
							getVelsaNix().getDatabase().deleteOrderDirections("current");
							handleAuth(false);
							return;
						} else if (response.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
							getVelsaNix().getDatabase().deleteOrderDirections("current");
							try {
								final String error = response.getBody();
								final JSONObject errorJSON = (JSONObject) new JSONTokener(error).nextValue();
								errorMessage = errorJSON.getString("Message");
								if (!isFinishing()) {
									try {
										showErrorDialog(null, errorMessage != null && errorMessage.length() > 0 ? errorMessage : getString(R.string.error_dialog_default_message));
									} catch (Exception ignored) {
									}
								}
							} catch (Exception e) {
								errorMessage = null;
								if (!isFinishing()) {
									try {
										showErrorDialog(null, null);
									} catch (Exception ignored) {
									}
								}
							}
							confirmButton.setEnabled(true);
							try {
								dismissPleaseWait();
							} catch (Exception ignored) {
							}
							return;
						} else if (response.getStatusCode() != HttpURLConnection.HTTP_CREATED) {
							getVelsaNix().getDatabase().deleteOrderDirections("current");
							if (!isFinishing()) {
								try {
									showErrorDialog(null, null);
								} catch (Exception ignored) {
								}
							}
							confirmButton.setEnabled(true);
							try {
								dismissPleaseWait();
							} catch (Exception ignored) {
							}
							return;
						}

						boolean isApproved = false;
						String approval_url = null;
						String success_url = null;
						String cancel_url = null;
						String error_url = null;
						String messageTitle = null;
						String messageContent = null;
						String imageUrl = null;
						String imageTitle = null;
						JSONObject responseObject = null;
						Integer secondsToAccept = null;

						// Only OrderID is required; every other field is optional and read in its
						// own try, so one bad field does not lose the rest.
						try {
							responseObject = new JSONObject(response.getBody());
						} catch (Exception ignored) {
						}

						boolean ok = responseObject != null;

						if (ok) {
							try {
								if (responseObject.has("OrderID")) {
									// A value wrapped in double quotes loses one quote at each
									// end, so "abc" in quotes becomes abc.
									orderId = responseObject.getString("OrderID").replaceAll("^\"|\"$", "");
								} else {
									ok = false;
								}
							} catch (Exception e) {
								ok = false;
							}

							try {
								if (responseObject.has("MessageTitle")) {
									messageTitle = responseObject.getString("MessageTitle");
								}
							} catch (Exception ignored) {
							}

							try {
								if (responseObject.has("MessageContent")) {
									messageContent = responseObject.getString("MessageContent");
								}
							} catch (Exception ignored) {
							}

							try {
								if (responseObject.has("ImageUrl")) {
									imageUrl = responseObject.getString("ImageUrl");
								}
							} catch (Exception ignored) {
							}

							try {
								if (responseObject.has("ImageTitle")) {
									imageTitle = responseObject.getString("ImageTitle");
								}
							} catch (Exception ignored) {
							}

							try {
								if (responseObject.has("SecondsToAccept")) {
									secondsToAccept = responseObject.getInt("SecondsToAccept");
								}
							} catch (Exception ignored) {
							}

							try {
								if (responseObject.has("ApprovalUrl")) {
									approval_url = responseObject.getString("ApprovalUrl");
								}
							} catch (Exception ignored) {
							}

							try {
								if (responseObject.has("SuccessUrl")) {
									success_url = responseObject.getString("SuccessUrl");
								}
							} catch (Exception ignored) {
							}

							try {
								if (responseObject.has("CancelUrl")) {
									cancel_url = responseObject.getString("CancelUrl");
								}
							} catch (Exception ignored) {
							}

							try {
								if (responseObject.has("ErrorUrl")) {
									error_url = responseObject.getString("ErrorUrl");
								}
							} catch (Exception ignored) {
							}

							try {
								if (responseObject.has("IsApproved")) {
									isApproved = responseObject.getBoolean("IsApproved");
								}
							} catch (Exception ignored) {
							}
						}

						if (ok) {
							// The accept deadline is now plus SecondsToAccept; 90 gives now +
							// 90000 ms.
							Long timeout = null;
							if (secondsToAccept != null && secondsToAccept > 0) {
								timeout = System.currentTimeMillis() + (secondsToAccept * 1000);
							}

							// A reservation is shifted by the zone's raw offset plus, when the
							// current date is in daylight time, its DST savings; in a zone two
							// hours ahead during summer time that adds 7200000 + 3600000 =
							// 10800000 ms.
							long dispatchEdited = dispatchTime;

							if (dispatchTime > 0) {
								long dstOffset = 0;

								if (TimeZone.getDefault().inDaylightTime(new Date())) {
									dstOffset = TimeZone.getDefault().getDSTSavings();
								}

								dispatchEdited = dispatchTime + TimeZone.getDefault().getRawOffset() + dstOffset;
							}

							EPaymentMethod pm = null;
							try {
								pm = EDatabase.findPaymentMethod(paymentMethodId, paymentMethodType);
							} catch (Exception e) {
							}

							final EOrder order = new EOrder(orderId, EOrder.OrderStatus.New, fromValue.getText().toString(), fromLocation != null ? String.valueOf(fromLocation.latitude) : (lastLocation != null ? String.valueOf(lastLocation.getLatitude()) : ""), fromLocation != null ? String.valueOf(fromLocation.longitude) : (lastLocation != null ? String.valueOf(lastLocation.getLongitude()) : ""), toAddress, toLocation != null ? String.valueOf(toLocation.latitude) : "", toLocation != null ? String.valueOf(toLocation.longitude) : "", districtId, (byte) passengerCount, startTime, 0, 0, dispatchEdited, notes, null, null, 0, null, null, null, null, timeout, paymentMethodId, paymentMethodType, pm != null ? pm.getTitleObject() : null,
									null, null, null, null, null, null, null, null, null, null,
									null, null, null, null, null, null, null, null, null, null,
									null,
									approval_url, success_url, cancel_url, error_url, isApproved, null, null);

							// The estimate's route, stored under "current", is moved to the new
							// order id before the order is saved.
							getVelsaNix().getDatabase().renameCurrentOrderDirections(orderId);
							getVelsaNix().getDatabase().saveOrders(new EOrder[]{order});

							getVelsaNix().getDatabase().disableUpdates();

							try {
								// Orders without a reservation get a wake-up alarm 30 minutes from
								// now with the order id and the user's pin and phone;
								// FLAG_CANCEL_CURRENT with request code 0 replaces an earlier
								// alarm of the same intent.
								if (order.getDateReserved() <= 0) {
									if (OrderCreate.this != null) {
										final Calendar wakeup = Calendar.getInstance();
										wakeup.add(Calendar.MINUTE, 30);
										final Intent alarm = new Intent(OrderCreate.this, AlarmReceiver.class);
										alarm.putExtra("ACTIVITY_REQUEST_ORDER_VIEW_ID", orderId);
										alarm.putExtra("USER_MAIN_PIN", getVelsaNix().getCurrentUser().getPin());
										alarm.putExtra("USER_MAIN_PHONE", getVelsaNix().getCurrentUser().getPhone());
										final PendingIntent sender = PendingIntent.getBroadcast(OrderCreate.this, 0, alarm, PendingIntent.FLAG_CANCEL_CURRENT);
										((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, wakeup.getTimeInMillis(), sender);
									}
								}
							} catch (Exception ee) {

							}

							try {
								Bundle b = new Bundle();
								b.putString("category", "ui_action");
								b.putString("action", "order_created");
								b.putString("label", EDatabase.getDistrict(districtId).getName());
								getVelsaNix().getAnalytics().logEvent("Event", b);
							} catch (Exception e) {
								if (BuildConfig.debug) {
									e.printStackTrace();
								}
							}

							try {
								AppEventsLogger logger = AppEventsLogger.newLogger(OrderCreate.this);
								Bundle b = new Bundle();
								b.putString("fb_content_type", EDatabase.getDistrict(districtId).getName());
								logger.logEvent("fb_mobile_purchase", b);
							} catch (Exception e) {
								if (BuildConfig.debug) {
									e.printStackTrace();
								}
							}

							// OrderView gets the placed-order message, the order id and whichever
							// server texts, image and accept seconds came back; this screen then
							// finishes.
							String viewOrdersText = getString(R.string.order_placed) + " " + getString(R.string.order_placed_follow);
							Intent intent = new Intent(OrderCreate.this, OrderView.class).putExtra("ACTIVITY_REQUEST_ORDER_VIEW_SHOW_MESSAGE", viewOrdersText).putExtra("ACTIVITY_REQUEST_ORDER_VIEW_ID", orderId);

							if (messageTitle != null && messageTitle.length() > 0) {
								intent.putExtra("EXTRA_MESSAGE_TITLE", messageTitle);
							}

							if (messageContent != null && messageContent.length() > 0) {
								intent.putExtra("EXTRA_MESSAGE_CONTENT", messageContent);
							}

							if (imageTitle != null && imageTitle.length() > 0) {
								intent.putExtra("EXTRA_IMAGE_TITLE", imageTitle);
							}

							if (imageUrl != null && imageUrl.length() > 0) {
								intent.putExtra("EXTRA_IMAGE_URL", imageUrl);
							}

							if (secondsToAccept != null && secondsToAccept > 0) {
								intent.putExtra("EXTRA_SECONDS_TO_ACCEPT", secondsToAccept);
							}

							startActivity(intent);
							confirmButton.setEnabled(true);

							try {
								dismissPleaseWait();
							} catch (Exception ignored) {
							}

							finish();
						} else {
							getVelsaNix().getDatabase().deleteOrderDirections("current");
							if (!isFinishing()) {
								try {
									showErrorDialog(null, null);
								} catch (Exception ignored) {
								}
							}
							confirmButton.setEnabled(true);
							try {
								dismissPleaseWait();
							} catch (Exception ignored) {
							}
						}
					}

					@Override
					protected void onPreExecute() {
						try {
							showPleaseWait();
						} catch (Exception ignored) {
						}
						confirmButton.setEnabled(false);
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} catch (Exception e) {
			// An exception while preparing the request re-enables confirm and hides the wait
			// dialog.
			Log.e("Exception occurred while creating an order: ", e);
			confirmButton.setEnabled(true);
			try {
				dismissPleaseWait();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * The city row stays disabled until onActivityResult receives code 1008, so a second picker
	 * cannot be opened meanwhile.
	 */
	private void openDistrictPicker() {
		cityRow.setEnabled(false);
		Intent intent = new Intent(OrderCreate.this, DistrictPicker.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("ACTIVITY_REQUEST_DISTRICT_SELECTOR_ID", this.districtId);
		startActivityForResult(intent, 1008);
	}

	/**
	 * Opens the pickup selector for the current district, passing known coordinates with their
	 * accuracy, or only flags when none exist; the answer comes back under code 1005.
	 */
	private void openFromPicker() {
		if (districtId <= 0) {
			return;
		}
		locationSelectorOpened = true;
		final Intent i = new Intent(OrderCreate.this, LocationSelector.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		i.putExtra("ACTIVITY_LABEL", getString(R.string.asm_title_pickup));
		i.putExtra("ACTIVITY_REQUEST_LOCATION_SELECTOR_DISTRICT_ID", this.districtId);
		if (fromLocation != null && fromLocation.latitude != 0d && fromLocation.longitude != 0d) {
			i.putExtra("ACTIVITY_REQUEST_LOCATION_SELECTOR_LATITUDE", fromLocation.latitude);
			i.putExtra("ACTIVITY_REQUEST_LOCATION_SELECTOR_LONGITUDE", fromLocation.longitude);
			i.putExtra("ACTIVITY_REQUEST_LOCATION_FALLBACK_TO_CURRENT_COORDINATES", true);
			i.putExtra("ACTIVITY_REQUEST_LOCATION_SELECTOR_ACCURACY", locationAccuracy);
		} else {
			final EDistrict d = EDatabase.getDistrict(districtId);

			if (d != null) {
				i.putExtra("ACTIVITY_RESULT_LOCATION_SELECTOR_FORCESEARCH", false);
				i.putExtra("ACTIVITY_REQUEST_LOCATION_FALLBACK_TO_CURRENT_COORDINATES", false);
			}
		}
		if (fromValue.length() > 0 && !fromValue.getText().equals(getString(R.string.address_not_set))) {
			i.putExtra("ACTIVITY_REQUEST_LOCATION_SELECTOR_VALUE", fromValue.getText());
		}

		try {
			// The text before the pick is kept so onActivityResult can skip the price refresh when
			// it did not change.
			fromTextBeforePick = fromValue.getText().toString().trim();
			startActivityForResult(i, 1005);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Opens the destination selector centred on the pickup coordinates, or on the district's point
	 * without them, with deleting enabled; the answer comes back under code 1006.
	 */
	private void openToPicker() {
		if (districtId <= 0) {
			return;
		}
		locationSelectorOpened = true;
		final Intent i = new Intent(OrderCreate.this, LocationSelector.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		i.putExtra("ACTIVITY_LABEL", getString(R.string.asm_title_destination));
		i.putExtra("ACTIVITY_REQUEST_LOCATION_SELECTOR_DISTRICT_ID", this.districtId);
		i.putExtra("ACTIVITY_REQUEST_LOCATION_ENABLE_DELETE", true);
		if (toValue.length() > 0 && !toValue.getText().toString().equals(getString(R.string.address_not_set))) {
			i.putExtra("ACTIVITY_REQUEST_LOCATION_SELECTOR_VALUE", toValue.getText());
		}
		if (fromValue.length() > 0 && !fromValue.getText().equals(getString(R.string.address_not_set))) {
			i.putExtra("ACTIVITY_REQUEST_LOCATION_FROM_VALUE", fromValue.getText());
		}

		if (fromLocation != null && fromLocation.latitude != 0d && fromLocation.longitude != 0d) {
			i.putExtra("ACTIVITY_REQUEST_LOCATION_SELECTOR_LATITUDE", fromLocation.latitude);
			i.putExtra("ACTIVITY_REQUEST_LOCATION_SELECTOR_LONGITUDE", fromLocation.longitude);
		} else {
			final EDistrict d = EDatabase.getDistrict(districtId);

			if (d != null) {
				try {
					i.putExtra("ACTIVITY_REQUEST_LOCATION_SELECTOR_LATITUDE", (double) d.getLatitude());
					i.putExtra("ACTIVITY_REQUEST_LOCATION_SELECTOR_LONGITUDE", (double) d.getLongitude());
				} catch (Exception ignored) {
				}
			}
		}
		toTextBeforePick = toValue.getText().toString().trim();
		startActivityForResult(i, 1006);
	}

	/**
	 * Cancels the running estimate and starts a new one. The new task reads the address rows when
	 * it is built, so call this after the rows are updated.
	 */
	private void refreshPriceEstimation() {
		if (this.priceTask != null) {
			this.priceTask.cancel(true);
		}
		this.priceTask = new PriceEstimationTask();
		this.priceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Shows the estimate saved in PREFS_ESTIMATION again after recalculating its prices, and saves
	 * it back. A missing or unreadable value, no prices, or no min and max price all end in a new
	 * estimate instead.
	 */
	private void restorePriceEstimation() {
		estimationReloadPending = false;
		final String json = getVelsaNix().getPrefs().getString("PREFS_ESTIMATION", null);
		if (json != null && json.length() > 0) {
			EDistanceCalcResult result = null;
			try {
				result = new Gson().fromJson(json, EDistanceCalcResult.class);
			} catch (Exception e) {
			}

			if (result != null) {
				final List<ECalculatedPrice> prices = result.prices;
				if (prices != null && prices.size() > 0) {
					result.recalculatePrices();

					try {
						if (result.minPrice != null && result.maxPrice != null) {
							// Two decimals, and a range only when the prices differ: 12.5 and 15
							// give "12.50-15.00", equal ones a single value. The distance divides
							// result.tariffId by 1000, so 8450 shows "~8.45 km".
							String format = new DecimalFormat("0.00").format(result.minPrice) + (!result.minPrice.equals(result.maxPrice) ? "-" + new DecimalFormat("0.00").format(result.maxPrice) : "");
							format = getString(R.string.order_estimated_price) + " <b>" + format + " " + EDatabase.getDistrict(districtId).getCountry().getCurrencyCode();
							format += ", ~" + new DecimalFormat("0.##").format(result.tariffId / 1000d) + " km</b>";

							// Locale.US keeps a dot as the decimal separator in the value sent
							// with the order, whatever the device locale.
							distanceKm = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(result.tariffId / 1000d);
							if (result.passengerCount > 0) {
								durationSec = Integer.toString(result.passengerCount);
							}
							if (result.pickupAddress != null) {
								route = result.pickupAddress;
							}
							priceId = result.priceId;

							if (Build.VERSION.SDK_INT >= 24) {
								estimationValue.setText(Html.fromHtml(format, Html.FROM_HTML_MODE_LEGACY));
							} else {
								estimationValue.setText(Html.fromHtml(format));
							}

							estimationDescriptionView.setVisibility(View.GONE);
							estimationValue.setVisibility(View.VISIBLE);

							try {
								getVelsaNix().getPrefs().edit().putString("PREFS_ESTIMATION", new Gson().toJson(result, EDistanceCalcResult.class)).apply();
							} catch (Exception ee) {
								getVelsaNix().getPrefs().edit().remove("PREFS_ESTIMATION").remove("PREFS_ESTIMATION_PRICES").apply();
							}
							return;
						} else {
							Log.d("Calculate price does not have min and max values");
							estimationDescriptionView.setVisibility(View.GONE);
							estimationValue.setVisibility(View.GONE);
							estimationProgress.setVisibility(View.GONE);
							getVelsaNix().getPrefs().edit().remove("PREFS_ESTIMATION").remove("PREFS_ESTIMATION_PRICES").apply();
						}
					} catch (Exception e) {
						estimationDescriptionView.setVisibility(View.GONE);
						estimationValue.setVisibility(View.GONE);
						estimationProgress.setVisibility(View.GONE);
						getVelsaNix().getPrefs().edit().remove("PREFS_ESTIMATION").remove("PREFS_ESTIMATION_PRICES").apply();
					}
				}
			}
		}
		this.refreshPriceEstimation();
	}

	/**
	 * Finds a district in the background: the nearest district within 50 km, else the Geocoder's
	 * locality matched by name, else the district of the most recent order, else 0.
	 */
	private void refreshLocation(final Location location, final boolean callUpdateFromAddress) {
		if (locationRefreshing) {
			return;
		}

		locationRefreshing = true;

		new AsyncTask<Location, Void, Integer>() {
			@Override
			protected Integer doInBackground(Location... l) {
				try {
					Location location2 = location;

					if (l != null && l.length > 0) {
						location2 = l[0];
					}

					// Without a given location the locator's current one is used.
					if (location2 == null) {
						location2 = getVelsaNix().getLocator().getLocation();
					}

					if (location2 != null) {
						final int resolvedDistrictId = determineDistrictId(location2);
						if (resolvedDistrictId != -1) {
							return resolvedDistrictId;
						} else {
							try {
								final Geocoder geo = new Geocoder(OrderCreate.this, Locale.getDefault());
								final List<Address> addresses = geo.getFromLocation(location2.getLatitude(), location2.getLongitude(), 1);
								final Address address = addresses.get(0);
								final String locality = address.getLocality();
								final EDistrict d = EDatabase.findDistrictByName(locality);
								if (d != null) {
									Log.d("Success on finding the current district by locationProvider: id[" + OrderCreate.this.districtId + "] name[" + locality + "]");
									return d.getId();
								}
							} catch (Exception ex) {
								//Not found, proceed to return last used
							}
						}
					}

					// The first row of the recent orders gives an order id, and that stored order
					// supplies the district.
					final Cursor recent = getVelsaNix().getDatabase().queryRecentOrders();
					if (recent != null) {
						if (recent.getCount() >= 1) {
							recent.moveToNext();
							final String orderId = recent.getString(0);
							final int districtId = EOrder.fromCursor(getVelsaNix().getDatabase().queryOrder(orderId)).getDistrictId();
							recent.close();
							return districtId;
						} else {
							recent.close();
						}
					}
				} catch (Exception e) {
					Log.e("Failed to get coordinates for last known location: ", e);
				}
				return 0;
			}

			// No district found, or the same one while a selector was already opened, opens the
			// district picker only when either side is 0; a different id goes to setDistrict. E.g.
			// current 3 and found 5 switch to 5, with auto lookup back on when the device location
			// was used.
			@Override
			protected void onPostExecute(Integer districtId) {
				if ((districtId.equals(OrderCreate.this.districtId) && locationSelectorOpened) || districtId <= 0) {
					if (districtId == 0 || OrderCreate.this.districtId == 0) {
						OrderCreate.this.openDistrictPicker();
					}
				} else {
					if (OrderCreate.this.districtId != districtId) {
						OrderCreate.this.setDistrict(districtId);
						if (location == null) {
							OrderCreate.this.autoLocation = true;
						}
					}
				}

				locationRefreshing = false;

				// The guard is cleared before the follow-up lookup, which may itself call
				// refreshLocation again.
				if (districtId > 0 && callUpdateFromAddress) {
					OrderCreate.this.updateFromAddress(location);
				}
			}

			@Override
			protected void onPreExecute() {
				Log.d("App: Starting refreshLocation");
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Method called on receiving location change events.
	 *
	 * @param location Location object
	 */
	@Override
	protected void onFreshLocation(final Location location) {
		// Accepts locations better than 300 m whose time is in the future or at most one hour old.
		if (location.getAccuracy() < 300f && (location.getTime() > new Date().getTime() || new Date().getTime() - location.getTime() <= 60 * 60 * 1000)) {
			locationSelectorOpened = true;

			float distance = 0;

			// Distance is measured only against an older last location; otherwise it stays 0 and
			// only a first location can pass below.
			if (lastLocation != null && lastLocation.getTime() < location.getTime()) {
				final float[] results = new float[1];
				Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), location.getLatitude(), location.getLongitude(), results);
				distance = results[0];
			}

			// locationAccuracy keeps the best accuracy seen; 0 or -1 is replaced by this
			// location's accuracy.
			if (locationAccuracy <= 0 || locationAccuracy > location.getAccuracy()) {
				locationAccuracy = location.getAccuracy();
			}

			// A location is used when it is the first one or moved at least 10 m, is at most 10 m
			// worse than the best accuracy, and is newer; a best of 20 m lets 30 m through but not
			// 31 m.
			if (lastLocation == null || distance >= 10f) {
				if (location.getAccuracy() <= (locationAccuracy + 10f) || locationAccuracy == -1f) {
					if (lastLocation == null || lastLocation.getTime() < location.getTime()) {
						locationAccuracy = location.getAccuracy();
						// Turning autoLocation back on lets the lookup write the new address into
						// the pickup row.
						this.autoLocation = true;
						lastLocation = location;
						this.updateFromAddress(location);
					}
				}
			}
		}
	}

	/**
	 * Show date and time chooser dialog.
	 */
	private void showDateTimeSlider() {
		Toast.makeText(this, R.string.order_time_pick_hint, Toast.LENGTH_LONG).show();
		// The range is 20 minutes from now up to 30 days ahead in 5-minute steps; an existing
		// dispatch time is the start value, otherwise the earliest allowed one.
		final Calendar minimum = Calendar.getInstance();
		minimum.add(Calendar.MINUTE, 20);
		final Calendar now = Calendar.getInstance();
		now.setTimeInMillis(dispatchTime > 0 ? dispatchTime : minimum.getTimeInMillis());
		final Calendar maximum = Calendar.getInstance();
		maximum.add(Calendar.DATE, 30);
		// MINUTEINTERVAL is static on TimeLabeler, so this also applies to any slider built
		// afterwards.
		TimeLabeler.MINUTEINTERVAL = 5;
		final Dialog dialog = new DateTimeSlider(
				this,
				new DateSlider.OnDateSetListener() {
					@Override
					public void onDateSet(final DateSlider view, final Calendar selectedDate) {
						// Seconds are zeroed so the stored time matches the minute shown.
						selectedDate.set(Calendar.SECOND, 0);

						dispatchTime = selectedDate.getTimeInMillis();

						timeValue.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(dispatchTime));
						refreshPriceEstimation();
					}
				},
				now,
				minimum,
				maximum,
				5
		);

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialogInterface) {
				lt.velsanix.android.Utils.styleDialogTitle((Dialog) dialogInterface);
			}
		});

		dialog.show();
	}

	/**
	 * Fallback chooser: the first item opens the slider, the second resets the time to ASAP and
	 * reruns the estimate.
	 */
	private void showTimeOptions() {
		final CharSequence[] items = new CharSequence[2];
		items[0] = getString(R.string.order_time_option_later);
		items[1] = getString(R.string.order_time_option_now);

		final Dialog now = new AlertDialog.Builder(this).setTitle(R.string.order_time_dialog_title).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case 0:
						dialog.dismiss();
						showDateTimeSlider();
						break;
					case 1:
						timeValue.setText(R.string.order_time_asap);
						dispatchTime = 0;
						refreshPriceEstimation();
						dialog.dismiss();
						break;
				}
			}
		}).create();

		now.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialogInterface) {
				lt.velsanix.android.Utils.styleDialogTitle((Dialog) dialogInterface);
			}
		});

		now.show();
	}

	/**
	 * Display passenger dialog.
	 */
	private void showPassengerDialog() {
		this.passengerOptions = buildPassengerOptions();

		final Dialog pasd = new AlertDialog.Builder(this).setTitle(getString(R.string.passengers_dialog_title)).setSingleChoiceItems(passengerOptions, selectedPassengerOption, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The cap starts at 4 and rises to the largest maximum among companies not banned
				// in the district.
				int maxPassengersForCompanySelection = 4;

				try {
					if (districtId <= 0) {
						return;
					}

					FastList<ECompany> companies = EDatabase.getNotBannedCompanies(districtId);

					if (companies != null) {
						for (final ECompany c : companies) {
							if (c.getMaxPassengers() > maxPassengersForCompanySelection) {
								maxPassengersForCompanySelection = c.getMaxPassengers();
							}
						}
					}

					if (passengerOptions[which].toString().equals(getString(R.string.passengers_option_more))) {
						Toast.makeText(OrderCreate.this, getString(R.string.passengers_too_many) + " " + getString(R.string.passengers_choose_other_carriers), Toast.LENGTH_LONG).show();
						return;
					}
				} catch (Exception e) {
					Toast.makeText(OrderCreate.this, getString(R.string.passengers_too_many), Toast.LENGTH_SHORT).show();
					return;
				}

				// The default option is not a number, so parsing fails, passengers stays 0 and the
				// choice is cleared.
				int passengers = 0;

				try {
					try {
						passengers = Integer.valueOf(passengerOptions[which].toString());
					} catch (Exception ignored) {
					}

					// A cap of 6 rejects 7 with a toast and leaves the dialog open.
					if (passengers > maxPassengersForCompanySelection) {
						Toast.makeText(OrderCreate.this, getString(R.string.passengers_too_many), Toast.LENGTH_SHORT).show();
						return;
					}

					passengerCount = passengers;
					passengersValue.setText(passengerOptions[which]);
					dialog.dismiss();
					refreshPriceEstimation();
				} catch (Exception e) {
					Toast.makeText(OrderCreate.this, getString(R.string.passengers_too_many), Toast.LENGTH_SHORT).show();
				}
			}
		}).create();

		pasd.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialogInterface) {
				lt.velsanix.android.Utils.styleDialogTitle((Dialog) dialogInterface);
			}
		});

		pasd.show();
	}

	/**
	 * Turns a device location into pickup text in the background. Nothing happens while
	 * autoLocation is off or a lookup runs, and with no district set refreshLocation is asked for
	 * one first.
	 */
	private void updateFromAddress(final Location location) {
		if (!autoLocation || addressLookupRunning) {
			return;
		}

		if (districtId <= 0) {
			refreshLocation(location, true);
			return;
		}

		addressLookupRunning = true;

		new AsyncTask<Void, Void, Address>() {
			@SuppressLint("DefaultLocale")
			@SuppressWarnings({"ConstantConditions", "unchecked"})
			@Override
			protected Address doInBackground(Void... params) {
				Location l = location;

				// A missing location, or one more than an hour old, is replaced by the locator's;
				// if that one is missing or old too, no address is found.
				if (l == null || l.getTime() <= new Date().getTime() && new Date().getTime() - l.getTime() > 60 * 60 * 1000) {
					try {
						l = getVelsaNix().getLocator().getLocation();
						if (l == null || l.getTime() <= new Date().getTime() && new Date().getTime() - l.getTime() > 60 * 60 * 1000) {
							return null;
						}
						Log.d("App: Calling updateFromAddress @ window init: Got last known location:" + " acc[" + l.getAccuracy() + "] provider[" + l.getProvider() + "]");
					} catch (Exception e) {
						return null;
					}
				}

				Log.d("App: getAccuracy: " + String.valueOf(l.getAccuracy()));

				// Unless forced, a saved history address within a radius set by accuracy wins:
				// under 100 m uses 100, under 200 uses 200, under 300 uses 300, over 500 uses 500,
				// and 300 to 500 uses the accuracy itself, so 420 m gives 420.
				if (!forceLocationRefresh) {
					final List<Geo.GeoLocation> savedLocations = getVelsaNix().getDatabase().searchHistory(districtId, "");
					final double accuracy;
					if (l.getAccuracy() < 100f) {
						accuracy = 100d;
					} else if (l.getAccuracy() < 200f) {
						accuracy = 200d;
					} else if (l.getAccuracy() < 300f) {
						accuracy = 300d;
					} else if (l.getAccuracy() > 500f) {
						accuracy = 500d;
					} else {
						accuracy = l.getAccuracy();
					}
					for (Geo.GeoLocation savedLocation : savedLocations) {
						if (savedLocation.latitude != 0 && savedLocation.longitude != 0 && l.getLatitude() != 0 && l.getLongitude() != 0) {
							float[] distances = new float[1];
							Location.distanceBetween(savedLocation.latitude, savedLocation.longitude, l.getLatitude(), l.getLongitude(), distances);
							if (distances[0] < accuracy) {
								Address a = new Address(Locale.getDefault());
								a.setAddressLine(0, savedLocation.name);
								a.setLongitude(savedLocation.longitude);
								a.setLatitude(savedLocation.latitude);
								return a;
							}
						}
					}
				} else {
					forceLocationRefresh = false;
				}

				final EDistrict d = EDatabase.getDistrict(districtId);

				if (d == null) {
					return null;
				}

				// The reverse-geocoding client is built once; the base URL depends on the
				// district's country and Const.getServerUrl may replace it.
				if (nominatimClient == null) {
					String urlBase = "https://open.mapquestapi.com/nominatim/v1/";
					if (districtId > 0 && d.getCountry() != null && d.getCountry().getCountryCode().equalsIgnoreCase("lt")) {
						urlBase = "https://geo.maps.example/nominatim/";
					}
					urlBase = Const.getServerUrl("nominatim/", urlBase);
					nominatimClient = new JsonNominatimClient(urlBase, "info@mail.example");
				}

				// Locations worse than 300 m stop after the history check, so they can only match
				// saved addresses.
				if (l.getAccuracy() > 300f) {
					return null;
				}

				Address nominatimAddress = null;

				// Nominatim reverse lookup at zoom 18 with address details; only node or way
				// results are used. The first address element becomes the main component and the
				// city element sets the locality.
				final NominatimReverseRequest nominatimReversee = new NominatimReverseRequest();
				nominatimReversee.setZoom(18);
				nominatimReversee.setAddressDetails(true);
				nominatimReversee.setQuery(l.getLongitude(), l.getLatitude());
				try {
					final fr.calnotix.nominatim.model.Address nominatimResult = nominatimClient.getAddress(nominatimReversee);
					if (nominatimResult != null && (nominatimResult.getOsmType().equalsIgnoreCase("node") || nominatimResult.getOsmType().equalsIgnoreCase("way"))) {
						nominatimAddress = new Address(Locale.getDefault());
						if (nominatimResult.getLatitude() != 0d && nominatimResult.getLongitude() != 0d) {
							nominatimAddress.setLatitude(nominatimResult.getLatitude());
							nominatimAddress.setLongitude(nominatimResult.getLongitude());
						} else {
							nominatimAddress.setLatitude(l.getLatitude());
							nominatimAddress.setLongitude(l.getLongitude());
						}
						String nominatimMainAddressComponent = null;
						String nominatimHouseNumber = null;
						String nominatimRoad = null;
						String nominatimSuburb = null;
						if (nominatimResult.getAddressElements() != null) {
							for (AddressElement addressElement : nominatimResult.getAddressElements()) {
								if (nominatimMainAddressComponent == null) {
									nominatimMainAddressComponent = addressElement.getValue();
								}

								if (addressElement.getKey().equalsIgnoreCase("house_number")) {
									nominatimHouseNumber = addressElement.getValue();
								} else if (addressElement.getKey().equalsIgnoreCase("road")) {
									nominatimRoad = addressElement.getValue();
								}

								if (addressElement.getKey().equalsIgnoreCase("suburb")) {
									nominatimSuburb = addressElement.getValue();
								}

								if (addressElement.getKey().equalsIgnoreCase("city")) {
									nominatimAddress.setLocality(addressElement.getValue());
								}
							}
						}
						// Without a house number the display name is cut at the district name and
						// its last two characters dropped: "Main St 9, Town, Region" with district
						// Town gives "Main St 9". It returns here only with a digit; otherwise it
						// is kept as a late fallback.
						if (nominatimHouseNumber == null && nominatimMainAddressComponent != null && !nominatimMainAddressComponent.equalsIgnoreCase(nominatimRoad)) {
							String nominatimResultString = nominatimResult.getDisplayName();
							String[] splitNominatimResultString = nominatimResultString.split(d.getName());
							if (splitNominatimResultString.length > 1 && splitNominatimResultString[0].length() > 3) {
								nominatimResultString = splitNominatimResultString[0];
								nominatimResultString = nominatimResultString.substring(0, nominatimResultString.length() - 2);
								nominatimAddress.setAddressLine(0, nominatimResultString);
								if (nominatimAddress.getAddressLine(0).matches(".*\\d.*")) {
									return nominatimAddress;
								}
							} else {
								nominatimAddress = null;
							}
						} else if (nominatimHouseNumber != null && nominatimRoad != null) {
							String nominatimResultString = nominatimRoad + " " + nominatimHouseNumber;
							if (nominatimSuburb != null) {
								nominatimResultString = nominatimResultString.trim();
								nominatimResultString += ", " + nominatimSuburb;
							}
							if (nominatimMainAddressComponent != null && !nominatimMainAddressComponent.equals(nominatimHouseNumber)) {
								nominatimResultString = nominatimMainAddressComponent + " (" + nominatimResultString.trim() + ")";
							}
							nominatimAddress.setAddressLine(0, nominatimResultString);
							if (nominatimAddress.getAddressLine(0).matches(".*\\d.*")) {
								return nominatimAddress;
							}
						} else if (l.getAccuracy() < 200d && nominatimRoad != null) {
							String nominatimResultString = nominatimRoad;
							if (nominatimSuburb != null) {
								nominatimResultString = nominatimResultString.trim();
								nominatimResultString += ", " + nominatimSuburb;
							}
							if (nominatimMainAddressComponent != null && !nominatimMainAddressComponent.equals(nominatimRoad)) {
								nominatimResultString = nominatimMainAddressComponent + " (" + nominatimResultString.trim() + ")";
							}
							nominatimAddress.setAddressLine(0, nominatimResultString);
							if (nominatimAddress.getAddressLine(0).matches(".*\\d.*")) {
								return nominatimAddress;
							}
						} else {
							nominatimAddress = null;
						}
					}
				} catch (Exception e) {
					if (BuildConfig.debug) {
						e.printStackTrace();
					}
					nominatimAddress = null;
				}

				// Next the server's street lookup, used only when its text contains a digit.
				Address a = null;
				try {
					String addressString = ApiWrapper.getStreetNameAt(districtId, l.getLatitude(), l.getLongitude());

					if (addressString != null && addressString.length() > 0 && addressString.matches(".*\\d.*")) {
						a = new Address(Locale.getDefault());
						a.setAddressLine(0, addressString);
						a.setLatitude(l.getLatitude());
						a.setLongitude(l.getLongitude());

						if (a.getAddressLine(0).matches(".*\\d.*")) {
							return a;
						}
					} else {
						a = null;
					}
				} catch (Exception e) {
					Log.e("Failed to get address from API by location: ", e);
					a = null;
				}

				// Then the Android Geocoder: its first result is used when it has a thoroughfare,
				// its first line has a word character, and either that line has a digit or the
				// location is under 200 m.
				try {
					final Geocoder geo = new Geocoder(OrderCreate.this, Locale.getDefault());
					final List<Address> addresses = geo.getFromLocation(l.getLatitude(), l.getLongitude(), 1);
					final Address geocoded = addresses.get(0);

					Log.d("App: selectedDistrict[" + d.getName() + "] addressLocality[" + (geocoded.getLocality() != null ? geocoded.getLocality() : "null") + "]");

					if (geocoded.getThoroughfare() != null && (geocoded.getAddressLine(0).matches(".*\\d.*") || l.getAccuracy() < 200f) && geocoded.getAddressLine(0).matches(".*\\w.*")) {
						return geocoded;
					}
				} catch (Exception e) {
					Log.e("Failed to get address from Google by location: ", e);
				}

				// Then the Foursquare venue with the smallest reported distance, shown as "name
				// (street)" or just the name; any non-null venue array ends the lookup here.
				try {
					final CompactVenue[] venues = LocationSelector.searchFoursquareVenues(200, l.getLatitude(), l.getLongitude());

					if (venues != null) {
						double venueDistance = -1f;
						String venueAddress = null;

						for (final CompactVenue venue : venues) {
							final Double distance = venue.getLocation().getDistance();

							if (venueDistance < 0 || distance < venueDistance) {
								venueDistance = distance;
								final String street = venue.getLocation().getAddress();
								venueAddress = venue.getName() + ((street != null && street.length() > 0) ? " (" + street + ")" : "");
							}
						}

						final Address venueResult = new Address(Locale.getDefault());
						venueResult.setAddressLine(0, venueAddress);
						venueResult.setLatitude(l.getLatitude());
						venueResult.setLongitude(l.getLongitude());

						return venueResult;
					}
				} catch (Exception ignored) {
				}

				// Last resorts: a kept Nominatim address without digits, then a.
				if (nominatimAddress != null) {
					return nominatimAddress;
				}

				return a;
			}

			// With no address or district, the pickup picker opens only while no selector has been
			// opened, autoLocation is on, a district is set, neither location is known and
			// locationAccuracy is no longer -1.
			@Override
			protected void onPostExecute(Address ad) {
				fromProgress.setVisibility(View.INVISIBLE);
				fromValue.setVisibility(View.VISIBLE);
				addressLookupRunning = false;
				if (ad == null || districtId < 1) {
					if (!locationSelectorOpened && autoLocation && districtId > 0 && toLocation == null && fromLocation == null) {
						if (locationAccuracy >= 0f) {
							if (fromRow != null) {
								openFromPicker();
							}
						}
					}
					return;
				}
				final EDistrict d = EDatabase.getDistrict(districtId);

				Log.d("selectedDistrict[" + (d != null ? d.getName() : "null") + "] addressLocality[" + (ad.getLocality() != null ? ad.getLocality() : "null") + "]");

				if (d == null) {
					return;
				}

				final float[] results = new float[1];
				// An address more than 50 000 m (5 * 10000) from the district's point calls
				// refreshLocation(null, false) to determine the district again, without a
				// follow-up lookup.
				Location.distanceBetween(ad.getLatitude(), ad.getLongitude(), d.getLatitude(), d.getLongitude(), results);
				if (results[0] > 5 * 10000f) {
					refreshLocation(null, false);
					return;
				}

				String address = "";
				address += ad.getAddressLine(0);
				// The locality is appended only when it differs from the district name, and
				// street-type words are shortened, e.g. " prospektas" to " pr.".
				address += (ad.getLocality() != null && d.getName() != null && !ad.getLocality().equalsIgnoreCase(d.getName())) ? ", " + ad.getLocality() : "";
				address = address.replace(" prospektas", " pr.").replace(" aik\u0161t\u0117", " a.").replace(" gatv\u0117", " g.").replace(" al\u0117ja", " al.").replace(" plentas", " pl.");

				// The pickup text is replaced only while autoLocation is on, which then turns it
				// off and enables confirm; fromLocation and the estimate are updated either way.
				if (autoLocation && address != null && !address.equals("null")) {
					fromValue.setText(address);
					autoLocation = false;
					confirmButton.setEnabled(true);
				}
				invalidateMenu();
				fromLocation = new Geo.GeoLocation(ad.getLatitude(), ad.getLongitude(), address);
				refreshPriceEstimation();
			}

			@Override
			protected void onPreExecute() {
				fromProgress.setVisibility(View.VISIBLE);
				fromValue.setVisibility(View.GONE);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Set remembered district name.
	 *
	 * @param districtId District id
	 */
	@SuppressWarnings("ConstantConditions")
	private void setDistrict(final int districtId) {
		// Ids below 1 or equal to the current one change nothing. A new district clears both
		// addresses and the estimate, disables confirm, stores PREFS_DISTRICT_ID and marks payment
		// methods for download on the next onResume.
		if (districtId >= 1 && this.districtId != districtId) {
			this.districtId = districtId;
			cityValue.setText(EDatabase.describeDistrict(this.districtId));

			this.confirmButton.setEnabled(false);

			this.invalidateMenu();

			this.fromValue.setText(R.string.address_not_set);
			this.toValue.setText(R.string.address_not_set);

			this.fromLocation = null;
			this.toLocation = null;

			this.estimationDescriptionView.setVisibility(View.VISIBLE);
			this.estimationValue.setVisibility(View.GONE);
			this.estimationValue.setText("");

			SharedPreferences.Editor e = getVelsaNix().getPrefs().edit();
			e.putInt("PREFS_DISTRICT_ID", districtId);
			e.apply();

			this.checkPassengerCapacity();

			this.refreshPriceEstimation();

			getVelsaNix().getPrefs().edit().putBoolean("PREFS_SHOULD_REFRESH_PAYMENT_METHODS", true).apply();

			this.checkPaymentMethod(true, false);
		}
	}

	/**
	 * Updates the carriers summary, then resets a chosen passenger count that no company not
	 * banned in the district can carry.
	 */
	private void checkPassengerCapacity() {
		Log.d("App: checkPassengerCapacity");

		if (districtId <= 0) {
			return;
		}

		try {
			EDistrict d = EDatabase.getDistrict(districtId);
			if (d != null && d.getCompanies().size() > 0) {
				String carriersText = getResources().getString(R.string.order_carriers_selected);
				FastList<ECompany> filteredCarriers = EDatabase.getDistrictCompaniesFiltered(districtId);
				// The carriers text gets the filtered company count and the active company count,
				// in that order.
				carriersText = String.format(carriersText, filteredCarriers != null ? filteredCarriers.size() : 0, d.countActiveCompanies());
				carriersValue.setText(carriersText);
			}
		} catch (Exception e) {
		}

		if (passengerCount <= 0) {
			return;
		}

		// Unlike the dialog, the cap starts at 0 here, so a district with no eligible company
		// shows the load error; 7 passengers with a largest capacity of 6 shows the too-many toast
		// and resets to the default.
		int maxPassengersForCompanySelection = 0;
		FastList<ECompany> companies = EDatabase.getNotBannedCompanies(districtId);

		if (companies != null) {
			for (final ECompany c : companies) {
				if (c.getMaxPassengers() > maxPassengersForCompanySelection) {
					maxPassengersForCompanySelection = c.getMaxPassengers();
				}
			}
		}

		if (this.passengerCount > maxPassengersForCompanySelection) {
			if (maxPassengersForCompanySelection == 0) {
				showLoadErrorDialog();
			} else {
				Toast.makeText(this, R.string.passengers_too_many, Toast.LENGTH_LONG).show();
			}
			this.passengerCount = 0;
			this.passengersValue.setText(R.string.passengers_default);
			this.estimationDescriptionView.setVisibility(View.VISIBLE);
			this.estimationValue.setVisibility(View.GONE);
			this.estimationValue.setText("");
		}
	}

	/**
	 * Returns whether the selected payment type can be used in the district, optionally updating
	 * the payment row and showing the alert when it cannot. An unknown method or a null type is
	 * first replaced by type "1" with no id.
	 */
	private boolean checkPaymentMethod(boolean updateText, boolean showError) {
		Log.d("App: checkPaymentMethod");

		String title = null;

		boolean selectedPaymentMethodValid;

		EPaymentMethod paymentMethod = EDatabase.findPaymentMethod(paymentMethodId, paymentMethodType);
		if (paymentMethod == null) {
			paymentMethodId = null;
			paymentMethodType = "1";
		}

		if (paymentMethodType == null) {
			paymentMethodId = null;
			paymentMethodType = "1";
		}

		// Type "1" is always accepted; any other type is accepted when some company not banned in
		// the district lists it, e.g. "3" with a company whose getPaymentMethods holds 3.
		if (paymentMethodType.equals("1")) {
			selectedPaymentMethodValid = true;
		} else {
			selectedPaymentMethodValid = false;

			FastList<ECompany> companies = null;
			try {
				companies = EDatabase.getNotBannedCompanies(districtId);
			} catch (Exception e) {
			}

			if (companies != null) {
				try {
					for (final ECompany c : companies) {
						if (c.getPaymentMethods() != null && c.getPaymentMethods().length > 0) {
							for (final int type : c.getPaymentMethods()) {
								if (paymentMethodType.equals(Integer.toString(type))) {
									selectedPaymentMethodValid = true;
									break;
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}

		if (updateText) {
			try {
				EPaymentMethod selected = EDatabase.findPaymentMethod(paymentMethodId, paymentMethodType);
				title = (selected != null) ? selected.getTitle() : null;
			} catch (Exception ignored) {
			}

			if (title != null) {
				paymentValue.setText(title);
			} else {
				paymentValue.setText(getString(R.string.address_not_set));
			}
		}

		if (!selectedPaymentMethodValid && showError) {
			try {
				showAlertDialog();
			} catch (Exception ee) {
			}
		}

		return selectedPaymentMethodValid;
	}

	/**
	 * Analyse and find user location district.
	 *
	 * @param location Location
	 * @return District id if available
	 */
	private int determineDistrictId(Location location) {
		int districtId = -1;
		float longitudeLineDistance = -1;

		try {
			for (ECountry country : EDatabase.getCountries()) {
				for (EDistrict district : country.getDistricts().values()) {
					float[] results = new float[1];
					Location.distanceBetween(location.getLatitude(), location.getLongitude(), district.getLatitude(), district.getLongitude(), results);
					float distance = results[0];
					// Keeps the nearest district point closer than 50 000 m across all countries;
					// -1 remains when none is that close or the lookup throws.
					if (distance < 50000f && (longitudeLineDistance == -1 || distance < longitudeLineDistance)) {
						districtId = district.getId();
						longitudeLineDistance = distance;
					}
				}
			}
		} catch (Exception ignored) {
		}

		return districtId;
	}

	/**
	 * Options are the default label followed by 5 up to the largest company capacity, at least 4;
	 * capacity 7 and passengerCount 6 give default, 5, 6, 7 with index 6 - 5 + 1 = 2 checked. A
	 * cap of 4 leaves only the default.
	 */
	private CharSequence[] buildPassengerOptions() {
		ArrayList<CharSequence> options = new ArrayList<>();
		options.add(getString(R.string.passengers_default));
		selectedPassengerOption = 0;
		int maxPassengersForCompanySelection = 4;
		FastList<ECompany> companies = EDatabase.getNotBannedCompanies(districtId);
		if (companies != null) {
			for (final ECompany c : companies) {
				if (c.getMaxPassengers() > maxPassengersForCompanySelection) {
					maxPassengersForCompanySelection = c.getMaxPassengers();
				}
			}
		}
		for (int i = 5; i <= maxPassengersForCompanySelection; i++) {
			options.add(Integer.toString(i));

			if (i == passengerCount) {
				selectedPassengerOption = i - 5 + 1;
			}
		}

		CharSequence[] out = new CharSequence[options.size()];
		for (int i = 0; i < options.size(); i++) {
			out[i] = options.get(i);
		}

		return out;
	}

	/**
	 * The listener is cleared and the dialog dismissed before the date picker opens.
	 */
	@Override
	public void onChangeClicked() {
		if (dispatchChangeDialog != null) {
			dispatchChangeDialog.clearListener();
			try {
				this.dispatchChangeDialog.dismiss();
			} catch (Exception ignored) {
			}
		}

		showDateTimePicker();
	}

	/**
	 * Through this method we'r invalidating menu to get menu redrawn.
	 */
	void invalidateMenu() {
		supportInvalidateOptionsMenu();
	}

	/**
	 * Replaces any dialog still shown with a new one that reports back through onChangeClicked and
	 * onResetClicked.
	 */
	public void showDispatchChangeDialog() {
		if (dispatchChangeDialog != null) {
			dispatchChangeDialog.clearListener();
			try {
				dispatchChangeDialog.dismiss();
			} catch (Exception ignored) {
			}
		}

		dispatchChangeDialog = new DispatchChangeDialog();
		dispatchChangeDialog.setListener(this);
		dispatchChangeDialog.show(getSupportFragmentManager(), "DispatchChangeDialog");
	}


	/**
	 * Computes one estimate: geocodes missing coordinates, fetches a route, stores its raw JSON as
	 * the "current" directions and asks the server for prices.
	 */
	private final class PriceEstimationTask extends AsyncTask<Void, Void, EDistanceCalcResult> {
		private String fromText = null;

		/**
		 * Evaluated when the task is built on the UI thread, so the row texts at refresh time
		 * decide whether an estimate runs.
		 */
		private final boolean hasBothAddresses = !fromValue.getText().toString().equals(getString(R.string.address_not_set)) && !toValue.getText().toString().equals(getString(R.string.address_not_set));
		private final boolean hasFromAddress = !fromValue.getText().toString().equals(getString(R.string.address_not_set));

		public PriceEstimationTask() {
		}

		@Override
		protected EDistanceCalcResult doInBackground(Void... params) {
			if (!hasBothAddresses) {
				return null;
			}

			EDistrict district = EDatabase.getDistrict(districtId);

			if (district == null) {
				return null;
			}

			// Coordinates found from text are written into the activity's fields, so placeOrder
			// sends them too.
			if (fromLocation == null && fromText != null) {
				if (district.getCountry() == null) {
					return null;
				}
				fromLocation = Geo.getCoordinates(OrderCreate.this, fromText, district);
			}

			// Without pickup coordinates the last accepted device location becomes the route
			// start.
			if (fromLocation == null && lastLocation == null) {
				return null;
			}

			if (toLocation == null && toValue != null) {
				if (district.getCountry() == null) {
					return null;
				}

				toLocation = Geo.getCoordinates(OrderCreate.this, toValue.getText().toString(), district);
			}

			if (toLocation == null) {
				return null;
			}

			Geo.GeoResponse response;

			try {
				response = Geo.getRoute(
						(fromLocation == null) ? new Geo.GeoLocation(lastLocation.getLatitude(), lastLocation.getLongitude()) : new Geo.GeoLocation(fromLocation.latitude, fromLocation.longitude),
						new Geo.GeoLocation(toLocation.latitude, toLocation.longitude),
						dispatchTime
				);
			} catch (Exception e) {
				response = null;
			}

			if (response == null) {
				return null;
			}

			// The raw route is kept under "current" for the order; placeOrder moves it to the
			// order id on success.
			getVelsaNix().getDatabase().addOrderDirections("current", response.getRawJson());

			if (response.getDistanceMeters() <= 0) {
				return null;
			}

			EUser user = null;
			try {
				user = VelsaNix.getInstance().getCurrentUser();
			} catch (Exception ignored) {
			}

			// The server prices the route distance, duration, time, passengers and payment method,
			// with the device location as pickup when fromLocation is null.
			String priceData = (fromLocation == null) ? ApiWrapper.calculatePrice(
					user,
					districtId,
					response.getDistanceMeters(),
					dispatchTime,
					new Geo.GeoLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), null),
					toLocation,
					passengerCount,
					response.getDurationSeconds(),
					paymentMethodId,
					paymentMethodType
			) : ApiWrapper.calculatePrice(
					user,
					districtId,
					response.getDistanceMeters(),
					dispatchTime,
					fromLocation,
					toLocation,
					passengerCount,
					response.getDurationSeconds(),
					paymentMethodId,
					paymentMethodType
			);

			if (priceData == null) {
				return null;
			}

			return new EDistanceCalcResult(districtId, response.getDistanceMeters(), priceData, response.getDurationSeconds(), response.getPolyline());
		}

		/**
		 * Only a pickup brings the hint text back and clears the saved estimate; neither address
		 * changes nothing. Any failure hides the estimate and clears what is saved.
		 */
		@Override
		protected void onPostExecute(EDistanceCalcResult result) {
			estimationProgress.setVisibility(View.GONE);

			if (!hasBothAddresses) {
				if (hasFromAddress) {
					estimationDescriptionView.setVisibility(View.VISIBLE);
					estimationValue.setVisibility(View.GONE);
					estimationProgress.setVisibility(View.GONE);
					getVelsaNix().getPrefs().edit().remove("PREFS_ESTIMATION").remove("PREFS_ESTIMATION_PRICES").apply();
				}
				return;
			}

			if (result != null) {
				try {
					if (districtId <= 0) {
						return;
					}

					if (result.minPrice == null || result.maxPrice == null) {
						Log.d("Calculate price does not have min and max values");
						estimationDescriptionView.setVisibility(View.GONE);
						estimationValue.setVisibility(View.GONE);
						estimationProgress.setVisibility(View.GONE);
						getVelsaNix().getPrefs().edit().remove("PREFS_ESTIMATION").remove("PREFS_ESTIMATION_PRICES").apply();
						return;
					}

					String format = new DecimalFormat("0.00").format(result.minPrice) + (!result.minPrice.equals(result.maxPrice) ? "-" + new DecimalFormat("0.00").format(result.maxPrice) : "");
					format = getString(R.string.order_estimated_price) + " <b>" + format + " " + EDatabase.getDistrict(districtId).getCountry().getCurrencyCode();
					format += ", ~" + new DecimalFormat("0.##").format(result.tariffId / 1000d) + " km</b>";

					// Same formatting and values as in restorePriceEstimation.
					distanceKm = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(result.tariffId / 1000d);
					if (result.passengerCount > 0) {
						durationSec = Integer.toString(result.passengerCount);
					}
					if (result.pickupAddress != null) {
						route = result.pickupAddress;
					}
					priceId = result.priceId;

					if (Build.VERSION.SDK_INT >= 24) {
						estimationValue.setText(Html.fromHtml(format, Html.FROM_HTML_MODE_LEGACY));
					} else {
						estimationValue.setText(Html.fromHtml(format));
					}

					estimationDescriptionView.setVisibility(View.GONE);
					estimationValue.setVisibility(View.VISIBLE);

					try {
						// The raw price response is saved as well, under PREFS_ESTIMATION_PRICES.
						getVelsaNix().getPrefs().edit().putString("PREFS_ESTIMATION", new Gson().toJson(result, EDistanceCalcResult.class)).putString("PREFS_ESTIMATION_PRICES", result.response).apply();
					} catch (Exception ee) {
						getVelsaNix().getPrefs().edit().remove("PREFS_ESTIMATION").remove("PREFS_ESTIMATION_PRICES").apply();
					}

					return;
				} catch (Exception e) {
					Log.e("Failed to display price estimate: ", e);
				}
			}

			estimationDescriptionView.setVisibility(View.GONE);
			estimationValue.setVisibility(View.GONE);
			estimationProgress.setVisibility(View.GONE);

			getVelsaNix().getPrefs().edit().remove("PREFS_ESTIMATION").remove("PREFS_ESTIMATION_PRICES").apply();
		}

		/**
		 * Runs on the UI thread before doInBackground: reads the pickup text, clears the saved
		 * estimate and "current" directions, and shows progress only when an estimate will really
		 * run.
		 */
		@Override
		protected void onPreExecute() {
			if (!isFinishing()) {
				fromText = fromValue.getText().toString();
			}

			getVelsaNix().getPrefs().edit().remove("PREFS_ESTIMATION").remove("PREFS_ESTIMATION_PRICES").apply();
			getVelsaNix().getDatabase().deleteOrderDirections("current");

			if (!hasBothAddresses) {
				return;
			}

			if (districtId <= 0) {
				return;
			}

			Log.d("App: PriceEstimationTask");

			OrderCreate.priceRefreshPending = false;
			OrderCreate.estimationReloadPending = false;

			estimationDescriptionView.setVisibility(View.GONE);
			estimationValue.setVisibility(View.GONE);
			estimationProgress.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Downloads the district's payment methods after a 750 ms pause and saves them when the reply
	 * is a non-empty JSON array.
	 */
	@SuppressWarnings({"unchecked", "ConstantConditions"})
	private class PaymentMethodsUpdateAsyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(final Void... params) {
			try {
				Thread.sleep(750L);
			} catch (Exception ignored) {
			}

			final ApiResponse paymentMethodsResponse = ApiWrapper.getPaymentMethods(
					OrderCreate.this.getVelsaNix().getCurrentUser(),
					OrderCreate.this.districtId
			);

			boolean result = false;

			if (paymentMethodsResponse != null && paymentMethodsResponse.getBody() != null) {
				try {
					final JSONArray jsonPaymentMethodsArray = new JSONArray(paymentMethodsResponse.getBody());
					if (jsonPaymentMethodsArray.length() > 0) {
						final EPaymentMethod[] methodsArray = new GsonBuilder().registerTypeAdapter(EPaymentMethod.class, new EPaymentMethod.Deserializer()).create().fromJson(jsonPaymentMethodsArray.toString(), EPaymentMethod[].class);
						OrderCreate.this.getVelsaNix().getDatabase().savePaymentMethods(methodsArray);
						result = true;
					}
				} catch (Exception e) {
					if (BuildConfig.debug) {
						e.printStackTrace();
					}
				}
			}

			return result;
		}

		// Only a successful, uncancelled run rechecks the payment row; the refresh preference is
		// cleared and the row restored in every case.
		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			if (!OrderCreate.this.isFinishing() && !isCancelled() && result) {
				try {
					OrderCreate.this.checkPaymentMethod(true, false);
				} catch (Exception e) {
				}
			}

			try {
				OrderCreate.this.getVelsaNix().getPrefs().edit().putBoolean("PREFS_SHOULD_REFRESH_PAYMENT_METHODS", false).apply();
				paymentValue.setVisibility(View.VISIBLE);
				paymentProgress.setVisibility(View.INVISIBLE);
				invalidateMenu();
			} catch (Exception ignored) {
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			paymentValue.setVisibility(View.INVISIBLE);
			paymentProgress.setVisibility(View.VISIBLE);
			invalidateMenu();
		}
	}

	/**
	 * Asks the next onResume to open the carriers screen.
	 */
	public static void requestCompaniesOnResume() {
		companiesRequested = true;
	}

	/**
	 * Asks the next onRestart to rerun the estimate.
	 */
	public static void requestPriceRefresh() {
		priceRefreshPending = true;
	}

	/**
	 * Asks the next onRestart to show the saved estimate again, unless a refresh is also pending.
	 */
	public static void requestEstimationReload() {
		estimationReloadPending = true;
	}

	/**
	 * The range runs from now to now + 2592000000 ms, which is 30 days; the start value is the
	 * dispatch time or now + 1200000 ms, 20 minutes. Seconds are zeroed, a null date means ASAP,
	 * and the estimate reruns either way.
	 */
	public void showDateTimePicker() {
		long currentTimeMillis = System.currentTimeMillis();
		Date minDate = new Date();
		minDate.setTime(currentTimeMillis);
		Date initialDate = new Date();
		initialDate.setTime(dispatchTime > 0 ? dispatchTime : (minDate.getTime() + 1200000));
		Date maxDate = new Date();
		maxDate.setTime(currentTimeMillis + 2592000000L);

		dateTimePicker = new SlideDateTimePicker.Builder(getSupportFragmentManager()).setListener(new SlideDateTimeListener() {
			@Override
			public void onDateTimeSet(final Date date) {
				if(date != null) {
					Calendar cal = new GregorianCalendar();
					cal.setTime(date);
					cal.set(Calendar.SECOND, 0);
					dispatchTime = cal.getTimeInMillis();
					timeValue.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(dispatchTime));
				} else {
					dispatchTime = 0;
					timeValue.setText(R.string.order_time_asap);
				}
				refreshPriceEstimation();
			}
		}).setInitialDate(initialDate).setMinDate(minDate).setMaxDate(maxDate).setIs24HourTime(true).setThemeColor(Color.parseColor("#e0bc31")).build();

		dateTimePicker.show();
	}

	/**
	 * Resets the reservation to ASAP and reruns the estimate.
	 */
	@Override
	public void onResetClicked() {
		if (dispatchChangeDialog != null) {
			dispatchChangeDialog.clearListener();
			try {
				dispatchChangeDialog.dismiss();
			} catch (Exception ignored) {
			}
		}

		dispatchTime = 0;
		timeValue.setText(R.string.order_time_asap);
		refreshPriceEstimation();
	}

	/**
	 * After the base handling, opens the carriers screen with the same extras the carriers row
	 * sends, when a district is set.
	 */
	@Override
	public void onYesClicked2() {
		super.onYesClicked2();
		if (districtId > 0) {
			startActivity(
					new Intent(
							OrderCreate.this,
							OrderCompanies.class
					)
							.putExtra("ACTIVITY_REQUEST_ORDER_COMPANIES_DISTRICT_ID", districtId)
							.putExtra("EXTRA_PRICE_ESTIMATION_EXECUTE", !fromValue.getText().toString().equals(getString(R.string.address_not_set)) && !toValue.getText().toString().equals(getString(R.string.address_not_set)))
							.putExtra("EXTRA_PRICE_ESTIMATION_LOCATION_FROM", fromLocation != null ? fromLocation.toString() : null)
							.putExtra("EXTRA_PRICE_ESTIMATION_LOCATION_TO", toLocation != null ? toLocation.toString() : null)
							.putExtra("EXTRA_PRICE_ESTIMATION_DISPATCH", dispatchTime)
							.putExtra("EXTRA_PRICE_ESTIMATION_PASSENGER_COUNT", passengerCount)
							.putExtra("EXTRA_SELECTED_PAYMENT_METHOD_ID", paymentMethodId)
							.putExtra("EXTRA_SELECTED_PAYMENT_METHOD_TYPE", paymentMethodType)
			);
		}
	}

	/**
	 * Continues with placeOrder; once its carriers preference has been set to false by an earlier
	 * attempt, that check no longer interrupts.
	 */
	@Override
	public void onNoClicked2() {
		super.onNoClicked2();
		this.placeOrder();
	}


	@Override
	public void onNoClicked() {
		super.onNoClicked();
		this.handleAuth(false);
	}
}
