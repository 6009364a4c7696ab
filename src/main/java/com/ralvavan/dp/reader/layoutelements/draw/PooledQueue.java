package com.ralvavan.dp.reader.layoutelements.draw;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A pooled Queue class.
 * 
 * @param <T>
 *            The type of the objects to queue.
 * @param <P>
 *            The type of the parameter to queue.
 */
public class PooledQueue<T, P> extends LinkedList<T> {
    private static final long serialVersionUID = -3438158614314368386L;

    /**
     * The recycler.
     */
    private Recycler<T, P> _recycler;

    /**
     * Queue of recyclable object.
     */
    private Queue<T> _recyclables;

    /**
     * Construct the pool.
     * 
     * @param recycler
     */
    PooledQueue(Recycler<T, P> recycler) {
        super();

        // Objects returned by recycle() wait here, apart from the live queue that this list itself
        // is.
        _recyclables = new LinkedList<T>();
        _recycler = recycler;
    }

    /**
     * Get the pool recycler
     * 
     * @return The pool recycler
     */
    public Recycler<T, P> getRecycler() {
        return _recycler;
    }

    /**
     * Add a new instance to the pool.
     * 
     * @param params
     *            The parameters to instantiate.
     * 
     * @return <code>true</code> if inserted, <code>false</code> otherwise.
     */
    public boolean implace(P... params) {
        // Reuses a pooled object when one is free; otherwise the recycler receives null and must
        // create one.
        T recyclable = null;
        if (!_recyclables.isEmpty()) {
            recyclable = _recyclables.poll();
        }

        // The recycler's return value is what gets queued; it may be the passed object or a new
        // one.
        T freshRecycledObject = _recycler.recycle(recyclable, params);
        // LinkedList.offer always returns true.
        return offer(freshRecycledObject);
    }

    /**
     * recycle a T object.
     * 
     * @return The recycled object.
     */
    public T recycle() {
        // Moves the head into the pool, where a later implace may reuse it. On an empty queue,
        // null is stored and handed back.
        T t = poll();
        _recyclables.offer(t);
        return t;
    }

    /**
     * The recycler interface.
     * 
     * @param <T>
     *            The type of the objects to queue.
     * @param <P>
     *            The type of the parameter to queue.
     */
    public interface Recycler<T, P> {

        /**
         * Debug memory cost.
         */
        void debugStats();

        /**
         * Recycle the recyclable object.
         * 
         * @param t
         *            The recyclable object. Can be <code>null</code>.
         * @param params
         *            The parameters for the creation / adjustment for the provided {@link T} object.
         * 
         * @return The freshRecycled object ready for use.
         */
        T recycle(T t, P... params);
    }
}
