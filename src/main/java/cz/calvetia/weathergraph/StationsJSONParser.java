/*
 * Turns two JSON texts, usually read from app assets by loadJSONFromAsset, into channel data.
 * parseChannelSetsJson builds named arrays of channels. parseStationsJson then builds stations
 * keyed by id, copying or extending a named array when a station refers to it by its channelset
 * key. The set map must therefore be parsed first and passed in. Both parsers share
 * readChannelData for each channel object.
 */
package cz.calvetia.weathergraph;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class StationsJSONParser {

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it as UTF-8; any
     * IOException is printed and null is returned instead of text.
     */
    public String loadJSONFromAsset(Context context, String fileName) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(fileName);
            int size = is.available();
            final byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Builds one channel from its JSON object; id is required, while filter, type and name are set
     * only when present, so absent keys keep ChannelData's own defaults.
     */
    private ChannelData readChannelData(JSONObject e) {
        ChannelData channelData = new ChannelData();

        // json-simple yields whole numbers as Long; toIntExact throws ArithmeticException if the
        // id lies outside int range.
        channelData.channel = Math.toIntExact((long)e.get("id"));

        if (e.containsKey("filter"))
            channelData.average = (boolean) e.get("filter");

        if (e.containsKey("type"))
            channelData.type = ChannelType.fromString((String) e.get("type"));

        if (e.containsKey("name"))
            channelData.name = (String) e.get("name");

        return channelData;
    }

    /**
     * Returns stations ordered by ascending id; a station with show set to false, or with neither
     * channels nor channelset, is skipped. If the top-level text cannot be parsed, the returned
     * map is empty.
     */
    public TreeMap<Long, StationData> parseStationsJson(String jsonData, Map<String, ChannelData[]> channelSets) {
        TreeMap<Long, StationData> stations = new TreeMap<Long, StationData>();

        JSONParser parser = new JSONParser();
        try {
            JSONArray array = (JSONArray) parser.parse(jsonData);
            System.out.println("Stations: " + array.size());
            for (Object raw : array)
            {
                // An entry that cannot be read is left out; the entries after it are still read.
                try {
                    JSONObject e = (JSONObject) raw;
                    // A show value that is not a boolean throws ClassCastException, so that entry
                    // is dropped by the catch below.
                    if (e.containsKey("show") && (boolean)e.get("show") == false)
                        continue;
                    if (!e.containsKey("channels") && !e.containsKey("channelset"))
                        continue;

                    StationData data = new StationData();
                    Object id = e.get("id");
                    // The id may be a JSON number or a numeric string; a non-numeric string throws
                    // and drops the entry.
                    if (id instanceof Long)
                        data.id = (Long)id;
                    if (id instanceof String)
                        data.id = Long.parseLong((String)id);
                    if (e.containsKey("name"))
                        data.location = (String)e.get("name");
                    if (e.containsKey("refresh"))
                        data.updateRate = (Long)e.get("refresh");
                    if (e.containsKey("district"))
                        data.district = (String)e.get("district");

                    //Default value
                    if (data.updateRate <= 0)
                        data.updateRate = 15;

                    if (e.containsKey("lat")) {
                        Object lat = e.get("lat");
                        // json-simple reads decimals as Double but whole numbers as Long, so a
                        // latitude written like 50 matches neither branch and is not set here.
                        if (lat instanceof Double)
                            data.latitude = (Double)lat;
                        if (lat instanceof String)
                            data.latitude = Double.parseDouble((String)lat);
                    }
                    if (e.containsKey("lng")) {
                        Object lng = e.get("lng");
                        if (lng instanceof Double)
                            data.longitude = (Double)lng;
                        if (lng instanceof String)
                            data.longitude = Double.parseDouble((String)lng);
                    }

                    // Without a channelset, the station's own channels become the full list; with
                    // one, the station's channels are appended after the set's.
                    boolean channelset = e.containsKey("channelset");
                    if (!channelset)
                    {
                        JSONArray channels = (JSONArray)e.get("channels");

                        data.channels = new ChannelData[channels.size()];
                        int i = 0;
                        for (Object chan : channels) {
                            data.channels[i] = readChannelData((JSONObject) chan);
                            i++;
                        }
                    }
                    else {
                        String channelsetName = e.get("channelset").toString();
                        // With no local channels, the station receives the very array held in
                        // channelSets, so every station naming that set shares one array.
                        if (e.containsKey("channels")) {
                            JSONArray channels = (JSONArray) e.get("channels");

                            int localCount = channels.size();
                            // A channelset name absent from channelSets makes get return null, and
                            // the resulting NullPointerException drops this station.
                            int csetCount = channelSets.get(channelsetName).length;
                            // copyOf pads with nulls to the combined length, and the loop below
                            // fills them; e.g. a 3-channel set plus 2 local channels gives length
                            // 5, with slots 0–2 holding the set's own ChannelData objects and 3–4
                            // the new ones.
                            data.channels = Arrays.copyOf(channelSets.get(channelsetName), localCount + csetCount);
                            int indexOfChannel = data.channels[csetCount-1].channel;

                            //Copy rest
                            int i = csetCount;
                            for (Object chan : channels) {
                                data.channels[i] = readChannelData((JSONObject) chan);
                                i++;
                            }
                        } else {
                            //Copy whole

                            data.channels = channelSets.get(channelsetName);
                        }


                    }
                    // A later entry with the same id replaces an earlier one.
                    stations.put(data.id, data);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stations;
    }

    /**
     * Returns channel arrays keyed by each entry's set name; an entry without channels is skipped
     * and a repeated name replaces the earlier array.
     */
    public Map<String, ChannelData[]> parseChannelSetsJson(String jsonData) {
        Map<String, ChannelData[]> sets = new HashMap<String, ChannelData[]>();


        JSONParser parser = new JSONParser();
        try {
            JSONArray array = (JSONArray) parser.parse(jsonData);

            System.out.println("Channel sets: " + array.size());
            for (Object raw : array)
            {
                // Unlike parseStationsJson, entries are not guarded one by one: any exception
                // other than ParseException, such as a missing set key making toString fail,
                // leaves this method.
                JSONObject e = (JSONObject) raw;
                String setname = e.get("set").toString();
                if (!e.containsKey("channels"))
                    continue;
                JSONArray channels = (JSONArray)e.get("channels");
                ChannelData[] set = new ChannelData[channels.size()];
                int i = 0;
                for (Object chan : channels) {
                    ChannelData channelData = readChannelData((JSONObject) chan);
                    set[i] = channelData;
                    i++;
                }
                sets.put(setname, set);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return sets;
    }

}
