package lt.velsanix.android.ui.activity;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.googlecode.android.widgets.DateSlider.DateTimeSlider;
import com.googlecode.android.widgets.DateSlider.labeler.TimeLabeler;
import com.tyczj.mapnavigator.Directions;
import com.tyczj.mapnavigator.Navigator;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimerTask;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.EstimateRideTask;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.ICancelOrderTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IConfirmSelectedLocationTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.ICreateOrderTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IEstimateRideTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IMapSettledTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IOrderUpdateTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IRefreshLocationTaskClient;
import lt.velsanix.android.ui.activity.addressselectionmap.tasks.IUpdateAddressFromLocationTaskClient;
import lt.velsanix.android.ui.dialogs.CancelOrderDialog;
import lt.velsanix.android.ui.dialogs.DispatchChangeDialog;
import lt.velsanix.android.ui.dialogs.PostFeedbackDialog;
import lt.velsanix.android.ui.dialogs.SendMsgDialog;
import lt.velsanix.android.ui.fragments.NavigationDrawerFragment;
import lt.velsanix.android.ui.fragments.RideDetailsFragment;
import lt.velsanix.android.ui.widget.CallingProgressView;
import lt.velsanix.android.ui.widget.appversioncheck.IViewAppVersionCheck;
import lt.velsanix.android.ui.widget.custom.CustomEditText;
import lt.velsanix.android.ui.widget.datetimepicker.SlideDateTimeListener;
import lt.velsanix.android.ui.widget.datetimepicker.SlideDateTimePicker;
import lt.velsanix.android.ui.widget.viewridefinishedfeedback.IViewRideFinishedFeedback;
import lt.velsanix.android.util.DisplayUtils;
import lt.velsanix.android.util.markeranimation.SingleMarkerAnimation;

public class ActivityAddressSelectionMap extends EActivity implements View.OnClickListener, TextView.OnEditorActionListener, OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener,NavigationDrawerFragment.NavigationDrawerListener , DrawerLayout.DrawerListener,View.OnFocusChangeListener, CustomEditText.CustomEditTextListener,IUpdateAddressFromLocationTaskClient, IRefreshLocationTaskClient, IConfirmSelectedLocationTaskClient, SingleMarkerAnimation.SingleMarkerAnimationClient, IMapSettledTaskClient, RideDetailsFragment.IRideDetailsFragmentClient, DispatchChangeDialog.DispatchChangeDialogClient, Navigator.OnPathSetListener, ICreateOrderTaskClient, IOrderUpdateTaskClient, CallingProgressView.CallingProgressViewClient,PostFeedbackDialog.PostFeedbackDialogClient	, ICancelOrderTaskClient, CancelOrderDialog.CancelOrderDialogClient, SendMsgDialog.SendMsgDialogClient, IViewRideFinishedFeedback, IViewAppVersionCheck,IEstimateRideTaskClient{

	private GoogleMap googleMap;
	private Long orderId=null;
	private FrameLayout mapContainer;
	private ScrollView scrollContainer;
	private RelativeLayout leftButtonLayout;
	private View overlayView;
	private LinearLayout detailsContainerLayout;

	private LinearLayout addressPanel;
	private CustomEditText fromAddressEdit;
	private ProgressBar progressBar;

	private Navigator navigator=null;
	private Marker pickupMarker = null;
	private Marker destinationMarker = null;

	private EOrder currentOrder =null;
	private Directions directions=null;

	private ImageView callDriverIcon;
	private CallingProgressView callingProgress;
	private LinearLayout carLayout;

	private TextView cancelOrderText;
	private TextView arrivingText;
	private TextView cityText;
	private View overlayView2;
	private LinearLayout addressFieldsPanel;
	private LinearLayout addressContainer;
	private LinearLayout actionLayout;
	private TextView statusText;
	private LinearLayout actionButtonsLayout;

	/**
	 * createdAt is the scheduled ride time in epoch milliseconds, and 0 means order now. Every
	 * reader treats only values above 0 as a chosen time.
	 */
	private long createdAt=0;
	private boolean isRefreshPending=false;

	private SlideDateTimePicker dateTimePicker;

	@Override
	public void onUpdateSkipHistorySearch2(boolean skipHistorySearch) {
		logDebug("onUpdateSkipHistorySearch() UAFLT skipHistorySearch="+skipHistorySearch);
		isRefreshPending=skipHistorySearch;
	}

