/*
 * Starts MainActivity under Robolectric with a stored station id that matches no station, then
 * checks that it shows "Empty data", that the default id is written back to the preferences, and
 * what DataManager's shared instance loaded: the stations, the districts and one station's channel
 * list.
 */
package cz.calvetia.weathergraph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startWithoutCacheShowsEmptyDataOfTheDefaultStation() {
        // An unknown stored station falls back to the default one.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putString("location", "42").commit();

        // Only create() is run, so these checks see the state that onCreate leaves.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        assertEquals("Empty data", ((TextView) activity.findViewById(R.id.data_text)).getText().toString());
        // getPreferences reads the file named after the activity's class, which is the same
        // "MainActivity" file written above, so this sees the replaced id.
        assertEquals("11359220", activity.getPreferences(Context.MODE_PRIVATE).getString("location", null));

        DataManager dm = DataManager.getInstance();
        assertEquals("Březí u Mikulova", dm.mStationsData.get(11359220L).location);
        // The hidden station is left out.
        assertEquals(4, dm.mStationsData.size());
        assertArrayEquals(new Object[]{" All", "Břeclav", "Hodonín"}, dm.mDistricts.toArray());
        // The channel set comes first, the station's own channels follow.
        ChannelData[] channels = dm.mStationsData.get(11359220L).channels;
        assertEquals(7, channels.length);
        assertEquals(ChannelType.AirTemperature, channels[0].type);
        assertEquals(ChannelType.SoilHumidity, channels[4].type);
        assertTrue(channels[4].average);
        assertEquals(2, dm.mChannelSets.size());
    }
}
