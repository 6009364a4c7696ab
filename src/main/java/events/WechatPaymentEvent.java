package events;

/** Posted when a WeChat payment has finished; reason tells why it failed. */
public class WechatPaymentEvent {
    public boolean success;
    public String reason;
}
