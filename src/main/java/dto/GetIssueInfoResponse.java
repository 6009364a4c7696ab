/*
 * Answer whose nested issue object carries only a version string.
 */
package dto;

public class GetIssueInfoResponse extends BaseResponse {
    public Issue issue;

    public static class Issue {
        public String version;
    }
}
