/*
 * Asks one issue's comments for a user, by page, limit and offset.
 */
package dto;

public class IssueCommentsRequest {
    public String userId;
    public String issueId;
    public int page;
    public int limit;
    public int offset;
}
