/*
 * Prepay request naming the user and the product to pay for.
 */
package dto;

public class WxPrePayRequest {
    public String userId;
    public String productId;
}
