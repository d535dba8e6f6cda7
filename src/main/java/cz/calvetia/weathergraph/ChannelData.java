/*
 * Holds one station channel's number, name, type and average flag.
 */
package cz.calvetia.weathergraph;

class ChannelData {
    int channel;
    boolean average;
    String name;
    ChannelType type;
}
