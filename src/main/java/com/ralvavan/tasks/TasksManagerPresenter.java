/*
 * Connects a TasksManager to an ITasksManagerView. setModel subscribes to the manager's list
 * changes; each added task gets progress, cancel, exception and completion listeners and is
 * counted in _nbTasks. Progress events become a percent for the current task and go to the view
 * along with completed and total counts, while completion, cancel and failure adjust those
 * counters and, when notifications are enabled, build a per-task status view through the factory.
 * The counters return to zero only when a completion arrives while the manager's queue is empty.
 */
package com.ralvavan.tasks;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.BaseAdapter;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.EventArgs2;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.GenericEvent2;
import com.ralvavan.events.SimpleEvent;
import com.ralvavan.mvc.IPresenter;

public class TasksManagerPresenter implements IPresenter<TasksManager,ITasksManagerView>{

    private TasksManager _taskManager;
    int _nbTasksRunning = 0;
    int _progressing = 0;
    private ITasksManagerView _view = null;
    private Context _context;
    private int _nbTasks = 0;
    private int _nbTasksCompleted = 0;
    private boolean _showOnlyRunningTask = true;

    private boolean _notifEnabled = true;
    /**
     * Default factory; a replacement can be set through setTaskViewFactory.
     */
    private TaskViewFactory _taskViewFactory = new TaskViewFactory() {
        @Override
        public ITaskStatus create(Context context, Task<?, ?, ?> task) {
            return new TaskNotifView(context, task);
        }
    };

	public TasksManagerPresenter() {}
	
	/**
	 * _context is set only here, so the no-argument constructor leaves the context-based members
	 * without one.
	 */
	public TasksManagerPresenter(Context context, TasksManager model, ITasksManagerView view) {
		setModel(model);
		setView(view);
		_context = context.getApplicationContext();
	}

	@Override
	public TasksManager getModel() {
		return _taskManager;
	}

	@Override
	public void setModel(TasksManager model) {
		this._taskManager = model;
        model.addWeakChangeEventListener(changeEventListener);
	}

	@Override
	public ITasksManagerView getView() {
		return _view;
	}

	@Override
	public void setView(ITasksManagerView view) {
		_view = view;
	}

	@Override
	public void setAdapter(BaseAdapter adapter) {
		// nothing to do
	}

    GenericEvent<GlobalProgress> progressListener = new GenericEvent<GlobalProgress>() {

        @Override
        public void performed(Object sender, EventArgs<GlobalProgress> args) {
            Task<?, ?, ?> task = (Task<?, ?, ?>) sender;
            GlobalProgress tpe = args.getValue1();
            Task<?, ?, ?> head = task.head();
            if (tpe.getProgress() instanceof SimpleProgress) {
                // Example with a SimpleProgress of 50, weight 1, size 2 and global progress 1:
                // 50*1/2 + 1*(100/2) + 0.5 = 75.5, truncated to 75; the 0.5 rounds to nearest.
                int percentCurrentTask = (int) (((((SimpleProgress) tpe.getProgress()).getProgress()) * task.getProgressWeight() / tpe.size()) + (tpe.getGlobalProgress() * (100 / tpe.size())) + 0.5);

                // No progress is shown until at least one task has been counted by the change
                // listener.
                if (_view != null && _nbTasks > 0) {
                    // The head is passed, so the view can fall back to the head's tag for display
                    // data.
                    _view.setProgress(head, percentCurrentTask, _nbTasksCompleted, _nbTasks, tpe);
                }
            }
        }
    };

    public void enableNotif() {
        _notifEnabled = true;
    }

    public void disableNotif() {
        _notifEnabled = false;
    }
    SimpleEvent allTasksCompletedListener = new SimpleEvent() {

        @Override
        public void performed(Object sender) {
            if (sender != null) {
                Task<?, ?, ?> t = (Task<?, ?, ?>) sender;
                int sizeOfTasks = _taskManager.getTasks().size();
                _nbTasksCompleted++;
                // In a batch of three, completions raise _nbTasksCompleted to 1 and 2, and the
                // third one finds the queue empty and resets both counters.
                if (sizeOfTasks == 0) { //everything is complete
                    _nbTasks = 0;
                    _nbTasksCompleted = 0;
                }
                if (_taskViewFactory != null && _notifEnabled) {

                    // The status view is created for the head task.
                    ITaskStatus taskCompleteView = _taskViewFactory.create(_context, t.head());

                    if (taskCompleteView != null) {
                        taskCompleteView.setStatus(ITaskView.TaskStatus.COMPLETED);
                    }
                }
            }
        }
    };

    SimpleEvent cancelListener = new SimpleEvent() {

        @Override
        public void performed(Object sender) {
            Task<?, ?, ?> t = (Task<?, ?, ?>) sender;
            // Cancel and failure shrink the total but leave the completed count as it is.
            _nbTasks--;
            if (_taskViewFactory != null && _notifEnabled) {
                ITaskStatus taskCompleteView = _taskViewFactory.create(_context, t);
                if (taskCompleteView != null) {
                    taskCompleteView.setStatus(ITaskView.TaskStatus.CANCELLED);
                }
            }
        }
    };



    GenericEvent<Exception> exceptionListener = new GenericEvent<Exception>() {

        @Override
        public void performed(Object sender, EventArgs<Exception> args) {
            Task<?, ?, ?> t = (Task<?, ?, ?>) sender;
            _nbTasks--;
            // Failure status views are created only when a view is set, unlike completion and
            // cancel.
            if (_view != null) {
                Exception errorMessage = args.getValue1();
                _view.setErrorMessage(errorMessage.getMessage());
                if (_taskViewFactory != null && _notifEnabled) {
                    ITaskStatus taskCompleteView = _taskViewFactory.create(_context, t);
                    if (taskCompleteView != null) {
                        taskCompleteView.setStatus(ITaskView.TaskStatus.FAILED);
                        taskCompleteView.setErrorMessage(errorMessage.getMessage());
                    }
                }

            }

        }
    };

    public void setTaskViewFactory(TaskViewFactory taskViewFactory) {
        // A null argument is ignored and the current factory is kept.
        if(taskViewFactory != null) {
            _taskViewFactory = taskViewFactory;
        }
    }

    GenericEvent2<ChangeType, Task<?, ?, ?>> changeEventListener = new GenericEvent2<ChangeType, Task<?, ?, ?>>() {

        @Override
        public void performed(Object sender, EventArgs2<ChangeType, Task<?, ?, ?>> args) {
            Task<?, ?, ?> t = args.getValue2();
            // Only ADDED changes are handled; REMOVED events change nothing here.
            if (args.getValue1() == ChangeType.ADDED) {
                t.addWeakGlobalProgressListener(progressListener);
                t.addWeakCancelListener(cancelListener);
                t.addWeakExceptionListener(exceptionListener);
                t.addWeakAllTasksCompleteListener(allTasksCompletedListener);
                _nbTasks++;
            }
        }
    };

    public void removeNotif(String name) {
        NotificationManager notificationManager = (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted with this tag and id 0, using the context from the
        // three-argument constructor.
        notificationManager.cancel(name, 0);
    }
}