	public void showDateTimePicker() {
		long timeNow= System.currentTimeMillis();
		Date dateMin= new Date();
		dateMin.setTime(timeNow);
		Date dateCurrent= new Date();
		// With no chosen time (createdAt is 0), the picker opens 20 minutes ahead: 1000*60*20 =
		// 1,200,000 ms after now.
		dateCurrent.setTime(createdAt >0 ? createdAt : dateMin.getTime()+1000*60*20);
		Date dateMax= new Date();
		// The 1000L keeps this in long arithmetic. 30 days is 2,592,000,000 ms, which is above the
		// int maximum of 2,147,483,647, so plain int math would overflow to a negative offset.
		dateMax.setTime(timeNow+1000L*60*60*24*30);

		logDebug("dateMin=" + dateMin.toString());
		logDebug("dateCurrent=" + dateCurrent.toString());
		logDebug("dateMax=" + dateMax.toString());


		dateTimePicker = new SlideDateTimePicker.Builder(getSupportFragmentManager())
				.setListener(new SlideDateTimeListener() {
					@Override
					public void onDateTimeSet(Date date) {


						logDebug("onDateTimeSet() date="+ (date!= null? date.toString() : "null"));
						RideDetailsFragment fragment=null;
						// The cast is guarded because a fragment of another type could sit under
						// this tag. On failure, the error is reported when Crashlytics is on,
						// fragment stays null, and createdAt is left unchanged.
						try {
							fragment = ( RideDetailsFragment)getSupportFragmentManager().findFragmentByTag("RideDetailsFragment");
						}
						catch (Exception e) {
							if (BuildConfig.crashlyticsEnabled) {
								FirebaseCrashlytics.getInstance().log("ASM onDateTimeSet() unable to cast fragment");
								FirebaseCrashlytics.getInstance().recordException(e);
							}
						}
						if (fragment!=null) {

							if (date != null) {
								Calendar calendar = new GregorianCalendar();
								calendar.setTime(date);
								// Seconds are zeroed so the stored time falls on the chosen
								// minute.
								calendar.set(Calendar.SECOND, 0);
								createdAt = calendar.getTimeInMillis();
							}
							else {
								// If the picker returns no date, the order reverts to immediate.
								createdAt = 0;
							}
							fragment.updateTime(createdAt);
						}
					}
				})
				.setInitialDate(dateCurrent)
				.setMinDate(dateMin)
				.setMaxDate(dateMax)
				.setIs24HourTime(true)
				.setIndicatorColor(Color.parseColor("#e0bc31"))
				.build()
				;
		dateTimePicker.show();


	}



	/**
	 * Markers are only hidden, not removed, so the same Marker objects stay available. Route
	 * polylines are removed from the map. Nothing here runs when the map is not ready, and
	 * directions is cleared only when a navigator exists.
	 */
	@Override
	public void clearRoute(){

		if (googleMap!= null) {
			if (pickupMarker != null) {
				pickupMarker.setVisible(false);

			}
			if (destinationMarker != null) {
				destinationMarker.setVisible(false);

			}
			if (navigator != null) {
				for (Polyline line : navigator.getPathLines()) {
					line.remove();
				}

				directions = null;
			}
		}
	}





	@Override
	public void onSimChangedDialogYes2() {
		super.onSimChangedDialogYes2();
		logDebug( "onSimChangedDialogYes()");

		handleAuth(false);
	}


	private LinearLayout actionBarLayout;
	private RelativeLayout actionBarLoadingLayout;

	private ImageView actionBarLogoIcon;

	private TextView actionBarTitleText;

	private TextView addressLabel;


	private View navigationDrawerView;



