/*
 * A four-page feedback dialog: page one takes a star rating and comment, page two a reason and a
 * ban checkbox, page three a price, and page four shows thanks. Values are kept in fields so that
 * setData can pre-fill them before the views exist, and restoreState then copies them into the
 * widgets in onViewCreated. Each confirm button calls validate for the current step, then either
 * moves on with showPage or calls submit. submit sends the values through ApiWrapper on a
 * background task and reports the result to the registered PostFeedbackDialogClient. The host
 * activity is asked to show a dialog background on creation and to hide it on teardown.
 */
package lt.velsanix.android.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.VelsaNix;
import lt.velsanix.android.R;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.ui.activity.OrderView;
import lt.velsanix.android.util.FontsUtils;

/**
 * Acts as its own listener for clicks, both text fields, the rating bar and the reason group, so
 * each callback must tell its source apart by view id or by Editable identity.
 */
public class PostFeedbackDialog extends DialogFragment
implements View.OnClickListener, TextWatcher, RatingBar.OnRatingBarChangeListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Keeps causeId and needsPrice in step with the chosen reason; only reason 0 asks for a price
	 * on page three.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		// When reason 0 is picked and the price field is still blank, focus moves there so the
		// user can type straight away on page three.
		case R.id.rb_d_pf_s2_0: needsPrice = true; if (priceField.getText().toString().trim().length()==0) { priceField.requestFocus(); } causeId = 0; break;
		case R.id.rb_d_pf_s2_1: causeId = 1; needsPrice = false; break;
		case R.id.rb_d_pf_s2_2: causeId = 2; needsPrice = false;
		try {commentField.setHintTextColor(ContextCompat.getColor(getContext(), R.color.gray_3)); } catch (Exception ignored) { } break;
		// Reason 3 has no break, so it also runs the default branch, which clears needsPrice and
		// resets the price hint colour.
		case R.id.rb_d_pf_s2_3: causeId = 3;
		default: needsPrice = false; try { priceField.setHintTextColor(ContextCompat.getColor(getContext(), R.color.gray_3)); } catch (Exception ignored) { }  break;
		}
	}

	@Override
    public void afterTextChanged(Editable s) {
        // do nothing
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    /**
     * Handles both EditTexts. The comment field is identified by its own Editable, and any other
     * source is taken to be the price field.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Only the comment is mirrored into the field here; it is trimmed again in validate and
		// submit.
		if (s==commentField.getEditableText()) {
			comment = commentField.getText().toString();
		} else {
			try {
				// The watcher is removed while the text is rewritten, so that setText does not
				// call back into this method and recurse.
				priceField.removeTextChangedListener(this);
				// Keeps only digits, dots and commas. For example, typing "12a" gives price "12",
				// and the field then shows "12 EUR" with the cursor at index 2, before the
				// currency suffix. On the next keystroke the suffix letters are stripped again, so
				// "123 EUR" yields "123".
				price = s.toString().trim().replaceAll("[^0-9.,]", "");
				priceField.setText(price + (price.length()>0 ? " " + currency : ""));
				priceField.setSelection((price).length());
				priceField.addTextChangedListener(this);
			} catch (Exception ignored) { }
		}
    }

    /**
     * Recomputes the low-rating state from the bar and refreshes both hints and the page-four text
     * whenever the rating moves.
     */
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// Converts the rating to half-star units. For example, 1.5 stars gives 3 and 5 stars gives
		// 10.
		ratingValue = (int) (ratingBar.getRating() * 2f);
		// Ratings from 0.5 to 2 stars (values 1 to 4) count as low and lead to the reason page; a
		// value of 0 means nothing has been selected.
		if (ratingValue > 0 && ratingValue <= 4) {
			lowRating = true;
			// The price requirement is re-derived here because reason 0 may have been chosen
			// before the rating changed.
			if (causeGroup.getCheckedRadioButtonId()==R.id.rb_d_pf_s2_0) {
				needsPrice = true;
				if (priceField.getText().toString().trim().length()==0) {
					priceField.requestFocus();
				}
			} else {
				needsPrice = false;
			}
		} else {
			lowRating = false;
			needsPrice = false;
		}
		try { priceField.setHintTextColor(ContextCompat.getColor(getContext(), R.color.gray_3)); commentField.setHintTextColor(ContextCompat.getColor(getContext(), R.color.gray_3));} catch (Exception ignored) { }
		updateCommentHint();
		updateThanksText();
	}	

	/**
	 * The host's callbacks. onSubmitResult fires after every finished send, onFeedbackSent only
	 * after a successful one, and onDismissed on cancel, on the page-one cancel button and on the
	 * page-four close button.
	 */
	public interface PostFeedbackDialogClient {		    
		void onSubmitResult(Boolean submitSucceeded);
  		void onFeedbackSent(String rate, Integer eraser, Integer punish_rate_id, String punish_reason, Integer flag, boolean sentSuccessfully);
  		void onDismissed();
    }

    private PostFeedbackDialogClient client;
	
	private View rootView;

	private RelativeLayout rootLayout;
	private ViewPager pager;
	/**
	 * The page currently shown, from 1 to 4. It is 0 until the first showPage call, and validate
	 * and the submit task both switch on it.
	 */
	private int step;
	
	private ScrollView screen1;
	private ScrollView screen2;
	private ScrollView screen3;
	private ScrollView screen4;
	
	private TextView rateLabel;
	private TextView s1CancelButton;
	private TextView s1ConfirmButton;
	private RatingBar ratingBar; 
	private EditText commentField;
	private ProgressBar progressS1;	

	private TextView reasonLabel;
	private TextView s2BackButton;
	private TextView s2ConfirmButton;
	private RadioGroup causeGroup;
	private RadioButton causeButton0;
	private RadioButton causeButton1;
	private RadioButton causeButton2;
	private RadioButton causeButton3;
	private CheckBox banCheckBox; 
	private ProgressBar progressS2;
	
	private TextView priceLabel;
	private TextView s3BackButton;
	private TextView s3ConfirmButton;
	private EditText priceField;
	private ProgressBar progressS3;	
	
	private TextView thanksLabel;
	private TextView descriptionLabel;
	private TextView s4ConfirmButton;

	private ImageView logo1;
	private ImageView logo2;
	private ImageView logo3;
	private ImageView logo4;
	
	private String orderId = null;
	private String currency = "";
	private Integer banFlag = null;
	/**
	 * Rating in half-star units from 0 to 10, matching the conversion used in onRatingChanged.
	 */
	private Integer ratingValue = null;
	private String comment = null;
	/**
	 * Index of the chosen reason (0 to 3), or null when the rating is not low or no reason has
	 * been set.
	 */
	private Integer causeId = null;
	/**
	 * Price digits without the currency suffix; null when no price is needed.
	 */
	private String price = null;	
	/**
	 * True when the rating is between 1 and 4 half-stars. It decides whether page one leads to
	 * page two and whether page three's back button returns to page two.
	 */
	private boolean lowRating = false;
	/**
	 * True only for a low rating with reason 0. It decides whether page two leads to page three
	 * and whether a price is sent.
	 */
	private boolean needsPrice = false;
	
    /**
     * Must be called before the view is created, because restoreState reads these fields in
     * onViewCreated. rateId is stored as the reason index.
     */
    public void setData (String orderId, String price, String currency, Integer flag, Integer rateValue, String comment, Integer rateId) {
    	log("setData()");
        this.orderId = orderId;
        this.price = price;
		// An empty or null currency falls back to "EUR", so the price suffix always has a value.
		this.currency = (currency==null || currency.length()<=0) ? "EUR" : currency;
        this.banFlag = flag;
        this.ratingValue = rateValue;
        this.comment = comment;
        this.causeId = rateId;
    }

    public void setListener (PostFeedbackDialogClient l) {
    	log("setListener()");
        this.client = l;
    }

    /**
     * A back press or outside touch also tells the client the dialog was dismissed.
     */
    @Override
    public void onCancel (DialogInterface dialog) {
    	super.onCancel(dialog);
		if (client!=null) {
			client.onDismissed();
		}
    }

    /**
     * Navigation between pages. Confirm buttons validate the current step first, and a step with
     * nothing further to ask submits directly.
     */
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.tv_d_pf_s1_cancel: log("S1 cancel"); try { if (client!=null) {client.onDismissed();} dismissAllowingStateLoss(); } catch (Exception ignored) { } break;
    	// For a low rating, screens two and three are made visible again, because a successful
    	// earlier send may have set them invisible.
    	case R.id.tv_d_pf_s1_confirm: log("S1 confirm"); if (validate()) { if (lowRating) { screen2.setVisibility(View.VISIBLE);  screen3.setVisibility(View.VISIBLE); showPage(2); } else { submit(); } } break;

    	case R.id.tv_d_pf_s2_back: log("S2 back"); showPage(1); break;
    	// Page three is reached only when reason 0 needs a price; otherwise page two submits
    	// directly.
    	case R.id.tv_d_pf_s2_confirm: log("S2 confirm"); if (validate()) { if (needsPrice) { screen3.setVisibility(View.VISIBLE); showPage(3); } else { submit(); } } break;
    	
    	// Page three can be reached from page two only through a low rating, so without one the
    	// back button goes to page one.
    	case R.id.tv_d_pf_s3_back: log("S3 back"); if (lowRating) { showPage(2); } else { showPage(1); } break;
    	case R.id.tv_d_pf_s3_confirm: log("S3 confirm"); if (validate()) { submit(); } break;
    	
    	case R.id.tv_d_pf_s4_confirm: log("S4 confirm"); try { if (client!=null) {client.onDismissed();} dismissAllowingStateLoss(); } catch (Exception ignored) { } break;
    	}
    }

	/**
	 * Logo weights depend on orientation and are updated again when the device rotates.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		log("onConfigurationChanged()");
		log(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "onConfigurationChanged() landscape" : "onConfigurationChanged() portrait");
		try { updateLogoWeights(newConfig.orientation); } catch (Exception e) { if (BuildConfig.debug) { e.printStackTrace(); } }
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// Applies a titleless style meant for a dialog with text input.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogWithInput);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log("onCreateView()");
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		rootView = inflater.inflate(R.layout.dialog_post_feedback, container);		
		initializeViews();
		
		// Resetting step to 0 makes showPage jump to page one without animation on the first
		// display.
		step = 0;
		showPage(1);
				
		return rootView;
    }

	/**
	 * Refreshes an OrderView host and hides the dialog background. The client is dropped so that
	 * no callback reaches it after the view is gone.
	 */
	@Override
	public void onDestroyView() {
		log("onDestroyView()");
		super.onDestroyView();
		notifyOrderView();
		notifyHostActivity();
		client = null;
	}
	
	/**
	 * Hides the host's dialog background again in case onDestroyView did not run first.
	 */
	@Override
	public void onDetach() {
		log("onDetach()");
		super.onDetach();
		notifyHostActivity();
		client = null;
	}	

	/**
	 * Makes the dialog window fill the screen with a transparent background. Dimming is switched
	 * on but set to zero, so the activity behind is not darkened.
	 */
	@Override
	public void onStart() {
		log("onStart()");
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow(); 
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			window.setBackgroundDrawable(new ColorDrawable(0x00000000));
			try {
				WindowManager.LayoutParams params = window.getAttributes();
				params.dimAmount = 0.f;
				params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
				window.setAttributes(params); 
			} catch (Exception ignored) { }
		}
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		log("onViewCreated()");
		// Fonts are applied, then the background is set up, then state is restored; all three need
		// the views that initializeViews looked up.
		super.onViewCreated(view, savedInstanceState);
		applyFonts();
        setupActivityBackground();
		restoreState();
		try { updateLogoWeights(getResources().getConfiguration().orientation); } catch (Exception e) { if (BuildConfig.debug) { e.printStackTrace(); } }
	}
	
	/**
	 * Checks the inputs of the current step only. On failure it gives feedback on screen and
	 * returns false; the default case lets page four or any other step pass.
	 */
	private boolean validate ( ) {
		boolean result = false;
		switch (step) {
		// Page one re-reads the rating and trimmed comment from the widgets rather than relying on
		// the listener fields.
		case 1: 
			ratingValue = (int) (ratingBar.getRating() * 2f); 
			comment = commentField.getText().toString().trim();
			result = true;
			// A low rating needs a comment of at least 3 characters. For example, a rating of 3
			// with comment "ok" clears the field and turns its hint red.
			if ((ratingValue > 0 && ratingValue <= 4) && comment.length() < 3) {
				commentField.setText("");
				try {commentField.setHintTextColor(ContextCompat.getColor(getContext(), R.color.red));} catch (Exception ignored) { }
				result = false;
			}
			// A zero rating always fails, because the length test is true for any comment, and the
			// rating bar shakes.
			if ((ratingValue == 0 && comment.length() >= 0)) {
				result = false;
				try {ratingBar.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake));} catch (Exception ignored) { }
			}
			break;
		case 2:
			// Fails when no reason is set, or when reason 0 is set but its button is hidden.
			if (causeId == null || (causeId == 0 && causeButton0.getVisibility()==View.GONE)) { Toast.makeText(getContext(), R.string.toast_please_choose_reason, Toast.LENGTH_LONG).show(); } else { result = true; }
			break;
		case 3:
			// An empty price clears the field so that its hint shows in red.
			if (price==null || price.length()==0) {
				priceField.setText(""); 
				try {priceField.setHintTextColor(ContextCompat.getColor(getContext(), R.color.red));} catch (Exception ignored) { }
			} else {
				result = true;
			}
			break;
		default:
			result = true;
			break;
		}
		return result;
	}

	/**
	 * The one pending send; a new submit cancels the previous task before starting another.
	 */
	private AsyncTask<Void, Void, Boolean> submitTask = null;

    /**
     * Gathers the final values from the widgets and sends them on a pool thread. The pre and post
     * hooks lock and unlock the controls of the page that triggered the send.
     */
    private void submit () {
		ratingValue = (int) (ratingBar.getRating() * 2f); 
		comment = commentField.getText().toString().trim();

		if (lowRating) {
			// With no button checked, the switch leaves causeId unchanged.
			switch (causeGroup.getCheckedRadioButtonId()) {
			case R.id.rb_d_pf_s2_0: causeId = 0; break;
			case R.id.rb_d_pf_s2_1: causeId = 1; break;
			case R.id.rb_d_pf_s2_2: causeId = 2; break;
			case R.id.rb_d_pf_s2_3: causeId = 3; break;
			}
		} else {
			causeId = null;
		}

		try {priceField.setHintTextColor(ContextCompat.getColor(getContext(), R.color.gray_3)); commentField.setHintTextColor(ContextCompat.getColor(getContext(), R.color.gray_3));} catch (Exception ignored) { }
		// Commas become dots before filtering. For example, "12,50 EUR" is sent as "12.50".
		price = needsPrice ? priceField.getText().toString().trim().replace(",", ".").replaceAll("[^0-9.,]", "") : null;
		// The ban flag is 1 or 0 only for low ratings, and null otherwise.
		banFlag = lowRating ? (banCheckBox.isChecked() ? 1 : 0) : null;
		
		// Without an order id nothing is sent, and the client gets no callback.
		if (orderId==null) {
			// do nothing
		} else {
			if (submitTask != null) { submitTask.cancel(true); }
			submitTask = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground (Void... params) {
					boolean sentSuccessfully = false;
					try {
						// Any exception while sending, including a missing activity, leaves the
						// result false.
						sentSuccessfully = ApiWrapper.sendFeedback(orderId, ((VelsaNix)getActivity().getApplication()).getCurrentUser(), ratingValue, comment, causeId, price, banFlag, null);
					} catch (Exception ignored) { }

					// Logs a "Left_feedback" analytics event whether or not the send succeeded,
					// adding the rating, reason and ban fields only when they are set.
					try {
						Bundle logData = new Bundle();
						logData.putString("Response", sentSuccessfully ? "Success" : "Failed");
						if (ratingValue != null && ratingValue > 0) {
							logData.putString("Feedback_rating", Integer.toString(ratingValue));
						}
						if (causeId != null) {
							logData.putString("Feedback_cause_id", Integer.toString(causeId));
						}
						if (banFlag != null) {
							logData.putString("Feedback_ban", Integer.toString(banFlag));
						}
						VelsaNix.getInstance().getAnalytics().logEvent("Left_feedback", logData);
					} catch (Exception e) {
						if (BuildConfig.debug) {
							e.printStackTrace();
						}
					}
					return sentSuccessfully;
				}

				@Override
				protected void onPostExecute (Boolean result) {
					try {
						if (isAdded()) {
							setCancelable(true);
							getDialog().setCanceledOnTouchOutside(true);
							// Restores the controls of the page that was sent from, then moves to
							// page four on success. A failure toast appears only for sends from
							// page three.
							switch (step) {
								case 1:
									progressS1.setVisibility(View.GONE);
									s1ConfirmButton.setVisibility(View.VISIBLE);
									s1CancelButton.setEnabled(true);
									commentField.setEnabled(true);
									if (result) {
										// After a successful send from page one, screens two and
										// three are hidden so that the pager shows no reason or
										// price content on the way to page four.
										screen2.setVisibility(View.INVISIBLE);
										screen3.setVisibility(View.INVISIBLE);
										showPage(4);
									}
									break;
								case 2:
									progressS2.setVisibility(View.GONE);
									s2ConfirmButton.setVisibility(View.VISIBLE);
									s2BackButton.setEnabled(true);
									causeGroup.setEnabled(true);
									causeButton0.setEnabled(true);
									causeButton1.setEnabled(true);
									causeButton2.setEnabled(true);
									causeButton3.setEnabled(true);
									banCheckBox.setEnabled(true);
									if (result) {
										screen3.setVisibility(View.INVISIBLE);
										showPage(4);
									}
									break;
								case 3:
									progressS3.setVisibility(View.GONE);
									s3ConfirmButton.setVisibility(View.VISIBLE);
									s3BackButton.setEnabled(true);
									priceField.setEnabled(true);
									if (result) {
										updateThanksText();
										showPage(4);
									} else {
										Toast.makeText(getContext(), getString(R.string.toast_failed_to_send_fee), Toast.LENGTH_SHORT).show();
									}
									break;
							}
						}
					} catch (Exception ignored) { }
					// onFeedbackSent is called only for a successful send, while onSubmitResult
					// below reports every outcome.
					if (result) {
						notifyClient(true);
					}
					if (client!=null) { client.onSubmitResult(result); }
				}

				@Override
				protected void onPreExecute () {
					try {
						setCancelable(false);
						getDialog().setCanceledOnTouchOutside(false);
					} catch (Exception ignored) { }
					try {
						switch (step) {
						case 1:
							s1ConfirmButton.setVisibility(View.INVISIBLE);
							progressS1.setVisibility(View.VISIBLE);
							s1CancelButton.setEnabled(false);
							commentField.setEnabled(false);
							rootLayout.requestFocus();
							break;
						case 2:
							s2ConfirmButton.setVisibility(View.INVISIBLE);
							progressS2.setVisibility(View.VISIBLE);
							s2BackButton.setEnabled(false);
							causeGroup.setEnabled(false);
							causeButton0.setEnabled(false);
							causeButton1.setEnabled(false);
							causeButton2.setEnabled(false);
							causeButton3.setEnabled(false);
							banCheckBox.setEnabled(false);
							// Page two returns here, and unknown steps return at the default case,
							// so only pages one and three reach hideKeyboard.
							return;
						case 3:
							s3ConfirmButton.setVisibility(View.INVISIBLE);
							progressS3.setVisibility(View.VISIBLE);
							s3BackButton.setEnabled(false);
							priceField.setEnabled(false);
							rootLayout.requestFocus();
							break;
						default:
							return;
						}
						hideKeyboard();
					} catch (Exception ignored) { }
				}
			};
			submitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
    }

	private void applyFonts () {
		log("setFonts()");
		if (rootView != null) {
			rateLabel.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
			s1CancelButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
			s1ConfirmButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
			commentField.setTypeface(FontsUtils.getInstance(getContext()).getLightTypeface());

			reasonLabel.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
			s2BackButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
			s2ConfirmButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
			causeButton0.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
			causeButton1.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
			causeButton2.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
			causeButton3.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
			banCheckBox.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());

			priceLabel.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
			s3BackButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
			s3ConfirmButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
			priceField.setTypeface(FontsUtils.getInstance(getContext()).getLightTypeface());

			thanksLabel.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
			descriptionLabel.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
			s4ConfirmButton.setTypeface(FontsUtils.getInstance(getContext()).getRegularTypeface());
		}
	}
    
	/**
	 * Looks up every widget once, attaches this fragment as the listener, and tints the three
	 * progress spinners with the main yellow.
	 */
	private void initializeViews () {
		log("initializeViews()");
		if (rootView != null) {
			rootLayout = findViewById(rootView, R.id.rl_d_pf);
			pager = findViewById(rootView, R.id.vp_d_pf);
			pager.setAdapter(new CustomPagerAdapter());
			// A limit of 4 keeps all four screens attached, which the adapter depends on because
			// it never creates or removes views.
			pager.setOffscreenPageLimit(4);

			screen1 = findViewById(rootView, R.id.sv_d_pf_s1);
			screen2 = findViewById(rootView, R.id.sv_d_pf_s2);
			screen3 = findViewById(rootView, R.id.sv_d_pf_s3);
			screen4 = findViewById(rootView, R.id.sv_d_pf_s4);

			rateLabel = findViewById(rootView, R.id.tv_d_pf_s1_rate);
			s1CancelButton = findViewById(rootView, R.id.tv_d_pf_s1_cancel);
			s1CancelButton.setOnClickListener(this);
			s1ConfirmButton = findViewById(rootView, R.id.tv_d_pf_s1_confirm);
			s1ConfirmButton.setOnClickListener(this);
			ratingBar = findViewById(rootView, R.id.rb_d_pf_s1);
			ratingBar.setOnRatingBarChangeListener(this);
			commentField = findViewById(rootView, R.id.et_d_pf_s1_comment);
			commentField.addTextChangedListener(this);
			progressS1 = findViewById(rootView, R.id.pb_d_pf_s1_confirm);
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				try { 
					progressS1.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.yellow_main), android.graphics.PorterDuff.Mode.SRC_IN);
				} catch (Exception ignored) { }
			}

			reasonLabel = findViewById(rootView, R.id.tv_d_pf_s2_reason);
			s2BackButton = findViewById(rootView, R.id.tv_d_pf_s2_back);
			s2BackButton.setOnClickListener(this);
			s2ConfirmButton = findViewById(rootView, R.id.tv_d_pf_s2_confirm);
			s2ConfirmButton.setOnClickListener(this);
			causeGroup = findViewById(rootView, R.id.rg_d_pf_s2);
			causeGroup.setOnCheckedChangeListener(this);
			causeButton0 = findViewById(rootView, R.id.rb_d_pf_s2_0);
			causeButton1 = findViewById(rootView, R.id.rb_d_pf_s2_1);
			causeButton2 = findViewById(rootView, R.id.rb_d_pf_s2_2);
			causeButton3 = findViewById(rootView, R.id.rb_d_pf_s2_3);
			banCheckBox = findViewById(rootView, R.id.cb_d_pf_s2_ban);
			progressS2 = findViewById(rootView, R.id.pb_d_pf_s2_confirm);
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				try { 
					progressS2.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.yellow_main), android.graphics.PorterDuff.Mode.SRC_IN);
				} catch (Exception ignored) { }
			}

			priceLabel = findViewById(rootView, R.id.tv_d_pf_s3_price);
			s3BackButton = findViewById(rootView, R.id.tv_d_pf_s3_back);
			s3BackButton.setOnClickListener(this);
			s3ConfirmButton = findViewById(rootView, R.id.tv_d_pf_s3_confirm);
			s3ConfirmButton.setOnClickListener(this);
			priceField = findViewById(rootView, R.id.et_d_pf_s3_price);
			priceField.addTextChangedListener(this);
			progressS3 = findViewById(rootView, R.id.pb_d_pf_s3_confirm);
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				try { 
					progressS3.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.yellow_main), android.graphics.PorterDuff.Mode.SRC_IN);
				} catch (Exception ignored) { }
			}

			thanksLabel = findViewById(rootView, R.id.tv_d_pf_s4_thanks);
			descriptionLabel = findViewById(rootView, R.id.tv_d_pf_s4_description);
			s4ConfirmButton = findViewById(rootView, R.id.tv_d_pf_s4_confirm);
			s4ConfirmButton.setOnClickListener(this);			
			
			logo1 = findViewById(rootView, R.id.iv_d_pf_s1_logo);
			logo2 = findViewById(rootView, R.id.iv_d_pf_s2_logo);
			logo3 = findViewById(rootView, R.id.iv_d_pf_s3_logo);
			logo4 = findViewById(rootView, R.id.iv_d_pf_s4_logo);
		}
	}

	/**
	 * Serves the four screens that already exist in the inflated layout instead of building new
	 * pages; positions 0 to 3 map to screens one to four.
	 */
	private class CustomPagerAdapter extends PagerAdapter {		
		@Override
		public Object instantiateItem (View collection, int position) {
			int resId = 0;
			switch (position) {
			case 0: resId = R.id.sv_d_pf_s1; break;
			case 1: resId = R.id.sv_d_pf_s2; break;
			case 2: resId = R.id.sv_d_pf_s3; break;
			case 3: resId = R.id.sv_d_pf_s4; break;
			}
			return rootView.findViewById(resId);
		}
		@Override
		public int getCount ( ) { return 4; }
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) { return arg0 == arg1; }
	}
	
	/**
	 * Takes a page number from 1 to 4 and selects pager item pageNumber minus 1. The first call,
	 * while step is 0, jumps without animation and moves focus to the root layout.
	 */
	private void showPage (int pageNumber) {
		hideKeyboard();
		if (step==0) {
			pager.setCurrentItem(0);
			rootLayout.requestFocus();
		} else {
			switch (pageNumber) {
				case 1: pager.setCurrentItem(0, true); break;
				case 2: pager.setCurrentItem(1, true); break;
				case 3: pager.setCurrentItem(2, true); break;
				case 4: pager.setCurrentItem(3, true); break;
			}
		}
		// step is set even for numbers outside 1 to 4, in which case the pager does not move.
		step = pageNumber;
	}
	
	/**
	 * Copies values given through setData into the widgets. Listeners are detached while doing so,
	 * so that their side effects (reformatting the price, resetting hints and needsPrice) do not
	 * run.
	 */
	private void restoreState ( ) {
		if (price!=null && !price.equals("")) {
			priceField.removeTextChangedListener(this);
			priceField.setText(price + " " + currency);
			priceField.addTextChangedListener(this);
		}
		
		// The ban box is checked unless the flag is exactly 0, so a null flag leaves it checked.
		banCheckBox.setChecked((banFlag!=null && banFlag==0) ? false : true);
		
		// A stored value of 1 to 10 becomes 0.5 to 5 stars, and values of 4 or less mark the
		// rating as low; anything else resets the bar to zero.
		if (ratingValue!=null && ratingValue > 0 && ratingValue <= 10) {
			ratingBar.setOnRatingBarChangeListener(null);
			ratingBar.setRating(ratingValue / 2f);
			lowRating = ratingValue <= 4;
		} else {
			ratingBar.setOnRatingBarChangeListener(null);
			ratingBar.setRating(0f);
		}
		updateCommentHint();
		updateThanksText();
		ratingBar.setOnRatingBarChangeListener(this);
		
		if (comment != null && comment.length()>0) {
			commentField.setText(comment);
			commentField.setSelection(comment.length());
		}
		
		if (causeId != null && causeId >= 0 && causeId <= 3) {
			causeGroup.setOnCheckedChangeListener(null);
			// The reason index selects its radio button id from this array; the range check above
			// keeps the index within 0 to 3.
			causeGroup.check(new int[] {R.id.rb_d_pf_s2_0, R.id.rb_d_pf_s2_1, R.id.rb_d_pf_s2_2, R.id.rb_d_pf_s2_3}[causeId]);
			// Matches the rule in onCheckedChanged: a price is needed only for reason 0 with a low
			// rating.
			needsPrice = lowRating && causeId == 0;
			causeGroup.setOnCheckedChangeListener(this);
		}
	}
	
	/**
	 * Hides the soft keyboard from this fragment's window and also asks an OrderView host to
	 * refresh. Failures are ignored.
	 */
	private void hideKeyboard ( ) {
		try { 
			if (getView()!=null) {
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			}
			notifyOrderView();
		} catch (Exception ignored) { }
	}
	
	/**
	 * The threshold is below 3 stars. For example, 2.5 stars is not a low rating (value 5) but
	 * still gets the first hint.
	 */
	private void updateCommentHint ( ) {
        commentField.setHint(getString(ratingBar.getRating() < 3f ? R.string.pz7_et_dinling : R.string.pz7_et_kaipadinling));
	}

	/**
	 * Sets all four logo weights to 40 in landscape and 50 otherwise, then reassigns the params so
	 * that the layout picks up the change.
	 */
	private void updateLogoWeights (int orientation) {
		if (logo1 != null && logo2 != null && logo4 != null) {
			LinearLayout.LayoutParams p1 = (LinearLayout.LayoutParams) logo1.getLayoutParams();
			LinearLayout.LayoutParams p2 = (LinearLayout.LayoutParams) logo2.getLayoutParams();
			LinearLayout.LayoutParams p3 = (LinearLayout.LayoutParams) logo3.getLayoutParams();
			LinearLayout.LayoutParams p4 = (LinearLayout.LayoutParams) logo4.getLayoutParams();
			float targetValue = orientation == Configuration.ORIENTATION_LANDSCAPE ? 40f : 50f;
			p1.weight = targetValue;
			p2.weight = targetValue;
			p3.weight = targetValue;
			p4.weight = targetValue;
			logo1.setLayoutParams(p1); 
			logo2.setLayoutParams(p2);
			logo3.setLayoutParams(p3);
			logo4.setLayoutParams(p4);
		}
	}

	/**
	 * Chooses the page-four description from the star rating and the reason: below 3 stars with
	 * reason 0, below 3 stars otherwise, or 3 stars and above.
	 */
	private void updateThanksText ( ) {
		if (ratingBar.getRating() < 3f) {
			if (causeId != null && causeId == 0) {
				descriptionLabel.setText(getString(R.string.pz61_tv_bejodynai));
			} else {
				descriptionLabel.setText(getString(R.string.pz61_tv_dinline));
			}
		} else {
			descriptionLabel.setText(getString(R.string.pz61_tv_kaipadinline));
		}
	}
	
	/**
	 * An EActivity host draws the dialog background itself. If that call throws, the root layout
	 * gets a translucent white colour instead.
	 */
	private void setupActivityBackground ( ) {
		try { 
			if(getActivity() instanceof EActivity){((EActivity) getActivity()).showDialogBackground();}
		} catch (Exception e) { 
			if (BuildConfig.debug) { e.printStackTrace(); }
			try { rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white_95op));} catch (Exception ignored) { }
		}
	}

	/**
	 * Called from hideKeyboard and onDestroyView so that an OrderView host can redraw its content.
	 */
	private void notifyOrderView ( ) {
		try {
			if ( getActivity() instanceof OrderView ) {
				((OrderView) getActivity()).refreshContentLayout();
			}
		} catch (Exception ignored) { }
	}

	/**
	 * Called from both onDestroyView and onDetach; the host's hide call may therefore run twice.
	 */
	private void notifyHostActivity () {
		try {
			if (getActivity() instanceof EActivity){
				((EActivity) getActivity()).hideDialogBackground();
			}
		} catch (Exception ignored) { }
	}
	
	/**
	 * Swallows exceptions from the client so that a failing callback cannot break onPostExecute.
	 */
	private void notifyClient (boolean sentSuccessfully) {
		try {
			if (client!=null) {
				// Arguments go in this order: price, ban flag, rating, comment, reason index, then
				// the send result.
				client.onFeedbackSent(price, banFlag, ratingValue, comment, causeId, sentSuccessfully);
			}
		} catch (Exception e) {
			if (BuildConfig.debug) {
				e.printStackTrace();
			}
		}
	}

	private void log (String message) {
		if (BuildConfig.debug) {
		}
	}

	/**
	 * The unchecked cast returns the view as the type of the receiving variable, so a wrong type
	 * only fails with ClassCastException at the assignment.
	 */
	@SuppressWarnings("unchecked")
	private <T> T findViewById (View root, int id) {
		return (T) root.findViewById(id);
	}

}
