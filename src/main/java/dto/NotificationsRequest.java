/*
 * Pages a user's notifications, or asks all of them, with sort field and direction.
 */
package dto;

public class NotificationsRequest {
    public String userId;
    public int page;
    public int limit;
    public int offset;
    public boolean getAll;
    public String sortBy;
    public boolean ascending;
}
