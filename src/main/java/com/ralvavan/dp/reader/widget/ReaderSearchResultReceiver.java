/*
 * Receives indexation status codes, turns each into a progress fraction for registered listeners,
 * stores the last code and forwards the code and data to the reader's search view. Listeners are
 * notified on the UI thread through the attached activity, so setReaderActivity must be called
 * before results arrive; otherwise progress is neither dispatched nor shown.
 */
package com.ralvavan.dp.reader.widget;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.glasspane.SearchBar;
import com.ralvavan.dp.reader.glasspane.SearchView;
import com.ralvavan.dp.reader.sdk.SearchService;

import java.util.ArrayList;
import java.util.List;

/**
 * ResultReceiver forwarding indexation results to the listeners and the search bar
 *
 */
public class ReaderSearchResultReceiver extends ResultReceiver
{

    private ReaderActivity _readerActivity;
    /**
     * Holds the last result code received, not a boolean; it is 0 before any result arrives.
     */
    private int _isIndexed = 0;
    private List<SearchService.IndexationListener> _listeners = new ArrayList<SearchService.IndexationListener>();

    /**
     * Constructor
     */
    public ReaderSearchResultReceiver(Handler handler)
    {
        super(handler);
    }

    private void dispatchProgress(final float progress)
    {
        // Without an activity there is no UI thread to post to, so the update is dropped.
        if (_readerActivity != null)
        {
            _readerActivity.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    for (SearchService.IndexationListener listener : _listeners)
                    {
                        listener.onIndexationProgress(progress);
                    }
                }

            });
        }
    }

    public void addIndexationListener(SearchService.IndexationListener listener)
    {
        _listeners.add(listener);
    }

    public int getIsIndexed()
    {
        return _isIndexed;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData)
    {
        // Code 1 maps to full progress. Code 4 reads a percentage from the bundle, so 45 becomes
        // 0.45 and a missing bundle gives 0. Every other code resets progress to 0.
        switch (resultCode)
        {
            case 1:
                dispatchProgress(1f);
                break;
            case 4:
                dispatchProgress(resultData != null ? (resultData.getInt("AndroidRalvavan.IndexationInProgress", 0) / 100f) : 0);
                break;
            default:
                dispatchProgress(0.f);
                break;
        }
        _isIndexed = resultCode;
        if (_readerActivity != null)
        {
            SearchView searchView = null;
            // The reader bar manager's search bar takes precedence. Otherwise the glasspane bar
            // with feature id 4 is used only if it is a SearchBar. With neither, the view update
            // is skipped, though progress and the stored code still apply.
            if (_readerActivity.getReaderBarManager() != null)
            {
                searchView = _readerActivity.getReaderBarManager().getSearchBarOld();
            }
            else if (_readerActivity.getGlasspane() != null)
            {
                Glasspane.GlasspaneBar barByFeatureID = _readerActivity.getGlasspane().getBarByFeatureID(4);
                if (barByFeatureID != null && barByFeatureID instanceof SearchBar)
                {
                    searchView = (SearchView) ((SearchBar) barByFeatureID).getView();
                }
                else
                {
                    return;
                }
            }
            else
            {
                return;
            }
            searchView.alertIndexationInProgress(resultCode, resultData);
        }
    }

    public void removeIndexationListener(SearchService.IndexationListener listener)
    {
        _listeners.remove(listener);
    }

    public void setReaderActivity(ReaderActivity readerActivity)
    {
        _readerActivity = readerActivity;
    }
}
