/*
 * Has no fields, so an instance serializes to an empty object.
 */
package dto;

public class ProductsRequest {
}
