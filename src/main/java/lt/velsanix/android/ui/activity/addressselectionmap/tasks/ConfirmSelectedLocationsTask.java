/*
 * Resolves the pickup and destination addresses to coordinates on a background thread when the
 * supplied locations are missing. It then tells the client whether a single point, a destination
 * alone or a full route was selected. An address is geocoded only when its location is null or has
 * a zero coordinate, the address is longer than three characters and a district is known. A
 * geocoded point more than 50 km from the district's coordinates is dropped. The client and
 * context are held weakly, and the task cancels itself if either is gone when needed.
 * onConfirmStarted and onSelectionCleared bracket the run.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.util.geo.Geo;

public class ConfirmSelectedLocationsTask extends AsyncTask<Void, Void, Void> {

	final private String fromAddress;
	final private String toAddress;
	/**
	 * These are not final because doInBackground replaces them with geocoded results or null.
	 */
	private Geo.GeoLocation fromLocation;
	private Geo.GeoLocation toLocation;
	final private EDistrict district;

	private final WeakReference<Context> contextRef;
	private final WeakReference<IConfirmSelectedLocationTaskClient> clientRef;

	public ConfirmSelectedLocationsTask(IConfirmSelectedLocationTaskClient client, Context context, String fromAddress, String toAddress, EDistrict district, Geo.GeoLocation fromLocation, Geo.GeoLocation toLocation) {
		this.clientRef = new WeakReference<>(client);
		this.contextRef = new WeakReference<>(context);
		this.fromAddress = fromAddress;
		this.toAddress = toAddress;
		this.district = district;
		this.fromLocation = fromLocation;
		this.toLocation = toLocation;
	}

	private void logDebug(String msg) {
		// produces no output; only the debug flag is read
		BuildConfig.debug.booleanValue();
	}


	@Override
	protected void onPreExecute() {
		IConfirmSelectedLocationTaskClient client = clientRef.get();
		if (client != null)
			client.onConfirmStarted();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// A zero in either coordinate counts as no location; the same test is used throughout this
		// method.
		if (this.fromLocation == null || this.fromLocation.latitude == 0 || this.fromLocation.longitude == 0) {
			// fromAddress must be non-null, since its length is read here and again after this
			// block even when a location is supplied.
			if (this.fromAddress.length() > 3 && this.district != null) {
				Context context = contextRef.get();
				if (context == null) {
					// Cancelling marks the task so that onSelectionCleared is not delivered
					// afterwards.
					cancel(true);
					return null;
				}
				IConfirmSelectedLocationTaskClient client = clientRef.get();
				if (client == null) {
					cancel(true);
					return null;
				}
				// This and every other client callback in doInBackground run on the worker thread,
				// not the UI thread.
				client.setConfirmEnabled(true);
				this.fromLocation = Geo.getCoordinates(context, this.fromAddress, this.district);

				if (this.fromLocation != null) {
					this.fromLocation.name = this.fromAddress;
					float[] results = new float[1];
					// This computes the distance in metres to the district's coordinates; e.g. a
					// match 62000 m away exceeds 50000 and is discarded, leaving fromLocation
					// null.
					Location.distanceBetween(this.fromLocation.latitude, this.fromLocation.longitude, district.getLatitude(), district.getLongitude(), results);
					if (results[0] > 50000)
						this.fromLocation = null;
				}
			}
		}

		if (this.fromAddress.length() > 3)
			logDebug("locationFrom confirmed=" + this.fromAddress + "; lat=" + ((this.fromLocation == null || this.fromLocation.latitude == 0 || this.fromLocation.longitude == 0) ? 0.0 : this.fromLocation.latitude) + "; long=" + ((this.fromLocation == null || this.fromLocation.latitude == 0 || this.fromLocation.longitude == 0) ? 0.0 : this.fromLocation.longitude) + "; districtId=" + ((this.district == null) ? "null" : this.district.getId()));
		if (this.toLocation == null || this.toLocation.latitude == 0 || this.toLocation.longitude == 0) {
			if (this.toAddress.length() > 3 && this.district != null) {
				Context context = contextRef.get();
				if (context == null) {
					cancel(true);
					return null;
				}
				IConfirmSelectedLocationTaskClient client = clientRef.get();
				if (client == null) {
					cancel(true);
					return null;
				}
				client.setConfirmEnabled(true);
				// This mirrors the pickup branch: same length check, same weak-reference checks
				// and the same 50 km limit.
				this.toLocation = Geo.getCoordinates(context, this.toAddress, this.district);
				if (this.toLocation != null) {
					this.toLocation.name = this.toAddress;
					float[] results = new float[1];
					Location.distanceBetween(this.toLocation.latitude, this.toLocation.longitude, district.getLatitude(), district.getLongitude(), results);
					if (results[0] > 50000)
						this.toLocation = null;
				}
			}
		}
		if (this.toAddress.length() > 3)
			logDebug("locationTo confirmed=" + this.toAddress + "; lat=" + ((this.toLocation == null || this.toLocation.latitude == 0 || this.toLocation.longitude == 0) ? 0.0 : this.toLocation.latitude) + "; long=" + ((this.toLocation == null || this.toLocation.latitude == 0 || this.toLocation.longitude == 0) ? 0.0 : this.toLocation.longitude) + "; districtId=" + ((this.district == null) ? 0 : this.district.getId()));


		// The outcomes are: a valid from alone gives onPointSelected, both valid gives
		// onRouteSelected, a valid to alone gives onLocationConfirmed, and neither gives no
		// callback.
		if (this.fromLocation != null && this.fromLocation.latitude != 0 && this.fromLocation.longitude != 0) {
			logDebug("mLocationFrom updated");
			// Sends the from point alone when the to location is null or its latitude or longitude is 0.
			if (this.toLocation == null || this.toLocation.latitude == 0 || this.toLocation.longitude == 0) {
				LatLng point1 = new LatLng(this.fromLocation.latitude, this.fromLocation.longitude);
				IConfirmSelectedLocationTaskClient client = clientRef.get();
				if (client != null)
					client.onPointSelected(fromLocation, point1);
				else {
					cancel(true);
					return null;
				}
			}
		}

		if (this.toLocation != null && this.toLocation.latitude != 0 && this.toLocation.longitude != 0) {
			logDebug("mLocationTo updated");
			// When both points are valid, only the route callback fires, because the block above
			// skips a valid toLocation.
			if (this.fromLocation != null && this.fromLocation.latitude != 0 && this.fromLocation.longitude != 0) {
				LatLng point1 = new LatLng(this.fromLocation.latitude, this.fromLocation.longitude);
				LatLng point2 = new LatLng(this.toLocation.latitude, this.toLocation.longitude);
				IConfirmSelectedLocationTaskClient client = clientRef.get();
				if (client != null)
					client.onRouteSelected(fromLocation, toLocation, point1, point2);
				else {
					cancel(true);
					return null;
				}
			} else {
				LatLng point1 = new LatLng(this.toLocation.latitude, this.toLocation.longitude);
				IConfirmSelectedLocationTaskClient client = clientRef.get();
				if (client != null)
					client.onLocationConfirmed(toLocation, point1);
				else
					cancel(true);
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// After a cancel from doInBackground, this callback is skipped, so the selection is not
		// cleared.
		if (!isCancelled()) {
			IConfirmSelectedLocationTaskClient client = clientRef.get();
			if (client != null)
				client.onSelectionCleared();
		}
	}


}
