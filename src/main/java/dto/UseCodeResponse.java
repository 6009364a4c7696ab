/*
 * Code answer: the user's coins, major code, bindings and banner path.
 */
package dto;

import java.util.List;

public class UseCodeResponse extends BaseResponse {
    public String userId;
    public int coin;
    public String majorCode;
    public List<String> binding;
    public String bannerPath;
}
