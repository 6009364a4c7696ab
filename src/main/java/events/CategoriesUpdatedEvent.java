package events;

/** Posted when category info has been fetched from the server. */
public class CategoriesUpdatedEvent {
}
