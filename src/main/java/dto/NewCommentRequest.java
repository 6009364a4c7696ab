/*
 * Carries a user's comment text on one issue, named by id.
 */
package dto;

public class NewCommentRequest {
    public String userId;
    public String issueId;
    public String text;
}
