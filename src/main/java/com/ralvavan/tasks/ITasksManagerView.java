package com.ralvavan.tasks;

import android.app.Notification;

/**
 * View of the whole task list: the foreground notification of the {@link TasksManagerService}.
 */
public interface ITasksManagerView {

    void setPresenter(Object presenter);

    void setProgress(Task<?, ?, ?> task, int percentCurrentTask, int nbTasksCompleted, int totalNbTasks, GlobalProgress globalProgress);

    void setErrorMessage(String errorMessage);

    Notification getNotification();

    int getId();
}
