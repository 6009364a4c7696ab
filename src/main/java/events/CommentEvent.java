package events;

/** Asks the issue page to start writing a comment. */
public class CommentEvent {
}
