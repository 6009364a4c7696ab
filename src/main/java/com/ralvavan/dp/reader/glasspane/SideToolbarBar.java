/*
 * A glasspane bar that shows one layout element inside a sliding side panel, built from a side
 * toolbar description. initView creates the SideToolbarView once and caches it. setFeatureState
 * then reapplies either a description passed as its argument or the document's own, and slides the
 * panel only when a layout element was produced. SideToolbarView owns that element:
 * updateFromDescription tears down any previous element and builds a new one. A global layout
 * listener then copies the element's laid-out bounds into it and starts its loading once. cleanUp,
 * getBarState, onFadeOut and setFeatureState use _view without a null check, so initView must run
 * first.
 */
package com.ralvavan.dp.reader.glasspane;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.layoutelements.AveActionListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.gui.SideToolbarDescription;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.framework.utils.widgets.sliding.DecoratedSlidingView;

import java.util.List;

public class SideToolbarBar extends Glasspane.GlasspaneBar {
    public static final String LOG_TAG = "FooBar";
    /**
     * Description read from the document in initView; setFeatureState falls back to it when no
     * description is passed.
     */
    protected SideToolbarDescription _docSideBar;
    /**
     * Created lazily by the first initView call and reused by every later call.
     */
    protected SideToolbarView _view;
    
    public SideToolbarBar(@NonNull Glasspane glasspane, int width, int height) {
        super(glasspane, width, height);
    }

    public SideToolbarBar(@NonNull Glasspane glasspane) {
        // Passes a fixed 20 by 20 size to the base bar constructor.
        super(glasspane, 20, 20);
    }

    @Override
    public void cleanUp() {
        _view.cleanUp();
    }

    @Override
    public boolean getBarState() {
        // The panel counts as on when its view is shown, which in Android also requires every
        // ancestor to be visible and the view to be attached.
        return _view.isShown();
    }

    @NonNull
    @Override
    public View getView() {
        return _view;
    }

    @NonNull
    @Override
    public View initView(@NonNull Context context, @Nullable String title, @NonNull AVEDocument avedocument, List<Reader> leReaders, @NonNull ReaderView readerView) {
        // Only the first call builds the view; later calls ignore their arguments, including a
        // different document, and return the cached instance.
        if (_view == null) {
            _docSideBar = avedocument.getSideToolbarDescription();
            // The anonymous subclass's instance initializer gives the view GlasspaneLayout params
            // that fill the parent in the CONTENT position.
            _view = new SideToolbarView(context, _docSideBar, readerView.getAveActionController()) {
                {
                    setLayoutParams(new GlasspaneLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, GlasspaneLayout.LayoutParams.Position.CONTENT));
                }
            };
            // The constructor already set a minimum width from the description when one exists;
            // this line runs afterwards, so the glasspane's minimum wins until a different
            // description is applied.
            _view.setContentViewMinimumWidth(getGlasspane().getMinSlidingPanelSize());
        }

