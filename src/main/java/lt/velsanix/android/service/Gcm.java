/*
 * Keeps a Firebase messaging token in the "eTaxi" shared preferences and registers it with the
 * backend for the given user. initialize reads the stored id through getRegistrationId, which
 * returns an empty string when nothing is stored, the app version has changed or the one-week
 * expiry has passed, and only in that case asks Firebase for a token. The token callback starts a
 * background task that sends the id through ApiWrapper, tries once more after 30 seconds on a
 * non-200 reply, and stores the id, version and a new expiry only on a 200. The fields context,
 * user and registrationId are shared by the main-thread callback and that background task.
 */
package lt.velsanix.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.api.ApiResponse;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.model.EUser;

public class Gcm {

    /**
     * Set by initialize and overwritten by every getRegistrationId call; the background task later
     * uses it to write preferences.
     */
    private Context context;
    private EUser user;
    private String registrationId;
    /**
     * Only the latest registration task is kept: a newly received token cancels the running one
     * before replacing it.
     */
    private AsyncTask<Void, Void, String> registerTask = null;

    /**
     * The installed versionCode is stored next to the id, so a later mismatch discards the id
     * after an upgrade; failing to find the app's own package is rethrown unchecked.
     */
    private static int getAppVersion(Context ctx) {

        try {

            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {

            // Could not get package name.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private SharedPreferences getPreferences(Context ctx) {
        return ctx.getSharedPreferences("eTaxi", Context.MODE_PRIVATE);
    }

    /**
     * With no stored expiry the default of -1 is below any current time, so a missing entry counts
     * as expired.
     */
    private boolean isRegistrationExpired() {

        final long expirationTime = getPreferences(context).getLong("onServerExpirationTimeMs", -1);
        return System.currentTimeMillis() > expirationTime;
    }

    /**
     * A failed task or a null token leaves registrationId and the stored values unchanged.
     */
    private void onTokenComplete(Task<String> task) {
        if (!task.isSuccessful()) {
            task.getException();
            return;
        }
        if (task.getResult() != null) {
            registrationId = task.getResult();
            if (registerTask != null) {
                registerTask.cancel(true);
            }
            registerTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String msg;
                    try {
                        msg = "Device registered, registration id=" + registrationId;
                        ApiResponse resp = ApiWrapper.registerPushId(user, registrationId);
                        // The retry runs on the background thread; cancel(true) interrupts the
                        // sleep, and the resulting exception ends in the catch below with nothing
                        // stored.
                        if (resp.getStatusCode() != 200) {
                            Thread.sleep(30000L);
                            resp = ApiWrapper.registerPushId(user, registrationId);
                        }
                        // Storing only after a 200 keeps an id the server never accepted out of
                        // the preferences, so the next initialize still sees no valid id and
                        // fetches again.
                        if(resp.getStatusCode() == 200) {
                            storeRegistrationId(context, registrationId);
                        }
                    } catch (Exception ex) {
                        msg = "Error :" + ex.getMessage();
                    }
                    return msg;
                }

                @Override
                protected void onPostExecute(String msg) {
                    if(BuildConfig.debug) {
                    }
                }

            };
            registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void fetchToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> onTokenComplete(task));
    }

    private void storeRegistrationId(Context context, String regId) {

        final SharedPreferences prefs = getPreferences(context);
        int appVersion = getAppVersion(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);

        // Set expiration time to one week from now.
        long timeMs = System.currentTimeMillis() + 604800000L;
        // 604800000 ms is 7 × 24 × 60 × 60 × 1000; isRegistrationExpired compares against this
        // value.
        editor.putLong("onServerExpirationTimeMs", timeMs);

        // apply writes to disk asynchronously and does not report failures.
        editor.apply();
    }


    public void initialize(Context context, EUser user) {
        this.context = context;
        this.user = user;
        registrationId = getRegistrationId(context);
        // getRegistrationId returns "" rather than null, so this length check also covers stored
        // ids that are stale or expired.
        if(registrationId.length() == 0) {
            fetchToken();
        }
    }


    public String getRegistrationId(Context context) {
        this.context = context;
        final SharedPreferences prefs = getPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.length() == 0) {
            return "";
        }

        // A stored registration id is invalid after an app update or once it has expired
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion || isRegistrationExpired()) {
            return "";
        }
        return registrationId;
    }
}
