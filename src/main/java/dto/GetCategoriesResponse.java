/*
 * Returns category infos beside the shared error code and message.
 */
package dto;

import com.pelnenex.gongchengshibaodian.net.model.CategoryInfo;
import java.util.List;

public class GetCategoriesResponse extends BaseResponse {
    public List<CategoryInfo> categories;
}
