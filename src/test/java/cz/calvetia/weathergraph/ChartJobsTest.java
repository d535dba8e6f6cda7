/*
 * Drives MainActivity's chart under Robolectric against a ReadingsServer process and checks the
 * range buttons, the vertical flings through graph sets, a tap's picked value, the drawn axis
 * labels and the info popup. Most tests begin in start, which writes the readings, stores the
 * station as "location" in the default preferences, builds and resumes the activity, and then
 * waits for the data text to report "Last update". The server is kept in a field so that
 * stopServer can end it after each test. The helpers read text views and dataset labels, send
 * synthetic touches, and record the text the chart draws onto a canvas.
 */
package cz.calvetia.weathergraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Jobs 4 to 8 on two days of readings, one every quarter hour up to midnight UTC: air temperature
 * 2, 4, 8 and 12 °C within each hour, humidity 60 %, 0.5 mm of precipitation a reading, and soil
 * moisture 30 and 36 % by turns.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartJobsTest {
    /**
     * Unix seconds of the latest UTC midnight, found by truncating the current time to whole days,
     * so a time of 3 × 86400 + 500 s gives 3 × 86400.
     */
    private static final long MIDNIGHT = System.currentTimeMillis() / 1000 / 86400 * 86400;

    /**
     * Set by start, or directly by a test that builds its own station, and closed after every
     * test.
     */
    private ReadingsServer server;

    /**
     * The preference is committed before the activity is built, so its first resume loads this
     * station; await gives up after 500 polls of 20 ms, and a load that never finishes then shows
     * up as a failed assertion further on.
     */
    private MainActivity start(long station, String... lines) throws Exception {
        server = new ReadingsServer();
        server.write(station, lines);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("location", String.valueOf(station)).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReadingsServer.await(() -> text(activity, R.id.data_text).contains("Last update"));
        return activity;
    }

    /**
     * 193 lines, 900 s apart, from two days before MIDNIGHT: the last line, i = 192, lands exactly
     * on MIDNIGHT (−172800 + 192 × 900 = 0) with temperature 2 (192 % 4 = 0) and moisture 30 (even
     * i).
     */
    private MainActivity startWithTwoDays() throws Exception {
        String[] lines = new String[2 * 96 + 1];
        for (int i = 0; i < lines.length; i++) {
            double temperature = new double[]{2, 4, 8, 12}[i % 4];
            lines[i] = (MIDNIGHT - 2 * 86400 + i * 900L) + "," + temperature + ",60,0.5,0," + (30 + 6 * (i % 2)) + ",10,9";
        }
        return start(11359220L, lines);
    }

    @After
    public void stopServer() {
        // Null when a test failed before any server was created.
        if (server != null)
            server.close();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the chart's dataset labels in drawing order, which is how the tests tell which graph
     * set a fling selected.
     */
    private static List<String> labels(MainActivity activity) {
        List<String> labels = new ArrayList<>();
        for (ILineDataSet set : ((LineChart) activity.findViewById(R.id.chart)).getData().getDataSets())
            labels.add(set.getLabel());
        return labels;
    }

    /**
     * Sends a vertical drag from the chart's centre: one down, three moves each a third of
     * distanceY at 10 ms steps, then up at 40 ms; a positive distance moves downward.
     */
    private static void fling(MainActivity activity, float distanceY) {
        LineChart chart = activity.findViewById(R.id.chart);
        long time = SystemClock.uptimeMillis();
        float x = chart.getWidth() / 2f;
        float y = chart.getHeight() / 2f;
        chart.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 3; i++)
            chart.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, MotionEvent.ACTION_MOVE, x, y + distanceY * i / 3, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, x, y + distanceY, 0));
    }

    /**
     * Sends a down and an up 50 ms apart at the same point, half way up the chart, so it reads as
     * a tap rather than a drag.
     */
    private static void tap(MainActivity activity, float x) {
        LineChart chart = activity.findViewById(R.id.chart);
        long time = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, chart.getHeight() / 2f, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, chart.getHeight() / 2f, 0));
    }

    /** Draws the chart and returns each text drawn, with its baseline after an '@'. */
    private static List<String> drawnTexts(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        LineChart chart = activity.findViewById(R.id.chart);
        // Only the drawText(String, float, float, Paint) overload is overridden, so text drawn
        // through any other overload is not recorded; the bitmap only gives the canvas the chart's
        // size.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text + "@" + y);
            }
        });
        return texts;
    }

    @Test
    public void rangeButtonsSetRedrawAndSaveTheRange() throws Exception {
        MainActivity activity = startWithTwoDays();
        // At the starting range, six hours back to MIDNIGHT holds 24 + 1 readings, both ends
        // included, and 25 × 0.5 mm = 12.5 mm.
        assertTrue(text(activity, R.id.data_text), text(activity, R.id.data_text).contains("Precipitation 12.5mm"));

        int[] buttons = {R.id.buttonHours, R.id.buttonDay, R.id.buttonDays, R.id.buttonWeek, R.id.buttonWeeks,
                R.id.buttonMonth, R.id.buttonMonths};
        long[] hours = {6, 24, 48, 168, 336, 744, 2184};
        // Clicks from the last button to the first, so every click changes the stored ViewRange,
        // and each value is checked in hours in the activity's private preferences.
        for (int i = buttons.length - 1; i >= 0; i--) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(hours[i], activity.getPreferences(Context.MODE_PRIVATE).getLong("ViewRange", 0));
        }
        activity.findViewById(R.id.buttonDay).performClick();
        // One day holds 96 + 1 readings, so 97 × 0.5 = 48.5 mm, and the 2 to 12 °C cycle supplies
        // the minimum and the maximum.
        assertTrue(text(activity, R.id.data_text), text(activity, R.id.data_text).contains("min 2.0°C max 12.0°C\n"));
        assertTrue(text(activity, R.id.data_text), text(activity, R.id.data_text).contains("Precipitation 48.5mm"));

        // A restart restores the range.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(text(restarted, R.id.data_text), text(restarted, R.id.data_text).contains("Precipitation 48.5mm"));
    }

    @Test
    public void readingsOutOfOrderShowTheAvailableSpan() throws Exception {
        // The later reading is written first, so the file's times run backwards.
        MainActivity activity = start(11359223L, (MIDNIGHT - 900) + ",5,50", (MIDNIGHT - 1800) + ",4,50");
        assertTrue(text(activity, R.id.data_text), text(activity, R.id.data_text).startsWith("Date out of range\nAvailable from "));
    }

    @Test
    public void verticalFlingsWalkTheGraphsAndWrap() throws Exception {
        MainActivity activity = startWithTwoDays();
        assertEquals(List.of("Air temperature"), labels(activity));

        // Each downward fling moves on to the next graph set; a set can hold several datasets.
        fling(activity, 300);
        assertEquals(List.of("Air temperature", "Soil temperature", "Ground temperature"), labels(activity));
        fling(activity, 300);
        assertEquals(List.of("Precipitation", "Soil moisture"), labels(activity));
        fling(activity, 300);
        assertEquals(List.of("Temperature", "Dew point", "Humidity"), labels(activity));
        fling(activity, 300);
        assertEquals(List.of("Precipitation", "Leaf moistening"), labels(activity));
        fling(activity, 300);
        assertEquals(List.of("Thermal time", "Hydro-thermal time"), labels(activity));
        fling(activity, 300);
        assertEquals(List.of("Vapour pressure deficit", "Hydro-thermal time"), labels(activity));
        fling(activity, 300);
        assertEquals(List.of("Ground temperature"), labels(activity));
        // Two more flings past "Ground temperature" reach the filtered soil moisture channel.
        fling(activity, 300);
        fling(activity, 300);
        // The filtered soil moisture channel is averaged over five readings, the middle one twice.
        List<Entry> averaged = ((LineChart) activity.findViewById(R.id.chart)).getData().getDataSets().get(0).getEntries();
        assertEquals("Soil moisture (avg)", labels(activity).get(0));
        // Centred on a 30 reading, the window is 30, 36, 30 twice, 36, 30 = 192, and 192 / 6 = 32;
        // centred on a 36 reading, it is 204 / 6 = 34. Adding two neighbouring entries makes the
        // check hold whichever parity entry 10 has.
        assertEquals(32f + 34f, averaged.get(10).getY() + averaged.get(11).getY(), 0.001f);
        // The selected channel is saved under DataIndex in the activity's private preferences.
        assertEquals(4, activity.getPreferences(Context.MODE_PRIVATE).getInt("DataIndex", 0));

        // Upwards from the last channel it wraps to -6.
        for (int i = 0; i < 3; i++)
            fling(activity, -300);
        assertEquals(List.of("Vapour pressure deficit", "Hydro-thermal time"), labels(activity));
    }

    @Test
    public void flingsSkipTheGraphsAStationLacks() throws Exception {
        // This station's lines carry only two values, temperature and humidity.
        MainActivity activity = start(11359223L, (MIDNIGHT - 900) + ",4,50", MIDNIGHT + ",5,50");
        fling(activity, 300);
        fling(activity, 300);
        fling(activity, 300);
        assertEquals(List.of("Temperature", "Dew point", "Humidity"), labels(activity));
        fling(activity, 300);
        // The fourth fling gives a humidity-only set, which the full station's walk never shows.
        assertEquals(List.of("Humidity"), labels(activity));
    }

    @Test
    public void aTapShowsTheNearestValueAndItsTime() throws Exception {
        MainActivity activity = startWithTwoDays();
        // One pixel inside the right edge, the nearest reading is the last one, at MIDNIGHT, with
        // 2 °C.
        tap(activity, ((LineChart) activity.findViewById(R.id.chart)).getWidth() - 1);

        assertEquals("Air temperature   2.0", text(activity, R.id.textPickedValue));
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));
        assertEquals(format.format(new Date(MIDNIGHT * 1000)), text(activity, R.id.textPickedDateTime));
    }

    @Test
    public void axisLabelsComeThroughTheFormattersAndTheCustomRenderer() throws Exception {
        MainActivity activity = startWithTwoDays();
        SimpleDateFormat hours = new SimpleDateFormat("HH:mm");
        hours.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));
        List<String> drawn = drawnTexts(activity);
        // Six hours have one label an hour, each one row.
        for (long hour = 0; hour <= 6; hour++) {
            // The '@' suffix makes each label match a whole drawn text, and the hours are
            // formatted in Prague time, as the chart draws them.
            String label = hours.format(new Date((MIDNIGHT - hour * 3600) * 1000)) + "@";
            assertTrue(drawn.toString(), drawn.stream().anyMatch(t -> t.startsWith(label)));
        }
        // The axis label for the data's 12 °C maximum is drawn exactly at the content area's top
        // edge.
        assertTrue(drawn.toString(), drawn.contains("12.0°C@" + ((LineChart) activity.findViewById(R.id.chart)).getViewPortHandler().getContentRect().top));

        // A week's labels have two rows, the date above the time by one text size.
        activity.findViewById(R.id.buttonWeek).performClick();
        SimpleDateFormat days = new SimpleDateFormat("d.M.");
        days.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));
        drawn = drawnTexts(activity);
        String date = days.format(new Date(MIDNIGHT * 1000)) + "@";
        String time = hours.format(new Date(MIDNIGHT * 1000)) + "@";
        // reduce((a, b) -> b) keeps the last matching text drawn, and its y is read back from
        // after the '@'.
        float dateY = Float.parseFloat(drawn.stream().filter(t -> t.startsWith(date)).reduce((a, b) -> b).get().split("@")[1]);
        float timeY = Float.parseFloat(drawn.stream().filter(t -> t.startsWith(time)).reduce((a, b) -> b).get().split("@")[1]);
        assertEquals(11f, timeY - dateY, 0.001f);

        // The temperature, humidity and dew point graph has °C on the left and % on the right.
        for (int i = 0; i < 3; i++)
            fling(activity, 300);
        drawn = drawnTexts(activity);
        // The 60 % humidity label comes from the right axis, and the 12 °C label from the left.
        assertTrue(drawn.toString(), drawn.stream().anyMatch(t -> t.startsWith("60.0%@")));
        assertTrue(drawn.toString(), drawn.stream().anyMatch(t -> t.startsWith("12.0°C@")));
    }

    @Test
    public void infoShowsThisYearsTemperatureSums() throws Exception {
        MainActivity activity = startWithTwoDays();
        // The popup is shown through posted work, so it is awaited on the main looper.
        shadowOf(activity).clickMenuItem(R.id.show_info);
        ReadingsServer.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);

        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Two days × 7 = 14, 2 × (7 − 5) = 4, 48 hours × 7 = 336, and 48 × (7 − 5) = 96.
        assertTrue(popup.isShowing());
        // Each day and hour counts the mean of its minimum 2 °C and maximum 12 °C, that is 7 °C.
        assertEquals("Daily sum from 0 °C  14\nDaily sum from 5 °C  4\nHourly sum from 0 °C  336\n"
                        + "Hourly sum from 5 °C  96\nHourly sum at 7 °C and above  336",
                ((TextView) popup.getContentView().findViewById(R.id.custom_toast_message)).getText().toString());
    }

    @Test
    public void infoOnAStationWithoutAirTemperatureShowsNoSums() throws Exception {
        // The station is added once the assets are read, before the resume that loads it.
        StationData station = new StationData();
        station.id = 11359229L;
        station.location = "Soil";
        station.district = "Znojmo";
        ChannelData soil = new ChannelData();
        soil.type = ChannelType.SoilHumidity;
        station.channels = new ChannelData[]{soil};
        server = new ReadingsServer();
        server.write(station.id, (MIDNIGHT - 900) + ",30");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("location", String.valueOf(station.id)).commit();
        // Only create runs here, so the station can be put into DataManager's map after the assets
        // are read but before the resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        DataManager.getInstance().mStationsData.put(station.id, station);
        try {
            MainActivity activity = controller.start().resume().visible().get();
            ReadingsServer.await(() -> text(activity, R.id.data_text).contains("Last update"));
            shadowOf(activity).clickMenuItem(R.id.show_info);
            // A soil-only station has no air temperature to sum, so the menu item shows no popup.
            assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        } finally {
            // Removed afterwards, because DataManager is a shared instance whose map would
            // otherwise outlive this test.
            DataManager.getInstance().mStationsData.remove(station.id);
        }
    }
}
