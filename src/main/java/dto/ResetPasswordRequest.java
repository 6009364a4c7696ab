/*
 * Password reset request: mobile, nation code, SMS code, new password and encrypted flag.
 */
package dto;

public class ResetPasswordRequest {
    public String mobile;
    public String nationCode;
    public String sms;
    public String password;
    public boolean encrypted;
}
