/*
 * Carries client id, mobile, nation code and sms code for a login.
 */
package dto;

public class LoginSmsRequest {
    public String clientId;
    public String mobile;
    public String nationCode;
    public String sms;
}
