package events;

/** Posted after a code has been used, so bindings to majors may have changed. */
public class UseCodeEvent {
}
