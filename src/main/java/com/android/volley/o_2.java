/*
 * Holds what a request dispatcher needs: a b_2 cache, an i_2 network, a q_2 delivery and an array
 * of j_2 slots sized by the pool size. Two priority blocking queues order requests by their
 * natural ordering. A set, a string-keyed map of queues and a list of a_2 listeners, each called
 * with one request, hold further per-request state. The constructor only stores its arguments and
 * sizes the array.
 */
package com.android.volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class o_2 {

    public static interface a_2<T> {
        public void a(Request<T> request);
    }

    private AtomicInteger a = new AtomicInteger();

    private final Set<Request<?>> c = new HashSet<Request<?>>();

    private final Map<String, Queue<Request<?>>> b = 
            new HashMap<String, Queue<Request<?>>>();

    private final PriorityBlockingQueue<Request<?>> d = 
        new PriorityBlockingQueue<Request<?>>();

    private final PriorityBlockingQueue<Request<?>> e = 
        new PriorityBlockingQueue<Request<?>>();
        
    private List<a_2> j = new ArrayList<a_2>();

    private j_2[] i;

    private final b_2 f;

    private final i_2 g;

    private final q_2 h;

    public o_2(b_2 cache, i_2 network, int threadPoolSize, q_2 delivery) {
        this.f = cache;
        this.g = network;
        // Slots start null; a negative pool size throws NegativeArraySizeException here.
        this.i = new j_2[threadPoolSize];
        this.h = delivery;
    }
    
    public <T> Request<T> a(Request<T> request) {
    	throw null;
    }

    <T> void b(Request<T> request) {
    	throw null;
    }
    
    public b_2 c() {
    	throw null;
    }
}
