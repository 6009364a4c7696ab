package events;

/** Posted when the server asks the user to sign in again. */
public class ReSignInEvent {
}
