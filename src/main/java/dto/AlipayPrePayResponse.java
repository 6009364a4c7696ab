/*
 * Adds an order id and an order info string to the shared error fields.
 */
package dto;

public class AlipayPrePayResponse extends BaseResponse {
    public String orderId;
    public String orderInfo;
}
