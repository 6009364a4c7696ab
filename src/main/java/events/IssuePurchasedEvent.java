package events;

/** Posted when an issue has been bought. */
public class IssuePurchasedEvent {
    public String issueId;
}
