/*
 * Holds five final strings set only by the constructor; the getters return the coordinates exactly
 * as passed, with no parsing, validation or null checks.
 */
package app.events;

/**
 * An order status with the from and to coordinates as strings, fixed at construction.
 */
public class AddressEvent {
    private final String status;
    private final String latFrom;
    private final String lonFrom;
    private final String latTo;
    private final String lonTo;

    /**
     * Arguments are stored as ordered, so callers pass the start point before the end and latitude
     * before longitude.
     */
    public AddressEvent(String status, String latFrom, String lonFrom, String latTo, String lonTo) {
        this.status = status;
        this.latFrom = latFrom;
        this.lonFrom = lonFrom;
        this.latTo = latTo;
        this.lonTo = lonTo;
    }

    public String getLatFrom() {
        return latFrom;
    }

    public String getLonFrom() {
        return lonFrom;
    }

    public String getLatTo() {
        return latTo;
    }

    public String getLonTo() {
        return lonTo;
    }
}
