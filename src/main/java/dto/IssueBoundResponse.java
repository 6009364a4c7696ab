/*
 * Tells, for the issue id returned, whether it is bound.
 */
package dto;

public class IssueBoundResponse extends BaseResponse {
    public String issueId;
    public boolean bound;
}
