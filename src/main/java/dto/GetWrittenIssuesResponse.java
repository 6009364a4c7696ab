/*
 * Lists written issues as strings over the shared error fields.
 */
package dto;

import java.util.List;

public class GetWrittenIssuesResponse extends BaseResponse {
    public List<String> writtenIssues;
}
