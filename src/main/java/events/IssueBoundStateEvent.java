package events;

/** Posted when the bound state of an issue changed; a null issueId means any issue. */
public class IssueBoundStateEvent {
    public String issueId;

    public IssueBoundStateEvent(String issueId) {
        this.issueId = issueId;
    }
}
