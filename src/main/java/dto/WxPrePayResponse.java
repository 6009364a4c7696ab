/*
 * Prepay answer carrying the fields a payment call is signed with, plus the trade number.
 */
package dto;

public class WxPrePayResponse extends BaseResponse {
    public String merchantId;
    public String prepayId;
    public String nonceStr;
    public String timestamp;
    public String packageValue;
    public String sign;
    public String extraData;
    public String outTradeNo;
}
