/*
 * Loads the payment methods available to a user in one region and hands them to a weakly held
 * client. onPreExecute tells the client loading has started. doInBackground waits 350 ms, requests
 * the list, parses a non-empty JSON array with EPaymentMethod.Deserializer and passes the result
 * to onPaymentMethodsLoaded on the background thread. onPostExecute then reports through
 * onPaymentMethodSelected whether that delivery happened.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.ref.WeakReference;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.api.ApiResponse;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.model.EPaymentMethod;
import lt.velsanix.android.model.EUser;

import org.json.JSONArray;

public class PaymentMethodsUpdateTask extends AsyncTask<Void, Void, Boolean> {
	private final WeakReference<IPaymentMethodsUpdateTaskClient> clientRef;
	private final EUser user;
	private final int regionId;

	public PaymentMethodsUpdateTask(IPaymentMethodsUpdateTaskClient client, EUser user, int regionId) {
		this.clientRef = new WeakReference<>(client);
		this.user = user;
		this.regionId = regionId;
	}

	private void log(String message) {
		if (BuildConfig.debug) {
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		log("PaymentMethodsUpdateTask doInBackground()");

		try {
			// Pause of 350 ms before the request; an interruption only shortens the wait.
			Thread.sleep(350);
		} catch (Exception ex) {
		}

		ApiResponse paymentMethodsResponse = ApiWrapper.getPaymentMethods(user, regionId);
		// Becomes true only when a non-empty array was parsed and delivered to a live client; a
		// null response or body, an empty array or a parse error leaves it false.
		boolean running = false;

		if (paymentMethodsResponse != null && paymentMethodsResponse.getBody() != null) {
			JSONArray paymentMethodsToSave = null;

			try {
				// Parsing as JSONArray first means a body that is not an array throws and is
				// treated as failure; the array is serialized again for Gson.
				paymentMethodsToSave = new JSONArray(paymentMethodsResponse.getBody());
				if (paymentMethodsToSave.length() > 0) {
					GsonBuilder gsonBilder = new GsonBuilder();
					gsonBilder.registerTypeAdapter(EPaymentMethod.class, new EPaymentMethod.Deserializer());
					Gson gsoni = gsonBilder.create();
					EPaymentMethod[] paymentMethods = gsoni.fromJson(paymentMethodsToSave.toString(), EPaymentMethod[].class);
					IPaymentMethodsUpdateTaskClient client = clientRef.get();
					if (client != null) {
						client.onPaymentMethodsLoaded(paymentMethods);
						running = true;
					}
				}
			} catch (Exception ex) {
				if (BuildConfig.debug) {
					ex.printStackTrace();
				}
			}
		}

		return running;
	}

	// Called from UI thread. param can be null here.
	@Override
	protected void onPostExecute(Boolean result) {
		log("PaymentMethodsUpdateTask onPostExecute() result=" + result);

		if (!isCancelled()) {
			IPaymentMethodsUpdateTaskClient client = clientRef.get();

			if (client != null) {
				// Called with false as well as true; a cancelled task skips it.
				client.onPaymentMethodSelected(result);
			}
		}
	}

	@Override
	protected void onCancelled() {
		log("PaymentMethodsUpdateTask onCancelled()");
		super.onCancelled();
	}

	@Override
	protected void onPreExecute() {
		log("PaymentMethodsUpdateTask onPreExecute()");
		IPaymentMethodsUpdateTaskClient client = clientRef.get();
		if (client != null) {
			client.onPaymentMethodsStarted();
		}
	}
}
