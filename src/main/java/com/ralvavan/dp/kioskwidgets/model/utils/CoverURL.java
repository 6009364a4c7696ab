/*
 * Pairs the URL from the cover provider's cache lookup with the directly requested image URL; both
 * fields are package-visible and can be replaced through setters.
 */
package com.ralvavan.dp.kioskwidgets.model.utils;

public class CoverURL {

    String cachedURL;
    String requestedURL;

    public CoverURL(String cachedURL, String requestedURL) {
        this.cachedURL = cachedURL;
        this.requestedURL = requestedURL;
    }

    public String getCachedURL() {
        return cachedURL;
    }

    public String getRequestedURL() {
        return requestedURL;
    }

    public void setCachedURL(String cachedURL) {
        this.cachedURL = cachedURL;
    }

    public void setRequestedURL(String requestedURL) {
        this.requestedURL = requestedURL;
    }
}
