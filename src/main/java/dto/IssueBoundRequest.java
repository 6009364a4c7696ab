/*
 * Names the client, user and issue whose bound state is asked.
 */
package dto;

public class IssueBoundRequest {
    public String clientId;
    public String userId;
    public String issueId;
}
