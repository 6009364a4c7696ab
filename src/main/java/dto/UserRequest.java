/*
 * Request body holding only a user id.
 */
package dto;

public class UserRequest {
    public String userId;
}
