/*
 * Adds a cc user id and a token to the shared error fields.
 */
package dto;

public class LoginCcResponse extends BaseResponse {
    public String ccUserId;
    public String token;
}
