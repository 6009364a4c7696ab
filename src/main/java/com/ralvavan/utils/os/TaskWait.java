package com.ralvavan.utils.os;

/**
 * Task wait that you can call executeOnExecutorWait() to run Async code and wait the result.
 */
public abstract class TaskWait<T, R> extends Task<T, R> {

    /**
     * Default constructor.
     *
     * @param data
     */
    public TaskWait(T data) {
        super(data);
    }

    /**
     * Execute the code and block the current thread to wait the result.
     *
     * @param executor
     */
    public R executeOnExecutorWait(final IExecutor executor) {
        // Posting inside the lock makes the worker's notify() wait until wait() has released the
        // monitor, so the wake-up can't be lost.
        synchronized (this) {
            _done = false;
            try {
                executeOnExecutor(executor);
                while (!_done) {
                    wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
        // Null when the task was cancelled before it ran or the wait was interrupted.
        return _result;
    }

    private R _result;

    private boolean _done;

    @Override
    public void postExecute(R result) {

    }

    /**
     * Replaces Task.run(): no status changes, no handler, and postExecute or onCancelled are never
     * called. The finally block wakes the waiter even when doInBackground throws.
     */
    @Override
    public void run() {
        try {
            if (!isCancelled()) {
                _result = doInBackground();
            }
        } finally {
            synchronized (this) {
                _done = true;
                notify();
            }
        }
    }
}
