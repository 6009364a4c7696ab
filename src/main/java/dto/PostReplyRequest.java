/*
 * Carries a reply's text to a comment, with the id it targets.
 */
package dto;

public class PostReplyRequest {
    public String userId;
    public String commentId;
    public String text;
    public String replyTargetId;
}
