/*
 * Request asking to verify the trade number of a user's payment.
 */
package dto;

public class WxVerifyRequest {
    public String userId;
    public String tradeNo;
}
