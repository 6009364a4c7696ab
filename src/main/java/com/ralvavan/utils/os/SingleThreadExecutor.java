/*
 * Runs posted tasks one at a time, in the order they were posted, on its own thread, which starts
 * on the first post. Callers can inspect or prune the queue before a task is taken, and terminate
 * sets a flag that the loop checks between tasks.
 */
package com.ralvavan.utils.os;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class SingleThreadExecutor extends Thread implements IExecutor {
    public static String NAME = "singlethread_name";
    LinkedBlockingQueue<Task<?, ?>> _blockingTileQueue = new LinkedBlockingQueue<>();
    AtomicBoolean _terminated = new AtomicBoolean(false);

    public SingleThreadExecutor() {
        this(NAME);
    }

    public SingleThreadExecutor(final String name) {
        setName(name);
    }

    @Override
    public synchronized void clear() {
        _blockingTileQueue.clear();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public String getExecutorName() {
        return getName();
    }

    public Iterable<Task<?, ?>> iterable() {
        return _blockingTileQueue;
    }

    public Iterator<Task<?, ?>> iterator() {
        return _blockingTileQueue.iterator();
    }

    @Override
    public synchronized void post(Task<?, ?> task) {
        // The NEW check stops later posts from calling start() a second time, which throws
        // IllegalThreadStateException. Synchronization makes the check and the start happen
        // together.
        if (getState() == Thread.State.NEW) {
            setPriority(4);
            start();
        }
        _blockingTileQueue.add(task);
    }

    /**
     * Returns 1 if the task was still queued and 0 otherwise, from the drop in queue size.
     */
    public int removeTask(Task<?, ?> task) {
        int size = _blockingTileQueue.size();
        _blockingTileQueue.remove(task);
        return size - _blockingTileQueue.size();
    }

    public int removeTasks(List<Task<?, ?>> task) {
        int size = _blockingTileQueue.size();
        _blockingTileQueue.removeAll(task);
        return size - _blockingTileQueue.size();
    }

    @Override
    public void run() {
        super.run();
        while (!_terminated.get() && !Thread.currentThread().isInterrupted()) {
            try {
                // take() blocks until a task arrives, so the terminate flag is only seen after the
                // next task or an interrupt.
                Task<?, ?> task = _blockingTileQueue.take();
                if (task != null) {
                    task.run();
                }
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets the loop condition end the thread.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void terminate() {
        _terminated.set(true);
    }
}
