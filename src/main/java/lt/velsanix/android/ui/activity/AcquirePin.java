/*
 * Activity screen that asks for a mobile number and requests a verification PIN for it. onCreate
 * binds the views, applies fonts, restores two flags from saved state or intent extras, builds the
 * toolbar with a language spinner, prefills the number from the SIM when READ_PHONE_STATE is
 * granted and hides the registration fields. The confirm button normalises the number and starts
 * NumberConfirmAsyncTask, which shows progress, reads a location, calls
 * ApiWrapper.sendPhoneVerificationCode off the main thread and, on a 200, saves the phone and a
 * sent flag and finishes with RESULT_OK; otherwise it shows an error toast and re-enables the
 * form. At most one confirm task is kept in confirmTask; a new confirm and onPause both cancel it.
 */
package lt.velsanix.android.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.api.ApiResponse;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.custom.TypefaceSpan;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.ui.adapter.LanguagesListAdapter;
import lt.velsanix.android.util.FontsUtils;
import lt.velsanix.android.util.Utils;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AcquirePin extends EActivity implements View.OnClickListener {

    /**
     * Read by readIntentExtras and saved in onSaveInstanceState; it only decides whether the
     * toolbar home item closes this screen.
     */
    private boolean cameFromLoginRegister = false;
    /**
     * Restored and saved under the same key as the intent extra, so it survives orientation
     * changes.
     */
    private boolean shouldRegister = false;
    private LinearLayout splashLayout;
    private ScrollView contentScroll;
    private LinearLayout registerLayout;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText emailInput;
    private TextView descriptionView;
    private EditText phoneInput;
    private Button confirmButton;
    private ProgressBar progressBar;
    private TextView informationView;
    /**
     * Held so a second confirm or onPause can cancel the request in flight.
     */
    private NumberConfirmAsyncTask confirmTask = null;

    @SuppressLint("RtlHardcoded")
    private void setupToolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar_top);
        Utils.styleToolbar(toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            SpannableString s = new SpannableString(getString(R.string.app_name));
            s.setSpan(new TypefaceSpan(this, FontsUtils.getInstance(this).getTextTypeface()), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }

        // fill spinner languages
        List<String> languages = Arrays.asList(getResources().getStringArray(R.array.languages));
        ArrayAdapter<String> adapter = new LanguagesListAdapter(this, R.layout.default_spinner_item, languages);
        adapter.setDropDownViewResource(R.layout.default_spinner_dropdown_item);
        final Spinner spinner = (Spinner) findViewById(R.id.sp_abt);
        try {
            // A copy of the spinner background is tinted; any failure leaves the default
            // background, and the SDK check picks setBackground on API 16+ and the older setter
            // below it.
            Drawable drawable = spinner.getBackground().getConstantState().newDrawable();
            drawable.setColorFilter(ContextCompat.getColor(this, R.color.default_app_bar_top_spinner), PorterDuff.Mode.SRC_ATOP);
            if (Build.VERSION.SDK_INT >= 16) {
                spinner.setBackground(drawable);
            }
            else {
                spinner.setBackgroundDrawable(drawable);
            }
        }
        catch (Exception ignored) {
        }

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {

                // Positions map 0 to Lithuanian, 2 to Russian and 1 to English; default falls
                // through into case 1, so any other position also gives English.
                Locale locale = Locale.ENGLISH;

                switch (position) {

                    case 0:
                        locale = new Locale("LT");
                        break;

                    case 2:
                        locale = new Locale("RU");
                        break;

                    default:
                    case 1:
                        locale = Locale.ENGLISH;
                }

                boolean ensureToast = false;
                Configuration config = new Configuration();
                if (Build.VERSION.SDK_INT >= 24) {
                    // Android N and later
                    if (config.getLocales().size() == 0 || config.getLocales().get(0) != locale) {
                        config.setLocale(locale);
                        ensureToast = true;
                    }
                }
                else {
                    if(config.locale == null || config.locale != locale) {
                        config.locale = locale;
                        ensureToast = true;
                    }
                }

                // On a change the JVM default locale, the resource configuration,
                // ApiWrapper.language and the stored USER_LANG are all updated, so later API calls
                // and later launches use the chosen language.
                if(ensureToast) {

                    // set the default locale
                    Locale.setDefault(locale);

                    // refresh the UI
                    getResources().updateConfiguration(config, getResources().getDisplayMetrics());
                    ApiWrapper.language = locale.getLanguage();

                    // store language preference
                    SharedPreferences zprefs = getSharedPreferences("eTaxi", Context.MODE_PRIVATE);
                    zprefs.edit().putString("USER_LANG", locale.getLanguage()).apply();

                    // Update text
                    confirmButton.setText(R.string.quick_login);
                    descriptionView.setText(R.string.promotion);
                    phoneInput.setHint(R.string.mobile_number);
                    firstNameInput.setHint(R.string.first_name);
                    lastNameInput.setHint(R.string.last_name);
                    emailInput.setHint(R.string.email_address);

                    // Invalidating the menu makes onCreateOptionsMenu run again and re-read its
                    // titles in the new language.
                    supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        //Select default language
        SharedPreferences zprefs = AcquirePin.this.getVelsaNix().getPrefs();
        String language = zprefs.getString("USER_LANG", Locale.getDefault().getLanguage());
        if (language != null && language.toLowerCase().contains("lt")) {
            spinner.setSelection(0);
        }
        else if (language != null && language.toLowerCase().contains("ru")) {
            spinner.setSelection(2);
        }
        else {
            spinner.setSelection(1);
        }

        // show it
        spinner.setVisibility(View.VISIBLE);

        // The title is hidden so the spinner takes its place in the toolbar.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    private void bindViews() {

        // Splash
        splashLayout = (LinearLayout) findViewById(R.id.ll_a_ap_splash);

        // Content
        contentScroll = (ScrollView) findViewById(R.id.sv_a_ap_content);
        registerLayout = (LinearLayout) findViewById(R.id.ll_a_ap_register);
        firstNameInput = (EditText) findViewById(R.id.et_a_ap_first_name);
        lastNameInput = (EditText) findViewById(R.id.et_a_ap_last_name);
        emailInput = (EditText) findViewById(R.id.et_a_ap_email);
        descriptionView = (TextView) findViewById(R.id.tv_a_ap_description);
        phoneInput = (EditText) findViewById(R.id.et_a_ap_phone);
        confirmButton = (Button) findViewById(R.id.b_a_ap_confirm);
        // The null checks let a layout without these views load; the typeface and progress methods
        // below do not check.
        if(confirmButton != null) confirmButton.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.pb_a_ap_confirm);
        // The progress tint is applied only on API 11+ and any failure keeps the default color.
        if(progressBar != null && Build.VERSION.SDK_INT >= 11) try {progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.yellow_main), PorterDuff.Mode.SRC_IN);}catch (Exception ignored) {}
        informationView = (TextView) findViewById(R.id.tv_a_ap_information);

        // Set up link behaviours
        setupDescriptionLinks();
    }

    private void logError(String msg, Throwable t) {
        if(BuildConfig.debug && t != null) {
            t.printStackTrace();
        }
    }

    /**
     * Every occurrence of the terms and cookie-policy strings inside agree_info becomes a
     * clickable, underlined span; a string not found gets no span. For example, if agree_info were
     * "Accept Terms" and terms were "Terms", indexOf gives 7 and the span covers 7 to 12.
     */
    private void setupDescriptionLinks() {

        // Fail fast
        if (this.informationView == null) {
            return;
        }

        String agreement = getString(R.string.agree_info);
        final SpannableString ss = new SpannableString(agreement);
        ArrayList<String> linkList = new ArrayList<>();

        linkList.add(getString(R.string.terms));
        linkList.add(getString(R.string.cookie_policy));

        for (int i = 0; i < linkList.size(); i++) {

            final String link = linkList.get(i);
            final int linkIdx = agreement.indexOf(link);

            if (linkIdx > -1) {
                ClickableSpan cs;
                // The list position decides the action: 0 opens the terms of use, 1 opens the
                // privacy policy.
                final int linkType = i;

                // Searching again from index + 1 finds the next occurrence; indexOf returning -1
                // ends the loop.
                for (int index = linkIdx; index >= 0; index = agreement.indexOf(link, index + 1)) {
                    cs = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {

                            switch (linkType) {

                                case 0:
                                    openTermsOfUse();
                                    break;

                                case 1:
                                    openPrivacyPolicy();
                                    break;

                                default:
                                    break;
                            }
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {

                            super.updateDrawState(ds);
                            ds.setUnderlineText(true);
                            ds.setColor(ContextCompat.getColor(AcquirePin.this, R.color.gray_dark));
                        }
                    };

                    // The end is exclusive, so the span covers exactly the link text starting at
                    // index.
                    ss.setSpan(cs, index, link.length() + index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        // Without LinkMovementMethod the spans are drawn but do not receive taps.
        this.informationView.setMovementMethod(LinkMovementMethod.getInstance());
        this.informationView.setHighlightColor(ContextCompat.getColor(this, R.color.gray_dark));
        this.informationView.setText(ss);
    }

    /**
     * Runs after bindViews and dereferences every view without null checks.
     */
    private void applyTypefaces() {
        descriptionView.setTypeface(FontsUtils.getInstance(this).getTextTypeface());
        phoneInput.setTypeface(FontsUtils.getInstance(this).getInputTypeface());
        confirmButton.setTypeface(FontsUtils.getInstance(this).getButtonTypeface());
        firstNameInput.setTypeface(FontsUtils.getInstance(this).getInputTypeface());
        lastNameInput.setTypeface(FontsUtils.getInstance(this).getInputTypeface());
        emailInput.setTypeface(FontsUtils.getInstance(this).getInputTypeface());
        informationView.setTypeface(FontsUtils.getInstance(this).getTextTypeface());
    }

    /**
     * The button is swapped for the spinner and all inputs are disabled so the number cannot
     * change while a request runs; hideProgress reverses each step.
     */
    private void showProgress() {
        logDebug("showProgress()");
        confirmButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        phoneInput.setEnabled(false);
        emailInput.setEnabled(false);
        firstNameInput.setEnabled(false);
        lastNameInput.setEnabled(false);
    }

    /**
     * Exactly one of the splash and the scrollable content is visible after each call.
     */
    private void toggleSplash(final boolean makeVisible) {
        if (makeVisible) {
            splashLayout.setVisibility(View.VISIBLE);
            contentScroll.setVisibility(View.GONE);
        } else {
            splashLayout.setVisibility(View.GONE);
            contentScroll.setVisibility(View.VISIBLE);

        }
    }

    private void logDebug(String s) {
        if(BuildConfig.debug) {

        }
    }

    /**
     * The registration block is hidden whatever shouldRegister holds, which leaves the phone field
     * as the last input, so its keyboard action becomes Done.
     */
    private void checkIfShouldRegister() {
        logDebug("checkIfShouldRegister() mShouldRegister="+shouldRegister);
        registerLayout.setVisibility(View.GONE);
        phoneInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        confirmButton.setText(R.string.quick_login);
    }

    /**
     * Saved state takes precedence over the launching intent; the keys match onSaveInstanceState,
     * and missing keys give false.
     */
    private void readIntentExtras(final Bundle savedInstanceState) {

        Bundle extras = savedInstanceState;

        if (extras == null) {

            Intent intent = getIntent();
            if (intent == null) {
                return;
            }
            extras = intent.getExtras();

            if (extras == null) {
                return;
            }
        }

        cameFromLoginRegister = extras.getBoolean("EXTRA_CAME_FROM_LOGINREGISTER", false);
        shouldRegister = extras.getBoolean("EXTRA_REGISTER", false);
    }

    /**
     * The field is only prefilled when the permission is granted and the SIM reports a non-empty
     * number; any exception leaves it empty. For example "861234567" becomes "+37061234567" and
     * "0037061234567" becomes "+37061234567".
     */
    private void fillPhoneNumber() {

        String number;
        TelephonyManager tMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (tMgr != null) {
            try {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

                    number = tMgr.getLine1Number();

                    // Check valid number
                    if (number != null && number.length() > 0) {

                        // Convert the local prefix to the international one.
                        if (number.startsWith("86")) {
                            number = number.replaceFirst("86", "3706");
                        }
                        else if(number.startsWith("00")) {
                            number = number.replaceFirst("00", "");
                        }

                        // Ensure starts with plus sign
                        if (!number.startsWith("+")) {
                            number = "+" + number;
                        }

                        phoneInput.setText(number);
                    }
                }
            }
            catch (Exception ex) {
                logError("Unable to fill phone number", ex);
            }
        }
    }

    private void hideProgress() {
        logDebug("hideProgress()");
        progressBar.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
        phoneInput.setEnabled(true);
        emailInput.setEnabled(true);
        firstNameInput.setEnabled(true);
        lastNameInput.setEnabled(true);
    }

    @Override
    public void onClick(View v) {

        final int vId = v.getId();
        switch(vId) {

            case R.id.b_a_ap_confirm:

                // Get the phone number from the input field.
                String mobileNumber = this.phoneInput.getText().toString();
                // Convert the local prefix to the international one.
                mobileNumber = mobileNumber.replace("+", "");
                if (mobileNumber.startsWith("86")) {
                    mobileNumber = mobileNumber.replaceFirst("86", "3706");
                }
                else if(mobileNumber.startsWith("00")) {
                    mobileNumber = mobileNumber.replaceFirst("00", "");
                }

                // The length is checked after normalisation, e.g. "8612" becomes "37062" (5
                // digits) and is rejected with a toast.
                if (mobileNumber.length() < 9) {
                    Toast.makeText(this, R.string.enter_correct_number, Toast.LENGTH_SHORT).show();
                }
                else {
                    // Cancelling the earlier task keeps its result from finishing the screen or
                    // resetting the form after the new request starts.
                    if(this.confirmTask != null) {
                        this.confirmTask.cancel(true);
                    }
                    this.confirmTask = new NumberConfirmAsyncTask(mobileNumber);
                    this.confirmTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Called when activity is first created.
     *
     * @param savedInstanceState: Bundle from the Android OS.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acquire_pin);
        // Views must be bound before applyTypefaces, setupToolbar and checkIfShouldRegister, which
        // use them directly.
        bindViews();
        applyTypefaces();
        readIntentExtras(savedInstanceState);

        setupToolbar();
        toggleSplash(true);
        fillPhoneNumber();
        toggleSplash(false);

        // Check if should register
        checkIfShouldRegister();

        // Leaves the form editable with the confirm button showing.
        hideProgress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.def, menu);

        // A styling failure is logged and the menu keeps its plain titles.
        try {

            SpannableString s = new SpannableString(getString(R.string.contact_admin));
            s.setSpan(new TypefaceSpan(this, FontsUtils.getInstance(this).getTextTypeface()), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            menu.findItem(R.id.menu_def_option_contact).setTitle(s);

            s = new SpannableString(getString(R.string.facebook));
            s.setSpan(new TypefaceSpan(this, FontsUtils.getInstance(this).getTextTypeface()), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            menu.findItem(R.id.menu_def_option_fb).setTitle(s);
        }
        catch(final Exception ex) {
            logError("Failure in onCreateOptionsMenu()", ex);
        }

        return true;
    }

    /**
     * Hook to show home when back pressed.
     *
     * @param keyCode: Int for keycode.
     * @param event:   KeyEvent object.
     * @return True if the home screen was shown, otherwise the parent result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // Back opens the home screen in a new task instead of finishing this activity; if that
            // launch fails it is logged, sent to Crashlytics when enabled, and the default
            // handling runs.
            case KeyEvent.KEYCODE_BACK:
                try {

                    // Show home screen
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    return true;
                }
                catch (final Exception ex) {

                    // Log for debugging
                    logError(AcquirePin.class.getSimpleName() + " onKeyDown() unable to start action main", ex);
                    if (BuildConfig.crashlyticsEnabled) {
                        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                        crashlytics.log(AcquirePin.class.getSimpleName() + " onKeyDown() unable to start action main");
                        crashlytics.recordException(ex);
                    }

                    // Handover to super
                    return super.onKeyDown(keyCode, event);
                }

            default:
                return super.onKeyDown(keyCode, event);

        }
    }


    /**
     * Handle the menu item being selected.
     *
     * @param item: Selected menu item.
     * @return True for the home item, otherwise the parent result.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // Home only closes the screen when it was opened from login or register; otherwise
                // the tap is consumed without effect.
                if (cameFromLoginRegister) {
                    finish();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onPause() {
        super.onPause();

        // Cancelling here routes the task to onCancelled, which restores the form unless the
        // activity is finishing.
        if(confirmTask != null) confirmTask.cancel(true);
        confirmTask = null;
    }

    /**
     * Called before Activity is killed by low memory.
     * Store the shouldRegister variable to survive changing orientation.
     *
     * @param outState: Bundle for saving values.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("EXTRA_CAME_FROM_LOGINREGISTER", cameFromLoginRegister);
        outState.putBoolean("EXTRA_REGISTER", shouldRegister);
    }

    /**
     * Request for a verification PIN: UI changes run in onPreExecute and the result callbacks, and
     * only the network call runs in doInBackground.
     */
    private class NumberConfirmAsyncTask extends AsyncTask<Void, Void, ApiResponse> {

        private final String phoneNumber;
        /**
         * Read on the main thread before the request and reused by doInBackground; it stays null
         * when no location is available.
         */
        private Location location = null;

        public NumberConfirmAsyncTask(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        protected void onPreExecute() {

            try {
                showProgress();
            }
            catch(Exception ignore) {
            }

            try {
                // A locator failure leaves location null, so the request goes without coordinates.
                location = getVelsaNix().getLocator().getLocation();
            }
            catch (Exception ignore) {
            }
        }


        @Override
        protected ApiResponse doInBackground(Void... params) {
            // When location is null, both coordinates are passed as null.
            return ApiWrapper.sendPhoneVerificationCode(phoneNumber, Utils.getDeviceId(AcquirePin.this),
                    location != null ? location.getLatitude(): null, location != null ? location.getLongitude(): null);
        }

        /**
         * hideProgress is skipped while the activity is finishing; its exceptions are ignored.
         */
        private void resetUi() {
            try {
                if(!isFinishing()) {
                    hideProgress();
                }
            }
            catch (Exception ex) {
            }
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        protected void onCancelled(ApiResponse result) {
            super.onCancelled(result);
            resetUi();
        }

        protected void onPostExecute(ApiResponse resp) {

            // A finishing activity or a cancelled task shows nothing; cancelled tasks restore the
            // form through onCancelled.
            if (isFinishing() || isCancelled()) {

                // Do not process
            }
            else if(resp.getStatusCode() == 200) {

                // store 'called' status
                SharedPreferences.Editor editor = AcquirePin.this.getVelsaNix().getPrefs().edit();
                editor.putBoolean("USER_MAIN_PIN_WAS_SENT", true);
                editor.putString("USER_MAIN_PHONE", phoneNumber);
                editor.apply();

                AcquirePin.this.setResult(RESULT_OK);
                AcquirePin.this.finish();
            }
            else {
                try {
                    // For 400 and 403 the body must be JSON with a "Message" field; "bad phone
                    // number." in any case is swapped for the localised text, and any other
                    // message is shown as sent.
                    if(resp.getStatusCode() == 400 || resp.getStatusCode() == 403) {
                        JSONObject jsonObject = (JSONObject) new JSONTokener(resp.getBody()).nextValue();
                        String message =  jsonObject.getString("Message");
                        if(message.equalsIgnoreCase("bad phone number.")) {
                            message = AcquirePin.this.getString(R.string.bad_phone_number);
                        }
                        Toast.makeText(AcquirePin.this, AcquirePin.this.getString(R.string.error) + ": " + message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Every other status gets the generic message, as does a body that fails
                        // to parse.
                        Toast.makeText(AcquirePin.this, AcquirePin.this.getString(R.string.preference_data_invalid), Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception ex) {
                    logError(NumberConfirmAsyncTask.class.getSimpleName() + " onPostExecute() error", ex);
                    Toast.makeText(AcquirePin.this, AcquirePin.this.getString(R.string.preference_data_invalid), Toast.LENGTH_LONG).show();
                }

                try {
                    // Only the failure path restores the form; the success path finishes the
                    // activity instead.
                    hideProgress();
                }
                catch(Exception ex) {
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            resetUi();
        }
    }
}
