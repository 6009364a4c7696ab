/*
 * Names each remote operation the connection layer can call as a pair of string keys: a pattern
 * key, taken from the nested CCPattern enum, and a service key. Each constant stores its pattern
 * and service at construction, and getPattern and getService return them as plain strings. Callers
 * therefore see only strings and never reach CCPattern directly.
 */
package com.ralvavan.dp.connection;

import android.support.annotation.NonNull;

/**
 * Service keys repeat across patterns: "get" appears under CATEGORY, TITLE, STORE_MODEL and
 * others. A constant is identified only by its pattern and service keys together, so a new
 * constant must not reuse an existing pair.
 */
public enum CCService {
    ACCOUNT_CREATE(CCPattern.ACCOUNT, "create"),
    ACCOUNT_LOOKUP(CCPattern.ACCOUNT, "lookup"),
    ACCOUNT_LINK(CCPattern.ACCOUNT, "link"),
    ACCOUNT_UNLINK(CCPattern.ACCOUNT, "unlink"),
    ACCOUNT_METADATA(CCPattern.ACCOUNT, "getMetadata"),
    RIGHTS_UPDATE(CCPattern.RIGHTS, "update"),
    ACCOUNT_RESET_PASSWORD(CCPattern.ACCOUNT, "resetPassword"),
    CATEGORY_GET(CCPattern.CATEGORY, "get"),
    CATEGORY_GET_ALL(CCPattern.CATEGORY, "getAll"),
    CATEGORY_GET_ITEMS(CCPattern.CATEGORY, "getContent"),
    NAVIGATION_MENU_GET(CCPattern.NAVIGATION_MENU, "get"),
    ISSUE_GET(CCPattern.ISSUE, "getByIds"),
    ISSUE_GET_ALL(CCPattern.ISSUE, "getAll"),
    ISSUE_GET_LATEST(CCPattern.ISSUE, "getLatest"),
    ISSUE_SIMPLE_QUERY(CCPattern.ISSUE, "getWithSimpleQuery"),
    ISSUE_GET_WITH_SOURCE(CCPattern.ISSUE, "getIssueAndSource"),
    ISSUE_GET_LATEST_WITH_SOURCE(CCPattern.ISSUE, "getIssueAndSourceForTitle"),
    ISSUE_GET_SOURCE(CCPattern.ISSUE, "getSourceByZaveId"),
    @Deprecated
    ISSUE_LEGACY_GET_SOURCE(CCPattern.ISSUE, "getSource"),
    FEATURED_ITEM_GET(CCPattern.FEATURED_ITEM, "get"),
    ISSUE_GET_FROM_LIB(CCPattern.ISSUE, "getUserLibrary"),
    ISSUE_ADD_TO_LIB(CCPattern.ISSUE, "addInUserLibrary"),
    ISSUE_REMOVE_FROM_LIB(CCPattern.ISSUE, "removeFromUserLibrary"),
    NOTIFICATION_SUBSCRIBE(CCPattern.NOTIFICATION, "subscribe"),
    NOTIFICATION_LOCATION_UPDATE(CCPattern.NOTIFICATION, "update_location"),
    NOTIFICATION_CHANNELS_UPDATE(CCPattern.NOTIFICATION, "update_channel"),
    NOTIFICATION_UNSUBSCRIBE(CCPattern.NOTIFICATION, "unsubscribe"),
    TITLE_GET_SUBS(CCPattern.TITLE, "getAllCurrentSubscriptions"),
    PURCHASE_GET_ALL_SUBS(CCPattern.PURCHASE, "getUserSubscriptions"),
    TITLE_SUBSCRIBE(CCPattern.TITLE, "subscribe"),
    ISSUE_ACQUIRE(CCPattern.ISSUE, "add"),
    ISSUE_ACQUIRE_WITH_SUB(CCPattern.ISSUE, "selectIssue"),
    ISSUE_GET_ACQUIRED(CCPattern.ISSUE, "getPurchased"),
    ACCOUNT_RESET_PURCHASES(CCPattern.ACCOUNT, "clean"),
    PURCHASE_RESTORE(CCPattern.PURCHASE, "restore"),
    APP_PRODUCT_GET_FROM_SKU(CCPattern.APP_PRODUCT, "get"),
    VOUCHER_USE(CCPattern.VOUCHER, "redeem"),
    REMOTE_USER_DATA_GET(CCPattern.REMOTE_USER_DATA, "get"),
    REMOTE_USER_DATA_GET_ALL(CCPattern.REMOTE_USER_DATA, "getAll"),
    REMOTE_USER_DATA_ADD(CCPattern.REMOTE_USER_DATA, "add"),
    REMOTE_USER_DATA_REMOVE(CCPattern.REMOTE_USER_DATA, "remove"),
    SEARCH(CCPattern.SEARCH, ""),
    APP_METADATA_GET(CCPattern.APP_METADATA, ""),
    STORE_MODEL_GET(CCPattern.STORE_MODEL, "get"),
    STORE_MODEL_LOCALES(CCPattern.STORE_MODEL, "getLocalizations"),
    TITLE_GET(CCPattern.TITLE, "get"),
    TITLE_GET_ALL(CCPattern.TITLE, "getAll"),
    SSO_REQUIRE_SAML_AUTHENTICATION(CCPattern.SSO, "requireSamlAuthentication");

    /**
     * Set once by the constructor. It is kept as the enum rather than its string so that only keys
     * declared in CCPattern can be used.
     */
    @NonNull
    private CCPattern _pattern;

    /**
     * The operation name within the pattern. For SEARCH and APP_METADATA it is the empty string.
     */
    @NonNull
    private String _key;

    /**
     * Both arguments are literals in the constant list above, which keeps the non-null annotations
     * true for every constant.
     */
    CCService(@NonNull CCPattern pattern, @NonNull String service) {
        this._pattern = pattern;
        this._key = service;
    }

    /**
     * Resolves the stored CCPattern to its string. For ISSUE_GET this returns "issue", while
     * getService returns "getByIds".
     */
    @NonNull
    public String getPattern() {
        return _pattern.getKey();
    }

    @NonNull
    public String getService() {
        return _key;
    }


    /**
     * Private, so the pattern keys are reachable only through getPattern. Several constants reuse
     * one pattern: ISSUE is shared by more than a dozen services.
     */
    private enum CCPattern {
        ACCOUNT("account"),
        APP_METADATA("getSetupData"),
        APP_PRODUCT("applicationProduct"),
        CATEGORY("category"),
        ISSUE("issue"),
        FEATURED_ITEM("featuredItems"),
        NAVIGATION_MENU("navigationMenu"),
        NOTIFICATION("notification"),
        PURCHASE("purchase"),
        REMOTE_USER_DATA("dataUserCollection"),
        RIGHTS("rights"),
        SEARCH("search"),
        SSO("sso"),
        STORE_MODEL("storeModel"),
        TITLE("title"),
        VOUCHER("voucher");

        /**
         * The string that getPattern hands out for every CCService in this pattern.
         */
        @NonNull
        private String _key;

        CCPattern(@NonNull String key) {
            this._key = key;
        }

        @NonNull
        public String getKey() {
            return _key;
        }
    }
}
