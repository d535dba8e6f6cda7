/*
 * Holds one station's id, place, coordinates, channels and update rate, and sorts stations by
 * their location string.
 */
package cz.calvetia.weathergraph;

class StationData implements Comparable<StationData> {
    long id;
    String location;
    String district;
    double latitude;
    double longitude;
    ChannelData []channels;
    long updateRate;

    @Override
    public int compareTo(StationData o) {
        return this.location.compareTo(o.location);
    }
}
