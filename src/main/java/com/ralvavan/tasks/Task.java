/*
 * Runs one unit of background work through an Android AsyncTask and lets tasks be chained into a
 * sequence. A subclass implements process; linkedTo sets a successor whose input type is this
 * task's result, and computeLink walks the chain to point every successor at the head as its root,
 * number the positions and share one GlobalProgress. Most events are fired on the root, and each
 * successor subscribes forwarding listeners to the root, so listeners on any task in the chain
 * receive chain-wide events. When a task finishes, onPostExecute counts it in the shared progress
 * and then starts the successor, resumes a playback head, restarts the root, or reports that the
 * chain completed or paused.
 */
package com.ralvavan.tasks;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.FireListener;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.SimpleEvent;
import com.ralvavan.events.WeakEvent;
import com.ralvavan.events.WeakEventUtils;
import com.ralvavan.utils.EventListenerList;
import com.ralvavan.utils.SafeHandler;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class Task<Params, Progress, Result> {

    /**
     * Pool sizing for the shared executor: up to 5 core threads and at most 128 threads, with idle
     * threads kept alive for 1 second.
     */
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 128;
    private static final int KEEP_ALIVE = 1;
    /**
     * Static, yet replaced by every MyAsyncTask construction, which happens once per Task
     * instance.
     */
    private static ThreadFactory sThreadFactory;
    private static BlockingQueue<Runnable> sPoolWorkQueue;

    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    private static ThreadPoolExecutor _poolExecutor;

    /**
     * Starts at -1 so the first incrementAndGet below yields 0, then 1, 2 and so on for each new
     * task.
     */
    protected static AtomicLong ID = new AtomicLong(-1);

    /**
     * One handler shared by all tasks; exception events and chained executions are posted to it
     * from the background thread or from onPostExecute.
     */
    private static final Handler _handler;

    static {
        _handler = SafeHandler.getInstance().createHandler();
    }

    /**
     * Adapter that fires a parameterless event: it ignores args and calls performed with only the
     * sender.
     */
    private static FireListener<SimpleEvent , Object> fireSimpleListener = new FireListener<SimpleEvent , Object>(){
        @Override
        public void process(Object caller, SimpleEvent listener, Object args) {
            listener.performed(caller);
        }
    };

    /**
     * One AsyncTask per Task. Because an AsyncTask runs at most once, a Task runs process at most
     * once.
     */
    private MyAsyncTask _asyncTask = new MyAsyncTask();
    private Params _params;
    private Object _tag = null;
    private ThreadPoolExecutor _defaultExecutor;
    /**
     * Each task starts with its own progress object; computeLink replaces a successor's with the
     * one its predecessor holds.
     */
    private GlobalProgress _globalProgress = new GlobalProgress();

    protected Long _id = ID.incrementAndGet();

    /**
     * _taskFailed is set when process throws. _taskFinished becomes true at the end of
     * doInBackground and in onPostExecute; once it is true, execute forwards along the chain
     * instead of running process.
     */
    protected AtomicBoolean _taskFailed = new AtomicBoolean(false);
    protected AtomicBoolean _taskFinished = new AtomicBoolean(false);
    protected boolean _isIndeterminateProgress = false;

    private EventListenerList _startEventListeners = new EventListenerList();
    private EventListenerList _cancelEventListeners=	new EventListenerList();
    private EventListenerList _progressEventListeners= new EventListenerList();
    private EventListenerList _globalProgressEventListeners= new EventListenerList();
    private EventListenerList _globalCompleteEventListeners= new EventListenerList();
    private EventListenerList _completeWeakEventListeners= new EventListenerList();
    private EventListenerList _linkedTasksCompleteWeakEventListeners= new EventListenerList();
    private EventListenerList _linkedTasksPausedWeakEventListeners= new EventListenerList();
    private EventListenerList _suspendEventListeners=	new EventListenerList();
    private EventListenerList _exceptionEventListeners=	new EventListenerList();



    /**
     * Only the root's copy is read: after a task succeeds outside group execution, a playback head
     * that is set and is not that task runs instead of the successor.
     */
    private Task<?, ?, ?> _playBackHead;
    /**
     * Only the root's copy is read. pauseProcessing sets it, and the next onPostExecute clears it
     * again, so one pause stops the chain once.
     */
    private boolean _nextTaskPaused;

    /**
     * Successor; its Params type equals this task's Result type, so the result is passed straight
     * in as its input.
     */
    private Task<Result, ?, ?> _linkedTask;
    private final AtomicInteger mCount = new AtomicInteger(1);

    protected Result _result;
    private Progress _currentProgress;

    private class MyAsyncTask extends AsyncTask<Params, Progress, Result> {

        /**
         * Rebuilds the static pool. With a queue capacity of 10, work first fills the 5 core
         * threads, then queues up to 10 items, and only then adds threads. Example: with 5 busy
         * threads and 10 queued items, a 16th submission starts a sixth thread. Once the pool has
         * 128 threads and the queue is full, ThreadPoolExecutor rejects further work.
         */
        private MyAsyncTask() {
            sThreadFactory = new ThreadFactory() {
                private final AtomicInteger mCount = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable r) {
                    // Thread names count from 1 within each factory.
                    return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
                }
            };

            sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(10);

            _poolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                    TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
            _poolExecutor.allowCoreThreadTimeOut(true);
        }

        @Override
        protected final Result doInBackground(final Params... args) {
            Result result = null;
            _taskFailed.set(false);
            if (!isCancelled()) {
                try {
                    result = process(args[0]);
                } catch (final Exception ex) {
                    _taskFailed.set(true);
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(ex != null)
                                _rootTask.fireWeakExceptionEvent(Task.this, ex);
                        }
                    });
                    result = null;
                }
            }
            _taskFinished.set(true);
            return result;
        }

        /**
         * AsyncTask calls this in place of onPostExecute when the task was cancelled, so a
         * cancelled task never reaches the chaining logic in Task.onPostExecute.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            Task.this.onCancelled();
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);

            Task.this.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Task.this.onPreExecute();
        }

        /**
         * Exposes AsyncTask's protected publishProgress to the outer Task; the values come back
         * through onProgressUpdate below.
         */
        public void onProgress(Progress... progress) {
            super.publishProgress(progress);
        }

        @Override
        protected void onProgressUpdate(Progress... progress) {
            super.onProgressUpdate(progress);
            // Progress delivered after cancellation is dropped.
            if (!isCancelled()) {
                Task.this.onProgressUpdate(progress);
            }
        }

    }

    /**
     * Adapter that wraps the single argument in EventArgs before calling performed; it is used for
     * results and exceptions.
     */
    private class FireGeneric<R> implements FireListener<GenericEvent<R>,R>
    {
        @Override
        public void process(Object caller, GenericEvent<R> listener, R args) {
            listener.performed(caller, new EventArgs<R>(args));
        }
    };

    private FireListener<GenericEvent<Progress> ,Progress> fireGenericProgressListener = new FireListener<GenericEvent<Progress> ,Progress>()
    {
        @Override
        public void process(Object caller, GenericEvent<Progress> listener, Progress args) {
            listener.performed(caller, new EventArgs<Progress>(args));
        }
    };

    private FireListener<GenericEvent<GlobalProgress>,GlobalProgress>
            fireGenericGlobalProgressListener = new FireListener<GenericEvent<GlobalProgress>,GlobalProgress>() {
        @Override
        public void process(Object caller, GenericEvent<GlobalProgress> listener, GlobalProgress args) {
            listener.performed(caller, new EventArgs<GlobalProgress>(args));
        }
    };

    private FireListener<GenericEvent<Result> , Result> fireGenericResultListener = new FireGeneric<Result>();
    private FireListener<GenericEvent<Exception> ,Exception> fireGenericExceptionListener = new FireGeneric<Exception>();

    /**
     * This and the following forwarding listeners are registered by computeLink on the root of the
     * chain. Each re-fires the root's event on this task's own listener list, with the original
     * caller.
     */
    GenericEvent<Exception> exceptionListener = new GenericEvent<Exception>(){

        @Override
        public void performed(Object caller, EventArgs<Exception> e) {
            Task.this.fireWeakExceptionEvent(caller,e.getValue1());
        }};

    SimpleEvent cancelListener = new SimpleEvent() {
        @Override
        public void performed(Object caller) {
            Task.this.fireCancelledEvent(caller);
        }
    };

    SimpleEvent linkedTasksCompleteListener = new SimpleEvent() {

        @Override
        public void performed(Object caller) {
            Task.this.fireWeakLinkedTasksCompletedEvent(caller);
        }
    };

    SimpleEvent linkedTasksPausedListener = new SimpleEvent() {

        @Override
        public void performed(Object caller) {
            Task.this.fireWeakLinkedTasksPausedEvent(caller);
        }
    };

    /**
     * Ignores the argument it receives and fires this task's own GlobalProgress, which after
     * computeLink is the same shared object.
     */
    GenericEvent<GlobalProgress> globalProgressListener = new GenericEvent<GlobalProgress>() {

        @Override
        public void performed(Object caller, EventArgs<GlobalProgress> e) {
            fireGlobalProgressEvent(caller);
        }
    };

    SimpleEvent globalCompleteListener = new SimpleEvent() {

        @Override
        public void performed(Object caller) {
            Task.this.fireGlobalCompleteEvent(caller);
        };


    };

    /**
     * A task is its own root until computeLink makes it a successor of another task's chain.
     */
    private Task<?, ?, ?> _rootTask = this;
    /**
     * Position counted from 1; computeLink gives each successor its predecessor's position plus
     * one.
     */
    private int _taskPosition = 1;

    /**
     * Added to the shared _progress when this task finishes. Example: three linked tasks with
     * weight 1 bring _progress to 3.
     */
    private double _progressWeight = 1d;
    /**
     * When set on a task, its onPostExecute ignores the root's pause flag and playback head and
     * always goes to its own successor.
     */
    private boolean _groupExecution = false;

    /**
     * A lone task counts as a chain of one until computeLink sets the real total.
     */
    public Task() {
        _globalProgress._nbTotalTasks = 1;
    }

    public Task(Params params) {
        this();
        _params = params;
    }

    /**
     * Only the first value is used. It is stored, sent to this task's progress listeners and
     * recorded in the shared progress, and then the root fires the global progress event, which
     * its forwarders echo along the chain. With null or empty input the current progress is
     * cleared and no event fires.
     */
    protected void onProgressUpdate(Progress... progress) {
        if (progress != null && progress.length > 0) {
            _currentProgress = progress[0];
            fireProgressEvent(this, progress[0]);
            if(_globalProgress != null)
                _globalProgress._taskProgress = progress[0];
            _rootTask.fireGlobalProgressEvent(this);
        } else {
            _currentProgress = null;
        }
    }

    protected void onSuspended(Progress... progress) {
    }

    protected void onPreExecute() {
        fireStartedEvent(this);
    }

    /**
     * The global complete event fires before the counters are updated, so its listeners still see
     * the counts from before this task.
     */
    protected void onPostExecute(Result result) {

        _taskFinished.set(true);

        _rootTask.fireGlobalCompleteEvent(this);

        if(_globalProgress != null){
            _globalProgress._progress = _globalProgress._progress+_progressWeight;
            _globalProgress._nbFinishedTasks++;
        }

        _result = result;

        // A completed-event listener may itself cancel this task. AsyncTask will not call
        // onCancelled after onPostExecute, so the cancel event is raised here.
        if (!isCancelled() && !_taskFailed.get()) {
            fireWeakCompletedEvent(this, result);
            if (isCancelled()) {
                onCancelled();
            }
        }

        // This branch runs for a chain that is not paused, or always under group execution. A
        // failed or cancelled task stops here and starts nothing.
        synchronized (this) {
            if (_groupExecution || !_rootTask._nextTaskPaused) {
                if (!isCancelled() && !_taskFailed.get()) {
                    Task<?, ?, ?> oldPlayBackHead = null;
                    if (!_groupExecution && _rootTask._playBackHead != null
                            && _rootTask._playBackHead != this) {

                        // Resume point chosen by setPlayBackHead, used in place of the successor.
                        _rootTask._playBackHead.execute();
                    }
                    else {
                        Task<Result, ?, ?> task = getLinkedTask();
                        if (task != null) {
                            oldPlayBackHead = _rootTask._playBackHead;
                            // The successor starts with this task's result as its input.
                            task.execute(result);

                            //on ne raz le _playbackhead que si execution groupée
                            if (_groupExecution) {
                                _rootTask._playBackHead = oldPlayBackHead;
                            }

                        } else if (_globalProgress._nbFinishedTasks < _globalProgress._nbTotalTasks) {
                            _handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    _rootTask.execute();
                                }
                            });
                        } else if (_globalProgress._nbFinishedTasks == _globalProgress._nbTotalTasks){
                                _rootTask.fireWeakLinkedTasksCompletedEvent(this);
                        } else  {
                            if(Debug.LOGENABLED) Log.w("Downloader|Task", "_nbFinishedTasks ("+_globalProgress._nbFinishedTasks+") > ("+_globalProgress._nbTotalTasks+") _nbTotalTasks");
                            _rootTask.fireWeakExceptionEvent(this,new RuntimeException("finished tasks can't be greater than total tasks"));
                        }
                    }
                }
            }
            else {
                // Paused branch; it runs whether or not this task failed. If this was the last
                // task and every task is counted, completion is reported in place of a pause.
                // Otherwise the flag is cleared and the paused event fires, and no successor is
                // started.
                if(_linkedTask == null && _globalProgress._nbFinishedTasks == _globalProgress._nbTotalTasks){
                    _rootTask.fireWeakLinkedTasksCompletedEvent(this);
                }
                else  {
                    _rootTask._nextTaskPaused = false;
                    _rootTask.fireWeakLinkedTasksPausedEvent(this);
                }
            }
        }
    }

    /**
     * Recursive down the chain. Each successor's forwarding listeners move from its old root to
     * this task's root, and the successor gets the next position and this task's GlobalProgress.
     * At the tail the total is set to the tail's position. Example: A->B->C gives B position 2 and
     * C position 3, and the total is 3.
     */
    private synchronized void computeLink() {

        if(_globalProgress == null)
            _globalProgress = new GlobalProgress();

        if (_linkedTask != null) {

            //Remove old listener
            _linkedTask._rootTask.removeWeakAllTasksCompleteListener(_linkedTask.linkedTasksCompleteListener);
            _linkedTask._rootTask.removeWeakCancelListener(_linkedTask.cancelListener);
            _linkedTask._rootTask.removeWeakGlobalProgressListener(_linkedTask.globalProgressListener);
            _linkedTask._rootTask.removeWeakGlobalCompleteListener(_linkedTask.globalCompleteListener);
            _linkedTask._rootTask.removeWeakExceptionListener(_linkedTask.exceptionListener);
            _linkedTask._rootTask.removeWeakLinkedTasksPausedListener(_linkedTask.linkedTasksPausedListener);

            // The forwarders are removed before the root changes, because removal has to happen on
            // the old root's lists.
            _linkedTask._rootTask = _rootTask;

            //Add new listener
            _linkedTask._rootTask.addWeakAllTasksCompleteListener(_linkedTask.linkedTasksCompleteListener);
            _linkedTask._rootTask.addWeakCancelListener(_linkedTask.cancelListener);
            _linkedTask._rootTask.addWeakGlobalProgressListener(_linkedTask.globalProgressListener);
            _linkedTask._rootTask.addWeakGlobalCompleteListener(_linkedTask.globalCompleteListener);
            _linkedTask._rootTask.addWeakExceptionListener(_linkedTask.exceptionListener);
            _linkedTask._rootTask.addWeakLinkedTasksPausedListener(_linkedTask.linkedTasksPausedListener);

            _linkedTask._taskPosition = _taskPosition + 1;

            _linkedTask._globalProgress = _globalProgress;

            _linkedTask.computeLink();
        } else {
            _globalProgress._nbTotalTasks = _taskPosition;
        }
    }

    /**
     * Each fire method passes one of this task's listener lists and the matching adapter to
     * WeakEventUtils; the adapter's process is what calls performed on each listener.
     */
    private void fireCancelledEvent(Object sender) {
        WeakEventUtils.fireWeakEvent(sender, _cancelEventListeners, fireSimpleListener);
    }

    private void fireGlobalCompleteEvent(Object sender) {
        WeakEventUtils.fireWeakEvent(sender, _globalCompleteEventListeners, fireSimpleListener);
    }

    /**
     * The event carries this task's GlobalProgress, whatever sender fires it.
     */
    private void fireGlobalProgressEvent(Object sender) {
        WeakEventUtils.fireWeakEvent(sender, _globalProgressEventListeners, fireGenericGlobalProgressListener, _globalProgress);
    }

    private void fireProgressEvent(Object sender, Progress progress) {
        WeakEventUtils.fireWeakEvent(sender, _progressEventListeners, fireGenericProgressListener, progress);
    }

    private void fireStartedEvent(Object sender) {
        WeakEventUtils.fireWeakEvent(sender, _startEventListeners, fireSimpleListener);
    }

    private void fireWeakCompletedEvent(Object sender, Result result) {
        WeakEventUtils.fireWeakEvent(sender, _completeWeakEventListeners, fireGenericResultListener, result);
    }

    private void fireWeakExceptionEvent(Object sender, Exception ex) {
        WeakEventUtils.fireWeakEvent(sender, _exceptionEventListeners, fireGenericExceptionListener, ex);
    }

    private void fireWeakLinkedTasksCompletedEvent(Object sender) {
        WeakEventUtils.fireWeakEvent(sender, _linkedTasksCompleteWeakEventListeners, fireSimpleListener);
    }

    private void fireWeakLinkedTasksPausedEvent(Object sender) {
        WeakEventUtils.fireWeakEvent(sender, _linkedTasksPausedWeakEventListeners, fireSimpleListener);
    }

    /**
     * Each add method stores the listener wrapped in a WeakEvent under the WeakEvent class key;
     * some wrap it through WeakEventUtils.create and some through the WeakEvent constructor.
     */
    public void addWeakAllTasksCompleteListener(SimpleEvent listener) {
        _linkedTasksCompleteWeakEventListeners.add(WeakEvent.class, WeakEventUtils.create(listener));
    }


    public void addWeakCancelListener(SimpleEvent listener) {
        _cancelEventListeners.add(WeakEvent.class, new WeakEvent<SimpleEvent>(listener));
    }

    public void addWeakCompleteListener(GenericEvent<Result> listener) {
        _completeWeakEventListeners.add(WeakEvent.class, WeakEventUtils.create(listener));
    }

    public void addWeakExceptionListener(GenericEvent<Exception> listener) {
        _exceptionEventListeners.add(WeakEvent.class, new WeakEvent<GenericEvent<Exception>>(listener));
    }

    public void addWeakGlobalCompleteListener(SimpleEvent listener) {
        _globalCompleteEventListeners.add(WeakEvent.class,WeakEventUtils.create(listener));
    }

    public void addWeakGlobalProgressListener(GenericEvent<GlobalProgress> listener) {
        _globalProgressEventListeners.add(WeakEvent.class, WeakEventUtils.create(listener));
    }

    public void addWeakLinkedTasksPausedListener(SimpleEvent listener) {
        _linkedTasksPausedWeakEventListeners.add(WeakEvent.class, WeakEventUtils.create(listener));
    }

    public void addWeakProgressListener(GenericEvent<Progress> listener) {
        _progressEventListeners.add(WeakEvent.class, WeakEventUtils.create(listener));
    }

    public void addWeakStartListener(SimpleEvent listener) {
        _startEventListeners.add(WeakEvent.class, new WeakEvent<SimpleEvent>(listener));
    }

    public void addWeakSuspendListener(GenericEvent<Progress> listener) {
        _suspendEventListeners.add(WeakEvent.class, WeakEventUtils.create(listener));
    }


    /**
     * A running task cancels its own AsyncTask. A pending or finished task with a successor passes
     * the cancel down the chain instead. Example: if A has finished and B is running, A.cancel
     * cancels B. If A is still pending and has a successor, the successor is cancelled and A is
     * not. A task without a successor always cancels its own AsyncTask.
     */
    public synchronized void cancel(boolean mayInterruptIfRunning) {

        AsyncTask.Status taskStatus = _asyncTask.getStatus();

        if (taskStatus != AsyncTask.Status.FINISHED && taskStatus != AsyncTask.Status.PENDING) {
            _asyncTask.cancel(mayInterruptIfRunning);
        } else if (_linkedTask != null) {
            _linkedTask.cancel(mayInterruptIfRunning);
        } else {
            _asyncTask.cancel(mayInterruptIfRunning);
        }
    }

    public void execute() {
        execute(_params);
    }

    /**
     * A task that has not finished runs on its own executor, falling back to the shared pool. A
     * finished task never runs process again. Unless cancelled, on the handler it passes its stored result to its
     * successor, restarts the root if the chain is incomplete, or reports chain completion.
     */
    @SuppressLint("NewApi")
    public void execute(Params params) {

        if(!_taskFinished.get())
        {
            _taskFinished.set(false);
            try {

                // The executor is fixed at the first execute: the one given to setPoolExecutor, or
                // else the static pool that exists at that moment.
                if (_defaultExecutor == null) {
                    _defaultExecutor = _poolExecutor;
                }
                // AsyncTask throws IllegalStateException when it is already running or finished;
                // the exception is printed and the call is ignored.
                _asyncTask.executeOnExecutor(_defaultExecutor, params);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        } else if (!isCancelled()) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    if (_linkedTask != null) {
                        _linkedTask.execute(_result);
                    } else if (_globalProgress._nbFinishedTasks < _globalProgress._nbTotalTasks) {
                        _rootTask.execute();
                    } else {
                        _rootTask.fireWeakLinkedTasksCompletedEvent(Task.this);
                    }
                }
            });
        }
    }

    /**
     * Blocking method
     */
    public Result get() throws InterruptedException, ExecutionException {
        // Blocks until the background work ends. A task that has already finished returns null
        // here rather than its stored result, which getters do not expose.
        Result result = null;
        if (_asyncTask != null && !_taskFinished.get()) {
            result = _asyncTask.get();
        }
        return result;
    }

    public Progress getCurrentProgress()
    {
        return _currentProgress;
    }

    /**
     * @return the _globalProgress
     */
    public GlobalProgress getGlobalProgress() {
        return _globalProgress;
    }

    public Long getId() {
        return _id;
    }

    public synchronized Task<Result, ?, ?> getLinkedTask() {
        return _linkedTask;
    }

    /**
     * Returns the shared progress's _max, or 1 when there is no shared progress.
     */
    public int getLinkedTasksSize() {
        if(_globalProgress != null)
            return _globalProgress._max;
        else
            return 1;
    }

    public Params getParams() {
        return _params;
    }

    public synchronized int getPosition() {
        return _taskPosition;
    }

    public double getProgressWeight() {
        return _progressWeight;
    }

    public AsyncTask.Status getStatus() {
        return _asyncTask.getStatus();
    }

    public Object getTag() {
        return _tag;
    }

    /**
     * Returns the first task of the chain, or this task when it is not linked.
     */
    public synchronized Task<?, ?, ?> head() {
        return _rootTask;
    }

    public boolean isCancelled() {
        return _asyncTask.isCancelled();
    }

    public boolean isIndeterminateProgress() {
        return _isIndeterminateProgress;
    }

    /**
     * The old successor becomes a standalone chain. It drops its forwarders on the old root and
     * becomes its own root at position 1 with a fresh GlobalProgress, and computeLink re-roots its
     * own followers to it. The new successor is then linked starting from this task. Example: with
     * A->B already linked, B.linkedTo(C) gives C position 3 and sets the shared total to 3.
     */
    public synchronized void linkedTo(Task<Result, ?, ?> next) {

        if (_linkedTask != null) {
            //Reset le nextTask du lastTask qui etait controlé par celui-ci
            _linkedTask._rootTask.removeWeakAllTasksCompleteListener(_linkedTask.linkedTasksCompleteListener);
            _linkedTask._rootTask.removeWeakCancelListener(_linkedTask.cancelListener);
            _linkedTask._rootTask.removeWeakGlobalProgressListener(_linkedTask.globalProgressListener);
            _linkedTask._rootTask.removeWeakGlobalCompleteListener(_linkedTask.globalCompleteListener);
            _linkedTask._rootTask.removeWeakExceptionListener(_linkedTask.exceptionListener);
            _linkedTask._rootTask.removeWeakLinkedTasksPausedListener(_linkedTask.linkedTasksPausedListener);
            _linkedTask._rootTask = _linkedTask;
            _linkedTask._taskPosition = 1;
            _linkedTask._globalProgress = new GlobalProgress();
            _linkedTask.computeLink();

        }

        _linkedTask = next;

        if (_linkedTask != null) {
            computeLink();
        }
    }

    /**
     * The flag affects only this task's onPostExecute, not other tasks of the chain.
     */
    public synchronized void linkedTo(Task<Result, ?, ?> next, boolean groupExecution) {
        _groupExecution = groupExecution;
        linkedTo(next);
    }

    /**
     * Runs on the UI thread after {@link #cancel(boolean)} is invoked.
     *
     * @see #onCancelled()
     * @see #cancel(boolean)
     * @see #isCancelled()
     */
    protected void onCancelled()
    {
        // Fired on the root so that the cancel reaches listeners across the chain through the
        // forwarders.
        _rootTask.fireCancelledEvent(this);

    };

    /**
     * The pause takes effect after the next task in the chain finishes, whichever task it is
     * called on.
     */
    public void pauseProcessing() {
        _rootTask._nextTaskPaused = true;
    }

    /**
     * Runs on a pool thread. Any Exception it throws marks the task as failed and is reported as
     * an exception event, and the chain does not advance.
     */
    protected abstract Result process(Params params) throws IOException;


    protected void publishProgress(Progress... values) {
        _asyncTask.onProgress(values);
    }

    public void removeWeakAllTasksCompleteListener(SimpleEvent listener) {
        WeakEventUtils.removeWeakEvent(_linkedTasksCompleteWeakEventListeners, listener);
    }

    public void removeWeakCancelListener(SimpleEvent listener)  {
        WeakEventUtils.removeWeakEvent(_cancelEventListeners, listener);
    }


    public void removeWeakCompleteListener(GenericEvent<Result> listener) {
        WeakEventUtils.removeWeakEvent(_completeWeakEventListeners, listener);
    }

    public void removeWeakExceptionListener(GenericEvent<Exception> listener) {
        WeakEventUtils.removeWeakEvent(_exceptionEventListeners, listener);
    }

    public void removeWeakGlobalCompleteListener(SimpleEvent listener) {
        WeakEventUtils.removeWeakEvent(_globalCompleteEventListeners, listener);
    }

    public void removeWeakGlobalProgressListener(GenericEvent<GlobalProgress> listener) {
        WeakEventUtils.removeWeakEvent(_globalProgressEventListeners, listener);
    }

    public void removeWeakLinkedTasksPausedListener(SimpleEvent listener) {
        WeakEventUtils.removeWeakEvent(_linkedTasksPausedWeakEventListeners, listener);
    }

    public void removeWeakProgressListener(GenericEvent<Progress> listener) {
        WeakEventUtils.removeWeakEvent(_progressEventListeners, listener);
    }

    public void removeWeakStartListener(SimpleEvent listener) {
        WeakEventUtils.removeWeakEvent(_startEventListeners, listener);
    }

    public void removeWeakSuspendListener(GenericEvent<Progress> listener)
    {
        WeakEventUtils.removeWeakEvent(_suspendEventListeners, listener);
    }


    /**
     * @param currentSuspendedTask the playback head of the root task to set
     */
    public synchronized void setPlayBackHead(Task<?, ?, ?> currentSuspendedTask) {
        // Always stored on the root, whichever task of the chain is called.
        _rootTask._playBackHead = currentSuspendedTask;
    }

    public void setPoolExecutor(ThreadPoolExecutor poolExecutor) {
        // Must be called before the first execute to take effect, because execute keeps any
        // executor already chosen.
        _defaultExecutor = poolExecutor;
    }

    public void setProgressWeight(double weight) {
        _progressWeight = weight;
    }

    public void setTag(Object tag) {
        _tag = tag;
    }

    /**
     * Recursive, so the depth grows with the length of the chain.
     */
    public synchronized Task<?, ?, ?> tail() {
        if (_linkedTask == null)
            return this;
        else
            return _linkedTask.tail();
    }

    /**
     * Clears eight of the listener lists, leaving the global-complete and suspend lists as they
     * are, and then cancels. That cancel may pass down to the successor as described at cancel.
     */
    protected synchronized void terminate() {

        WeakEventUtils.clearWeakEvents(_exceptionEventListeners);
        WeakEventUtils.clearWeakEvents(_cancelEventListeners);
        WeakEventUtils.clearWeakEvents(_startEventListeners);
        WeakEventUtils.clearWeakEvents(_progressEventListeners);
        WeakEventUtils.clearWeakEvents(_globalProgressEventListeners);
        WeakEventUtils.clearWeakEvents(_linkedTasksCompleteWeakEventListeners);
        WeakEventUtils.clearWeakEvents(_linkedTasksPausedWeakEventListeners);
        WeakEventUtils.clearWeakEvents(_completeWeakEventListeners);

        cancel(true);
    }

}
