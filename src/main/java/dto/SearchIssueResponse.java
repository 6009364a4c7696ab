/*
 * Search answer that adds a list of issue ids to BaseResponse.
 */
package dto;

import java.util.List;

public class SearchIssueResponse extends BaseResponse {
    public List<String> issueIds;
}
