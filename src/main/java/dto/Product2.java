/*
 * One product: its id, its coin amount and a price as double.
 */
package dto;

public class Product2 {
    public String product_id;
    public int coin;
    public double price;
}
