/*
 * One notification: a title, a text and a validAt time as long.
 */
package dto;

public class NotificationItem {
    public String title;
    public String text;
    public long validAt;
}
