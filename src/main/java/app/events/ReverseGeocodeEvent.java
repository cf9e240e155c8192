package app.events;

/**
 * Same shape as MapAddressEvent: four final strings set once, with no null checks on any of them.
 */
public class ReverseGeocodeEvent {
    private final String first;
    private final String second;
    private final String third;
    private final String fourth;

    public ReverseGeocodeEvent(String first, String second, String third, String fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    public String getThird() {
        return third;
    }

    public String getFourth() {
        return fourth;
    }


    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }
}
