/*
 * Base activity that the app's screens extend, holding shared behaviour for the whole screen
 * lifecycle. onStart checks connectivity and login and routes to NoConnection, EnterPin or
 * AcquirePin, and onActivityResult decides from their results whether to stay or finish. onResume
 * and onPause share the application's enabled flag, so location updates stop only when no screen
 * resumes within 500 ms. Error dialogs that fail to show are kept in two pending fields and
 * replayed on the next onResume. The user's saved language is reapplied in onCreate, onResume and
 * onConfigurationChanged, and also sets ApiWrapper.language.
 */
package lt.velsanix.android.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.novoda.location.Locator;
import com.novoda.location.exception.NoProviderAvailable;

import java.lang.reflect.Field;
import java.util.Locale;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.VelsaNix;
import lt.velsanix.android.R;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.database.DatabaseHandler;
import lt.velsanix.android.service.Gcm;
import lt.velsanix.android.ui.activity.AcquirePin;
import lt.velsanix.android.ui.activity.EnterPin;
import lt.velsanix.android.ui.activity.NoConnection;
import lt.velsanix.android.ui.dialogs.CarriersNotViewedDialog;
import lt.velsanix.android.ui.dialogs.ErrorDialog;
import lt.velsanix.android.ui.dialogs.FeedbackConfirmDialog;
import lt.velsanix.android.ui.dialogs.NewCarriersDialog;
import lt.velsanix.android.ui.dialogs.PleaseWaitDialog;
import lt.velsanix.android.ui.dialogs.SimChangedDialog;
import lt.velsanix.android.util.Utils;
import lt.velsanix.android.util.debug.Log;

@SuppressLint("Registered")
public abstract class EActivity extends AppCompatActivity implements FeedbackConfirmDialog.FeedbackConfirmDialogClient, CarriersNotViewedDialog.CarriersNotViewedDialogClient, SimChangedDialog.SimChangedDialogClient
{
	/**
	 * Taken from the application in onCreate, so the receiver, registerLocationReceiver and
	 * stopLocation must not run before onCreate.
	 */
	private Locator locator;

