/*
 * Receives products from a SKU lookup, with whether they came from cache and the error.
 */
package com.ralvavan.dp.kioskkit.listener.product;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Product;
import java.util.List;

public interface ProductsBySku {
    void callback(List<Product> subscriptionProducts, boolean isInCache, ConnectionError error);
}
