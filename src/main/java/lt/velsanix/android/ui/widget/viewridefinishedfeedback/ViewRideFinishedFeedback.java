/*
 * Shows a finished ride's details with a rating form, then a thanks screen once feedback is
 * posted. bindOrder fills the labels from an order and seeds the entered values. updateValues
 * pushes those @State fields into the widgets with mSkipChanges set, so the listeners implemented
 * here ignore the programmatic changes. User input updates the fields: the rating bar stores twice
 * its star value (0 to 10), the cause buttons store ids 0 to 4, and the price field is reformatted
 * on every edit. Send runs validateFeedback and then postFeedback, whose PostFeedbackTask reports
 * back through onFeedbackPosted.
 */
package lt.velsanix.android.ui.widget.viewridefinishedfeedback;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import icepick.Icepick;
import icepick.State;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.model.EOrderSavable;
import lt.velsanix.android.model.EUser;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IPostFeedbackTask;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.PostFeedbackTask;
import lt.velsanix.android.ui.widget.custom.CustomSelectionEditText;
import lt.velsanix.android.util.FontsUtils;
import lt.velsanix.android.util.Utils;

/**
 * Ride finished feedback widget view
 */
public class ViewRideFinishedFeedback extends RelativeLayout implements View.OnClickListener, RatingBar.OnRatingBarChangeListener, TextWatcher, View.OnFocusChangeListener, View.OnTouchListener, IPostFeedbackTask
{
	/** Listener target */
	private IViewRideFinishedFeedback listener = null;

	/** Loading indicator */
	private ProgressBar sendProgress;

	/** Error animation */
	private Animation shakeAnimation;

	/** Order object */
	@State
	EOrderSavable mOrder = null;

	/** Currency code (full) */
	@State
	String mCurrencyCode = null;

	/** Entered rating */
	@State
	Integer mEnteredRating = null;

	/** Entered price */
	@State
	String mEnteredPrice = null;

	/** Entered e-mail */
	@State
	String mEnteredEmail = null;

	/** Entered cause id (0 = price, 1 = driver, 2 = car, 3 = other, 4 = route) */
	@State
	Integer mEnteredCauseId = null;

	/** Entered comment */
	@State
	String mEnteredComment = null;

	/** Entered ban (0 = no, 1 = yes) */
	@State
	Integer mEnteredBan = null;

	/** Was feedback posted? */
	@State
	boolean wasFeedbackPosted = false;

	/** Skip changes? */
	@State
	boolean mSkipChanges = false;

	/** Post feedback task */
	private PostFeedbackTask postFeedbackTask = null;

	// ******************************************************************************************************************
	// CONSTRUCTORS
	// ******************************************************************************************************************

	public ViewRideFinishedFeedback(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// initViews must run before applyTypefaces, because applyTypefaces dereferences every view
		// that initViews looks up.
		initViews();
		applyTypefaces();
	}

	// ******************************************************************************************************************
	// VALIDATION
	// ******************************************************************************************************************

