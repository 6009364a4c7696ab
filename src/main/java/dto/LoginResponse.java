/*
 * The account state a login returns: token, user id and name, coin balance, role, organization and
 * profile fields, banner path, and the owned and bound issue lists.
 */
package dto;

import java.util.List;

public class LoginResponse extends BaseResponse {
    public String token;
    public String userId;
    public String username;
    public String realName;
    public int coin;
    public int avatarVersion;
    public String role;
    public String orgCode;
    public String college;
    public String organization;
    public String profession;
    public List<String> ownedIssues;
    public List<String> binding;
    public String bannerPath;
    public String majorCode;
}
