/*
 * A u_2 error built either empty or around an l_2 network response.
 */
package com.android.volley;

public class s_2 extends u_2 {

	public s_2() {}

    public s_2(l_2 response) {
		super(response);
	}
}
