/*
 * Runs catalog requests one at a time on a single daemon thread. Callers enqueue requests under
 * the object's monitor. The run loop waits for work and issues one kiosk kit request per item. It
 * then blocks on a ConditionVariable until a callback for that request reports to the listener and
 * opens it. Stopping ends the loop and clears the shared instance, so the next getInstance builds
 * a fresh queue.
 */
package app.kiosk.catalog;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Looper;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;

import app.listeners.KioskCategoriesLogListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

// Worker thread that sends queued catalog requests to the kiosk kit one at a time.
public class CatalogRequestQueue extends Thread {
    private static CatalogRequestQueue instance;

    private KioskKitController kioskKit;
    private ConditionVariable ready;
    private LinkedList<CatalogRequest> pending;
    /**
     * Volatile because run reads it outside the monitor at the head of the loop.
     */
    private volatile boolean stopped;

    private CatalogRequestQueue(Context context) {
        kioskKit = KioskKitController.getInstance(context);
        ready = new ConditionVariable();
        pending = new LinkedList<>();
        setDaemon(true);
    }

    /**
     * Returns a new queue when none exists or the current one is stopped; the caller must start
     * the thread, since neither the constructor nor this method calls start.
     */
    public static synchronized CatalogRequestQueue getInstance(Context context) {
        if (instance == null || instance.stopped) {
            instance = new CatalogRequestQueue(context);
        }

        return instance;
    }

    public synchronized void enqueue(CatalogRequest request) {
        pending.addLast(request);
        // Wakes the run loop if it is waiting for work; both methods hold the same monitor the
        // loop waits on.
        notify();
    }


    public synchronized void setStopped(boolean stopped) {
        this.stopped = stopped;
        notify();
    }

    @Override
    public void run() {
        Looper.prepare();

        while (!stopped) {
            CatalogRequest request;

            // Wait for new requests.
            synchronized (this) {
                // A loop rather than a single wait, because wait can return without a notify or by
                // interrupt; interrupts are ignored and the condition is checked again.
                while (pending.isEmpty() && !stopped) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }

                if (stopped) {
                    break;
                }

                request = pending.removeFirst();
            }

            switch (request.getOp()) {
                case FETCH_SUB_CATS: {
                    // Sub-category fetches pass true as the flag, while issue and title fetches
                    // share the same call with false.
                    kioskKit.requestItemsForCategory(request.getCategory().getCategoryId(), 0, -1, true, new QueueCallback(request));
                    break;
                }
                case FETCH_ISSUES:
                case FETCH_TITLES: {
                    kioskKit.requestItemsForCategory(request.getCategory().getCategoryId(), 0, -1, false, new QueueCallback(request));
                    break;
                }
                // Other operations skip the wait below, since no callback would open the variable
                // for them.
                default: {
                    // Not handling other values.
                    continue;
                }
            }

            // Wait for kiosk kit controller callback to be executed; the request callbacks unblock this thread.
            ready.block();
            // Closing resets the variable so the next request blocks again; without it, block
            // would return at once for every later request.
            ready.close();
        }

        // Clears the shared instance only if it still points here, so a newer queue made by
        // getInstance is kept.
        synchronized (CatalogRequestQueue.class) {
            if (CatalogRequestQueue.instance == this) {
                CatalogRequestQueue.instance = null;
            }
        }
    }

    /**
     * Forwards one request's outcome to its listener and opens the ready variable, which releases
     * the worker thread.
     */
    private class QueueCallback extends KioskCategoriesLogListener {
        private CatalogRequest request;

        public QueueCallback(CatalogRequest request) {
            this.request = request;
        }

        @Override
        public void onRequestTitlesAndCategoriesPersisted(String categoryId, List<Title> list, List<Category> list1, int errorCode, ConnectionError connectionError) {
            // A null listener skips reporting, but ready is still opened so the queue keeps
            // moving.
            if (request.getListener() != null) {
                if (ConnectionError.isSuccess(connectionError)) {
                    request.getListener().onTitles(list);
                    request.getListener().onCategories(list1);
                } else {
                    request.getListener().onError(connectionError);
                }
            }

            ready.open();
        }

        @Override
        public void onNoItems(int requestCode, ConnectionError errorCode) {
            // An empty result is reported through the matching persisted callback, with empty
            // lists and NO_ERROR, and that callback also opens ready.
            switch (request.getOp()) {
                case FETCH_SUB_CATS: {
                    onRequestSubcategoriesPersisted(request.getCategory().getCategoryId(), new ArrayList<Category>(), 0, ConnectionError.NO_ERROR);
                    break;
                }

                case FETCH_ISSUES: {
                    onRequestIssuesAndCategoriesPersisted(request.getCategory().getCategoryId(), new ArrayList<Issue>(), new ArrayList<Category>(), 0, ConnectionError.NO_ERROR);
                    break;
                }

                case FETCH_TITLES: {
                    onRequestTitlesAndCategoriesPersisted(request.getCategory().getCategoryId(), new ArrayList<Title>(), new ArrayList<Category>(), 0, ConnectionError.NO_ERROR);
                    break;
                }
            }
        }

        @Override
        public void onError(int requestCode, ConnectionError error) {
            if (request.getListener() != null) {
                request.getListener().onError(error);
            }

            ready.open();
        }

        @Override
        public void onRequestIssuesAndCategoriesPersisted(String categoryId, List<Issue> list, List<Category> list1, int tag, ConnectionError errorCode) {
            if (request.getListener() != null) {
                if (ConnectionError.isSuccess(errorCode)) {
                    request.getListener().onIssues(list);
                    request.getListener().onCategories(list1);
                } else {
                    request.getListener().onError(errorCode);
                }
            }

            ready.open();
        }

        @Override
        public void onRequestSubcategoriesPersisted(String categoryId, List<Category> list, int tag, ConnectionError errorCode) {
            if (request.getListener() != null) {
                if (ConnectionError.isSuccess(errorCode)) {
                    request.getListener().onCategories(list);
                } else {
                    request.getListener().onError(errorCode);
                }
            }

            ready.open();
        }
    }
}
