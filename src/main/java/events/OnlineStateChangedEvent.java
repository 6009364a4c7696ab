package events;

/** Posted when the user signs in or out. */
public class OnlineStateChangedEvent {
}
