/*
 * Cancels an order through the API on a background thread and reports to a client held by a
 * WeakReference, so the task does not keep the client reachable. onPreExecute announces the start,
 * and doInBackground calls ApiWrapper.cancelOrder, turning any exception into a null result.
 * onPostExecute passes that result to the client unless the task was cancelled. It then logs an
 * analytics event with the source, the seconds since order creation and the reason, when one is
 * given.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

import android.os.AsyncTask;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.VelsaNix;
import lt.velsanix.android.api.ApiResponse;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.model.EUser;

public class CancelOrderTask extends AsyncTask<Void, Void, ApiResponse> {

	private final String orderId;
	private final EUser user;
	private final WeakReference<ICancelOrderTaskClient> clientRef;
	private final String reason;
	private final String source;
	private final Long creationTime;

	public CancelOrderTask(ICancelOrderTaskClient client, String orderId, EUser user, String reason, String source, Long creationTime) {
		clientRef = new WeakReference<>(client);
		this.orderId = orderId;
		this.user = user;
		this.reason = reason;
		// A null source is stored as the text NULL, so the analytics bundle always has a From
		// value.
		this.source = source == null ? "NULL" : source;
		this.creationTime = creationTime;
	}

	@Override
	protected ApiResponse doInBackground(Void... params) {
		try {
			return ApiWrapper.cancelOrder(user, orderId, reason);
		} catch (Exception e) {
			// ignore
		}
		return null;
	}

	@Override
	protected void onPostExecute(ApiResponse result) {
		if (!isCancelled()) {
			ICancelOrderTaskClient client = clientRef.get();
			if (client != null)
				client.onCancelResponse(result);
		}

		// Seconds stays NULL when no creation time was given; e.g. an order created 90500 ms ago
		// gives 90, because integer division drops the remainder.
		String seconds = "NULL";
		if (creationTime != null)
			try {
				seconds = Long.toString((System.currentTimeMillis() - creationTime) / 1000);
			} catch (Exception e) {
				// ignore
			}

		// The analytics event is logged even when the client is gone, and a failure is printed
		// only in debug builds.
		try {
			Bundle bundle = new Bundle();
			bundle.putString("From", source);
			bundle.putString("Seconds_from_creation", seconds);
			if (reason != null && reason.length() > 0)
				bundle.putString("Reason", reason);
			VelsaNix.getInstance().getAnalytics().logEvent("Clicked_cancel_order", bundle);
		} catch (Exception e) {
			if (BuildConfig.debug)
				e.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute() {
		ICancelOrderTaskClient client = clientRef.get();
		if (client != null)
			client.onCancelStarted();
	}
}
