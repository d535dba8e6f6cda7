/*
 * Handles a broadcast carrying a work id: it parses the id, asks the shared DataManager to run its
 * network operation, and then posts a high-priority notification.
 */
package cz.calvetia.weathergraph;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.UUID;

public class WorkStatusReceiver extends BroadcastReceiver {

    private String CHANNEL_ID = "WeatherGraph";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Main", "Broadcast onReceive");

        // Get the work ID passed with the broadcast
        String workId = intent.getStringExtra("workId");
        // UUID.fromString throws if the workId extra is missing or not a UUID, and then nothing
        // below runs.
        UUID uuid = UUID.fromString(workId);

        DataManager manager = DataManager.getInstance();
        manager.performNetworkOperation();

        // Notify the user
        Log.d("Main", "Notify user");
        // On Android 8 and later the notification appears only if a channel with this id has been
        // created.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Worker Condition Met")
                .setContentText("The condition monitored by the worker has been met.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The fixed id 123 means each broadcast replaces the previous notification instead of
        // adding another.
        notificationManager.notify(123, builder.build());  // Notification ID is used to update or cancel later
    }
}
