package com.ralvavan.dp.reader.layoutelements.imagescollection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.navigation.ILayoutPager;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.engine.navigation.SnapDirectionType;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.utils.adapter.AFIGenItem;
import com.ralvavan.utils.os.Task;
import com.ralvavan.utils.widgets.KenBurnsImageView;

/**
 * Item view displaying one image of an images collection.
 */
@SuppressLint("ViewConstructor")
public class ImagesCollectionItem extends FrameLayout implements AFIGenItem<LayoutElementDescription>, ILayoutPager {

    /** LayoutElementImage used */
    private LEImage _layoutElementImage;

    /** Image layout element type */
    private LEImage.LEImageType _type;

    /** Cache prefix name */
    private String _prefixCacheName;

    /** Boolean to define if the item have a shadow */
    private boolean _isShadowDisplay;

    /** Current component state */
    private ComponentStateType _componentStateType;

    /**
     * Task that be used to preload the {@link LEImage}. This is used when layout item is preloaded in background
     */
    private LayoutElementImageAsyncPreload _asyncPreload;

    /**
     * Used to know if the {@link LEImage} is preload
     */
    private boolean _preloaded;

    /**
     * Index of this item in the pager
     */
    private int _pagerIndex;

    /** Runnable used to post load command after preload */
    private Runnable _postLoadRunnable;

    /** Runnable used to post start command after preload */
    private Runnable _postStartRunnable;

    /**
     * Start Kenburns frame to use to define kenburns start relative content rect. Null if no value defined.
     */
    private RectF _startKenburnsFrame;

    /** Offset to use for caption. */
    private int _heightBottomBar;

    /** Preload in background */
    private boolean _preloadInBackground;

