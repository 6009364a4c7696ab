/*
 * Shows a horizontally paged collection of images with a semi-transparent dot indicator bar along
 * the bottom, an automatic slideshow, and a way to open a fullscreen activity. The lifecycle calls
 * onPreload, onLoad, onStart, onPause and onUnload forward to the PagerDiaporama, and all of them
 * share _indexImagesCollection as the single current position. isAtIndex is called once by onStart
 * and afterwards by the pager as a registered OnPagerChangeListener. It updates that index, fires
 * the page's scroll actions, replays any deferred index change and reschedules the slideshow. The
 * index is persisted through LEPersistance under the key change_content_index.
 */
package com.ralvavan.dp.reader.layoutelements.imagescollection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.navigation.OnPagerChangeListener;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.engine.navigation.PagerDiaporama;
import com.ralvavan.dp.reader.layoutelements.LEPersistance;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.EventBusUtils;
import com.ralvavan.dp.reader.widget.pager.eventwell.EffectDecorator;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.widgets.pagedview.PageIndicator;

import java.util.ArrayList;

public class LEImagesCollection extends LayoutElement<LEImageCollectionDescription> implements
        OnPagerChangeListener, PagerDiaporama.OnFadeAnimationChangeIndex {

    /**
     * Routes touches to this element and to the pager's event well; it is detached and nulled in
     * onDestroy.
     */
    private LEImagesCollectionEventWellListener _gestureDetector;
    private PagerDiaporama _pager;
    private LinearLayout _layoutPagerIndicator;
    private ImagesCollectionAdapter _imageAdapter;
    private PageIndicator _pagerIndicator;
    /**
     * Refilled by onPreload. Its size is the bound that changeContentIndex, goToIndex,
     * getCurrentLEImageDescription and the slideshow runnable check indices against.
     */
    private ArrayList<LEImageDescription> _layoutElementImageDesc = new ArrayList<LEImageDescription>();

    /**
     * Height of the bottom indicator bar. It also serves as the caption offset when captions and
     * the page control are both shown.
     */
    private int _heightBottomBar = Pixels.convertPixelsToDips(30);
    /**
     * Current page. getContentIndex, persistence, the slideshow and the fullscreen intent all read
     * it.
     */
    private int _indexImagesCollection = 0;
    /**
     * Index saved by onPreload or onUnload. onLoad rebuilds the pager cells around the current
     * index if it has changed since then.
     */
    private int _previousIndexFromState = -1;
    /**
     * Request parked by changeContentIndex while the pager's scroller is still moving. isAtIndex
     * replays it once the pager lands and then clears the flag.
     */
    public int _changeContentIndexTmp;
    public boolean _needChangeContentIndex;

    /**
     * True from the start of a fade triggered by changeContentIndex until
     * onFadeAnimationChangeIndexEnded.
     */
    private boolean _isRunningActionCCI = false;

    /**
     * Together, these two flags let isAtIndex stop a non-looping slideshow after one full cycle
     * back to the start index; onUnload resets both.
     */
    public boolean _firstLoopEnded;
    public boolean _firstLoopBegun;

    public LEImagesCollection(Context context) {
        super(context);

        // The UI must exist before the gesture listener is created, because the listener is wired
        // to the pager's event well.
        buildUI();

        _gestureDetector = new LEImagesCollectionEventWellListener(this);
        _gestureDetector.setPager(_pager.getPagerLayoutEventWell());
    }

    /**
     * Scroll to the current screen
     */
    private void scrollToCurrentScreen() {
        // Jumps without animation.
        _pager.setCurrentScreen(_indexImagesCollection, false);
    }

    protected void buildUI() {
        _imageAdapter = new ImagesCollectionAdapter(getContext(), _layoutElementImageDesc, LEImage.LEImageType.KenBurns, false);

        _pager = new PagerDiaporama(getContext(), AVEDocument.NavigationModeType.SCROLL);
        _pager.addEffect(EffectDecorator.EffectType.ELLASTICONCE);

        _pager.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _pager.setOrientation(Pager.HORIZONTAL);

        // The adapter is attached here while the list is still empty; onPreload attaches it again
        // after filling the list.
        _pager.setAdapter(_imageAdapter, false);

        _layoutPagerIndicator = new LinearLayout(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, _heightBottomBar);
        // BOTTOM gravity overlays the bar on the lower edge of the full-size pager.
        layoutParams.gravity = Gravity.BOTTOM;
        _layoutPagerIndicator.setLayoutParams(layoutParams);
        _layoutPagerIndicator.setBackgroundColor(Color.argb(150, 50, 50, 50));
        _pagerIndicator = new PageIndicator(getContext());
        _pagerIndicator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        _layoutPagerIndicator.addView(_pagerIndicator);

        // The pager is added first, so the indicator bar is drawn on top of it.
        addView(_pager);
        addView(_layoutPagerIndicator);
    }

    @Override
    public void changeContentIndex(final int index) {
        super.changeContentIndex(index);

        // Posted to the handler, so the checks below use the state at the time it runs, not at the
        // time of the call.
        _handler.post(new Runnable() {
            public void run() {
                // The request is dropped only when both this element's fade and the pager's fade
                // are running.
                if (!_isRunningActionCCI || !_pager.isRunningFadeAnimation()) {
                    // Requests for the same index or out of range are ignored; with 5 images, both
                    // -1 and 5 are dropped.
                    if (index != _indexImagesCollection && index >= 0 && index < _layoutElementImageDesc.size()) {
                        // When the scroller is idle, the index is set first, the fade listener is
                        // registered, and the pager fades to the target over 500 ms.
                        if (_pager.getScroller().isFinished()) {
                            _pager.getScroller().abortAnimation();
                            _indexImagesCollection = index;
                            _isRunningActionCCI = true;
                            _pager.setFadeAnimationChangeIndexListener(LEImagesCollection.this);
                            _pager.goToArticleWithFadeAnim(_indexImagesCollection, 500L);
                        } else {
                            // Scroll still running: apply the change once the pager settles
                            _changeContentIndexTmp = index;
                            _needChangeContentIndex = true;
                        }
                    }
                }
            }
        });
    }

    @Override
    protected synchronized void computeMemorySize() {
    }

    @Override
    public int getContentIndex() {
        return _indexImagesCollection;
    }

    public LEImageDescription getCurrentLEImageDescription() {
        // Returns null when the index is outside the list, for example while the list is still
        // empty before onPreload.
        if (_indexImagesCollection >= 0 && _indexImagesCollection < _layoutElementImageDesc.size())
            return _layoutElementImageDesc.get(_indexImagesCollection);
        else
            return null;
    }

    protected int getDPChangeContentIndex() {
        // The element-level entry defaults to the description's start index. That value is then
        // passed as the default to the lookup by the element's group IDs.
        int changeContentIndex = LEPersistance.getInstance().getLEEntry(_layoutElementDescription.getID(), "change_content_index",
                _layoutElementDescription.getStartIndex());
        return LEPersistance.getInstance().getGroupIDEntry(_layoutElementDescription.getGroupsIDs(), "change_content_index",
                changeContentIndex);
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return _gestureDetector;
    }

    /**
     * Returns the pager used to display the LEImageCollection
     * 
     * @return the pager
     */
    public Pager getPager() {
        return _pager;
    }

    public void goToIndex(int index) {
        // Unlike changeContentIndex, this runs at once and ignores the scroller state. It fades
        // when the slideshow effect is fade and scrolls with animation otherwise.
        if (index >= 0 && index < _layoutElementImageDesc.size()) {
            _indexImagesCollection = index;
            if (_layoutElementDescription.getSlideshowEffect() == LEImageCollectionDescription.SLIDESHOW_EFFECT_FADE) {
                _pager.goToArticleWithFadeAnim(_indexImagesCollection);
            } else {
                _pager.goToArticle(_indexImagesCollection, true);
            }
        }

    }

    @Override
    public void isAtIndex(Pager pager, int index, ITouchEventWell touchEventWell) {
        _indexImagesCollection = index;
        _pagerIndicator.setActiveDot(index);

        if (getCurrentLEImageDescription() != null) {
            // Fires the scroll-trigger actions of the image that has just become current.
            for (AveActionDescription aveActionDesc : getCurrentLEImageDescription().getAveActions(AveActionDescription.TriggerType.Scroll)) {
                performOnAveAction(aveActionDesc);
            }
        }

        if (_needChangeContentIndex) {
            // The flag is cleared before the replay, so a new deferral made during the replay is
            // not wiped out.
            _needChangeContentIndex = false;
            changeContentIndex(_changeContentIndexTmp);
        }

        if (_firstLoopBegun && index == getLayoutElementDescription().getStartIndex()) {
            _firstLoopEnded = true;
        }
        if (getVisibility() == View.VISIBLE
                && (getLayoutElementDescription().isSlideshowLoop() || !_firstLoopBegun || !_firstLoopEnded)) {
            startAutomaticSlideshow();
        }
        if (index == getLayoutElementDescription().getStartIndex()) {
            _firstLoopBegun = true;
        }

    }

    @Override
    public void nextContentIndex() {
        super.nextContentIndex();
        // Relative step with no wrap: at the last image, +1 falls out of range and is ignored.
        changeContentIndex(_indexImagesCollection + 1);
    }

    @Override
    public void onDestroy() {
        // Pending slideshow ticks are cancelled first, so the runnable cannot fire against a
        // torn-down pager.
        stopAutomaticSlideshow();

        if (_gestureDetector != null) {
            _gestureDetector.setPager(null);
            _gestureDetector.setLayoutElement(null);
        }
        _gestureDetector = null;

        // Releases each image item the pager still holds before the views are removed.
        for (int i = 0; i < _pager.getChildCount(); i++) {
            View v = _pager.getChildAt(i);
            if (v instanceof ImagesCollectionItem) {
                ((ImagesCollectionItem) v).destroy();
            }
        }

        _pager.removeOnPagerChangeListener(this);
        this.removeAllViews();
    }

    @Override
    public void onFadeAnimationChangeIndexEnded() {
        _pager.setFadeAnimationChangeIndexListener(null);
        // Clearing the flag lets a later changeContentIndex start a new fade.
        _isRunningActionCCI = false;
    }

    @Override
    public void onFadeAnimationChangeIndexStart() {
    }

    @Override
    public void onLoad() {
        // If the index changed since it was saved, the pager cells are rebuilt around the current
        // index before loading.
        if (_previousIndexFromState != _indexImagesCollection) {
            _previousIndexFromState = _indexImagesCollection;
            _pager.unload();
            _pager.prepareReuseCell(_indexImagesCollection);
            _pager.preload();
            scrollToCurrentScreen();
        }

        // Runs on every load, whether or not the cells were rebuilt above.
        _pager.load();
    }

    @Override
    public void onPause() {
        _pager.onPageTransitionStart();
        stopAutomaticSlideshow();
    }

    @Override
    public void onPreload() {
        // Records the index so onLoad can tell whether it changed before loading.
        _previousIndexFromState = _indexImagesCollection;
        setBackgroundColor(_layoutElementDescription.getBackgroundColor());

        _imageAdapter.setAutomaticSlideShow(_layoutElementDescription.isSlideshowAutomatic());

        if (_layoutElementDescription.isShowPageControl()) {
            _layoutPagerIndicator.setVisibility(View.VISIBLE);
        } else {
            _layoutPagerIndicator.setVisibility(View.GONE);
        }

        // The caption is shifted above the bar only when the bar is visible; otherwise -1 is
        // passed.
        if (_layoutElementDescription.hasCaptionShowed() && _layoutElementDescription.isShowPageControl()) {
            _imageAdapter.setOffsetForCaption(_heightBottomBar);
        } else {
            _imageAdapter.setOffsetForCaption(-1);
        }

        _layoutElementImageDesc.clear();
        _layoutElementImageDesc.addAll(_layoutElementDescription.getLayoutElementsImageDescription());

        _pagerIndicator.setDotCount(_layoutElementImageDesc.size());

        // Reattaching makes the pager pick up the refilled list. Cells are then prepared around
        // the current index and preloaded, and the pager jumps there without animation.
        _pager.setAdapter(_imageAdapter, false);
        _pager.prepareReuseCell(_indexImagesCollection);
        _pager.preload();
        scrollToCurrentScreen();
    }

    @Override
    public void onRestoreLEState() {
        super.onRestoreLEState();
        // Reads through getDPChangeContentIndex, so entries saved for the element's groups take
        // part.
        _indexImagesCollection = getDPChangeContentIndex();
    }

    @Override
    protected boolean onSaveLEState() {
        super.onSaveLEState();
        boolean saved = super.onSaveLEState();
        // The index is stored only when the base save reports success.
        if (saved) {
            LEPersistance.getInstance().addLEEntry(_layoutElementDescription.getID(), "change_content_index",
                    _indexImagesCollection);
        }
        return saved;
    }

    @Override
    public void onStart() {
        _pager.start();

        // Runs the page logic for the initial page (indicator, scroll actions, slideshow) before
        // the listener is registered. After that, later pages arrive from the pager.
        isAtIndex(_pager, _indexImagesCollection, null);

        _pager.addOnPagerChangeListener(this);
    }

    @Override
    public void onUnload() {
        // A persistent element keeps its page across unloads; otherwise it goes back to the first
        // image.
        if (_layoutElementDescription.isPersistent()) {
            _previousIndexFromState = _indexImagesCollection;
        } else {
            _indexImagesCollection = 0;
            _previousIndexFromState = 0;
        }

        // The listener is removed here and added again in onStart.
        _pager.removeOnPagerChangeListener(this);

        _pager.unload();

        // PRELOAD
        _pager.prepareReuseCell(_indexImagesCollection);
        _pager.preload();

        // Reset first screen
        scrollToCurrentScreen();

        // Clearing the flags makes the next onStart count a fresh slideshow cycle.
        _firstLoopBegun = false;
        _firstLoopEnded = false;
    }

    /** {@inheritDoc} */
    @Override
    public void previousContentIndex() {
        super.previousContentIndex();
        changeContentIndex(_indexImagesCollection - 1);
    }

    public void runFullscreenMode() {
        if (_layoutElementDescription.isFullScreen()) {
            // Listeners are notified before the activity is launched.
            DispatchListenersManager.getInstance().perform(new DispatchEvent<OnLEImagesCollectionFullScreenListener>(OnLEImagesCollectionFullScreenListener.class) {
                @Override
                public void dispatch(OnLEImagesCollectionFullScreenListener listener) {
                    listener.onLEImagesCollectionFullScreen(LEImagesCollection.this);
                }
            });
            Intent myIntent = new Intent(getContext(), LEImagesCollectionFullScreenActivity.class);
            // The fullscreen activity receives the description and the current image index.
            myIntent.putExtra("ExtraDescription", _layoutElementDescription);
            myIntent.putExtra("ExtraDiaporamaIndex", _indexImagesCollection);

            if (getContext() instanceof AVEReaderContext) {
                // This reader event is sent only when the context is an AVEReaderContext.
                EventBusUtils.dispatchLEEvent((AVEReaderContext) getContext(), 1051, getLayoutElementDescription());
            }
            ((Activity) getContext()).startActivityForResult(myIntent, 4900);
            ((Activity) getContext()).overridePendingTransition(android.R.anim.fade_in, 0);
        } else {
            Log.d("LEImageCollection", "FullScreen isn't allowed.");
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // The slideshow is rescheduled every time the element becomes visible.
        if (visibility == View.VISIBLE) {
            startAutomaticSlideshow();
        }
    }

    public void startAutomaticSlideshow() {
        if (_layoutElementDescription.isSlideshowAutomatic()) {

            // Example: an image duration of 1000 and a transition of 1000 gives 750 < 1000, so the
            // delay is 1250. An image duration of 3000 and a transition of 1000 gives 3000. A
            // transition of 0 always uses the image duration.
            long delay = _layoutElementDescription.getSlideshowTransitionMsDuration();

            long slideshowDuration = _layoutElementDescription.getSlideshowImageMsDuration();
            if (delay > 0 && _layoutElementDescription.getSlideshowImageMsDuration() - 250 < delay) {
                delay += 250;
            } else {
                delay = slideshowDuration;
            }

            // Pending ticks are removed before posting, so at most one tick is waiting at a time.
            _handler.removeCallbacks(automaticForwardRunnable);
            _handler.postDelayed(automaticForwardRunnable, delay);
        }
    }

    @Override
    public void startFullscreen() {
        runFullscreenMode();
    }

    public void stopAutomaticSlideshow() {
        _handler.removeCallbacks(automaticForwardRunnable);
    }

    /**
     * Advances one image and wraps to 0 after the last. With the fade effect and a positive
     * transition, it always fades. Otherwise it scrolls forward, but on wrap it fades back; with 4
     * images, index 3 fades to 0. The runnable does not post itself again: isAtIndex,
     * setVisibility and endGesture call startAutomaticSlideshow.
     */
    private Runnable automaticForwardRunnable = new Runnable() {

        @Override
        public void run() {
            long transitionDuration = _layoutElementDescription.getSlideshowTransitionMsDuration();

            if (_layoutElementDescription.getSlideshowEffect() == LEImageCollectionDescription.SLIDESHOW_EFFECT_FADE && transitionDuration > 0) {
                // The index is updated before the animation starts, so getContentIndex already
                // reports the target.
                _indexImagesCollection++;
                if (_indexImagesCollection >= _layoutElementImageDesc.size()) {
                    _indexImagesCollection = 0;
                }
            } else {
                _indexImagesCollection++;
                if (_indexImagesCollection >= _layoutElementImageDesc.size()) {
                    _indexImagesCollection = 0;
                } else {
                    _pager.goToArticle(_indexImagesCollection, transitionDuration);

                    return;
                }
            }

            _pager.goToArticleWithFadeAnim(_indexImagesCollection, transitionDuration);

        }
    };
}
