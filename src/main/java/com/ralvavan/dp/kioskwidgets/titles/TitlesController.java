/*
 * Abstract controller that keeps the latest title list from the subclass hook getTitles() and
 * sends it to registered TitlesControllerListeners, and passes a selected title on to
 * SelectTitleActionListeners. A refresh runs through retrieveTitles, which is called when a
 * listener registers while the cache is empty, from the async getTitles(listener), and when the
 * kiosk kit reports an update. Listener notification runs directly on the main looper and is
 * posted through _handler from any other thread. onResume subscribes to _kkController and calls
 * updateTitles, and onPause unsubscribes. Registration goes both ways, so a listener's selections
 * come back through onTitlesSelected.
 */
package com.ralvavan.dp.kioskwidgets.titles;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.SafeHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class TitlesController extends KioskController implements KioskKitTitlesListener, TitlesActionListener
{
    //#################################################################
    // Inner classes
    public interface SelectTitleActionListener
    {
        public void onTitleSelected(Title title);
    }

    //#################################################################
    // Members
    protected CopyOnWriteArrayList<SelectTitleActionListener> _selectTitleActionListeners;
    protected CopyOnWriteArrayList<TitlesControllerListener> _titlesControllerlisteners;
    /**
     * Reassigned as a whole by retrieveTitles rather than mutated; performTitlesUpdated hands this
     * reference to every listener.
     */
    protected List<Title> _titles;
    protected Handler _handler;

    //#################################################################
    // Constructor
    protected TitlesController(Context context)
    {
        super(context);
        _titles = new ArrayList<Title>();
        _titlesControllerlisteners = new CopyOnWriteArrayList<TitlesControllerListener>();
        _selectTitleActionListeners = new CopyOnWriteArrayList<TitlesController.SelectTitleActionListener>();
        // Used only by postPerformTitlesUpdated, to run listener notification off the calling
        // thread.
        _handler = SafeHandler.getInstance().createHandler();

    }

    //#################################################################
    // Public Methods
    public void addSelectTitleActionListener(SelectTitleActionListener listener)
    {
        if (!_selectTitleActionListeners.contains(listener))
        {
            _selectTitleActionListeners.add(listener);
        }
    }

    public void addTitlesControllerListener(TitlesControllerListener listener)
    {
        // Called before the duplicate check, so every call re-registers this controller on the
        // listener, even when the listener is already in the list.
        listener.addTitlesActionListener(TitlesController.this);
        if (!_titlesControllerlisteners.contains(listener))
        {
            _titlesControllerlisteners.add(listener);
        }

        // An empty cache triggers a synchronous fetch on the caller's thread. Otherwise the cached
        // list is re-sent to every registered listener, not only the new one.
        if (_titles.isEmpty())
        {
            retrieveTitles();
        }
        else
        {
            performTitlesUpdated();
        }
    }

    public Title getTitle(String titleId)
    {
        return _kkController.getTitleWithId(titleId);
    }

    /**
     * retrieveTitles runs in doInBackground, which notifies the registered listeners. The given
     * callback gets _titles afterwards in onPostExecute and may be null.
     */
    public void getTitles(final OnTitlesUpdatedListener onTitlesUpdatedListener)
    {
        new BaseAsyncTask<Void, Void, Void>()
        {

            @Override
            protected Void doInBackground(Void... params)
            {
                retrieveTitles();
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                if (onTitlesUpdatedListener != null)
                {
                    onTitlesUpdatedListener.onTitlesUpdated(_titles);
                }
            }
        }.submit();
    }

    @Override
    public void onPause()
    {
        _kkController.removeKioskKitTitlesListener(this);
    }

    @Override
    public void onResume()
    {
        // Subscribing before updateTitles means a kiosk kit update raised during the refresh also
        // reaches onTitlesUpdated.
        _kkController.addKioskKitTitlesListener(this);
        updateTitles();
    }

    @Override
    public void onStart()
    {
    }

    @Override
    public void onStop()
    {
    }

    @Override
    public void onTitlesSelected(Title title)
    {

        // Forwards a selection reported by any TitlesControllerListener to every select listener.
        for (SelectTitleActionListener listener : _selectTitleActionListeners)
        {
            listener.onTitleSelected(title);
        }
    }

    @Override
    public void onTitlesUpdated(KioskKitController kioskKitController)
    {
        // Ignores the controller argument and re-fetches through the subclass hook.
        retrieveTitles();
    }

    public void removeAllTitlesControllerListener()
    {
        _titlesControllerlisteners.clear();
    }

    public void removeSelectTitleActionListener(SelectTitleActionListener listener)
    {
        _selectTitleActionListeners.remove(listener);
    }

    public void removeTitlesControllerListener(TitlesControllerListener listener)
    {
        listener.removeTitlesActionListener(TitlesController.this);
        // Unregisters this controller from the listener even when the listener was never in the
        // list.
        if (_titlesControllerlisteners.contains(listener))
        {
            _titlesControllerlisteners.remove(listener);
        }
    }

    /**
     * Retrieve title's from the controller and notify the listeners on the main thread.
     */
    public void retrieveTitles()
    {
        // Replacing the reference leaves any list already passed to listeners unchanged by this
        // step.
        _titles = getTitles();

        // Equal loopers mean the caller is on the main thread, so listeners are called
        // synchronously. From any other thread the notification is queued on _handler.
        if (Looper.getMainLooper() == Looper.myLooper())
        {
            performTitlesUpdated();
        }
        else
        {
            postPerformTitlesUpdated();
        }

    }

    /**
     * Called on every onResume to refresh the titles.
     */
    protected abstract void updateTitles();

    /**
     * Synchronous source of the title list; it can run on a background thread when called through
     * getTitles(listener).
     */
    protected abstract List<Title> getTitles();

    protected void postPerformTitlesUpdated()
    {
        _handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                performTitlesUpdated();
            }
        });
    }

    protected void performTitlesUpdated()
    {
        for (TitlesControllerListener listener : _titlesControllerlisteners)
        {
            listener.onTitlesUpdated(_titles);
        }
    }
}
