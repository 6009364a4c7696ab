package com.ralvavan.tasks;

/**
 * Shows the end state of a task, see {@link TaskViewFactory}.
 */
public interface ITaskStatus {

    void setStatus(ITaskView.TaskStatus status);

    void setErrorMessage(String message);
}
