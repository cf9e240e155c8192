/*
 * Wraps one string, fixed at construction and returned unchanged by getValue.
 */
package app.events;

public class TextHolder {
    private final String value;

    public TextHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
