/*
 * Passes task operations from callers to the running TasksManagerService singleton through one
 * shared proxy. When no service instance exists, postSerial queues a deferred request in
 * _pendingRequest and asks Android to start the service. The constructor registers the proxy as
 * the service's start listener. The service's onCreate then calls OnStart, which runs the queued
 * requests in order. If the queue is empty at that point, OnStart stops the service instead. The
 * other operations (putFirst, remove, find, getTasks) act only on a running service and otherwise
 * do nothing or return an empty result.
 */
package com.ralvavan.tasks;

import static com.ralvavan.utils.Debug.LOGENABLED;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TasksManagerProxy implements TasksManagerService.OnStartServiceListener,
        TasksManagerService.OnStopServiceListener {

    private final static String TAG = "TaskManagerProxy";

    private static TasksManagerProxy _instance = null;

    public interface SearchTaskRequestListener {
        public void onTaskRequestReturned(Task<?, ?, ?> result);
    }

    public interface AllTasksRequestListener {
        public void onAllTasksRequestReturned(Iterator<Task<?, ?, ?>> iterator);
    }

    public interface OnServiceBoundListener {
        public void onServiceBound(Service service);
    }

    Context _context;

    /**
     * Requests queued until the service has started.
     */
    Queue<AsyncRequest> _pendingRequest = new ConcurrentLinkedQueue<TasksManagerProxy.AsyncRequest>();

    /**
     * Deferred operation that OnStart runs against the newly created service instance.
     */
    abstract class AsyncRequest {

        abstract void process(final TasksManagerService service);

        abstract boolean isRemoveAble();
    }


    /**
     * Creates the proxy on the first call only; later calls ignore their context argument and
     * return the same object.
     */
    public static TasksManagerProxy getInstance(Context context) {

        if (_instance == null)
            _instance = new TasksManagerProxy(context);

        return _instance;
    }

    private TasksManagerProxy(Context context) {
        // Keeps the application context rather than the caller's, because the singleton outlives
        // any single caller.
        _context = context.getApplicationContext();
        // With these registrations, the service's onCreate and onDestroy call back into this
        // proxy, and OnStart is where queued requests are drained.
        TasksManagerService.setOnStartServiceListener(this);
        TasksManagerService.setOnStopServiceListener(this);
    }

    public void postSerial(final Task<?, ?, ?> task) {
        if (LOGENABLED)
            Log.i(TAG, "TaskManagerProxy post");
        // A running service receives the task directly; otherwise the post is queued, the service
        // is started, and OnStart posts the task later.
        if (TasksManagerService.getInstance() != null) {
            TasksManagerService.getInstance().post(task);
        } else {
            _pendingRequest.add(new AsyncRequest() {
                boolean isRemoveAble() {
                    return false;
                }

                void process(final TasksManagerService service) {
                    service.post(task);
                }
            });
            startService();
        }
    }

    /**
     * Does nothing when the service is not running; unlike postSerial, the request is not queued.
     */
    public void putFirst(final Task<?, ?, ?> task) {
        if (TasksManagerService.getInstance() != null) {
            TasksManagerService.getInstance().putFirst(task);
        }
    }

    public void remove(final Task<?, ?, ?> task) {
        if (LOGENABLED)
            Log.i(TAG, "TaskManagerProxy remove isRunning");
        if (TasksManagerService.getInstance() != null) {
            TasksManagerService.getInstance().remove(task);
        }
    }

    /**
     * Answers synchronously through the listener, passing null when no service instance exists.
     */
    public void find(final Long timestamp, final SearchTaskRequestListener listener) {
        if (TasksManagerService.getInstance() != null) {
            listener.onTaskRequestReturned(TasksManagerService.getInstance().find(timestamp));
        } else {
            listener.onTaskRequestReturned(null);
        }
    }

    public void startService() {
        // Skips the start request when an instance already exists; the instance is only set once
        // the service's onCreate has run.
        if (TasksManagerService.getInstance() == null) {
            _context.startService(new Intent(_context, TasksManagerService.class));
        }
    }

    public Iterator<Task<?, ?, ?>> getTasks() {
        if (LOGENABLED)
            Log.i(TAG, "TaskManagerProxy getTasks isRunning");
        // Defaults to an empty iterator, so callers never receive null when the service is down.
        Iterator<Task<?, ?, ?>> iterator = Collections.<Task<?, ?, ?>>emptyList().iterator();
        if (TasksManagerService.getInstance() != null) {
            iterator = TasksManagerService.getInstance().iterator();
        }
        return iterator;
    }

    public void setTaskViewFactory(TaskViewFactory taskViewFactory) {
        TasksManagerService.setTaskViewFactory(taskViewFactory);
    }

    public void setNotifView(int notifId, Notification notifView) {
        TasksManagerService.setView(notifId, notifView);
    }

    public void setNotifView(ITasksManagerView notifView) {
        TasksManagerService.setView(notifView);
    }

    public void stop() {
        // Clearing the queue first means queued posts will not run if the service is still
        // starting, and OnStart will then find an empty queue and stop it.
        _pendingRequest.clear();
        if (TasksManagerService.getInstance() != null) {
            TasksManagerService.getInstance().stop();
        }
    }

    public void stop(final boolean actionOnClick) {
        _pendingRequest.clear();
        if (TasksManagerService.getInstance() != null) {
            TasksManagerService.getInstance().stop(actionOnClick);
        }
    }

    @Override
    public void OnStart() {
        if (TasksManagerService.getInstance() != null) {
            if (LOGENABLED) {
                Log.i(TAG, "TasksManagerProxy connected to TasksManagerService.");
            }
            // An empty queue means the service started with no work to do, for example after stop
            // cleared the queue, so it is shut down at once.
            if (_pendingRequest.size() == 0) {
                TasksManagerService.getInstance().stop();
            } else {
                // Drains in FIFO order; poll removes each request before it is processed.
                while (_pendingRequest.peek() != null) {
                    _pendingRequest.poll().process(TasksManagerService.getInstance());
                }
            }
        }
    }

    @Override
    public void OnStop() {
    }
}
