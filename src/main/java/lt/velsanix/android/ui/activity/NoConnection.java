/*
 * Shown while the device has no network connection, and closes itself once a connection exists.
 * Connectivity is checked in three places: a CONNECTIVITY_ACTION receiver registered for the
 * activity's lifetime, onResume, and the overridden finish. finish sets RESULT_OK whenever a
 * network is connected or connecting, so every exit path while online reports success. While
 * offline, the user can pick a district from the loaded country data, type an address and
 * destination, and open an SMS app with the message prefilled, or open the device's network
 * settings.
 */
package lt.velsanix.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import lt.velsanix.android.R;
import lt.velsanix.android.custom.TypefaceSpan;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.ECountry;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.ui.adapter.DistrictsListAdapter;
import lt.velsanix.android.util.FontsUtils;

public class NoConnection extends EActivity implements View.OnClickListener {

    /**
     * Set by the first Back press while offline and reset in onResume; the second press then sends
     * the task to the background.
     */
    private boolean backPressedOnce = false;
    private EditText addressInput;
    private EditText destinationInput;
    private Spinner districtSpinner;
    private Button sendSmsButton;
    private Button settingsButton;

    /**
     * Finishes as soon as a broadcast reports a CONNECTED network; broadcasts without extras or
     * with other states are ignored.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                NetworkInfo netInfo = intent.getExtras().getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noconnection);
        initializeViews();
        setupToolbar();
        setFonts();
        loadDistrictsSpinner();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered in onCreate and unregistered in onDestroy, so the receiver stays active while
        // the activity is paused or stopped.
        registerReceiver(networkReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the activity restarts the double-press sequence for Back.
        backPressedOnce = false;
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connManager != null) {
            final android.net.NetworkInfo net = connManager.getActiveNetworkInfo();
            // Being connected or even still connecting is enough to close the screen with
            // RESULT_OK.
            if (net != null && net.isConnectedOrConnecting()) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar_top);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            SpannableString s = new SpannableString(getString(R.string.app_name));
            s.setSpan(new TypefaceSpan(this, FontsUtils.getInstance(this).getRegularTypeface()), 0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ab.setTitle(s);
        }
    }

    private void loadDistrictsSpinner() {
        List<String> list = new ArrayList<String>();

        // The country list is loaded only when it is empty, so repeated creation reuses the data
        // already loaded.
        if (EDatabase.getCountries().isEmpty()) {
            getVelsaNix().getDatabase().loadCountries();
        }

        for (ECountry country : EDatabase.getCountries()) {
            for (EDistrict district : country.getDistricts().values()) {
                // District names from all countries go into one flat list; String.valueOf turns a
                // null name into the text "null".
                list.add(String.valueOf(district.getName()));
            }
        }

        ArrayAdapter<String> dataAdapter = new DistrictsListAdapter(this, R.layout.default_spinner_item, list);
        dataAdapter.setDropDownViewResource(R.layout.default_spinner_dropdown_item);

        // attaching data adapter to spinner
        districtSpinner.setAdapter(dataAdapter);
    }

    @Override
    public void finish() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connManager != null) {
            final android.net.NetworkInfo net = connManager.getActiveNetworkInfo();
            if (net != null) {
                try {
                    if (net.isConnectedOrConnecting()) {
                        setResult(RESULT_OK);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no connection, Back is consumed: the first press shows a toast and the second moves
        // the task to the back. With a connection, registerLocationReceiver runs and false lets
        // default handling continue. If ConnectivityManager is null, the superclass handles the
        // key.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (connManager != null) {
                    final android.net.NetworkInfo net = connManager.getActiveNetworkInfo();
                    if (net == null || !net.isConnectedOrConnecting()) {
                        if (backPressedOnce) {
                            moveTaskToBack(true);
                        } else {
                            backPressedOnce = true;
                            Toast.makeText(this, R.string.press_back_again, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    } else {
                        registerLocationReceiver();
                        return false;
                    }
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    /* UI */
    private void initializeViews() {
        districtSpinner = (Spinner) findViewById(R.id.sp_a_nc);
        districtSpinner.setPromptId(R.string.choose_district);

        addressInput = (EditText) findViewById(R.id.et_a_nc_address);
        destinationInput = (EditText) findViewById(R.id.et_a_nc_destination);

        sendSmsButton = (Button) findViewById(R.id.b_a_nc_send_sms);
        sendSmsButton.setOnClickListener(this);

        settingsButton = (Button) findViewById(R.id.b_a_nc_settings);
        settingsButton.setOnClickListener(this);
    }

    private void setFonts() {
        ((TextView) findViewById(R.id.tv_a_nc)).setTypeface(FontsUtils.getInstance(this).getRegularTypeface());
        addressInput.setTypeface(FontsUtils.getInstance(this).getLightTypeface());
        destinationInput.setTypeface(FontsUtils.getInstance(this).getLightTypeface());
        sendSmsButton.setTypeface(FontsUtils.getInstance(this).getMediumTypeface());
        settingsButton.setTypeface(FontsUtils.getInstance(this).getMediumTypeface());
    }

    /* LISTENERS */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.b_a_nc_send_sms:
                String address = addressInput.getText().toString().trim();
                // Addresses shorter than three characters after trimming are cleared and the hint
                // turns red to flag the field.
                if (address.length() == 0 || address.length() < 3) {
                    addressInput.setText("");
                    addressInput.setHintTextColor(ContextCompat.getColor(this, R.color.red));
                    return;
                }
                // Addresses longer than 130 characters are rejected with a toast and left in place
                // for editing.
                if (address.length() > 130) {
                    addressInput.setHintTextColor(ContextCompat.getColor(this, R.color.gray_3));
                    Toast.makeText(this, getString(R.string.no_connection_address_limit), Toast.LENGTH_LONG).show();
                    addressInput.setHintTextColor(ContextCompat.getColor(this, R.color.gray_3));
                    return;
                }
                try {
                    // ACTION_VIEW with an sms: URI opens a messaging app addressed to that number;
                    // the body is added only when a district is selected.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "sms:+37060000002"));
                    if (districtSpinner.getSelectedItem() != null) {
                        String destination = destinationInput.getText().toString().trim();
                        // For district "North", address "Main 5" and destination "Park", the body
                        // is "North Main 5 to Park "; with no destination it is "North Main 5 ".
                        String message = districtSpinner.getSelectedItem().toString()
                                + " " + address + " ";
                        if (destination.length() > 0) {
                            message += "to " + destination + " ";
                        }
                        intent.putExtra("sms_body", message);
                    }
                    startActivity(intent);
                } catch (Exception e) {
                    // If no messaging app can be started, the toast shows the number and the
                    // selected district so the user can send the text by hand.
                    Toast.makeText(this, "+37060000002\n"
                                    + (districtSpinner.getSelectedItem() !=
                                    null ? districtSpinner.getSelectedItem().toString() : "")
                                    + " <...>",
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.b_a_nc_settings:
                try {
                    // Opens the wireless settings first, falls back to the Wi-Fi settings, and
                    // shows a toast if neither can be opened.
                    startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                } catch (Exception e) {
                    try {
                        startActivity(new Intent(
                                android.provider.Settings.ACTION_WIFI_SETTINGS));
                    } catch (Exception e1) {
                        Toast.makeText(this, R.string.a_r_unable_to_open_settings,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
}
