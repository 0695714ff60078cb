/*
 * Shows one order on the screen used where the map screen cannot run. It keeps the order's local
 * copy in step with local pushes, polling and the dialogs' results. readIntent loads the stored
 * order and the texts a notification carried. refreshContentLayout draws everything from the order
 * and acceptDeadline. startUpdate runs an OrderUpdateTask and, while the order is not finished,
 * schedules itself again every ten seconds. The task reports back through the
 * IOrderUpdateTaskClient methods, and the cancel and feedback dialogs through their own callbacks.
 * Status and other column changes are written through UpdateOrderTask off the UI thread.
 */
package lt.velsanix.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.picasso.Picasso;

import java.util.Date;

import lt.velsanix.android.R;
import lt.velsanix.android.Utils;
import lt.velsanix.android.api.ApiResponse;
import lt.velsanix.android.custom.TypefaceSpan;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.CancelOrderTask;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.ICancelOrderTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IOrderUpdateTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.OrderUpdateTask;
import lt.velsanix.android.ui.dialogs.CancelOrderDialog;
import lt.velsanix.android.ui.dialogs.PostFeedbackDialog;
import lt.velsanix.android.ui.dialogs.SendMsgDialog;
import lt.velsanix.android.ui.tasks.UpdateOrderTask;
import lt.velsanix.android.util.FontsUtils;

/**
 * One order's screen, used where the map screen can't be. It shows the stored order, follows its
 * status from the order pushes and by polling while the order is active, and offers payment
 * approval, a message to the driver, cancelling and feedback.
 */
