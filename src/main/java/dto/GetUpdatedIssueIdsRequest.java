/*
 * Pairs a user id with a time held as a long.
 */
package dto;

public class GetUpdatedIssueIdsRequest {
    public String userId;
    public long time;
}
