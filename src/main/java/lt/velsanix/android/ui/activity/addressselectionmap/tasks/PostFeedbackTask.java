/*
 * Submits feedback for one order on a background thread, records the attempt as an analytics event
 * and tells a weakly held client the result. A successful send also calls submitFeedback on the
 * background thread with the sent values. The analytics event is logged whether or not the send
 * worked, then onPostExecute passes the outcome to onFeedbackPosted.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

import android.os.AsyncTask;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.VelsaNix;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.model.EUser;

public class PostFeedbackTask extends AsyncTask<Void, Void, Boolean> {
	private final WeakReference<IPostFeedbackTask> taskRef;
	private final String orderId;
	private final EUser user;
	private final Integer rating;
	private final String comment;
	private final Integer causeId;
	private final String amount;
	private final Integer ban;
	private final String email;

	public PostFeedbackTask(IPostFeedbackTask client, String orderId, EUser user, Integer feedbackRating, String feedbackComment, Integer feedbackCauseId, String feedbackAmount, Integer feedbackBan, String feedbackEmail) {
		this.taskRef = new WeakReference<>(client);
		this.orderId = orderId;
		this.user = user;
		this.rating = feedbackRating;
		this.comment = feedbackComment;
		this.causeId = feedbackCauseId;
		this.amount = feedbackAmount;
		this.ban = feedbackBan;
		this.email = feedbackEmail;
	}

	private void log(String message) {
		if (BuildConfig.debug) {
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean success = false;
		try {
			// Any exception from the send counts as failure.
			success = ApiWrapper.sendFeedback(orderId, user, rating, comment, causeId, amount, ban, email);
		} catch (Exception e) {
		}
		// submitFeedback runs only after a successful send and only if the task was not cancelled.
		if (!isCancelled() && success) {
			IPostFeedbackTask client = taskRef.get();
			if (client != null) {
				client.submitFeedback(amount, ban, rating, comment, causeId, email);
			}
		}

		// The event records "Success" or "Failed", plus the rating only when positive (a rating of
		// 0 is left out), and the cause and ban when set; comment, amount and email are never
		// added.
		try {
			Bundle bundle = new Bundle();
			bundle.putString("Response", success ? "Success" : "Failed");
			if (rating != null && rating > 0) {
				bundle.putString("Feedback_rating", Integer.toString(rating));
			}
			if (causeId != null) {
				bundle.putString("Feedback_cause_id", Integer.toString(causeId));
			}
			if (ban != null) {
				bundle.putString("Feedback_ban", Integer.toString(ban));
			}
			VelsaNix.getInstance().getAnalytics().logEvent("Left_feedback", bundle);
		} catch (Exception ex) {
			if (BuildConfig.debug) {
				ex.printStackTrace();
			}
		}

		return success;
	}

	// Called from UI thread. param can be null here.
	@Override
	protected void onPostExecute(final Boolean result) {
		log("onPostExecute() result=" + result);

		if (!isCancelled()) {
			IPostFeedbackTask client = taskRef.get();

			if (client != null) {
				// Receives false too, so the client can react to a failed send.
				client.onFeedbackPosted(result);
			}
		}
	}

	@Override
	protected void onPreExecute() {
		log("onPreExecute() mOrderId=" + orderId + "; " + "mFeedbackRating=" + rating + "; " + "mFeedbackComment=" + comment + "; " + "mFeedbackCauseId=" + causeId + "; " + "mFeedbackAmount=" + amount + "; " + "mFeedbackBan=" + ban + "; " + "mFeedbackEmail=" + email);
	}

}
