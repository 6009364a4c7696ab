/*
 * Callback that receives a string, a list of products and a connection error in one call.
 */
package com.ralvavan.dp.kioskkit.listener.subscription;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Product;
import java.util.List;

public interface TitleSubscriptionsListener {
    void callback(String s, List<Product> productList, ConnectionError connectionError);
}
