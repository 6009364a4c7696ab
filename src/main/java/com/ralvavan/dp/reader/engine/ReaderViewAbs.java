package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.navigation.OnPagerChangeListener;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.model.AVEDocument;

import java.util.concurrent.CopyOnWriteArrayList;

import org.acra.ACRA;

/**
 * <p>
 * ReaderViewAbs class.
 * </p>
 */
public abstract class ReaderViewAbs extends FrameLayout implements OnPagerChangeListener {

    /** Constant <code>LOG_TAG="ReaderViewAbs"</code> */
    public static final String LOG_TAG = "ReaderViewAbs";

    protected AVEDocument _document;

    /**
     * -1 in both last-position fields means no earlier position; computeNavigationDirection then
     * reports SEEKTO.
     */
    protected NavigationDirection _lastDirection = NavigationDirection.NONE;
    protected int _currentArticleIndex = -1;
    protected int _currentPageIndex = -1;
    protected int _lastArticleIndex = -1;
    protected int _lastPageIndex = -1;

    /**
     * List of page change listener user added via addPageChangeListener()
     */
    private CopyOnWriteArrayList<OnPageChangeListener> _onPageChangeListeners;

    /**
     * <p>
     * Constructor for ReaderViewAbs.
     * </p>
     *
     * @param context   a {@link android.content.Context} object.
     * @param document  a {@link com.ralvavan.dp.reader.model.AVEDocument} object.
     */
    public ReaderViewAbs(Context context, AVEDocument document) {
        super(context);
        this._onPageChangeListeners = new CopyOnWriteArrayList<OnPageChangeListener>();
        this._document = document;
    }

    /**
     * Add a listener that will be called when the page change.
     *
     * @param listener listener to add
     */
    public void addPageChangeListener(final OnPageChangeListener listener) {
        // The contains check keeps a listener from being registered twice, so it is notified once
        // per page change.
        if (!this._onPageChangeListeners.contains(listener)) {
            this._onPageChangeListeners.add(listener);
        }
    }

    /**
     * <p>
     * computeNavigationDirection.
     * </p>
     *
     * @return a {@link com.ralvavan.dp.reader.engine.ReaderViewAbs.NavigationDirection} object.
     */
    protected NavigationDirection computeNavigationDirection() {
        // Article changes are checked before page changes. Any step of one article wins whatever
        // the page is, e.g. last (2,5) to current (3,0) gives FORWARDARTICLE.
        NavigationDirection direction = NavigationDirection.NONE;
        // Before the first recorded position (both last indices -1), any arrival counts as a jump.
        if (this._lastArticleIndex < 0 && this._lastPageIndex < 0) {
            return NavigationDirection.SEEKTO;
        }
        if (this._currentPageIndex == this._lastPageIndex && this._currentArticleIndex == this._lastArticleIndex) {
            // same position: no navigation
        } else if (this._currentArticleIndex == (this._lastArticleIndex + 1)) {
            direction = NavigationDirection.FORWARDARTICLE;
        } else if (this._currentArticleIndex == (this._lastArticleIndex - 1)) {
            direction = NavigationDirection.BACKWARDARTICLE;
        } else if (this._currentPageIndex == (this._lastPageIndex + 1) && this._currentArticleIndex == this._lastArticleIndex) {
            direction = NavigationDirection.FORWARDPAGE;
        } else if (this._currentPageIndex == (this._lastPageIndex - 1) && this._currentArticleIndex == this._lastArticleIndex) {
            direction = NavigationDirection.BACKWARDPAGE;
        } else {
            direction = NavigationDirection.SEEKTO;
        }
        return direction;
    }

    /**
     * <p>
     * getAveDocument.
     * </p>
     *
     * @return a {@link com.ralvavan.dp.reader.model.AVEDocument} object.
     */
    public AVEDocument getAveDocument() {
        return this._document;
    }

    /**
     * <p>
     * getCurrentArticleIndex.
     * </p>
     *
     * @return a int.
     */
    public abstract int getCurrentArticleIndex();

    /**
     * <p>
     * getCurrentPageIndex.
     * </p>
     *
     * @return a int.
     */
    public abstract int getCurrentPageIndex();

