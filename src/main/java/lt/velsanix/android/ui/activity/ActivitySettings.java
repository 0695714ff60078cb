/*
 * Provides a settings screen where the user picks the app language from a spinner and submits a
 * new phone number for verification. onCreate finds the views, sets fonts and the toolbar,
 * prefills the phone field, and then shows the editable form. Language changes are tracked by
 * three spinner indices. A first move away from the starting language opens a confirmation dialog,
 * whose callbacks either apply the locale or roll the spinner back. A submitted phone is
 * normalized and checked, then sent by NumberConfirmTask, which swaps the form for a progress bar
 * until the server answers.
 */
package lt.velsanix.android.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import lt.velsanix.android.R;
import lt.velsanix.android.api.ApiResponse;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.custom.TypefaceSpan;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.ui.dialogs.ChangeLanguageConfirmDialog;
import lt.velsanix.android.util.FontsUtils;
import lt.velsanix.android.util.Utils;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 *
 * Application settings
 *
 *
 */
public class ActivitySettings extends EActivity implements ChangeLanguageConfirmDialog.ChangeLanguageConfirmDialogClient {

    private TextView changeLanguageLabel;
    private TextView changePhoneLabel;
    private TextView changePhoneDescLabel;

    private EditText phoneEdit;
    private Button changeButton;
    private Spinner languageSpinner;
    private ProgressBar progressBar;

    private NumberConfirmTask numberConfirmTask = null;

    /**
     * Holds spinner positions. initial is fixed by the first selection callback, previous is the
     * rollback target while a dialog is open (-1 otherwise), and selected is the current position.
     */
    private int initialLanguageIndex = -1;
    private int previousLanguageIndex = -1;
    private int selectedLanguageIndex = -1;
    /**
     * Once set by onConfirmClicked, later language changes are applied without asking again.
     */
    private boolean languageChangeConfirmed = false;

    private ChangeLanguageConfirmDialog languageConfirmDialog = null;

    /**
     * Prefills the phone field only when READ_PHONE_STATE is granted. It tries the SIM line number
     * first and falls back to the saved USER_MAIN_PHONE. Any exception leaves the field untouched.
     */
    private void loadPhoneNumber() {
        final TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tMgr == null) {
            return;
        }

        String tPhone = null;
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                tPhone = tMgr.getLine1Number();

                if (tPhone == null || tPhone.length() == 0) {
                    tPhone = getVelsaNix().getPrefs().getString("USER_MAIN_PHONE", null);
                }

