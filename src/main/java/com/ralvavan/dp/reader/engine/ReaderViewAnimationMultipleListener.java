/*
 * Reacts to the end of a multiple-animation run on a layout container. It detaches itself from the
 * sender, which the handler casts to LayoutContainerAnimManager, so that manager sends it no
 * further callbacks. It then activates the shared EventWellLayout instance. The first time it
 * finds the enable-load flag off, it has the reader view's article pager load and start. The
 * changed, started and stopped callbacks do nothing.
 */
package com.ralvavan.dp.reader.engine;

import android.content.Context;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainerAnimManager;
import com.ralvavan.utils.AnimationMultiple;

/**
 * <p>ReaderViewAnimationMultipleListener class.</p>
 *
 */
public class ReaderViewAnimationMultipleListener implements AnimationMultiple.AnimationMultipleListener {

    protected Context _context;
    protected ReaderView _readerView;

    /**
     * <p>Constructor for ReaderViewAnimationMultipleListener.</p>
     *
     * @param context a {@link android.content.Context} object.
     * @param readerView a {@link com.ralvavan.dp.reader.engine.ReaderView} object.
     */
    public ReaderViewAnimationMultipleListener(Context context, ReaderView readerView) {
        this._context = context;
        this._readerView = readerView;
    }

    /** {@inheritDoc} */
    @Override
    public void onAnimationMultipleChanged(Object sender, float[] check) {
    }

    /** {@inheritDoc} */
    @Override
    public void onAnimationMultipleEnded(Object sender) {
        ((LayoutContainerAnimManager) sender).setAnimationMultipleListener(null);
        EventWellLayout.getInstance(this._context).activate();
        // The flag is set before load() and start(), so any later animation end skips this block
        // while the flag stays true.
        if (!this._readerView.getPagerArticles().isEnableLoadCalled()) {
            this._readerView.getPagerArticles().enableLoadCalled(true);
            this._readerView.getPagerArticles().load();
            this._readerView.getPagerArticles().start();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onAnimationMultipleStarted(Object sender) {
    }

    /** {@inheritDoc} */
    @Override
    public void onAnimationMultipleStopped(Object sender) {
    }
}
