package com.ralvavan.utils.os;

/**
 * Runs posted {@link Task}s.
 */
public interface IExecutor {

    String getExecutorName();

    void post(Task<?, ?> task);

    /**
     * Drops the tasks not started yet.
     */
    void clear();

    /**
     * Stops the executor; no task runs after this.
     */
    void terminate();
}
