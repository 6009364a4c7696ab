package com.ralvavan.dp.connection.model;

/**
 * Keys of the entities in the server replies.
 */
public enum Entity {
    PRODUCTS("products"),
    PRODUCT("product");

    private final String _value;

    Entity(String value) {
        _value = value;
    }

    public String getValue() {
        return _value;
    }
}
