/*
 * Asks, for a user, the comments whose ids are listed.
 */
package dto;

import java.util.List;

public class CommentsByIdsRequest {
    public String userId;
    public List<String> commentIds;
}
