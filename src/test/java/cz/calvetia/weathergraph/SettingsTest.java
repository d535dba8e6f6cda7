/*
 * Exercises PrefsActivity opened from MainActivity's menu. The intent carries the sorted location
 * names, and the district list filters the location list. A chosen location is stored as
 * "location" in the default preferences, and MainActivity loads it on its next resume.
 * "nearestLocation" requests fine location and picks the station nearest the fused provider's last
 * fix, which ShadowLocationServices supplies from its static fix.
 */
package cz.calvetia.weathergraph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.ShadowLocationServices.class, instrumentedPackages = "com.google.android.gms.location")
public class SettingsTest {
    /**
     * Stands in for the device's location host, which Robolectric lacks: the last known fix is the
     * one a test gives.
     */
    @Implements(LocationServices.class)
    public static class ShadowLocationServices {
        /**
         * Static and shared across tests, so each test that clicks "nearestLocation" sets it
         * first; null yields a successful task with a null result.
         */
        static Location fix;

        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
            // A dynamic proxy: only getLastLocation returns anything, a completed task holding
            // fix, and every other method returns null.
            return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                    new Class<?>[]{FusedLocationProviderClient.class},
                    (proxy, method, args) -> "getLastLocation".equals(method.getName()) ? Tasks.forResult(fix) : null);
        }
    }

    private static Intent settingsIntent(MainActivity main) {
        // The menu starts PrefsActivity with an intent; the test takes that intent and builds the
        // activity from it.
        shadowOf(main).clickMenuItem(R.id.preferences);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static PreferenceFragmentCompat fragment(PrefsActivity prefs) {
        // Idles first, so the fragment transaction has committed before the lookup in
        // R.id.settings.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) prefs.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** Chooses a value the way the list's dialog does. */
    private static void choose(ListPreference preference, String value) {
        // A listener that returns false leaves the value unchanged, just as the dialog would.
        if (preference.callChangeListener(value))
            preference.setValue(value);
    }

    @Test
    public void choosingADistrictAndALocationSwitchesTheStation() throws Exception {
        try (ReadingsServer server = new ReadingsServer()) {
            // Only 11359221 has readings, at 3.5 °C one quarter back.
            server.write(11359221L, ReadingsServer.quarter(1) + ",3.5,80,0,0");
            ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = mainController.get();
            // The default station has no readings.
            ReadingsServer.await(() -> ((TextView) main.findViewById(R.id.data_text)).getText().toString().equals("Empty data"));

            Intent intent = settingsIntent(main);
            // Sorted by name, an accented initial right after its base letter.
            assertArrayEquals(new String[]{"Březí u Mikulova", "Čejkovice", "Dolní Dunajovice", "Valtice"},
                    intent.getStringArrayExtra("entries"));
            ActivityController<PrefsActivity> prefsController = Robolectric.buildActivity(PrefsActivity.class, intent).setup();
            PreferenceFragmentCompat fragment = fragment(prefsController.get());
            ListPreference district = fragment.findPreference("district");
            ListPreference location = fragment.findPreference("location");
            assertArrayEquals(new CharSequence[]{" All", "Břeclav", "Hodonín"}, district.getEntries());

            // " All", with its leading space, lists all four locations.
            choose(district, " All");
            assertEquals(4, location.getEntries().length);
            choose(district, "Hodonín");
            assertArrayEquals(new CharSequence[]{"Čejkovice"}, location.getEntries());
            choose(location, "11359221");
            // Choosing writes the default preferences at once, before the settings screen closes.
            assertEquals("11359221", PreferenceManager.getDefaultSharedPreferences(main).getString("location", null));

            // The up arrow goes back to MainActivity, which switches to the chosen station.
            assertTrue(shadowOf(prefsController.get()).clickMenuItem(android.R.id.home));
            assertEquals(MainActivity.class.getName(),
                    prefsController.get().getSupportParentActivityIntent().getComponent().getClassName());
            prefsController.pause().stop().destroy();
            // The pause and resume make MainActivity load the newly stored station.
            mainController.pause().resume();
            ReadingsServer.await(() -> ((TextView) main.findViewById(R.id.data_text)).getText().toString().startsWith("Čejkovice"));
            String shown = ((TextView) main.findViewById(R.id.data_text)).getText().toString();
            assertTrue(shown, shown.contains("Temperature 3.5°C"));
        }
    }

    @Test
    public void nearestLocationAsksForPermissionThenStoresTheNearestStation() {
        // Only created, since this test needs nothing but its menu intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, settingsIntent(main)).setup().get();

        // Without the permission, the click asks for it first.
        fragment(prefs).findPreference("nearestLocation").performClick();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(prefs).getLastRequestedPermission().requestedPermissions);

        // A fix near Čejkovice, once the user allows it.
        ShadowLocationServices.fix = new Location("fused");
        ShadowLocationServices.fix.setLatitude(48.91);
        ShadowLocationServices.fix.setLongitude(16.93);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Request code 1 carries the result back to the handler that then reads the fix.
        prefs.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});

        ListPreference location = fragment(prefs).findPreference("location");
        // The fix at 48.91, 16.93 resolves to station 11359221.
        assertEquals("11359221", location.getValue());
        assertEquals("Čejkovice", location.getEntry());
    }

    @Test
    public void nearestLocationWithoutAFixSaysSo() {
        ShadowLocationServices.fix = null;
        // Granted before the click, so the click goes straight to the location request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, settingsIntent(main)).setup().get();

        fragment(prefs).findPreference("nearestLocation").performClick();
        // The toast is shown through posted work, hence the idle.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("No location detected", ShadowToast.getTextOfLatestToast());
    }
}