	/**
	 * Post feedback
	 */
	private void postFeedback()
	{
		logDebug("postFeedback()");

		// Without a listener there is no user to pass to the task, so the post is refused and only
		// a retry toast is shown.
		if (listener != null)
		{
			sendButton.setVisibility(View.GONE);
			sendProgress.setVisibility(View.VISIBLE);
			// disableInputs leaves mSkipChanges true until onFeedbackPosted calls enableInputs, so
			// listener callbacks are ignored while the request runs.
			disableInputs();

			// Validation OK, submit
			if (postFeedbackTask != null)
			{
				// Cancels any earlier task so that only one post is in flight and only its result
				// reaches onFeedbackPosted.
				postFeedbackTask.cancel(true);
				postFeedbackTask = null;
			}
			EUser user = null;
			if (listener != null)
				user = listener.getCurrentUser();
			// Passes the values that validateFeedback has just normalised; the order id is null
			// when no order was bound.
			postFeedbackTask = new PostFeedbackTask(this, mOrder != null ? mOrder.getOrderId() : null, user, mEnteredRating, mEnteredComment, mEnteredCauseId, mEnteredPrice, mEnteredBan, mEnteredEmail);
			postFeedbackTask.execute();
		}
		else
			Toast.makeText(getContext(), getContext().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Validate input fields
	 * 
	 * @return Is valid?
	 */
	private boolean validateFeedback()
	{
		// Checks the rules in a fixed order and stops at the first failure, which shakes the
		// offending view, shows a toast and returns false. On success it has also written
		// mEnteredPrice, mEnteredEmail, mEnteredComment and mEnteredBan, which postFeedback sends.
		logDebug("validate()");

		// A null or zero rating means nothing was chosen on the bar, so the cause check below is
		// never reached without a rating.
		if (mEnteredRating == null || mEnteredRating == 0)
		{
			shakeView(ratingBar);
			Toast.makeText(getContext(), getContext().getString(R.string.rff_error_rate_ride), Toast.LENGTH_SHORT).show();
			return false;
		}
		else if (mEnteredRating <= 8 && mEnteredRating != 7 && mEnteredCauseId == null)
		{
			// Ratings up to 8 (4.0 on the bar), except 7, need a cause.
			shakeView(causeLayout);
			Toast.makeText(getContext(), getContext().getString(R.string.rff_error_choose_cause), Toast.LENGTH_SHORT).show();
			return false;
		}
		else
		{
			if (mEnteredCauseId != null && mEnteredCauseId == 0)
			{
				// Only digits are kept and the last two are read as cents. For example, "12,50
				// EUR" becomes "1250", which gives 12.5.
				String digits = priceEdit.getText().toString().trim().replaceAll("[^0-9]", "");
				double price = 0;
				if (digits.length() > 0)
					price = Double.valueOf(digits) / 100;
				if (price <= 0)
				{
					shakeView(priceEdit);
					priceEdit.setHintTextColor(ContextCompat.getColor(getContext(), R.color.red));
					Toast.makeText(getContext(), getContext().getString(R.string.rff_error_enter_price), Toast.LENGTH_SHORT).show();
					// Clearing mEnteredPrice on failure keeps an earlier valid price from being
					// sent after the user empties the field.
					mEnteredPrice = null;
					return false;
				}
				else
					mEnteredPrice = String.format(Locale.getDefault(), "%.02f", price);
			}
			else
				mEnteredPrice = null;

			// An e-mail is required for causes 0 and 4, the same causes for which setEmailHint
			// shows the required hint. For any other cause, an address typed into a visible field
			// is still checked.
			if ((mEnteredCauseId != null && (mEnteredCauseId == 0 || mEnteredCauseId == 4)) || (emailEdit.getVisibility() == View.VISIBLE && emailEdit.getText().toString().trim().length() > 0))
			{
				String email = emailEdit.getText().toString().trim();
				if (email.length() == 0)
				{
					shakeView(emailEdit);
					emailEdit.setHintTextColor(ContextCompat.getColor(getContext(), R.color.red));
					Toast.makeText(getContext(), getContext().getString(R.string.rff_error_enter_email), Toast.LENGTH_SHORT).show();
					return false;
				}
				else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
				{
					shakeView(emailEdit);
					emailEdit.setHintTextColor(ContextCompat.getColor(getContext(), R.color.red));
					Toast.makeText(getContext(), getContext().getString(R.string.rff_error_invalid_email), Toast.LENGTH_SHORT).show();
					return false;
				}
				else
					mEnteredEmail = emailEdit.getText().toString().trim();
			}
			else
				mEnteredEmail = null;

			// A comment is required for every rating up to 8, including 7, which the cause check
			// above exempts.
			if (mEnteredRating <= 8 && commentEdit.getText().toString().trim().length() == 0)
			{
				shakeView(commentEdit);
				commentEdit.setHintTextColor(ContextCompat.getColor(getContext(), R.color.red));
				Toast.makeText(getContext(), getContext().getString(R.string.rff_error_enter_comment), Toast.LENGTH_SHORT).show();
				return false;
			}
			else
			{
				mEnteredComment = commentEdit.getText().toString().trim();

				// A ban is recorded only for ratings up to 4 (two stars), the same range in which
				// updateRating shows banLayout. For higher ratings it is null.
				if (mEnteredRating <= 4)
					mEnteredBan = banCheckBox.isChecked() ? 1 : 0;
				else
					mEnteredBan = null;
				return true;
			}
		}
	}

	// ******************************************************************************************************************
	// VIEWS
	// ******************************************************************************************************************

	/** Feedback view - scroll */
	private ScrollView feedbackScroll;

	/** Thanks view - scroll */
	private ScrollView thanksScroll;

	/** Feedback view - root */
	private LinearLayout feedbackRoot;

	/** Thanks view - root */
	private LinearLayout thanksRoot;

	/** Feedback view - send (layout) */
	private RelativeLayout sendLayout;

	/** Feedback view - date (text view) */
	private TextView date;

	/** Feedback view - title (text view) */
	private TextView title;

	/** Feedback view - payment (layout) */
	private LinearLayout paymentLayout;

	/** Feedback view - payment value (text view) */
	private TextView paymentValue;

	/** Feedback view - final payment (text view) */
	private TextView paymentFinal;

	/** Feedback view - payment parts (icon) */
	private ImageView paymentPartsIcon;

	/** Feedback view - payment parts (layout) */
	private LinearLayout paymentPartsLayout;

	/** Feedback view - payment parts - initial (text view) */
	private TextView partsInitial;

	/** Feedback view - payment parts - initial - value (text view) */
	private TextView partsInitialValue;

	/** Feedback view - payment parts - distance (text view) */
	private TextView partsDistance;

	/** Feedback view - payment parts - distance - value (text view) */
	private TextView partsDistanceValue;

	/** Feedback view - payment parts - time (text view) */
	private TextView partsTime;

	/** Feedback view - payment parts - time - value (text view) */
	private TextView partsTimeValue;

	/** Feedback view - payment parts - minimum (text view) */
	private TextView partsMinimum;

	/** Feedback view - payment parts - minimum - value (text view) */
	private TextView partsMinimumValue;

	/** Feedback view - wrong payment (text view) */
	private TextView paymentWrong;

	/** Feedback view - payment type (text view) */
	private TextView paymentType;

	/** Feedback view - addresses from (layout) */
	private LinearLayout addressesFromLayout;

	/** Feedback view - addresses from (text view) */
	private TextView addressesFrom;

	/** Feedback view - addresses to (layout) */
	private LinearLayout addressesToLayout;

	/** Feedback view - ride distance, duration (layout) */
	private LinearLayout rideDistanceDurationLayout;

	/** Feedback view - ride distance (text view) */
	private TextView rideDistance;

	/** Feedback view - ride duration (text view) */
	private TextView rideDuration;

	/** Feedback view - addresses to (text view) */
	private TextView addressesTo;

	/** Feedback view - feedback title (text view) */
	private TextView feedbackTitle;

	/** Feedback view - cause title (text view) */
	private TextView causeTitle;

	/** Feedback view - price title (text view) */
	private TextView priceTitle;

	/** Feedback view - cause price (button) */
	private Button causePriceButton;

	/** Feedback view - cause route (button) */
	private Button causeRouteButton;

	/** Feedback view - cause driver (button) */
	private Button causeDriverButton;

	/** Feedback view - cause car (button) */
	private Button causeCarButton;

	/** Feedback view - cause other (button) */
	private Button causeOtherButton;

	/** Feedback view - price (edit text) */
	private CustomSelectionEditText priceEdit;

	/** Feedback view - e-mail (edit text) */
	private EditText emailEdit;

	/** Feedback view - comment (edit text) */
	private EditText commentEdit;

	/** Feedback view - send (button) */
	private Button sendButton;

	/** Feedback view - close (button) */
	private Button closeButton;

	/** Feedback view - rating (rating bar) */
	private RatingBar ratingBar;

	/** Feedback view - ban (check box) */
	private AppCompatCheckBox banCheckBox;

	/** Feedback view - cause (layout) */
	private LinearLayout causeLayout;

	/** Feedback view - ban (layout) */
	private LinearLayout banLayout;

	/** Feedback view - price (layout) */
	private LinearLayout priceLayout;

	/** Feedback view - e-mail (layout) */
	private LinearLayout emailLayout;

	/** Feedback view - comment (layout) */
	private LinearLayout commentLayout;

	/** Thanks view - title (text view) */
	private TextView thanksTitle;

	/** Thanks view - description (view) */
	private View thanksDescriptionView;

	/** Thanks view - description (text view) */
	private TextView thanksDescription;

	/** Thanks view - close (text view) */
	private TextView thanksClose;

	/** Thanks view - image (image view) */
	private ImageView thanksImage;

	// ******************************************************************************************************************
	// ACTIONS
	// ******************************************************************************************************************

	/**
	 * Update entered price and format it with the currency code
	 */
	private String formatPrice()
	{
		// Reads the digits from the field, stores them in mEnteredPrice as a plain number and
		// returns the display text. For example, "1250" stores "12.5" and returns "12.50 EUR".
		// With no field or no digits, it stores "0.00" and returns the zero amount with the
		// currency code.
		if (priceEdit != null)
		{
			String digits = priceEdit.getText().toString().trim().replaceAll("[^0-9]", "");
			if (digits.length() > 0)
			{
				double price = Double.valueOf(digits) / 100;
				// Double.toString drops trailing zeros, so mEnteredPrice holds "12.5" here, while
				// validateFeedback later rewrites it with two decimals.
				mEnteredPrice = Double.toString(Double.valueOf(digits) / 100);
				return String.format(Locale.getDefault(), "%.02f", price) + " " + mCurrencyCode;
			}
			else
			{
				mEnteredPrice = "0.00";
				return String.format(Locale.getDefault(), "%.02f", 0d) + " " + mCurrencyCode;
			}
		}
		else
		{
			mEnteredPrice = "0.00";
			return String.format(Locale.getDefault(), "%.02f", 0d) + " " + mCurrencyCode;
		}
	}

	/**
	 * Disable inputs during loading
	 */
	private void disableInputs()
	{
		// Set first so that the focus change and the disabling below cannot trigger listener work.
		mSkipChanges = true;

		// Moving focus to the root takes it off any edit field, so the keyboard can be hidden for
		// the focused child.
		feedbackRoot.requestFocus();
		Utils.hideKeyboard(getFocusedChild());

		// Click listeners are removed as well as views being disabled. closeButton is left
		// untouched, so the user can still close the form while the post runs.
		paymentValue.setOnClickListener(null);
		paymentWrong.setOnClickListener(null);
		ratingBar.setEnabled(false);
		causePriceButton.setOnClickListener(null);
		causePriceButton.setEnabled(false);
		causeRouteButton.setOnClickListener(null);
		causeRouteButton.setEnabled(false);
		causeDriverButton.setOnClickListener(null);
		causeDriverButton.setEnabled(false);
		causeCarButton.setOnClickListener(null);
		causeCarButton.setEnabled(false);
		causeOtherButton.setOnClickListener(null);
		causeOtherButton.setEnabled(false);
		banCheckBox.setEnabled(false);
		priceEdit.setEnabled(false);
		emailEdit.setEnabled(false);
		commentEdit.setEnabled(false);
		sendButton.setOnClickListener(null);
		sendButton.setEnabled(false);
	}

	/**
	 * Enable inputs after loading
	 */
	private void enableInputs()
	{
		// Mirrors disableInputs and also re-enables closeButton. This is the only place besides
		// updateValues that resets mSkipChanges.
		paymentValue.setOnClickListener(this);
		paymentWrong.setOnClickListener(this);
		ratingBar.setEnabled(true);
		causePriceButton.setOnClickListener(this);
		causePriceButton.setEnabled(true);
		causeRouteButton.setOnClickListener(this);
		causeRouteButton.setEnabled(true);
		causeDriverButton.setOnClickListener(this);
		causeDriverButton.setEnabled(true);
		causeCarButton.setOnClickListener(this);
		causeCarButton.setEnabled(true);
		causeOtherButton.setOnClickListener(this);
		causeOtherButton.setEnabled(true);
		banCheckBox.setEnabled(true);
		priceEdit.setEnabled(true);
		emailEdit.setEnabled(true);
		commentEdit.setEnabled(true);
		sendButton.setOnClickListener(this);
		sendButton.setEnabled(true);
		closeButton.setOnClickListener(this);
		closeButton.setEnabled(true);
		// Cleared last, so enabling the widgets above cannot run the handlers with a half-restored
		// state.
		mSkipChanges = false;
	}

	// ******************************************************************************************************************
	// PRIVATE METHODS
	// ******************************************************************************************************************

	/**
	 * Initialize views
	 */
	private void initViews()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with attachToRoot true, so every findViewById below searches the inflated
		// children of this view.
		inflater.inflate(R.layout.view_ride_finished_feedback, this, true);

		// Loaded once here; shakeView reloads it only if this field is null.
		shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);

		// Scroll
		feedbackScroll = (ScrollView) findViewById(R.id.sv_v_rff_root_feedback);
		thanksScroll = (ScrollView) findViewById(R.id.sv_v_rff_root_thanks);

		// Root
		feedbackRoot = (LinearLayout) findViewById(R.id.ll_v_rff_root_feedback);
		thanksRoot = (LinearLayout) findViewById(R.id.ll_v_rff_root_thanks);

		// Feedback view
		date = (TextView) findViewById(R.id.tv_v_rff_date);
		title = (TextView) findViewById(R.id.tv_v_rff_title);
		paymentLayout = (LinearLayout) findViewById(R.id.ll_v_rff_payment);
		paymentValue = (TextView) findViewById(R.id.tv_v_rff_payment_value);
		paymentValue.setOnClickListener(this);
		paymentFinal = (TextView) findViewById(R.id.tv_v_rff_payment_final);
		paymentPartsIcon = (ImageView) findViewById(R.id.iv_v_rff_payment_parts);
		paymentPartsLayout = (LinearLayout) findViewById(R.id.ll_v_rff_payment_parts);
		partsInitial = (TextView) findViewById(R.id.tv_v_rff_payment_parts_initial);
		partsInitialValue = (TextView) findViewById(R.id.tv_v_rff_payment_parts_initial_value);
		partsDistance = (TextView) findViewById(R.id.tv_v_rff_payment_parts_distance);
		partsDistanceValue = (TextView) findViewById(R.id.tv_v_rff_payment_parts_distance_value);
		partsTime = (TextView) findViewById(R.id.tv_v_rff_payment_parts_time);
		partsTimeValue = (TextView) findViewById(R.id.tv_v_rff_payment_parts_time_value);
		partsMinimum = (TextView) findViewById(R.id.tv_v_rff_payment_parts_minimum);
		partsMinimumValue = (TextView) findViewById(R.id.tv_v_rff_payment_parts_minimum_value);
		paymentWrong = (TextView) findViewById(R.id.tv_v_rff_payment_wrong);
		paymentWrong.setOnClickListener(this);
		paymentType = (TextView) findViewById(R.id.tv_v_rff_payment_type);
		addressesFromLayout = (LinearLayout) findViewById(R.id.ll_v_rff_addresses_from);
		addressesFrom = (TextView) findViewById(R.id.tv_v_rff_addresses_from);
		addressesToLayout = (LinearLayout) findViewById(R.id.ll_v_rff_addresses_to);
		rideDistanceDurationLayout = (LinearLayout) findViewById(R.id.ll_v_rff_ride_distance_duration);
		rideDistance = (TextView) findViewById(R.id.tv_v_rff_ride_distance);
		rideDuration = (TextView) findViewById(R.id.tv_v_rff_ride_duration);
		addressesTo = (TextView) findViewById(R.id.tv_v_rff_addresses_to);
		feedbackTitle = (TextView) findViewById(R.id.tv_v_rff_feedback_title);
		causeTitle = (TextView) findViewById(R.id.tv_v_rff_cause_title);
		priceTitle = (TextView) findViewById(R.id.tv_v_rff_price_title);
		causePriceButton = (Button) findViewById(R.id.b_v_rff_cause_price);
		causePriceButton.setOnClickListener(this);
		causeRouteButton = (Button) findViewById(R.id.b_v_rff_cause_route);
		causeRouteButton.setOnClickListener(this);
		causeDriverButton = (Button) findViewById(R.id.b_v_rff_cause_driver);
		causeDriverButton.setOnClickListener(this);
		causeCarButton = (Button) findViewById(R.id.b_v_rff_cause_car);
		causeCarButton.setOnClickListener(this);
		causeOtherButton = (Button) findViewById(R.id.b_v_rff_cause_other);
		causeOtherButton.setOnClickListener(this);
		priceEdit = (CustomSelectionEditText) findViewById(R.id.et_v_rff_price);
		// priceEdit gets both focus and text listeners; onFocusChange inserts and clears the zero
		// template, and afterTextChanged reformats each edit.
		priceEdit.setOnFocusChangeListener(this);
		priceEdit.addTextChangedListener(this);
		emailEdit = (EditText) findViewById(R.id.et_v_rff_email);
		emailEdit.addTextChangedListener(this);
		emailEdit.setOnFocusChangeListener(this);
		commentEdit = (EditText) findViewById(R.id.et_v_rff_comment);
		// The touch listener lets a long comment scroll inside the surrounding scroll view; see
		// onTouch.
		commentEdit.setOnTouchListener(this);
		commentEdit.addTextChangedListener(this);
		commentEdit.setOnFocusChangeListener(this);
		sendLayout = (RelativeLayout) findViewById(R.id.rl_v_rff_send);
		sendButton = (Button) findViewById(R.id.b_v_rff_send);
		sendButton.setOnClickListener(this);
		sendProgress = (ProgressBar) findViewById(R.id.pb_v_rff_send);
		// The spinner tint is cosmetic, so any failure to apply it is ignored.
		if (sendProgress != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			try
			{
				sendProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.yellow_main), PorterDuff.Mode.SRC_IN);
			}
			catch (Exception ex)
			{
			}
		closeButton = (Button) findViewById(R.id.b_v_rff_close);
		closeButton.setOnClickListener(this);
		ratingBar = (RatingBar) findViewById(R.id.rb_v_rff_feedback);
		ratingBar.setOnRatingBarChangeListener(this);
		banCheckBox = (AppCompatCheckBox) findViewById(R.id.cb_v_rff_ban);
		causeLayout = (LinearLayout) findViewById(R.id.ll_v_rff_cause);
		banLayout = (LinearLayout) findViewById(R.id.ll_v_rff_ban);
		priceLayout = (LinearLayout) findViewById(R.id.ll_v_rff_price);
		emailLayout = (LinearLayout) findViewById(R.id.ll_v_rff_email);
		commentLayout = (LinearLayout) findViewById(R.id.ll_v_rff_comment);
		// Runs only after every feedback view above is assigned, because updateValues,
		// updateRating and updateCauseSelection dereference them. None of the thanks views looked
		// up below is touched by it.
		updateValues(true);

