/*
 * Hosts the WebView held by ReflowNextGenServiceImpl inside a white full-size frame and turns the
 * service's goToPdf requests into calls on its own listener list. Each constructor first registers
 * the layout with the service, then builds the UI: the WebView is taken from any earlier parent,
 * starts invisible and has its press position tracked. showContent later reveals or hides it, and
 * release detaches the WebView, unregisters from the service and clears the listeners.
 */
package com.ralvavan.dp.reader.reflownextgen;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.reflownextgen.listener.OnNativeRequestListener;

import java.util.ArrayList;
import java.util.List;

public class ReflowNextGenLayout extends FrameLayout implements OnNativeRequestListener {

    public interface ReflowNextGenLayoutListener {
        void goToPdf(String title, Point p, boolean animated);
    }

    /**
     * Last press position inside the WebView, in WebView coordinates, set by the touch listener
     * and used by onGoToPdf.
     */
    private int _clickX;
    private int _clickY;

    private WebView _webView;

    /**
     * Changed only through the synchronized add and remove methods, which never store null or a
     * duplicate entry.
     */
    private List<ReflowNextGenLayoutListener> _reflowNextGenLayoutListeners = new ArrayList<>();

    public ReflowNextGenLayout(Context context) {
        super(context);
        initialize();
        buildUI();
    }

    public ReflowNextGenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
        buildUI();
    }

    public ReflowNextGenLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
        buildUI();
    }

    private void buildUI() {
        // Transition layout
        setLayoutTransition(new LayoutTransition());

        //Layout background color
        setBackgroundColor(Color.WHITE);

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _webView = ReflowNextGenServiceImpl.getInstance().getWebView();
        //Detach the shared webview from any previous parent
        removeWebView();
        _webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Starts as INVISIBLE, without animation, until a caller asks for the content.
        showContent(false, false);
        _webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _clickX = (int) event.getX();
                    _clickY = (int) event.getY();
                }

                // Not consuming the event keeps scrolling and taps working in the page.
                return false;
            }
        });
        // Works because removeWebView ran first; addView throws IllegalStateException for a child
        // that still has a parent.
        addView(_webView);
    }

    private void initialize() {
        // Registers this layout so the service delivers native requests such as onGoToPdf to it;
        // release undoes this.
        ReflowNextGenServiceImpl.getInstance().addOnNativeRequestListener(this);
    }

    /**
     * Does nothing when the WebView is null or has no parent; the parent is cast to ViewGroup
     * because only a ViewGroup can remove a child.
     */
    private void removeWebView() {
        if (_webView != null) {
            ViewParent parent = _webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(_webView);
            }
        }
    }

    public synchronized void addReflowNextGenLayoutListener(ReflowNextGenLayoutListener listener) {
        if (listener != null && !_reflowNextGenLayoutListeners.contains(listener))
            _reflowNextGenLayoutListeners.add(listener);
    }

    @Override
    public void isAtArticle(String value) {

    }

    @Override
    public void onAddBookmark(String sourceTitle) {

    }

    @Override
    public void onDeleteBookmark(String sourceTitle) {

    }

    @Override
    public void onGetBookmarks() {

    }

    /**
     * Converts the stored press position to screen coordinates, e.g. the WebView at (0, 120) and a
     * press at (50, 300) give (50, 420), and passes it with the item string to every listener as
     * an animated transition.
     */
    @Override
    public void onGoToPdf(String item) {
        if (_reflowNextGenLayoutListeners != null) {
            int[] pos = new int[2];
            _webView.getLocationOnScreen(pos);
            Point p = new Point(pos[0] + _clickX, pos[1] + _clickY);

            for (ReflowNextGenLayoutListener listener : _reflowNextGenLayoutListeners) {
                listener.goToPdf(item, p, true);
            }
        }
    }

    /**
     * Call when the layout is discarded: it frees the WebView for another host and stops service
     * callbacks to this instance.
     */
    public void release() {
        removeWebView();
        if (ReflowNextGenServiceImpl.getInstance() != null)
            ReflowNextGenServiceImpl.getInstance().removeOnNativeRequestListener(this);

        if (_reflowNextGenLayoutListeners != null)
            _reflowNextGenLayoutListeners.clear();
    }

    /**
     * The contains check makes removing a null or absent listener a no-op.
     */
    public synchronized void removeReflowNextGenLayoutListener(ReflowNextGenLayoutListener listener) {
        if (listener != null && _reflowNextGenLayoutListeners.contains(listener))
            _reflowNextGenLayoutListeners.remove(listener);
    }

    /**
     * The animated path plays a fade; the fade-out keeps its last frame with fillAfter, and the
     * fade-in first makes the WebView visible. The other path only switches between VISIBLE and INVISIBLE, so the WebView keeps
     * its layout space either way.
     */
    public void showContent(boolean show, boolean animated) {
        if (_webView != null) {
            if (animated) {
                Animation animation = null;
                // Fade-in also runs when the WebView is visible but still holds an animation, such
                // as a fade-out kept on screen by fillAfter.
                if (show && (_webView.getVisibility() != VISIBLE || _webView.getAnimation() != null)) {
                    _webView.setVisibility(VISIBLE);
                    animation = AnimationUtils.loadAnimation(getContext(), R.anim.afdpreader_simple_fadein);
                }

                if (!show && _webView.getAlpha() != 0)
                    animation = AnimationUtils.loadAnimation(getContext(), R.anim.afdpreader_simple_fadeout);

                if (animation != null) {
                    animation.setFillAfter(!show);
                    _webView.startAnimation(animation);
                }
            } else {
                if (show && _webView.getVisibility() != VISIBLE)
                    _webView.setVisibility(VISIBLE);

                if (!show && _webView.getVisibility() != INVISIBLE)
                    _webView.setVisibility(INVISIBLE);
            }
        }
    }
}
