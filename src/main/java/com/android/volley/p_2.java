package com.android.volley;

/**
 * Holds either a parsed value with its cache entry or an error; no constructor sets both.
 */
public class p_2<T> {

    public interface a_2 {
        public void a(u_2 error);
    }

    /** Returns a successful response containing the parsed result. */
    public static <T> p_2<T> c(T result, b_2.a_2 cacheEntry) {
        return new p_2<T>(result, cacheEntry);
    }

    /** Returns a failed response containing the given error. */
    public static <T> p_2<T> a(u_2 error) {
        return new p_2<T>(error);
    }

    /** Parsed response, or null in the case of error. */
    public final T a;

    /**
     * Set only by the success constructor; null on error.
     */
    public final b_2.a_2 b;

    /** Error, or null on success. */
    public final u_2 c;

    /**
     * The only mutable field; it starts false and nothing in this class changes it.
     */
    public boolean d = false;

    /**
     * Returns whether this response carries no error.
     */
    public boolean b() {
        return c == null;
    }


    private p_2(T result, b_2.a_2 cacheEntry) {
        this.a = result;
        this.b = cacheEntry;
        this.c = null;
    }

    private p_2(u_2 error) {
        this.a = null;
        this.b = null;
        this.c = error;
    }
}
