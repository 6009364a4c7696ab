/*
 * Hands posted tasks to a thread pool with one core thread and an unbounded queue, and shuts the
 * pool down on terminate or finalization.
 */
package com.ralvavan.utils.os;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Allow multiple thread execution
 */
public class MultipleThreadExecutor implements IExecutor {
    public static String NAME = "multithread_pool_executor";
    BlockingQueue<Runnable> _blockingTileQueue = new LinkedBlockingQueue<>();
    ThreadPoolExecutor _executor;
    private String _name;

    public MultipleThreadExecutor() {
        this(NAME);
    }

    public MultipleThreadExecutor(final String name) {
        _name = name;
        // Because the LinkedBlockingQueue is unbounded, the pool never adds threads past its one
        // core thread, so tasks run one after another. The 5000 ms keep-alive only affects threads
        // above the core.
        _executor = new ThreadPoolExecutor(1, 10, 5000, TimeUnit.MILLISECONDS, _blockingTileQueue);
    }

    @Override
    public void clear() {
        _blockingTileQueue.clear();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        terminate();
    }

    @Override
    public String getExecutorName() {
        return _name;
    }

    @Override
    public void post(Task<?, ?> task) {
        _executor.execute(task);
    }

    @Override
    public void terminate() {
        _executor.shutdown();
    }
}
