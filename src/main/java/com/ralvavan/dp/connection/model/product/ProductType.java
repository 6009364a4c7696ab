package com.ralvavan.dp.connection.model.product;

/**
 * Type of a product of the application, as the server names it.
 */
public enum ProductType {
    SUBSCRIPTION_PRODUCT("subscription");

    private final String _value;

    ProductType(String value) {
        _value = value;
    }

    public String getValue() {
        return _value;
    }
}
