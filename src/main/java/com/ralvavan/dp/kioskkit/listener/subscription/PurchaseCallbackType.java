package com.ralvavan.dp.kioskkit.listener.subscription;

/**
 * Outcome of a purchase or subscription request.
 */
public enum PurchaseCallbackType
{
    SUCCESS,
    ERROR,
    CONNECTIVITY_ERROR,
    ALREADY_BOUGHT,
    USER_CANCEL,
    NO_PRODUCT,
    NO_TITLE
}
