/*
 * Carries mobile, nation code, invite code, sms code and password to register.
 */
package dto;

public class RegisterRequest {
    public String mobile;
    public String nationCode;
    public String inviteCode;
    public String sms;
    public String password;
}
