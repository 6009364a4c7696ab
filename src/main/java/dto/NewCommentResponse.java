/*
 * Returns one comment beside the shared error code and message.
 */
package dto;

import com.pelnenex.gongchengshibaodian.net.model.Comment;

public class NewCommentResponse extends BaseResponse {
    public Comment comment;
}
