/*
 * Asks, for a user, information on one issue by its id.
 */
package dto;

public class GetIssueInfoRequest {
    public String userId;
    public String issueId;
}
