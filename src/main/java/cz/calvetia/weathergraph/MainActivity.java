/*
 * Shows weather-station readings as a zoomable line chart with a text summary above it. Station
 * and channel definitions are parsed once from bundled JSON into the shared DataManager. Readings
 * for the chosen station come from a binary cache file and are extended by downloads that arrive
 * through updateFromDownload, which merges them, saves them and redraws. updateGraph builds the
 * summary, keeps mDataIndex in range and passes the visible window to one series builder; every
 * builder reads mData and the channel columns set by initChannelInfo, so initChannelInfo must run
 * whenever mLocation changes. onResume also reacts to a station picked in the preferences screen
 * and, when monitoring is on, chains background work that plays a sound when the worker reports
 * its condition met.
 */
package cz.calvetia.weathergraph;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.preference.PreferenceManager;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import cz.calvetia.weathergraph.AlaJSONParser.weatherEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Implements the download callbacks used with NetworkFragment and both chart listeners, so that a
 * tap shows the picked value and a vertical fling switches between graphs.
 */
public class MainActivity extends AppCompatActivity implements DownloadCallback, OnChartValueSelectedListener,
        OnChartGestureListener {
    private NetworkFragment mNetworkFragment;
    /**
     * Set when a download starts and cleared in finishDownloading. While it is set, startDownload
     * ignores new requests, so only one download runs at a time.
     */
    private boolean mDownloading = false;
    /**
     * Id under which createNotificationChannel registers the monitor notification channel.
     */
    private String CHANNEL_ID = "WeatherGraph";

    AlaJSONParser parser;
    StationsJSONParser stationsParser;
    private TextView mDataText;
    private TextView mPickedText;
    private TextView mPickedTime;

    /**
     * Length of the visible window in hours, counted back from the newest reading. The range
     * buttons set values from 6 to 2184, and the value is persisted as ViewRange.
     */
    private long mRange = 6L;
    /**
     * Selected graph. Values of zero and above are positions in stationData.channels, not data
     * columns. Values -1 to -6 select the combined graphs dispatched in updateGraph.
     */
    private int mDataIndex = 0;
    /**
     * Key into DataManager.mStationsData for the station on screen. It is also the suffix of the
     * cache file name and the probe parameter of the download request.
     */
    private long mLocation = 0L;

    /**
     * Readings for mLocation, treated as ordered oldest first: element 0 is read as the oldest and
     * the last element as the newest. Null or empty means nothing is loaded yet.
     */
    private ArrayList<weatherEntry> mData;

    /**
     * Column in weatherEntry.values of the first channel of each type for the current station, or
     * -1 when the station has none. initChannelInfo sets them, graphSupported tests them, and the
     * builders index values with them.
     */
    int channelTemperature;
    int channelGroundTemperature;
    int channelAirHumidity;
    int channelSoilHumidity;
    int channelPrecipitation;
    int channelLeafMoistening;

    /**
     * Axis label formats, all in the Europe/Prague zone. The X axis formatter in updateGraph picks
     * one according to the time span currently visible.
     */
    SimpleDateFormat sdfDays;
    SimpleDateFormat sdfDaysHours;
    SimpleDateFormat sdfHours;
    LineChart chart;


    /**
     * Loads the station definitions once, restores the saved view settings, configures the chart
     * and the range buttons, then draws whatever is cached. Downloading starts later, from
     * onResume through fetchData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Retrieve static data manager
        DataManager dm = DataManager.getInstance();

        // DataManager outlives the activity, so the JSON assets are parsed only on the first
        // creation in a process. Channel sets are parsed before probes because each station's
        // channel list is built from them.
        if (dm.mChannelSets == null) {
            // Read channel information
            stationsParser = new StationsJSONParser();
            String json = stationsParser.loadJSONFromAsset(this, "channelsets.json");
            dm.mChannelSets = stationsParser.parseChannelSetsJson(json);

            // Run through all probes and create their channel configurations from channel sets
            String jsonStations = stationsParser.loadJSONFromAsset(this, "probes.json");
            dm.mStationsData = stationsParser.parseStationsJson(jsonStations, dm.mChannelSets);

            // Remember all districts
            initDistricts();
        }

        parser = new AlaJSONParser();

        // The summary text view also shows wait, progress and error messages, and updateGraph
        // overwrites it on each redraw.
        mDataText = findViewById(R.id.data_text);
        mPickedText = findViewById(R.id.textPickedValue);
        mPickedTime = findViewById(R.id.textPickedDateTime);

        sdfDays = new SimpleDateFormat("d.M.");
        sdfDays.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));

        sdfDaysHours = new SimpleDateFormat("d.M.\nHH:mm");
        sdfDaysHours.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));

        sdfHours = new SimpleDateFormat("HH:mm");
        sdfHours.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));

        // The activity-private preferences hold the last range, graph index and station;
        // saveSettings writes the same three keys.
        SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
        mRange = pref.getLong("ViewRange", 6);
        mDataIndex = pref.getInt("DataIndex", 0);
        // Default station key used when nothing is stored. The check below also falls back to it,
        // and writes it back, when the stored key is not among the parsed stations.
        mLocation = Long.parseLong(pref.getString("location", "11359220"));

        if (!dm.mStationsData.containsKey(mLocation)) {
            mLocation = Long.parseLong("11359220");
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("location", "11359220");
            editor.apply();
        }

        // Must follow the station check, because initChannelInfo reads the station record for this
        // key without testing it.
        initChannelInfo(mLocation);

        // Fragment that performs the downloads. Its results come back through updateFromDownload,
        // onProgressUpdate and finishDownloading.
        mNetworkFragment = NetworkFragment.getInstance(getSupportFragmentManager(), "");

        chart = findViewById(R.id.chart);

        // The activity receives value taps through onValueSelected and gestures through
        // onChartFling.
        chart.setOnChartValueSelectedListener(this);
        chart.setOnChartGestureListener(this);

        chart.getXAxis().setTextSize(11f);

        // Captured as a final local so the renderer class below can use it. Half of it is added as
        // top padding, which leaves room for the labels that the renderer draws higher.
        final float textSizeX = chart.getXAxis().getTextSize();
        chart.setExtraTopOffset(textSizeX/2f);

        chart.getLegend().setTextSize(12f);
        chart.getAxisLeft().setTextSize(12f);
        chart.getAxisRight().setTextSize(12f);

        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleXEnabled(true);
        // Only the time axis zooms; vertical scaling is disabled.
        chart.setScaleYEnabled(false);

        // Caps horizontal zoom at 4x. The label formatter divides mRange by this scale, so the
        // smallest visible span is a quarter of the range, for example 42 of 168 hours.
        chart.getViewPortHandler().setMaximumScaleX(4);

        // zoom out if tapped twice
        chart.setDoubleTapToZoomEnabled(false);

        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(true);

        // Hack to have some spacing between rows in X axis
        class CustomXAxisRenderer extends XAxisRenderer {

            CustomXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
                super(viewPortHandler, xAxis, trans);
            }

            /**
             * A label may contain a newline, as the d.M.\nHH:mm format does. A one-line label is
             * raised by half the text size. A two-line label is raised by a full text size, and
             * its second row is drawn one paint text size lower, so both kinds sit around the same
             * height.
             */
            @Override
            protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {

                String[] splitted = formattedLabel.split("\n");

                // Draw first row
                Utils.drawXAxisValue(c, splitted[0], x, y - (splitted.length == 1 ? textSizeX/2f : textSizeX), mAxisLabelPaint, anchor, angleDegrees);

                // Draw additional rows below
                for (int line = 1; line < splitted.length; line++)
                    Utils.drawXAxisValue(c, splitted[line], x, y - textSizeX + mAxisLabelPaint.getTextSize() * line, mAxisLabelPaint, anchor, angleDegrees);
            }
        }

        // Replaces the default X axis renderer with the two-row renderer above, using the
        // left-axis transformer for positions.
        chart.setXAxisRenderer(new CustomXAxisRenderer(chart.getViewPortHandler(), chart.getXAxis(),
                chart.getTransformer(YAxis.AxisDependency.LEFT)));

        // Each range button sets the window length in hours (6, 24, 48, 168, 336, 744 or 2184),
        // redraws from the readings already held and saves the choice. None of them starts a
        // download.
        ImageButton hoursButton = findViewById(R.id.buttonHours);
        hoursButton.setOnClickListener(v -> {
            mRange = 6L;
            updateGraph();
            saveSettings();
        });

        ImageButton dayButton = findViewById(R.id.buttonDay);
        dayButton.setOnClickListener(v -> {
            mRange = 24L;
            updateGraph();
            saveSettings();
        });

        ImageButton daysButton = findViewById(R.id.buttonDays);
        daysButton.setOnClickListener(v -> {
            mRange = 48L;
            updateGraph();
            saveSettings();
        });

        ImageButton weekButton = findViewById(R.id.buttonWeek);
        weekButton.setOnClickListener(v -> {
            mRange = 168L;
            updateGraph();
            saveSettings();
        });

        ImageButton weeksButton = findViewById(R.id.buttonWeeks);
        weeksButton.setOnClickListener(v -> {
            mRange = 336L;
            updateGraph();
            saveSettings();
        });

        ImageButton monthButton = findViewById(R.id.buttonMonth);
        monthButton.setOnClickListener(v -> {
            mRange = 744L;
            updateGraph();
            saveSettings();
        });

        ImageButton monthsButton = findViewById(R.id.buttonMonths);
        monthsButton.setOnClickListener(v -> {
            mRange = 2184L;
            updateGraph();
            saveSettings();
        });

        // mData is still null at this point, so this first draw loads the station's cache file.
        updateGraph();
    }

    @Override
    protected void onDestroy() {
        Log.d("Main", "onDestroy");
        super.onDestroy();
    }

    // Plays the ringtone once, when the monitor's condition is met
    private void playRingtone() {
        // Initialize MediaPlayer with the ringtone
        MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.ringtone);

        // Release resources when the sound finishes
        mediaPlayer.setOnCompletionListener(mp -> mp.release());

        // Play the ringtone
        mediaPlayer.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Handles fetch, info and preferences. Any other item returns false, so the framework can
     * handle it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A manual fetch still goes through fetchData, so it downloads nothing while the data is
        // newer than the station's update interval.
        if (R.id.fetch_action == item.getItemId()) {
            fetchData();
            return true;
        }

        if (R.id.show_info == item.getItemId()) {
            showInfo();
            return true;
        }

        if (R.id.preferences == item.getItemId()) {
            Intent intent = new Intent(this, PrefsActivity.class);
            DataManager dm = DataManager.getInstance();

            // Five parallel arrays with one slot per station. They are filled in the sorted order
            // below, so index i describes the same station in every array passed to PrefsActivity.
            String[] entries = new String[dm.mStationsData.size()];
            String[] entryValues = new String[dm.mStationsData.size()];
            double[] latitude = new double[dm.mStationsData.size()];
            double[] longitude = new double[dm.mStationsData.size()];
            String[] entryDistrict = new String[dm.mStationsData.size()];

            List<Map.Entry<Long, StationData>> entryList = new ArrayList<>(dm.mStationsData.entrySet());
            // Sorts by station name after NFD decomposition, which splits an accented letter into
            // its base letter plus a combining mark. A name starting with an accented C therefore
            // sorts among the C names instead of after Z. Remaining ordering, including case,
            // follows String.compareTo.
            Collections.sort(entryList, new Comparator<Map.Entry<Long, StationData>>() {
                @Override
                public int compare(Map.Entry<Long, StationData> entry1, Map.Entry<Long, StationData> entry2) {
                    String normalized1 = Normalizer.normalize(entry1.getValue().location, Normalizer.Form.NFD);
                    String normalized2 = Normalizer.normalize(entry2.getValue().location, Normalizer.Form.NFD);
                    return normalized1.compareTo(normalized2);
                }
            });

            int i = 0;
            Iterator<Map.Entry<Long, StationData>> iter = entryList.iterator();
            while (iter.hasNext()) {
                Map.Entry<Long, StationData> entry = iter.next();
                entries[i] = entry.getValue().location;
                entryValues[i] = String.valueOf(entry.getKey());
                latitude[i] = entry.getValue().latitude;
                longitude[i] = entry.getValue().longitude;
                entryDistrict[i] = entry.getValue().district;
                i++;
            }

            intent.putExtra("entries", entries);
            intent.putExtra("entryValues", entryValues);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            intent.putExtra("entryDistrict", entryDistrict);

            // Districts come out of the TreeSet already sorted, which puts the space-prefixed
            // "all" entry from initDistricts first.
            String[] districts = new String[dm.mDistricts.size()];

            i = 0;
            Iterator<String> miter = dm.mDistricts.iterator();
            while (miter.hasNext()) {
                districts[i] = miter.next();
                i++;
            }

            intent.putExtra("districts", districts);

            startActivity(intent);
            return true;
        }

        return false;
    }

    /**
     * Requests the last 122 days, or only the readings after the newest cached one when the cache
     * already reaches back that far. For example, with 200 cached days timeFrom becomes the newest
     * cached time; if that is 10 minutes old and updateRate is 15, 600 s is not above 900 s and
     * nothing is downloaded. A cache shorter than 122 days causes the full span to be requested
     * again.
     */
    private void fetchData() {
        long timeTo = System.currentTimeMillis()/1000L;
        long timeFrom = timeTo - 122 * 24 * 60 * 60L; // Download last 122 days

        // Download only data newer than cached ones
        if (mData != null && mData.size() > 0)
            if (timeFrom >= mData.get(0).datetime)
                timeFrom = mData.get(mData.size() - 1).datetime;

        // Update data if older than the station's update rate
        long updateRate = DataManager.getInstance().mStationsData.get(mLocation).updateRate;

        // updateRate is multiplied by 60 so it can be compared with the span, which is in seconds.
        if (timeTo - timeFrom > updateRate * 60L)
            startDownload("http://data.ala1.com/chart/chartdata.php?probe=" + mLocation + "&type=data&xmin=" + timeFrom + "&xmax=" + timeTo);
    }

    /**
     * Persists range, graph index and station in the activity-private preferences. onResume
     * compares the stored location with the one in the default preferences to detect a change, so
     * this must run after every station switch.
     */
    private void saveSettings() {
        SharedPreferences.Editor editor = this.getPreferences(MODE_PRIVATE).edit();
        editor.putLong("ViewRange", mRange);
        editor.putInt("DataIndex", mDataIndex);
        editor.putString("location", String.valueOf(mLocation));
        editor.apply();
    }

    /**
     * Drops the request while another download runs or when the fragment is missing. The wait
     * message appears only with an empty cache; otherwise the old graph stays visible until
     * updateFromDownload redraws.
     */
    private void startDownload(String url) {
        if (!mDownloading && mNetworkFragment != null) {
            mDownloading = true;

            if (mData == null || mData.isEmpty())
                mDataText.setText(R.string.getting_data_please_wait);

            // Execute the async download. Without a connection it answers at once, so it comes
            // after the wait message.
            mNetworkFragment.startDownload(url);
        }
    }

    /**
     * A name given in the channel set takes precedence. Otherwise the channel type maps to a
     * localised label, and any unlisted type gives an empty legend label.
     */
    public String channelToString(ChannelData ch) {
        // Handle new channel sets by checking if a custom name is provided.
        if (ch.name != null)
            return ch.name;

        switch (ch.type) {
            case AirTemperature:
                return getString(R.string.air_temperature_text);

            case GroundTemperature:
                return getString(R.string.ground_temperature_text);

            case SoilTemperature:
                return getString(R.string.soil_temperature_text);

            case Precipitation:
                return getString(R.string.precipitation_text);

            case LeafMoistening:
                return getString(R.string.leaf_moistening_text);

            case AirHumidity:
                return getString(R.string.humidity_text);

            case SoilHumidity:
                return getString(R.string.soil_moisture_text);

            case WindDirection:
                return getString(R.string.wind_direction_text);

            case WindStrength:
                return getString(R.string.wind_strength_text);

            case Pressure:
                return getString(R.string.air_pressure);

            case Radiation:
                return getString(R.string.global_radiation);

            case Voltage:
                return getString(R.string.voltage_text);

            default:
                return "";
        }
    }

    /**
     * Magnus-type dew point with constants 17.67 and 243.5 °C. ln(RH/100 * e^a) equals ln(RH/100)
     * + a, where a = 17.67T/(T + 243.5). Example for T = 20 and RH = 50: a = 1.341 and ln 0.5 =
     * -0.693, so the result is 243.5 * 0.648 / (17.67 - 0.648) = 9.3 °C. A zero denominator
     * returns 0.
     */
    public static double calculateDewPoint(double T, double RH) {
        double RH_normalized = RH / 100.0;
        double logTerm = (17.67 * T) / (T + 243.5);
        double numerator = 243.5 * Math.log(RH_normalized * Math.exp(logTerm));
        double denominator = 17.67 - Math.log(RH_normalized * Math.exp(logTerm));

        if (denominator != 0.0)
            return numerator / denominator;

        return 0.0;
    }

    /**
     * Rebuilds the summary text and the chart for the window that ends at the newest reading. It
     * reloads the cache when mData is empty. It returns early with a message when there is still
     * no data or the window misses it. Otherwise it keeps mDataIndex in range and calls exactly
     * one series builder, whose axis settings override the defaults reset here.
     */
    public void updateGraph() {
        // Clear graph for new data
        if (chart.getData() != null)
            chart.getData().clearValues();

        // Clearing the previous LineData keeps series from the last graph type from mixing with
        // the new ones.
        chart.clear();

        String locationString = String.valueOf(mLocation);

        // Load it from file if not loaded yet
        if (mData == null || mData.isEmpty()) {
            mDataText.setText(getString(R.string.loading_data));
            // loadData never returns null. A missing or unreadable file gives an empty or partial
            // list, which the check below handles.
            mData = loadData(locationString);
        }

        if (mData == null || mData.isEmpty()) {
            mDataText.setText(R.string.empty_data);
            return;
        }

        DataManager dm = DataManager.getInstance();
        StationData stationData = dm.mStationsData.get(mLocation);
        String locationName = stationData.location;

        // The window is measured in seconds; for example, mRange 24 gives timeFrom = newest -
        // 86400.
        long timeTo = mData.get(mData.size()-1).datetime;
        long timeFrom = timeTo - mRange * 60 * 60;

        // When the window lies wholly outside the held readings, the text shows the span actually
        // available instead of a graph.
        if (timeTo < mData.get(0).datetime || timeFrom > mData.get(mData.size()-1).datetime) {

            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));

            Date dateFrom = new Date(mData.get(0).datetime*1000);
            Date dateTo = new Date(mData.get(mData.size()-1).datetime*1000);

            String out = getString(R.string.date_out_of_range) + "\n";
            out += "Available from " + sdf.format(dateFrom) + "\n";
            out += "Available to " + sdf.format(dateTo) + "\n";
            mDataText.setText(out);
            return;
        }

        double temp_min = 0.0;
        double temp_max = 0.0;

        // The extremes start from the newest reading, which lies inside the window, and every
        // reading in the window then widens them. Without a temperature channel both stay 0.
        if (channelTemperature >= 0) {
            temp_min = mData.get(mData.size() - 1).values[channelTemperature];
            temp_max = mData.get(mData.size() - 1).values[channelTemperature];
        }

        // Sum of the raw per-reading precipitation values inside the window. Readings of 0.2, -0.1
        // and 0.4 mm total 0.6 mm, because negatives count as zero.
        double precipitationSum = 0;

        // Sum precipitation and find temperature extremes in visible range
        for (weatherEntry weather : mData) {
            // The window bounds are inclusive. The column checks below skip records that hold
            // fewer values than the channel's column.
            if (weather.datetime >= timeFrom && weather.datetime <= timeTo) {
                if (channelPrecipitation >= 0 && channelPrecipitation < weather.values.length) {
                    // Sometimes the sensor can show slightly negative value
                    precipitationSum += Math.max(0.0, weather.values[channelPrecipitation]);
                }

                if (channelTemperature >= 0 && channelTemperature < weather.values.length) {
                    temp_min = Math.min(temp_min, weather.values[channelTemperature]);
                    temp_max = Math.max(temp_max, weather.values[channelTemperature]);
                }
            }
        }

        final DecimalFormat decimalFormat = new DecimalFormat("0.0");

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));
        // The newest reading supplies the time stamp and the current values shown in the summary.
        weatherEntry we = mData.get(mData.size()-1);
        Date date = new Date(we.datetime*1000);

        String out = locationName + "\n";
        out += getString(R.string.last_update_text) + " " + sdf.format(date);

        // The length check covers stations whose records hold fewer values than the temperature
        // column.
        if (channelTemperature >= 0 && channelTemperature < we.values.length) {
            out += "\n" + getString(R.string.temperature_text) + " " + we.values[channelTemperature] + "°C";
            out += " min " + temp_min + "°C";
            out += " max " + temp_max + "°C";
        }

        if (channelAirHumidity >= 0 && channelAirHumidity < we.values.length) {
            out += "\n";

            // Humidity of 100 or more loses its decimal, so 100.0 prints as 100% while 87.25
            // prints as 87.3%. String.format uses the default locale, so the decimal separator may
            // be a comma.
            if (we.values[channelAirHumidity] < 100.0)
                out += getString(R.string.humidity_text) + " " + String.format("%.1f",  we.values[channelAirHumidity]) + "%";
            else
                out += getString(R.string.humidity_text) + " " + String.format("%.0f",  we.values[channelAirHumidity]) + "%";

            // The dew point is shown only when both the temperature and humidity columns exist in
            // the newest reading.
            if (channelTemperature >= 0 && channelTemperature < we.values.length) {
                double dp = calculateDewPoint(we.values[channelTemperature], we.values[channelAirHumidity]);
                out += " " + getString(R.string.dew_point) + " " + String.format("%.1f", dp) + "°C";
            }
        }

        // The precipitation line appears whenever the station has a precipitation channel, even
        // when the sum is zero.
        if (channelPrecipitation >= 0)
            out += "\n" + getString(R.string.precipitation_text) + " " + decimalFormat.format(precipitationSum) + "mm";

        mDataText.setText(out);

        /**
         * Channel index, starting at zero, chooses proper data from JSON, if negative selects
         * something non-channel specific such as -5 for hydrothermal time graph etc.
         */
        mDataIndex = Math.max(-6, mDataIndex);
        // The order matters. An index below -6 is first raised to -6, an unsupported combined
        // graph falls back to channel 0, and an index past the station's last channel, left from a
        // station with more channels, is cut to the last one. graphSupported accepts every
        // non-negative index, so only that last step bounds them.
        if (!graphSupported(mDataIndex))
            mDataIndex = 0;

        mDataIndex = Math.min(stationData.channels.length - 1, mDataIndex);

        // Reset chart fixed limitations
        chart.getAxisLeft().resetAxisMinimum();
        chart.getAxisLeft().resetAxisMaximum();

        chart.getAxisRight().resetAxisMinimum();
        chart.getAxisRight().resetAxisMaximum();
        // Right-axis labels are off by default; builders that put a series on the right axis
        // switch them back on.
        chart.getAxisRight().setDrawLabels(false);

        // White X axis as the neutral default; the builders change only the Y axes.
        chart.getXAxis().setAxisLineColor(Color.WHITE);
        chart.getXAxis().setTextColor(Color.WHITE);

        chart.getXAxis().resetAxisMinimum();
        chart.getXAxis().resetAxisMaximum();

        // Shared container to which the builder adds one or more data sets. A step of 900 s makes
        // every x value a quarter-hour index since the epoch.
        LineData data = new LineData();

        // The negative indices select: -6 VPD, -5 hydrothermal time, -4 leaf moistening with
        // precipitation, -3 temperature with humidity and dew point, -2 all moisture channels, -1
        // all temperature channels.
        if (-6 == mDataIndex)
            VPDGraph(timeFrom, timeTo, 15*60, data);

        if (-5 == mDataIndex)
            HydrothermalTimeGraph(timeFrom, timeTo, 15*60, data);

        if (-4 == mDataIndex)
            LeafMoisteningGraph(timeFrom, timeTo, 15*60, data);

        if (-3 == mDataIndex)
            TemperatureHumidityGraph(timeFrom, timeTo, 15*60, data);

        if (-2 == mDataIndex)
            AllMoistureGraph(timeFrom, timeTo, 15*60, data);

        if (-1 == mDataIndex)
            AllTemperatureGraph(timeFrom, timeTo, 15*60, data);

        if (mDataIndex >= 0)
            ChannelGraph(timeFrom, timeTo, 15*60, data);

        // X values are quarter-hour indices, so value*900*1000 restores epoch milliseconds. The
        // format depends on mRange divided by the current zoom. For example, 168 hours at scale 4
        // is 42 and shows times only, 744 at scale 1 shows day and time, and 2184 at scale 1 shows
        // days only. The zoom is read on each call, so labels change while zooming.
        chart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                float scale = chart.getViewPortHandler().getScaleX();
                Date date = new Date(((long) value)*900*1000);

                // 3 days
                if (mRange / scale <= 72)
                    return sdfHours.format(date);
                // 1 month
                else if (mRange / scale <= 744)
                    return sdfDaysHours.format(date);
                else
                    return sdfDays.format(date);
            }
        });

        // The left axis defaults to green; builders that need another colour or unit install their
        // own formatter afterwards.
        chart.getAxisLeft().setAxisLineColor(Color.GREEN);
        chart.getAxisLeft().setTextColor(Color.GREEN);

        // The axis bounds use the same quarter-hour units as the entries, so the axis spans
        // exactly mRange hours even where readings are missing.
        chart.getXAxis().setAxisMinimum(timeFrom/900);
        chart.getXAxis().setAxisMaximum(timeTo/900);
        chart.getXAxis().setGranularityEnabled(true);

        // Granularity is counted in quarter hours: 1 is 15 minutes, 8 is two hours, 16 is four
        // hours, 96 is one day, 24*4*3 is three days and 24*4*7 is a week. The forced label counts
        // divide the window evenly. For example, 24 hours with 9 labels puts one every 3 hours,
        // and 6 hours with 7 labels puts one every hour.
        if (mRange > 0 && mRange <= 12) {
            chart.getXAxis().setGranularity(1f);
            chart.getXAxis().setLabelCount((int) mRange + 1, true);
        }

        if (24 == mRange) {
            chart.getXAxis().setGranularity(8f);
            chart.getXAxis().setLabelCount(9, true);
        }

        if (48 == mRange) {
            chart.getXAxis().setGranularity(16f);
            chart.getXAxis().setLabelCount(9, true);
        }

        if (168 == mRange) {
            chart.getXAxis().setGranularity(96f);
            chart.getXAxis().setLabelCount(8, true);
        }

        if (336 == mRange) {
            chart.getXAxis().setGranularity(96f);
            chart.getXAxis().setLabelCount(8, true);
        }

        if (744 == mRange) {
            chart.getXAxis().setGranularity(24f * 4 * 3);
            chart.getXAxis().setLabelCount(11, true);
        }

        if (2184 == mRange) {
            chart.getXAxis().setGranularity(24f * 4 * 7);
            chart.getXAxis().setLabelCount(14, true);
        }

        if (3696 == mRange) {
            chart.getXAxis().setGranularity(24f * 4 * 7);
            chart.getXAxis().setLabelCount(8, true);
        }

        chart.setBackgroundColor(Color.BLACK);
        // Data is attached after all axis settings, so the invalidate below draws with them.
        chart.setData(data);

        // disable the description
        chart.getDescription().setEnabled(false);

        chart.getLegend().setTextColor(Color.WHITE);
        chart.getLegend().setWordWrapEnabled(true);

        // make everything visible
        chart.invalidate();

        // fitScreen removes any zoom left from the previous graph, so each redraw starts at scale
        // 1.
        chart.fitScreen();
    }

    /**
     * Plots the single channel selected by mDataIndex as a filled green series on the left axis,
     * smoothed when the channel set asks for averaging.
     */
    private void ChannelGraph(long timeFrom, long timeTo, long step, LineData data) {
        List<Entry> firstChannel = new ArrayList<>();

        int size = mData.size();

        DataManager dm = DataManager.getInstance();
        StationData stationData = dm.mStationsData.get(mLocation);
        boolean doAveraging = stationData.channels[mDataIndex].average;
        // Converts the position in the channel list into the column of weatherEntry.values.
        int channel = stationData.channels[mDataIndex].channel;

        // Smoothing weights the reading twice and its two neighbours on each side once, then
        // divides by 6: values 10, 10, 16, 10, 10 give 72/6 = 12. The first two and last two
        // readings of mData lack a full neighbourhood and are plotted raw. The neighbours may lie
        // outside the window.
        for (int index = 0; index < size; index++) {
            weatherEntry weather = mData.get(index);

            if (weather.datetime < timeFrom || weather.datetime > timeTo)
                continue;

            // Compute weighted average of 5 entries
            if (doAveraging && index > 1 && (index + 2) < size)
                firstChannel.add(new Entry(weather.datetime / step,
                        (float) (mData.get(index - 2).values[channel] + mData.get(index - 1).values[channel] + 2 * weather.values[channel] + mData.get(index + 1).values[channel] + mData.get(index + 2).values[channel]) / 6.0f));
            else
                firstChannel.add(new Entry(weather.datetime / step, (float) weather.values[channel]));
        }

        final String topText;
        String label = channelToString(stationData.channels[mDataIndex]);

        // The "(avg)" suffix marks a smoothed series in the legend.
        if (doAveraging) {
            topText = label + " (avg)";
        } else {
            topText = label;
        }

        LineDataSet topSeries = new LineDataSet(firstChannel, topText);
        topSeries.setColor(Color.GREEN);
        topSeries.setCircleColor(Color.GREEN);
        topSeries.setValueTextColor(Color.GREEN);
        topSeries.setDrawCircles(false);
        topSeries.setFillColor(Color.GREEN);
        topSeries.setDrawValues(false);
        topSeries.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        topSeries.setDrawFilled(true);

        // The gradient drawable replaces the flat fill colour under the curve.
        topSeries.setFillDrawable(ContextCompat.getDrawable(this, R.drawable.fade_green));

        data.addDataSet(topSeries);

        chart.getAxisRight().setDrawLabels(false);

        // Neutral color for the unused right axis
        chart.getAxisRight().setAxisLineColor(Color.WHITE);
        chart.getAxisRight().setTextColor(Color.WHITE);

        // The decimal count is fixed on the first label request from the spread of the plotted
        // values. A spread of at least 1 gets one decimal; a range such as 12.3 to 12.8 (spread
        // 0.5) gets two. mFormat caches the choice until updateGraph installs a new formatter. Air
        // and soil temperatures get a °C suffix.
        chart.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
            private NumberFormat mFormat;

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if (mFormat == null) {

                    if (!firstChannel.isEmpty()) {
                        float maxValue = firstChannel.get(0).getY();
                        float minValue = maxValue;

                        for (int i = 0; i < firstChannel.size(); i++) {
                            float y = firstChannel.get(i).getY();

                            if (y < minValue)
                                minValue = y;

                            if (y > maxValue)
                                maxValue = y;

                        }

                        final float range = maxValue - minValue;

                        if (range >= 1.0f)
                            mFormat = new DecimalFormat("0.0");
                        else
                            mFormat = new DecimalFormat("0.00");
                    } else {
                        mFormat = new DecimalFormat("0.0");
                    }
                }

                // append degrees to Celsius
                if (ChannelType.AirTemperature == stationData.channels[mDataIndex].type || ChannelType.SoilTemperature == stationData.channels[mDataIndex].type)
                    return mFormat.format(value) + "°C";

                return mFormat.format(value);
            }
        });
    }

    /**
     * Plots precipitation on the left axis, fixed to start at zero, and leaf moistening on the
     * right axis with cyan labels. graphSupported has confirmed both columns before this runs.
     * Both series are raw, without smoothing.
     */
    private void LeafMoisteningGraph(long timeFrom, long timeTo, long step, LineData data) {
        List<Entry> firstChannel = new ArrayList<>();
        List<Entry> secondChannel = new ArrayList<>();

        for (weatherEntry weather : mData) {
            if (weather.datetime < timeFrom || weather.datetime > timeTo)
                continue;

            firstChannel.add(new Entry((weather.datetime) / step, (float) weather.values[channelPrecipitation]));
            secondChannel.add(new Entry((weather.datetime) / step, (float) weather.values[channelLeafMoistening]));
        }

        final String topText = getString(R.string.precipitation_text);

        LineDataSet topSeries = new LineDataSet(firstChannel, topText);
        topSeries.setColor(Color.GREEN);
        topSeries.setCircleColor(Color.GREEN);
        topSeries.setValueTextColor(Color.GREEN);
        topSeries.setFillColor(Color.GREEN);
        topSeries.setDrawCircles(false);
        topSeries.setDrawValues(false);
        topSeries.setAxisDependency(YAxis.AxisDependency.LEFT);
        topSeries.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

        chart.getAxisLeft().setAxisMinimum(0);

        final String middleText = getString(R.string.leaf_moistening_text);

        LineDataSet middleSeries = new LineDataSet(secondChannel, middleText);
        middleSeries.setColor(Color.CYAN);
        middleSeries.setCircleColor(Color.CYAN);
        middleSeries.setValueTextColor(Color.CYAN);
        middleSeries.setFillColor(Color.CYAN);
        middleSeries.setDrawCircles(false);
        middleSeries.setDrawValues(false);
        middleSeries.setAxisDependency(YAxis.AxisDependency.RIGHT);
        middleSeries.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

        chart.getAxisRight().setAxisLineColor(Color.CYAN);
        chart.getAxisRight().setTextColor(Color.CYAN);
        chart.getAxisRight().setDrawLabels(true);

        chart.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
            private NumberFormat mFormat;

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if (mFormat == null) {
                    mFormat = new DecimalFormat("0.0");
                }
                return mFormat.format(value);
            }
        });

        chart.getAxisRight().setValueFormatter(new IAxisValueFormatter() {
            private NumberFormat mFormat;

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if (mFormat == null) {
                    mFormat = new DecimalFormat("0.0");
                }
                return mFormat.format(value);
            }
        });

        data.addDataSet(topSeries);
        data.addDataSet(middleSeries);
    }

    /**
     * Overlays every soil humidity channel on the left axis, or every air humidity channel when
     * the station has no soil humidity. Each precipitation channel is added in yellow on the right
     * axis, which starts at zero and is labelled in mm. Series of the same kind get darker with
     * each further occurrence.
     */
    private void AllMoistureGraph(long timeFrom, long timeTo, long step, LineData data) {
        DataManager dm = DataManager.getInstance();
        StationData stationData = dm.mStationsData.get(mLocation);

        int size = mData.size();
        int index = 0;

        // The occurrence counters start at 1, so the first series of each kind gets full
        // brightness.
        int cntSoil = 1;
        int cntAir = 1;

        ChannelType type = ChannelType.SoilHumidity;

        if (channelSoilHumidity < 0 && channelAirHumidity >= 0)
            type = ChannelType.AirHumidity;

        for (int i = 0; i < stationData.channels.length; i++) {
             List<Entry> firstChannel = new ArrayList<>();

            if (type == stationData.channels[i].type) {
                // index follows the position in mData and also counts readings outside the window,
                // so the smoothing neighbours are the readings truly adjacent to it.
                index = 0;

                for (weatherEntry weather : mData) {
                    if (weather.datetime >= timeFrom && weather.datetime <= timeTo) {
                        int ch = stationData.channels[i].channel;
                        if (index > 1 && (index + 2) < size && stationData.channels[i].average)
                            firstChannel.add(new Entry(weather.datetime / step,
                                    (float) (mData.get(index - 2).values[ch] + mData.get(index - 1).values[ch] + 2 * weather.values[ch] + mData.get(index + 1).values[ch] + mData.get(index + 2).values[ch]) / 6.0f));
                        else
                            firstChannel.add(new Entry(weather.datetime / step, (float) weather.values[stationData.channels[i].channel]));
                    }

                    index++;
                }

                int dataColor = Color.GREEN;

                if (ChannelType.SoilHumidity == stationData.channels[i].type) {
                    // Soil series use green 255/n and blue min(255, 64n): n = 1 gives (0,255,64),
                    // n = 2 gives (0,127,128) and n = 3 gives (0,85,192).
                    dataColor = Color.rgb(0x00, 0xFF / cntSoil, Integer.min(0xFF, 0x40 * cntSoil));
                    cntSoil++;
                }

                if (ChannelType.AirHumidity == stationData.channels[i].type) {
                    // Air humidity in shades of gray
                    int color = 0xFF / cntAir;

                    // The gray level is 255/n, giving 255, 127 and 85 for the first three air
                    // series.
                    dataColor = Color.rgb(color, color, color);
                    cntAir++;
                }

                final String topText = channelToString(stationData.channels[i]);

                LineDataSet topSeries = new LineDataSet(firstChannel, topText);
                topSeries.setColor(dataColor);
                topSeries.setCircleColor(dataColor);
                topSeries.setValueTextColor(dataColor);
                topSeries.setFillColor(dataColor);
                topSeries.setDrawCircles(false);
                topSeries.setDrawValues(false);
                topSeries.setAxisDependency(YAxis.AxisDependency.LEFT);
                topSeries.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                topSeries.setLineWidth(1.5f);
                data.addDataSet(topSeries);
            }

            // Precipitation is plotted raw, whichever humidity type was chosen above.
            if (ChannelType.Precipitation == stationData.channels[i].type) {
                List<Entry> secondChannel = new ArrayList<>();

                for (weatherEntry weather : mData) {
                    if (weather.datetime < timeFrom || weather.datetime > timeTo)
                        continue;

                    secondChannel.add(new Entry((weather.datetime) / step, (float) weather.values[stationData.channels[i].channel]));
                }

                int dataColor = Color.rgb(0xFF, 0xFF, 0x40);

                final String middleText = channelToString(stationData.channels[i]);

                LineDataSet middleSeries = new LineDataSet(secondChannel, middleText);
                middleSeries.setColor(dataColor);
                middleSeries.setCircleColor(dataColor);
                middleSeries.setValueTextColor(dataColor);
                middleSeries.setFillColor(dataColor);
                middleSeries.setDrawCircles(false);
                middleSeries.setDrawValues(false);
                middleSeries.setAxisDependency(YAxis.AxisDependency.RIGHT);
                middleSeries.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

                data.addDataSet(middleSeries);
            }
        }

        int rightAxisColor = Color.rgb(0xFF, 0xFF, 0x40);

        chart.getAxisRight().setAxisLineColor(rightAxisColor);
        chart.getAxisRight().setTextColor(rightAxisColor);
        chart.getAxisRight().setDrawLabels(true);

        // Precipitation cannot go below zero on the right axis, even when the sensor reports
        // slightly negative values.
        chart.getAxisRight().setAxisMinimum(0f);

        chart.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
            private NumberFormat mFormat;

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if (mFormat == null) {
                    mFormat = new DecimalFormat("0.0");
                }
                return mFormat.format(value);
            }
        });

        chart.getAxisRight().setValueFormatter(new IAxisValueFormatter() {
            private NumberFormat mFormat;

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if (mFormat == null) {
                    mFormat = new DecimalFormat("0.0");
                }
                return mFormat.format(value) + "\u2009mm";
            }
        });
    }

    /**
     * Overlays every air, ground and soil temperature channel without smoothing on the left axis,
     * labelled in °C. Each type has its own hue, scaled by 1/n for its nth channel; for example,
     * the second air channel is (0,127,127).
     */
    private void AllTemperatureGraph(long timeFrom, long timeTo, long step, LineData data) {
        DataManager dm = DataManager.getInstance();
        StationData stationData = dm.mStationsData.get(mLocation);

        int cntAir = 1;
        int cntGround = 1;
        int cntSoil = 1;

        for (int i = 0; i < stationData.channels.length; i++) {
            boolean chartIt = ChannelType.AirTemperature == stationData.channels[i].type ||
                     ChannelType.GroundTemperature == stationData.channels[i].type ||
                     ChannelType.SoilTemperature == stationData.channels[i].type;

            if (!chartIt)
                continue;

            List<Entry> firstChannel = new ArrayList<>();

            for (weatherEntry weather : mData) {
                if (weather.datetime < timeFrom || weather.datetime > timeTo)
                    continue;

                firstChannel.add(new Entry((weather.datetime) / step, (float) weather.values[stationData.channels[i].channel]));
            }

            int dataColor = Color.CYAN;

            if (ChannelType.AirTemperature == stationData.channels[i].type) {
                // Air temperature in shades of cyan
                int color = 0xFF / cntAir;

                dataColor = Color.rgb(0, color, color);
                cntAir++;
            }

            if (ChannelType.GroundTemperature == stationData.channels[i].type) {
                int colorR = 0xFF / cntGround;
                int colorGB = 0x40 / cntGround;

                dataColor = Color.rgb(colorR, colorGB, colorGB);
                cntGround++;
            }

            if (ChannelType.SoilTemperature == stationData.channels[i].type) {
                int colorR = 0xFF / cntSoil;
                int colorG = 0xD7 / cntSoil;
                int colorB = 0x0F / cntSoil;

                dataColor = Color.rgb(colorR, colorG, colorB);
                cntSoil++;
            }

            final String topText = channelToString(stationData.channels[i]);

            LineDataSet topSeries = new LineDataSet(firstChannel, topText);
            topSeries.setColor(dataColor);
            topSeries.setCircleColor(dataColor);
            topSeries.setValueTextColor(dataColor);
            topSeries.setFillColor(dataColor);
            topSeries.setDrawCircles(false);
            topSeries.setDrawValues(false);
            topSeries.setAxisDependency(YAxis.AxisDependency.LEFT);
            topSeries.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            topSeries.setLineWidth(1.75f);

            data.addDataSet(topSeries);
        }

        chart.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
            private NumberFormat mFormat;

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if (mFormat == null) {
                    mFormat = new DecimalFormat("0.0");
                }
                return mFormat.format(value) + "°C";
            }
        });
    }

    /**
     * Builds two running totals over the window, both starting from zero at the window start. a
     * adds a temperature-dependent increment for every reading; g adds the same increment only for
     * readings that pass the moisture test. Each increment assumes one reading per quarter hour.
     * graphSupported has confirmed all four channel columns.
     */
    private void HydrothermalTimeGraph(long timeFrom, long timeTo, long step, LineData data) {
        List<Entry> firstChannel = new ArrayList<>();
        List<Entry> secondChannel = new ArrayList<>();

        // Cumulative sums
        double a = 0;
        double g = 0;

        int size = mData.size();

        for (int index = 0; index < size; index++) {
            weatherEntry weather = mData.get(index);
            if (weather.datetime < timeFrom || weather.datetime > timeTo)
                continue;

            float temperature = (float) weather.values[channelTemperature];
            float moisture = (float) weather.values[channelAirHumidity];

            // Negative temperatures count as 0 °C, both in the VPD and in the increment.
            if (temperature < 0)
                temperature = 0f;

            // Saturation vapour pressure from the Magnus form, multiplied by the unsaturated
            // fraction 1 - RH/100. For T = 20 and RH = 80: 6.11 * e^1.349 = 23.5, and times 0.2
            // gives 4.71, above 4.5. At RH 85 the result is 3.53.
            float vpd = (float) ((1 - moisture/100) * 6.11 * Math.exp(17.47 * temperature / (temperature + 239)));

            // Fifteen minutes contribution to thermal time
            double dt = 0.25 / (1330.1 - 116.19 * temperature + 2.6256 * temperature * temperature);

            // The denominator is a quadratic with a negative discriminant, so it stays positive.
            // It is smallest near 22 °C, at about 44.6, which caps the increment at about 0.0056
            // per reading. For example, 20 °C gives 0.25/56.5 = 0.0044 and 0 °C gives 0.25/1330.1
            // = 0.00019.
            a += dt;

            float rain = (float) weather.values[channelPrecipitation];
            float wetness = (float) weather.values[channelLeafMoistening];

            // A reading counts toward g when any one condition holds: rain above 0, wetness below
            // 0.1, or VPD of at most 4.5. With T = 20, RH = 80, no rain and wetness 0.5, the VPD
            // of 4.71 fails all three and g stays unchanged.
            if (rain > 0.0 || wetness < 0.1 || vpd <= 4.5) {
                g += dt;
            }

            firstChannel.add(new Entry((weather.datetime) / step, (float) a));
            secondChannel.add(new Entry((weather.datetime) / step, (float) g));
        }

        final String topText = getString(R.string.thermal_time);

        LineDataSet topSeries = new LineDataSet(firstChannel, topText);
        // Semi-transparent green is used for the left-axis total a and red for the right-axis
        // total g; both axes start at zero.
        int color = Color.argb(100, 0, 255, 0);

        topSeries.setColor(color);
        topSeries.setCircleColor(color);
        topSeries.setValueTextColor(color);
        topSeries.setDrawCircles(false);
        topSeries.setFillColor(color);
        topSeries.setDrawValues(false);

        topSeries.setAxisDependency(YAxis.AxisDependency.LEFT);
        topSeries.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        topSeries.setDrawFilled(true);
        topSeries.setFillDrawable(ContextCompat.getDrawable(this, R.drawable.fade_green));

        final String middleText = getString(R.string.hydro_thermal_time);

        LineDataSet middleSeries = new LineDataSet(secondChannel, middleText);
        color = Color.rgb(255, 64, 64);

        middleSeries.setColor(color);
        middleSeries.setCircleColor(color);
        middleSeries.setValueTextColor(color);
        middleSeries.setDrawCircles(false);
        middleSeries.setFillColor(color);
        middleSeries.setDrawValues(false);
        middleSeries.setAxisDependency(YAxis.AxisDependency.RIGHT);
        middleSeries.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        middleSeries.setLineWidth(2.0f);

        chart.getAxisRight().setDrawLabels(true);

        chart.getAxisLeft().setAxisMinimum(0f);
        chart.getAxisRight().setAxisMinimum(0f);

        data.addDataSet(topSeries);
        data.addDataSet(middleSeries);

        chart.getAxisRight().setDrawLabels(true);

        chart.getAxisRight().setAxisLineColor(Color.WHITE);
        chart.getAxisRight().setTextColor(Color.WHITE);

        chart.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
            private NumberFormat mFormat;

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if (mFormat == null) {
                    mFormat = new DecimalFormat("0.0");
                }
                return mFormat.format(value);
            }
        });

        chart.getAxisRight().setValueFormatter(new IAxisValueFormatter() {
            private NumberFormat mFormat;

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if (mFormat == null) {
                    mFormat = new DecimalFormat("0.0");
                }
                return mFormat.format(value);
            }
        });
    }

    /**
     * Plots air temperature and the derived dew point on the left axis in °C, and air humidity on
     * the right axis in %. Each series is built only when its channels exist, so the graph shows
     * whatever part of the set the station measures.
     */
    private void TemperatureHumidityGraph(long timeFrom, long timeTo, long step, LineData data) {
        List<Entry> temperatureChannel = new ArrayList<>();
        List<Entry> moistureChannel = new ArrayList<>();
        List<Entry> dewPointChannel = new ArrayList<>();

        // Collect temperature, humidity and dew point in visible range
        for (weatherEntry weather : mData) {
            if (weather.datetime < timeFrom || weather.datetime > timeTo)
                continue;

            if (channelTemperature >= 0)
                temperatureChannel.add(new Entry((weather.datetime) / step, (float) weather.values[channelTemperature]));

            if (channelAirHumidity >= 0)
                moistureChannel.add(new Entry((weather.datetime) /step, (float) weather.values[channelAirHumidity]));

            // The dew point needs both columns and is computed per reading with calculateDewPoint.
            if (channelTemperature >= 0 && channelAirHumidity >= 0 )
                dewPointChannel.add(new Entry((weather.datetime) /step, (float) calculateDewPoint(weather.values[channelTemperature], weather.values[channelAirHumidity])));
        }

        if (channelTemperature >= 0) {
            final String topText = getString(R.string.temperature_text);
            LineDataSet topSeries = new LineDataSet(temperatureChannel, topText);

            int color = Color.argb(255, 96, 255, 96 );

            topSeries.setColor(color);
            topSeries.setCircleColor(color);
            topSeries.setValueTextColor(color);
            topSeries.setFillColor(color);
            topSeries.setDrawCircles(false);
            topSeries.setDrawValues(false);

            topSeries.setAxisDependency(YAxis.AxisDependency.LEFT);
            topSeries.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            topSeries.setLineWidth(1.5f);

            data.addDataSet(topSeries);
        }

        if (!dewPointChannel.isEmpty()) {
            final String topText = getString(R.string.dew_point);
            LineDataSet topSeries = new LineDataSet(dewPointChannel, topText);

            int color = Color.argb(180, 255, 255, 255 );

            topSeries.setColor(color);
            topSeries.setCircleColor(color);
            topSeries.setValueTextColor(color);
            topSeries.setFillColor(color);
            topSeries.setDrawCircles(false);
            topSeries.setDrawValues(false);
            topSeries.setAxisDependency(YAxis.AxisDependency.LEFT);
            topSeries.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            topSeries.setLineWidth(1.5f);

            data.addDataSet(topSeries);
        }


        // The humidity colour also tints the right axis, tying that axis to the humidity series.
        int color = Color.argb(220, 96, 240, 255 );

        if (channelAirHumidity >= 0) {
            final String middleText = getString(R.string.humidity_text);
            LineDataSet middleSeries = new LineDataSet(moistureChannel, middleText);

            middleSeries.setColor(color);
            middleSeries.setCircleColor(color);
            middleSeries.setValueTextColor(color);
            middleSeries.setFillColor(color);
            middleSeries.setDrawCircles(false);
            middleSeries.setDrawValues(false);
            middleSeries.setAxisDependency(YAxis.AxisDependency.RIGHT);
            middleSeries.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            middleSeries.setLineWidth(1.0f);

            data.addDataSet(middleSeries);
        }

        chart.getAxisRight().setAxisLineColor(color);
        chart.getAxisRight().setTextColor(color);
        chart.getAxisRight().setDrawLabels(true);

        chart.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
            private NumberFormat mFormat;

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if (mFormat == null) {
                    mFormat = new DecimalFormat("0.0");
                }
                return mFormat.format(value) + "°C";
            }
        });

        chart.getAxisRight().setValueFormatter(new IAxisValueFormatter() {
            private NumberFormat mFormat;

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if (mFormat == null) {
                    mFormat = new DecimalFormat("0.0");
                }
                return mFormat.format(value) + "%";
            }
        });
    }

    /**
     * Plots the VPD of each reading on the left axis and, on the right, the same conditional
     * cumulative total g as HydrothermalTimeGraph. The unconditional total is not built here. The
     * VPD series keeps the data set's default axis, and neither axis minimum is fixed.
     */
    private void VPDGraph(long timeFrom, long timeTo, long step, LineData data) {
        List<Entry> firstChannel = new ArrayList<>();
        List<Entry> secondChannel = new ArrayList<>();

        // Cumulative sum
        double g = 0;

        int size = mData.size();

        for (int index = 0; index < size; index++) {
            weatherEntry weather = mData.get(index);
            if (weather.datetime < timeFrom || weather.datetime > timeTo)
                continue;

            float temperature = (float) weather.values[channelTemperature];
            float moisture = (float) weather.values[channelAirHumidity];

            if (temperature < 0)
                temperature = 0.0f;

            float vpd = (float) ((1 - moisture/100) * 6.11 * Math.exp(17.47 * temperature / (temperature + 239)));

            // Uses the same clamped temperature and formula as HydrothermalTimeGraph, so both
            // graphs give the same g for the same window.
            firstChannel.add(new Entry((weather.datetime) / step, vpd));

            // Fifteen minutes contribution to thermal time
            double dt = 0.25 / (1330.1 - 116.19 * temperature + 2.6256 * temperature * temperature);

            float rain = (float) weather.values[channelPrecipitation];
            float wetness = (float) weather.values[channelLeafMoistening];

            if (rain > 0.0 || wetness < 0.1 || vpd <= 4.5) {
                g += dt;
            }

            secondChannel.add(new Entry((weather.datetime) / step, (float) g));
        }

        final String topText = getString(R.string.vapour_pressure_deficit);

        LineDataSet topSeries = new LineDataSet(firstChannel, topText);
        int color = Color.argb(100, 0, 255, 0);

        topSeries.setColor(color);
        topSeries.setCircleColor(color);
        topSeries.setValueTextColor(color);
        topSeries.setDrawCircles(false);
        topSeries.setFillColor(color);
        topSeries.setDrawValues(false);

        topSeries.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        topSeries.setDrawFilled(true);
        topSeries.setFillDrawable(ContextCompat.getDrawable(this, R.drawable.fade_green));

        final String middleText = getString(R.string.hydro_thermal_time);

        LineDataSet middleSeries = new LineDataSet(secondChannel, middleText);
        color = Color.rgb(255, 64, 64);

        middleSeries.setColor(color);
        middleSeries.setCircleColor(color);
        middleSeries.setValueTextColor(color);
        middleSeries.setDrawCircles(false);
        middleSeries.setFillColor(color);
        middleSeries.setDrawValues(false);
        middleSeries.setAxisDependency(YAxis.AxisDependency.RIGHT);
        middleSeries.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        middleSeries.setLineWidth(1.5f);

        data.addDataSet(topSeries);
        data.addDataSet(middleSeries);

        chart.getAxisRight().setDrawLabels(true);

        chart.getAxisRight().setAxisLineColor(Color.WHITE);
        chart.getAxisRight().setTextColor(Color.WHITE);

        chart.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
            private NumberFormat mFormat;

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if (mFormat == null) {
                    mFormat = new DecimalFormat("0.0");
                }
                return mFormat.format(value);
            }
        });

        chart.getAxisRight().setValueFormatter(new IAxisValueFormatter() {
            private NumberFormat mFormat;

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if (mFormat == null) {
                    mFormat = new DecimalFormat("0.0");
                }
                return mFormat.format(value);
            }
        });
    }


    /**
     * Reads the cache that saveData wrote to the app-private file "cache" + station key. Layout:
     * int version and long record count, then per record a long time, an int count with that many
     * doubles, and from version 2 an int count with the computed doubles. A missing or truncated
     * file is caught, and the records read before the failure are returned; the list is never
     * null.
     */
    protected ArrayList<weatherEntry> loadData(String fileName) {
        ArrayList<weatherEntry> records = new ArrayList<>();

        fileName = "cache" + fileName;

        try (FileInputStream fis = getApplicationContext().openFileInput(fileName);
             DataInputStream dis = new DataInputStream(fis))
        {
            // Read version code
            int version = dis.readInt();

            // Read number of records
            long recordsCount = dis.readLong();

            // Read each record
            for (long i = 0; i < recordsCount; i++) {
                weatherEntry entry = new weatherEntry();

                // Read the datetime as a long
                entry.datetime = dis.readLong();

                // Read the values array length
                int valuesLength = dis.readInt();
                entry.values = new double[valuesLength];

                // Read each value in the values array
                for (int j = 0; j < valuesLength; j++) {
                    entry.values[j] = dis.readDouble();
                }

                // computed stays null when a version 1 file has no such block or when the stored
                // count is 0. This matches the 0 that saveData writes for a null array.
                entry.computed = null;

                if (version >= 2) {
                    int size = dis.readInt();
                    if (size > 0) {
                        entry.computed = new double[size];

                        for (int j = 0; j < size; j++)
                            entry.computed[j] = dis.readDouble();
                    }
                }

                records.add(entry);
            }

            // Close the streams
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return records;
    }

    /**
     * Rewrites the whole cache file for the station in the version 2 layout that loadData reads.
     * openFileOutput with MODE_PRIVATE replaces the previous contents. Failures are only printed.
     */
    protected void saveData(ArrayList<weatherEntry> records, String fileName) {
        fileName = "cache" + fileName;

        int version = 2;

        try (FileOutputStream fos = getApplicationContext().openFileOutput(fileName, MODE_PRIVATE);
             DataOutputStream dos = new DataOutputStream(fos)) {

            // Write version code
            dos.writeInt(version);

            // Write number of records
            dos.writeLong(records.size());

            // Write each record
            for (weatherEntry entry : records) {
                // Write the datetime as a long
                dos.writeLong(entry.datetime);

                // Write the length of the values array
                dos.writeInt(entry.values.length);

                // Write each value in the values array
                for (double value : entry.values) {
                    dos.writeDouble(value);
                }

                // Writing 0 for a missing computed array keeps the count field that loadData
                // expects in every version 2 record.
                if (entry.computed != null) {
                    dos.writeInt(entry.computed.length);

                    for (double value : entry.computed)
                        dos.writeDouble(value);

                } else {
                    dos.writeInt(0);
                }
            }

            // Flush the stream
            dos.flush();

            // Close the streams
            dos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the distinct non-null station districts into a sorted set. The localised "all"
     * entry is prefixed with a space, which sorts before letters, so it comes first in the list
     * passed to PrefsActivity.
     */
    protected void initDistricts() {
        DataManager dm = DataManager.getInstance();

        dm.mDistricts = new TreeSet<>();
        dm.mDistricts.add(" " + getString(R.string.all));

        Iterator<Map.Entry<Long, StationData>> it = dm.mStationsData.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, StationData> pair = it.next();

            if (pair.getValue().district != null && !dm.mDistricts.contains(pair.getValue().district))
                dm.mDistricts.add(pair.getValue().district);
        }
    }

    /**
     * Resets all six columns to -1. Then, for each type, takes the data column of the first
     * channel of that type in list order. The location must be a known key, and the callers check
     * this first.
     */
    protected void initChannelInfo(long location) {
        DataManager dm = DataManager.getInstance();

        StationData newstation = dm.mStationsData.get(location);

        channelTemperature = -1;
        channelGroundTemperature = -1;
        channelAirHumidity = -1;
        channelSoilHumidity = -1;
        channelPrecipitation = -1;
        channelLeafMoistening = -1;

        // Use first channel of given type, although there can be multiple of same type.
        for (int i = 0; i < newstation.channels.length; i++) {
            if (channelTemperature < 0 && ChannelType.AirTemperature == newstation.channels[i].type)
                channelTemperature = newstation.channels[i].channel;

            if (channelGroundTemperature < 0 && ChannelType.GroundTemperature == newstation.channels[i].type)
                channelGroundTemperature = newstation.channels[i].channel;

            if (channelAirHumidity < 0 && ChannelType.AirHumidity == newstation.channels[i].type)
                channelAirHumidity = newstation.channels[i].channel;

            if (channelSoilHumidity < 0 && ChannelType.SoilHumidity == newstation.channels[i].type)
                channelSoilHumidity = newstation.channels[i].channel;

            if (channelPrecipitation < 0 && ChannelType.Precipitation == newstation.channels[i].type)
                channelPrecipitation = newstation.channels[i].channel;

            if (channelLeafMoistening < 0 && ChannelType.LeafMoistening == newstation.channels[i].type)
                channelLeafMoistening = newstation.channels[i].channel;
        }
    }

    /**
     * Merges a download result into mData, rewrites the cache and redraws. A null result counts as
     * a connection failure and leaves the data unchanged.
     */
    @Override
    public void updateFromDownload(String result) {
        if (result != null) {
            // Update only if there already is some data
            if (mData != null && mData.size() != 0) {
                ArrayList<weatherEntry> ws = parser.parseJson(result);

                // If the download reaches further back than the cache, it replaces mData outright.
                // Otherwise only entries newer than the newest cached one are appended, so the
                // reading at the request's start time is not duplicated. For example, with a cache
                // up to time T, a result covering T to T+1800 adds only the two later quarter-hour
                // readings.
                if (ws.size() > 0 && ws.get(0).datetime < mData.get(0).datetime) {
                    mData = ws;
                } else {
                    long newest = mData.get(mData.size() - 1).datetime;

                    for (weatherEntry entry : ws) {
                        // Skip already cached weather entries
                        if (entry.datetime <= newest)
                            continue;

                        // Extend mData with new ones
                        mData.add(entry);
                    }
                }
            } else {
                // Without cached readings the parsed result is taken as is.
                mData = parser.parseJson(result);
            }

            String fileName = String.valueOf(mLocation);
            // The cache is saved even when nothing new arrived; the first successful download
            // creates the file.
            saveData(mData, fileName);

            // Nothing to show
            if (mData.isEmpty())
                mDataText.setText(R.string.empty_data);
            else
                updateGraph();
        } else {
            mDataText.setText(getString(R.string.connection_error));
        }
    }

    /**
     * Lets the download side check connectivity through the activity's system services.
     */
    @Override
    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Clears the busy flag so the next fetchData can start a download, and tells the fragment to
     * cancel whatever it still runs.
     */
    @Override
    public void finishDownloading() {
        mDownloading = false;
        if (mNetworkFragment != null) {
            mNetworkFragment.cancelDownload();
        }
    }

    @Override
    public void onProgressUpdate(int progressCode, int percentComplete) {
        // Show percentage while the input stream is processed
        if (progressCode == Progress.PROCESS_INPUT_STREAM_IN_PROGRESS) {
            // Shown as bare percent text; the next updateGraph replaces it.
            mDataText.setText(percentComplete + "%");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs after onCreate and after returning from PrefsActivity. The station stored in the
     * activity's own preferences is compared with the one in the default preferences file, named
     * package name plus _preferences, which is the file PreferenceManager uses. On a change, mData
     * is emptied so that updateGraph loads the new station's cache, and fetchData then requests
     * fresh readings.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.d("Main", "onResume");

        SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
        String oldPositionString = pref.getString("location", "11359220");

        // Retrieve location highlighted in settings
        String preferencesName = getApplicationContext().getPackageName() + "_preferences";
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(preferencesName, MODE_PRIVATE);
        String positionString = preferences.getString("location", "11359220");
        mLocation = Long.parseLong(positionString);

        // Key that will be shown: the default, unless the preferred station is known.
        String newPositionString = "11359220";

        if (!DataManager.getInstance().mStationsData.containsKey(mLocation)) {
            mLocation = Long.valueOf("11359220");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("location", "11359220");
            editor.apply();
        } else {
            // Use the station from preferences if it is known
            newPositionString = positionString;
        }

        // If location has changed, store it and reload channels and data
        if (!newPositionString.equals(oldPositionString)) {
            // Stores the new location, so the next onResume sees no change and does not reload.
            saveSettings();

            initChannelInfo(mLocation);

            mDataText.setText(R.string.empty_data);

            if (mData != null)
                mData.clear();

            // The new station may lack the channels that the previous combined graph needed.
            // updateGraph still cuts indices past the station's channel count.
            if (!graphSupported(mDataIndex))
                mDataIndex = 0;

            updateGraph();
        }

        // Runs on every resume, so returning to the app downloads new readings once the station's
        // update interval has passed.
        fetchData();

        boolean isMonitoring = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("monitor_temperature", false);

        // Scheduling uses REPLACE under a fixed name, so resuming again restarts the pending run
        // instead of adding another.
        if (isMonitoring) {
            Log.d("Main", "Monitoring enabled, background work planned");
            scheduleUniqueWork();
            setupNotification();
        }
        else {
            Log.d("Main", "Monitoring disabled");
        }
    }

    /**
     * Shows the label and value of the tapped series, and the time restored from its quarter-hour
     * x value: x * 900 * 1000 gives epoch milliseconds.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {
        if (e == null)
            return;

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));

        final DecimalFormat decimalFormat = new DecimalFormat("0.0");

        final long step = 15*60;
        final long quarterHour = (long) e.getX();
        final long mS = quarterHour * step * 1000;
        final Date date = new Date(mS);

        // The data set index from the highlight picks the series label, which matters when several
        // series overlap.
        mPickedText.setText(chart.getData().getDataSets().get(h.getDataSetIndex()).getLabel() + "   " + decimalFormat.format(e.getY()));
        mPickedTime.setText(sdf.format(date));
    }

    @Override
    public void onNothingSelected() {

    }

    @Override
    public void onChartGestureStart(MotionEvent me,
                                    ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartLongPressed(MotionEvent me) {

    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {

    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {

    }

    /**
     * Accepts every non-negative index. For -1 to -6 it checks the channel columns that graph
     * reads, and any other negative index is rejected. -2 needs only one of precipitation, soil
     * humidity or air humidity.
     */
    protected Boolean graphSupported(int index) {
        boolean result = true;

        if (index < 0) {
            switch (index) {
                case -6:
                case -5:
                    if (channelTemperature < 0 || channelAirHumidity < 0 || channelPrecipitation < 0 || channelLeafMoistening < 0)
                        result = false;
                    break;

                case -4:
                    if (channelPrecipitation < 0 || channelLeafMoistening < 0)
                        result = false;
                    break;

                case -3:
                    if (channelTemperature < 0 || channelAirHumidity < 0)
                        result = false;
                    break;

                case -2:
                    /**
                     * There can be combination of multiple soil humidity sensors and precipitation
                     * sensors, so return false only if none of them is present
                     */
                    if (channelPrecipitation < 0 && channelSoilHumidity < 0 && channelAirHumidity < 0 )
                        result = false;
                    break;

                case -1:
                    if (channelTemperature < 0 )
                        result = false;
                    break;

                default:
                    result = false;
            }
        }

        return result;
    }

    /**
     * Clears the picked value, then reacts only to a mainly vertical fling faster than 100.
     * Downward (positive velocityY) steps to the previous supported index, wrapping below -6 to
     * the last channel. Upward steps to the next one, wrapping past the last channel to -6. With 3
     * channels and all combined graphs supported, upward from 2 goes to -6 and downward from -6
     * goes to 2.
     */
    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
        mPickedText.setText("");
        mPickedTime.setText("");

        // Vertical fling
        if (Math.abs(velocityY) > Math.abs(velocityX) && Math.abs(velocityY) > 100.0f) {

            DataManager dm = DataManager.getInstance();
            StationData stationData = dm.mStationsData.get(mLocation);

            // With no readings the index stays unchanged, because there is nothing to redraw.
            if (mData == null || mData.isEmpty())
                return;

            if (velocityY > 0f) {
                do mDataIndex--; while (mDataIndex >= -6 && !graphSupported(mDataIndex));

                if (mDataIndex < -6)
                    mDataIndex = stationData.channels.length - 1;

            } else {
                do {
                    mDataIndex++;

                    if (mDataIndex >= stationData.channels.length)
                        mDataIndex = -6;

                } while (!graphSupported(mDataIndex));
            }

            // Redraws, then saves, so the chosen graph survives a restart.
            updateGraph();

            saveSettings();
        }
    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {

    }

    /**
     * Returns the minutes until one minute past the next quarter hour. At minute 7 this is 15 - 7
     * + 1 = 9, firing at :16; at minute 0 it is 16, which skips the current quarter; at minute 15
     * it is 16, firing at :31.
     */
    private long calculateInitialDelay() {
        // Get the current time
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.MINUTE);

        // Calculate how many minutes to the next 15-minute interval plus one extra minute
        int initialDelayMinutes = 15 - (minutes % 15) + 1;

        Log.d("Main", "Minutes to next interval " + (15 - (minutes % 15)));

        return initialDelayMinutes;
    }

    /**
     * Enqueues one delayed MonitorWorker run under a fixed unique name with REPLACE, so a repeated
     * call cancels the pending run instead of adding one. While monitoring stays enabled, an
     * observer schedules the next run when this one finishes. This forms a chain of quarter-hour
     * runs, driven by observers tied to this activity's lifecycle. Each call also attaches
     * watchMonitoringWork to the same run.
     */
    private void scheduleUniqueWork() {
        // Calculate the initial delay to the next 15-minute interval
        long initialDelayMinutes = calculateInitialDelay();

        // Create a OneTimeWorkRequest with the initial delay
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(MonitorWorker.class)
                .setInitialDelay(initialDelayMinutes, TimeUnit.MINUTES)
                .build();

        // Enqueue the unique work
        WorkManager.getInstance(this).enqueueUniqueWork("WeatherMonitorInitialWork", ExistingWorkPolicy.REPLACE, workRequest);


        // The setting is read again because this method also runs from the finish observer, after
        // the user may have switched monitoring off.
        boolean isMonitoring = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("monitor_temperature", false);

        if (isMonitoring) {
            // Observe the initial work to schedule the next one when it finishes
            WorkManager.getInstance(this).getWorkInfoByIdLiveData(workRequest.getId()).observe(this, workInfo -> {
                if (workInfo != null && workInfo.getState().isFinished()) {
                    Log.d("Main", "Initial work finished");
                    scheduleUniqueWork();
                }
            });
        }
        else {
            Log.d("Main", "Monitoring off, won't plan another");
        }

        watchMonitoringWork(workRequest.getId());
    }

    /**
     * Observes the run until it reaches a final state, then plays the sound when the worker's
     * output sets conditionMet. A run without that output key counts as false and stays silent.
     */
    private void watchMonitoringWork(UUID workRequestId) {
        LiveData<WorkInfo> workInfoLiveData = WorkManager.getInstance(this).getWorkInfoByIdLiveData(workRequestId);
        workInfoLiveData.observe(this, workInfo -> {
            if (workInfo != null && workInfo.getState().isFinished()) {
                Log.d("Main", "Checking worker condition");
                boolean conditionMet = workInfo.getOutputData().getBoolean("conditionMet", false);
                if (conditionMet) {
                    Log.d("Main", "Worker condition met");
                    playRingtone();
                }
            }
        });
    }

    /**
     * Start of the current year in Unix seconds. showInfo uses it as the lower bound of its sums.
     */
    public long getUnixTimeOfStartOfYear() {
        // Get a Calendar instance
        Calendar calendar = Calendar.getInstance();

        // Set the calendar to January 1st of the current year
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Get the Unix time in milliseconds and convert to seconds
        return calendar.getTimeInMillis() / 1000L;
    }

    /**
     * Shows the message in a centred popup rather than a Toast so it can stay for 10 seconds. It
     * closes on a touch of its content, a touch outside it, or the timeout.
     */
    private void showCustomToast(Context context, String message, int textSizeInPixels) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.custom_toast, null);

        TextView text = layout.findViewById(R.id.custom_toast_message);
        text.setText(message);
        text.setTextSize(textSizeInPixels);
        text.setTypeface(Typeface.DEFAULT_BOLD);

        final PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        layout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        }, 10000);

        // Showing is posted to the content view's queue, so it happens once that view can host the
        // popup window.
        final View parentView = findViewById(android.R.id.content);
        parentView.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
            }
        });

        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                return true;
            }
        });
    }

    /**
     * Shows temperature sums since the start of the year in the popup. Days are told apart by the
     * UTC day of month, and hours by the 12-hour hour field in the device zone. A new day or hour
     * is detected whenever the value differs from the previous reading. A period's temperature is
     * (min + max)/2, and it is added only when the next period starts, so the current day and hour
     * are left out.
     */
    private void showInfo() {
        int size = mData.size();
        // Only data since the start of the year is summed. Without a temperature channel there is
        // nothing to sum and no info is shown.
        if (channelTemperature < 0)
            return;
        long timeFrom = getUnixTimeOfStartOfYear();

        int prevDay = -1;
        SimpleDateFormat sdfDay = new SimpleDateFormat("d");

        int prevHour = -1;
        SimpleDateFormat sdfHour = new SimpleDateFormat("h");

        // Sums of hourly average temperatures from zero and five degrees
        float t0 = 0;
        float t5 = 0;

        // Sums of daily average temperatures from zero and five degrees
        float t0d = 0;
        float t5d = 0;

        // Sum of hourly average temperatures at 7°C and above
        float t7w = 0;

        // Daily min and max
        float ymin = 999;
        float ymax = -999;

        // Hourly min and max
        float hmin = 999;
        float hmax = -999;

        for (int i = 0; i < size; i++) {
            weatherEntry weather = mData.get(i);

            if (weather.datetime < timeFrom)
                continue;

            float temperature = (float) weather.values[channelTemperature];

            int day, hour;

            Date date = new Date(weather.datetime * 1000);

            sdfDay.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dayStr = sdfDay.format(date);
            day = Integer.parseInt(dayStr);

            String hourStr = sdfHour.format(date);
            hour = Integer.parseInt(hourStr);

            // Evaluate one day min max
            if (day != prevDay) {
                // Daily sums: t0d adds the mean clamped at 0, and t5d adds how far the mean
                // exceeds 5. For min 2 and max 14 the mean is 8, which adds 8 and 3.
                if (prevDay >= 0) {
                    // Compute effective day temperature
                    float t = (ymin + ymax) / 2f;
                    if (t < 0f)
                        t = 0f;

                    t0d += t;

                    if (t < 5)
                        t = 5;

                    t5d += t - 5;
                }

                prevDay = day;
                // The new period's extremes restart from the reading that opened it.
                ymin = temperature;
                ymax = temperature;
            } else {
                // Not a new day? Recheck the boundaries with new min, max
                ymin = Math.min(ymin, temperature);
                ymax = Math.max(ymax, temperature);
            }

            if (hour != prevHour) {
                if (prevHour >= 0) {
                    // Hourly sums work like the daily ones, and t7w also adds the whole mean when
                    // it is 7 or more. For min 4 and max 10 the mean 7 adds 7 to t0, 2 to t5 and 7
                    // to t7w; a mean of 6.5 adds nothing to t7w.
                    float t = (hmin + hmax) / 2f;
                    if (t < 0f)
                        t = 0f;

                    t0 += t;

                    if (t < 5)
                        t = 5;

                    t5 += t - 5;

                    if (t >= 7)
                        t7w += t;
                }

                prevHour = hour;
                hmin = temperature;
                hmax = temperature;
            } else {
                // Not a new hour? Recheck the boundaries with new min, max
                hmin = Math.min(hmin, temperature);
                hmax = Math.max(hmax, temperature);
            }
        }

        // All five sums are rounded to whole numbers, each on its own line under its localised
        // label.
        String out = "";
        out += getString(R.string.daily_set_0) + "  ";
        out += String.format("%.0f", t0d) + "\n";
        out += getString(R.string.daily_set_5) + "  ";
        out += String.format("%.0f", t5d) + "\n";
        out += getString(R.string.hourly_set_0) + "  ";
        out += String.format("%.0f", t0) + "\n";
        out += getString(R.string.hourly_set_5) + "  ";
        out += String.format("%.0f", t5) + "\n";
        out += getString(R.string.hourly_sat_7) + "  ";
        out += String.format("%.0f", t7w);

        showCustomToast(this, out, 24);
    }

    /**
     * Make main menu icons always visible
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the notification permission request made in setupNotification.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permission granted!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Permission denied!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Creates the notification channel only when notification permission is already held.
     * Otherwise it requests permission and returns, so the channel is created on a later onResume
     * with monitoring still enabled.
     */
    private void setupNotification() {
        Log.d("Main", "Setup notification");
        // If permission is not granted, request it
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

            Log.d("Main", "No permission for notifications, requesting them");

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);

            return; // Return here, don't create notification yet
        }

        // If we have permission, create the notification channel
        createNotificationChannel();
    }

    /**
     * Registers a high-importance channel under CHANNEL_ID. Creating a channel again with the same
     * id updates the existing one rather than adding a second.
     */
    private void createNotificationChannel() {
        Log.d("Main", "creating notification channel");

        CharSequence name = "Monitor Worker Channel";
        String description = "Channel for Monitor Worker notifications";
        int importance = NotificationManagerCompat.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);
        NotificationManager notificationManager = getApplicationContext().getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }
}
