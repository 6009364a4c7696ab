/*
 * A count and a list of notification items over the error fields.
 */
package dto;

import java.util.List;

public class NotificationsResponse extends BaseResponse {
    public int count;
    public List<NotificationItem> notifications;
}
