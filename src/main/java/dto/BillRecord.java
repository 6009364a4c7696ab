/*
 * One bill history entry: its type, issue id, coin amount and timestamp.
 */
package dto;

public class BillRecord {
    public String type;
    public String issueId;
    public int coin;
    public long timestamp;
}