public class OrderView extends EActivity implements View.OnClickListener, IOrderUpdateTaskClient, ICancelOrderTaskClient,
		CancelOrderDialog.CancelOrderDialogClient, SendMsgDialog.SendMsgDialogClient, PostFeedbackDialog.PostFeedbackDialogClient {

	/**
	 * Ten seconds between polls while the order is not finished.
	 */
	private static final long POLL_INTERVAL_MS = 10000;
	/**
	 * Request code of the payment approval screen, checked in onActivityResult.
	 */
	private static final int REQUEST_PAYMENT_APPROVAL = 1356;

	/**
	 * Null until readIntent finds a stored order. Every handler checks it before use.
	 */
	private EOrder order;
	/** Epoch millis by which a car should take the order; 0 when unknown */
	private long acceptDeadline;
	/**
	 * Set to true on each readIntent. The update task reads and writes it through isRefreshing and
	 * setRefreshing.
	 */
	private boolean refreshing = true;
	/**
	 * Set from the notification intent and consumed once in onPostResume.
	 */
	private boolean showFeedbackPending = false;
	/**
	 * At most one update task runs: startUpdate and onPause cancel the previous one.
	 */
	private OrderUpdateTask updateTask;
	/**
	 * Created with the activity on the main thread, so pollRunnable runs there.
	 */
	private final Handler handler = new Handler();

	private TextView statusText;
	private TextView waitText;
	private TextView messageTitleText;
	private TextView messageText;
	private TextView imageTitleText;
	private ImageView image;
	private TextView fromText;
	private TextView toText;
	private TextView driverText;
	private TextView carText;
	private TextView priceText;
	private View approveButton;
	private View messageButton;
	private View cancelButton;
	private View feedbackButton;

	/**
	 * Each run polls and reschedules through startUpdate, which makes the ten-second loop.
	 */
	private final Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			startUpdate();
		}
	};

	/**
	 * A push for this order sets its status and message at once; the poll then fetches the rest.
	 */
	private final BroadcastReceiver orderStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Pushes for other orders are ignored.
			if (order == null || !order.getId().equals(intent.getStringExtra("OrderID"))) {
				return;
			}
			try {
				// OrderStatusID is an ordinal in text form. A missing, non-numeric or out-of-range
				// value leaves the status as it is, and the message and refresh below still run.
				applyStatus(EOrder.OrderStatus.values()[Integer.parseInt(intent.getStringExtra("OrderStatusID"))]);
			} catch (Exception ignored) {
			}
			if (intent.getStringExtra("OrderNotification") != null) {
				showText(messageText, intent.getStringExtra("OrderNotification"));
			}
			refreshContentLayout();
			// Polls at once and restarts the interval from now.
			startUpdate();
		}
	};

	private void setupToolbar() {
		final Toolbar mToolbar = (Toolbar) findViewById(R.id.app_bar_top);
		setSupportActionBar(mToolbar);
		final ActionBar mActionBar = getSupportActionBar();

		if (mActionBar != null) {
			final SpannableString spTitle = new SpannableString(getString(R.string.title_activity_order_view));
			final Typeface regular = FontsUtils.getInstance(this).getRegularTypeface();
			// The title gets the app's regular typeface over its whole length.
			spTitle.setSpan(new TypefaceSpan(this, regular), 0, spTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mActionBar.setTitle(spTitle);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowHomeEnabled(true);
		}
	}//END private void setupToolbar();

	/**
	 * Must run before readIntent, which writes into these views.
	 */
	private void bindViews() {
		statusText = (TextView) findViewById(R.id.tv_a_ov_status);
		waitText = (TextView) findViewById(R.id.tv_a_ov_wait);
		messageTitleText = (TextView) findViewById(R.id.tv_a_ov_message_title);
		messageText = (TextView) findViewById(R.id.tv_a_ov_message);
		imageTitleText = (TextView) findViewById(R.id.tv_a_ov_image_title);
		image = (ImageView) findViewById(R.id.iv_a_ov_image);
		fromText = (TextView) findViewById(R.id.tv_a_ov_from);
		toText = (TextView) findViewById(R.id.tv_a_ov_to);
		driverText = (TextView) findViewById(R.id.tv_a_ov_driver);
		carText = (TextView) findViewById(R.id.tv_a_ov_car);
		priceText = (TextView) findViewById(R.id.tv_a_ov_price);
		approveButton = findViewById(R.id.tv_a_ov_approve);
		approveButton.setOnClickListener(this);
		messageButton = findViewById(R.id.tv_a_ov_send_message);
		messageButton.setOnClickListener(this);
		cancelButton = findViewById(R.id.tv_a_ov_cancel);
		cancelButton.setOnClickListener(this);
		feedbackButton = findViewById(R.id.tv_a_ov_feedback);
		feedbackButton.setOnClickListener(this);
	}//END private void bindViews();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_view);
		setupToolbar();
		bindViews();

		// On first creation the order is still null, so an intent naming no stored order closes
		// the screen.
		if (!readIntent(getIntent())) {
			finish();
			return;
		}
		// Right after ordering, an order that needs payment approval goes to it at once.
		if (savedInstanceState == null && needsApproval()) {
			startApproval();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// For an unknown order id, readIntent keeps the current order and returns true, so polling
		// resumes on it.
		if (readIntent(intent)) {
			startUpdate();
		}
	}

	/**
	 * Loads the order the intent names and shows the texts it carries. Returns false when the
	 * order is not stored.
	 */
	private boolean readIntent(Intent intent) {
		String orderId = intent != null ? intent.getStringExtra("ACTIVITY_REQUEST_ORDER_VIEW_ID") : null;
		EOrder stored = orderId != null ? EOrder.fromCursor(getVelsaNix().getDatabase().queryOrder(orderId)) : null;
		if (stored == null) {
			// Returns true when an order is already shown, so a bad intent does not drop it.
			return order != null;
		}
		order = stored;
		// Marks the new order as refreshing again for the update task.
		refreshing = true;

		// The status a notification carried may be newer than the stored one.
		int statusId = intent.getIntExtra("ACTIVITY_REQUEST_ORDER_STATUSID", -1);
		// Values outside the enum's ordinal range, including the default -1, are ignored.
		if (statusId >= 0 && statusId < EOrder.OrderStatus.values().length) {
			applyStatus(EOrder.OrderStatus.values()[statusId]);
		}

		int secondsToAccept = intent.getIntExtra("EXTRA_SECONDS_TO_ACCEPT", 0);
		if (secondsToAccept > 0) {
			// Example: 90 seconds gives a deadline 90,000 ms after now. Otherwise the stored
			// accept date is used, or 0 when there is none.
			acceptDeadline = System.currentTimeMillis() + secondsToAccept * 1000L;
		} else {
			acceptDeadline = order.getDateToAccept() != null ? order.getDateToAccept() : 0;
		}

		String message = intent.getStringExtra("ACTIVITY_REQUEST_ORDER_VIEW_SHOW_MESSAGE");
		String content = intent.getStringExtra("EXTRA_MESSAGE_CONTENT");
		if (message != null && content != null) {
			// When both texts are present, they are shown on two lines, the message first.
			message = message + "\n" + content;
		}
		showText(messageTitleText, intent.getStringExtra("EXTRA_MESSAGE_TITLE"));
		showText(messageText, message != null ? message : content);
		showText(imageTitleText, intent.getStringExtra("EXTRA_IMAGE_TITLE"));
		String imageUrl = intent.getStringExtra("EXTRA_IMAGE_URL");
		// Without an image URL the image view is hidden, so no earlier picture stays visible.
		image.setVisibility(imageUrl != null ? View.VISIBLE : View.GONE);
		if (imageUrl != null) {
			Picasso.with(this).load(imageUrl).into(image);
		}

		// Each intent replaces the flag. onPostResume acts on it.
		showFeedbackPending = intent.getBooleanExtra("ACTIVITY_REQUEST_ORDER_VIEW_SHOW_FEEDBACK", false);
		refreshContentLayout();
		return true;
	}

	private void showText(TextView view, String text) {
		view.setText(text);
		view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sets the order's status and stores it, when it changed.
	 */
	private void applyStatus(EOrder.OrderStatus status) {
		// Only a real change is written, so repeated pushes with the same status cause no database
		// writes.
		if (status != order.getStatus()) {
			order.updateStatus(status);
			ContentValues values = new ContentValues();
			values.put("Status", status.toString());
			storeValues(values);
		}
	}

	/**
	 * Writes the order's changed columns off the UI thread.
	 */
	private void storeValues(ContentValues values) {
		// UpdateOrderTask takes the order id and the changed columns in a Bundle and runs on the
		// shared thread pool, away from the UI thread.
		Bundle extras = new Bundle();
		extras.putString("ACTIVITY_REQUEST_ORDER_UPDATER_SERVICE_ID", order.getId());
		extras.putParcelable("ACTIVITY_REQUEST_ORDER_UPDATER_SERVICE_VALUES", values);
		new UpdateOrderTask(extras).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private boolean needsApproval() {
		// Approval is asked for only for a new, not yet approved order that has all its payment
		// URLs.
		return order.getStatus() == EOrder.OrderStatus.New && order.hasAllUrls() && !order.isApproved();
	}

	/**
	 * Shows the order as it is now. The dialogs call this when they close or hide the keyboard.
	 */
	public void refreshContentLayout() {
		// statusText is null before bindViews, and order is null before a stored order is read.
		if (order == null || statusText == null) {
			return;
		}
		EOrder.OrderStatus status = order.getStatus();
		statusText.setText(status.translate(this));

		String wait = null;
		// A reservation takes precedence over the accept countdown while the car has not arrived.
		if (order.getDateReserved() > 0 && order.isBeforeArrival()) {
			Date reserved = new Date(order.getDateReserved());
			wait = getString(R.string.order_reserved_for, DateFormat.getDateFormat(this).format(reserved) + " " + DateFormat.getTimeFormat(this).format(reserved));
		} else if ((status == EOrder.OrderStatus.New || status == EOrder.OrderStatus.Waiting) && acceptDeadline > System.currentTimeMillis()) {
			// Minutes left are rounded up. For example, 90 seconds left gives ceil(1.5) = 2.
			wait = getString(R.string.calling_will_take_up_to, Long.toString((long) Math.ceil((acceptDeadline - System.currentTimeMillis()) / 60000.0)));
		}
		showText(waitText, wait);

		showText(fromText, order.getFrom() != null ? getString(R.string.a_ov_from, order.getFrom().name) : null);
		// The destination line shows only when the destination has a non-empty name.
		showText(toText, order.getTo() != null && order.getTo().name != null && order.getTo().name.length() > 0 ? getString(R.string.a_ov_to, order.getTo().name) : null);

		String driver = join(order.getDriverName(), order.getDriverPhone());
		showText(driverText, driver != null ? getString(R.string.a_ov_driver, driver) : null);
		String car = order.getCarInfo();
		if (car == null || car.length() == 0) {
			// Without car info text, it is built from mark, model, colour name and registration,
			// with empty parts skipped. For example, mark A, model B and plate C with no colour
			// give "A B C".
			car = join(join(order.getCarMark(), order.getCarModel()), join(Utils.getCarColorName(this, order.getCarColor()), order.getCarRegId()));
		}
		showText(carText, car != null ? getString(R.string.a_ov_car, car) : null);
		// The currency symbol follows the price. No price means no price line, even when a
		// currency is known.
		String price = order.getPrice() != null && order.getPrice().length() > 0 ? join(order.getPrice(), order.getCurrency() != null ? Utils.getCurrencySymbol(order.getCurrency()) : null) : null;
		showText(priceText, price != null ? getString(R.string.a_ov_price, price) : null);

		approveButton.setVisibility(needsApproval() ? View.VISIBLE : View.GONE);
		// Messaging is offered from Arriving onward in the status order, up to a finished status.
		messageButton.setVisibility(!order.isFinishedStatus() && status.ordinal() >= EOrder.OrderStatus.Arriving.ordinal() ? View.VISIBLE : View.GONE);
		cancelButton.setVisibility(order.isBeforeArrival() ? View.VISIBLE : View.GONE);
		// Feedback is offered only for a completed ride with no rating yet.
		feedbackButton.setVisibility(status == EOrder.OrderStatus.Completed && !order.hasFeedbackRating() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Joins the non-empty parts with a space; null when there are none.
	 */
	private static String join(String first, String second) {
		boolean hasFirst = first != null && first.trim().length() > 0;
		boolean hasSecond = second != null && second.trim().length() > 0;
		if (hasFirst && hasSecond) {
			return first.trim() + " " + second.trim();
		}
		// Examples: (" A ", null) gives "A", (null, "  ") gives null, and ("A", "B") gives "A B".
		return hasFirst ? first.trim() : (hasSecond ? second.trim() : null);
	}

	/**
	 * Polls the order now and, while it is active, again after the interval.
	 */
	private void startUpdate() {
		// Any pending poll is dropped first, so calls from onResume, pushes and new intents never
		// stack two timers.
		handler.removeCallbacks(pollRunnable);
		if (order == null) {
			return;
		}
		if (updateTask != null) {
			// cancel(true) also interrupts a task that is already running.
			updateTask.cancel(true);
		}
		updateTask = new OrderUpdateTask(this, getApplicationContext(), order, getVelsaNix().getCurrentUser(), order.getDistrictId());
		updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		if (!order.isFinishedStatus()) {
			// A finished order is polled once more and then no longer scheduled.
			handler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered only between onResume and onPause, so pushes are handled only
		// while the screen is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(orderStatusReceiver, new IntentFilter("EVENT_ORDER_STATUS_UPDATE"));
		startUpdate();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// A notification asks for the feedback of a completed ride not rated yet.
		if (showFeedbackPending && order != null && order.getStatus() == EOrder.OrderStatus.Completed && !order.hasFeedbackRating()) {
			showFeedbackDialog();
		}
		// Cleared whether or not the dialog showed, so it opens at most once per intent.
		showFeedbackPending = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(orderStatusReceiver);
		// Stops the polling loop and the running task while the screen is not in the foreground.
		// onResume starts both again.
		handler.removeCallbacks(pollRunnable);
		if (updateTask != null) {
			updateTask.cancel(true);
			updateTask = null;
		}
	}

	@Override
	public void onClick(View v) {
		if (order == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.tv_a_ov_approve:
				startApproval();
				break;
			case R.id.tv_a_ov_send_message:
				SendMsgDialog msgDialog = new SendMsgDialog();
				msgDialog.setClient(this);
				msgDialog.setData(order.getId(), getVelsaNix().getCurrentUser());
				msgDialog.show(getSupportFragmentManager(), "SendMsgDialog");
				break;
			case R.id.tv_a_ov_cancel:
				CancelOrderDialog cancelDialog = new CancelOrderDialog();
				cancelDialog.setListener(this);
				// The last argument names this screen as the source of the cancel.
				cancelDialog.setData(order.getId(), order.getDateCreated(), getVelsaNix().getCurrentUser(), "OrderView");
				cancelDialog.show(getSupportFragmentManager(), "CancelOrderDialog");
				break;
			case R.id.tv_a_ov_feedback:
				showFeedbackDialog();
				break;
		}
	}

	private void showFeedbackDialog() {
		PostFeedbackDialog dialog = new PostFeedbackDialog();
		dialog.setListener(this);
		// A missing rating is passed as null rather than a default value.
		dialog.setData(order.getId(), order.getFeedbackAmount(), order.getCurrency(), order.getFeedbackBan(),
				order.hasFeedbackRating() ? order.getFeedbackRating() : null, order.getFeedbackComment(), order.getFeedbackCauseId());
		dialog.show(getSupportFragmentManager(), "PostFeedbackDialog");
	}

	private void startApproval() {
		// Opens the approval page with the order's approval, success, cancel and error URLs. The
		// result comes back under REQUEST_PAYMENT_APPROVAL.
		startActivityForResult(new Intent(this, Tele2ApprovalActivity.class)
				.putExtra("EXTRA_APPROVAL_URL", order.getApprovalUrl())
				.putExtra("EXTRA_SUCCESS_URL", order.getSuccessUrl())
				.putExtra("EXTRA_CANCEL_URL", order.getCancelUrl())
				.putExtra("EXTRA_ERROR_URL", order.getErrorUrl()), REQUEST_PAYMENT_APPROVAL);
	}

	/**
	 * An approved payment marks the order approved; a cancelled or failed approval cancels the
	 * order, as the map screen does.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes go to the parent class untouched.
		if (requestCode != REQUEST_PAYMENT_APPROVAL) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		if (order == null) {
			return;
		}
		// Code 1 is the approval screen's own value, distinct from RESULT_OK (-1). Any other code,
		// including RESULT_CANCELED, cancels the order.
		if (resultCode == 1) {
			order.setApproved(true);
			ContentValues values = new ContentValues();
			values.put("IsApproved", true);
			storeValues(values);
			refreshContentLayout();
		} else {
			// This screen is the task's client: onCancelStarted shows the wait dialog, and
			// onCancelResponse handles the result.
			new CancelOrderTask(this, order.getId(), getVelsaNix().getCurrentUser(), null, "OrderView", order.getDateCreated())
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// IOrderUpdateTaskClient

	@Override
	public void updateOrderLocation(Double latitude, Double longitude, Integer direction, Long maxAge) {
		// No map here to show the car on.
	}

	@Override
	public void onUpdateStarted() {
		getVelsaNix().getDatabase().disableUpdates();
	}

	/**
	 * The server replaced the order with a recreated one (already stored by onOrdersLoaded); the
	 * screen follows the new order.
	 */
	@Override
	public void onUpdateError(final String recreatedOrderId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The built intent holds only the new id, so readIntent hides the message and
				// image texts and takes the deadline from the stored order.
				if (!isFinishing() && readIntent(new Intent().putExtra("ACTIVITY_REQUEST_ORDER_VIEW_ID", recreatedOrderId))) {
					startUpdate();
				}
			}
		});
	}

	@Override
	public boolean isRefreshing() {
		return refreshing;
	}

	@Override
	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}

	@Override
	public long getLastSyncTime() {
		// The update task reads the same history date that History's load keeps.
		return getVelsaNix().getDatabase().getLastHistoryUpdateDate();
	}

	@Override
	public void onUpdateFinished() {
		// The server refused the user's credentials.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Posted to the UI thread, because the task calls back from outside it.
				handleAuth(false);
			}
		});
	}

	@Override
	public void onOrderStatusChanged(EOrder.OrderStatus newOrderStatus, EOrder updatedOrder, String messageId, String message) {
		// Results for another order, or ones arriving after the screen started closing, are
		// dropped.
		if (isFinishing() || order == null || !order.getId().equals(updatedOrder.getId())) {
			return;
		}
		order = updatedOrder;
		ContentValues values = new ContentValues();
		// The status is written without comparing it to the old one, unlike applyStatus.
		values.put("Status", newOrderStatus.toString());
		storeValues(values);
		if (message != null && message.length() > 0) {
			// An empty message keeps whatever text is shown.
			showText(messageText, message);
		}
		refreshContentLayout();
	}

	@Override
	public void onOrdersLoaded(EOrder[] orders) {
		// Stores the orders the task loaded, including a recreated one that onUpdateError then
		// opens.
		getVelsaNix().getDatabase().saveOrders(orders);
	}

	@Override
	public void storeOrderValues(String orderId, ContentValues values) {
		try {
			// A failed write is ignored, so the update task continues.
			getVelsaNix().getDatabase().updateOrder(orderId, values);
		} catch (Exception ignored) {
		}
	}

	// ICancelOrderTaskClient (a payment approval that did not go through)

	@Override
	public void onCancelStarted() {
		showPleaseWait();
	}

	@Override
	public void onCancelResponse(ApiResponse response) {
		dismissPleaseWait();
		// Only a 200 answer counts as cancelled. Anything else, including no answer, shows the
		// failure toast.
		if (response != null && response.getStatusCode() == 200) {
			onOrderCancelled();
		} else {
			Toast.makeText(this, R.string.cancel_order_failed, Toast.LENGTH_LONG).show();
		}
	}

	// Dialog clients

	@Override
	public void onOrderCancelled() {
		if (order != null) {
			applyStatus(EOrder.OrderStatus.Canceled);
			refreshContentLayout();
		}
		// Records that the user cancelled, whichever path got here.
		getVelsaNix().getPrefs().edit().putBoolean("PREFS_ORDER_CANCELED_BY_USER", true).apply();
	}

	@Override
	public void onMessageSent() {
	}

	@Override
	public void onMessageFailed() {
		// A failed message is handled as a sign-in problem.
		handleAuth(false);
	}

	@Override
	public void onSubmitResult(Boolean submitSucceeded) {
		refreshContentLayout();
	}

	/**
	 * A feedback the server took is kept with the order.
	 */
	@Override
	public void onFeedbackSent(String amount, Integer ban, Integer rating, String comment, Integer causeId, boolean sentSuccessfully) {
		if (!sentSuccessfully || order == null) {
			return;
		}
		ContentValues values = new ContentValues();
		// A missing rating is stored as 0.
		order.setFeedbackRating(rating != null ? rating : 0);
		values.put("FeedbackRating", order.getFeedbackRating());
		order.setFeedbackComment(comment);
		values.put("FeedbackComment", comment);
		order.setFeedbackCauseId(causeId);
		values.put("FeedbackCauseId", causeId);
		order.setFeedbackAmount(amount);
		values.put("FeedbackAmount", amount);
		// The ban is stored only when it is 0 or 1. Other values leave the stored ban unchanged.
		if (ban != null && (ban == 0 || ban == 1)) {
			order.setFeedbackBan(ban);
			values.put("FeedbackBan", ban);
		}
		storeValues(values);
		refreshContentLayout();
	}

	@Override
	public void onDismissed() {
		// The dialog may have changed the order, so the screen is drawn again.
		refreshContentLayout();
	}
}
