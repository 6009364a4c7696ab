/*
 * Asks one page, of limit entries, of a user's bills of one type.
 */
package dto;

public class BillRequest {
    public String userId;
    public String type;
    public int page;
    public int limit;
}
