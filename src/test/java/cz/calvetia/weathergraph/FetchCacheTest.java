/*
 * Checks how MainActivity fetches readings for STATION from a ReadingsServer, shows them in the
 * data text, and keeps them in the file "cache" + station id in the app's files directory. The
 * tests cover a fetch on resume and from the menu, a start with no active network, reading a
 * version-one cache written by hand, and falling back to the cache once the server has gone.
 * Readings are appended to one file per station, so a second writeReadings adds to what the server
 * already serves.
 */
package cz.calvetia.weathergraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FetchCacheTest {
    /**
     * Names both the server's readings file and the cache file.
     */
    private static final long STATION = 11359220L;

    private static String text(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.data_text)).getText().toString();
    }

    /** Four readings up to the given quarter hour: temperature, humidity, precipitation and the rest. */
    private static void writeReadings(ReadingsServer server, int lastStepBack, double lastTemperature) throws Exception {
        // Counts i down so that lines are written oldest first; with lastStepBack 8 and 20.0, the
        // quarters 11, 10, 9 and 8 steps back get 17, 18, 19 and 20 °C, and the 4 × 0.5 mm makes
        // 2.0 mm.
        for (int i = 3; i >= 0; i--)
            server.write(STATION, ReadingsServer.quarter(lastStepBack + i) + "," + (lastTemperature - i) + ",60,0.5,,40,15,16");
    }

    @Test
    public void resumeAndMenuFetchShowReadingsAndWriteTheCache() throws Exception {
        try (ReadingsServer server = new ReadingsServer()) {
            // Written before the activity exists, so the first fetch on resume already finds them.
            writeReadings(server, 8, 20.0);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ReadingsServer.await(() -> text(activity).startsWith("Březí"));

            String shown = text(activity);
            assertTrue(shown, shown.contains("Temperature 20.0°C min 17.0°C max 20.0°C"));
            assertTrue(shown, shown.contains("Humidity 60.0% Dew point 12.0°C"));
            assertTrue(shown, shown.contains("Precipitation 2.0mm"));

            // Newer readings come with the menu's fetch and are added to the cache.
            writeReadings(server, 0, 25.0);
            shadowOf(activity).clickMenuItem(R.id.fetch_action);
            ReadingsServer.await(() -> text(activity).contains("Temperature 25.0°C"));
            assertTrue(text(activity), text(activity).contains("min 17.0°C max 25.0°C"));

            File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache" + STATION);
            try (DataInputStream in = new DataInputStream(new FileInputStream(cache))) {
                // The current cache starts with version 2 as an int, then the reading count as a
                // long: 4 + 4 = 8.
                assertEquals(2, in.readInt());
                assertEquals(8L, in.readLong());
            }
        }
    }

    @Test
    public void aStartWithoutConnectionShowsTheErrorAndTheMenuFetchesOnceItIsBack() throws Exception {
        try (ReadingsServer server = new ReadingsServer()) {
            writeReadings(server, 8, 20.0);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
            // Taken before setup, so the network can be removed before create and resume run.
            MainActivity activity = controller.get();
            ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Kept so the same network can be restored later.
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            shadowOf(connectivity).setActiveNetworkInfo(null);
            controller.setup();
            // Runs the posted work, which sets the error text without any server call.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Connection error", text(activity));

            shadowOf(connectivity).setActiveNetworkInfo(network);
            shadowOf(activity).clickMenuItem(R.id.fetch_action);
            ReadingsServer.await(() -> text(activity).startsWith("Březí"));
            assertTrue(text(activity), text(activity).contains("Temperature 20.0°C min 17.0°C max 20.0°C"));
        }
    }

    @Test
    public void aVersionOneCacheIsReadAndNotFetchedAgainWithinTheRefreshRate() throws Exception {
        // A cache over the whole download window, its newest reading younger than 15 minutes.
        long[] times = {ReadingsServer.quarter(123 * 96), ReadingsServer.quarter(0)};
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache" + STATION);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(cache))) {
            // Version-one layout: an int version, a long count, then for each reading a long time,
            // an int value count and that many doubles.
            out.writeInt(1);
            out.writeLong(times.length);
            for (long time : times) {
                out.writeLong(time);
                out.writeInt(3);
                // Each temperature is the reading's quarter-hour index mod 10, so a time of 900 ×
                // k s gives k % 10.
                out.writeDouble(time / 900 % 10);
                out.writeDouble(70);
                out.writeDouble(1.5);
            }
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        String shown = text(controller.get());
        // The shown temperature is the newest reading's value.
        assertTrue(shown, shown.contains("Temperature " + (double) (times[1] / 900 % 10) + "°C"));
        assertTrue(shown, shown.contains("Precipitation 1.5mm"));

        // A fetch, whether it worked or failed, would write the cache file again.
        assertTrue(cache.delete());
        controller.start().resume();
        // There is nothing to await here, because nothing should happen; the sleep and the idle
        // give any fetch time to finish first.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cache.exists());
    }

    @Test
    public void aNewActivityShowsTheCacheAndKeepsItWhenTheFetchFails() throws Exception {
        try (ReadingsServer server = new ReadingsServer()) {
            writeReadings(server, 8, 20.0);
            // The first activity fetches and writes the cache; leaving the try block then ends the
            // server process.
            MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
            ReadingsServer.await(() -> text(first).startsWith("Březí"));
        }

        // Only created, so the readings on show come from the cache.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity second = controller.get();
        assertTrue(text(second), text(second).contains("Temperature 20.0°C min 17.0°C max 20.0°C"));

        // The server is gone, so the fetch on resume fails; the readings stay shown and are stored again.
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache" + STATION);
        assertTrue(cache.delete());
        controller.start().resume();
        // The failed fetch still rewrites the cache, and await polls until the file is back.
        ReadingsServer.await(cache::exists);
        assertTrue(text(second), text(second).contains("Temperature 20.0°C min 17.0°C max 20.0°C"));

        ConnectivityManager connectivity = (ConnectivityManager) second.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(second).clickMenuItem(R.id.fetch_action);
        // With no network the menu fetch sets the error text at once, with no looper run.
        assertEquals("Connection error", text(second));
    }
}
