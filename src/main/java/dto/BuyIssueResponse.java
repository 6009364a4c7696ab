/*
 * Purchase answer: issue id, coin count and the issue's path strings.
 */
package dto;

import java.util.List;

public class BuyIssueResponse extends BaseResponse {
    public String issueId;
    public int coin;
    public List<String> issuePaths;
}
