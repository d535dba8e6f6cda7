/*
 * Shows the settings screen and lets the user choose a location either from a list filtered by
 * district or as the location nearest the device. Location names, value codes, districts and
 * coordinates arrive as parallel array extras on the starting intent and are read each time they
 * are needed. Tapping the nearest-location preference checks location permission and requests it
 * if absent; when granted, handleLocationRequest picks the closest entry, stores it and recreates
 * the fragment so the list shows it.
 */
package cz.calvetia.weathergraph;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class PrefsActivity extends AppCompatActivity {
    /**
     * Passed by the fragment when asking for fine location and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    private FusedLocationProviderClient fusedLocationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);
        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new MyPreferenceFragment())
                    .commit();
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Obtain the FusedLocationProviderClient instance.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for any other request code are passed to super only.
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Access granted", Toast.LENGTH_LONG).show();
                // Goes straight on to the lookup, so the user need not tap again after granting.
                handleLocationRequest();
            } else {
                Toast.makeText(this, "Access denied", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A new fragment reruns onCreatePreferences, which rereads the stored district and location
     * and rebuilds both lists; this is how a newly stored choice appears on screen.
     */
    public void refreshPrefsFragment() {
        MyPreferenceFragment fragment = new MyPreferenceFragment();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, fragment) // Replace the existing fragment.
                .commit();
    }

    /**
     * Either fine or coarse permission is enough; with neither, it returns silently, so callers
     * must ask for permission first. The last known location is read asynchronously, and the
     * listener is bound to this activity, so it is dropped when the activity stops.
     */
    public void handleLocationRequest() {
        // Find nearest location if permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        fusedLocationClient.getLastLocation()
                .addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        // getLastLocation can succeed with a null result when no fix is cached,
                        // and that case also shows the "No location detected" toast.
                        if (task.isSuccessful() && task.getResult() != null) {
                            Location location = task.getResult();
                            double currentLat = location.getLatitude();
                            double currentLon = location.getLongitude();

                            // Display the location.
                            String locationText = "Latitude: " + location.getLatitude() + ", Longitude: " + location.getLongitude();
                            Toast.makeText(PrefsActivity.this, locationText, Toast.LENGTH_LONG).show();

                            // The four arrays are parallel: index i in each describes the same
                            // location.
                            String[] locations = getIntent().getStringArrayExtra("entries");
                            String[] locationValues = getIntent().getStringArrayExtra("entryValues");

                            // Coordinates of the known locations.
                            double[] latitudes = getIntent().getDoubleArrayExtra("latitude");
                            double[] longitudes = getIntent().getDoubleArrayExtra("longitude");

                            double minDistance = Double.MAX_VALUE;
                            int nearestIdx = 0;

                            for (int i = 0; i < locations.length; i++) {
                                // Squared difference in plain degrees, with no square root because
                                // only the order matters. For example, a point 0.1° north and a
                                // point 0.1° east both score 0.01.
                                double sqDist = Math.pow(latitudes[i] - currentLat, 2) + Math.pow(longitudes[i] - currentLon, 2);
                                if (sqDist < minDistance) {
                                    nearestIdx = i;
                                    minDistance = sqDist;
                                }
                            }

                            // Store the nearest location as the selected one.
                            String pkg = getApplicationContext().getPackageName();
                            // Opens the default preferences file by its standard name, the same
                            // file the fragment's preference manager reads.
                            SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(pkg + "_preferences", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            String nearestLocationValue = locationValues[nearestIdx];
                            // Stores the value code from "entryValues", not the display name.
                            editor.putString("location", nearestLocationValue);

                            // apply writes to disk later but updates the in-memory preferences at
                            // once, so the fragment rebuilt next reads the new value.
                            editor.apply();

                            // Re-run preferences.
                            refreshPrefsFragment();
                        } else {
                            Toast.makeText(PrefsActivity.this, "No location detected", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }


    /**
     * Builds the screen from XML and wires its dynamic parts: district choices from the
     * "districts" extra, location choices filtered by district, a numeric threshold field and the
     * nearest-location action.
     */
    public static class MyPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);

            EditTextPreference editTextPreference = findPreference("temperature_threshold");
            // Uses a signed whole-number keyboard, so negative thresholds can be typed but
            // decimals cannot.
            editTextPreference.setOnBindEditTextListener(
                    editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED));

            // Populate the district preference.
            ListPreference districtListPref = findPreference("district");
            ListPreference locationListPref = findPreference("location");
            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();

            // Null when no district has been stored yet, which setLocationEntriesForDistrict
            // treats as showing every location.
            String chosenDistrict = sharedPreferences.getString("district", null);
            String[] districtArray = getActivity().getIntent().getStringArrayExtra("districts");

            if (districtListPref != null) {
                // The same array supplies both labels and values, so the stored "district" is the
                // district name itself.
                districtListPref.setEntries(districtArray);
                districtListPref.setEntryValues(districtArray);
            }

            // Changing the district narrows the location list and clears the current location,
            // which may not belong to the new district. Returning true lets the new district be
            // saved.
            districtListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Get the new selected district.
                    String selectedDistrict = (String) newValue;

                    // Update the location preference based on the selected district.
                    setLocationEntriesForDistrict(selectedDistrict);

                    // Reset the location preference.
                    locationListPref.setValue(null);

                    return true;
                }
            });

            // Applies the stored district each time the screen is built, including after
            // refreshPrefsFragment.
            setLocationEntriesForDistrict(chosenDistrict);

            Preference locationPref = findPreference("nearestLocation");
            // Clears the district filter first, so the full location list is shown, the same list
            // handleLocationRequest searches.
            locationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Reset the district filter.
                    districtListPref.setValue(null);
                    setLocationEntriesForDistrict(null);

                    // Check for location permission (Android 6.0+)
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        // Asks for fine location only; the activity's onRequestPermissionsResult
                        // continues to the lookup once it is granted.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                        return true;
                    }

                    // Handle the location request.
                    ((PrefsActivity) getActivity()).handleLocationRequest();

                    return true;
                }
            });
        }

        /**
         * Rebuilds the location list from the intent extras. A null or empty name, or the "all"
         * label with or without a leading space, shows every location; any other name keeps only
         * rows whose "entryDistrict" equals it exactly.
         */
        private void setLocationEntriesForDistrict(String districtName) {
            ListPreference locPref = findPreference("location");

            String[] locationArray = getActivity().getIntent().getStringArrayExtra("entries");
            String[] locationValueArray = getActivity().getIntent().getStringArrayExtra("entryValues");
            String[] districtArray = getActivity().getIntent().getStringArrayExtra("entryDistrict");

            if (locPref != null) {
                if (districtName == null || districtName.isEmpty() || (districtName.compareTo(getString(R.string.all)) == 0) || (districtName.compareTo(" " + getString(R.string.all)) == 0)) {
                    // Revert to full locations.
                    locPref.setEntries(locationArray);
                    locPref.setEntryValues(locationValueArray);
                    locPref.setDefaultValue("Březí u Mikulova");
                } else {
                    // Filter locations based on the selected district
                    List<String> filteredLocations = new ArrayList<>();
                    List<String> filteredValues = new ArrayList<>();

                    // Walks the parallel arrays together, so each kept label stays paired with its
                    // value; for example, districts [A, B, A] filtered by A keep rows 0 and 2.
                    for (int i = 0; i < districtArray.length; i++) {
                        String locDistrict = districtArray[i];
                        // Rows with a null district are skipped rather than compared.
                        if (locDistrict != null && locDistrict.equals(districtName)) {
                            filteredLocations.add(locationArray[i]);
                            filteredValues.add(locationValueArray[i]);
                        }
                    }

                    // Convert the lists to arrays
                    String[] filteredArray = filteredLocations.toArray(new String[0]);
                    String[] filteredValueArray = filteredValues.toArray(new String[0]);

                    // Update the location preference entries
                    locPref.setEntries(filteredArray);
                    // When no row matches, both arrays are empty and the list offers no choices.
                    locPref.setEntryValues(filteredValueArray);
                }
            }
        }
    }
}
