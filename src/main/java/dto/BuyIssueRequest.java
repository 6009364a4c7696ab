/*
 * Names the client, user, issue and price of an issue purchase.
 */
package dto;

public class BuyIssueRequest {
    public String clientId;
    public String userId;
    public String issueId;
    public int price;
}
