/*
 * Request asking the server to apply a code for a user.
 */
package dto;

public class UseCodeRequest {
    public String userId;
    public String code;
}