                if (tPhone != null && tPhone.length() > 0) {
                    // The prefix has just been checked, so replaceFirst rewrites the leading
                    // digits. For example, "861234567" becomes "37061234567" and then gets a "+"
                    // prefix, giving "+37061234567"; "0037061234567" loses its "00" and becomes
                    // "+37061234567".
                    if (tPhone.startsWith("86")) {
                        tPhone = tPhone.replaceFirst("86", "3706");
                    } else if (tPhone.startsWith("00")) {
                        tPhone = tPhone.replaceFirst("00", "");
                    }

                    if (!tPhone.startsWith("+")) {
                        tPhone = "+" + tPhone;
                    }

                    phoneEdit.setText(tPhone);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the form to its idle, editable state. showProgressForm is the inverse and is used
     * while a request runs.
     */
    private void showPhoneForm() {
        progressBar.setVisibility(View.GONE);
        changeButton.setVisibility(View.VISIBLE);
        phoneEdit.setEnabled(true);
    }

    private void setupToolbar() {
        // setup toolbar
        final Toolbar tToolBar = (Toolbar) findViewById(R.id.app_bar_top);
        Utils.tintOverflowIcon(tToolBar);
        setSupportActionBar(tToolBar);
        setupActionBarTitle();
    }

    private void initViews() {
        changeLanguageLabel = (TextView) findViewById(R.id.tv_a_settings_change_language);
        changePhoneLabel = (TextView) findViewById(R.id.tv_a_settings_change_phone);
        changePhoneDescLabel = (TextView) findViewById(R.id.tv_a_settings_change_phone_desc);
        phoneEdit = (EditText) findViewById(R.id.et_a_settings_phone);
        changeButton = (Button) findViewById(R.id.b_a_settings_change);
        languageSpinner = (Spinner) findViewById(R.id.sp_a_settings_language);
        progressBar = (ProgressBar) findViewById(R.id.pb_a_settings);

        if (progressBar != null) {
            // Tints the indeterminate progress drawable. Failures are ignored, so the bar keeps
            // its default color.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                try {
                    progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.yellow_main), Mode.SRC_IN);
                } catch (Exception e) {
                }
            }
        }

        final List<String> tLangsList = Arrays.asList(getResources().getStringArray(R.array.languages));
        ArrayAdapter<String> tLangArr = new ArrayAdapter<String>(this, R.layout.default_spinner_item, tLangsList);
        tLangArr.setDropDownViewResource(R.layout.default_spinner_dropdown_item);
        languageSpinner.setAdapter(tLangArr);
        try {
            // The tint is applied to a new drawable built from the background's constant state,
            // not to the original background instance.
            Drawable tDw = languageSpinner.getBackground().getConstantState().newDrawable();
            tDw.setColorFilter(ContextCompat.getColor(this, R.color.gray_dark), Mode.SRC_ATOP);
            if (Build.VERSION.SDK_INT >= 16) {
                languageSpinner.setBackground(tDw);
            } else {
                languageSpinner.setBackgroundDrawable(tDw);
            }
        } catch (Exception e) {
        }
        languageSpinner.setAdapter(tLangArr);

        // select the stored app language
        String tLang = getVelsaNix().getPrefs().getString("USER_LANG", Locale.getDefault().getLanguage());

        // The stored language defaults to the device language and is matched by substring: "lt"
        // selects position 0, "ru" selects position 2, and anything else selects English at 1.
        // These positions must stay in step with R.array.languages and the switch in
        // applyLanguage.
        if (tLang != null && tLang.toLowerCase().contains("lt")) {
            languageSpinner.setSelection(0); // Lithuanian
        } else if (tLang != null && tLang.toLowerCase().contains("ru")) {
            languageSpinner.setSelection(2); // Russian
        } else {
            languageSpinner.setSelection(1); // English
        }

        languageSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback, fired while selectedLanguageIndex is still -1, comes from
                // the initial selection above. It only records that position in all three indices
                // and applies nothing.
                if (selectedLanguageIndex == -1) {
                    initialLanguageIndex = position;
                    selectedLanguageIndex = position;
                    previousLanguageIndex = position;
                } else {
                    if (selectedLanguageIndex == position) { // selection is the same
                        return;
                    }

                    // Keeps the old position so onCancelClicked can restore it.
                    previousLanguageIndex = selectedLanguageIndex;
                    selectedLanguageIndex = position;

                    // A dialog is needed only when leaving the starting language before any change
                    // has been confirmed. For example, starting at 0, picking 2 opens the dialog.
                    // Going back to 0, or picking again after a confirmation, goes straight to
                    // applyLanguage.
                    if (initialLanguageIndex != selectedLanguageIndex && !languageChangeConfirmed) {
                        try {
                            // Any earlier dialog is detached and dismissed first, so only one
                            // dialog can call back into this activity.
                            if (languageConfirmDialog != null) {
                                try {
                                    languageConfirmDialog.clearListener();
                                    languageConfirmDialog.dismissAllowingStateLoss();
                                } catch (Exception e) {
                                }
                            }

                            Utils.hideKeyboard(getCurrentFocus());

                            languageConfirmDialog = new ChangeLanguageConfirmDialog();
                            languageConfirmDialog.setListener(ActivitySettings.this);
                            languageConfirmDialog.show(getSupportFragmentManager(), "CLConfirmDialog");
                        } catch (Exception e) {
                        }
                    } else {
                        previousLanguageIndex = -1;
                        applyLanguage();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        changeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Strips every "+" and then applies the same prefix rewrite as loadPhoneNumber,
                // without adding a "+". For example, "+37061234567" becomes "37061234567", which
                // has 11 characters and passes the length check; anything under 9 characters is
                // rejected.
                final String tPhone = phoneEdit.getText().toString();
                String phone = tPhone.replace("+", "");
                if (phone.startsWith("86")) {
                    phone = phone.replaceFirst("86", "3706");
                } else if (phone.startsWith("00")) {
                    phone = phone.replaceFirst("00", "");
                }

                if (phone.length() < 9) {
                    Toast.makeText(ActivitySettings.this, R.string.sub_phone_wrong_phone, Toast.LENGTH_SHORT).show();
                    return;
                }

                // onPostExecute stores the number in this same normalized form, so an unchanged
                // number is caught before any request is sent.
                String oldPhone = getVelsaNix().getPrefs().getString("USER_MAIN_PHONE", null);
                if (oldPhone != null && oldPhone.equals(phone)) {
                    Toast.makeText(ActivitySettings.this, R.string.activity_settings_the_same_phone_number, Toast.LENGTH_SHORT).show();
                    return;
                }

                // exec in background
                if (numberConfirmTask != null) {
                    // A running request is cancelled first, so only the latest task drives the
                    // form.
                    try {
                        numberConfirmTask.cancel(true);
                    } catch (Exception e) {
                    }
                }
                numberConfirmTask = new NumberConfirmTask(phone);
                numberConfirmTask.execute();
            }
        });
    }

    /**
     * Reads the title string each time it is called, so calling it again after a locale change
     * shows the title in the new language. The regular typeface is applied through a span.
     */
    private void setupActionBarTitle() {
        final ActionBar tActionBar = getSupportActionBar();
        if (tActionBar != null) {
            final String tTitle = getString(R.string.activity_settings_title);
            SpannableString tTitleStr = new SpannableString(tTitle);
            tTitleStr.setSpan(new TypefaceSpan(this, FontsUtils.getInstance(this).getRegularTypeface()), 0, tTitleStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tActionBar.setTitle(tTitleStr);
            tActionBar.setDisplayHomeAsUpEnabled(true);
            tActionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @SuppressWarnings("deprecation")
    private void applyLanguage() {
        // Maps the spinner position to a Locale. A position outside 0 to 2 keeps English.
        Locale tLocale = Locale.ENGLISH;
        switch (selectedLanguageIndex) {
            case 0: // Lithuanian
                tLocale = new Locale("LT");
                break;
            case 1: // English
                tLocale = Locale.ENGLISH;
                break;
            case 2: // Russian
                tLocale = new Locale("RU");
                break;
        }

        Configuration cfg = new Configuration();
        boolean needChange = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (cfg.getLocales().size() == 0 || cfg.getLocales().get(0) != tLocale) {
                cfg.setLocale(tLocale);
                needChange = true;
            } else {
                needChange = false;
            }
        } else {
            if (cfg.locale == null || cfg.locale != tLocale) {
                cfg.locale = tLocale;
                needChange = true;
            } else {
                needChange = false;
            }
        }

        // Applying a language sets the JVM default locale and updates the resource configuration.
        // It also sets ApiWrapper.language for later API calls and saves USER_LANG in the "eTaxi"
        // preferences file.
        if (needChange) {
            Locale.setDefault(tLocale);
            getResources().updateConfiguration(cfg, getResources().getDisplayMetrics());

            ApiWrapper.language = tLocale.getLanguage();

            final SharedPreferences.Editor tPrefsNewEditor = getSharedPreferences("eTaxi", Context.MODE_PRIVATE).edit();
            tPrefsNewEditor.putString("USER_LANG", tLocale.getLanguage());
            tPrefsNewEditor.apply();

            // Views that are already inflated do not re-read their strings, so each visible text
            // is set again from the updated resources without recreating the activity.
            changeButton.setText(R.string.activity_settings_change_phone_button);
            changeLanguageLabel.setText(R.string.activity_settings_language_label);
            changePhoneLabel.setText(R.string.activity_settings_phone_label);
            changePhoneDescLabel.setText(R.string.activity_verify_desc);
            phoneEdit.setHint(R.string.activity_login_phone_hint);

            setupActionBarTitle();
        }
    }

    /**
     * Uses the regular face for labels, light for the input, and medium for the button.
     */
    private void applyTypefaces() {
        changeLanguageLabel.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        changePhoneLabel.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        changePhoneDescLabel.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        phoneEdit.setTypeface(FontsUtils.getInstance(this).getLightTypeface());
        changeButton.setTypeface(FontsUtils.getInstance(this).getMediumTypeface());
    }

    private void showProgressForm() {
        changeButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        phoneEdit.setEnabled(false);
    }

    /**
     * Requests a verification code for the normalized phone off the main thread. The UI changes
     * happen in the main-thread callbacks around doInBackground.
     */
    private class NumberConfirmTask extends AsyncTask<Void, Void, ApiResponse> {

        private final String phone;
        private Location location = null;

        public NumberConfirmTask(String phone) {
            this.phone = phone;
        }

        private void restoreForm() {
            try {
                showPhoneForm();
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                showProgressForm();
            } catch (Exception e) {
            }
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            try {
                // If the location lookup fails, location stays null and both coordinates are sent
                // as null.
                location = getVelsaNix().getLocator().getLocation();
            } catch (Exception e) {
            }
            return ApiWrapper.sendPhoneVerificationCode(phone, Utils.getDeviceId(ActivitySettings.this), location != null ? location.getLatitude() : null,
                    location != null ? location.getLongitude() : null);
        }

        /**
         * Both cancellation callbacks restore the form, so a task cancelled by onPause or by a new
         * submission never leaves the progress bar showing.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        protected void onCancelled(ApiResponse result) {
            super.onCancelled(result);
            restoreForm();
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            // A result is dropped if the activity is finishing or the task was cancelled, because
            // those paths handle the form themselves.
            if (isFinishing() || isCancelled()) {
                return;
            }

            if (result != null) {
                switch (result.getStatusCode()) {
                    case HttpURLConnection.HTTP_OK:

                        // On success, the main preferences are wiped, the database tables are
                        // recreated, and the user is cleared. The same editor is then reused to
                        // write the pin flag and the new phone onto the emptied preferences.
                        final SharedPreferences.Editor tPrefsMainEditor = getVelsaNix().getPrefs().edit();
                        tPrefsMainEditor.clear();
                        tPrefsMainEditor.apply();

                        getVelsaNix().getDatabase().recreateTables();

                        getVelsaNix().setUser(null);

                        // pin was sent
                        tPrefsMainEditor.putBoolean("USER_MAIN_PIN_WAS_SENT", true);
                        tPrefsMainEditor.putString("USER_MAIN_PHONE", phone);
                        tPrefsMainEditor.apply();

                        // Opens History with CLEAR_TOP and returns early, so the form is not
                        // restored on success.
                        final Intent tIntent = new Intent(ActivitySettings.this, History.class);
                        tIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(tIntent);
                        return;
                    // For 400 and 403, the body is parsed as JSON and its "Message" is shown. The
                    // known "bad phone number." text is swapped for a localized string, and a
                    // parse failure falls back to the generic error.
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                    case 403: // forbidden
                        try {
                            final String tResponseBody = result.getBody();
                            final JSONObject tMainJSON = (JSONObject) new JSONTokener(tResponseBody).nextValue();
                            final String error = tMainJSON.getString("Message");

                            String tErrorDesc = error.equalsIgnoreCase("bad phone number.") ? getString(R.string.num_confirm_dialog_number_bad_phone_number_error) : error;
                            Toast.makeText(ActivitySettings.this, getString(R.string.error) + ": " + tErrorDesc, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Toast.makeText(ActivitySettings.this, getString(R.string.num_confirm_dialog_send_code_error), Toast.LENGTH_LONG).show();
                        }
                        break;
                    case HttpURLConnection.HTTP_NOT_MODIFIED:
                        Toast.makeText(ActivitySettings.this, R.string.num_confirm_dialog_send_code_error, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(ActivitySettings.this, getString(R.string.num_confirm_dialog_send_code_error), Toast.LENGTH_LONG).show();
                        break;
                }
            } else {
                Toast.makeText(ActivitySettings.this, getString(R.string.num_confirm_dialog_send_code_error), Toast.LENGTH_LONG).show();
            }

            // Every outcome other than success ends here, returning the user to the editable form
            // to retry.
            try {
                showPhoneForm();
            } catch (Exception e) {
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            restoreForm();
        }

    }

    /**
     * initViews must run before applyTypefaces, setupToolbar, and loadPhoneNumber, because they
     * use the view fields it assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        initViews();
        applyTypefaces();
        setupToolbar();
        loadPhoneNumber();
        showPhoneForm();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Returning with a different language than the one shown on entry sets result code
                // 13001 before default back handling runs.
                if (initialLanguageIndex != selectedLanguageIndex) {
                    setResult(13001);
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button reports the same result code as Back and then closes the screen.
                if (initialLanguageIndex != selectedLanguageIndex) {
                    setResult(13001);
                }
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen cancels any pending request and drops the reference, so a later
        // submission starts fresh.
        if (numberConfirmTask != null) {
            try {
                numberConfirmTask.cancel(true);
            } catch (Exception e) {
            }
        }
        numberConfirmTask = null;
    }

    @Override
    public void onConfirmClicked() {
        // Marking the change as confirmed stops further dialogs. The rollback index is cleared
        // because the new selection is now final.
        languageChangeConfirmed = true;
        previousLanguageIndex = -1;
        applyLanguage();

        try {
            languageConfirmDialog.clearListener();
            languageConfirmDialog.dismissAllowingStateLoss();
        } catch (Exception e) {
        }
        languageConfirmDialog = null;
    }

    @Override
    public void onCancelClicked() {
        // Restoring selectedLanguageIndex first makes the spinner callback triggered by
        // setSelection see the same position and return without reopening the dialog. If the
        // restore throws, the spinner falls back to position 0.
        selectedLanguageIndex = previousLanguageIndex;
        try {
            languageSpinner.setSelection(previousLanguageIndex);
        } catch (Exception e) {
            try {
                languageSpinner.setSelection(0);
            } catch (Exception ex) {
            }
        }
        previousLanguageIndex = -1;

        try {
            languageConfirmDialog.clearListener();
            languageConfirmDialog.dismissAllowingStateLoss();
        } catch (Exception e) {
        }
        languageConfirmDialog = null;
    }

}
