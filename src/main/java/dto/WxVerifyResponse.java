/*
 * Payment verification answer adding the resulting coin count to BaseResponse.
 */
package dto;

public class WxVerifyResponse extends BaseResponse {
    public int coin;
}
