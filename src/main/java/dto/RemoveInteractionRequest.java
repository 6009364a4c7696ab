/*
 * Request body naming a user and a comment, as two public strings.
 */
package dto;

public class RemoveInteractionRequest {
    public String userId;
    public String commentId;
}
