/*
 * Callback that receives a list of subscription products together with a connection error
 * argument.
 */
package com.ralvavan.dp.kioskkit.listener.subscription;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Product;
import java.util.List;

public interface AllUserSubscriptionsListener {
    void callback(List<Product> list, ConnectionError connectionError);
}
