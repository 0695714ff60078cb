/*
 * Application subclass that serves as a process-wide holder: onCreate publishes the instance in a
 * static field, installs a crash hook, removes old map cache files, and sets up crash reporting, a
 * location locator, Play Services flags, the locale and the signed-in user restored from the
 * "eTaxi" shared preferences. That same preferences file also backs the cache flag, SIM serial
 * tracking, the connection pool size and the PT flag. The OkHttp client is built lazily on the
 * first getHttpClient call and wraps most requests in a retry interceptor. The getters return
 * state set during onCreate, so callers see null until it has run.
 */
package lt.velsanix.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.novoda.location.Locator;
import com.novoda.location.LocatorFactory;
import com.novoda.location.LocatorSettings;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EUser;
import lt.velsanix.android.util.debug.Log;

import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VelsaNix extends MultiDexApplication {

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static VelsaNix instance;

    /**
     * Static, so a single locator is shared at process level; it is assigned in onCreate.
     */
    private static Locator locator;

    static {
        // Runs once when the class loads, before any instance or activity exists, so the AppCompat
        // vector-resource flag is in place from the start.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Both flags are written in onCreate from one status check: available only on SUCCESS,
     * resolvable on SUCCESS or SERVICE_VERSION_UPDATE_REQUIRED; an exception leaves both false.
     */
    private static boolean playServicesAvailable = false;
    private static boolean playServicesResolvable = false;
    /**
     * Null unless a stored phone number and PIN both exist at startup, or setUser supplies one.
     */
    private EUser user;
    private EDatabase database;
    private FirebaseAnalytics analytics;
    /**
     * Starts true and changes only through setEnabled.
     */
    private boolean enabled = true;
    /**
     * The "eTaxi" preferences, assigned in clearLegacyCache and again in onCreate, and read by the
     * crash hook and checkSimChanged.
     */
    private SharedPreferences prefs;
    /**
     * Set only when checkSimChanged sees a serial different from the stored one; cleared only
     * through setSimChanged.
     */
    private boolean simChanged = false;
    /**
     * The default handler in place before installCrashHandler, to which the custom hook passes
     * every uncaught exception.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    /**
     * Null until the first getHttpClient call or an explicit createHttpClient.
     */
    private OkHttpClient httpClient = null;
    /**
     * Cached PREFS_PT value; null means not yet read, so the file is read once and later edits to
     * PREFS_PT are not picked up by isPtEnabled.
     */
    private Boolean ptPreference = null;

    /**
     * reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means ES 2.0 or
     * newer; a missing ActivityManager or configuration counts as unsupported.
     */
    public static boolean isOpenGlEs2Supported(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo =
                activityManager != null ? activityManager.getDeviceConfigurationInfo() : null;
        return (configurationInfo != null && configurationInfo.reqGlEsVersion >= 0x20000);
    }

    public static VelsaNix getInstance() {
        return instance;
    }

    private void clearLegacyCache() {
        // Deletes cached Google Maps data files once and remembers that in the preferences
        try {
            // Assigning prefs here also gives the crash hook, installed just before, a preferences
            // object to edit.
            prefs = getSharedPreferences("eTaxi", MODE_PRIVATE);
            if (!prefs.contains("PREFS_GOOGLE_MAPS_CRASH_FIXED")) {
                File f1 = new File(getFilesDir(), "ZoomTables.data");
                File f2 = new File(getFilesDir(), "SavedClientParameters.data.cs");
                File f3 = new File(getFilesDir(),
                        "DATA_ServerControlledParametersManager.data." + getBaseContext()
                                .getPackageName());
                File f4 = new File(getFilesDir(),
                        "DATA_ServerControlledParametersManager.data.v1." + getBaseContext()
                                .getPackageName());
                boolean del1 = f1.delete();
                boolean del2 = f2.delete();
                boolean del3 = f3.delete();
                boolean del4 = f4.delete();
                // The flag is written only when at least one of the four deletions succeeds, so if
                // none of the files exist the deletions are tried again on the next start; any
                // exception is swallowed and printed only in debug builds.
                if (del1 || del2 || del3 || del4) {
                    prefs.edit()
                            .putBoolean("PREFS_GOOGLE_MAPS_CRASH_FIXED", true)
                            .apply();
                }
            }
        } catch (Exception e) {
            if (BuildConfig.debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the process-wide default handler with a hook that removes the cache flag, so
     * clearLegacyCache deletes the map files again on the next launch, and then hands the
     * exception on.
     */
    private void installCrashHandler() {
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    // If prefs is still null, the resulting exception is caught below and the
                    // handler still chains.
                    prefs.edit().remove("PREFS_GOOGLE_MAPS_CRASH_FIXED").apply();
                } catch (Exception e) {
                    if (BuildConfig.debug) {
                        e.printStackTrace();
                    }
                } finally {
                    // Inside finally, so the previous handler runs, or the process exits with
                    // status 1 when there was none, even if the preference edit failed.
                    if (defaultExceptionHandler != null) {
                        defaultExceptionHandler.uncaughtException(thread, throwable);
                    } else {
                        System.exit(1);
                    }
                }
            }
        });
    }

    private void log(String s) {
        BuildConfig.debug.booleanValue();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @SuppressLint("HardwareIds")
    public void checkSimChanged(Context context) {
        if (context == null) {
            return;
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String sim = null;
                try {
                    // Any exception from the read leaves sim null, so the stored serial is left
                    // untouched.
                    sim = telephonyManager.getSimSerialNumber();
                } catch (Exception e) {
                }

                String prevSim = prefs.getString("PHONE_SIM_SERIAL", null);
                // E.g. stored "A" and current "B": the serial becomes "B" and simChanged turns
                // true; stored "A" and current "A": nothing changes.
                if (sim != null) {
                    if (prefs.getString("PHONE_SIM_SERIAL", null) == null) { // First time sim is retrieved
                        prefs.edit().putString("PHONE_SIM_SERIAL", sim).apply();
                    } else if (prevSim != null && !sim.equals(prevSim)) { // Sim changed
                        prefs.edit().putString("PHONE_SIM_SERIAL", sim).apply();
                        simChanged = true;
                    }
                }
            }
        }
    }

    /**
     * Same ES 2.0 test as isOpenGlEs2Supported, but against this application's own context.
     */
    public boolean isOpenGlSupported() {
        ActivityManager activityManager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo =
                activityManager != null ? activityManager.getDeviceConfigurationInfo() : null;
        return (configurationInfo != null && configurationInfo.reqGlEsVersion >= 0x20000);
    }

    public EUser getCurrentUser() {
        return user;
    }

    public EDatabase getDatabase() {
        return database;
    }

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public Locator getLocator() {
        return locator;
    }

    public OkHttpClient getHttpClient() {
        // Builds the client once and then reuses it; calling createHttpClient directly replaces
        // it, e.g. to pick up a new PREFS_MIC value.
        if (httpClient == null) {
            createHttpClient();
        }
        return httpClient;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Returns 0 when the package lookup fails; onCreate appends this value to
     * ApiWrapper.platformVersion.
     */
    public int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public void createHttpClient() {
        // The pool keeps up to PREFS_MIC idle connections (1 if unset) and evicts each after 60
        // seconds idle; connects time out after 15 seconds and reads after 20.
        SharedPreferences sharedPreferences = getSharedPreferences("eTaxi", MODE_PRIVATE);
        final ConnectionPool connectionPool = new ConnectionPool(
                sharedPreferences.getInt("PREFS_MIC", 1),
                60, TimeUnit.SECONDS);
        httpClient = new OkHttpClient().newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .connectionPool(connectionPool)
                .addInterceptor(new Interceptor() {
                    // Retries unsuccessful requests up to three times, except order creation and login checks
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        try {
                            // URLs containing CreateOrder or CheckLogin are sent exactly once, so
                            // this interceptor never repeats those calls.
                            if (request.url().toString().contains("CreateOrder")) {
                                return chain.proceed(request);
                            } else if (request.url().toString().contains("CheckLogin")) {
                                return chain.proceed(request);
                            }
                            Response response = null;
                            boolean responseOK = false;
                            int tryCount = 0;
                            // At most three attempts are made. If every attempt throws, the
                            // request falls back to one plain attempt below. Otherwise the last
                            // response is returned, successful or not.
                            while (!responseOK && tryCount < 3) {
                                if (BuildConfig.debug && tryCount > 0) {
                                    log("Request is not successful tryCount=" + tryCount);
                                }
                                try {
                                    Response next = chain.proceed(request);
                                    // The new response is obtained before the previous one is
                                    // closed, so only the latest stays open and earlier ones
                                    // release their connections.
                                    if (response != null) {
                                        response.close();
                                    }
                                    response = next;
                                    // The loop stops on the first successful status: 500, 500, 200
                                    // returns the 200 on the third attempt, while three 500s
                                    // return the third 500.
                                    responseOK = response.isSuccessful();
                                } catch (Exception e) {
                                    if (BuildConfig.debug) {
                                        e.printStackTrace();
                                    }
                                } finally {
                                    // Counted in finally, so an attempt that throws also uses up
                                    // one of the three tries.
                                    tryCount++;
                                }
                            }
                            if (response == null) {
                                // The outer catch swallows this exception, so its message never
                                // reaches the caller.
                                throw new IOException("Request failed after " + tryCount + " attempts");
                            }
                            return response;
                        } catch (Exception e) {
                            // Any exception from this last proceed propagates to the caller.
                            return chain.proceed(request);
                        }
                    }
                })
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        installCrashHandler();

        clearLegacyCache();

        Log.init(this);
        log("onCreate()");

        // crashlyticsEnabled is true in BuildConfig, so collection is switched on.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(BuildConfig.crashlyticsEnabled);

        // debug is false in BuildConfig, so this block does not run.
        if (BuildConfig.debug) {
            try {
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                log("versionName=" + versionName);
            } catch (Exception ignore) {
            }
        }

        // Initialize locator
        LocatorSettings locatorSettings = new LocatorSettings("lt.velsanix.android.action.ACTION_FRESH_LOCATION");
        locatorSettings.g(10L);
        locatorSettings.f(10.0F);
        VelsaNix.locator = LocatorFactory.a();
        // The locator is created and initialised with the application context and these settings
        // here, so getLocator returns null before onCreate.
        VelsaNix.locator.d(getApplicationContext(), locatorSettings);

        // Calculate availability and resolvability of Google Play Services
        try {
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            if (status == ConnectionResult.SUCCESS) {
                playServicesAvailable = true;
            }
            if (status == ConnectionResult.SUCCESS || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                playServicesResolvable = true;
            }
        } catch (Exception ignored) {
        }

        // Try to obtain stored values
        String phoneNumber = null;
        String pin = null;
        String firstName = null;
        String lastName = null;
        String email = null;
        String facebookId = null;
        String facebookToken = null;
        String googleId = null;
        String googleToken = null;
        String userLang = null;
        try {
            // Read again even though clearLegacyCache set it; prefs is null here only if both
            // reads failed.
            prefs = getSharedPreferences("eTaxi", MODE_PRIVATE);
        } catch (Exception ignored) {
        }
        if (prefs != null) {
            // These two flags are cleared on every launch, so neither survives a process restart.
            prefs.edit().remove("PREFS_VALIDATING_VIA_CALL").apply();
            prefs.edit().remove("PREFS_ORDER_CANCELED_BY_USER").apply();

            // Called only once prefs exists, which checkSimChanged requires.
            checkSimChanged(this);

            // Missing keys give null; the user is built below only when both the phone number and
            // the PIN are present.
            phoneNumber = prefs.getString("USER_MAIN_PHONE", null);
            log("phoneNumber=" + phoneNumber);
            pin = prefs.getString("USER_MAIN_PIN", null);
            log("pin=" + pin);
            firstName = prefs.getString("PREFS_FIRST_NAME", null);
            log("firstName=" + firstName);
            lastName = prefs.getString("PREFS_LAST_NAME", null);
            log("lastName=" + lastName);
            email = prefs.getString("PREFS_EMAIL", null);
            log("email=" + email);
            facebookId = prefs.getString("PREFS_FACEBOOK_ID", null);
            log("facebookId=" + facebookId);
            facebookToken = prefs.getString("PREFS_FACEBOOK_TOKEN", null);
            log("facebookToken=" + facebookToken);
            googleId = prefs.getString("PREFS_GOOGLE_ID", null);
            log("googleId=" + googleId);
            googleToken = prefs.getString("PREFS_GOOGLE_TOKEN", null);
            log("googleToken=" + googleToken);
            userLang = prefs.getString("USER_LANG", null);
        }

        // Set application locale from the stored user language
        if (userLang != null) {
            try {
                // userLang is used as a bare language code, e.g. "lt" gives a Locale with no
                // country.
                Locale locale = new Locale(userLang);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                // On API 24 and above the setter is used, otherwise the locale field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    config.setLocale(locale);
                } else {
                    config.locale = locale;
                }
                // Updates the application's resources, so strings resolved afterwards follow the
                // stored language.
                getResources().updateConfiguration(config, getResources().getDisplayMetrics());
            } catch (Exception ex) {
                if (BuildConfig.debug) {
                    Log.e("onCreate() in VelsaNix. Error updating app configuration.");
                }
                if (BuildConfig.crashlyticsEnabled) {
                    FirebaseCrashlytics.getInstance().log("onCreate() in VelsaNix. Error updating app configuration.");
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
            // Set even when the configuration update failed, so ApiWrapper still receives the
            // stored language.
            ApiWrapper.language = userLang;
        }

        // Appends a backslash and the version code: a code of 42 adds "\42", and a failed lookup
        // adds "\0".
        ApiWrapper.platformVersion += "\\" + getVersionCode(getApplicationContext());

        // Initialize database
        database = new EDatabase(this);

        // Initialize user with stored values if login data exists
        if (phoneNumber != null && pin != null)
            user = new EUser(phoneNumber, pin, firstName, lastName, email, facebookId, facebookToken, googleId, googleToken);

        // Initialize analytics
        analytics = FirebaseAnalytics.getInstance(this);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The underlying field is static and written in onCreate, so it holds the result of the latest
     * check.
     */
    public boolean isPlayServicesResolvable() {
        return playServicesResolvable;
    }

    public boolean isPtEnabled() {
        // PREFS_PT defaults to true when it has never been stored.
        if (ptPreference == null) {
            ptPreference = getSharedPreferences("eTaxi", MODE_PRIVATE)
                    .getBoolean("PREFS_PT", true);
        }
        return ptPreference;
    }

    /**
     * True once checkSimChanged has seen a different serial, until setSimChanged(false) clears it.
     */
    public boolean isSimChanged() {
        return simChanged;
    }

    /**
     * Replaces only the in-memory user; nothing is written to preferences.
     */
    public void setUser(EUser user) {
        this.user = user;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSimChanged(boolean simChanged) {
        this.simChanged = simChanged;
    }
}
