/*
 * Profile answer that adds name, college, organization and profession to BaseResponse.
 */
package dto;

public class UpdateProfileResponse extends BaseResponse {
    public String username;
    public String college;
    public String organization;
    public String profession;
}
