/*
 * Receives a list of ProductInfo, a moreToLoad flag and the connection error in one callback
 * method.
 */
package com.ralvavan.dp.connection.listener.product;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.List;

public interface ProductsInfoListener {

    void callback(List<ProductInfo> productsInfo, boolean moreToLoad, ConnectionError error);
}
