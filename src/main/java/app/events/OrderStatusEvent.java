package app.events;

/**
 * An order status with the car's position, as strings fixed at construction.
 */
public class OrderStatusEvent {
    private final String status;
    private final String latitude;
    private final String longitude;

    public OrderStatusEvent(String status, String latitude, String longitude) {
        this.status = status;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getStatus() {
        return status;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
