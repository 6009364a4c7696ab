/*
 * Draws WebView content into a Bitmap and hands it to registered listeners. A WebView is built on
 * a SafeHandler handler with JavaScript enabled and the JsInterface bridge exposed as
 * "JsInterface". renderData loads a page generated by HtmlHelper and renderUrl loads a URL; both
 * first size the view through resetWebView. When the page script signals through the bridge,
 * render() posts a draw of the WebView into the shared _currentBitmap and passes that bitmap to
 * each RenderedListener. The _rendering flag is set by evaluateJavascrit and cleared by render, so
 * a second script evaluation cannot start while a draw is pending.
 */
package com.ralvavan.dp.reader.layoutelements.translation.oldrenderonewebviewpertranslation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralvavan.dp.reader.model.TextStyle;
import com.ralvavan.utils.SafeHandler;

import java.util.concurrent.CopyOnWriteArrayList;

public class HtmlRenderer {
    public interface RenderedListener {
        void onRendered(Bitmap currentBitmap);
    }

    private int _containerWidth;
    private int _containerHeight;
    private WebView _webView;
    /**
     * The copy-on-write list lets listeners add or remove themselves inside onRendered without
     * breaking the loop.
     */
    private CopyOnWriteArrayList<RenderedListener> _renderedListeners = new CopyOnWriteArrayList<RenderedListener>();
    private JsInterface _jsInterface = new JsInterface();
    private Handler _handler = SafeHandler.getInstance().createHandler();

    private boolean _rendering = false;
    /**
     * One bitmap is reused across renders and handed to listeners, so the next render erases its
     * pixels; a listener that needs them later must copy them.
     */
    private Bitmap _currentBitmap;

    @SuppressLint({"JavascriptInterface"})
    @TargetApi(21)
    public HtmlRenderer(final Context context) {
        // Every bridge call becomes a render(), which posts to _handler, so the drawing happens on
        // the handler's thread and not on the thread the script call arrives on.
        _jsInterface.addMutationListener(new JsInterface.MutationListener() {
            @Override
            public void onMutation() {
                render();
            }
        });

        // _webView is assigned only when this runnable runs, so renderData, renderUrl and
        // evaluateJavascrit need it to have run first.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    _webView = new WebView(context) {
                        {
                            setWebChromeClient(new WebChromeClient());

                            WebSettings webSettings = getSettings();
                            webSettings.setLoadWithOverviewMode(true);
                            webSettings.setUseWideViewPort(true);
                            webSettings.setJavaScriptEnabled(true);
                            webSettings.setDefaultTextEncodingName("UTF-8");

                            setInitialScale(1);

                            // This name must match window.JsInterface in the script that
                            // HtmlHelper generates.
                            addJavascriptInterface(_jsInterface, "JsInterface");
                        }
                    };
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void resetWebView(int widthSpecSize, int heightSpecSize) {
        _webView.setBackgroundColor(0);

        // Layout runs only when the size changes: 800x600 followed by 800x600 skips it, while
        // 800x600 followed by 1024x600 lays the view out again. This layout sets the bounds that
        // draw() later paints.
        if (widthSpecSize != _containerWidth || heightSpecSize != _containerHeight) {
            _containerWidth = widthSpecSize;
            _containerHeight = heightSpecSize;
            _webView.layout(0,0,widthSpecSize, heightSpecSize);
        }
    }

    public void addRenderedListener(RenderedListener renderedListener) {
        _renderedListeners.add(renderedListener);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void evaluateJavascrit(Bitmap bitmap, String newHtml) {

        // A call made while a render is pending is dropped, not queued. _rendering is cleared when
        // render() finishes a draw attempt, whether or not it succeeds.
        if (_rendering)
            return;

        _rendering = true;

        _currentBitmap = bitmap;

        // A javascript: URL runs the string as script in the page that is already loaded.
        _webView.loadUrl("javascript:" + newHtml);
    }

    protected void performRendered(Bitmap currentBitmap) {
        if (_renderedListeners != null) {
            for (RenderedListener renderedListener : _renderedListeners) {
                renderedListener.onRendered(currentBitmap);
            }
        }
    }

    public void removeRenderedListener(RenderedListener renderedListener) {
        _renderedListeners.remove(renderedListener);
    }

    public void render() {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Erasing clears the old pixels, so transparent areas of the page do not show
                    // the previous frame.
                    if (_currentBitmap != null) {
                        _currentBitmap.eraseColor(Color.TRANSPARENT);
                    }
                    else {
                        // Sized from the container size at the first render. ARGB_8888 takes 4
                        // bytes per pixel, so 800x600 needs 1,920,000 bytes.
                        _currentBitmap = Bitmap.createBitmap(_containerWidth, _containerHeight, Bitmap.Config.ARGB_8888);
                    }

                    Canvas canvas = new Canvas(_currentBitmap);

                    _webView.draw(canvas);

                    performRendered(_currentBitmap);

                    _rendering = false;
                }
                catch (Exception e)    {
                    e.printStackTrace();
                    // The flag is also cleared on failure, so a failed draw does not block later
                    // evaluateJavascrit calls.
                    _rendering = false;
                }

            }
        });
    }

    public void renderData(int containerWidth, int containerHeight, String newHtml, TextStyle styleData){
        resetWebView(containerWidth, containerHeight);

        newHtml = HtmlHelper.generateHtml(newHtml, containerWidth, containerHeight, styleData);

        // The generated page is loaded rather than the raw fragment, because its script is what
        // triggers render once the #box animation ends.
        _webView.loadDataWithBaseURL(null, newHtml, "text/html", "UTF-8", null);
    }

    public void renderUrl(int containerWidth, int containerHeight, String newUrl){
        resetWebView(containerWidth, containerHeight);

        _webView.loadUrl(newUrl);
    }
}
