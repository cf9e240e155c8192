package app.events;

/**
 * Has no fields; it only says that the chosen city changed.
 */
public class CityChangeEvent {
}
