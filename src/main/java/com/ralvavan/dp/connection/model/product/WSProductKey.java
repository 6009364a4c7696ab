/*
 * Maps each constant to a fixed field name string, set once in the constructor and returned by
 * getValue.
 */
package com.ralvavan.dp.connection.model.product;

/**
 * Keys of the product request fields.
 */
public enum WSProductKey {
    PRODUCT_SKUS("skus"),
    PRODUCT_TYPES("types");

    private final String _value;

    WSProductKey(String value) {
        _value = value;
    }

    public String getValue() {
        return _value;
    }
}
