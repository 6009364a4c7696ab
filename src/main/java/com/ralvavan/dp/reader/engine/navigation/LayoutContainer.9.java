package com.ralvavan.dp.reader.engine.navigation;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.layoutelements.SyncLoadLayoutElement;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.LayoutElementStatus;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageStatus;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.os.Task;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A page view that holds the page's layout elements. Foreground and background elements are loaded
 * on worker tasks and attached on the handler thread. A glass pan preview is layered on top until
 * the page has loaded.
 */
public class LayoutContainer extends FrameLayout implements OnPagerScrollListener,
        SyncLoadLayoutElement.LayoutElementSyncLoadListener, PropertyChangeListener {

    //region inner class

    private class GlassPanView extends FrameLayout {

        protected ImageView _glassPanImageView;
        protected Page _pageModel;
        int _currentPageIndexInSpread = 0;
        PropertyChangeListener _changeGlassPanAlphaListenerNbEltLoaded = new PropertyChangeListener() {
            @SuppressLint("NewApi")
            public void propertyChange(PropertyChangeEvent evt) {

                // Ratio example: with 10 layout elements, 9 loaded gives 0.9 and hides the pan,
                // while 8 gives exactly 0.8 and does not. With an empty list the float division
                // gives Infinity, or NaN for 0/0, and NaN never passes the test.
                Page pageModel = (Page)evt.getSource();

                // hide the GlassPan once more than 80% of the LE are loaded or the page has a preview, unless the preview must be kept
                if(((((Integer)evt.getNewValue())/((float)pageModel.getLayoutElements().size()) > 0.8) || pageModel.hasPreview()) && pageModel.shouldKeepPreview() == false){
                    hide();

                    // Both listeners are detached once hidden; updateModel attached only one of
                    // them, chosen by document type.
                    GlassPanView.this._pageModel.getStatus().removePropertyChangeListener(this);
                    GlassPanView.this._pageModel.getStatus().removePropertyChangeListener(GlassPanView.this._changeGlassPanAlphaListener);
                }
            }
        };
        PropertyChangeListener _changeGlassPanAlphaListener = new PropertyChangeListener() {
            @SuppressLint("NewApi")
            public void propertyChange(PropertyChangeEvent evt) {
                hide();

                GlassPanView.this._pageModel.getStatus().removePropertyChangeListener(this);
            }
        };

        /**
         * Default Construtor
         *
         * @param context : The Context of the GlassPan
         */
        public GlassPanView(Context context) {
            super(context);
            buildUI();
        }

        /**
         * Factory Method : Instantiate the UI of the GlassPan
         */
        protected void buildUI() {

            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            this._glassPanImageView = new ImageView(getContext());
            this._glassPanImageView.setLayoutParams(layoutParams);
            this._glassPanImageView.setScaleType(ImageView.ScaleType.FIT_XY);

            addView(this._glassPanImageView);
        }

        /**
         * Only one listener is attached per model, chosen by document type. A null model attaches
         * nothing.
         */
        public void updateModel(Page pageModel) {
            this._pageModel = pageModel;
            if (this._pageModel != null) {
                // Magazines hide the pan according to the loaded-element ratio; other document
                // types wait for RESOURCESAVAILABLE.
                if(pageModel.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypeMag){
                    this._pageModel.getStatus().addPropertyChangeListener(PageStatus.Properties.NBLELOADED.toString(), this._changeGlassPanAlphaListenerNbEltLoaded);
                } else {
                    this._pageModel.getStatus().addPropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), this._changeGlassPanAlphaListener);
                }

            }
        }

        /**
         * Detaches the status listener that updateModel attached for this document type, after
         * stopping any fade in progress.
         */
        public void destroy() {

            cancelGlassPanAnim();

            if (_pageModel != null && _changeGlassPanAlphaListenerNbEltLoaded != null) {
                if(_pageModel.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypeMag){
                    _pageModel.getStatus().removePropertyChangeListener(PageStatus.Properties.NBLELOADED.toString(), this._changeGlassPanAlphaListenerNbEltLoaded);
                } else {
                    this._pageModel.getStatus().removePropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), this._changeGlassPanAlphaListener);
                }
            }
        }

        /**
         * Hide the GlassPan : fade the GlassPan's alpha to 0
         */
        @SuppressLint("NewApi")
        void hide() {

            GlassPanView.this
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted to the view's queue so the thumbnail background changes on
                            // the UI thread while the pan starts fading.
                            _backGroundThumbView.setBackgroundColor(_backgroundColor);

                        }
                    });
            // One second accelerating fade of the whole pan, image and background together.
            this.animate().setInterpolator(new AccelerateInterpolator()).alpha(0)
                    .setDuration(1000).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // The view is only removed if the fade really reached 0.
                            // cancelGlassPanAnim cancels first and then resets alpha to 1, so a
                            // partial fade leaves the view alone. The 250 ms delay lets the final
                            // frame draw before the bitmap is dropped.
                            if (GlassPanView.this.getAlpha() == 0) {
                                GlassPanView.this.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        GlassPanView.this.setVisibility(View.GONE);
                                        GlassPanView.this._glassPanImageView.setImageBitmap(null);
                                    }
                                }, 250);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            if (GlassPanView.this.getAlpha() == 0) {
                                GlassPanView.this.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        GlassPanView.this.setVisibility(View.GONE);
                                        GlassPanView.this._glassPanImageView.setImageBitmap(null);
                                    }
                                }, 250);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
        }

        /**
         * Show the GlassPan with the given content, fading it out after the given delay
         */
        @SuppressLint("NewApi")
        public void showGlassPan(Bitmap content, int delayInMs) {

            // This checks the container's current page settings, not _pageModel.
            if (_currentPage.getReaderSettings().ignoreGlasspanPreview()){
                return;
            }

            this._glassPanImageView.setImageBitmap(content);
            // The image starts transparent and fades up to the alpha of the glass pan colour. For
            // example, an alpha byte of 128 gives 128 / 255, about 0.5.
            this._glassPanImageView.setAlpha(0f);
            int glassPanColor = getContext().getResources().getColor(R.color.afdpreaderengine_glasspan_color);
            float glassAlpha = Color.alpha(glassPanColor) / 255f;
            this._glassPanImageView.animate().alpha(glassAlpha).setDuration(ViewConfiguration.getScrollBarFadeDuration());
            this.setVisibility(View.VISIBLE);
            ((ImageView)this._glassPanImageView).setBackgroundColor(_backgroundColor);

            // The timed fade-out is scheduled only when a positive delay is given, resources are
            // already available and the preview need not be kept. Otherwise hiding waits for the
            // status listeners attached in updateModel.
            if (delayInMs > 0 && _pageModel.getStatus().isResourcesAvailable() && _pageModel.shouldKeepPreview() == false) {
                _handler.postDelayed(_glassPanFadeOut, delayInMs);
            }
        }

        /**
         * Cancels the GlassPan animation and hides it
         */
        @SuppressLint("NewApi")
        private void cancelGlassPanAnim() {
            // The pending timed fade is removed first so it cannot re-hide a pan shown again
            // later. Alpha is reset to 1 so the next show starts from an opaque container.
            _handler.removeCallbacks(_glassPanFadeOut);
            this.animate().cancel();
            this.setAlpha(1f);
            this.setVisibility(View.GONE);
            this._glassPanImageView.setImageBitmap(null);
        }

        Runnable _glassPanFadeOut = new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                hide();
            }
        };
    }

    //endregion

    //region Enum

    /**
     * The direction enum what is the travel direction model.
     */
    public enum Direction {
        LEFT_TO_RIGHT, RIGHT_TO_LEFT, TOP_TO_BOTTOM, BOTTOM_TO_TOP
    }

    ;

    /**
     * The scroll orientation for the layout container
     */
    public enum ScrollOrientation {
        VERTICAL, HORIZONTAL
    }

    ;

    //endregion

    //region Listener

    public interface OnPageSizeListener {
        /**
         * Called when the page size has changed
         *
         * @param hasChanged   indicates if the size of the layoutcontainer has changed
         * @param pageRelative the pageRelative corresponding to the layoutContainer
         */
        void onPageSizeChanged(boolean hasChanged, Constants.Rect pageRelative);

    }

    //endregion

    //region Members

    private HashMap<String, LayoutElement<?>> _childrenCollection;

    protected Page _currentPage;

    private GlassPanView _glassPanView;

    private Runnable _postLoad;

    private boolean _preloaded = false;

    protected int _backgroundColor = Color.WHITE;

    protected List<LayoutElement<? extends LayoutElementDescription>> _layoutElements;

    protected Constants.Rect _visibleRect;

    protected Constants.Rect _parentBounds;

    protected SnapDirectionType _snapArticleDirection;

    protected ImageView _backGroundThumbView;

    private final Handler _handler;

    //endregion

    //region LoadThread

    public class AddElementRunnable implements Runnable {
        /**
         * Filled by loader threads and drained on the handler thread, so a blocking queue is used.
         */
        protected LinkedBlockingQueue<LayoutElement<?>> _queue;
        protected boolean _isCancelled = false;

        public AddElementRunnable() {
            this._queue = new LinkedBlockingQueue<LayoutElement<?>>();
        }

        public void addLayoutElement(LayoutElement<?> element) {
            this._queue.add(element);
        }

        /**
         * Synchronized so the flag written by a canceller is seen by the handler thread running
         * run().
         */
        public synchronized void cancel() {
            this._isCancelled = true;
        }

        public synchronized boolean isCancelled() {
            return this._isCancelled;
        }

        public void run() {

            try {
                // The size is taken once, so take() never blocks for these items. Elements queued
                // after this point wait for the next posted run. Several posts may share one
                // queue, and later runs then find it empty.
                int size = _queue.size();
                for (int i = 0; i < size; i++) {
                    LayoutElement<?> element = _queue.take();
                    // An element that already has a parent is skipped, because adding it again
                    // would make addView throw. A cancelled run still takes items, so the queue is
                    // emptied.
                    if (element.getParent() != null || isCancelled())
                        continue;
                    _layoutElements.add(element);
                    LayoutContainer.this.addView(element);
                    // Keeps the glass pan above every newly added element.
                    if (_glassPanView != null)
                        _glassPanView.bringToFront();
                    element.initBounds();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the background elements off the main thread and waits until all have loaded. It then
     * attaches them and fades them in together.
     */
    public class LoadLEBackgroundThread extends Task<String, List<LayoutElement<?>>> {

        private final CountDownLatch _countDownLatch;

        AddElementRunnable _addElement = new AddElementRunnable();

        public LoadLEBackgroundThread(String name) {
            super(name);

            // The latch starts at the number of background descriptions. await() returns only
            // after that many Loaded events have arrived, or after cancel() drains it.
            _countDownLatch = new CountDownLatch(LayoutContainer.this._currentPage.getBackgroundElements().size());
        }

        @SuppressLint("NewApi")
        private List<LayoutElement<?>> buildBackgroundElement() {
            final List<LayoutElement<?>> layoutElements = new ArrayList<LayoutElement<?>>();

            // fetch the background layoutElements
            List<LayoutElementDescription> bgLayoutElementsDescriptions = LayoutContainer.this._currentPage.getBackgroundElements();

            // nothing to load and nothing to wait for
            if (bgLayoutElementsDescriptions.isEmpty())
                return layoutElements;

            // preload each layoutElements
            int index;

            // if the SnapArticleDirection mode is set to RIGHT, the items are processed in reverse order
            if (LayoutContainer.this._snapArticleDirection == SnapDirectionType.RIGHT) {
                for (int i = 0, n = bgLayoutElementsDescriptions.size(); i < n; i++) {
                    // Reverse index: with n = 3, i = 0, 1, 2 maps to index 2, 1, 0.
                    index = n - i - 1;

                    final LayoutElementDescription layoutDesc = bgLayoutElementsDescriptions.get(index);
                    LayoutElement<? extends LayoutElementDescription> layoutElement = LayoutElementFactory
                            .getLayoutElement(layoutDesc, getContext());
                    if (layoutElement == null || isCancelled())
                        continue;

                    // Hidden and fully transparent until every background element has loaded, so
                    // they appear together instead of one by one.
                    layoutElement.setVisibility(View.GONE);

                    layoutElement.setLayoutContainerParent(LayoutContainer.this);
                    layoutElements.add(layoutElement);

                    layoutElement.onParentVisibleRectChange(LayoutContainer.this._visibleRect, LayoutContainer.this._parentBounds);

                    _addElement.addLayoutElement(layoutElement);

                    layoutElement.initBounds();

                    layoutElement.disablePreloadingFade();
                    layoutElement.setAlpha(0f);

                    // Each transition to Loaded counts the latch down once. Other states are
                    // ignored.
                    layoutDesc.getStatus().addPropertyChangeListener(LayoutElementStatus.Properties.STATE.toString(), new PropertyChangeListener() {

                        @Override
                        public void propertyChange(PropertyChangeEvent evt) {
                            if (((Status.LoadState) evt.getNewValue()).equals(Status.LoadState.Loaded)) {
                                _countDownLatch.countDown();
                            }
                        }
                    });
                    layoutElement.preload();

                }
            }
            // otherwise the items are processed in their order
            else {
                for (index = 0; index < bgLayoutElementsDescriptions.size(); index++) {

                    final LayoutElementDescription layoutDesc = bgLayoutElementsDescriptions.get(index);
                    LayoutElement<? extends LayoutElementDescription> layoutElement = LayoutElementFactory
                            .getLayoutElement(layoutDesc, getContext());
                    if (layoutElement == null || isCancelled())
                        continue;

                    layoutElement.setVisibility(View.GONE);

                    layoutElement.setLayoutContainerParent(LayoutContainer.this);
                    layoutElements.add(layoutElement);

                    layoutElement.onParentVisibleRectChange(LayoutContainer.this._visibleRect, LayoutContainer.this._parentBounds);

                    _addElement.addLayoutElement(layoutElement);

                    layoutElement.initBounds();

                    layoutElement.disablePreloadingFade();
                    layoutElement.setAlpha(0f);

                    layoutDesc.getStatus().addPropertyChangeListener(LayoutElementStatus.Properties.STATE.toString(), new PropertyChangeListener() {

                        @Override
                        public void propertyChange(PropertyChangeEvent evt) {

                            if (((Status.LoadState) evt.getNewValue()).equals(Status.LoadState.Loaded)) {
                                _countDownLatch.countDown();
                            }
                        }
                    });
                    layoutElement.preload();
                }
            }

            try {
                // Blocks the worker thread until the background elements have reported Loaded.
                // Only then are they queued onto the view hierarchy and revealed together.
                _countDownLatch.await();

                // Posted even when cancelled; the runnable checks its own flag and then drains the
                // queue without adding anything.
                _handler.post(_addElement);

                if (!isCancelled()) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                for (LayoutElement<?> element : layoutElements) {
                                    if (isCancelled())
                                        return;

                                    try {
                                        element.setVisibility(View.VISIBLE);

                                        // Only attached elements are faded in over 300 ms; a
                                        // detached element gets its final alpha directly.
                                        if (element.getParent() != null) {
                                            element.animate().alpha(1f).setDuration(300);
                                        } else
                                            element.setAlpha(1f);

                                    } catch (Exception e1) {
                                        if (element != null) {
                                            element.setAlpha(1f);
                                        }
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return layoutElements;
        }

        @Override
        public synchronized void cancel() {
            super.cancel();

            if (_addElement != null)
                _addElement.cancel();

            // Releases the latch as many times as there are background descriptions, so a worker
            // blocked in await() in buildBackgroundElement returns. Counting down a latch already
            // at zero does nothing, so extra calls are harmless.
            for (int i = 0, n = LayoutContainer.this._currentPage.getBackgroundElements().size(); i < n; i++) {
                _countDownLatch.countDown();
            }

            _handler.removeCallbacks(_addElement);
        }

        @Override
        public List<LayoutElement<?>> doInBackground() {
            return buildBackgroundElement();
        }

        @Override
        public void postExecute(List<LayoutElement<?>> result) {
        }


    }

    /**
     * Creates the page's layout elements, reports their creation on the main thread, then preloads
     * each one and queues it for attachment.
     */
    public class LayoutContainerOnlyLoadThread extends Task<String, List<LayoutElement<?>>> {

        AddElementRunnable _addElement = new AddElementRunnable();

        public LayoutContainerOnlyLoadThread(String name) {
            super(name);
        }

        private List<LayoutElement<?>> buildLayoutElement() {
            final List<LayoutElement<?>> layoutElements = new ArrayList<LayoutElement<?>>();

            // The map is rebuilt on every build and keyed by description ID. With duplicate IDs
            // the map keeps the last element, while the returned list keeps all of them.
            _childrenCollection = new HashMap<String, LayoutElement<?>>();


            for (LayoutElementDescription layoutDesc : LayoutContainer.this._currentPage.getLayoutElements()) {
                // A cancel seen before creation stops the loop. A cancel seen after the factory
                // call only skips that element.
                if (isCancelled())
                    break;

                LayoutElement<?> layoutElement = LayoutElementFactory.getLayoutElement(layoutDesc, getContext());
                if (layoutElement == null || isCancelled())
                    continue;

                _childrenCollection.put(layoutDesc.getID(), layoutElement);

                layoutElement.setLayoutContainerParent(LayoutContainer.this);
                layoutElements.add(layoutElement);
                layoutElement.onParentVisibleRectChange(LayoutContainer.this._visibleRect, LayoutContainer.this._parentBounds);
                layoutElement.initBounds();
            }

            return layoutElements;
        }

        @Override
        public synchronized void cancel() {
            super.cancel();

            if (_addElement != null)
                _addElement.cancel();

            _handler.removeCallbacks(_addElement);

            // Signals notPaused so that a thread waiting on the pause condition wakes up and can
            // observe the cancellation.
            lock.lock();
            try {
                notPaused.signal();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public List<LayoutElement<?>> doInBackground() {

            final List<LayoutElement<?>> layoutElements = new ArrayList<LayoutElement<?>>();

            _isRunning = true;


            if (Debug.LOGENABLED)
                Log.i("LayoutContainer", "--LayoutContainerOnlyLoadThread (doInBackground) => " + (LayoutContainer.this instanceof SubLayoutContainer ? "SublayoutContainer" : "LayoutContainer") + " : parent article ID ("
                        + LayoutContainer.this._currentPage.getArticleIndex() + ") " + " & page index ("
                        + LayoutContainer.this._currentPage.getIndexInArticle() + ") ");

            if (!isCancelled()) {
                try {
                    layoutElements.clear();
                    layoutElements.addAll(buildLayoutElement());

                } catch (Exception e) {
                    Log.e("LayoutContainer", e.toString());
                    e.printStackTrace();
                }
                try {
                    // Call on the main ui thread the event that handle the creation of the every childrens, so it is possible to add them on the main ui thread
                    SafeHandler.getInstance().postAndWait(new Runnable() {
                        @Override
                        public void run() {
                            // Update the bound before performing the LayoutElementCreated
                            LayoutContainer.this.updateBounds();
                            LayoutContainer.this.performFinishedLECreated(layoutElements);
                        }
                    });
                    for (LayoutElement<?> element : layoutElements) {
                        if (isCancelled()) {
                            break;
                        }

                        try {
                            element.preload();

                            // Each successfully preloaded element is queued, and a drain is posted
                            // to the handler unless the task was cancelled meanwhile.
                            _addElement.addLayoutElement(element);
                            if (!isCancelled())
                                _handler.post(_addElement);
                        } catch (Exception e) {
                            Log.e("LayoutContainer", "LayoutContainerOnlyLoadThread : " + e.toString());
                            e.printStackTrace();
                        }

                    }
                } catch (Exception e) {
                    Log.e("LayoutContainer", "LayoutContainerOnlyLoadThread : " + e.toString());
                    e.printStackTrace();
                }

                _isRunning = false;
            }

            return layoutElements;
        }

        boolean paused;
        final Lock lock = new ReentrantLock();
        final Condition notPaused = lock.newCondition();

        private boolean _isRunning = true;

        Runnable resumeRunnable = new Runnable() {

            @Override
            public void run() {
                resume();
            }
        };

        public boolean isRunning() {
            // Starts true; doInBackground sets it back to false only after a run that was not
            // cancelled at the start.
            return _isRunning;
        }

        public void pause() {

            // A pause only takes effect when requested from the main thread; calls from other
            // threads are ignored.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                lock.lock();
                try {
                    paused = true;

                    // resume automatically after a short delay
                    _handler.removeCallbacks(resumeRunnable);
                    _handler.postDelayed(resumeRunnable, 500);
                } finally {
                    lock.unlock();
                }
            }
        }

        public void resume() {
            lock.lock();
            try {
                paused = false;
                notPaused.signal();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void postExecute(List<LayoutElement<?>> result) {

            // Update the bound before performing the LayoutElementPreloading
            LayoutContainer.this.updateBounds();

            // Finished Preloading
            LayoutContainer.this.performFinishedLEPreloading(LayoutContainer.this._layoutElements);
            // Set after the preload listeners have been notified, and before _postLoad runs.
            LayoutContainer.this._preloaded = true;

            if (_postLoad != null)
                _postLoad.run();
        }
    }

    public class BackgroundLoadThread extends Thread {

        @Override
        public void run() {

            boolean valid = false;

            // sleep one sec before loading the background
            try {
                // A one second delay before loading the background. An interrupt during the sleep
                // or any failure skips addBackground entirely.
                sleep(1000);

                // perform the load of the background effect
                loadBackground();

                valid = true;
            } catch (InterruptedException e) {
                Log.e("LayoutContainer", "BackgroundLoadThread interrupted.");
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("LayoutContainer", "BackgroundLoadThread : " + e.toString());
                e.printStackTrace();
            }

            if (!valid) {
                return;
            }

            ((Activity) getContext()).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // update the background effect on the main thread
                    addBackground();

                }
            });
        }
    }

    //endregion

    //region Listener

    /**
     * The interface what handles the script events.
     */
    public interface OnLoadingListener {

        /**
         * Called when LayoutElement.onCreate is finished, and every children LayoutElement are created.
         *
         * @param layoutContainer The LayoutContainer what fired the event.
         */
        void onFinishedLECreated(LayoutContainer layoutContainer, List<LayoutElement<? extends LayoutElementDescription>> layoutElements);

        /**
         * Called when LayoutElement.onCreate is finished, and every children LayoutElement are preloaded.
         *
         * @param layoutContainer The LayoutContainer what fired the event.
         */
        void onFinishedLEPreloading(LayoutContainer layoutContainer, List<LayoutElement<? extends LayoutElementDescription>> layoutElements);

        /**
         * Called when LayoutElement.onCreate is finished, and every children LayoutElement are loaded.
         *
         * @param layoutContainer The LayoutContainer what fired the event.
         */
        void onFinishedLELoading(LayoutContainer layoutContainer, List<LayoutElement<? extends LayoutElementDescription>> layoutElements);

        /**
         * Called when the layout element starting is finished.
         *
         * @param layoutContainer The LayoutContainer what fired the event.
         */
        void onFinishedLEStarting(LayoutContainer layoutContainer, List<LayoutElement<? extends LayoutElementDescription>> layoutElements);

        /**
         * Called when LayoutElement.onPreload is finished, and every LayoutElement children are preloaded.
         *
         * @param layoutContainer The LayoutContainer firing the event.
         */
        void onFinishedPreloading(LayoutContainer layoutContainer);

        /**
         * Called when LayoutElement.onUnload is finished, and every LayoutElement children are unloaded.
         *
         * @param layoutContainer The LayoutContainer firing the event.
         */
        void onFinishedUnloading(LayoutContainer layoutContainer);

        /**
         * Called when LayoutElement.onLoad is finished, and every LayoutElement children are loaded.
         *
         * @param layoutContainer The LayoutContainer firing the event.
         */
        void onFinishedLoading(LayoutContainer layoutContainer);
    }

    public interface OnLayoutContainerScrollPermit {

        /**
         * To know if the scrollview can scroll more in the given direction
         *
         * @param canScrollToRight
         */
        void onScrollToRightPermitChanged(boolean canScrollToRight);

        /**
         * To know if the scrollview can scroll more in the given direction
         *
         * @param canScrollToLeft
         */
        void onScrollToLeftPermitChanged(boolean canScrollToLeft);

        /**
         * To know if the scrollview can scroll more in the given direction
         *
         * @param canScrollToTop
         */
        void onScrollToTopPermitChanged(boolean canScrollToTop);

        /**
         * To know if the scrollview can scroll more in the given direction
         *
         * @param canScrollToBottom
         */
        void onScrollToBottomPermitChanged(boolean canScrollToBottom);
    }

    public interface OnAnimationEndedListener {

        /**
         * Called when an animation has ended
         *
         * @param layoutContainer
         */
        void onAnimationEnded(LayoutContainer layoutContainer);

    }

    //endregion
}
