/*
 * Lists comment ids over the shared error code and message.
 */
package dto;

import java.util.List;

public class InteractionsResponse extends BaseResponse {
    public List<String> commentIds;
}
