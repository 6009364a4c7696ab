/*
 * Issue search request carrying a user, a keyword and paging values.
 */
package dto;

public class SearchIssueRequest {
    public String userId;
    public String keyword;
    public int page;
    public int limit;
}