    /**
     * Runnable to load the {@link LEImage}
     */
    Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            _layoutElementImage.load();
        }
    };

    /**
     * Runnable to start the {@link LEImage}
     */
    Runnable _startRunnable = new Runnable() {
        @Override
        public void run() {
            _layoutElementImage.start();
        }
    };

    /**
     * Default constructor
     *
     * @param context the Application context
     */
    public ImagesCollectionItem(Context context) {
        super(context);
        _type = LEImage.LEImageType.PanZoom;
        _componentStateType = ComponentStateType.WaitingModel;
        _startKenburnsFrame = null;
        // Items preload on a background task unless forcePreloadInBackground(false) is called.
        _preloadInBackground = true;
    }

    /**
     * Constructor an ImagesCollectionItem with parameters
     *
     * @param context the Application context
     * @param type type to use
     */
    public ImagesCollectionItem(Context context, LEImage.LEImageType type) {
        super(context);
        _type = type;
        _componentStateType = ComponentStateType.WaitingModel;
        _startKenburnsFrame = null;
        _preloadInBackground = true;
    }

    /**
     * Active fade for LEImage
     */
    public void activePreloadingFade() {
        if (_layoutElementImage != null)
            _layoutElementImage.activePreloadingFade();
    }

    /**
     * Create all UI elements
     */
    public void buildUI() {
        // Each call creates and adds a new LEImage. Shadow and cache prefix must be set beforehand
        // to reach it.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);

        _layoutElementImage = new LEImage(getContext(), _type);
        _layoutElementImage.setIsShadowDisplay(_isShadowDisplay);
        _layoutElementImage.setPrefixCacheName(_prefixCacheName);
        LayoutParams laParams = new LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
        _layoutElementImage.setLayoutParams(laParams);
        addView(_layoutElementImage);
    }

    @Override
    public void destroy() {
        // Deferred load and start commands are dropped so a preload finishing later has nothing to
        // run.
        if (_asyncPreload != null) {
            _asyncPreload.cancel();
        }
        _asyncPreload = null;
        _postLoadRunnable = null;
        _postStartRunnable = null;
        _preloaded = false;

        if (_layoutElementImage != null) {
            removeView(_layoutElementImage);
            _layoutElementImage.destroy();
            _layoutElementImage = null;
        }
        // Destroyed makes the next updateModel set the description again, even when it is the same
        // instance.
        _componentStateType = ComponentStateType.Destroyed;
    }

    /**
     * Disable the preloading fade of the {@link LEImage}
     */
    public void disablePreloadingFade() {
        // Requires the LEImage to exist, so buildUI or updateModel must have run first.
        _layoutElementImage.disablePreloadingFade();
    }

    /**
     * Set whether the {@link LEImage} is preloaded in background, and disable its preloading fade
     *
     * @param preloadInBackground enable to preload in background
     */
    public void forcePreloadInBackground(boolean preloadInBackground) {
        // Only read by preload when it creates a new task, so it has no effect on a preload
        // already started.
        _preloadInBackground = preloadInBackground;
        if (_layoutElementImage != null) {
            _layoutElementImage.disablePreloadingFade();
        }
    }

    @Override
    public ComponentStateType getComponentStateType() {
        return _componentStateType;
    }

    public KenBurnsImageView getKenBurnsImageView() {
        return _layoutElementImage.getKenBurnsImageView();
    }

    /**
     * @return Return the {@link LEImage} of this item.
     */
    public LEImage getLEImage() {
        return _layoutElementImage;
    }

    @Override
    public LayoutContainer getLayoutContainer() {
        return _layoutElementImage.getLayoutContainerParent();
    }

    @Override
    public Pager getPager() {
        return null;
    }

    @Override
    public int getPagerIndex() {
        return _pagerIndex;
    }

    public ITouchEventWell getPanZoomImageViewEventWell() {
        return _layoutElementImage.getPanZoomImageViewEventWell();
    }

    /**
     * @return the prefix cache name of this item
     */
    public String getPrefixCacheName() {
        return _prefixCacheName;
    }

    @Override
    public void initBounds(Constants.Rect bounds) {
        _layoutElementImage.initBounds();
    }

    /**
     * Load runs at once if preloaded. Otherwise it is kept and run by the background task's
     * postExecute.
     */
    @Override
    public void load() {
        // State becomes Loaded even when the actual load is deferred.
        _componentStateType = ComponentStateType.Loaded;
        if (_preloaded) {
            _loadRunnable.run();
        } else {
            _postLoadRunnable = _loadRunnable;
        }
    }

    @Override
    public boolean next(boolean withFx) {
        return false;
    }

    @Override
    public void onPageTransitionStart() {
        _layoutElementImage.pause();
    }

    @Override
    public void onPagerScroll(Pager mainPager, int curPos, int newPos, int posOffsetPixels, int swipeDir, int curPagerDirection, int nextPagerDirection, int delta) {}

    @Override
    public void onPause() {}

    @Override
    public void onResume() {}

    @Override
    public void preload(SnapDirectionType direction) {
        // There are three cases. If already preloaded, only the pan-zoom and the Ken Burns start
        // rect are reset. If no task exists yet, preload starts. If a task exists but has not
        // finished, nothing is restarted.
        if (!_preloaded) {
            if (_asyncPreload == null) {
                _asyncPreload = new LayoutElementImageAsyncPreload(_layoutElementImage);
                if (_preloadInBackground) {
                    // On the main thread the task is executed. On any other thread its run() is
                    // called directly on the caller.
                    if (Looper.getMainLooper() == Looper.myLooper()) {
                        _asyncPreload.execute();
                    } else {
                        _asyncPreload.run();
                    }
                } else {
                    // This synchronous path mirrors doInBackground and marks the item preloaded at
                    // once, so later load and start calls run immediately.
                    if (_startKenburnsFrame != null) {
                        _layoutElementImage.getKenBurnsImageView().setRelativeContentRect(_startKenburnsFrame);
                    }
                    _layoutElementImage.preload();
                    _layoutElementImage.setOnTouchListener(null);
                    _preloaded = true;
                }
            }
        } else {
            if(_layoutElementImage.getPanZoomImageViewEventWell()!=null) {
                _layoutElementImage.getPanZoomImageViewEventWell().resetPanZoom();
            }
            if (_startKenburnsFrame != null) {
                _layoutElementImage.getKenBurnsImageView().setRelativeContentRect(_startKenburnsFrame);
            }
        }
        // Set even while a background preload is still pending.
        _componentStateType = ComponentStateType.Preloaded;
    }

    @Override
    public boolean previous(boolean withFx) {
        return false;
    }

    @Override
    public void refresh() {}

    /**
     * Set whether the best quality is kept for the {@link LEImage}
     *
     * @param bestQualityKept true to keep it, false otherwise
     */
    public void setBestQualityKept(boolean bestQualityKept) {
        _layoutElementImage.setBestQualityKept(bestQualityKept);
    }

    /**
     * Set the scale factor of the {@link LEImage}
     *
     * @param factor scale factor
     */
    @Override
    public void setFactorScale(double factor) {
        _layoutElementImage.setFactorScale(factor);
    }

    @Override
    public void setLayoutPagerLoadListener(ILayoutPager.LayoutPagerLoadListener listener) {

    }

    /**
     * Set Offset possibilities for caption.
     *
     * @param heightBottomBar value of offset
     */
    public void setOffsetForCaption(int heightBottomBar) {
        this._heightBottomBar = heightBottomBar;
    }

    @Override
    public void setPagerIndex(int index) {
        _pagerIndex = index;
    }

    /**
     * Set the prefix cache name of this item
     *
     * @param prefixCacheName
     */
    public void setPrefixCacheName(String prefixCacheName) {
        _prefixCacheName = prefixCacheName;
    }

    /**
     * Enable Shadow Display
     *
     * @param isShadowDisplay true to show it otherwise false
     */
    public void setShadowDisplay(boolean isShadowDisplay) {
        _isShadowDisplay = isShadowDisplay;
    }

    /**
     * Define the start Kenburns frame to use to define kenburns start relative content rect.
     *
     * @param startKenburnsFrame
     */
    public void setStartKenburnsFrame(RectF startKenburnsFrame) {
        _startKenburnsFrame = startKenburnsFrame;
    }

    @Override
    public void start() {
        // Same deferral as load: it runs now if preloaded, otherwise after the deferred load in
        // postExecute.
        if (_preloaded) {
            _startRunnable.run();
        } else {
            _postStartRunnable = _startRunnable;
        }
    }

    public void unbindDrawables() {
        _layoutElementImage.destroy();
    }

    @Override
    public void unload(SnapDirectionType direction) {
        _componentStateType = ComponentStateType.Unloaded;
        // Deferred commands are dropped so a pending preload won't load or start an unloaded
        // image.
        _layoutElementImage.unload();
        _postLoadRunnable = null;
        _postStartRunnable = null;
    }

    @Override
    public void updateModel(LayoutElementDescription layoutElementDescription) {
        // After destroy the LEImage is null, so it is rebuilt here.
        if (_layoutElementImage == null) {
            buildUI();
        }

        // Descriptions are compared by identity. The same instance on a live item keeps the
        // existing preload, and any other instance resets it.
        if (_layoutElementImage.getLayoutElementDescription() == null || _layoutElementImage.getLayoutElementDescription() != layoutElementDescription
                || _componentStateType == ComponentStateType.Destroyed) {
            _preloaded = false;
            _layoutElementImage.setOffsetForCaption(_heightBottomBar);
            _layoutElementImage.setLayoutElementDescription(layoutElementDescription);
            _layoutElementImage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            // The same description is already applied, so load and start run at once instead of
            // waiting for a preload.
            _preloaded = true;
        }
        _componentStateType = ComponentStateType.ModelAdded;
    }

    /**
     * Task implementation to loading {@link LEImage}
     */
    class LayoutElementImageAsyncPreload extends Task<LEImage, Boolean> {

        public LayoutElementImageAsyncPreload(LEImage layoutElementImage) {
            super(layoutElementImage);
        }

        @Override
        public Boolean doInBackground() {
            // Works on _data, the LEImage given at construction, and reads the outer item's start
            // frame.
            if (_startKenburnsFrame != null) {
                _data.getKenBurnsImageView().setRelativeContentRect(_startKenburnsFrame);
            }
            _data.preload();
            _data.setOnTouchListener(null);
            // postExecute ignores the result.
            return null;
        }

        @Override
        public void postExecute(Boolean result) {
            // Marked preloaded first so later load and start calls run directly. A deferred load
            // runs before a deferred start.
            _preloaded = true;
            if (_postLoadRunnable != null) {
                _postLoadRunnable.run();
            }
            if (_postStartRunnable != null) {
                _postStartRunnable.run();
            }
        }
    }
}