	/**
	 * Registered for the fresh-location action in registerLocationReceiver and unregistered in
	 * onPause and stopLocation; on each broadcast it reads the locator's current location and
	 * passes it to the onFreshLocation hook.
	 */
	public final BroadcastReceiver freshLocationReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			onFreshLocation(locator.getLocation());
		}
	};

	/**
	 * Edits the context's current resource configuration in place, where applySavedLanguage builds
	 * a new one. It also changes the JVM default locale and, from API 17, the layout direction, so
	 * a right-to-left locale mirrors layouts. A null context or locale makes it do nothing.
	 */
	@SuppressLint("NewApi")
	public static void setAppLocale(Context paramContext, Locale newLocale)
	{
		if (paramContext != null && newLocale != null)
		{
			Configuration localeConfig = paramContext.getResources().getConfiguration();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				localeConfig.setLocale(newLocale);
			}
			else
			{
				localeConfig.locale = newLocale;
			}
			Locale.setDefault(newLocale);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				localeConfig.setLayoutDirection(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? localeConfig.getLocales().get(0) : localeConfig.locale);
			paramContext.getResources().updateConfiguration(localeConfig, paramContext.getResources().getDisplayMetrics());
		}
	}

	/**
	 * At most one wait dialog is tracked; showPleaseWaitDialog dismisses the old one before
	 * replacing it.
	 */
	private PleaseWaitDialog pleaseWaitDialog = null;
	/**
	 * Set together only when showing an error dialog threw, and cleared by showPendingError.
	 */
	private String pendingTitle = null;
	private String pendingMessage = null;

	/**
	 * Shows the queued error only when both parts are set, then always clears both, so a queued
	 * error is shown at most once.
	 */
	private void showPendingError()
	{
		if (pendingTitle != null && pendingMessage != null)
		{
			showErrorDialog(pendingTitle, pendingMessage);
		}
		pendingTitle = null;
		pendingMessage = null;
	}

	/**
	 * Reads the USER_LANG preference and, when present, applies it through a fresh Configuration
	 * holding only the locale. With no saved language nothing changes, and ApiWrapper.language
	 * keeps its previous value.
	 */
	private void applySavedLanguage()
	{
		String language = getVelsaNix().getPrefs().getString("USER_LANG", null);
		if (language != null)
		{
			try
			{
				Locale locale = new Locale(language);
				Locale.setDefault(locale);
				final Configuration configuration = new Configuration();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					configuration.setLocale(locale);
				else
					configuration.locale = locale;
				getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
			}
			catch (Exception ex)
			{
				if (BuildConfig.debug)
					Log.debug("checkLanguage() in EActivity. Error updating app configuration.");
				if (BuildConfig.crashlyticsEnabled)
				{
					FirebaseCrashlytics.getInstance().log("checkLanguage() in EActivity. Error updating app configuration.");
					FirebaseCrashlytics.getInstance().recordException(ex);
				}
			}
			// Runs even when the configuration update failed, so API calls still use the saved
			// language.
			ApiWrapper.language = language;
		}
	}

	private void logDebug(String message)
	{
		// Derinimo pranešimai niekur neišvedami
	}

	/**
	 * Reads the key "carriers_in_district_" plus the district id; for district 7 that is
	 * "carriers_in_district_7". The shown flag is a single key for all districts, so once the
	 * dialog has appeared for one district it is not shown for any other. A null district or an
	 * empty or missing entry shows nothing.
	 */
	public void checkForNewCarriersInDistrict(EDistrict district)
	{
		logDebug("checkForNewCarriersInDistrict()");
		try
		{
			String newCarriersInDistrict;
			if (district != null)
			{
				SharedPreferences prefs = this.getSharedPreferences("eTaxi_carriers", MODE_PRIVATE);
				newCarriersInDistrict = prefs.getString("carriers_in_district_" + district.getId(), null);
				boolean showDialogNewCarriers = prefs.getBoolean("new_carriers_in_district_dialog_showed", false);
				if (newCarriersInDistrict != null && newCarriersInDistrict.length() > 0 && !showDialogNewCarriers)
				{
					// Jei yra nauji vežėjai, o aptarnavimo rajone dar neparodėm dialogo, tai jį "iššaunam".
					logDebug("checkForNewCarriersInDistrict() there are new carriers");
					showNewCarriersDialog(newCarriersInDistrict, district.getId());
					// The flag is written only after show returns; if showing throws, the catch
					// skips this line and the dialog is tried again on the next call.
					prefs.edit().putBoolean("new_carriers_in_district_dialog_showed", true).apply();
				}
				else logDebug("checkForNewCarriersInDistrict() there are no new carriers in districtId=" + district.getId());
			}
			else logDebug("checkForNewCarriersInDistrict() current district is null");
		}
		catch (Exception ex)
		{
			if (BuildConfig.debug)
				ex.printStackTrace();
		}
	}

	public void dialPhone()
	{
		try
		{
			// ACTION_DIAL opens the dialer with the number filled in but places no call; without a
			// dialer app the toast is shown.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel: +37000000001")));
		}
		catch (Exception ex)
		{
			Toast.makeText(this, getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
		}
	}

	public VelsaNix getVelsaNix()
	{
		// Throws ClassCastException if the manifest's application class is not VelsaNix.
		return (VelsaNix) getApplication();
	}

	/**
	 * findViewById returns null when the layout has no dialog background view, so the resulting
	 * exception is rethrown as a plain Exception that callers must handle.
	 */
	public void hideDialogBackground() throws Exception
	{
		try
		{
			View dialogBg = findViewById(R.id.view_dialog_background);
			dialogBg.setVisibility(View.GONE);
		}
		catch (Exception ex)
		{
			throw new Exception();
		}
	}

	@Override
	public void onNoClicked()
	{
	}

	@Override
	public void onYesClicked()
	{
	}

	/**
	 * Clears the dialog's client before dismissing it. dismissAllowingStateLoss allows dismissal
	 * after the activity state is saved, and the field is nulled even if either call threw.
	 */
	public void dismissPleaseWait()
	{
		if (pleaseWaitDialog != null)
		{
			try
			{
				pleaseWaitDialog.clearClient();
				pleaseWaitDialog.dismissAllowingStateLoss();
			}
			catch (Exception ex)
			{
			}
		}
		pleaseWaitDialog = null;
	}

	/**
	 * Registers the fresh-location receiver, then calls the locator's e(). NoProviderAvailable and
	 * any other failure are swallowed, so callers cannot tell whether registration worked.
	 */
	protected void registerLocationReceiver()
	{
		try
		{
			IntentFilter filterFreshLocation = new IntentFilter();
			filterFreshLocation.addAction("lt.velsanix.android.action.ACTION_FRESH_LOCATION");
			registerReceiver(freshLocationReceiver, filterFreshLocation);
			try
			{
				locator.e();
			}
			catch (NoProviderAvailable ex)
			{
			}
		}
		catch (Exception eReg)
		{
		}
	}

	/**
	 * Hook for subclasses; the default ignores the location.
	 */
	protected void onFreshLocation(Location location)
	{
	}

	/**
	 * Returns false only on success. On failure it returns true after wiping the local database
	 * and every preference, dropping the user and opening AcquirePin with request code 1001. An
	 * exception in either path also ends in true.
	 */
	public boolean handleAuth(boolean success)
	{
		try
		{
			if (success)
			{
				// Galima prisijungti
				EUser currentUser = getVelsaNix().getCurrentUser();
				if (currentUser != null)
				{
					// On success a user without a stored object is skipped, but the method still
					// returns false.
					currentUser.setHasPin(true);
					try
					{
						int playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
						// Jei Google Play Service yra patvirtintas ir OK
						if (playServicesStatus == ConnectionResult.SUCCESS || playServicesStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
						{
							Gcm gcm = new Gcm();
							gcm.initialize(getApplicationContext(), currentUser);
						}
						else
						{
							Log.debug("Error registering GCM, google play services is not available");
						}
					}
					catch (Exception ex)
					{
						Log.error("Error registering GCM", ex);
					}
				}
				return false;
			}
			else
			{
				// Clearing preferences also removes USER_LANG and USER_MAIN_PIN_WAS_SENT, so the
				// next onStart sends the user to AcquirePin rather than EnterPin.
				new DatabaseHandler(this).wipeDatabase(this);
				getVelsaNix().getPrefs().edit().clear().apply();
				getVelsaNix().setUser(null);
				Toast.makeText(this, R.string.please_login, Toast.LENGTH_LONG).show();
				startActivityForResult(new Intent(this, AcquirePin.class), 1001);
			}
		}
		catch (Exception eAuth)
		{
		}
		return true;
	}

	/**
	 * Like the other open... methods, this shows a generic error toast when no app can handle the
	 * link.
	 */
	public void openRegistrationSite()
	{
		try
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://registracija.cabservice.example")));
		}
		catch (Exception ex)
		{
			Toast.makeText(this, getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
		}
	}

	public void openCareersSite()
	{
		try
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.karjera.cabservice.example")));
		}
		catch (Exception ex)
		{
			Toast.makeText(this, getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Starts from the web address and switches to the app-scheme link only when the package named
	 * below is installed and enabled. getApplicationInfo throws when the package is missing, which
	 * keeps the web link.
	 */
	public void openFacebookPage()
	{
		Uri uri = Uri.parse("https://www.facebook.com/cabservice");
		try
		{
			ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo("com.facebook.katana", 0);
			if (applicationInfo.enabled)
				uri = Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/cabservice");
		}
		catch (Exception ex)
		{
		}
		try
		{
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
		catch (Exception ex)
		{
			Toast.makeText(this, getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
		}
	}

	public void openPrivacyPolicy()
	{
		try
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cabservice.example/privatumo-politika/")));
		}
		catch (Exception ex)
		{
			Toast.makeText(this, getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
		}
	}

	public void openTermsOfUse()
	{
		try
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cabservice.example/naudojimo-taisykles/")));
		}
		catch (Exception ex)
		{
			Toast.makeText(this, getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Mirrors hideDialogBackground: a missing view ends in a plain Exception.
	 */
	public void showDialogBackground() throws Exception
	{
		try
		{
			findViewById(R.id.view_dialog_background).setVisibility(View.VISIBLE);
		}
		catch (Exception ex)
		{
			throw new Exception();
		}
	}

	public void hideKeyboard()
	{
		Utils.hideKeyboard(getCurrentFocus());
	}

	/**
	 * Uses this activity as the listener, so the dialog's buttons reach onYesClicked2 and
	 * onNoClicked2. The analytics event is logged after show, and an analytics failure does not
	 * affect the dialog.
	 */
	public void showCarriersNotViewedDialog()
	{
		Utils.hideKeyboard(getCurrentFocus());
		CarriersNotViewedDialog dialog = new CarriersNotViewedDialog();
		dialog.setListener(this);
		dialog.show(getSupportFragmentManager(), "CNVDialog");
		try
		{
			Bundle params = new Bundle();
			params.putString("From", "Carriers_not_viewed");
			getVelsaNix().getAnalytics().logEvent("Showed_carriers_selection_advice", params);
		}
		catch (Exception eLF)
		{
			if (BuildConfig.debug)
				eLF.printStackTrace();
		}
	}

	/**
	 * Rodo klaidos dialogą. Jei dialogo parodyti nepavyksta, pavadinimas ir tekstas išsaugomi
	 * ir parodomi onResume() metu.
	 */
	public void showErrorDialog(String title, String message)
	{
		Utils.hideKeyboard(getCurrentFocus());
		// While the activity is finishing the error is dropped, not queued.
		if (!isFinishing())
		{
			try
			{
				ErrorDialog dialog = new ErrorDialog();
				dialog.setTitleAndMessage(title, message);
				dialog.show(getSupportFragmentManager(), "ErrorDialog");
			}
			catch (Exception ex)
			{
				// Only the latest failed error is kept; an earlier queued one is overwritten.
				pendingTitle = title;
				pendingMessage = message;
			}
		}
	}

	/**
	 * Same show-or-queue pattern as showErrorDialog, with the generic error strings.
	 */
	public void showGenericError()
	{
		Utils.hideKeyboard(getCurrentFocus());
		if (!isFinishing())
		{
			try
			{
				ErrorDialog dialog = new ErrorDialog();
				dialog.setTitleAndMessage(getString(R.string.error_title), getString(R.string.error_generic_message));
				dialog.show(getSupportFragmentManager(), "ErrorDialog");
			}
			catch (Exception ex)
			{
				pendingTitle = getString(R.string.error_title);
				pendingMessage = getString(R.string.error_generic_message);
			}
		}
	}

	public void showFeedbackConfirmDialog()
	{
		Utils.hideKeyboard(getCurrentFocus());
		FeedbackConfirmDialog dialog = new FeedbackConfirmDialog();
		dialog.setClient(this);
		dialog.show(getSupportFragmentManager(), "FeedbackConfirmDialog");
	}

	public void hideKeyboardQuietly()
	{
		Utils.hideKeyboard(getCurrentFocus());
	}

	/**
	 * The id list string is passed through unchanged; this method neither splits nor validates it.
	 */
	public void showNewCarriersDialog(String commaSeparatedNewCarrierIds, int inDistrictId)
	{
		logDebug("showDialogNewCarriers() newCarriersInDistrict=" + commaSeparatedNewCarrierIds + "; districtId=" + inDistrictId);
		Utils.hideKeyboard(getCurrentFocus());
		NewCarriersDialog dialog = new NewCarriersDialog();
		dialog.setData(commaSeparatedNewCarrierIds, inDistrictId);
		dialog.show(getSupportFragmentManager(), "NewCarriersDialog");
	}

	/**
	 * Same show-or-queue pattern, with the load-error message.
	 */
	public void showLoadErrorDialog()
	{
		Utils.hideKeyboard(getCurrentFocus());
		if (!isFinishing())
		{
			try
			{
				ErrorDialog dialog = new ErrorDialog();
				dialog.setTitleAndMessage(getString(R.string.error_title), getString(R.string.error_load));
				dialog.show(getSupportFragmentManager(), "ErrorDialog");
			}
			catch (Exception ex)
			{
				pendingTitle = getString(R.string.error_title);
				pendingMessage = getString(R.string.error_load);
			}
		}
	}

	/**
	 * Same show-or-queue pattern, with the alert title and empty-push-details message.
	 */
	public void showAlertDialog()
	{
		Utils.hideKeyboard(getCurrentFocus());
		if (!isFinishing())
		{
			try
			{
				ErrorDialog dialog = new ErrorDialog();
				dialog.setTitleAndMessage(getString(R.string.alert), getString(R.string.push_details_empty));
				dialog.show(getSupportFragmentManager(), "ErrorDialog");
			}
			catch (Exception ex)
			{
				pendingTitle = getString(R.string.alert);
				pendingMessage = getString(R.string.push_details_empty);
			}
		}
	}

	public void dismissKeyboardSilently()
	{
		Utils.hideKeyboard(getCurrentFocus());
	}

	/**
	 * Shows a wait dialog that cannot be cancelled and has no client.
	 */
	public void showPleaseWait()
	{
		showPleaseWaitDialog(false, null);
	}

	public void showPleaseWaitDialog(boolean isCancelEnabled, PleaseWaitDialog.PleaseWaitDialogClient client)
	{
		Utils.hideKeyboard(getCurrentFocus());
		// Dismissing first keeps at most one wait dialog on screen, because only the newest is
		// held in the field.
		dismissPleaseWait();
		pleaseWaitDialog = new PleaseWaitDialog();
		pleaseWaitDialog.setCancelEnabled(isCancelEnabled);
		pleaseWaitDialog.setClient(client);
		pleaseWaitDialog.show(getSupportFragmentManager(), "PleaseWaitDialog");
	}

	public void showSimChangedDialog()
	{
		Utils.hideKeyboard(getCurrentFocus());
		SimChangedDialog dialog = new SimChangedDialog();
		dialog.setClient(this);
		dialog.show(getSupportFragmentManager(), "SimChangedDialog");
	}

	/**
	 * The language comes from USER_LANG, or else the device default. Any value whose lower-cased
	 * form contains "lt" selects the Lithuanian support address, so both "LT" and "lt" do.
	 */
	public void sendSupportEmail()
	{
		String defaultLocaleLang = Locale.getDefault().getLanguage();
		String userLangs = getVelsaNix().getPrefs().getString("USER_LANG", defaultLocaleLang);
		String defaultEmail = "support@cabservice.example";
		Intent contactIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + (userLangs.toLowerCase().contains("lt") ? "pagalba@cabservice.example" : "support@cabservice.example")));
		contactIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		contactIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		// The subject carries the app version code and, when a user is logged in, that user's
		// phone number.
		String emailSubject = "CabApp Android v" + getVelsaNix().getVersionCode(getApplicationContext());
		if (getVelsaNix().getCurrentUser() != null)
			emailSubject += " " + getVelsaNix().getCurrentUser().getPhone();
		contactIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		try
		{
			startActivity(contactIntent);
		}
		catch (Exception e)
		{
			// When no mail app can handle the link, the toast shows the same address that was
			// chosen above.
			Toast.makeText(this, getString(R.string.no_email_client, (userLangs.toLowerCase().contains("lt") ? "pagalba@cabservice.example" : defaultEmail)), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Called from onStart when offline and from the delayed check in onPause. unregisterReceiver
	 * throws when the receiver is not registered, which the catch absorbs. The locator's c() is
	 * outside the try, so its exceptions reach the caller.
	 */
	protected void stopLocation()
	{
		try
		{
			unregisterReceiver(freshLocationReceiver);
		}
		catch (Exception eStop)
		{
		}
		locator.c();
	}

	/**
	 * Prašom reitinguoti
	 */
	@Override
	public void onRateRequested()
	{
		try
		{
			// Unlike the open... methods, a failure here is swallowed without a toast.
			final Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=lt.velsanix.android"));
			rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			startActivity(rateIntent);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Prašom susisiekti
	 */
	@Override
	public void onContactRequested()
	{
		try
		{
			// The try adds little, because sendSupportEmail already catches the failure to start
			// the mail app.
			sendSupportEmail();
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onYesClicked2()
	{
		try
		{
			// Records an analytics event when the user accepts the carrier-selection advice.
			Bundle params = new Bundle();
			params.putString("From", "Carriers_not_viewed");
			getVelsaNix().getAnalytics().logEvent("Clicked_on_carriers_selection", params);
		}
		catch (Exception eYes)
		{
			if (BuildConfig.debug)
				eYes.printStackTrace();
		}
	}

	@Override
	public void onNoClicked2()
	{
		try
		{
			// Records an analytics event when the user dismisses the carrier-selection advice.
			Bundle params = new Bundle();
			params.putString("From", "Carriers_not_viewed");
			getVelsaNix().getAnalytics().logEvent("Canceled_carriers_selection_advice", params);
		}
		catch (Exception eNo)
		{
			if (BuildConfig.debug)
				eNo.printStackTrace();
		}
	}

	/**
	 * Metodas vyksta po startActivityForResult()
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// For 1003, RESULT_OK keeps this screen and any other result finishes it. For 1002 from
		// EnterPin, RESULT_OK runs handleAuth(true) and stays, 2002 stays, and anything else, such
		// as RESULT_CANCELED, finishes. Every other code, including 1001 and 1004, goes to super
		// without finishing.
		switch (requestCode)
		{
			case 1003:
				if (resultCode == Activity.RESULT_OK)
					return;
				break;
			case 1002:
				if (resultCode == Activity.RESULT_OK)
				{
					handleAuth(true);
					return;
				}
				else if (resultCode == 2002)
					return;
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				return;
		}
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Reapplies the saved language before super runs, so a system locale change does not
		// replace the user's choice; failures are ignored.
		String language = getVelsaNix().getPrefs().getString("USER_LANG", null);
		if (language != null)
		{
			try
			{
				Locale currentLocale = null;
				Locale locale = new Locale(language);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					currentLocale = newConfig.getLocales().get(0);
				else
					currentLocale = newConfig.locale;
				if (currentLocale != locale)
				{
					setAppLocale(this, locale);
					ApiWrapper.language = language;
				}
			}
			catch (Exception eLang)
			{
			}
		}
		super.onConfigurationChanged(newConfig);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The saved language is applied here, so resources loaded after this method use it. The
		// locator is fetched here for the location methods.
		super.onCreate(savedInstanceState);
		Log.debug("## EActivity: " + getClass().getSimpleName() + ": onCreate");
		FacebookSdk.sdkInitialize(getApplicationContext());
		applySavedLanguage();
		locator = getVelsaNix().getLocator();
		try
		{
			// Uses reflection to set the ViewConfiguration's private menu-key flag to false, so
			// hasPermanentMenuKey() reports no hardware menu key. If the field is missing or
			// inaccessible, the exception skips this step.
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null)
			{
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception eMK)
		{
		}
		getVelsaNix().getDatabase().ensureLoaded();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		try
		{
			Intent intent = null;
			// Handled items return true even if starting the activity failed. Unknown ids return
			// super's result.
			switch (item.getItemId())
			{
				case R.id.menu_def_option_call: // Kviesti
					// ACTION_VIEW on a tel: link opens the dialer; it does not place a call.
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+37000000002"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
					break;
				case R.id.menu_def_option_contact: // Susisieki
					sendSupportEmail();
					break;
				case R.id.menu_def_option_fb: // Facebook
					try
					{
						// If the app-scheme link cannot be opened, the catch prepares the web page
						// instead, which is started below.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/YOUR_FACEBOOK_PAGE_ID")));
					}
					catch (Exception ex)
					{
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/cabservice"));
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
					}
					break;
				default:
					return super.onOptionsItemSelected(item);
			}
			if (intent != null)
				startActivity(intent);
		}
		catch (Exception eOpt)
		{
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.debug("## EActivity: " + getClass().getSimpleName() + ": onPause");
		// Clears the shared flag that onResume sets. When moving from one screen to another, the
		// new screen's onResume sets it again within 500 ms, so the delayed check below leaves
		// location running. Only when no screen resumes within that time is stopLocation called.
		getVelsaNix().setEnabled(false);
		try
		{
			unregisterReceiver(freshLocationReceiver);
		}
		catch (Exception ex)
		{
		}
		// Vietos sekimą stabdome po 500 ms, jei per tą laiką programa vėl netapo aktyvi
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (!getVelsaNix().isEnabled())
					stopLocation();
			}
		}, 500);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.debug("## EActivity: " + getClass().getSimpleName() + ": onResume");
		// Calls go in this order: enabled flag, saved language, the locator's e(), Facebook app
		// activation only for a logged-in user, and finally the queued error dialog.
		getVelsaNix().setEnabled(true);
		applySavedLanguage();
		try
		{
			locator.e();
		}
		catch (Exception eResume)
		{
		}
		try
		{
			if (getVelsaNix().getCurrentUser() != null)
				AppEventsLogger.activateApp(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
		}
		catch (Exception eFB)
		{
		}
		// Runs last, after super.onResume, when showing a dialog fragment is expected to succeed
		// again.
		showPendingError();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.debug("## EActivity: " + getClass().getSimpleName() + ": onStart");
		// Two routes are possible here. With no active connection on any screen except
		// NoConnection, location stops and NoConnection opens with code 1004. Otherwise, when the
		// network is up, no user is logged in and the screen is neither AcquirePin nor EnterPin, a
		// login screen opens. On the NoConnection screen while offline neither branch runs.
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null)
		{
			NetworkInfo info = manager.getActiveNetworkInfo();
			if (!(this instanceof NoConnection) && (info == null || !info.isConnectedOrConnecting()))
			{
				// Nėra interneto
				stopLocation();
				Log.debug("No connection");
				startActivityForResult(new Intent(this, NoConnection.class), 1004);
			}
			else if (!(getVelsaNix().getCurrentUser() != null || info == null || !info.isConnectedOrConnecting() || this instanceof AcquirePin || this instanceof EnterPin))
			{
				// Nėra prisijungęs
				Intent intent;
				int requestCode;
				// If a PIN was already sent, EnterPin opens with code 1002, whose result
				// onActivityResult handles. Otherwise AcquirePin opens with code 1001, which goes
				// to super.
				if (getVelsaNix().getPrefs().getBoolean("USER_MAIN_PIN_WAS_SENT", false))
				{
					intent = new Intent(this, EnterPin.class);
					requestCode = 1002;
				}
				else
				{
					intent = new Intent(this, AcquirePin.class);
					requestCode = 1001;
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				startActivityForResult(intent, requestCode);
			}
		}
	}
}
