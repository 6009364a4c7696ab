/*
 * A checked exception that can carry an l_2 network response and a network time in milliseconds.
 * Only the l_2 constructor sets the response; every other constructor leaves it null. The time
 * starts at zero and changes only through the package-private setter.
 */
package com.android.volley;

/**
 * Exception style class encapsulating Volley errors
 */
public class u_2 extends Exception {

    public final l_2 networkResponse;
    private long networkTimeMs;

    public u_2() {
        networkResponse = null;
    }

    public u_2(String exceptionMessage) {
        super(exceptionMessage);
        networkResponse = null;
    }

    public u_2(String exceptionMessage, Throwable reason) {
        super(exceptionMessage, reason);
        networkResponse = null;
    }

    public u_2(Throwable cause) {
        super(cause);
        networkResponse = null;
    }

    /**
     * Calls Exception's no-argument constructor, so message and cause are both null.
     */
    public u_2(l_2 response) {
        networkResponse = response;
    }

    public long getNetworkTimeMs() {
        return networkTimeMs;
    }

    void setNetworkTimeMs(long networkTimeMs) {
        this.networkTimeMs = networkTimeMs;
    }
}
