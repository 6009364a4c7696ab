package com.ralvavan.tasks;

import android.os.Handler;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.EventArgs2;
import com.ralvavan.events.FireListener;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.GenericEvent2;
import com.ralvavan.events.SimpleEvent;
import com.ralvavan.events.WeakEvent;
import com.ralvavan.events.WeakEventUtils;
import com.ralvavan.utils.EventListenerList;
import com.ralvavan.utils.SafeHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Container for {@link Task}.</br>
 * Use {@link #post(Task)} to add a task in this container</br>
 * Use {@link #getTasks()} to get the task list</br>
 * Use {@link #cancelAllTask()} to empty task list and cancel running tasks</br>
 * 
 */
public class TasksManager{

	/**
	 * All tasks that are posted and not yet ended stay in _tasks. Tasks waiting their turn go in
	 * _pendingTasks, and the task being executed goes in _runningTasks. post, executeNextTask and
	 * remove change these lists only inside synchronized(this), because _pendingTasks is a plain
	 * ArrayList.
	 */
	private ConcurrentLinkedQueue<Task<?,?,?>> _tasks = new ConcurrentLinkedQueue<Task<?,?,?>>();
	private List<Task<?,?,?>> _pendingTasks = new ArrayList<Task<?,?,?>>();
    private ConcurrentLinkedQueue<Task<?,?,?>> _runningTasks = new ConcurrentLinkedQueue<Task<?,?,?>>();
	private EventListenerList _tasksListChangedEventListeners = new EventListenerList();
	private EventListenerList _allTasksCompletedEventListeners = new EventListenerList();
    private static FireListener<SimpleEvent, Object> fireSimpleListener = new FireListener<SimpleEvent, Object>() {
        @Override
        public void process(Object caller, SimpleEvent listener, Object args) {
            listener.performed(caller);
        }
    };

        private class TaskManagement {
        /**
         * True if the task can run with another one
         */
        boolean _parallel = false;
    };

    public void addWeakAllTasksCompletedListener(SimpleEvent simpleEvents){
        _allTasksCompletedEventListeners.add(WeakEvent.class, WeakEventUtils.create(simpleEvents));
    }


    /**
     * Add {@link GenericEvent} to manage task
     * @param event
     */
	public void addWeakChangeEventListener(GenericEvent2<ChangeType, Task<?,?,?>> event) {
        _tasksListChangedEventListeners.add(WeakEvent.class, WeakEventUtils.create(event));
    }

    /**
     * Empty task list and cancel running tasks
     */
	public void cancelAllTask(){
	    for(Task<?,?,?> task : _tasks){
	        task.cancel(true);
	    }
		_tasks.clear();
	}

    /**
     * Look into the queue and it's linked tasks for a task with id {@link Task#getId()}
     * @param id
     * @return The correponding task, otherwise return null
     */
	public Task<?,?,?> find(Long id) {
	    Task<?, ?, ?> result = null;
		// Returns the first match in queue order, checking each queued task and then its chain of
		// linked tasks.
		for (Task<?, ?, ?> task : _tasks) {
            result = find(task, id);
            if (result != null) {
                break;
            }
		}
		return result;
	}

    /**
     * Inspect task and followings tasks. Stops inspecting at the first corresponding id
     * @param task
     * @param id
     * @return
     */
    private Task<?, ?, ?> find(Task<?,?,?> task, Long id) {
        // Walks the getLinkedTask chain recursively and stops at the first task whose id equals
        // the one given.
        if (task.getId().equals(id)) {
            return task;
        } else {
            Task<?, ?, ?> result = null;
            Task<?, ?, ?> linkedTask = task.getLinkedTask();
            if (linkedTask != null) {
                result = find(linkedTask, id);
            }
            return result;
        }
    }

    SimpleEvent linkedTaskPausedListener = new SimpleEvent() {
        @Override
        public void performed(Object sender) {
            // A pause can come from any task of a chain, so the head is resolved and the whole
            // chain is requeued as one entry.
            Task<?,?,?> task = ((Task<?, ?, ?>) sender).head();
            executeNextTask(task, true);
        }

    };


    SimpleEvent completeListener = new SimpleEvent() {

        @Override
        public void performed(Object sender) {

            // All end events are resolved to the head, because only heads are stored in the lists.
            Task<?, ?, ?> task = ((Task<?, ?, ?>) sender).head();
            executeNextTask(task);

            // Listeners are unbound only after the queue has moved on, so this head raises no
            // further events here.
            removeListeners(task);
        }
    };

    SimpleEvent cancelledListener = new SimpleEvent() {

        @Override
        public void performed(Object sender) {
            Task<?, ?, ?> task = ((Task<?, ?, ?>) sender).head();
            // A cancelled task that was running frees the slot for the next one. A task that was
            // only waiting is just dropped from the lists.
            if (_runningTasks.contains(task)) {
                executeNextTask(task);
            } else {
                remove(task);
            }
            removeListeners(task);

        }
    };

    GenericEvent<Exception> exceptionListener = new GenericEvent<Exception>() {
        @Override
        public void performed(Object sender, EventArgs<Exception> args) {

            Task<?, ?, ?> task = ((Task<?, ?, ?>) sender).head();
            executeNextTask(task);

            removeListeners(task);
        }
    };


    private void removeListeners(Task<?, ?, ?> task) {
        task.removeWeakAllTasksCompleteListener(completeListener);
        task.removeWeakCancelListener(cancelledListener);
        task.removeWeakExceptionListener(exceptionListener);
        task.removeWeakLinkedTasksPausedListener(linkedTaskPausedListener );
    }

    private void bindListeners(Task<?, ?, ?> task) {
        task.addWeakAllTasksCompleteListener(completeListener);
        task.addWeakCancelListener(cancelledListener);
        task.addWeakExceptionListener(exceptionListener);
        task.addWeakLinkedTasksPausedListener(linkedTaskPausedListener);
    }

	/**
	 * @return The task queue
	 */
	public ConcurrentLinkedQueue<Task<?,?,?>> getTasks(){
        // This is the live queue, so changes made by the caller affect the manager.
        return _tasks;
	}

    public Iterator<Task<?, ?, ?>> iterator() {
        return _tasks.iterator();
    }

    private void executeNextTask(Task<?, ?, ?> task) {
        executeNextTask(task, false);
    }

    /**
     * End task and start the next one
     *
     * @param task
     */
    private void executeNextTask(Task<?, ?, ?> task, boolean isInternalRestart) {
        synchronized (this) {
            // A restart keeps the task in _tasks and fires no REMOVED event. It only moves the
            // task back into _pendingTasks.
            _runningTasks.remove(task);
            if (isInternalRestart) {
                //add again the task
                _pendingTasks.add(Math.min(_pendingTasks.size(), 1), task);
            }

            Task<?, ?, ?> nextTask = null;
            if (_pendingTasks.size() > 0) {
                nextTask = _pendingTasks.remove(0);
            }
            if (nextTask != null) {
                _runningTasks.add(nextTask);
                // A cancelled entry is skipped by recursion. Each call removes one pending entry,
                // so the recursion ends when the list is empty.
                if (!nextTask.isCancelled()) {
                    nextTask.execute();
                } else {
                    executeNextTask(nextTask);
                }
            }
            // Only a real end removes the task and may fire the all-completed event, which fires
            // only once _tasks is empty.
            if (!isInternalRestart) {
                _tasks.remove(task);
                fireAllTasksCompleted();
            }
        }
        // The list-changed event is fired outside the lock.
        if (!isInternalRestart) {
            fireListChanged(ChangeType.REMOVED, task);
        }
    }

	/**
	 * Task are enqueued. </br>
	 * If a task is already running, this one waits in the pending list
	 *
	 * @param task The task to execute
	 */
	public <Result> void post(final Task<?,?,Result> task){
	    // Listeners are bound and ADDED is fired before execute, so observers such as the
	    // presenter attach before the task can report progress or end.
	    bindListeners(task);
        fireListChanged(ChangeType.ADDED, task);

        synchronized (this) {
            // An empty running queue means nothing is executing, so the task starts at once on
            // this thread. Otherwise it waits.
            Task<?, ?, ?> firstTask = _runningTasks.peek();
            _tasks.add(task);

            if (firstTask == null) {
                _runningTasks.add(task);
                task.execute();
            } else {
                _pendingTasks.add(task);
            }
        }
	}

    /**
     * Pause the running task and move the requested task to the front of the pending list
     * @param task
     */
    public void putFirst(Task<?,?,?> task) {
        synchronized (this) {
            if (_pendingTasks.contains(task.head())) {
                Task<?, ?, ?> runningTask = _runningTasks.peek();
                runningTask.pauseProcessing();
                _pendingTasks.remove(task.head());
                _pendingTasks.add(0, task.head());
            }
        }
    }

	/**
	 * Remove the task from the manager
	 *
	 * @param task
     */
	public void remove(Task<?,?,?> task){
        synchronized (this) {
            // The head is used, so passing any task of a chain removes the whole entry.
            _tasks.remove(task.head());
            _pendingTasks.remove(task.head());
            _runningTasks.remove(task.head());
        }
        // Both events fire even when the task was not in any list.
        fireListChanged(ChangeType.REMOVED, task.head());
        fireAllTasksCompleted();
	}

    /**
     * Notify all {@link #addWeakAllTasksCompletedListener(SimpleEvent)} listeners if there are
     * no task in list
     */
    protected void fireAllTasksCompleted() {
        if(_tasks.size() == 0) {
            WeakEventUtils.fireWeakEvent(this, _allTasksCompletedEventListeners, fireSimpleListener);
        }
    }

    //####################################################
    // Internal section
    FireListener<GenericEvent2<ChangeType,Task<?,?,?>>,EventArgs2<ChangeType,Task<?,?,?>>>  fireListChangedListener = new FireListener<GenericEvent2<ChangeType, Task<?, ?, ?>>, EventArgs2<ChangeType, Task<?, ?, ?>>>() {

        @Override
        public void process(Object caller, GenericEvent2<ChangeType, Task<?, ?, ?>> listener, EventArgs2<ChangeType, Task<?, ?, ?>> event) {
            listener.performed(caller, event);
        }
    };
    Handler handler = SafeHandler.getInstance().createHandler();
    /**
     * Notify all {@link #addWeakChangeEventListener(GenericEvent2)} listeners
     *
     * @param changeType
     * @param task
     */
    private void fireListChanged(ChangeType changeType, Task<?,?,?> task) {
        final EventArgs2<ChangeType,Task<?,?,?>> eArgs = new EventArgs2<ChangeType,Task<?,?,?>>(changeType, task);

        WeakEventUtils.fireWeakEvent(this, _tasksListChangedEventListeners, fireListChangedListener, eArgs);
    }

}
