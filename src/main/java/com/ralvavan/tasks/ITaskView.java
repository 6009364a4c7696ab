package com.ralvavan.tasks;

import com.ralvavan.events.SimpleEvent;

/**
 * View of one task, driven by a {@link TaskPresenter}.
 */
public interface ITaskView<Progress> {

    enum TaskStatus {
        PENDING,
        RUNNING,
        COMPLETED,
        ALLCOMPLETED,
        FAILED,
        CANCELLED
    }

    void setTaskId(Long id);

    void setStatus(TaskStatus status);

    void setProgress(Progress progress);

    void setProgress(GlobalProgress progress);

    void setErrorMessage(String message);

    /**
     * @param listener called when the user asks to cancel the task; null to remove it
     */
    void setCancelListener(SimpleEvent listener);
}
