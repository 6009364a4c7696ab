/*
 * Callbacks taking a request with its p_2 response, that response plus a Runnable, or a u_2 error.
 */
package com.android.volley;

public interface q_2 {
    public void a(Request<?> request, p_2<?> response);

    public void b(Request<?> request, p_2<?> response, Runnable runnable);

    public void c(Request<?> request, u_2 error);
}
