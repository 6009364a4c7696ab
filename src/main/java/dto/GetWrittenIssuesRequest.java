/*
 * Asks a user's written issues, with a role and a name.
 */
package dto;

public class GetWrittenIssuesRequest {
    public String userId;
    public String role;
    public String name;
}