		// Thanks view
		thanksTitle = (TextView) findViewById(R.id.tv_v_rff_thanks);
		thanksDescriptionView = findViewById(R.id.v_v_rff_thanks_description);
		thanksDescription = (TextView) findViewById(R.id.tv_v_rff_thanks_description);
		thanksClose = (TextView) findViewById(R.id.tv_v_rff_thanks_close);
		// The thanks close view may be missing from a layout variant, so it is wired only when
		// found.
		if (thanksClose != null)
			thanksClose.setOnClickListener(this);
		thanksImage = (ImageView) findViewById(R.id.iv_v_rff_thanks);

		try
		{
			// Errors here are only printed in debug builds, so a layout without LinearLayout
			// params on the thanks image still finishes initialising.
			applyOrientation(getResources().getConfiguration().orientation);
		}
		catch (Exception ex)
		{
			if (BuildConfig.debug)
				ex.printStackTrace();
		}

		// Starts in the editable state: the send button is shown instead of the progress spinner
		// and all inputs are enabled.
		sendButton.setVisibility(View.VISIBLE);
		sendProgress.setVisibility(View.GONE);
		enableInputs();
	}

	/**
	 * Invalidate views - cause
	 */
	private void updateCauseSelection()
	{
		logDebug("invalidateCauseId()");

		// Does nothing until every cause button and the price layout exist. mEnteredCauseId still
		// holds the chosen id either way.
		if (priceLayout != null && causePriceButton != null && causeRouteButton != null && causeDriverButton != null && causeCarButton != null && causeOtherButton != null)
		{
			// Ids map as 0 price, 1 driver, 2 car, 3 other, 4 route; exactly one button is
			// selected, and the price layout appears only for 0. Null or any other id clears every
			// selection.
			if (mEnteredCauseId != null)
				switch (mEnteredCauseId.intValue())
				{
					case 0:
						causePriceButton.setSelected(true);
						causeRouteButton.setSelected(false);
						causeDriverButton.setSelected(false);
						causeCarButton.setSelected(false);
						causeOtherButton.setSelected(false);
						priceLayout.setVisibility(View.VISIBLE);
						break;
					case 1:
						causePriceButton.setSelected(false);
						causeRouteButton.setSelected(false);
						causeDriverButton.setSelected(true);
						causeCarButton.setSelected(false);
						causeOtherButton.setSelected(false);
						priceLayout.setVisibility(View.GONE);
						break;
					case 2:
						causePriceButton.setSelected(false);
						causeRouteButton.setSelected(false);
						causeDriverButton.setSelected(false);
						causeCarButton.setSelected(true);
						causeOtherButton.setSelected(false);
						priceLayout.setVisibility(View.GONE);
						break;
					case 3:
						causePriceButton.setSelected(false);
						causeRouteButton.setSelected(false);
						causeDriverButton.setSelected(false);
						causeCarButton.setSelected(false);
						causeOtherButton.setSelected(true);
						priceLayout.setVisibility(View.GONE);
						break;
					case 4:
						causePriceButton.setSelected(false);
						causeRouteButton.setSelected(true);
						causeDriverButton.setSelected(false);
						causeCarButton.setSelected(false);
						causeOtherButton.setSelected(false);
						priceLayout.setVisibility(View.GONE);
						break;
					default:
						causePriceButton.setSelected(false);
						causeRouteButton.setSelected(false);
						causeDriverButton.setSelected(false);
						causeCarButton.setSelected(false);
						causeOtherButton.setSelected(false);
						priceLayout.setVisibility(View.GONE);
						break;
				}
			else
			{
				causePriceButton.setSelected(false);
				causeRouteButton.setSelected(false);
				causeDriverButton.setSelected(false);
				causeCarButton.setSelected(false);
				causeOtherButton.setSelected(false);
				priceLayout.setVisibility(View.GONE);
			}
			// The e-mail hint depends on the cause, so it is refreshed whenever the cause changes.
			refreshEmailHint();
		}

		logDebug("invalidateCauseId() END");
	}

	/**
	 * Invalidate comment hint
	 */
	private void refreshCommentHint()
	{
		logDebug("invalidateCommentHint()");

		View focusedChild = getFocusedChild();
		// getFocusedChild returns the direct child of this layout that holds focus, so the field
		// counts as focused only when that child has the comment id.
		setCommentHint(focusedChild != null && focusedChild.getId() == R.id.et_v_rff_comment);
	}

	/**
	 * Update comment field hint
	 * 
	 * @param hasFocus Has focus?
	 */
	private void setCommentHint(boolean hasFocus)
	{
		logDebug("invalidateCommentHint() hasFocus=" + hasFocus);

		if (hasFocus)
			commentEdit.setHint(null);
		else
		{
			if (commentEdit != null)
			{
				String hint;
				// The hint reads required for ratings 1 to 6 and 8, and optional for 7, 9, 10 or
				// no rating.
				if (mEnteredRating != null && mEnteredRating > 0 && (mEnteredRating <= 6 || mEnteredRating == 8))
					hint = getContext().getString(R.string.rff_comment_hint_required);
				else
					hint = getContext().getString(R.string.rff_comment_hint_optional);
				commentEdit.setHint(hint);
			}
		}
	}

	/**
	 * Invalidate e-mail hint
	 */
	private void refreshEmailHint()
	{
		logDebug("invalidateEmailHint()");

		View focusedChild = getFocusedChild();
		setEmailHint(focusedChild != null && focusedChild.getId() == R.id.et_v_rff_email);
	}

	/**
	 * Update e-mail field hint
	 * 
	 * @param hasFocus Has focus?
	 */
	private void setEmailHint(boolean hasFocus)
	{
		logDebug("invalidateEmailHint() hasFocus=" + hasFocus);

		// A focused field shows no hint, so the hint does not sit behind the cursor.
		if (hasFocus)
			emailEdit.setHint(null);
		else
		{
			if (emailEdit != null)
			{
				String hint;
				// Causes 0 (price) and 4 (route) get the required hint, matching the e-mail rule
				// in validateFeedback; any other cause or none gets the optional hint.
				if (mEnteredCauseId != null)
					switch (mEnteredCauseId.intValue())
					{
						case 0:
							hint = getContext().getString(R.string.rff_email_hint_required);
							break;
						case 1:
							hint = getContext().getString(R.string.rff_email_hint_optional);
							break;
						case 2:
							hint = getContext().getString(R.string.rff_email_hint_optional);
							break;
						case 3:
							hint = getContext().getString(R.string.rff_email_hint_optional);
							break;
						case 4:
							hint = getContext().getString(R.string.rff_email_hint_required);
							break;
						default:
							hint = getContext().getString(R.string.rff_email_hint_optional);
							break;
					}
				else
					hint = getContext().getString(R.string.rff_email_hint_optional);
				emailEdit.setHint(hint);
			}
		}
	}

	/**
	 * Correctly apply orientations
	 * 
	 * @param orientation Orientation code
	 */
	private void applyOrientation(int orientation)
	{
		if (thanksImage != null)
		{
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) thanksImage.getLayoutParams();
			// The weight is 40 in landscape and 50 otherwise. The cast assumes the thanks image
			// sits in a LinearLayout, and callers catch the exception thrown if it does not.
			params.weight = (orientation == Configuration.ORIENTATION_LANDSCAPE ? 40.0f : 50.0f);
			thanksImage.setLayoutParams(params);
		}
	}

	/**
	 * Update price hint color
	 */
	private void updatePriceHintColor()
	{
		if (priceEdit != null)
		{
			// The hint turns red only while the field is empty, so a cleared price field shows its
			// hint as an error.
			if (priceEdit.getText().toString().trim().length() > 0)
				priceEdit.setHintTextColor(ContextCompat.getColor(getContext(), R.color.gray_3));
			else
				priceEdit.setHintTextColor(ContextCompat.getColor(getContext(), R.color.red));
		}
	}

	/**
	 * Invalidate views - rating
	 */
	private void updateRating()
	{
		logDebug("invalidateRating()");

		// Returns without changes until these views exist; sendLayout is used below but is not
		// part of this guard.
		if (emailLayout != null && banLayout != null && causeLayout != null && sendButton != null)
		{
			if (mEnteredRating != null && mEnteredRating > 0)
			{
				// Ratings 1 to 6 show the cause and e-mail sections, and ratings up to 4 also show
				// the ban option.
				if (mEnteredRating <= 6)
				{
					if (mEnteredRating <= 4)
						banLayout.setVisibility(View.VISIBLE);
					else
						banLayout.setVisibility(View.GONE);
					causeLayout.setVisibility(View.VISIBLE);
					emailLayout.setVisibility(View.VISIBLE);
				}
				else if (mEnteredRating == 8)
				{
					banLayout.setVisibility(View.GONE);
					causeLayout.setVisibility(View.VISIBLE);
					emailLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					// Ratings 7, 9 and 10 drop any chosen cause and hide the cause sections. For
					// example, 3.5 stars gives 7, so a cause picked earlier is cleared before it
					// could be posted.
					mEnteredCauseId = null;
					updateCauseSelection();
					banLayout.setVisibility(View.GONE);
					causeLayout.setVisibility(View.GONE);
					emailLayout.setVisibility(View.GONE);
				}
				sendLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				banLayout.setVisibility(View.GONE);
				causeLayout.setVisibility(View.GONE);
				emailLayout.setVisibility(View.GONE);
				// With no rating, the send area stays hidden, so validateFeedback's no-rating
				// toast is reached only if another path shows the button.
				sendLayout.setVisibility(View.GONE);
			}

			refreshCommentHint();

			// Focus moves to the root after every rating change, so the keyboard closes when the
			// form layout shifts.
			if (feedbackRoot != null)
				feedbackRoot.requestFocus();
			Utils.hideKeyboard(getFocusedChild());
		}

		logDebug("invalidateRating() END");
	}

	/**
	 * Invalidate views - values
	 * 
	 * @param animate Animate?
	 */
	private void updateValues(boolean animate)
	{
		logDebug("invalidateValues()");

		// The layout transition is removed for the bulk changes below and a fresh one is installed
		// at the end. When animate is false, the caller manages the transition, as reset does.
		if (animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			feedbackRoot.setLayoutTransition(null);

		sendLayout.setVisibility(View.GONE);

		// Guards against feedback loops: setRating and setText below fire onRatingChanged,
		// onTextChanged and afterTextChanged, which return early while this is true.
		mSkipChanges = true;

		// The stored value is twice the stars, so 7 shows as 3.5 stars and null shows an empty
		// bar.
		ratingBar.setRating(mEnteredRating != null ? mEnteredRating / 2f : 0);
		banCheckBox.setChecked(mEnteredBan != null && mEnteredBan == 1);
		// formatPrice reformats from the field's current text, not from mEnteredPrice, and writes
		// mEnteredPrice again as a side effect.
		if (mEnteredPrice != null)
			priceEdit.setText(formatPrice());
		else
			priceEdit.setText(null);
		emailEdit.setText(mEnteredEmail);
		commentEdit.setText(mEnteredComment);

		// updateRating runs before updateCauseSelection because it may clear mEnteredCauseId, for
		// example for rating 7, and the cause buttons must reflect that.
		updateRating();
		updateCauseSelection();

		// A posted form becomes read-only: the bar is an indicator only, every input section is
		// hidden, and the payment value stays clickable only when a fare breakdown can be toggled.
		if (wasFeedbackPosted)
		{
			paymentWrong.setVisibility(View.GONE);
			if (paymentPartsIcon.getVisibility() == View.VISIBLE)
				paymentValue.setOnClickListener(this);
			else
				paymentValue.setOnClickListener(null);
			feedbackTitle.setText(getContext().getString(R.string.rff_feedback_title_rated));
			ratingBar.setIsIndicator(true);
			causeLayout.setVisibility(View.GONE);
			banLayout.setVisibility(View.GONE);
			priceLayout.setVisibility(View.GONE);
			emailLayout.setVisibility(View.GONE);
			commentLayout.setVisibility(View.GONE);
			sendLayout.setVisibility(View.GONE);
		}
		else
		{
			// An unposted form is editable again, and the send area appears only once a rating
			// exists.
			paymentWrong.setVisibility(View.VISIBLE);
			paymentValue.setOnClickListener(this);
			feedbackTitle.setText(getContext().getString(R.string.rff_feedback_title_rate));
			ratingBar.setIsIndicator(false);
			commentLayout.setVisibility(View.VISIBLE);
			if (mEnteredRating != null && mEnteredRating > 0)
				sendLayout.setVisibility(View.VISIBLE);
			else
				sendLayout.setVisibility(View.GONE);
		}

		if (animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			feedbackRoot.setLayoutTransition(new LayoutTransition());

		// Cleared only after every programmatic change above, so the listeners resume for the next
		// user edit.
		mSkipChanges = false;

		logDebug("invalidateValues() END");
	}

	/**
	 * Log debug message
	 * 
	 * @param message Message
	 */
	private void logDebug(String message)
	{
		if (BuildConfig.debug)
		{
			// No debug output
		}
	}

	/**
	 * Apply typefaces
	 */
	private void applyTypefaces()
	{
		// Every view touched here must have been found in initViews, because none of them is
		// null-checked.
		title.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());

		date.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		paymentFinal.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		paymentValue.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		paymentWrong.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		paymentType.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		addressesFrom.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		addressesTo.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		rideDistance.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		rideDuration.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());

		// The feedback title alone is set bold, on top of the regular typeface.
		feedbackTitle.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface(), Typeface.BOLD);
		causeTitle.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		priceTitle.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		causePriceButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		causeRouteButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		causeDriverButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		causeCarButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		causeOtherButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		priceEdit.setTypeface(FontsUtils.getInstance(getContext()).getLightTypeface());
		emailEdit.setTypeface(FontsUtils.getInstance(getContext()).getLightTypeface());
		commentEdit.setTypeface(FontsUtils.getInstance(getContext()).getLightTypeface());
		sendButton.setTypeface(FontsUtils.getInstance(getContext()).getMediumTypeface());
		closeButton.setTypeface(FontsUtils.getInstance(getContext()).getMediumTypeface());

		partsInitial.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		partsInitialValue.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		partsDistance.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		partsDistanceValue.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		partsTime.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		partsTimeValue.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		partsMinimum.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		partsMinimumValue.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());

		thanksTitle.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		thanksDescription.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		thanksClose.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
	}

	/**
	 * Shake view
	 * 
	 * @param view View
	 */
	private void shakeView(View view)
	{
		// A null view is ignored. The animation is reloaded lazily if it was never loaded, and a
		// load failure is swallowed.
		if (view != null)
		{
			// Initialize if necessary
			if (shakeAnimation == null)
				try
				{
					shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
				}
				catch (Exception ex)
				{
				}
			// Animate
			view.startAnimation(shakeAnimation);
		}
	}

	// ******************************************************************************************************************
	// IPOSTFEEDBACKTASKUPDATEVALUES
	// ******************************************************************************************************************

	@Override
	public void submitFeedback(String feedbackAmount, Integer feedbackBan, Integer feedbackRating, String feedbackComment, Integer feedbackCauseId, String feedbackEmail)
	{
		logDebug("onIPostFeedbackTaskUpdateValues() feedbackAmount=" + feedbackAmount + "; feedbackBan=" + feedbackBan + "; feedbackRating=" + feedbackRating + "; feedbackComment=" + feedbackComment + "; feedbackCauseId=" + feedbackCauseId + "; feedbackEmail=" + feedbackEmail);

		// Values computed by the task are relayed to the listener unchanged; without a listener
		// they are dropped.
		if (listener != null)
			listener.submitFeedback(feedbackAmount, feedbackBan, feedbackRating, feedbackComment, feedbackCauseId, feedbackEmail);
	}

	// ******************************************************************************************************************
	// TEXTWATCHER
	// ******************************************************************************************************************

	@Override
	public void afterTextChanged(Editable s)
	{
		// Reacts only to edits in the price field, matched by comparing its Editable's hash code
		// with s. The other fields only get the hint reset in onTextChanged.
		if (!mSkipChanges && priceEdit != null && priceEdit.getText().hashCode() == s.hashCode())
		{
			// Set before setText so the nested change this causes does not re-enter this handler.
			mSkipChanges = true;
			try
			{
				updatePriceHintColor();
				// Rewrites the field from its digits, so a typed digit shifts the amount left. For
				// example, "12.50 EUR" plus "3" gives "12.503 EUR", digits "12503", and the field
				// becomes "125.03 EUR". Failures are swallowed so typing never crashes the view.
				priceEdit.setText(formatPrice());
			}
			catch (Exception ex)
			{
			}
			mSkipChanges = false;
		}
	}

	/**
	 * No work is done before a change; onTextChanged and afterTextChanged handle the edits.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	/**
	 * Cancelling the task on detach means onFeedbackPosted is not expected to run against a view
	 * that has left the window.
	 */
	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (postFeedbackTask != null)
		{
			postFeedbackTask.cancel(true);
			postFeedbackTask = null;
		}
	}

	@Override
	public void onFeedbackPosted(Boolean result)
	{
		logDebug("onIPostFeedbackTaskPostExecute() result=" + result);

		// A null result is treated as a failure, so wasFeedbackPosted becomes true only on an
		// explicit success.
		wasFeedbackPosted = (result != null ? result : false);

		if (result != null && result == true)
		{
			// Show thanks
			if (mEnteredRating != null && mEnteredRating != 10)
			{
				if (mEnteredCauseId != null && (mEnteredCauseId == 0 || mEnteredCauseId == 4))
					thanksDescription.setText(getContext().getString(R.string.rff_thanks_description_reply));
				else
					thanksDescription.setText(getContext().getString(R.string.rff_thanks_description));
				thanksDescriptionView.setVisibility(View.VISIBLE);
				thanksDescription.setVisibility(View.VISIBLE);
			}
			else
			{
				thanksDescriptionView.setVisibility(View.GONE);
				thanksDescription.setVisibility(View.GONE);
			}
			// Success swaps the whole content to the thanks scroll; the form stays hidden until
			// reset.
			feedbackScroll.setVisibility(View.GONE);
			thanksScroll.setVisibility(View.VISIBLE);
		}
		else
		{
			// On failure the send button comes back and the entered values are kept, so the user
			// can retry.
			sendProgress.setVisibility(View.GONE);
			sendButton.setVisibility(View.VISIBLE);
			Toast.makeText(getContext(), getContext().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
		}
		// Runs on both paths and clears the mSkipChanges flag that disableInputs left set.
		enableInputs();
	}

	// ******************************************************************************************************************
	// ONCLICKLISTENER
	// ******************************************************************************************************************

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.tv_v_rff_thanks_close:
				if (listener != null)
					listener.closeFeedback();
				break;

			// Focus and keyboard are cleared before the listener is asked to close, so the
			// keyboard does not outlive the form.
			case R.id.b_v_rff_close:
				if (feedbackRoot != null)
					feedbackRoot.requestFocus();
				Utils.hideKeyboard(getFocusedChild());

				if (listener != null)
					listener.closeFeedback();
				break;

			case R.id.b_v_rff_send:
				if (feedbackRoot != null)
					feedbackRoot.requestFocus();
				Utils.hideKeyboard(getFocusedChild());

				// postFeedback runs only after validateFeedback succeeds, and it sends the fields
				// that validation has just written.
				if (validateFeedback())
					postFeedback();
				break;

			case R.id.tv_v_rff_payment_value:
				// When the breakdown icon is shown, the payment value toggles the fare breakdown.
				// Otherwise a tap acts like the wrong-payment link.
				if (paymentPartsIcon.getVisibility() == View.VISIBLE)
				{
					if (paymentPartsLayout.getVisibility() == View.VISIBLE)
						paymentPartsLayout.setVisibility(View.GONE);
					else
						paymentPartsLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					// Presets one star (rating 2) with the price cause, so updateValues shows the
					// cause, ban, price and e-mail sections the complaint needs.
					mEnteredRating = 2;
					mEnteredCauseId = 0;
					updateValues(true);
					try
					{
						// The 250 ms delay lets the layout changes from updateValues settle before
						// the e-mail section's top is read for scrolling.
						feedbackScroll.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								feedbackScroll.smoothScrollTo(0, feedbackScroll.findViewById(R.id.ll_v_rff_email).getTop());
							}
						}, 250);
					}
					catch (Exception ex)
					{
					}
				}
				break;
			case R.id.tv_v_rff_payment_wrong:
				// Same preset as the payment value fallback: rating 2 with cause 0, then a scroll
				// to the e-mail section.
				mEnteredRating = 2;
				mEnteredCauseId = 0;
				updateValues(true);
				try
				{
					feedbackScroll.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							feedbackScroll.smoothScrollTo(0, feedbackScroll.findViewById(R.id.ll_v_rff_email).getTop());
						}
					}, 250);
				}
				catch (Exception ex)
				{
				}
				break;

			case R.id.b_v_rff_cause_price:
				// Each cause button stores its id and refreshes the selection, the price layout
				// and the e-mail hint; validation happens only on send.
				mEnteredCauseId = (0);
				updateCauseSelection();
				break;

			case R.id.b_v_rff_cause_route:
				mEnteredCauseId = (4);
				updateCauseSelection();
				break;

			case R.id.b_v_rff_cause_driver:
				mEnteredCauseId = (1);
				updateCauseSelection();
				break;

			case R.id.b_v_rff_cause_car:
				mEnteredCauseId = (2);
				updateCauseSelection();
				break;

			case R.id.b_v_rff_cause_other:
				mEnteredCauseId = (3);
				updateCauseSelection();
				break;
		}
	}

	// ******************************************************************************************************************
	// ONCONFIGURATIONCHANGEDLISTENER
	// ******************************************************************************************************************

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			logDebug("onConfigurationChanged() ORIENTATION_LANDSCAPE");
		try
		{
			// Only the thanks image weight depends on orientation, and errors are printed in debug
			// builds only.
			applyOrientation(newConfig.orientation);
		}
		catch (Exception ex)
		{
			if (BuildConfig.debug)
				ex.printStackTrace();
		}
	}

	// ******************************************************************************************************************
	// FOCUSCHANGELISTENER
	// ******************************************************************************************************************

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if (v.getId() == R.id.et_v_rff_price && priceEdit != null)
		{
			if (hasFocus)
			{
				// A focused empty price field gets the zero template, such as "0.00 EUR".
				// mSkipChanges stops afterTextChanged from reformatting it again.
				if (priceEdit.getText().toString().trim().length() == 0)
				{
					mSkipChanges = true;
					priceEdit.setText(formatPrice());
					mSkipChanges = false;
				}
			}
			else
			{
				// Reinitialize hint
				try
				{
					// On losing focus, a zero amount is cleared so the hint shows again. For
					// example, "0.00 EUR" gives digits "000", which parses to 0. An empty field
					// makes Long.valueOf throw, and the catch leaves the field as it is.
					if (Long.valueOf(priceEdit.getText().toString().trim().replaceAll("[^0-9]", "")) == 0)
					{
						mSkipChanges = true;
						priceEdit.setText(null);
						mSkipChanges = false;
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		else if (v.getId() == R.id.et_v_rff_comment)
			setCommentHint(hasFocus);
		else if (v.getId() == R.id.et_v_rff_email)
			setEmailHint(hasFocus);
	}

	// ******************************************************************************************************************
	// ONRATINGBARCHANGELISTENER
	// ******************************************************************************************************************

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
	{
		if (!mSkipChanges)
		{
			// The bar reports stars, which are doubled into the stored scale. For example, 4.5
			// stars gives 9. Programmatic setRating calls are skipped through mSkipChanges.
			mEnteredRating = (int) (rating * 2);
			updateRating();
		}
	}

	// ******************************************************************************************************************
	// ONINSTANCESTATESAVEDLISTENER
	// ******************************************************************************************************************

	@Override
	public Parcelable onSaveInstanceState()
	{
		// Icepick wraps the superclass state together with the @State fields, using the generated
		// helper class.
		return Icepick.saveInstanceState(this, super.onSaveInstanceState());
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		// The @State fields are restored first, and the unwrapped parent state is then passed to
		// the superclass.
		super.onRestoreInstanceState(Icepick.restoreInstanceState(this, state));
	}

	// ******************************************************************************************************************
	// ONTEXTCHANGEDLISTENER
	// ******************************************************************************************************************

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		if (!mSkipChanges)
		{
			EditText mEditText;
			// The changed field is found by matching hash codes; any other text source returns
			// without changes.
			if (priceEdit.getText().hashCode() == s.hashCode())
				mEditText = priceEdit;
			else if (emailEdit.getText().hashCode() == s.hashCode())
				mEditText = emailEdit;
			else if (commentEdit.getText().hashCode() == s.hashCode())
				mEditText = commentEdit;
			else
				return;

			// Typing resets a hint that validation turned red back to the normal gray.
			mEditText.setHintTextColor(ContextCompat.getColor(getContext(), R.color.gray_3));
		}
	}

	// ******************************************************************************************************************
	// ONTOUCHLISTENER
	// ******************************************************************************************************************

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// While the comment has text, the parent is told not to intercept the gesture, so the
		// field can scroll its own text inside the scroll view. The flag is released on ACTION_UP.
		if (v.getId() == R.id.et_v_rff_comment && commentEdit.getText().toString().trim().length() > 0)
		{
			v.getParent().requestDisallowInterceptTouchEvent(true);
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
				v.getParent().requestDisallowInterceptTouchEvent(false);
		}

		// Returning false leaves the event to the EditText's own touch handling.
		return false;
	}

	// ******************************************************************************************************************
	// PUBLIC METHODS
	// ******************************************************************************************************************

	/**
	 * Set listener
	 * 
	 * @param listener Listener
	 */
	public void setListener(IViewRideFinishedFeedback listener)
	{
		this.listener = listener;
	}

	/**
	 * Scroll to top
	 */
	public void scrollToTop()
	{
		if (feedbackRoot != null)
			feedbackRoot.requestFocus();
		try
		{
			// Scrolls after 100 ms so the focus change above is applied first.
			feedbackScroll.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					feedbackScroll.scrollTo(0, 0);
				}
			}, 100);
		}
		catch (Exception ex)
		{
		}
		Utils.hideKeyboard(getFocusedChild());
	}

	/**
	 * Reset view data.
	 */
	public void reset()
	{
		logDebug("reset()");

		// Transitions are off during the reset so the many visibility changes apply at once; they
		// are restored at the end.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			feedbackRoot.setLayoutTransition(null);

		mEnteredRating = null;
		mEnteredCauseId = null;
		mEnteredPrice = null;
		mCurrencyCode = null;
		// Without a currency suffix, the price field has no trailing part to protect and is
		// limited to six characters. bindOrder widens both for the currency.
		priceEdit.setSelectionMinus(0);
		priceEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
		mEnteredEmail = null;
		mEnteredComment = null;

		thanksScroll.setVisibility(View.GONE);
		feedbackScroll.setVisibility(View.VISIBLE);
		sendProgress.setVisibility(View.GONE);
		sendButton.setVisibility(View.VISIBLE);

		priceEdit.setHintTextColor(ContextCompat.getColor(getContext(), R.color.gray_3));
		emailEdit.setHintTextColor(ContextCompat.getColor(getContext(), R.color.gray_3));
		commentEdit.setHintTextColor(ContextCompat.getColor(getContext(), R.color.gray_3));

		// Cleared before updateValues so the form comes back editable rather than read-only.
		wasFeedbackPosted = false;

		// Passes false because reset removes and restores the layout transition itself.
		updateValues(false);

		try
		{
			applyOrientation(getResources().getConfiguration().orientation);
		}
		catch (Exception ex)
		{
			if (BuildConfig.debug)
				ex.printStackTrace();
		}

		// Re-enables every input and clears mSkipChanges, in case a post left them disabled.
		enableInputs();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			feedbackRoot.setLayoutTransition(new LayoutTransition());

		logDebug("reset() END");
	}

	/**
	 * Updates order values.
	 * 
	 * @param order Order
	 * @param currencyCode Currency code (full)
	 * @param email E-mail
	 */
	public void bindOrder(EOrder order, String currencyCode, String email)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			feedbackRoot.setLayoutTransition(null);

		// Mark feedback as posted
		wasFeedbackPosted = (order != null && order.getFeedbackRating() > 0) || wasFeedbackPosted;

		mOrder = new EOrderSavable(order);

		// Currency code
		mCurrencyCode = (currencyCode != null && currencyCode.length() > 0 && !currencyCode.equals("null") ? currencyCode : "EUR");
		if (priceEdit != null)
		{
			// Reserves the space and the code at the end of the price text. For "EUR", the suffix
			// takes 4 characters and the field allows up to 10.
			priceEdit.setSelectionMinus(mCurrencyCode.length() + 1);
			priceEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6 + mCurrencyCode.length() + 1) });
		}

		// Rating
		mEnteredRating = mOrder != null && mOrder.getStatus() != null && mOrder.getStatus() > 0 ? mOrder.getStatus() : null;

		// Values
		if (mEnteredRating != null && mEnteredRating > 0)
		{
			mEnteredCauseId = null;
			mEnteredPrice = null;
			mEnteredBan = null;
			mEnteredEmail = email;
			mEnteredComment = mOrder != null && mOrder.getSummary() != null && mOrder.getSummary().length() > 0 ? mOrder.getSummary() : null;
		}
		else
		{
			mEnteredCauseId = null;
			mEnteredPrice = null;
			mEnteredBan = null;
			mEnteredEmail = email;
			mEnteredComment = null;
		}

		// Values - labels
		if (mOrder != null)
		{
			// Date
			if (mOrder.getTime() != null && mOrder.getTime() > 0)
				try
				{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMMM dd, HH:mm", Locale.getDefault());
					date.setText(sdf.format(new Date(order.getDateCreated())));
					date.setVisibility(View.VISIBLE);
				}
				catch (Exception ex)
				{
					date.setVisibility(View.GONE);
				}
			else
				date.setVisibility(View.GONE);

			// Payment - final
			if (mOrder.getPickupAddress() != null && mOrder.getPickupAddress().length() > 0)
			{
				try
				{
					// The amount is parsed and shown with two decimals and the currency. If
					// parsing fails, the raw text is shown with the currency instead.
					double amount = Double.parseDouble(mOrder.getPickupAddress());
					paymentValue.setText(String.format(Locale.getDefault(), "%.02f", amount) + " " + mCurrencyCode);
				}
				catch (Exception e)
				{
					paymentValue.setText(mOrder.getPickupAddress() + " " + mCurrencyCode);
				}
				boolean partsFound = false;
				// The breakdown is offered only when all three part values are present; the
				// minimum line is optional and hidden when its value is missing.
				if (mOrder.getPaymentType() != null && mOrder.getPaymentType().length() > 0 && mOrder.getCancelReason() != null && mOrder.getCancelReason().length() > 0 && mOrder.getRating() != null && mOrder.getRating().length() > 0)
				{
					partsFound = true;
					try
					{
						double amount = Double.parseDouble(mOrder.getPaymentType());
						partsInitialValue.setText(String.format(Locale.getDefault(), "%.02f", amount) + " " + mCurrencyCode);
					}
					catch (Exception e)
					{
						partsInitialValue.setText(mOrder.getPaymentType() + " " + mCurrencyCode);
					}
					try
					{
						double amount = Double.parseDouble(mOrder.getCancelReason());
						partsDistanceValue.setText(String.format(Locale.getDefault(), "%.02f", amount) + " " + mCurrencyCode);
					}
					catch (Exception e)
					{
						partsDistanceValue.setText(mOrder.getCancelReason() + " " + mCurrencyCode);
					}
					try
					{
						double amount = Double.parseDouble(mOrder.getRating());
						partsTimeValue.setText(String.format(Locale.getDefault(), "%.02f", amount) + " " + mCurrencyCode);
					}
					catch (Exception e)
					{
						partsTimeValue.setText(mOrder.getRating() + " " + mCurrencyCode);
					}
					if (mOrder.getComment() != null && mOrder.getComment().length() > 0)
					{
						try
						{
							double amount = Double.parseDouble(mOrder.getComment());
							partsMinimumValue.setText(String.format(Locale.getDefault(), "%.02f", amount) + " " + mCurrencyCode);
						}
						catch (Exception e)
						{
							partsMinimumValue.setText(mOrder.getComment() + " " + mCurrencyCode);
						}
						partsMinimum.setVisibility(View.VISIBLE);
						partsMinimumValue.setVisibility(View.VISIBLE);
					}
					else
					{
						partsMinimum.setVisibility(View.GONE);
						partsMinimumValue.setVisibility(View.GONE);
					}
				}
				if (partsFound)
					paymentPartsIcon.setVisibility(View.VISIBLE);
				else
					paymentPartsIcon.setVisibility(View.GONE);
				// The breakdown always starts collapsed, and a tap on the payment value toggles
				// it.
				paymentPartsLayout.setVisibility(View.GONE);
				paymentLayout.setVisibility(View.VISIBLE);
			}
			else
				paymentLayout.setVisibility(View.GONE);

			// Payment - type
			if (mOrder.getDestinationAddress() != null && mOrder.getDestinationAddress().length() > 0)
			{
				// API 24 and later need the flags overload of Html.fromHtml; older versions use
				// the single-argument form.
				if (Build.VERSION.SDK_INT >= 24)
					paymentType.setText(Html.fromHtml(getContext().getString(R.string.rff_paid_with, "<b>" + mOrder.getDestinationAddress() + "</b>"), Html.FROM_HTML_MODE_LEGACY));
				else
					paymentType.setText(Html.fromHtml(getContext().getString(R.string.rff_paid_with, "<b>" + mOrder.getDestinationAddress() + "</b>")));
				paymentType.setVisibility(View.VISIBLE);
			}
			else
				paymentType.setVisibility(View.GONE);

			// Each label row is shown only when its value is non-empty, so missing data leaves no
			// empty row.
			if (mOrder.getDriverId() != null && mOrder.getDriverId().length() > 0)
			{
				addressesFrom.setText(mOrder.getDriverId());
				addressesFromLayout.setVisibility(View.VISIBLE);
			}
			else
				addressesFromLayout.setVisibility(View.GONE);

			if (mOrder.getCarId() != null && mOrder.getCarId().length() > 0)
			{
				addressesTo.setText(mOrder.getCarId());
				addressesToLayout.setVisibility(View.VISIBLE);
			}
			else
				addressesToLayout.setVisibility(View.GONE);

			// Distance and duration are always hidden here, whatever the order contains.
			rideDistance.setVisibility(View.GONE);
			rideDuration.setVisibility(View.GONE);
			rideDistanceDurationLayout.setVisibility(View.GONE);
		}

		// Pushes the freshly seeded fields into the widgets, which also decides whether the form
		// is editable or read-only.
		updateValues(true);
	}

	/**
	 * Was feedback posted already?
	 * 
	 * @return Was it posted?
	 */
	public boolean isFeedbackPosted()
	{
		// True after a successful post or when a bound order had a positive feedback rating;
		// reset clears it.
		return wasFeedbackPosted;
	}
}
