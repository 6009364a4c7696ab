package events;

/** Posted after the reader has been closed. */
public class ReaderClosedEvent {
}
