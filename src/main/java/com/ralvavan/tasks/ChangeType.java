package com.ralvavan.tasks;

/**
 * Change of the task list of a {@link TasksManager}.
 */
public enum ChangeType {
    ADDED,
    REMOVED
}
