/*
 * Asks, for a client, the statistics of each listed issue id.
 */
package dto;

import java.util.List;

public class IssueStatsRequest {
    public String clientId;
    public List<String> issueIds;
}
