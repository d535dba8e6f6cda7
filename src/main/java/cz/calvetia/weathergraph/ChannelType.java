/*
 * Lists the measured quantity kinds, each paired with a text key, and fromString maps a key back
 * to its constant.
 */
package cz.calvetia.weathergraph;

enum ChannelType {
    Undefined(""), AirTemperature("AirTemp"), GroundTemperature("GroundTemp"), SoilTemperature("SoilTemp"), Precipitation("Precipitation"), LeafMoistening("LeafMoistening"),
    AirHumidity("AirHumidity"), SoilHumidity("SoilHumidity"), WindDirection("WindDirection"), WindStrength("WindStrength"), Pressure("Pressure"),
    Radiation("Radiation"), Voltage("Voltage");

    private String value;

    ChannelType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Searches the constants in order for an exact, case-sensitive key match. Text that matches
     * nothing, including null, returns null rather than Undefined.
     */
    public static ChannelType fromString(String text) {
        for (ChannelType c : ChannelType.values()) {
            if (c.getValue().equals(text)) {
                return c;
            }
        }
        return null;
    }
}
