/*
 * Carries client id, mobile, nation code and password for a login.
 */
package dto;

public class LoginPasswordRequest {
    public String clientId;
    public String mobile;
    public String nationCode;
    public String password;
}