        return _view;
    }

    @Override
    public void onApplyTheme(@NonNull UserInterfaceService.Theme theme) {

    }

    @Override
    public void onFadeOut(boolean fade) {
        // Fading out collapses the panel whatever the fade flag says.
        _view.setState(false);
    }

    @Override
    public void setFeatureState(boolean on, boolean animated, Object arg) {
        super.setFeatureState(on, animated, arg);
        
        // A description passed as arg takes priority over the document's one;
        // updateFromDescription returns early for an equal description, so repeated toggles don't
        // rebuild the element.
        if (arg != null && arg instanceof SideToolbarDescription)
            _view.updateFromDescription((SideToolbarDescription) arg);
        else if (_docSideBar != null)
            _view.updateFromDescription(_docSideBar);
        
        // With no layout element, for example when the description listed zero or several, the
        // panel state is left unchanged, so an empty panel never slides in.
        if (_view.hasContent())
            _view.setState(on, animated);
    }

    /**
     * Sliding panel whose content is an EventWellLayout hosting at most one layout element, built
     * from a SideToolbarDescription.
     */
    public static class SideToolbarView extends DecoratedSlidingView {
        protected EventWellLayout _eventWell;
        protected AveActionListener _actionListener;
        protected LayoutElement  _layoutElement;
        protected SideToolbarDescription _desc;
        /**
         * Reset to false each time a new element is built, so loadManually is posted at most once
         * per element.
         */
        protected boolean _leStarted;
        /**
         * Reads the _layoutElement field when it fires; it is removed from an element's observer
         * before that element is destroyed.
         */
        protected ViewTreeObserver.OnGlobalLayoutListener _resizer = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // abort if not laid out yet
                if (_layoutElement.getWidth() == 0 || _layoutElement.getHeight() == 0) 
                    return;

                // Copy the current layout position and size into the layout element's bounds
                Constants.Rect bounds = _layoutElement.getBounds();
                // Example: an element laid out at left 0 and top 0, 300 pixels wide and 800 high,
                // gets origin (0, 0) and size 300 by 800; this repeats on every global layout, so
                // the bounds follow resizes.
                bounds.origin.x = _layoutElement.getLeft();
                bounds.origin.y = _layoutElement.getTop();
                bounds.size.width = _layoutElement.getWidth();
                bounds.size.height = _layoutElement.getHeight();

                // Start the loading once, after the first non-empty layout
                if (!_leStarted) {
                    // Posting defers loadManually to a later message on the UI thread, after the
                    // current layout callback, so loading starts with the bounds just written.
                    _layoutElement.post(new Runnable() {
                        @Override
                        public void run() {
                            _layoutElement.loadManually();
                        }
                    });
                    _leStarted = true;
                }
            }
        };

        @TargetApi(19)
        public SideToolbarView(Context context, SideToolbarDescription desc, AveActionListener actionListener) {
            super(context);

            // Init the event well & set it as the content view
            _actionListener = actionListener;
            // The event well subclass only forwards onLayout, onMeasure and setLayoutParams to its
            // superclass, so it behaves as a plain EventWellLayout.
            setContentView( _eventWell = new EventWellLayout(getContext()) {
                @Override
                protected void onLayout(boolean changed, int l, int t, int r, int b) {
                    super.onLayout(changed, l, t, r, b);
                }

                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

                @Override
                public void setLayoutParams(ViewGroup.LayoutParams params) {
                    super.setLayoutParams(params);
                }
            });
            // LinearLayout params that fill both axes with weight 1, so inside a LinearLayout
            // container the event well takes the remaining space.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;
            _eventWell.setLayoutParams(layoutParams);
            // Init the LE from the parameters

            if (desc != null)
                updateFromDescription(desc);
        }
        
        /**
         * Undoes the setup of updateFromDescription: it stops event forwarding, drops the resize
         * listener, destroys the element, then removes all of this view's children. With no
         * element it does nothing.
         */
        public void cleanUp() {
            if (_layoutElement != null) {
                _eventWell.removeViewToReceiveEvents(_layoutElement.getEventWellListener());
                _layoutElement.getViewTreeObserver().removeOnGlobalLayoutListener(_resizer);
                _layoutElement.destroy();
                removeAllViews();
            }
        }

        /**
         * True while the last applied description has produced a layout element.
         */
        public boolean hasContent() {
            return _layoutElement != null;
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);

            // After a configuration change, fresh fill-parent params and a forced layout make the
            // element re-measure, and the resize listener then updates its bounds.
            if (_layoutElement != null) {
                _layoutElement.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                _layoutElement.forceLayout();
            }
        }

        /**
         * Applies a description in order: side, minimum width, background, then a replacement
         * element. desc.equals is called first, so desc must be non-null, and an equal description
         * changes nothing.
         */
        public void updateFromDescription(SideToolbarDescription desc) {
            // Do NOT update if we have the same desc
            if (desc.equals(_desc)) return;
            _desc = desc;

            // Configure for correct side
            setSlidingSide(_desc._side.getGravityEquivalent());
            // The description's _dpSize is in dips and is converted to pixels before it becomes
            // the minimum content width.
            setContentViewMinimumWidth(Pixels.convertDipsToPixels(_desc._dpSize));

            // Configure background
            _eventWell.setBackgroundColor(_desc._backgroundColor);

            // Remove old data
            if (_layoutElement != null) {
                // The old element is fully detached before the new one is built, so even if the
                // build below fails no stale element stays attached and hasContent reports false.
                _eventWell.removeViewToReceiveEvents(_layoutElement.getEventWellListener());
                _layoutElement.getViewTreeObserver().removeOnGlobalLayoutListener(_resizer);
                _layoutElement.destroy();
                _eventWell.removeView(_layoutElement);
                _layoutElement = null;
            }

            // Add a new one parsed off the description
            try {
                // Every failure path throws into the catch below, which only logs, so
                // _layoutElement stays null; only a description with exactly one layout element
                // entry is accepted.
                if (_desc == null)
                    throw new RuntimeException("SideToolbarDescription was null!");

                else if (_desc._layoutElements.size() == 0)
                    throw new RuntimeException("No LE in side toolbar contents");

                else if (_desc._layoutElements.size() > 1)
                    throw new RuntimeException("More than one LE in side toolbar contents");

                else {
                    // The single entry is turned into a view by the factory, using this view's
                    // context.
                    _layoutElement = LayoutElementFactory.getLayoutElement(
                            _desc._layoutElements.get(0), 
                            getContext());

                    if (_layoutElement == null)
                        throw new RuntimeException("LayoutElementFactory.getLayoutElement for SideToolbarBar returned false");

                    {
                        // The load flag is reset and the element configured, and the resize
                        // listener is registered before the element is added to the event well, so
                        // its first layout triggers the bounds copy and the one-time load.
                        _leStarted = false;
                        _layoutElement.setInFullscreen(true);
                        _layoutElement.setOnActionListener(_actionListener);
                        _layoutElement.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                        _layoutElement.getViewTreeObserver().addOnGlobalLayoutListener(_resizer);
                        _eventWell.addViewToReceiveEvents(_layoutElement.getEventWellListener());
                        _eventWell.addView(_layoutElement);
                    }
                }
            }
            catch (Exception ex) {
                // On any failure the panel simply stays without content; the cause is only logged
                // and its stack trace printed.
                Log.d(LOG_TAG, "Couldn't launch the specified LE in fullscreen, aborting fullscreen. Caused by:");
                ex.printStackTrace();
            }
        }
    }
}
