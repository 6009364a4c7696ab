/*
 * Lists issue ids beside the shared error code and message.
 */
package dto;

import java.util.List;

public class GetUpdatedIssueIdsResponse extends BaseResponse {
    public List<String> issueIds;
}
