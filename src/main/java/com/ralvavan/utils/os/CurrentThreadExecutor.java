/*
 * Runs each posted task at once on the calling thread, one at a time under its lock.
 */
package com.ralvavan.utils.os;

public class CurrentThreadExecutor implements IExecutor {

    @Override
    public String getExecutorName() {
        return null;
    }

    @Override
    public synchronized void post(Task<?, ?> task) {
        task.run();
    }

    @Override
    public synchronized void clear() {
    }

    @Override
    public void terminate() {
    }
}
