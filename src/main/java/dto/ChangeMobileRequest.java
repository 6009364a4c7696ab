/*
 * Carries a user's new mobile number, nation code and sms code.
 */
package dto;

public class ChangeMobileRequest {
    public String userId;
    public String mobile;
    public String nationCode;
    public String sms;
}
