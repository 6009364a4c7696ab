/*
 * Gives issue stats plus a string-to-string names map over the error fields.
 */
package dto;

import com.pelnenex.gongchengshibaodian.net.model.IssueStats;
import java.util.List;
import java.util.Map;

public class IssueStatsResponse extends BaseResponse {
    public List<IssueStats> stats;
    public Map<String, String> names;
}
