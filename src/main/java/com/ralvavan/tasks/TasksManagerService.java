/*
 * An Android Service that owns a TasksManager and exposes its post, reorder, remove, find and
 * iterate operations. Notification setup, view factory and start/stop listeners are kept in static
 * fields, so they can be configured before the service exists. onCreate publishes the static
 * instance, builds a presenter unless a fixed Notification was set, and then notifies the start
 * listener. Each post moves the service to the foreground, using either the fixed notification or
 * the view's notification. When the manager reports that all tasks are complete, the service
 * leaves the foreground and stops itself; onDestroy clears the instance again.
 */
package com.ralvavan.tasks;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ralvavan.events.GenericEvent2;
import com.ralvavan.events.SimpleEvent;
import com.ralvavan.services.LocalBinder;
import com.ralvavan.utils.Debug;

import java.util.Iterator;

public class TasksManagerService extends Service {

    private static OnStartServiceListener _onStartListener;
    private static OnStopServiceListener _onStopListener;
    private static boolean _isRunning = false;
    private static TaskViewFactory _taskViewFactory;
    private static TasksManagerService _instance = null;
    private static int _notifId;

    /**
     * When non-null, this fixed notification takes precedence over _view in post and stops
     * onCreate from building a presenter.
     */
    private static Notification _notification;
    private static ITasksManagerView _view;

    private TasksManager _tasksManager;
    private TasksManagerPresenter _presenter;
    /**
     * Stops the service once every task has completed.
     */
    SimpleEvent allTaskCompleteListener = new SimpleEvent() {
        public void performed(Object object) {
            stopForeground(true);
            stopSelf();
            if (Debug.LOGENABLED) {
                Log.i("information", "Stop foreground. All taskComplete");
            }
        }
    };

    public static interface OnStartServiceListener {
        public void OnStart();
    }

    public static interface OnStopServiceListener {
        public void OnStop();
    }

    /**
     * Registering the completion listener here means the service stops itself once the manager
     * reports every task done.
     */
    public TasksManagerService() {
        _tasksManager = new TasksManager();
        _tasksManager.addWeakAllTasksCompletedListener(allTaskCompleteListener);
    }

    public Task<?, ?, ?> find(final Long timestamp) {
        return _tasksManager.find(timestamp);
    }

    @Override
    @SuppressLint("NewApi")
    public IBinder onBind(Intent intent) {
        LocalBinder<TasksManagerService> binder = new LocalBinder<TasksManagerService>(this);
        return binder;
    }

    public static TasksManagerService getInstance() {
        return _instance;
    }

    public static boolean isRunning() {
        return _isRunning;
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        super.onCreate();
        // The instance is set before the start listener runs, so the proxy's OnStart sees a
        // non-null instance when it drains its queue.
        _instance = this;

        // A presenter is built only on the view path, defaulting the view to a
        // TasksManagerNotifView with the system download icon when none was set.
        if (_notification == null) {
            if (_view == null) {
                _view = new TasksManagerNotifView(this, android.R.drawable.stat_sys_download, "Processing Task", "Download...",
                        null);
            }
            _presenter = new TasksManagerPresenter(this, _tasksManager, _view);
            // The factory is read once here, so setTaskViewFactory must be called before the
            // service is created to take effect.
            _presenter.setTaskViewFactory(_taskViewFactory);
        }

        _isRunning = true;

        if (Debug.LOGENABLED)
            Log.i("information", "TasksManagerService onCreate");

        if (_onStartListener != null)
            _onStartListener.OnStart();
    }

    @Override
    @SuppressLint("NewApi")
    public void onDestroy() {
        super.onDestroy();
        _isRunning = false;
        // With the instance cleared, proxy calls become no-ops, and the next postSerial queues its
        // task and starts a new service.
        _instance = null;
        if (_onStopListener != null)
            _onStopListener.OnStop();

        if (Debug.LOGENABLED)
            Log.i("information", "TasksManagerService OnDestroy.");
    }

    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Debug.LOGENABLED)
            Log.i("information", "TasksManagerService Received start id " + startId + ": " + intent);

        // START_NOT_STICKY tells Android not to recreate the service after killing it unless new
        // start intents arrive.
        return START_NOT_STICKY;
    }

    public <Result> void post(Task<?, ?, Result> task) {

        // Gives the view an initial all-zero progress entry for the task before it is queued.
        if (_view != null)
            _view.setProgress(task, 0, 0, 0, null);

        // we can start as foreground
        if (_notification != null) {
            // A fixed notification wins over the view; with neither set, the service does not
            // enter the foreground.
            startForeground(_notifId, _notification);
        } else if (_view != null) {
            startForeground(_view.getId(), _view.getNotification());
        }

        _tasksManager.post(task);
    }

    public void putFirst(Task<?, ?, ?> task) {
        _tasksManager.putFirst(task);
    }

    public void remove(final Task<?, ?, ?> task) {
        _tasksManager.remove(task);
    }

    public Iterator<Task<?, ?, ?>> iterator() {
        return _tasksManager.iterator();
    }

    /**
     * Cancels every task, removes the foreground notification and stops the service.
     */
    public void stop() {
        _tasksManager.cancelAllTask();
        stopForeground(true);
        stopSelf();
    }

    public void stop(final boolean actionOnClick) {
        // _presenter is null when a fixed notification was set, so disableNotif only runs on the
        // view path and only when actionOnClick is true.
        if (_presenter != null && actionOnClick) {
            _presenter.disableNotif();
        }
        _tasksManager.cancelAllTask();

        stopForeground(true);
        stopSelf();
    }

    public abstract class NotificationFactory {

        public abstract ITaskView<Integer> getNotification(Task<?, ?, ?> task);
    }

    public void removeNotif(final String tag) {
        if (_presenter != null) {
            _presenter.removeNotif(tag);
        }
    }

    public static void setOnStartServiceListener(OnStartServiceListener onStartServiceListener) {
        _onStartListener = onStartServiceListener;
    }

    public static void setOnStopServiceListener(OnStopServiceListener onStopServiceListener) {
        _onStopListener = onStopServiceListener;
    }

    public static void setTaskViewFactory(TaskViewFactory taskViewFactory) {
        _taskViewFactory = taskViewFactory;
    }

    public static void setView(int notifId, Notification notifView) {
        _notification = notifView;
        _notifId = notifId;
    }

    public static void setView(ITasksManagerView notifView) {
        _view = notifView;
        // Clearing the fixed notification switches both onCreate and post to the view path.
        _notification = null;
    }

    public void addWeakAllTasksCompletedListener(SimpleEvent listener) {
        _tasksManager.addWeakAllTasksCompletedListener(listener);
    }

    public void addWeakChangeEventListener(GenericEvent2<ChangeType, Task<?, ?, ?>> listener) {
        _tasksManager.addWeakChangeEventListener(listener);
    }
}
