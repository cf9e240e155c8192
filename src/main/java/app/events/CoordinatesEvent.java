package app.events;

/**
 * Geocoded coordinates as strings, with the side they belong to: "from" or "to".
 */
public class CoordinatesEvent {
    private final String lat;
    private final String lon;
    private final String side;

    public CoordinatesEvent(String lat, String lon, String side) {
        this.lat = lat;
        this.lon = lon;
        this.side = side;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public String getSide() {
        return side;
    }
}
