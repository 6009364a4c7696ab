/*
 * A list of comments and their count, over the shared error fields.
 */
package dto;

import com.pelnenex.gongchengshibaodian.net.model.Comment;
import java.util.List;

public class CommentsResponse extends BaseResponse {
    public int count;
    public List<Comment> comments;
}
