/*
 * Adds a coin count to the shared error code and message.
 */
package dto;

public class AlipayVerifyResponse extends BaseResponse {
    public int coin;
}
