/*
 * Request body holding just a client id and a user id.
 */
package dto;

public class ClientRequest {
    public String clientId;
    public String userId;
}
