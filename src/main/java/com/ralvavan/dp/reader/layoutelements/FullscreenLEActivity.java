/*
 * Shows one layout element, built from a LayoutElementDescription passed in the launching Intent,
 * as the whole screen of its own activity. onCreate reads the description, and buildUI creates the
 * element through LayoutElementFactory, wraps it in an EventWellLayout so it receives touch
 * gestures, and sets that as the content view. On the first global layout pass the element's
 * bounds are filled in and loadManually runs once. finish() closes without an exit animation and
 * sends the element's saved state to every FullscreenLEActivityFinishedListener through
 * DispatchListenersManager.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;
import com.ralvavan.events.DispatchEvent1;
import com.ralvavan.events.DispatchListenersManager;

public class FullscreenLEActivity extends Activity {

    public static final String LOG_TAG = "FullscreenLEActivity";

    public static final String EXTRA_DESCRIPTION = "leDescription";

    private LayoutElementDescription _description;
    /**
     * Null when the factory threw or returned nothing; in that case the activity finishes during
     * onCreate.
     */
    private LayoutElement<?> _layoutElement;
    private EventWellLayout _eventWell;

    /**
     * Makes sure loadManually runs only once, even though the global layout callback fires on
     * every layout pass.
     */
    private boolean _leStarted = false;

    public static interface FullscreenLEActivityRequestListener {

        public void onFullscreenActivityRequest(LayoutElement<?> layoutElement, Intent intent, int startHorizontal, int startVertical);

        public void onFullscreenActivityRequest(LayoutElement<?> layoutElement);
    }

    public static interface FullscreenLEActivityFinishedListener {

        public void onFullscreenActivityFinished(LayoutElementState state);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _description = (LayoutElementDescription) getIntent().getSerializableExtra(EXTRA_DESCRIPTION);
        buildUI();
        // buildUI may already have called finish() because no element could be built, so there is
        // nothing to show.
        if (_layoutElement == null) {
            return;
        }
        // Starts hidden so the animated switch to VISIBLE has a hidden state to begin from.
        _layoutElement.setVisibility(View.INVISIBLE);
        _layoutElement.setVisibilityWithAnimation(View.VISIBLE, 500L);
    }

    @Override
    public void onDestroy() {
        // Unloading / Destroy layout element
        if (_layoutElement != null) {
            // The element is unloaded before it is destroyed.
            _layoutElement.onUnload();
            _layoutElement.onDestroy();
        }

        super.onDestroy();
    }

    private void buildUI() {
        _eventWell = new EventWellLayout(this);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        _eventWell.setLayoutParams(params);

        try {
            // Any exception from the factory is logged and swallowed, leaving _layoutElement null
            // so the check below ends the activity.
            _layoutElement = LayoutElementFactory.getLayoutElement(_description, this);
        } catch (Exception e) {
            Log.d(LOG_TAG, "Couldn't launch the specified LE in fullscreen, aborting fullscreen. Caused by:");
            e.printStackTrace();
        }
        if (_layoutElement == null) {
            // finish() still notifies the finished listeners, with a null state because there is
            // no element to save.
            finish();
            return;
        }

        _layoutElement.setInFullscreen(true);
        FrameLayout.LayoutParams laParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        _layoutElement.setLayoutParams(laParams);
        _layoutElement.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Writes the view's current position and size into the Rect returned by getBounds
                // on every layout pass, so it follows later resizes.
                Constants.Rect leBounds = _layoutElement.getBounds();
                leBounds.origin.x = _layoutElement.getLeft();
                leBounds.origin.y = _layoutElement.getTop();
                leBounds.size.width = _layoutElement.getWidth();
                leBounds.size.height = _layoutElement.getHeight();
                if (!_leStarted) {
                    _layoutElement.loadManually();
                    _leStarted = true;
                }
            }
        });
        // Registers the element's own gesture listener with the event well, so touches on the
        // fullscreen view reach the element.
        _eventWell.addViewToReceiveEvents(_layoutElement.getEventWellListener());
        _eventWell.addView(_layoutElement);
        setContentView(_eventWell);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FrameLayout.LayoutParams laParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        _layoutElement.setLayoutParams(laParams);
        _layoutElement.forceLayout();
    }

    @Override
    public void finish() {
        // Do not animate finish event
        super.finish();
        // Called right after super.finish() so the closing transition is not animated.
        overridePendingTransition(0, 0);

        // The state passed to listeners comes from saveInstanceState, or is null when no element
        // was built.
        DispatchListenersManager.getInstance().perform(new DispatchEvent1<FullscreenLEActivityFinishedListener, LayoutElementState>(FullscreenLEActivityFinishedListener.class) {

            @Override
            public void dispatch(FullscreenLEActivityFinishedListener listener, LayoutElementState object) {
                listener.onFullscreenActivityFinished(object);
            }
        }, (_layoutElement != null) ? _layoutElement.saveInstanceState() : null);
    }
}
