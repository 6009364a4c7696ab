/*
 * A u_2 error carrying only an underlying cause, passed up unchanged.
 */
package com.android.volley;

public class n_2 extends u_2 {
    public n_2(Throwable cause) {
	    super(cause);
    }
}
