/*
 * Asks, for a user, the categories whose ids are listed.
 */
package dto;

import java.util.List;

public class GetCategoriesRequest {
    public String userId;
    public List<String> categoryIds;
}
