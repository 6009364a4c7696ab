/*
 * Defines background work: doInBackground runs on an executor, then postExecute or onCancelled
 * runs through a handler from SafeHandler. Status goes from PENDING to RUNNING to FINISHED, and
 * goes back to PENDING on cancellation. The executor defaults to a shared pool, and delayed
 * execution posts through the handler first.
 */
package com.ralvavan.utils.os;

import android.os.Handler;
import android.os.Looper;

import com.ralvavan.utils.SafeHandler;

/**
 * A unit of work run on an executor, whose result is delivered through a handler.
 */
public abstract class Task<T, R> implements Runnable {

    public enum TaskStatus {
        PENDING, RUNNING, FINISHED;
    }

    /**
     * Every task not given another executor shares this one, so cancelAll on any such task clears
     * the queued work of all of them.
     */
    public static IExecutor sDefaultExecutor = new MultipleThreadExecutor("sDefaultExecutor");

    protected IExecutor _executor = sDefaultExecutor;
    protected Handler _handler = SafeHandler.getInstance().createHandler();
    /**
     * Volatile so that a cancel from another thread is visible to the worker and to the handler
     * callback.
     */
    protected volatile boolean _isCanceled = false;
    protected TaskStatus _status;

    protected T _data;

    /**
     * Default constructor.
     *
     * @param data
     */
    public Task(final T data) {
        _data = data;
        setStatus(TaskStatus.PENDING);
    }

    private synchronized void setStatus(final TaskStatus status) {
        _status = status;
    }

    private final Runnable _executeRunnable = new Runnable() {
        @Override
        public void run() {
            _executor.post(Task.this);
        }
    };

    /**
     * Cancel the task.
     */
    public synchronized void cancel() {
        _isCanceled = true;
        // A running task is not notified here; run() checks the flag after doInBackground and
        // calls onCancelled then.
        if (getStatus() != TaskStatus.RUNNING) {
            onCancelled();
            setStatus(TaskStatus.PENDING);
        }
    }

    /**
     * Cancel the task and clear the tasks pending on its executor.
     */
    public void cancelAll() {
        cancel();
        _executor.clear();
    }

    public abstract R doInBackground();

    public void execute() {
        _executor.post(this);
    }

    public Task<T, R> executeOnExecutor(final IExecutor executor) {
        if (_executor != executor) {
            _executor = executor;
        }
        _executor.post(this);
        return this;
    }

    /**
     * Try to execute on executor after a delay, asynchronously.
     */
    public void executeOnExecutor(final IExecutor executor, final int delayMillis) {
        if (_executor != executor) {
            _executor = executor;
        }
        // The runnable reads _executor only when the delay expires, so a later executor change
        // redirects the pending post.
        _handler.postDelayed(_executeRunnable, delayMillis);
    }

    public T getData() {
        return _data;
    }

    public synchronized TaskStatus getStatus() {
        return _status;
    }

    public synchronized boolean isCancelled() {
        return _isCanceled;
    }

    public void onCancelled() {

    }

    public abstract void postExecute(final R result);

    @Override
    public void run() {
        setStatus(TaskStatus.RUNNING);
        // A task cancelled before it starts skips the work and yields null.
        final R result = isCancelled() ? null : doInBackground();
        // Off the main thread the outcome is posted to _handler; on the main thread it is
        // delivered inline.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // Cancellation is checked again because cancel() may be called while this
                    // callback waits in the handler's queue.
                    if (!isCancelled()) {
                        Task.this.setStatus(TaskStatus.FINISHED);
                        postExecute(result);
                    } else {
                        Task.this.setStatus(TaskStatus.PENDING);
                        onCancelled();
                    }
                }
            });
        } else {
            if (!isCancelled()) {
                setStatus(TaskStatus.FINISHED);
                postExecute(result);
            } else {
                setStatus(TaskStatus.PENDING);
                onCancelled();
            }
        }
    }
}
