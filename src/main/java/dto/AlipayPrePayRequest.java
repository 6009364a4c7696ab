/*
 * Plain data holder pairing a user id with a product id.
 */
package dto;

public class AlipayPrePayRequest {
    public String userId;
    public String productId;
}
