/*
 * Carries four strings fixed at construction, each returned unchanged by its matching getter;
 * nothing is checked, so a getter returns null if null was passed.
 */
package app.events;

public class MapAddressEvent {
    private final String first;
    private final String second;
    private final String third;
    private final String fourth;

    public MapAddressEvent(String first, String second, String third, String fourth) {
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
