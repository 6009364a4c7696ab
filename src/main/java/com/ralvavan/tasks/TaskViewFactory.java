package com.ralvavan.tasks;

import android.content.Context;

/**
 * Builds the view showing the end state of a task.
 */
public interface TaskViewFactory {

    ITaskStatus create(Context context, Task<?, ?, ?> task);
}
