package events;

/** Posted after the signed-in user's record has been saved. */
public class UserSavedEvent {
}