	/**
	 * If any of the checked views is missing, this does nothing. The optional trailing argument
	 * gives the carriers flag: 0 means false, and a missing, null or non-zero value counts as
	 * true.
	 */
	public void invalidateNotificationGeneral2(String title, String description, EOrder.OrderStatus orderStatus, Integer ... isAllCarriersSelected) {

		logDebug("invalidateNotificationGeneral() title="+title+"; description="+description+"; orderStatus="+(orderStatus!=null ? orderStatus.ordinal() : "null") );

		// Gray is kept for a null status and for any status other than Completed, Canceled or
		// Obsolete.
		int textColor=R.color.gray_dark;
		if (callDriverIcon!=null && cancelOrderText!=null && cityText!=null && actionButtonsLayout!=null && arrivingText!=null && overlayView2!=null) {
			LinearLayout.LayoutParams callDriverIconLayout=null;

			if (orderStatus != null)  {
				// The icon's parent must give it LinearLayout.LayoutParams, or this cast throws.
				callDriverIconLayout=(LinearLayout.LayoutParams)callDriverIcon.getLayoutParams();


				// Ordinal comparison gives the same result as comparing the enum constants
				// directly.
				if (orderStatus.ordinal() ==EOrder.OrderStatus.Completed.ordinal()) {
					callDriverIcon.setVisibility(View.GONE);
					carLayout.setVisibility(View.VISIBLE);
					textColor=R.color.yellow_main;
				}
				else if (orderStatus.ordinal() ==EOrder.OrderStatus.Canceled.ordinal()) {
					callDriverIcon.setImageDrawable(null);
					callDriverIcon.setVisibility(View.GONE);
					carLayout.setVisibility(View.GONE);
					textColor=R.color.red;
				}
				else if (orderStatus.ordinal() ==EOrder.OrderStatus.Obsolete.ordinal()) {
					callDriverIconLayout.width = DisplayUtils.getInstance(this).dpToPx(108);
					callDriverIconLayout.height = DisplayUtils.getInstance(this).dpToPx(90);
					callDriverIcon.setLayoutParams(callDriverIconLayout);
					callDriverIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_car_7));
					callDriverIcon.setVisibility(View.VISIBLE);
					carLayout.setVisibility(View.GONE);
					textColor=R.color.red;
				}
				else {
					callDriverIconLayout.width = DisplayUtils.getInstance(this).dpToPx(108);
					callDriverIconLayout.height = DisplayUtils.getInstance(this).dpToPx(90);
					callDriverIcon.setLayoutParams(callDriverIconLayout);
					callDriverIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_car_0));
					callDriverIcon.setVisibility(View.VISIBLE);
					carLayout.setVisibility(View.GONE);
				}
			}
			else {
				callDriverIcon.setImageDrawable(null);
				callDriverIcon.setVisibility(View.GONE);
				carLayout.setVisibility(View.GONE);

			}
			cancelOrderText.setTextColor(ContextCompat.getColor(this, textColor));



			if (orderStatus!=null && orderStatus.ordinal() ==EOrder.OrderStatus.Completed.ordinal()) {
				logDebug("invalidateNotificationGeneral() for completed");
				cityText.setVisibility(View.VISIBLE);
				actionButtonsLayout.setVisibility(View.GONE);
			}
			else if (orderStatus!=null && orderStatus.ordinal() ==EOrder.OrderStatus.Obsolete.ordinal()) {
				// The action buttons appear only for an Obsolete order whose carriers flag is
				// explicitly 0. In every other case the city text shows instead.
				if (isAllCarriersSelected==null || isAllCarriersSelected.length==0 || isAllCarriersSelected[0] == null || isAllCarriersSelected[0] != 0) {

					logDebug("invalidateNotificationGeneral() isAllCarriersSelected=null/true");
					actionButtonsLayout.setVisibility(View.GONE);
					cityText.setVisibility(View.VISIBLE);
				}
				else {


					logDebug("invalidateNotificationGeneral() isAllCarriersSelected=false");
					cityText.setVisibility(View.GONE);
					actionButtonsLayout.setVisibility(View.VISIBLE);


				}
			}
			else {
				actionButtonsLayout.setVisibility(View.GONE);
				cityText.setVisibility(View.VISIBLE);
			}



			// The title is parsed as HTML. A null or empty title hides the text view and clears
			// it.
			if (title!=null && title.length()>0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					cancelOrderText.setText(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
				} else {
					// Older versions only offer the single-argument form
					cancelOrderText.setText(Html.fromHtml(title));
				}
				cancelOrderText.setVisibility(View.VISIBLE);
			}
			else {
				cancelOrderText.setText("");
				cancelOrderText.setVisibility(View.GONE);
			}
			if (description!=null && description.length()>0) {


				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					arrivingText.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY));
				} else {
					// Older versions only offer the single-argument form
					arrivingText.setText(Html.fromHtml(description));
				}
				arrivingText.setVisibility(View.VISIBLE);
				// overlayView2 is shown and hidden together with the description text.
				overlayView2.setVisibility(View.VISIBLE);
			}
			else {
				arrivingText.setText("");
				arrivingText.setVisibility(View.GONE);
				overlayView2.setVisibility(View.GONE);
			}


		}
	}


	public void showDateTimeSlider() {

		Toast.makeText(this, R.string.datetime_change_info, Toast.LENGTH_LONG).show();
		Calendar minDate  = Calendar.getInstance();
		// This slider's earliest time is now + 20 minutes, while showDateTimePicker allows any
		// time from now. Its default falls back to this minimum rather than to a separate offset.
		minDate.add(Calendar.MINUTE, 20);

		Calendar currentDate  = Calendar.getInstance();
        currentDate.setTimeInMillis(createdAt>0 ? createdAt : minDate.getTimeInMillis());
		Calendar maxDate  = Calendar.getInstance();
		maxDate.add(Calendar.DAY_OF_MONTH, 30);

		// MINUTEINTERVAL is a static on TimeLabeler, so setting it changes every slider built
		// afterwards. It matches the step of 5 passed to the DateTimeSlider below.
		TimeLabeler.MINUTEINTERVAL=5;

		Dialog dateTimeSlider;
		dateTimeSlider = new DateTimeSlider(this, new DateSlider.OnDateSetListener(){
			@Override
			public void onDateSet(DateSlider view, Calendar selectedDate) {

				if (BuildConfig.debug) {
					// Debug-only values; nothing is written out
					String selected = "selectedDate=" + selectedDate.toString();
					String formatted = "formatted=" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
							.format(new Date(selectedDate.getTimeInMillis()));
				}
				selectedDate.set(Calendar.SECOND,0);

				if (BuildConfig.debug) {
					String selected = "selectedDate=" + selectedDate.toString();
					String formatted = "formatted=" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
							.format(new Date(selectedDate.getTimeInMillis()));
				}
				createdAt=selectedDate.getTimeInMillis();
				if (BuildConfig.debug) {
					String time = "mTime=" + createdAt;
				}
				try {
					RideDetailsFragment fragment = (RideDetailsFragment) getSupportFragmentManager().findFragmentByTag("RideDetailsFragment");

					if (fragment != null) {

						fragment.updateTime(createdAt);

					}
				}
				catch (Exception e) {
					if (BuildConfig.crashlyticsEnabled) {
						FirebaseCrashlytics.getInstance().log("ASM onDateSet() unable to cast fragment");
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				}
			}
		},currentDate,minDate, maxDate,5);

		dateTimeSlider.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				lt.velsanix.android.Utils.styleDialogTitle((Dialog)dialogInterface);

			}
		});
		dateTimeSlider.show();


	}


	public void showDispatchMenu() {
		// The click handler below relies on this order: index 0 opens the date slider, and index 1
		// resets to an immediate order.
		CharSequence[] menuString=new CharSequence[]{getString(R.string.z_specify_date),getString(R.string.z_order_now)};
        AlertDialog dialogDispatchMenu;
        dialogDispatchMenu=new AlertDialog.Builder(this)
                .setTitle(R.string.select)
                .setItems(menuString, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (which==0) {
							try {
								// The menu is dismissed before the slider opens. Failures in
								// either step are ignored.
								dialog.dismiss();
							} catch (Exception e) {
							}
							try {

								showDateTimeSlider();
							}
							catch (Exception e) {
							}

						}
						else
						if (which==1) {

							// Choosing order now clears any scheduled time and pushes 0 to the
							// details fragment.
							createdAt=0;
							try {
								RideDetailsFragment fragment = (RideDetailsFragment) getSupportFragmentManager().findFragmentByTag("RideDetailsFragment");

								if (fragment != null) {

									fragment.updateTime(createdAt);

								}
							}
							catch (Exception e) {
								if (BuildConfig.crashlyticsEnabled) {
									FirebaseCrashlytics.getInstance().log("ASM showDialogDispatchMenu() unable to cast fragment");
									FirebaseCrashlytics.getInstance().recordException(e);
								}
							}

							try {
								dialog.dismiss();
							} catch (Exception e) {
							}
						}

					}
				})
				.create();

		dialogDispatchMenu.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {

				lt.velsanix.android.Utils.styleDialogTitle((Dialog)dialogInterface);
			}
		});
		dialogDispatchMenu.show();

	}

	@Override
	public void applyAddressText(String result, boolean triggerRefresh) {
		logDebug("onPostExecute() UAFLT");
		hideLoadingLocation();


		// The cursor is moved to the end only for a non-null result, since setSelection needs a
		// length.
		fromAddressEdit.setText(result);
		if (result != null) {
			fromAddressEdit.setSelection(result.length());
		}

		addressLabel.setText(result);


		invalidateHint();

		// A pending refresh takes precedence. Otherwise, only a non-empty address is confirmed.
		if (triggerRefresh) {
			refreshLocation2(null,false);
		}
		else
		if (result!=null && result.length()>0) {

			confirmSelectedLocations2();

		}

	}


	@Override
	public void onPostFeedbackDialogDismissed2() {
		logDebug("onPostFeedbackDialogDismissed()");

		if (!isFinishing()) {
			// The rate-app prompt follows only a completed order rated exactly 10, and it is shown
			// at most once.
			if (
					currentOrder != null &&
							currentOrder.getFeedbackRating() == 10
							&& currentOrder.getStatus() == EOrder.OrderStatus.Completed &&
							!getVelsaNix().getPrefs().getBoolean("PREFS_RATE_APP_SHOWN", false)
			) {
				// The flag is saved before the dialog opens, so a failure while showing it does
				// not cause another attempt later.
				getVelsaNix().getPrefs().edit().putBoolean("PREFS_RATE_APP_SHOWN", true).apply();

				try {
					showFeedbackConfirmDialog();
				} catch (Exception e) {
				}
			}
		}
	}


	/**
	 * This skips the estimate when the activity is finishing or an estimate task is still running,
	 * so estimates never overlap. Errors are swallowed and printed only in debug builds.
	 */
	private class ReEstimationRunnable implements Runnable {
		@Override
		public void run() {

			try {
				if (isFinishing()) {
					return;
				}
				if (estimateRideTask!=null && estimateRideTask.getStatus()== AsyncTask.Status.RUNNING) {
					return;
				}
				estimateRide2(false,true);

			} catch (Exception e) {
				if (BuildConfig.debug) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * The handler is static and holds the activity only weakly, so queued timer messages do not
	 * keep a finished activity alive. Once the activity is collected, messages are dropped. If the
	 * cast or the update throws, the error is swallowed.
	 */
	private static class DurationTimerHandler extends Handler {
		private final WeakReference<Activity> activityRef;

		DurationTimerHandler(Activity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Activity activity = activityRef.get();
			if (activity != null) {
				try {
					((ActivityAddressSelectionMap)activity).updateElapsedTimeText(null);
				}
				catch (Exception e) {}
			}
		}
	}

	/**
	 * TimerTask.run executes on the Timer's own thread. It only posts an empty message, so the
	 * elapsed-time text is updated on the handler's thread. That is the thread that created the
	 * handler.
	 */
	private class DurationTimerTask extends TimerTask {
		@Override
		public void run() {
			durationTimerHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * The handler is created as the activity is constructed, so it binds to that thread's looper.
	 */
	private final DurationTimerHandler durationTimerHandler = new DurationTimerHandler(this);

	private EstimateRideTask estimateRideTask=null;

	@Override
	public Cursor getOrderHistory2() {
		logDebug("getOrderHistory() RLT");
		return getVelsaNix().getDatabase().getOrderHistory();
	}

	/**
	 * If any of these views is missing, this does nothing.
	 */
	public void showEmptyState() {
		if (
				detailsContainerLayout != null &&
						addressPanel != null &&
						scrollContainer != null
		) {
			detailsContainerLayout.setVisibility(View.VISIBLE);
			addressPanel.setVisibility(View.GONE);
			scrollContainer.setVisibility(View.VISIBLE);
		}

	}
	@Override
	public void updateRideDetailsText(String text) {

		RideDetailsFragment fragment = (RideDetailsFragment)getSupportFragmentManager().findFragmentByTag("RideDetailsFragment");


		// If no fragment is registered under the tag, the directions text is dropped.
		if (fragment!=null) {

			fragment.onDirectionsReceived(text);

		}
	}
}
