/*
 * Pairs a user id with the trade number to be verified.
 */
package dto;

public class AlipayVerifyRequest {
    public String userId;
    public String tradeNo;
}