    /**
     * <p>
     * goToPageInArticle.
     * </p>
     *
     * @param articleIndex a int.
     * @param pageIndex    a int.
     */
    public abstract void goToPageInArticle(int articleIndex, int pageIndex);

    /**
     * {@inheritDoc}
     */
    @Override
    public void isAtIndex(Pager pager, int page, ITouchEventWell well) {
        // The previous position must be saved before the current fields are overwritten, or
        // computeNavigationDirection would compare the position with itself and return NONE.
        this._lastArticleIndex = this._currentArticleIndex;
        this._lastPageIndex = this._currentPageIndex;
        int tmp = this.getCurrentArticleIndex();
        // The page argument is replaced by the view's own current page index; the pager's value is
        // not used.
        page = this.getCurrentPageIndex();
        this._currentArticleIndex = tmp;

        this._currentPageIndex = page;
        this._lastDirection = this.computeNavigationDirection();

        // A non-null touch event well marks the change as a user action.
        this.performPageSelected(this._currentArticleIndex, this._currentPageIndex, well != null, this._lastDirection);

    }

    /**
     * <p>
     * onActivityResult.
     * </p>
     *
     * @param requestCode a int.
     * @param resultCode  a int.
     * @param data        a {@link android.content.Intent} object.
     */
    @Override
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * <p>
     * onDestroy.
     * </p>
     */
    public abstract void onDestroy();

    /**
     * <p>
     * onPause.
     * </p>
     */
    public abstract void onPause();

    /**
     * <p>
     * onResume.
     * </p>
     */
    public abstract void onResume();

    /**
     * <p>
     * onStart.
     * </p>
     */
    public abstract void onStart();

    /**
     * <p>
     * onStop.
     * </p>
     */
    public abstract void onStop();

    /**
     * <p>
     * Perform a page selection.
     * </p>
     *
     * @param index a int.
     * @param page  a int.
     */
    protected void performPageSelected(int index, int page, boolean userAction, NavigationDirection direction) {
        if (ReaderEngineConstants.DEBUG_MODE) {
            Log.d(LOG_TAG, "performPageSelected(" + index + ", " + page + ")");
        }
        //trigger listener
        if (this._onPageChangeListeners.size() > 0) {
            // Iterating a CopyOnWriteArrayList walks a snapshot, so a listener may add or remove
            // listeners inside onPageSelected without breaking this loop.
            for (OnPageChangeListener listenerUser : this._onPageChangeListeners) {
                listenerUser.onPageSelected(this, index, page, userAction, direction);
            }
        }
        // The position is attached to crash reports as strings. An IllegalStateException from the
        // reporter is swallowed so page selection never fails because of reporting.
        try {
            if (ACRA.getErrorReporter() != null) {
                ACRA.getErrorReporter().putCustomData("articleIndex", String.valueOf(index));
                ACRA.getErrorReporter().putCustomData("pageIndex", String.valueOf(page));
            }
        } catch (IllegalStateException e) {
            // Do nothing
        }

    }

    /**
     * Remove the listener
     *
     * @param listener listener to remove
     */
    public void removePageChangeListener(final OnPageChangeListener listener) {
        this._onPageChangeListeners.remove(listener);
    }

    /**
     * <p>
     * Setter for the field <code>document</code>.
     * </p>
     *
     * @param document a {@link com.ralvavan.dp.reader.model.AVEDocument} object.
     */
    public void setAveDocument(AVEDocument document) {
        this._document = document;
    }

    /**
     * <p>
     * NavigationDirection enum.
     * </p>
     */
    public static enum NavigationDirection {
        /**
         * Constant <code>NONE</code>
         */
        NONE, /**
         * Constant <code>FORWARDARTICLE</code>
         */
        FORWARDARTICLE, /**
         * Constant <code>BACKWARDARTICLE</code>
         */
        BACKWARDARTICLE, /**
         * Constant <code>FORWARDPAGE</code>
         */
        FORWARDPAGE, /**
         * Constant <code>BACKWARDPAGE</code>
         */
        BACKWARDPAGE, /**
         * Constant <code>SEEKTO</code>
         */
        SEEKTO;
    }

}
