/*
 * Turns a JSON text that is an array of arrays into a list of weatherEntry rows. parseJson parses
 * the whole text and hands each inner array to parseArrayEntry, which reads element 0 as the
 * timestamp and the rest as doubles. Non-array items, rows with fewer than two elements and rows
 * whose timestamp is not positive are dropped. A parse error is printed and returns an empty list,
 * since parsing fails before any row is added.
 */
package cz.calvetia.weathergraph;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class AlaJSONParser {
    static class weatherEntry {
        double []computed;
        long datetime;
        double []values;
    }

    public ArrayList<weatherEntry> parseJson(String jsonString) {
        ArrayList<weatherEntry> entries = new ArrayList<>();
        JSONParser parser = new JSONParser();
        try {
            Object obj = parser.parse(jsonString);
            JSONArray records = (JSONArray) obj;
            System.out.println("Records: " + records.size());
            // Iterate through the records (arrays)
            for (Object it : records) {
                System.out.println(it.toString());
                if (it instanceof JSONArray) {
                    JSONArray record = (JSONArray) it;
                    parseArrayEntry(entries, record);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return entries;
    }

    private void parseArrayEntry(List<weatherEntry> entries, JSONArray elements) {
        if (elements.size() > 1) {
            weatherEntry entry = new weatherEntry();
            // One slot per element after the timestamp, so a row [t, a, b] gives values of length
            // 2.
            entry.values = new double[elements.size() - 1];
            entry.computed = null;

            // Parse data from an array row.
            for (int i = 0; i < elements.size(); i++) {
                if (i == 0) {
                    entry.datetime = (long) elements.get(i);
                } else {
                    String tmp = elements.get(i).toString();
                    // An empty string is stored as 0.0 instead of being passed to parseDouble,
                    // which would throw.
                    if (tmp.isEmpty()) {
                        entry.values[i - 1] = 0.0;
                    } else {
                        entry.values[i - 1] = Double.parseDouble(tmp);
                    }
                }
            }

            // Make sure this is a sane entry.
            if (entry.datetime > 0)
                entries.add(entry);
        }
    }
}
