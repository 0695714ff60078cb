/*
 * Builds the parameter list for a new order and submits it through ApiWrapper.createOrder on a
 * background thread, then hands the response to a weakly held client. The parameters come from the
 * district, the payment method found in EDatabase, the addresses, the pickup, destination and pin
 * coordinates, comments, a reservation time, device GPS, a route and a price id. The order is sent
 * only when the district has at least one non-banned company and the list is not just the company
 * with the fixed id. Otherwise the result is null. Before sending, an analytics event records the
 * district and its company selection counts.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.util.Pair;

import com.tyczj.mapnavigator.Directions;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javolution.util.FastList;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.VelsaNix;
import lt.velsanix.android.api.ApiResponse;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.model.ECompany;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.model.EPaymentMethod;
import lt.velsanix.android.model.EUser;
import lt.velsanix.android.service.Gcm;
import lt.velsanix.android.util.geo.Geo;

import org.json.JSONObject;

public class CreateOrderTask extends AsyncTask<Void, Void, ApiResponse> {

	private final WeakReference<ICreateOrderTaskClient> clientRef;
	private final int districtId;
	private final String paymentKey;
	private final String paymentSubKey;
	private final boolean isLargeVehicle;
	private final String fromAddress;
	private final String toAddress;
	private final Geo.GeoLocation pickupLocation;
	private final Geo.GeoLocation pinLocation;
	private final Geo.GeoLocation destinationLocation;
	private final String comments;
	private final long reservationTime;
	private final Location gpsLocation;
	private final Directions route;
	private final EUser user;
	private final String priceId;
	private final WeakReference<Context> contextRef;
	private final boolean notificationsEnabled;

	public CreateOrderTask(ICreateOrderTaskClient client, int districtId, String paymentKey, String paymentSubKey, boolean isLargeVehicle, String fromAddress, String toAddress, Geo.GeoLocation currentGeoLocation, Geo.GeoLocation clickedLocation, Geo.GeoLocation pinLocation, Geo.GeoLocation destinationLocation, String comments, long reservationTime, Location gpsLocation, Directions route, EUser user, boolean notificationsEnabled, String priceId) {
		// The client must itself be a Context; the cast throws ClassCastException for a client
		// that is not one.
		this.contextRef = new WeakReference<>((Context) client);
		this.clientRef = new WeakReference<>(client);
		this.districtId = districtId;
		this.paymentKey = paymentKey;
		this.paymentSubKey = paymentSubKey;
		this.isLargeVehicle = isLargeVehicle;
		this.fromAddress = fromAddress;
		this.toAddress = toAddress;
		// A clicked location, when given, takes precedence over the current location as the pickup
		// point.
		this.pickupLocation = clickedLocation == null ? currentGeoLocation : clickedLocation;
		this.pinLocation = pinLocation;
		this.destinationLocation = destinationLocation;
		this.comments = comments;
		this.reservationTime = reservationTime;
		this.gpsLocation = gpsLocation;
		this.route = route;
		this.user = user;
		this.notificationsEnabled = notificationsEnabled;
		this.priceId = priceId;
	}

	private void logDebug(String msg) {
		// produces no output; only the debug flag is read
		BuildConfig.debug.booleanValue();
	}


	@Override
	protected void onPreExecute() {
		ICreateOrderTaskClient client = clientRef.get();
		if (client != null)
			client.onOrderCreateStarted();
	}

	@Override
	protected ApiResponse doInBackground(Void... params) {
		try {
			// The task pauses for 250 ms before building the request; an interrupt is swallowed
			// and the task carries on.
			Thread.sleep(250);
		} catch (Exception e) {
			// ignore
		}

		// These are ordered name/value pairs whose values are mostly Strings; payment_data is a
		// JSONObject, and timeSec is passed in whatever type the route returns.
		FastList<Pair<String, Object>> apiParams = new FastList<Pair<String, Object>>();
		apiParams.add(new Pair<String, Object>("districtID", String.valueOf(districtId)));
		EPaymentMethod m = EDatabase.findPaymentMethod(paymentKey, paymentSubKey);
		if (m != null) {
			if (m.getId() != null)
				apiParams.add(new Pair<String, Object>("payment_id", m.getId()));
			apiParams.add(new Pair<String, Object>("payment_type", m.getType()));
			String paymentData = m.getPaymentData();
			if (paymentData != null && paymentData.length() > 0) {
				// Payment data that is not valid JSON is left out rather than failing the order.
				try {
					JSONObject obj = new JSONObject(paymentData);
					apiParams.add(new Pair<String, Object>("payment_data", obj));
				} catch (Exception e) {
					// ignore
				}
			}
		}
		apiParams.add(new Pair<String, Object>("passengers", isLargeVehicle ? "5" : "0"));

		// fromAddress and toAddress must be non-null; blank ones are omitted and the rest are sent
		// trimmed.
		if (fromAddress.trim().length() > 0)
			apiParams.add(new Pair<String, Object>("fromAddress", fromAddress.trim()));
		if (toAddress.trim().length() > 0)
			apiParams.add(new Pair<String, Object>("toAddress", toAddress.trim()));

		// A zero in either coordinate means no location, so that point's parameters are not sent.
		if (pickupLocation != null && pickupLocation.latitude != 0 && pickupLocation.longitude != 0) {
			apiParams.add(new Pair<String, Object>("latitude", String.valueOf(pickupLocation.latitude)));
			apiParams.add(new Pair<String, Object>("longitude", String.valueOf(pickupLocation.longitude)));
		}

		if (destinationLocation != null && destinationLocation.latitude != 0 && destinationLocation.longitude != 0) {
			apiParams.add(new Pair<String, Object>("dest_latitude", String.valueOf(destinationLocation.latitude)));
			apiParams.add(new Pair<String, Object>("dest_longitude", String.valueOf(destinationLocation.longitude)));
		}

		if (pinLocation != null && pinLocation.latitude != 0 && pinLocation.longitude != 0) {
			// For example, pickup 10.5,20.25 and pin 10.5,20.25 send no pin, while any exact
			// difference in either coordinate sends it.
			if (pickupLocation == null || pickupLocation.latitude == 0 || pickupLocation.longitude == 0 || (pickupLocation.latitude != pinLocation.latitude || pickupLocation.longitude != pinLocation.longitude)) {
				// send pin location only if it differs from pickup location
				apiParams.add(new Pair<String, Object>("pin_latitude", String.valueOf(pinLocation.latitude)));
				apiParams.add(new Pair<String, Object>("pin_longitude", String.valueOf(pinLocation.longitude)));
			}
		}

		if (comments != null && comments.length() > 0)
			apiParams.add(new Pair<String, Object>("comments", comments));

		// A reservation time of 0 or less omits reservationDate; otherwise the time is formatted
		// in the device's default time zone with no offset.
		if (reservationTime > 0) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
			String reservationDate = formatter.format(new Date(reservationTime));
			apiParams.add(new Pair<String, Object>("reservationDate", reservationDate));
		}

		// This joins the non-banned company ids with semicolons, e.g. A, B, C gives A;B;C, where a
		// null id appends the text null, and it notes whether the fixed priority id and any other
		// id appear.
		FastList<ECompany> companies = EDatabase.getNotBannedCompanies(districtId);
		if (companies != null) {
			String c = "";
			boolean hasPriorityCompany = false;
			boolean hasNotPriorityCompany = false;
			for (ECompany o : companies) {
				if (c.length() > 0)
					c += ";";

				if (o.getCompanyId() != null && o.getCompanyId().contains("6e42de6c-f191-4294-a8ef-6365c6898e33")) {
					hasPriorityCompany = true;
				} else {
					hasNotPriorityCompany = true;
				}
				c += o.getCompanyId();
			}

			// A list holding only the priority company returns null, while the priority company
			// plus any other is sent; an empty list is never sent.
			if (c.length() >= 1 && (!hasPriorityCompany || hasNotPriorityCompany)) {

				apiParams.add(new Pair<String, Object>("SelectedCompaniesID", c));

				if (gpsLocation != null) {
					apiParams.add(new Pair<String, Object>("gps_latitude", Double.toString(gpsLocation.getLatitude())));
					apiParams.add(new Pair<String, Object>("gps_longitude", Double.toString(gpsLocation.getLongitude())));
					if (gpsLocation.hasAccuracy())
						apiParams.add(new Pair<String, Object>("gps_accuracy", Integer.toString(Math.round(gpsLocation.getAccuracy()))));
				}

				if (route != null) {
					// The distance goes out in kilometres with at most two decimals and a dot
					// separator, e.g. 12340 m gives 12.34 and 12000 m gives 12.
					if (route.getDistanceInMeters() > 0)
						apiParams.add(new Pair<String, Object>("km", new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(route.getDistanceInMeters() / 1000d)));

					if (route.getDurationInSeconds() > 0)
						apiParams.add(new Pair<String, Object>("timeSec", route.getDurationInSeconds()));

					if (route.getRoutePolyline() != null && route.getRoutePolyline().trim().length() > 0)
						apiParams.add(new Pair<String, Object>("route", route.getRoutePolyline()));
				}

				if (priceId != null) {
					apiParams.add(new Pair<String, Object>("priceId", priceId));
				}

				// A context collected since construction cancels the task, so onOrderCreated is
				// not called.
				Context context = contextRef.get();
				if (context == null) {
					cancel(true);
					return null;
				}

				String pushId = new Gcm().getRegistrationId(context);

				// railUpdate is true when there is no push registration id or when notifications
				// are disabled.
				boolean railUpdate = pushId.length() == 0;
				if (!notificationsEnabled) railUpdate = true;

				Bundle bundle = new Bundle();
				bundle.putString("From", "ASM");
				bundle.putString("District_id", Integer.toString(districtId));
				try {
					// The district is looked up in two separate try blocks, so a failed name
					// lookup does not stop the company counts.
					EDistrict d = EDatabase.getDistrict(districtId);
					if (d != null) {
						bundle.putString("District_name", d.getName());
					}
				} catch (Exception e) {
					// ignore
				}
				try {
					EDistrict d = EDatabase.getDistrict(districtId);
					int selected = 0, unselected = 0;
					boolean selectedPriority = false;
					if (d != null) {
						// This counts all of the district's companies, with banned ones as
						// unselected, and adds one bundle entry keyed by each company id.
						for (ECompany cm : d.getCompanies().values()) {
							if (cm.isBanned())
								unselected++;
							else
								selected++;
							if (cm.getCompanyId() != null && cm.getCompanyId().contains("6e42de6c-f191-4294-a8ef-6365c6898e33")) {
								// If several ids match, the last matching company decides the
								// flag.
								selectedPriority = !cm.isBanned();
							}
							bundle.putString(cm.getCompanyId(), cm.isBanned() ? "Unselected" : "Selected");
						}
					}
					logDebug("Carriers selected count=" + selected);
					logDebug("Carriers unselected count=" + unselected);
					logDebug("Is priority selected=" + selectedPriority);
					bundle.putString("Selected_carriers_count", Integer.toString(selected));
					bundle.putString("Unselected_carriers_count", Integer.toString(unselected));
					bundle.putString("Is_priority_selected", selectedPriority ? "Selected" : "Unselected");
				} catch (Exception e) {
					if (BuildConfig.debug)
						e.printStackTrace();
				}
				try {
					// An analytics failure is printed only in debug builds and does not stop the
					// order.
					VelsaNix.getInstance().getAnalytics().logEvent("Clicked_order_car", bundle);
				} catch (Exception e) {
					if (BuildConfig.debug)
						e.printStackTrace();
				}
				// This call is not inside a try block, so an exception here is not turned into a
				// null result.
				return ApiWrapper.createOrder(user, apiParams, railUpdate);

			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(ApiResponse response) {
		// The client receives null when the company check fails, so onOrderCreated must accept a
		// null response.
		if (!isCancelled()) {
			ICreateOrderTaskClient client = clientRef.get();
			if (client != null)
				client.onOrderCreated(response);
		}
	}

}
