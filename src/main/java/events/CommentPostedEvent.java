package events;

import com.pelnenex.gongchengshibaodian.net.model.Comment;

/** Posted when a comment or reply has been posted; carries the updated comment. */
public class CommentPostedEvent {
    public Comment comment;
}
