/*
 * Runs as a WorkManager job that reads the "monitor_temperature" preference. When it is on, the
 * job marks conditionMet in its output and broadcasts a completion intent carrying its work id to
 * this app only. When it is off, the job still succeeds, with empty output.
 */
package cz.calvetia.weathergraph;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MonitorWorker extends Worker {

    public MonitorWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Treats the CREATED and STARTED process states as background, meaning any process state other
     * than RESUMED that has been created.
     */
    private boolean isAppInBackground() {
        Lifecycle.State currentState = ProcessLifecycleOwner.get().getLifecycle().getCurrentState();
        return currentState == Lifecycle.State.CREATED || currentState == Lifecycle.State.STARTED;
    }

    @NonNull
    @Override
    public Result doWork() {
        // Retrieve the preference value
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to false, so a preference that was never set means no broadcast is sent.
        boolean condition = sharedPreferences.getBoolean("monitor_temperature", false);

        // Create output data object
        Data.Builder outputDataBuilder = new Data.Builder();

        if (condition) {
            outputDataBuilder.putBoolean("conditionMet", true);

            // Log message
            Log.d("Worker", "Condition met in worker: " + getId());

            // Notify the app
            Intent intent = new Intent("cz.calvetia.weathergraph.ACTION_WORK_COMPLETED");
            // Setting the package limits delivery to receivers inside this app.
            intent.setPackage("cz.calvetia.weathergraph");
            intent.putExtra("workId", getId().toString());

            getApplicationContext().sendBroadcast(intent);
            Log.d("MonitorWorker", "Broadcast sent");
        }

        // Return success with the output data
        return Result.success(outputDataBuilder.build());
    }
}
