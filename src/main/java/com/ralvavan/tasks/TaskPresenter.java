/*
 * Connects a Task model to an ITaskView. Listener fields subscribe to the task's start, progress,
 * exception, cancel and all-tasks-complete events, and each event becomes a TaskStatus pushed to
 * the view. The status field holds the current state and is shared by every listener and by
 * setView. When a view is attached after the task has started, setView recomputes the status from
 * the AsyncTask state. Progress and cancellation also refresh an optional BaseAdapter, and the
 * view's cancel control calls back into Task.cancel.
 */
package com.ralvavan.tasks;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.SimpleEvent;
import com.ralvavan.mvc.IPresenter;

public class TaskPresenter<Progress, V extends ITaskView<Progress>> implements IPresenter<Task<?, Progress, ?>, V> {

    V _view = null;
    Task<?, Progress, ?> _task = null;
    Task<?, ?, ?> _currentTask = null;
    BaseAdapter _adapter = null;
    boolean _failed = false;
    boolean _cancelled = false;
    /**
     * Chooses between the global and the per-task progress listener. It must be set before
     * setModel runs, as the three-argument constructor does.
     */
    boolean _globalProgress = false;

    ITaskView.TaskStatus status = ITaskView.TaskStatus.PENDING;

    public TaskPresenter() {
        super();
    }


    public <Model extends Task<?, Progress, ?>> TaskPresenter(Model task, V view) {
        this(task, view, false);
    }

    public <Model extends Task<?, Progress, ?>> TaskPresenter(Model task, V view, boolean globalProgress) {
        super();
        _globalProgress = globalProgress;

        // The listener field initializers run right after super(), so the listeners exist here.
        // setModel runs before setView so that setView can read the task's state and id.
        this.setModel(task);
        this.setView(view);

    }

    @Override
    public Task<?, Progress, ?> getModel() {
        return _task;
    }

    @Override
    public V getView() {
        return _view;
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        _adapter = adapter;
    }

    @Override
    public void setModel(Task<?, Progress, ?> task) {
        _task = task;

        if (task != null) {

            // Only one progress listener is subscribed, chosen by _globalProgress.
            if (_globalProgress) {
                _task.addWeakGlobalProgressListener(globalProgressListener);
            }
            else {
                _task.addWeakProgressListener(progressListener);
            }

            _task.addWeakAllTasksCompleteListener(allTasksCompletedListener);
            _task.addWeakStartListener(startListener);
            _task.addWeakExceptionListener(exceptionListener);
            _task.addWeakCancelListener(cancelledListener);

            if (_view != null)
                _view.setTaskId(_task.getId());
        }
    }

    @Override
    public void setView(V view) {
        _view = view;

        if (_view != null) {
            // Cancels the task with interruption allowed, then removes itself so a second press
            // does nothing.
            _view.setCancelListener(new SimpleEvent() {
                @Override
                public void performed(final Object sender) {
                    if (_task != null) {
                        _task.cancel(true);
                    }

                    _view.setCancelListener(null);
                }
            });

            if (_task != null) {
                AsyncTask.Status taskStatus = _task.getStatus();

                if (taskStatus == AsyncTask.Status.PENDING) {
                    status = ITaskView.TaskStatus.PENDING;
                }
                else if (taskStatus == AsyncTask.Status.RUNNING) {
                    status = ITaskView.TaskStatus.RUNNING;
                }
                else if (taskStatus == AsyncTask.Status.FINISHED) {
                    // FINISHED maps to COMPLETED unless a failure or cancellation was already
                    // reported.
                    if (status != ITaskView.TaskStatus.FAILED && status != ITaskView.TaskStatus.CANCELLED)
                        status = ITaskView.TaskStatus.COMPLETED;
                }

                // A view attached after a task finished with ALLCOMPLETED receives COMPLETED,
                // because only FAILED and CANCELLED survive the remap above.
                _view.setStatus(status);

                Long id = this._task.getId();
                _view.setTaskId(id);
            }
        }
    }

    GenericEvent<GlobalProgress> globalProgressListener = new GenericEvent<GlobalProgress>() {

        @Override
        public void performed(Object sender, EventArgs<GlobalProgress> args) {
            // Reads _view once so that the null check and the call see the same reference.
            V view = _view;
            if (view != null)
                view.setProgress(args.getValue1());
        }
    };

    SimpleEvent startListener = new SimpleEvent() {

        @Override
        public void performed(Object sender) {
            status = ITaskView.TaskStatus.RUNNING;
            ITaskView<Progress> view = _view;
            if (view != null)
                view.setStatus(status);
        }
    };

    GenericEvent<Progress> progressListener = new GenericEvent<Progress>() {
        @Override
        public void performed(Object sender, EventArgs<Progress> args) {

            _failed = false;
            _cancelled = false;

            if (_view != null) {
                _view.setProgress(args.getValue1());
                if (_adapter != null)
                    _adapter.notifyDataSetChanged();
            }
        }
    };

    SimpleEvent allTasksCompletedListener = new SimpleEvent() {

        @Override
        public void performed(Object sender) {

            if (_view != null) {

                // Without global progress, only the last task in the chain (tail) reports
                // completion; earlier tasks return here.
                if (!_globalProgress && !(_task == _task.tail())) {
                    return;
                }

                // Only report completion if no failure or cancellation happened before
                if (status == ITaskView.TaskStatus.RUNNING) {
                    status = ITaskView.TaskStatus.ALLCOMPLETED;
                    _view.setStatus(status);
                }
            }
        }
    };

    GenericEvent<Exception> exceptionListener = new GenericEvent<Exception>() {

        @Override
        public void performed(Object sender, EventArgs<Exception> args) {
            // Sets status first. The view then gets the error message and, after it, the FAILED
            // status.
            status = ITaskView.TaskStatus.FAILED;
            V view = _view;
            if (view != null) {
                // Exception.getMessage may return null for exceptions created without a message.
                view.setErrorMessage(args.getValue1().getMessage());
                _view.setStatus(status);
            }
        }
    };

    SimpleEvent cancelledListener = new SimpleEvent() {

        @Override
        public void performed(Object sender) {
            status = ITaskView.TaskStatus.CANCELLED;
            V view = _view;
            if (view != null) {
                view.setStatus(status);
                // Refreshes the adapter so a list showing this task redraws its cancelled state.
                if (_adapter != null)
                    _adapter.notifyDataSetChanged();
            }
        }
    };
}
