/*
 * Lists products beside the shared error code and message.
 */
package dto;

import java.util.List;

public class ProductsResponse extends BaseResponse {
    public List<Product2> products;
}
