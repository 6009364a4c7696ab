package events;

/** Asks the main screen to open an issue page; fromComment also shows progress while it loads. */
public class OpenIssueEvent {
    public String issueId;
    public boolean fromComment;
}
