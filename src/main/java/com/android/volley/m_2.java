/*
 * Wraps a cause, handing it unchanged to the k_2 superclass constructor.
 */
package com.android.volley;

public class m_2 extends k_2 {
    public m_2(Throwable cause) {
	    super(cause);
	}
}
