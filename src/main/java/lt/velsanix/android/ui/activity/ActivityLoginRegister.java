/*
 * Runs the sign-in screen, where a user picks the interface language and logs in through Facebook,
 * Google, or a phone-and-PIN flow. Social logins collect a token and id, then CheckUserData sends
 * them to ApiWrapper.registerUser on a background thread. A returned user with phone and PIN goes
 * straight to onPhoneNumberConfirmed; otherwise the AcquirePin and EnterPin screens run through
 * onActivityResult under request codes 1001 and 1002. Google sign-in returns under 20001 and adds
 * a GetGoogleTokenTask step before the same server check. The profile fields are shared by all
 * flows, and resetUserValues clears them, both provider sessions and the stored profile keys
 * whenever a flow fails or is cancelled.
 */
package lt.velsanix.android.ui.activity;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javolution.util.FastList;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.api.ApiResponse;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.custom.TypefaceSpan;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.EUser;
import lt.velsanix.android.ui.adapter.LanguagesListAdapter;
import lt.velsanix.android.util.FontsUtils;
import lt.velsanix.android.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, Facebook login callback and Google client callback, so each
 * flow's results arrive in methods of this one object and share its fields.
 */
public class ActivityLoginRegister extends EActivity implements View.OnClickListener, FacebookCallback<LoginResult>, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private Spinner languageSpinner;
    private TextView loginText;
    private TextView registerText;

    private RelativeLayout googlePlusLoginLayout;
    private TextView facebookLoginText;
    private TextView googlePlusLoginText;

    /**
     * Receives the activity results forwarded from onActivityResult so the Facebook login manager
     * can deliver them to onSuccess, onCancel or onError.
     */
    private CallbackManager callbackManager;
    /**
     * Non-null only after a Facebook login succeeds; onPhoneNumberConfirmed uses it to decide
     * whether to save the id and token as Facebook data.
     */
    private AccessToken facebookAccessToken;

    /**
     * Stays null when Play Services are missing; signOutFromGoogle replaces it with a new client
     * from initializeGoogleClient each time it runs.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Holds the Facebook user id from the Graph response; both the Facebook and the Google branch
     * of onPhoneNumberConfirmed save this same field as their id.
     */
    private String userId;
    /**
     * Carries the provider token sent to the server: the Facebook token string after onSuccess, or
     * the Google token after GetGoogleTokenTask.
     */
    private String accessToken;
    /**
     * Set only by GetGoogleTokenTask; a non-null value makes onPhoneNumberConfirmed save the id
     * and token as Google data.
     */
    private String googleToken;
    /**
     * Profile fields filled from the Facebook Graph response; null values are left out of the user
     * record in onPhoneNumberConfirmed.
     */
    private String firstName;
    private String lastName;
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logDebug("onCreate()");
        setContentView(R.layout.activity_loginregister);

        // Views must be found first: applyTypefaces, initializeGoogleClient and
        // initializeActionBar all use the view fields, and the spinner listener set in
        // initializeActionBar rewrites the button texts.
        findViews();
        applyTypefaces();

        // Facebook setup logs out any earlier session before registering the callback, so every
        // login here starts with no token held.
        initializeFacebook();
        initializeGoogleClient();

        // Runs last because it selects the saved language in the spinner, whose listener relies on
        // the text views already being found.
        initializeActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.def, menu);

        // Applies the regular typeface to the two menu titles; any failure, such as a missing item
        // id making findItem return null, is ignored and the menu keeps its plain titles.
        try {
            SpannableString contactTitle = new SpannableString(getString(R.string.menu_item_contact));
            contactTitle.setSpan(new TypefaceSpan(this, FontsUtils.getInstance(this).getRegularTypeface()), 0, contactTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            menu.findItem(R.id.menu_def_option_contact).setTitle(contactTitle);

            SpannableString fbTitle = new SpannableString(getString(R.string.menu_item_fb));
            fbTitle.setSpan(new TypefaceSpan(this, FontsUtils.getInstance(this).getRegularTypeface()), 0, fbTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            menu.findItem(R.id.menu_def_option_fb).setTitle(fbTitle);
        } catch (Exception exception) {

        }

        // Returning true shows the menu even when the title styling failed.
        return true;
    }

    @Override
    protected void onDestroy() {
        logDebug("onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        logDebug("onPause()");
        super.onPause();
    }

    @Override
    protected void onResume() {
        logDebug("onResume()");
        super.onResume();

        // Reselects the spinner entry for the stored language code each time the screen comes back
        // to the foreground.
        invalidateCurrentLanguage();
    }

    @Override
    public void onStop() {
        logDebug("onStop()");

        // The Google client can be null when Play Services are missing; a disconnect failure is
        // only printed in debug builds, so super.onStop() is still reached.
        if (googleApiClient != null) {
            try {
                googleApiClient.disconnect();
            } catch (Exception e) {
                if (BuildConfig.debug) {
                    e.printStackTrace();
                }
            }
        }

        super.onStop();
    }

    private void findViews() {
        // The Facebook layout is kept local because only its click listener is needed; the Google
        // layout is a field so initializeGoogleClient can hide it.
        RelativeLayout loginFacebookLayout = (RelativeLayout) findViewById(R.id.rl_a_lr_login_facebook);
        facebookLoginText = (TextView) findViewById(R.id.tv_a_lr_login_facebook);
        googlePlusLoginText = (TextView) findViewById(R.id.tv_a_lr_login_google_plus);
        googlePlusLoginLayout = (RelativeLayout) findViewById(R.id.rl_a_lr_login_google_plus);
        loginText = (TextView) findViewById(R.id.tv_a_lr_login);
        registerText = (TextView) findViewById(R.id.tv_a_lr_register);

        languageSpinner = (Spinner) findViewById(R.id.sp_abt);

        // All four tappable views share this activity as listener; onClick tells them apart by
        // view id.
        loginFacebookLayout.setOnClickListener(this);
        googlePlusLoginLayout.setOnClickListener(this);

        loginText.setOnClickListener(this);
        registerText.setOnClickListener(this);
    }

    @SuppressLint("RtlHardcoded")
    private void initializeActionBar() {
        logDebug("initializeActionBar()");
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar_top);
        Utils.tintOverflowIcon(toolbar);
        this.setSupportActionBar(toolbar);
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            // The app name gets the regular typeface through a span, although the title display is
            // turned off again at the end of this method.
            SpannableString title = new SpannableString(getString(R.string.app_name));
            title.setSpan(new TypefaceSpan(this, FontsUtils.getInstance(this).getRegularTypeface()), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(title);
        }

        // The spinner entries come from R.array.languages in order, which ties positions 0, 1 and
        // 2 to the locales chosen in the listener below.
        List<String> languages = Arrays.asList(getResources().getStringArray(R.array.languages));
        ArrayAdapter<String> spinnerArrayAdapter = new LanguagesListAdapter(this, R.layout.default_spinner_item, languages);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.default_spinner_dropdown_item);

        try {
            // newDrawable builds a separate drawable from the background's constant state so the
            // gray tint lands on the copy; any exception, for instance a background with no
            // constant state, leaves the original background in place.
            Drawable spinnerBackgroundDrawable = languageSpinner.getBackground().getConstantState().newDrawable();
            spinnerBackgroundDrawable.setColorFilter(ContextCompat.getColor(this, R.color.gray_dark), PorterDuff.Mode.SRC_ATOP);
            // setBackground exists from API 16; older versions use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16) {
                languageSpinner.setBackground(spinnerBackgroundDrawable);
            } else {
                //noinspection deprecation
                languageSpinner.setBackgroundDrawable(spinnerBackgroundDrawable);
            }
        } catch (Exception exception) {

        }

        languageSpinner.setAdapter(spinnerArrayAdapter);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int selectedItemPosition, long id) {
                Locale myLocale = null;
                // Positions must match the order of R.array.languages and the indices used in
                // invalidateCurrentLanguage: 0 is Lithuanian, 1 English, 2 Russian. Any other
                // position falls back to English.
                switch (selectedItemPosition) {
                    case 0:
                        myLocale = new Locale("LT");
                        break;
                    case 1:
                    default:
                        myLocale = Locale.ENGLISH;
                        break;
                    case 2:
                        myLocale = new Locale("RU");
                        break;
                }

                // The chosen locale is set on a freshly built Configuration and, when needUpdate
                // holds, pushed to the default locale, the resources and ApiWrapper.language, so
                // later getString calls return text in that language.
                boolean needUpdate;
                Configuration config = new Configuration();
                // From Android N the locale lives in a LocaleList, so its first entry is compared;
                // earlier versions compare the single locale field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    needUpdate = config.getLocales().size() == 0 || config.getLocales().get(0) != myLocale;
                    if (needUpdate) {
                        config.setLocale(myLocale);
                    }
                } else {
                    //noinspection deprecation
                    needUpdate = config.locale == null || config.locale != myLocale;
                    if (needUpdate) {
                        //noinspection deprecation
                        config.locale = myLocale;
                    }
                }
                if (needUpdate) {
                    Locale.setDefault(myLocale);
                    getResources().updateConfiguration(config, getResources().getDisplayMetrics());
                    ApiWrapper.language = myLocale.getLanguage();

                    // Stored under "USER_LANG", the key invalidateCurrentLanguage reads back on
                    // the next resume.
                    getSharedPreferences("eTaxi", Context.MODE_PRIVATE).edit().putString("USER_LANG", myLocale.getLanguage()).apply();

                    // Button texts are reset by hand because updateConfiguration does not recreate
                    // the activity, so views already showing text keep the old language until set
                    // again.
                    facebookLoginText.setText(getString(R.string.activity_loginregister_button_login_facebook));
                    googlePlusLoginText.setText(getString(R.string.activity_loginregister_button_login_google_plus));

                    loginText.setText(getString(R.string.activity_loginregister_button_login));
                    registerText.setText(getString(R.string.activity_loginregister_button_register));

                    // Invalidating the menu makes onCreateOptionsMenu run again and reload its
                    // titles in the new language.
                    ActivityLoginRegister.this.supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Sets the spinner to the stored language once the adapter and listener are in place.
        invalidateCurrentLanguage();
        languageSpinner.setVisibility(View.VISIBLE);
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    private void applyTypefaces() {
        facebookLoginText.setTypeface(FontsUtils.getInstance(this).getMediumTypeface());
        googlePlusLoginText.setTypeface(FontsUtils.getInstance(this).getMediumTypeface());

        loginText.setTypeface(FontsUtils.getInstance(this).getMediumTypeface());
        registerText.setTypeface(FontsUtils.getInstance(this).getMediumTypeface());
    }

    private void invalidateCurrentLanguage() {
        logDebug("invalidateCurrentLanguage()");
        // When no language code is stored, the device's default language code is used instead.
        String currentLanguageString = getVelsaNix().getPrefs().getString("USER_LANG", Locale.getDefault().getLanguage());
        // Matching is by substring on the lowercased code: for example "lt" selects position 0,
        // "ru" position 2, and "en" or any other code position 1, the English entry.
        if (currentLanguageString != null && currentLanguageString.toLowerCase(Locale.ENGLISH).contains("lt")) {
            languageSpinner.setSelection(0);
        } else if (currentLanguageString != null && currentLanguageString.toLowerCase(Locale.ENGLISH).contains("ru")) {
            languageSpinner.setSelection(2);
        } else {
            languageSpinner.setSelection(1);
        }
    }

    private void initializeFacebook() {
        // The callback manager must exist before registerCallback and before onActivityResult
        // forwards results to it.
        callbackManager = CallbackManager.Factory.create();
        logoutFromFacebook();
        LoginManager.getInstance().registerCallback(callbackManager, this);
    }

    private void logoutFromFacebook() {
        logDebug("logoutFromFacebook()");
        // Clearing the held token means onPhoneNumberConfirmed no longer treats the session as a
        // Facebook login.
        facebookAccessToken = null;
        LoginManager.getInstance().logOut();
    }

    private void getUserInfoFromFacebook() {
        logDebug("getUserInfoFromFacebook()");

        // The wait dialog is dismissed either in onLoginFacebookError or in
        // CheckUserData.onPostExecute.
        try {
            showPleaseWait();
        } catch (Exception exception) {

        }

        // The token is set in onSuccess; without it no Graph request is made and the error path
        // resets everything and dismisses the dialog.
        if (facebookAccessToken != null) {
            logDebug("getUserInfoFromFacebook() mFacebookAccessToken!=null");

            // newMeRequest asks the Graph API for the logged-in user; the request runs
            // asynchronously and its result reaches onGetUserInfoFromFacebookCompleted.
            GraphRequest graphRequest = GraphRequest.newMeRequest(facebookAccessToken, new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    onGetUserInfoFromFacebookCompleted(object);
                }
            });

            Bundle graphParameters = new Bundle();
            // Only the listed fields are returned; gender is requested but
            // onGetUserInfoFromFacebookCompleted does not read it.
            graphParameters.putString("fields", "id,first_name,last_name,email,gender");

            graphRequest.setParameters(graphParameters);
            graphRequest.executeAsync();
        } else {
            logDebug("getUserInfo() mFacebookAccessToken==null");
            onLoginFacebookError(null);
        }
    }

    /**
     * Checks the Facebook id and token with the server using login type 1, which makes
     * CheckUserData send them as facebookToken and facebookId.
     */
    private void onLoginFacebookSuccess() {
        logDebug("onLoginFacebookSuccess()");
        new CheckUserData(accessToken, userId, 1).execute();
    }

    /**
     * Copies id, first_name, last_name and email from the Graph response into the fields, setting
     * a field to null when its key is absent. Only the token and id are required to continue;
     * missing names or email still lead to the server check. A null response object changes no
     * field, so the final check runs on the values already held.
     */
    private void onGetUserInfoFromFacebookCompleted(JSONObject object) {
        logDebug("onGetUserInfoFromFacebookCompleted()");
        if (object != null) {
            logDebug("onGetUserInfoFromFacebookCompleted() object=" + object.toString());
            if (object.has("id")) {
                try {
                    userId = object.getString("id");
                } catch (JSONException jsonException) {

                }
                logDebug((userId != null) ? "onGetUserInfoFromFacebookCompleted() id=" + userId : "onGetUserInfoFromFacebookCompleted() id==null");
            } else {
                userId = null;
                logDebug("onGetUserInfoFromFacebookCompleted() object does not have id");
            }

            if (object.has("first_name")) {
                try {
                    firstName = object.getString("first_name");
                } catch (JSONException jsonException) {

                }
                logDebug((firstName != null) ? "onGetUserInfoFromFacebookCompleted() firstName=" + firstName : "onGetUserInfoFromFacebookCompleted() firstName==null");
            } else {
                firstName = null;
                logDebug("onGetUserInfoFromFacebookCompleted() object does not have firstName");
            }

            if (object.has("last_name")) {
                try {
                    lastName = object.getString("last_name");
                } catch (JSONException jsonException) {

                }
                logDebug((lastName != null) ? "onGetUserInfoFromFacebookCompleted() lastName=" + lastName : "onGetUserInfoFromFacebookCompleted() lastName==null");
            } else {
                lastName = null;
                logDebug("onGetUserInfoFromFacebookCompleted() object does not have lastName");
            }

            if (object.has("email")) {
                try {
                    email = object.getString("email");
                } catch (JSONException jsonException) {

                }
                logDebug((email != null) ? "onGetUserInfoFromFacebookCompleted() email=" + email : "onGetUserInfoFromFacebookCompleted() email==null");
            } else {
                email = null;
                logDebug("onGetUserInfoFromFacebookCompleted() object does not have email");
            }
        } else {
            logDebug("onGetUserInfoFromFacebookCompleted() object==null");
        }

        // accessToken comes from onSuccess and userId from this response; with either one missing
        // the flow fails with the default Facebook message.
        if (accessToken != null && userId != null) {
            onLoginFacebookSuccess();
        } else {
            onLoginFacebookError(null);
        }
    }

    /**
     * Clears all user state, then shows errorMessage, or the default Facebook failure text when it
     * is null or empty; a server message from CheckUserData arrives here through its message
     * field.
     */
    private void onLoginFacebookError(String errorMessage) {
        logDebug("onLoginFacebookError()");

        resetUserValues();

        Toast.makeText(this, ((errorMessage != null) && (errorMessage.length() > 0)) ? errorMessage : getString(R.string.login_register_activity_facebook_login_failed), Toast.LENGTH_LONG).show();

        // This path can run without a wait dialog having been shown, as when onError fires before
        // getUserInfoFromFacebook, so any dismissal error is ignored.
        try {
            dismissPleaseWait();
        } catch (Exception exception) {

        }
    }

    /**
     * Returns the screen to a signed-out state: clears the profile fields, ends both provider
     * sessions and removes the profile keys that onPhoneNumberConfirmed stores.
     */
    private void resetUserValues() {
        logDebug("resetUserValues()");

        firstName = null;
        lastName = null;
        email = null;

        accessToken = null;
        userId = null;

        logoutFromFacebook();
        signOutFromGoogle();

        // apply writes the removals to disk in the background while the in-memory preferences
        // reflect them at once.
        SharedPreferences.Editor editor = getVelsaNix().getPrefs().edit();
        editor.remove("PREFS_FIRST_NAME");
        editor.remove("PREFS_LAST_NAME");
        editor.remove("PREFS_EMAIL");
        editor.remove("PREFS_FACEBOOK_ID");
        editor.remove("PREFS_FACEBOOK_TOKEN");
        editor.remove("PREFS_GOOGLE_ID");
        editor.remove("PREFS_GOOGLE_TOKEN");
        editor.apply();
    }

    private void initializeGoogleClient() {
        // Without Play Services the Google button is hidden and googleApiClient stays null.
        // onClick and signOutFromGoogle both check for that.
        boolean googlePlayServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
        if (!googlePlayServices) {
            googlePlusLoginLayout.setVisibility(View.GONE);
        } else {
            // The options ask for email, id and an ID token; the Google sign-in API is added with
            // them so getSignInIntent can build the sign-in screen.
            GoogleSignInOptions googleOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestId()
                    .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                    .build();

            // This activity receives connection outcomes through onConnected,
            // onConnectionSuspended and onConnectionFailed.
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            builder.addApi(Auth.GOOGLE_SIGN_IN_API, googleOptions);
            googleApiClient = builder.build();
        }
    }

    private void signInWithGoogle() {
        logDebug("signInWithGoogle()");
        // Requires a non-null client, which onClick checks; request code 20001 is matched in
        // onActivityResult to read the result.
        Intent googleSignInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(googleSignInIntent, 20001);
    }

    private void signOutFromGoogle() {
        logDebug("signOutFromGoogle()");

        // Nothing happens here while Play Services are missing, since no client was built.
        if ((googleApiClient != null)) {
            logDebug("signOutFromGoogle() sign out");

            // Clearing the default account, signing out and revoking access are only tried on a
            // connected client; each step has its own try so a failure in one still lets the next
            // run.
            if (googleApiClient.isConnected()) {
                try {
                    googleApiClient.clearDefaultAccountAndReconnect();
                } catch (Exception e) {
                    if (BuildConfig.debug) {
                        e.printStackTrace();
                    }
                }

                try {
                    Auth.GoogleSignInApi.signOut(googleApiClient);
                } catch (Exception e) {
                    if (BuildConfig.debug) {
                        e.printStackTrace();
                    }
                }

                try {
                    Auth.GoogleSignInApi.revokeAccess(googleApiClient);
                } catch (Exception e) {
                    if (BuildConfig.debug) {
                        e.printStackTrace();
                    }
                }
            }

            // The client is then torn down and replaced by a fresh one from
            // initializeGoogleClient, and connect starts it; its outcome arrives in onConnected or
            // onConnectionFailed.
            try {
                googleApiClient.disconnect();
                initializeGoogleClient();
                googleApiClient.connect();
            } catch (Exception e) {
                if (BuildConfig.debug) {
                    e.printStackTrace();
                }
            }
        } else {
            logDebug("signOutFromGoogle() mGoogleClient==null or not connected");
        }
    }

    /**
     * toast is false when sign-in simply did not succeed, such as the user backing out of the
     * Google screen, so that case stays silent; the dialog is dismissed and state reset either
     * way.
     */
    private void onLoginGoogleError(String message, boolean toast) {
        logDebug("onLoginGoogleError()");

        if (toast) {
            Toast.makeText(this, ((message != null) && (message.length() > 0)) ? message : getString(R.string.login_register_activity_google_login_failed), Toast.LENGTH_LONG).show();
        }

        try {
            dismissPleaseWait();
        } catch (Exception exception) {

        }

        resetUserValues();
    }

    /**
     * A successful result with an account starts GetGoogleTokenTask with the account email; a
     * successful result without an account shows the default Google error.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        logDebug("handleSignInResult() isSuccess=" + result.isSuccess());
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                logDebug("handleSignInResult() displayName=" + acct.getDisplayName());
                logDebug("handleSignInResult() email=" + acct.getEmail());
                logDebug("handleSignInResult() id=" + acct.getId());
                logDebug("handleSignInResult() idToken=" + acct.getIdToken());

                new GetGoogleTokenTask(acct.getEmail()).execute();
            } else {
                onLoginGoogleError(null, true);
            }
        } else {
            onLoginGoogleError(null, false);
        }
    }

    /**
     * Completes a login once the current user has a confirmed phone: saves phone and PIN, copies
     * the collected profile and provider data into the user and preferences, then opens History.
     * It runs after EnterPin returns OK and directly from CheckUserData when the server already
     * has the phone and PIN.
     */
    private void onPhoneNumberConfirmed() {
        logDebug("onPhoneNumberConfirmed()");

        EUser currentUser = getVelsaNix().getCurrentUser();
        if (currentUser != null) {
            SharedPreferences.Editor editor = getVelsaNix().getPrefs().edit();
            // Each apply writes the edits made so far on this shared editor, so every put below is
            // stored.
            editor.putString("USER_MAIN_PHONE", currentUser.getPhone()).apply();
            logDebug("currentUser phone=" + currentUser.getPhone());

            editor.putString("USER_MAIN_PIN", currentUser.getPin()).apply();
            logDebug("currentUser pin=" + currentUser.getPin());

            // Only non-null values overwrite the user's own data, so a field missing from Facebook
            // leaves what the server sent.
            if (firstName != null) {
                currentUser.setFirstName(firstName);
                editor.putString("PREFS_FIRST_NAME", firstName).apply();
                logDebug("currentUser firstName=" + currentUser.getFirstName());
            }
            if (lastName != null) {
                currentUser.setLastName(lastName);
                editor.putString("PREFS_LAST_NAME", lastName).apply();
                logDebug("currentUser lastName=" + currentUser.getLastName());
            }
            if (email != null) {
                currentUser.setEmail(email);
                editor.putString("PREFS_EMAIL", email).apply();
                logDebug("currentUser email=" + currentUser.getEmail());
            }
            // Facebook data is saved when a Facebook token is held, Google data when googleToken
            // is set; both branches store the shared userId and accessToken fields.
            if (facebookAccessToken != null) {
                currentUser.setFacebookId(userId);
                editor.putString("PREFS_FACEBOOK_ID", userId).apply();

                currentUser.setFacebookToken(accessToken);
                editor.putString("PREFS_FACEBOOK_TOKEN", accessToken).apply();
            }
            if (googleToken != null) {
                currentUser.setGoogleId(userId);
                editor.putString("PREFS_GOOGLE_ID", userId).apply();

                currentUser.setGoogleToken(accessToken);
                editor.putString("PREFS_GOOGLE_TOKEN", accessToken).apply();
            }

            getVelsaNix().setUser(currentUser);

            Intent historyActivity = new Intent(this, History.class);
            startActivity(historyActivity);
            // finish removes this screen so going back from History does not return to the login
            // screen.
            finish();
        } else {
            // Without a current user nothing can be saved, so the session is cleared and an error
            // shown.
            resetUserValues();
            Toast.makeText(this, getString(R.string.login_register_activity_user_data_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("onActivityResult() requestCode=" + requestCode + "; resultCode=" + resultCode);

        // Request 1001 is the AcquirePin screen: on OK the EnterPin screen follows under 1002 and
        // the method returns early; any other result clears the user state and falls through.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                Intent confirmPhoneIntent = new Intent(this, EnterPin.class);
                confirmPhoneIntent.putExtra("EXTRA_CAME_FROM_LOGINREGISTER", true);
                startActivityForResult(confirmPhoneIntent, 1002);
                return;
            } else {
                resetUserValues();
            }
        } else if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                onPhoneNumberConfirmed();
            } else if (resultCode == RESULT_CANCELED) {
                resetUserValues();
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
        // Results not returned early above go to the Facebook callback manager, which is how a
        // Facebook login reaches onSuccess, onCancel or onError.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // 20001 covers both the sign-in intent from signInWithGoogle and the resolution started in
        // onConnectionFailed; both are read as a sign-in result.
        if (requestCode == 20001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    // Logging is stripped from this build; only the debug flag is still read.
    private void logDebug(String message) {
        if (BuildConfig.debug) {

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_a_lr_login_facebook:
                // Facebook login needs a network; its wait dialog is shown only later, once a
                // token arrives in onSuccess.
                if (Utils.isNetworkAvailable(this)) {
                    LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
                } else {
                    Toast.makeText(this, getString(R.string.login_register_activity_connection_error), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.rl_a_lr_login_google_plus:
                // Google login needs a network and a built client; the dialog shown here is
                // dismissed by onLoginGoogleError or by CheckUserData.
                if (Utils.isNetworkAvailable(this)) {
                    if (googleApiClient != null) {
                        try {
                            showPleaseWait();
                        } catch (Exception exception) {

                        }
                        signInWithGoogle();
                    } else {
                        Toast.makeText(this, getString(R.string.login_register_activity_google_login_failed), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.login_register_activity_connection_error), Toast.LENGTH_LONG).show();
                }
                break;
            // Login and register both open AcquirePin under 1001; register differs only by the
            // EXTRA_REGISTER extra, and both continue to EnterPin in onActivityResult.
            case R.id.tv_a_lr_login:
                Intent acquirePinLoginIntent = new Intent(this, AcquirePin.class);
                acquirePinLoginIntent.putExtra("EXTRA_CAME_FROM_LOGINREGISTER", true);
                startActivityForResult(acquirePinLoginIntent, 1001);
                break;
            case R.id.tv_a_lr_register:
                Intent acquirePinRegisterIntent = new Intent(this, AcquirePin.class);
                acquirePinRegisterIntent.putExtra("EXTRA_CAME_FROM_LOGINREGISTER", true);
                acquirePinRegisterIntent.putExtra("EXTRA_REGISTER", true);
                startActivityForResult(acquirePinRegisterIntent, 1001);
                break;
        }
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        logDebug("Facebook onSuccess()");

        // The token object is kept for the Graph request and its string form in accessToken for
        // the server check.
        if ((loginResult != null) && (loginResult.getAccessToken() != null)) {
            logDebug("Facebook onSuccess() ok");
            facebookAccessToken = loginResult.getAccessToken();
            accessToken = loginResult.getAccessToken().getToken();

            getUserInfoFromFacebook();
        } else {
            logDebug("Facebook onSuccess() failure");
            onLoginFacebookError(null);
        }
    }

    /**
     * Cancelling resets state without a toast; no Facebook wait dialog is showing yet, since
     * getUserInfoFromFacebook only shows it after onSuccess.
     */
    @Override
    public void onCancel() {
        logDebug("Facebook onCancel()");
        resetUserValues();
    }

    /**
     * The exception detail is dropped; the user sees the default Facebook failure text.
     */
    @Override
    public void onError(FacebookException e) {
        logDebug("Facebook onError()");
        onLoginFacebookError(null);
    }

    /**
     * Connection state is only logged; sign-in does not wait for onConnected.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        logDebug("onConnected() connectionHint=" + ((connectionHint != null) ? connectionHint.toString() : "null"));
    }

    @Override
    public void onConnectionSuspended(int i) {
        logDebug("onConnectionSuspended()");
    }

    /**
     * When the failure has a resolution it is started under request 20001, and its result goes
     * through the sign-in path in onActivityResult; if none can be started, the Google error is
     * shown and state reset.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        logDebug("onConnectionFailed()");
        if (connectionResult != null) {
            logDebug("result=" + connectionResult.toString());

            try {
                connectionResult.startResolutionForResult(this, 20001);
                return;
            } catch (Exception e) {

            }
        }

        onLoginGoogleError(null, true);
    }

    /**
     * Fetches an OAuth token for the signed-in account off the main thread, since
     * GoogleAuthUtil.getToken blocks, and then starts the server check.
     */
    private class GetGoogleTokenTask extends AsyncTask<Void, Void, String> {

        private final String accountEmail;

        public GetGoogleTokenTask(String accountEmail) {
            this.accountEmail = accountEmail;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Any failure, such as a missing account or an auth error, leaves the result null.
            String code = null;
            try {
                Account account = new Account(accountEmail, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
                code = GoogleAuthUtil.getToken(ActivityLoginRegister.this, account, "oauth2:https://www.googleapis.com/auth/plus.login profile https://www.googleapis.com/auth/userinfo.email");
            } catch (Exception e) {
                if (BuildConfig.debug) {
                    e.printStackTrace();
                }
            }
            return code;
        }

        @Override
        protected void onPostExecute(String token) {
            if (BuildConfig.debug) {
                new StringBuilder().append("Google token=").append(token);
            }

            // The token replaces accessToken; a null token is stored as well, and CheckUserData
            // then leaves googleToken out of its parameters.
            googleToken = token;
            accessToken = googleToken;

            // The server check starts only while the activity is not finishing; userId is passed
            // as it stands, and when it is null googleId is not sent.
            if (!ActivityLoginRegister.this.isFinishing()) {
                ActivityLoginRegister.this.new CheckUserData(accessToken, userId, 2).execute();
            }
        }
    }

    /**
     * Sends the provider credentials to the server with ApiWrapper.registerUser and routes the
     * reply: success with a phone and PIN logs straight in, success without them starts the PIN
     * screens, and failure goes to the provider's error handler.
     */
    private class CheckUserData extends AsyncTask<Void, Void, Void> {

        /**
         * Fields set in doInBackground are read in onPostExecute; success starts false so any
         * missing or unreadable reply counts as failure.
         */
        private EUser user;

        private String message;
        private boolean success = false;
        private final int loginType;
        private final FastList<Pair<String, Object>> params;

        // loginType: 1 = Facebook, 2 = Google
        public CheckUserData(String token, String id, int loginType) {
            this.loginType = loginType;

            this.params = new FastList<Pair<String, Object>>();

            // Only non-empty values are added: type 1 uses facebookToken and facebookId, type 2
            // googleToken and googleId, and any other type sends no parameters. For example a
            // Google token with a null id yields a single googleToken entry.
            switch (loginType) {
                case 1:
                    if ((token != null) && (token.length() > 0)) {
                        params.add(new Pair<String, Object>("facebookToken", token));
                    }
                    if ((id != null) && (id.length() > 0)) {
                        params.add(new Pair<String, Object>("facebookId", id));
                    }
                    break;
                case 2:
                    if ((token != null) && (token.length() > 0)) {
                        params.add(new Pair<String, Object>("googleToken", token));
                    }
                    if ((id != null) && (id.length() > 0)) {
                        params.add(new Pair<String, Object>("googleId", id));
                    }
                    break;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            ApiResponse response = null;

            // The request runs on the background thread; a null response leaves success false and
            // message null.
            response = ApiWrapper.registerUser(this.params);

            if (response != null) {
                JSONObject responseJson = null;
                try {
                    // A body that is not valid JSON leaves responseJson null and is treated like
                    // no reply.
                    responseJson = new JSONObject(response.getBody());
                } catch (JSONException e) {
                    if (BuildConfig.debug) {
                        e.printStackTrace();
                    }
                }
                if (responseJson != null) {
                    logDebug("response json=" + responseJson.toString());
                    if (responseJson.has("success")) {
                        try {
                            success = responseJson.getBoolean("success");
                        } catch (JSONException jsonException) {

                        }
                    }
                    if (responseJson.has("message")) {
                        try {
                            message = responseJson.getString("message");
                        } catch (JSONException jsonException) {

                        }
                    }

                    // The user object is built only when a user key is present; onPostExecute
                    // checks it for null.
                    if (responseJson.has("user")) {
                        try {
                            user = new EUser(responseJson.getJSONObject("user"));
                        } catch (JSONException jsonException) {

                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Nothing touches the UI once the activity is finishing.
            if (ActivityLoginRegister.this.isFinishing()) {
                return;
            }
            try {
                ActivityLoginRegister.this.dismissPleaseWait();
            } catch (Exception exception) {

            }

            if (success) {
                // The user counts as known only with a non-empty phone and a non-empty PIN; then
                // the PIN screens are skipped.
                if ((user != null) && (user.getPhone() != null) && (user.getPhone().length() > 0) && (user.getPin() != null) && (user.getPin().length() > 0)) {
                    user.setHasPin(true);

                    ActivityLoginRegister.this.getVelsaNix().setUser(user);
                    ActivityLoginRegister.this.onPhoneNumberConfirmed();
                } else {
                    // Otherwise the user obtains a PIN through AcquirePin and EnterPin, which also
                    // end in onPhoneNumberConfirmed.
                    Intent acquirePinLoginIntent = new Intent(ActivityLoginRegister.this, AcquirePin.class);
                    acquirePinLoginIntent.putExtra("EXTRA_CAME_FROM_LOGINREGISTER", true);
                    ActivityLoginRegister.this.startActivityForResult(acquirePinLoginIntent, 1001);
                }
            } else {
                // A null or empty server message makes the error handler show its default text; an
                // unknown loginType shows nothing.
                switch (this.loginType) {
                    case 1:
                        ActivityLoginRegister.this.onLoginFacebookError(message);
                        break;
                    case 2:
                        ActivityLoginRegister.this.onLoginGoogleError(message, true);
                        break;
                }
            }
        }
    }
}
