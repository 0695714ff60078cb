/*
 * Runs the PIN verification step for a phone number kept in shared preferences. The user can type
 * the PIN, which is checked by a background CheckPinAsyncTask, or take a call-based route through
 * NotGettingPinDialog. Both routes end by saving the PIN (and the SIM serial when permission
 * allows), setting the app user and finishing with RESULT_OK. The "PREFS_VALIDATING_VIA_CALL"
 * preference links the two routes across trips to the dialer: it is set before dialing, reopens
 * the dialog in onResume and is cleared when the dialog is dismissed. "Change phone" clears the
 * stored number and finishes with result code 2002.
 */
package lt.velsanix.android.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.api.ApiResponse;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.custom.SafeURLSpan;
import lt.velsanix.android.custom.TypefaceSpan;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.EUser;
import lt.velsanix.android.ui.dialogs.IncorrectPinDialog;
import lt.velsanix.android.ui.dialogs.NotGettingPinDialog;
import lt.velsanix.android.util.FontsUtils;
import lt.velsanix.android.util.Utils;

public class EnterPin extends EActivity implements TextView.OnEditorActionListener,
        View.OnClickListener, NotGettingPinDialog.NotGettingPinDialogClient, TextWatcher {

    /**
     * Read from the intent extras or the saved state in readExtras, and written back in
     * onSaveInstanceState so the value survives recreation of the activity.
     */
    private boolean cameFromLoginRegister = false;

    private TextView descText;
    private TextView agreementNotice;
    private EditText pinInput;
    private Button confirmButton;
    private Button changePhoneButton;
    private Button validateFreeCallButton;
    private ProgressBar progressBar;
    /**
     * Non-null only while the call-validation dialog is shown; onResume and onPause use it to
     * start and stop the dialog's checking, and dismissNotGettingPinDialog resets it to null.
     */
    private NotGettingPinDialog notGettingPinDialog = null;

    /**
     * Prints the stack trace only in debug builds; in release builds it returns at once.
     */
    private void logError(String message, Throwable e) {
        if (!BuildConfig.debug) {
            return;
        }
        if (e != null) {
            e.printStackTrace();
        }
    }

    private void logDebug(String message) {
        if (!BuildConfig.debug) {
            return;
        }
    }

    /**
     * Hides the confirm button and disables the input while a check runs, so the PIN cannot be
     * edited or submitted again until hideProgress undoes this.
     */
    private void showProgress() {
        logDebug("showProgress()");
        confirmButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        pinInput.setEnabled(false);
    }

    private void hideProgress() {
        logDebug("hideProgress()");
        progressBar.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
        pinInput.setEnabled(true);
    }

    /*** LIFECYCLE ***/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logDebug("onCreate()");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_enter_pin);
        // Saved state takes priority over the launching intent, so a recreated activity keeps its
        // restored flag; with neither, extras stays null and readExtras keeps the default false.
        Bundle extras;
        if (savedInstanceState != null) {
            extras = savedInstanceState;
        } else {
            if (getIntent() != null) {
                extras = getIntent().getExtras();
            } else {
                extras = null;
            }
        }
        readExtras(extras);
        // initializeViews must run before setFonts and hideProgress, because both dereference the
        // view fields it assigns.
        initializeViews();
        initializeActionBar();
        setFonts();
        // Sets the idle state: confirm button shown, spinner hidden, input enabled.
        hideProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An existing dialog only resumes checking; otherwise the persisted flag decides between
        // reopening the call dialog (the user is coming back from the dialer) and focusing the PIN
        // field.
        if (notGettingPinDialog != null) {
            notGettingPinDialog.startChecking();
        } else {
            if (getVelsaNix().getPrefs().getBoolean("PREFS_VALIDATING_VIA_CALL", false)) {
                showNotGettingPinDialog();
            } else {
                try {
                    pinInput.requestFocus();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with startChecking in onResume, so checking runs only while the activity is in the
        // foreground.
        if (notGettingPinDialog != null) {
            notGettingPinDialog.stopChecking();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("EXTRA_CAME_FROM_LOGINREGISTER", cameFromLoginRegister);
    }

    /*** DATA ***/
    private void readExtras(Bundle extras) {
        logDebug("checkExtras()");
        if (extras == null) {
            return;
        }
        cameFromLoginRegister = extras.getBoolean("EXTRA_CAME_FROM_LOGINREGISTER", false);
    }

    /*** UI ***/
    private void initializeViews() {
        logDebug("initializeViews()");
        descText = (TextView) findViewById(R.id.tv_a_ep_desc);
        if (descText != null) {
            String userPhone = getVelsaNix().getPrefs().getString("USER_MAIN_PHONE", "");
            // An empty phone leaves the layout's default text in place. A number without "+" is
            // prefixed unless it starts with "00" and not "370": "37061234567" becomes
            // "+37061234567", while "0037061234567" is left unchanged.
            if (userPhone.length() > 0) {
                if (!userPhone.startsWith("+") &&
                        (!userPhone.startsWith("00") || userPhone.startsWith("370"))) {
                    userPhone = "+" + userPhone;
                }
                descText.setText(getString(R.string.a_ep_desc, userPhone));
            }
        }
        agreementNotice = (TextView) findViewById(R.id.tv_a_ep_agreement_notice);
        // The notice is linkified, and LinkMovementMethod is needed so the links respond to taps.
        agreementNotice.setText(SafeURLSpan.linkify(getString(R.string.a_ep_agreement_notice)));
        agreementNotice.setMovementMethod(LinkMovementMethod.getInstance());
        pinInput = (EditText) findViewById(R.id.et_a_ep_pin);
        if (pinInput != null) {
            pinInput.setOnEditorActionListener(this);
            pinInput.addTextChangedListener(this);
        }
        confirmButton = (Button) findViewById(R.id.b_a_ep_confirm);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(this);
        }
        changePhoneButton = (Button) findViewById(R.id.b_a_ep_change_phone);
        if (changePhoneButton != null) {
            changePhoneButton.setOnClickListener(this);
        }
        validateFreeCallButton =
                (Button) findViewById(R.id.b_a_ep_validate_free_call);
        if (validateFreeCallButton != null) {
            validateFreeCallButton.setOnClickListener(this);
        }
        progressBar = (ProgressBar) findViewById(R.id.pb_a_ep_confirm);
        if (progressBar != null) {

            // The spinner is tinted only on API 11 and above; any failure leaves the default
            // colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    progressBar.getIndeterminateDrawable().setColorFilter(
                            ContextCompat.getColor(this, R.color.yellow_main),
                            PorterDuff.Mode.SRC_IN);
                } catch (Exception e) {
                    // ignored
                }
            }
        }
    }

    private void initializeActionBar() {
        logDebug("initializeActionBar()");
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar_top);
        Utils.tintOverflowIcon(toolbar);

        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            // The title is wrapped in a span so the action bar uses the app's regular typeface.
            SpannableString s = new SpannableString(getString(R.string.app_name));
            s.setSpan(new TypefaceSpan(this,
                    FontsUtils.getInstance(this).getRegularTypeface()), 0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionbar.setTitle(s);
        }
    }

    private void setFonts() {
        logDebug("setFonts()");
        descText.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        agreementNotice.setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        pinInput.setTypeface(FontsUtils.getInstance(this).getLightTypeface());
        confirmButton.setTypeface(FontsUtils.getInstance(this).getMediumTypeface());
        changePhoneButton.setTypeface(FontsUtils.getInstance(this).getMediumTypeface());
        validateFreeCallButton.setTypeface(FontsUtils.getInstance(this).getMediumTypeface());
    }

    /*** EVENTS ***/

    private void onConfirmButtonClick() {
        logDebug("onConfirmButtonClick()");
        // Input is trimmed first, so " 12 " counts as two characters and is rejected with a toast.
        String pin = pinInput.getText().toString().trim();
        if (pin.length() < 3) {
            Toast.makeText(this, R.string.a_ep_error_wrong_pin_length, Toast.LENGTH_SHORT).show();
            return;
        }
        // The phone may be null if the preference is missing; it is passed to the task as it is.
        String phone = getVelsaNix().getPrefs().getString("USER_MAIN_PHONE", null);
        // Runs on the thread-pool executor rather than the default serial one, so the check is not
        // queued behind other AsyncTasks.
        new CheckPinAsyncTask(phone, pin)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void onValidateFreeCallClick() {
        logDebug("onValidateFreeCallClick()");
        try {
            // The flag is saved before the dialer opens, so onResume shows the call dialog when
            // the user returns even if the activity was recreated.
            getVelsaNix().getPrefs().edit().putBoolean("PREFS_VALIDATING_VIA_CALL", true).apply();
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call
            // itself.
            Uri uri = Uri.parse("tel:+37060000001");
            startActivity(new Intent(Intent.ACTION_DIAL, uri));
        } catch (Exception e) {
            if (BuildConfig.debug) {
                e.printStackTrace();
            }
            Toast.makeText(this, getString(R.string.out_toast_unable_to_call),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void onChangePhoneClick() {
        logDebug("onChangePhoneClick()");
        // Removes the stored phone and the "PIN was sent" marker, so the caller starts phone entry
        // again after receiving result code 2002.
        SharedPreferences.Editor editor = getVelsaNix().getPrefs().edit();
        editor.remove("USER_MAIN_PHONE");
        editor.remove("USER_MAIN_PIN_WAS_SENT");
        editor.apply();
        setResult(2002);
        finish();
    }

    private void showNotGettingPinDialog() {
        logDebug("showNotGettingPINDialog()");
        notGettingPinDialog = new NotGettingPinDialog();
        notGettingPinDialog.setClient(this);
        // The dialog receives the stored phone, which may be null.
        notGettingPinDialog.setData(getVelsaNix().getPrefs().getString("USER_MAIN_PHONE", null));
        try {
            notGettingPinDialog.show(getSupportFragmentManager(), "NotGettingPinDialog");
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Clears the client before dismissing, so the dialog no longer calls back into this activity,
     * and removes the call flag so onResume stops reopening it.
     */
    private void dismissNotGettingPinDialog() {
        logDebug("dismissNotGettingPINDialog()");
        if (notGettingPinDialog != null) {
            notGettingPinDialog.clearClient();
            try {
                notGettingPinDialog.dismiss();
            } catch (Exception e) {
                // ignore
            }
        }
        notGettingPinDialog = null;
        getVelsaNix().getPrefs().edit().remove("PREFS_VALIDATING_VIA_CALL").apply();
    }

    @Override
    public void onCancelRequested() {
        logDebug("onNotGettingPinDialogCancel()");
        dismissNotGettingPinDialog();
    }

    @Override
    public void onPinReceived(String gotPin) {
        logDebug("onNotGettingPinDialogConfirmSuccess() gotPin=" + gotPin);
        dismissNotGettingPinDialog();
        SharedPreferences.Editor editor = getVelsaNix().getPrefs().edit();
        editor.putString("USER_MAIN_PIN", gotPin).apply();
        try {
            // The SIM serial is read only when READ_PHONE_STATE is granted; any exception is
            // logged and ignored so login still completes.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String simSerial = null;
                if (tm != null) {
                    simSerial = tm.getSimSerialNumber();
                    if (simSerial != null) {
                        editor.putString("PHONE_SIM_SERIAL", simSerial).apply();
                    }
                }
            }
        } catch (Exception e) {
            logError("onNotGettingPinDialogConfirmSuccess() unable to save " +
                    "sim serial number", e);
        }
        getVelsaNix().setUser(new EUser(getVelsaNix().getPrefs().getString("USER_MAIN_PHONE", null), gotPin));
        setResult(RESULT_OK);
        finish();
    }

    /***** LISTENERS *****/
    @Override
    public void onClick(View v) {
        // Dispatches by view id to the three button handlers; other ids are ignored.
        switch (v.getId()) {
            case R.id.b_a_ep_confirm:
                onConfirmButtonClick();
                break;
            case R.id.b_a_ep_change_phone:
                onChangePhoneClick();
                break;
            case R.id.b_a_ep_validate_free_call:
                onValidateFreeCallClick();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's Done or Send action on the PIN field submits in the same way as the
        // confirm button and consumes the event.
        if (v.getId() == R.id.et_a_ep_pin &&
                (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND)) {
            onConfirmButtonClick();
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String pin = s.toString();
        // Submits automatically as soon as the raw text is exactly three characters, e.g. when
        // "123" is typed; longer input needs an explicit confirm.
        if (pin.length() != 3) {
            return;
        }
        Utils.hideKeyboard(getCurrentFocus());
        onConfirmButtonClick();
    }

    /**
     * Checks phone and PIN against the API off the UI thread. The progress state and location are
     * set in onPreExecute, the network call runs in doInBackground, and onPostExecute either
     * finishes the activity or restores the idle UI.
     */
    private class CheckPinAsyncTask extends AsyncTask<Void, Void, ApiResponse> {
        private final String phone;
        private final String pin;
        private Location location;

        public CheckPinAsyncTask(String phone, String pin) {
            this.phone = phone;
            this.pin = pin;
        }

        @Override
        protected void onPreExecute() {
            logDebug("CheckPinAsyncTask onPreExecute()");
            try {
                showProgress();
            } catch (Exception e) {
                // ignore
            }
            try {
                // The location is read on the UI thread before the request; if the locator fails,
                // location stays null.
                location = getVelsaNix().getLocator().getLocation();
            } catch (Exception e) {
                // ignore
            }
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            logDebug("CheckPinAsyncTask doInBackground()");
            // Without a location, both coordinates are sent as null.
            return ApiWrapper.checkLogin(phone, pin, location != null ?
                    location.getLatitude() : null, location != null ?
                    location.getLongitude() : null);
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            logDebug("CheckPinAsyncTask onPostExecute()");
            try {
                // Codes -2 and -1 return before any preference is touched, so
                // "USER_MAIN_PIN_WAS_SENT" is kept and the user can retry.
                if (response.getStatusCode() == -2) {
                    Toast.makeText(EnterPin.this, R.string.ip_change,
                            Toast.LENGTH_LONG).show();
                    // hide progress
                    try {
                        hideProgress();
                    } catch (Exception e) {
                        // ignore
                    }
                    return;
                } else if (response.getStatusCode() == -1) {
                    Toast.makeText(EnterPin.this, R.string.connection_problem,
                            Toast.LENGTH_LONG).show();
                    // hide progress
                    try {
                        hideProgress();
                    } catch (Exception e) {
                        // ignore
                    }
                    return;
                }
                SharedPreferences.Editor editor = getVelsaNix().getPrefs().edit();
                // Any other response, success or not, clears the "PIN was sent" marker.
                editor.remove("USER_MAIN_PIN_WAS_SENT").apply();
                if (response.getStatusCode() == 200) {
                    String okPin = pin;
                    String gotPin = new Gson().fromJson(response.getBody(), String.class);
                    // A PIN in the response body replaces the typed one when it is longer than one
                    // character. For example, typed "123" with body "\"4567\"" stores "4567"; a
                    // body of "null" gives null, so "123" is kept.
                    if ((gotPin != null) && (gotPin.length() > 1)) {
                        okPin = gotPin;
                    }
                    editor.putString("USER_MAIN_PIN", okPin).apply();
                    try {
                        if (ContextCompat.checkSelfPermission(EnterPin.this,
                                Manifest.permission.READ_PHONE_STATE) ==
                                PackageManager.PERMISSION_GRANTED) {
                            TelephonyManager tm =
                                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            String simSerial = null;
                            if (tm != null) {
                                simSerial = tm.getSimSerialNumber();
                                if (simSerial != null) {
                                    editor.putString("PHONE_SIM_SERIAL",
                                            simSerial).apply();
                                }
                            }
                        }
                    } catch (Exception e) {
                        logError("CheckPinAsyncTask onPostExecute() unable to save " +
                                "sim serial number", e);
                    }
                    getVelsaNix().setUser(new EUser(phone, okPin));
                    setResult(RESULT_OK);
                    finish();
                } else if (response.getStatusCode() == 400 ||
                        response.getStatusCode() == 401) {
                    // hide progress
                    try {
                        hideProgress();
                    } catch (Exception e) {
                        // ignore
                    }
                    try {
                        IncorrectPinDialog dialog = new IncorrectPinDialog();
                        dialog.show(getSupportFragmentManager(), "IncorrectPinDialog");
                    } catch (Exception e) {
                        logError("CheckPinAsyncTask onPostExecute() unable to " +
                                "show incorrect pin dialog", e);
                    }
                } else {
                    // hide progress
                    try {
                        hideProgress();
                    } catch (Exception e) {
                        // ignore
                    }
                    Toast.makeText(EnterPin.this, R.string.unknown_error,
                            Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                logError("CheckPinAsyncTask onPostExecute() got error", e);
                // hide progress
                try {
                    hideProgress();
                } catch (Exception e1) {
                    // ignore
                }
                Toast.makeText(EnterPin.this, R.string.unknown_error,
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
