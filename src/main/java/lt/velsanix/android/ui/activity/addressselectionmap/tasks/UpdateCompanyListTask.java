/*
 * Syncs the user's banned-company list with the server for one district, using the keys of the
 * selectedCompanies bundle as the banned company IDs. It fetches the current banned list and
 * removes this district's unselected companies from it. It then marks the district's companies as
 * banned or not, both in memory and in the app database, puts the remaining banned IDs into the
 * bundle and sends the bundle back. Nothing runs unless the district ID is at least 1, the bundle
 * and user are present, and the user has a non-empty phone and PIN.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lt.velsanix.android.VelsaNix;
import lt.velsanix.android.Strings;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.model.ECompany;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.model.EUser;

public class UpdateCompanyListTask extends AsyncTask<Void, Void, Void> {
    private final int districtId;
    private final Bundle selectedCompanies;
    private final EUser user;

    public UpdateCompanyListTask(Activity activity,
                                 int districtId,
                                 Bundle selectedCompanies,
                                 EUser user) {
        this.districtId = districtId;
        this.selectedCompanies = selectedCompanies;
        this.user = user;
        this.activityRef = new WeakReference<>(activity);
}

    private WeakReference<Activity> activityRef;

    @Override
    protected Void doInBackground(Void... voids) {
        if ((districtId >= 1) && (null != selectedCompanies) && (null != user) && (user.getPhone() != null) && (user.getPhone().length() != 0) && (user.getPin() != null) && (user.getPin().length() != 0)) {
            // Form list of banned company IDs for API
            String bannedCompaniesStr = ApiWrapper.getBannedCompanies(user);
            // The API string is stripped of quotes and split on ";", e.g. "\"a\";\"b\"" gives [a,
            // b]. An empty string gives null, so nothing is removed from it or re-added.
            List<String> bannedCompanies = (Strings.isNotEmpty(bannedCompaniesStr))
                    ? new ArrayList<>(Arrays.asList(bannedCompaniesStr.replaceAll("\"", "").split(";")))
                    : null;
            EDistrict district = EDatabase.getDistrict(districtId);
            if (district != null) {
                // For example, if the district has company a unselected and c selected, a leaves
                // the banned list while c is marked banned. An ID b outside this district stays in
                // the list and is re-added below.
                for (ECompany c : district.getCompanies().values()) {
                    // Check if company is selected
                    boolean isSelected = selectedCompanies.containsKey(c.getCompanyId());

                    // If company isn't selected, remove it from banned list
                    if ((bannedCompanies != null) && !isSelected)
                        bannedCompanies.remove(c.getCompanyId());

                    // Mark local instance as banned if selected
                    district.getCompany(c.getCompanyId()).setBanned(isSelected);
                }
            }
            final Activity activity = activityRef.get();
            // The database update is skipped when the activity is released, but the API update
            // still runs.
            if (null != activity)
                ((VelsaNix)activity.getApplication()).getDatabase().updateCompaniesBanned(districtId);

            // Re-add remaining banned companies to list if any found
            if (bannedCompanies != null)
                for (String companyHash : bannedCompanies)
                    selectedCompanies.putBoolean(companyHash, true);

            // Update ban list of all companies for this district
            ApiWrapper.updateBannedCompanies(user, selectedCompanies);
        }
        // Returns null in every case; the results live in the bundle, the database and the server.
        return null;
    }
}
