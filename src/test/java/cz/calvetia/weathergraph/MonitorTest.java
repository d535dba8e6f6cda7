/*
 * Follows the temperature monitor from its setting to a ringtone. While "monitor_temperature" is
 * off, no unique work named "WeatherMonitorInitialWork" exists; turning it on asks for
 * POST_NOTIFICATIONS with request code 1. Once the permission is granted, a resume creates the
 * "WeatherGraph" notification channel and enqueues the work. After virtual time passes, the
 * worker's notification is posted, a MediaPlayer starts, and the next run is enqueued under the
 * same name.
 */
package cz.calvetia.weathergraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// WorkManager's clock is then the host's, which the test advances.
@Config(instrumentedPackages = "androidx.work")
public class MonitorTest {
    @Test
    public void monitorSchedulesTheWorkerWhichNotifiesAndRingsTheRingtone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Runs androidx startup, which initializes WorkManager before the activity asks for it.
        Robolectric.setupContentProvider(InitializationProvider.class, "cz.calvetia.weathergraph.androidx-startup");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<MediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer the app creates; every source reports a 400 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));

        // With the setting off nothing is scheduled.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("WeatherMonitorInitialWork").get().isEmpty());

        // Without the permission, turning the monitor on asks for it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("monitor_temperature", true).commit();
        // The pause and resume make the activity read the changed setting again.
        controller.pause().resume();
        MainActivity activity = controller.get();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Delivers the dialog's answer under the same request code 1 that was requested.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission granted!", ShadowToast.getTextOfLatestToast());

        // Grants the permission for real, so the next resume finds it already held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller.pause().resume();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("WeatherGraph"));

        // Once it is enqueued and past its initial delay, the worker runs, its broadcast posts the
        // notification and the ringtone plays.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("WeatherMonitorInitialWork").get().size());
        // Advances the main looper's clock by 17 minutes, which, with androidx.work instrumented,
        // is also WorkManager's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(17));
        // The worker runs off the main thread, so the player is awaited.
        ReadingsServer.await(() -> !players.isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Worker Condition Met", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        // The next run is scheduled in place of the finished one.
        assertEquals(WorkInfo.State.ENQUEUED,
                WorkManager.getInstance(app).getWorkInfosForUniqueWork("WeatherMonitorInitialWork").get().get(0).getState());
    }
}
