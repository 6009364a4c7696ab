/*
 * Request body pairing a user id with a searched keyword.
 */
package dto;

public class TouchKeywordRequest {
    public String userId;
    public String keyword;
}
