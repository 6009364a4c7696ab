/*
 * A user's name, mobile, nation code, college, organization and profession.
 */
package dto;

public class ProfileResponse extends BaseResponse {
    public String username;
    public String mobile;
    public String nationCode;
    public String college;
    public String organization;
    public String profession;
}
