/*
 * Keeps a lazily created single instance that holds the latest parsed channel sets, stations and
 * district names in public fields. Its two methods only write a debug log line.
 */
package cz.calvetia.weathergraph;

import android.util.Log;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class DataManager {
    private static DataManager instance = null;

    // Hold the recently parsed structure.
    public Map<String, ChannelData[]> mChannelSets;
    /**
     * Sorted by the long key, so iteration runs in ascending key order.
     */
    public TreeMap<Long, StationData> mStationsData;
    public Set<String> mDistricts;

    private DataManager() {
    }

    public static DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    public void performNetworkOperation() {
        // Example network operation
        Log.d("NetworkOperations", "Network operation performed");
    }

    public void analyzeResponse() {
        // Example analysis
        Log.d("NetworkOperations", "Response analyzed");
    }
}
