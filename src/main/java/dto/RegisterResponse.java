/*
 * Returns the account's id, name, coin, role and profile fields over the error fields.
 */
package dto;

public class RegisterResponse extends BaseResponse {
    public String userId;
    public String username;
    public int coin;
    public String role;
    public String orgCode;
    public String college;
    public String organization;
    public String profession;
}
