/*
 * Shows one web layout element of the reader: an Android WebView, with a preview image and a
 * loading spinner stacked above it in this FrameLayout. setLayoutElementDescription rewrites the
 * file source: folders resolve to their index.html, and the quiz type gets connection parameters
 * and a shared local server. loadFromDescription loads the page once the view has a non-zero size.
 * The page answers through JavaScript interfaces: hasAFDP or a readyToDisplay action calls
 * setContentLoaded, which swaps the preview for the live page. Touch hooks report scroll state
 * that CustomWebView.onTouchEvent uses to decide whether a drag scrolls the page or goes to the
 * parent EventWellLayout.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.engine.Scoreboard;
import com.ralvavan.dp.reader.engine.search.ZaveIndex;
import com.ralvavan.dp.reader.layoutelements.IGenActionExecutor;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.draw.LEDraw;
import com.ralvavan.dp.reader.layoutelements.webview.tincan.QuizzWebServer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.IssueData;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.ReaderSettings;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription.ScrollableZone;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription.ScrollableZone.Dir;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.ralvavan.framework.utils.graphics.CanvasUtils;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.web.server.NanoHTTPD;
import com.github.garlatro.dwiinaar.bitmapmanager.AsyncImageView;
import com.github.garlatro.dwiinaar.bitmapmanager.BitmapBin;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * Implementation class of the LayoutElement type: WEBVIEW
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class LEWebView extends LayoutElement<LEWebViewDescription> implements IGenActionExecutor<AveActionDescription>, Scoreboard.ScoreboardListener {

    private static final String LOG_TAG = "LEWebView";

    /**
     * Both loading and touch logging follow the engine's webview debug switch, so turning that on
     * enables every log call guarded by either flag.
     */
    public static final boolean DEBUG_LOADING = ReaderEngineConstants.DEBUG_WEBVIEW;
    public static final boolean DEBUG_TOUCHES = DEBUG_LOADING;
    /**
     * shouldOverrideUrlLoading returns this value for URLs it turns into a go-to-web action; false
     * lets the WebView also go on loading the URL itself.
     */
    public static final boolean DEBUG_OVERRIDE_URL = false;

    /**
     * executeGenAction handles these three action names natively; an action with any other name is
     * forwarded to the page through afdp.callInAction.
     */
    private static final String GEN_ACTION_TYPE_SAVESCORE = "saveScore";
    private static final String GEN_ACTION_TYPE_WEBACTION = "webAction";
    private static final String GEN_ACTION_TYPE_READY_TO_DISPLAY = "readyToDisplay";


    /**
     * Static, so every instance shares one quiz server; addTinCanHtmlToFileSource creates and
     * starts it only while this field is still null.
     */
    protected static QuizzWebServer _server;
    /**
     * Prefix for remote .pdf, .doc and .ppt URLs in loadFromDescription; the document URL is
     * appended after it as is, so the viewer shows the file embedded.
     */
    public static final String GOOGLE_DOC_VIEWER = "https://docs.google.com/viewer?embedded=true&url=";

    /**
     * Handler used to communicate to the thread
     */
    protected Handler _handler;
    /**
     * Listener used to handle events on the View
     */
    protected LEWebViewEventWellListener _gestureDetector;
    /**
     * webview containing contents
     */
    protected CustomWebView _webView;
    /**
     * Set by hasAFDP after each page load; it gates visibility dispatch in setVisibility and the
     * page-driven scroll branch of CustomWebView.onTouchEvent.
     */
    private boolean _afdpLibCompliant = false;
    /**
     * image to show as preview before display completes
     */
    protected AsyncImageView _preview;
    /**
     * Spinner shown while the contents are loading
     */
    protected ProgressBar _loadingSpinner;
    /**
     * to keep track of last call to java->js
     */
    private boolean _lastDispatchedVisibility = false;

    /**
     * Screenshot bitmap claimed from BitmapBin in onPreload and redrawn by showPreview; onDestroy
     * offers it back to the bin.
     */
    protected Bitmap _reusable = null;

    /**
     * _webViewScale holds the current zoom from onScaleChanged. _webViewInitialScale stays -1
     * until the first scale change records it. canScroll and the debug overlay use their ratio to
     * map touches to page fractions.
     */
    protected float _webViewScale = 1;
    protected float _webViewInitialScale = -1;

    /**
     * Set when loadFromDescription runs before the view has a size; onLayout retries the load as
     * soon as both dimensions are positive.
     */
    protected boolean _delayedLoad = false;

    /**
     * Computed in onPreload. When true, the preview shows the description's alternate image file
     * instead of a screenshot, and a main-page load error shows that image again.
     */
    protected boolean _hasAlternativeImage = false;

    /**
     * When the contents are loaded and displayable
     */
    protected boolean _contentsReady = false;

    /**
     * Set when the layout has been started. Used for non-preloaders to know when to load contents.
     */
    protected boolean _isStarted = false;

    /**
     * Set by every invalidate of the webview; showPreview redraws the screenshot only when this is
     * set, so an unchanged page is not captured twice.
     */
    protected boolean _needsPreviewUpdate = false;

    /**
     * Scroll direction for the current gesture. ACTION_DOWN clears it. canScroll fills it in the
     * zone branch, and cb_string fills it through processHooks in the page-driven branch.
     */
    protected Dir _dirCache = null;
    /**
     * Sublayout scroll metrics keyed by the id the page reported. ACTION_DOWN clears it, so within
     * one gesture a sublayout is queried once, unless the query came back null.
     */
    protected final Map<String, ScrollResult> _scrollCache = new HashMap<String, ScrollResult>();

    /**
     * Registered as AFAndroidTouchHooks. Scripts write their answers into these public fields, and
     * the Java side reads the fields after evaluating a script instead of taking a return value.
     */
    protected class TouchHooksInterface {
        public String str_val;
        public boolean bool_val;

        @JavascriptInterface
        public void cb_bool(String val) {
            // Boolean.valueOf(String) gives true only for "true", in any letter case; null,
            // "false" or any other text gives false.
            bool_val = Boolean.valueOf(val);
        }

        @JavascriptInterface
        public void cb_string(String val) {
            // The raw string is stored first because processHooks reads str_val rather than its
            // argument; it turns the stored string into the cached direction.
            str_val = val;
            _dirCache = processHooks(val);
        }

        @JavascriptInterface
        public void log(String msg) {
            Log.d(LOG_TAG, "TouchHook log: " + msg);
        }
    }

    /**
     * One instance serves every touch-hook script in this element, so each new answer overwrites
     * the previous one.
     */
    protected final TouchHooksInterface _touchHooks = new TouchHooksInterface();

    /**
     * Pending getDictValue listeners keyed by request id; passDictValue removes an entry after
     * calling its listener.
     */
    @SuppressLint("UseSparseArrays")
    protected Map<Integer, DictRequestListener> _requests = new HashMap<Integer, DictRequestListener>();
    /**
     * Request ids start at 0 and grow by one per getDictValue call.
     */
    protected Integer _nextRequestId = 0;

    /**
     * 375 ms fade from transparent to opaque that speeds up toward the end; fill-before makes
     * alpha 0 apply before the first frame. The constructor makes this element its listener.
     */
    protected AlphaAnimation _fadeInAnimation = new AlphaAnimation(0f, 1f) {
        {
            setDuration(375);
            setInterpolator(new AccelerateInterpolator());
            setFillBefore(true);
            setFillEnabled(true);
        }
    };

    /**
     * buildUI is posted rather than called, so the webview, preview and spinner do not exist right
     * after construction. Code that can run earlier has to null-check them.
     */
    public LEWebView(Context context) {
        super(context);

        _fadeInAnimation.setAnimationListener(this);
        _gestureDetector = new LEWebViewEventWellListener(this);

        _handler = SafeHandler.getInstance().createHandler();
        _handler.post(new Runnable() {
            @Override
            public void run() {
                buildUI();
            }
        });
    }

    /**
     * Example: a folder source "/issues/a/web" with relative path "web" becomes
     * "/issues/a/web/index.html" and "web/index.html", but only if that file exists. Otherwise,
     * and for any source that is not a directory, the source stays unchanged.
     */
    private void addIndexDotHtmlToFileSource(FileSource fileSource) {
        // si c'est une url ou une archive ne rien toucher, si c'est un folder
        // vérifier qu'il existe un index.html, dans ce cas mettre à jour la
        // fileSource pour ouvrir index.html
        File f = new File(fileSource.getAbsoluteFilePath());
        if (f.isDirectory()) {
            String absPath = fileSource.getAbsoluteFilePath();
            String relPath = fileSource.getRelativePath();

            if (!absPath.endsWith("/")) {
                absPath += "/";
            }
            if (!relPath.endsWith("/")) {
                relPath += "/";
            }
            File index = new File(absPath + "index.html");
            if (index.exists()) {
                absPath += "index.html";
                relPath += "index.html";
                fileSource.setRelativePath(relPath);
                fileSource.setAbsoluteFilePath(absPath);
            }
        }
    }

    /**
     * Acts only for the quiz type ID and an existing file whose path contains index.html. It
     * appends the connection parameter string directly to the absolute path. The shared server is
     * built and run once, and only when the reader settings supply a controller listener.
     * setLayoutElementDescription calls this after addIndexDotHtmlToFileSource, so a folder has
     * already become its index.html.
     */
    private void addTinCanHtmlToFileSource(FileSource fileSource) {
        String absPath = fileSource.getAbsoluteFilePath();

        if ("com.ralvavan.quizz2".equals(_layoutElementDescription.getTypeID())) {
            if (absPath.contains("index.html")) {
                File index = new File(absPath);
                if (index.exists()) {
                    QuizzConnectionData quizzConnectionData = getLayoutElementDescription().getReaderSettings().getQuizzConnectionData();
                    fileSource.setAbsoluteFilePath(absPath + quizzConnectionData.getQuizzConnectionParams());
                    if (_server == null && getLayoutElementDescription().getReaderSettings().getWebServerControllerListener() != null) {
                        _server = new QuizzWebServer(getContext());
                        _server.setWebServerControler(getLayoutElementDescription().getReaderSettings().getWebServerControllerListener());
                        _server.setEndpoint(quizzConnectionData.getEndPoint());
                        _server.setUserName(quizzConnectionData.getUserName());
                        _server.setPassword(quizzConnectionData.getPassword());
                        NanoHTTPD.ServerRunner.run(_server);
                    }
                }
            }
        }

    }

    /**
     * Feeds the file to UniversalDetector in chunks of up to 4096 bytes until it reports done or
     * the file ends. Then it falls back to UTF-8 when no charset was detected. If opening or
     * reading throws an IOException, the result is null. The stream is closed in every case.
     */
    public static String guessEncoding(final String filePath) {
        final int BUFSIZE = 4096;
        byte[] buf = new byte[BUFSIZE];
        String encoding = null;
        FileInputStream stream = null;

        try {
            stream = new FileInputStream(filePath);

            UniversalDetector detector = new UniversalDetector(null);
            int read;
            while ((read = stream.read(buf)) > 0 && !detector.isDone()) {
                detector.handleData(buf, 0, read);
            }
            detector.dataEnd();

            encoding = detector.getDetectedCharset();

            if (encoding == null) {
                encoding = "UTF-8";
            }

            detector.reset();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(stream);
        }

        return encoding;
    }

    /*
     * This is a bit ugly, it may be better to use javascript bridge, but it can't answer very quick Send the function that test if x, & y touch can perform his scroll on the current dir sent (ex: top, left, bottom) Return true if the scroll can be done
     */

    private void installTouchHooks() {
        // Defines three page functions, and must run again after each page load because a new page
        // starts with an empty script scope. afdp_android_scroll_test walks up from the element
        // under the touch and reports through cb_bool whether any ancestor can still scroll by the
        // given delta. It probes by scrolling and then restores the old offsets.
        // afdp_android_get_scroll prefers the page's own getSublayoutScroll. The fallback descends
        // through first children to the first element that overflows by more than 16 px and
        // subtracts the translate offset of a 'sublayout-container' child; for example,
        // translate(-120px, 0px) adds 120 to scrollLeft. It reports null when no element is found.
        AQViewUtils.evaluateJavascript(_webView, "function afdp_android_scroll_test(touch_x, touch_y, dir_x, dir_y) {" +
                "   var el = document.elementFromPoint(touch_x, touch_y);" +
                "   var result;" +
                "   while(el && !(el instanceof Document)) {" +
                "       result = false;" +
                "       var scrollX = el.scrollLeft;" +
                "       var scrollY = el.scrollTop;" +
                "       var maxScrollX = (el.scrollWidth - el.clientWidth);" +
                "       var maxScrollY = (el.scrollHeight - el.clientHeight);" +
                "       if(dir_x > 0) " +
                "           result = (scrollX + dir_x) < maxScrollX;" +
                "       else if(dir_x < 0) " +
                "           result = scrollX > 0;" +
                "       else if(dir_y < 0) " +
                "           result = scrollY > 0;" +
                "       else if(dir_y > 0) " +
                "           result = (scrollY + dir_y) < maxScrollY;" +
                "       if(result) {" +
                "           el.scrollLeft = Math.min(el.scrollLeft + dir_x, maxScrollX);" +
                "           el.scrollTop = Math.min(el.scrollTop + dir_y, maxScrollY);" +
                "           if(el.scrollLeft != 0 || el.scrollTop != 0) {" +
                "               el.scrollLeft = scrollX;" +
                "               el.scrollTop = scrollY;" +
                "               break;" +
                "           }" +
                "       }" +
                "       el = el.parentNode;" +
                "   }" +
                "   AFAndroidTouchHooks.cb_bool(result);" +
                "   return result;" +
                "};" +
                "var afdp_android_translate_regexp = /translate\\(([0-9\\-\\.]*)(px)?, ([0-9\\-\\.]*)(px)?\\)/;" +
                "function afdp_android_get_scroll(elem_id) {" +
                "\t if(typeof getSublayoutScroll == 'function') {" +
                "    \tvar result = getSublayoutScroll(elem_id);" +
                "       AFAndroidTouchHooks.cb_string(" +
                "           \"{'id': \" + elem_id + \", 'scrollLeft': \" + result.scrollLeft + \", 'scrollTop': \" + result.scrollTop +" +
                "           \", 'clientWidth': \" + result.containerWidth + \", 'clientHeight': \" + result.containerHeight +" +
                "           \", 'scrollWidth': \" + result.scrollWidth + \", 'scrollHeight': \" + result.scrollHeight + \"}\");" +
                "    } else {" +
                "    \tafdp_android_get_scroll_old(elem_id);" +
                "    }" +
                "};" +
                "function afdp_android_get_scroll_old(elem_id) {" +
                "    var el = document.getElementById(elem_id);" +
                "    while (el && !(el instanceof Document)) {" +
                "        result = false;" +
                "        var scrollX = el.scrollLeft;" +
                "        var scrollY = el.scrollTop;" +
                "        var maxScrollX = (el.scrollWidth - el.clientWidth);" +
                "        var maxScrollY = (el.scrollHeight - el.clientHeight);" +
                "        if (maxScrollX > 16 || maxScrollY > 16) {" +
                "           break;" +
                "        }" +
                "        el = el.childNodes[0];" +
                "    }" +
                "    if (el && !(el instanceof Document)) {" +
                "        var transformedScrollLeft = el.scrollLeft;" +
                "        var transformedScrollTop = el.scrollTop;" +
                "        for(childId in el.childNodes) {" +
                "           var child = el.childNodes[childId];" +
                "           if(!child || !child.style) continue;" +
                "           if(child.className == 'sublayout-container' && (child.style.transform || child.style.webkitTransform)) {" +
                "               var transform = child.style.transform || child.style.webkitTransform;" +
                "               if(afdp_android_translate_regexp.test(transform)) {" +
                "                   var res = afdp_android_translate_regexp.exec(transform);" +
                "                   transformedScrollLeft -= parseInt(res[1]);" +
                "                   transformedScrollTop -= parseInt(res[3]);" +
                "                   break;" +
                "               }" +
                "           }" +
                "        }" +
                "        AFAndroidTouchHooks.cb_string(" +
                "            \"{'id': \" + elem_id + \", 'scrollLeft': \" + transformedScrollLeft + \", 'scrollTop': \" + transformedScrollTop +" +
                "            \", 'clientWidth': \" + el.clientWidth + \", 'clientHeight': \" + el.clientHeight +" +
                "            \", 'scrollWidth': \" + el.scrollWidth + \", 'scrollHeight': \" + el.scrollHeight + \"}\");" +
                "    } else {" +
                "        AFAndroidTouchHooks.cb_string(null);" +
                "    }" +
                "};");
    }

    /**
     * Plain words map to the matching constants. A JSON object with boolean keys right, bottom,
     * left and top becomes a Dir with the arguments in that order. Null, other text, or a parse
     * error such as a missing key gives NONE. Example:
     * "{'right':true,'bottom':false,'left':false,'top':true}" gives Dir(true, false, false, true);
     * org.json accepts the single quotes.
     */
    private Dir processHooks(String jsDebug) {
        try {
            if ("VERTICAL".equals(_touchHooks.str_val))
                return Dir.VERTICAL;
            if ("HORIZONTAL".equals(_touchHooks.str_val))
                return Dir.HORIZONTAL;
            if ("BOTH".equals(_touchHooks.str_val))
                return Dir.BOTH;
            if (_touchHooks.str_val != null && _touchHooks.str_val.startsWith("{")) {
                JSONObject obj = new JSONObject(_touchHooks.str_val);
                return new Dir(obj.getBoolean("right"), obj.getBoolean("bottom"), obj.getBoolean("left"), obj.getBoolean("top"));
            } else {
                return Dir.NONE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Dir.NONE;
    }

    /**
     * Creates the webview, the preview image and the loading spinner.
     */
    public void buildUI() {
        // The adding order sets the stacking: the webview at the bottom, the preview over it, and
        // the spinner on top, centred. The webview is sized from _bounds rather than matching the
        // parent, so setBounds and the resizer have to keep it in step.
        addView(_webView = new CustomWebView(getContext()) {
            {
                setLayoutParams(new FrameLayout.LayoutParams((int) _bounds.size.width, (int) _bounds.size.height));
                setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                setPadding(0, 0, 0, 0);
                setFocusable(true);
                setWebViewClient(new CustomWebViewClient());
                // In debug mode console messages and alerts are logged. Returning true from
                // onConsoleMessage marks a message as handled, while alerts still go to the
                // default handling.
                if (ReaderEngineConstants.DEBUG_WEBVIEW) {
                    setWebChromeClient(new CustomWebClient() {
                        @Override
                        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                            Log.d(LOG_TAG, "Console message from " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + " : " + consoleMessage.message());
                            return true;
                        }

                        @Override
                        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                            Log.d(LOG_TAG, "Webview alert from " + url + " " + message);
                            return super.onJsAlert(view, url, message, result);
                        }
                    });
                } else {
                    setWebChromeClient(new CustomWebClient());
                }
            }
        });
        addView(_preview = new AsyncImageView(getContext()) {
            {
                setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // The preview starts visible only when an alternate image is already known;
                // otherwise it stays GONE until showPreview captures a screenshot.
                setVisibility(_hasAlternativeImage ? VISIBLE : GONE);
                setScaleType(ImageView.ScaleType.FIT_XY);
            }
        });
        addView(_loadingSpinner = new ProgressBar(getContext()) {
            {
                setIndeterminate(true);
                setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Moves under 1 px on both axes count as scrollable without asking the page. Otherwise the
     * probe is sent with coordinates and delta cut to whole pixels. tryLock is called with a 32 ms
     * timeout before bool_val is read, and bool_val holds whatever cb_bool last stored. An
     * interruption keeps the default answer, true.
     */
    boolean canContentScroll(final float xDown, final float yDown, final float dx, final float dy) {
        boolean result = true;
        if (Math.abs(dx) < 1 && Math.abs(dy) < 1)
            return true;
        _touchLock.lock();
        AQViewUtils.evaluateJavascript(_webView, "afdp_android_scroll_test(" + (int) xDown + "," + (int) yDown + "," + (int) dx + "," + (int) dy + ");");
        try {
            _touchLock.tryLock(32, TimeUnit.MILLISECONDS);
            result = _touchHooks.bool_val;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            _touchLock.unlock();
        }
        return result;
    }

    /**
     * Asks the page's afdp.getSubLayoutScrollDirection and has the answer sent back through
     * cb_string, which already stores the parsed direction in _dirCache. The return value here is
     * parsed from str_val as it stands after the yield. onTouchEvent ignores that value and relies
     * on the cached direction being set for later moves.
     */
    Dir canScroll2(float xDown, float yDown) {
        long nanostart = SystemClock.elapsedRealtime();
        AQViewUtils.evaluateJavascript(_webView, "AFAndroidTouchHooks.cb_string(" + "afdp.getSubLayoutScrollDirection(" + xDown + "," + yDown + "));");
        Thread.yield();
        try {
            if (DEBUG_TOUCHES)
                Log.d("WVTouch", "canScroll2 got JS response: " + _touchHooks.str_val + " (remember it's reversed) in " + (SystemClock.elapsedRealtime() - nanostart) + "ms");
            if ("VERTICAL".equals(_touchHooks.str_val))
                return Dir.VERTICAL;
            if ("HORIZONTAL".equals(_touchHooks.str_val))
                return Dir.HORIZONTAL;
            if ("BOTH".equals(_touchHooks.str_val))
                return Dir.BOTH;
            if (_touchHooks.str_val != null && _touchHooks.str_val.startsWith("{")) {
                JSONObject obj = new JSONObject(_touchHooks.str_val);
                return new Dir(obj.getBoolean("right"), obj.getBoolean("bottom"), obj.getBoolean("left"), obj.getBoolean("top"));
            } else {
                return Dir.NONE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Dir.NONE;
    }

    /**
     * Called from _preloadRunnable before loadFromDescription, so the JavaScript interfaces are
     * registered before the page loads; an added interface becomes visible to pages loaded after
     * the call. Input is enabled only when interaction is allowed and gestures are not blocked.
     * canScale drives both zoom settings, and canScroll drives both scrollbars.
     */
    @SuppressLint("NewApi")
    public void configureFromDescription() {
        if (_webView != null) {
            _webView.setEnabled(_layoutElementDescription.isUserInteractionEnable() && !isBlockGesture());
            _webView.getSettings().setSupportZoom(_layoutElementDescription.canScale());
            _webView.getSettings().setBuiltInZoomControls(_layoutElementDescription.canScale());
            _webView.setBackgroundColor(_layoutElementDescription.isBackgroundTransparent() ? Color.TRANSPARENT : _layoutElementDescription.getBackgroundColor());
            _webView.setHorizontalScrollBarEnabled(_layoutElementDescription.canScroll());
            _webView.setVerticalScrollBarEnabled(_layoutElementDescription.canScroll());
            // The TinCan quiz page posts its statements from its file URL to the quiz web server.
            _webView.getSettings().setAllowUniversalAccessFromFileURLs("com.ralvavan.quizz2".equals(_layoutElementDescription.getTypeID()));
            _webView.addJavascriptInterface(new WebViewJavascriptInterface(), "WebViewJsInterface");
            _webView.addJavascriptInterface(new WebViewOptionsJavascriptInterface(), "WebViewOptionsInterface");
            _webView.addJavascriptInterface(_touchHooks, "AFAndroidTouchHooks");

            // The local storage bridge needs an issue id, which it uses to name its preferences
            // file. Without reader settings, issue data or an id, the page gets no
            // AFAndroidLocalStorage object and only a log line is written.
            IssueData issueData = null;
            ReaderSettings readerSettings = _layoutElementDescription.getReaderSettings();
            if (readerSettings != null) {
                issueData = readerSettings.getIssueData();
            }

            String issueId = null;
            if (issueData != null) {
                issueId = issueData.getIssueId();
            }
            if (issueId != null) {
                _webView.addJavascriptInterface(new AFLocalStorage(this.getContext(), issueId), "AFAndroidLocalStorage");
            } else {
                Log.d(LOG_TAG, this + ": Can't init storage because can't acces readerSettings.");
            }

        }
    }

    /**
     * In debug mode two extra lines are drawn from the base offset. getDebugTextOffset below
     * reserves those two lines, so any text placed with that offset starts under them.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (ReaderEngineConstants.DEBUG_ENRICHMENTS_INFO) {
            int yTop = super.getDebugTextOffset();
            _debugPaint.setColor(getDebugTextColor());
            CanvasUtils.debugText(canvas, "canScroll: " + _layoutElementDescription.canScroll() + ", canScale: " + _layoutElementDescription.canScale(), 0, yTop, _debugPaint);
            CanvasUtils.debugText(canvas, "Zones: " + _layoutElementDescription.getScrollableZones().size(), 0, yTop + _debugTextSize, _debugPaint);
        }
    }

    /**
     * The script runs only when the value differs from the last one dispatched, so repeated calls
     * with the same visibility reach the page once. The guard inside the script lets pages without
     * afdp.setIsVisible ignore it.
     */
    void dispatchVisibilityEventToDom(boolean arg) {
        if (arg != _lastDispatchedVisibility) {
            _lastDispatchedVisibility = arg;
            AQViewUtils.evaluateJavascript(_webView, "if(window.hasOwnProperty('afdp') && typeof afdp.setIsVisible == 'function') afdp.setIsVisible(" + arg + ");");
        }
    }

    /**
     * Called from javascript interface.
     */
    public void executeAveActionFromJavascript(final String actionXmlParam) {
        // Page callbacks arrive on the WebView's bridge thread, so the parsing and execution of
        // the action string are posted to _handler. This element is set as the executor of the
        // parsed actions.
        if (ReaderEngineConstants.DEBUG_WEBVIEW) {
            Log.d(LOG_TAG, this + " executeAveActionFromJavascript: " + actionXmlParam);
        }
        Runnable action = new Runnable() {
            @Override
            public void run() {
                WebViewActionParser parser = new WebViewActionParser(actionXmlParam);
                parser.setWebViewExecutor(LEWebView.this);
                parser.execute();
            }
        };
        _handler.post(action);
    }

    @Override
    public void executeGenAction(View v, AveGenAction genAction) {
        executeGenAction(genAction);
    }

    @Override
    public void executeGenAction(final AveGenAction genAction) {
        if (ReaderEngineConstants.DEBUG_WEBVIEW) {
            Log.d(LOG_TAG, this + " executing generic action " + genAction);
        }
        // saveScore reads afDict['score'] unserialized. A positive value, for example "42", opens
        // a Scoreboard with this element as its listener. Zero or a negative value tells the page
        // at once through sendDidSaveScore. Text that is not a long, for example "abc", is only
        // logged, and the page is not told.
        if (genAction.getActionName().equals(GEN_ACTION_TYPE_SAVESCORE)) {
            getDictValue("score", false, new DictRequestListener() {
                @Override
                public void onValueRetreived(String resId) {
                    try {
                        long scoreValue = Long.valueOf(resId).longValue();
                        if (scoreValue > 0) {
                            Scoreboard scoreboard = new Scoreboard(getContext(), genAction.getContentID(), LEWebView.this, scoreValue);
                            scoreboard.show();
                        } else {
                            sendDidSaveScore();
                        }
                    } catch (NumberFormatException nfe) {
                        Log.e("SaveScore", "Incompatible score value, expected a long, got " + resId);
                        nfe.printStackTrace();
                    }
                }
            });
        } else if (genAction.getActionName().equals(GEN_ACTION_TYPE_WEBACTION) && genAction.getActionKey() != null) {
            // Every non-null action listed under the key runs in list order through
            // performOnAveAction; an unknown key, which gives null or an empty list, does nothing.
            List<AveActionDescription> actions = _layoutElementDescription.getAveActionsList(genAction.getActionKey());
            if (actions != null && !actions.isEmpty()) {
                for (AveActionDescription action : actions) {
                    if (action != null) {
                        performOnAveAction(action);
                    }
                }
            }
        } else if (genAction.getActionName().equals(GEN_ACTION_TYPE_READY_TO_DISPLAY)) {
            if (DEBUG_LOADING) {
                Log.d(LOG_TAG, this + " received  readyToDisplay");
            }
            // The page has signalled that it is drawable; this is how pages that answered
            // hasAFDP(true) finish loading.
            setContentLoaded(true);
        } else {
            // The action XML is put inside a double-quoted JavaScript string by
            // launchAveGenActionInJavascript. Inner double quotes become single quotes, and line
            // breaks and tabs are dropped. Example: <action name="x"/> followed by a newline
            // becomes <action name='x'/>.
            Runnable act = new Runnable() {
                @Override
                public void run() {
                    // to avoid javascript syntax error
                    String action = genAction.getActionXml().replace("\"", "'");
                    action = action.replace("\n", "").replace("\r", "").replace("\t", "");
                    launchAveGenActionInJavascript(action);
                }
            };
            _handler.post(act);
        }
    }

    @Override
    public void executeGenericParserResult(AveGenAction genAction, List<AveActionDescription> actions) {

    }

    /**
     * Dispatches the visibility to JS even when it didn't change since the last dispatch.
     */
    void forceDispacthVisibilityEventToDom(boolean arg) {
        // Storing the value means a later dispatchVisibilityEventToDom with the same value is
        // skipped. onStart uses this method so the page hears the state on every start, even when
        // it has not changed.
        _lastDispatchedVisibility = arg; // do not cancel-out double events
        AQViewUtils.evaluateJavascript(_webView, "if(window.hasOwnProperty('afdp') && typeof afdp.setIsVisible == 'function') afdp.setIsVisible(" + arg + ");");
    }

    @Override
    protected int getDebugTextOffset() {
        // Adds two text lines for the lines drawn in dispatchDraw.
        return super.getDebugTextOffset() + (_debugTextSize * 2);
    }

    /**
     * Example: key "score", serialize false, id 3 produces WebViewJsInterface.passDictValue(3,
     * afdp.afDict['score']); with serialize true the value is wrapped in JSON.stringify(...). The
     * key sits inside single quotes as given, so it must not contain a single quote or backslash.
     */
    @SuppressLint("UseSparseArrays")
    public void getDictValue(String key, boolean serialize, DictRequestListener listener) {
        Integer id;
        synchronized (_nextRequestId) {
            id = _nextRequestId;
            _nextRequestId = _nextRequestId + 1;
        }
        StringBuilder snippet = new StringBuilder();

        snippet.append("WebViewJsInterface.passDictValue(").append(id).append(", ");
        if (serialize) {
            snippet.append("JSON.stringify(");
        }
        snippet.append("afdp.afDict['").append(key).append("']");
        if (serialize) {
            snippet.append(")");
        }
        snippet.append(");");

        // The listener is stored before the script is evaluated, so an immediate reply from the
        // page finds it.
        synchronized (_requests) {
            _requests.put(id, listener);
        }
        AQViewUtils.evaluateJavascript(_webView, snippet.toString());
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return _gestureDetector;
    }

    /**
     * Mirrors the object string built by afdp_android_get_scroll and is filled by Gson by field
     * name. id is the sublayout id the page answered for, which callers compare with the id they
     * asked about.
     */
    public static class ScrollResult {
        public String id;
        public int scrollLeft;
        public int scrollTop;
        public int clientWidth;
        public int clientHeight;
        public int scrollWidth;
        public int scrollHeight;
    }

    /**
     * Held while a touch-hook query waits for its answer in canContentScroll and getScroll.
     */
    protected final LEDraw.SimpleLock _touchLock = new LEDraw.SimpleLock(false);

    /**
     * A gesture reuses cached metrics. Otherwise the page is queried, the thread yields, and
     * tryLock waits up to 8 ms before str_val is parsed with Gson. Gson's default lenient parsing
     * accepts the single-quoted form the script builds. A result is cached under the id the page
     * reported. A null answer or a parse error returns null and caches nothing, so the next call
     * queries the page again.
     */
    ScrollResult getScroll(String sublayoutId) {
        if (_scrollCache.containsKey(sublayoutId)) {
            return _scrollCache.get(sublayoutId);
        }

        _touchLock.lock();
        AQViewUtils.evaluateJavascript(_webView, "afdp_android_get_scroll(\"" + sublayoutId + "\");");
        Thread.yield();

        try {
            _touchLock.tryLock(8, TimeUnit.MILLISECONDS);
            Gson gson = new Gson();
            ScrollResult res = gson.fromJson(_touchHooks.str_val, ScrollResult.class);
            if (res == null) {
                return null;
            }
            _scrollCache.put(res.id, res);
            return res;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            _touchLock.unlock();
        }
        return null;
    }

    /**
     * Posted by onPreload and cancelled in onDestroy. The alternate image is set first, then the
     * webview is configured, and the page loads here only for elements that asked for preloading;
     * the others load from onLoad.
     */
    Runnable _preloadRunnable = new Runnable() {

        @Override
        public void run() {
            // image must be ready as fast as possible and doesn't depend on DOM parsing
            if (_hasAlternativeImage && _preview != null) {
                _preview.setImageFile(new File(_layoutElementDescription.getAlternateImageDescription().getFileSource().getAbsoluteFilePath()));
            }
            configureFromDescription();
            if (_layoutElementDescription.hasRequestedPreload()) {
                loadFromDescription();
            }
        }
    };

    /**
     * Hide the preview
     *
     * @param animate true to animate the view Alpha going from 1f to 0f. false to set the preview View to View.GONE
     */
    void hidePreview(boolean animate) {
        // Does nothing until the contents are ready, so the preview is never removed over an empty
        // webview. Both views are first made visible and opaque, which also undoes the 0.01 alpha
        // the resizer sets. The fade then runs from a known state: 250 ms to alpha 0, after which
        // the preview becomes GONE.
        if (!_contentsReady) {
            return;
        }
        _preview.setAlpha(1f);
        _webView.setAlpha(1f);
        _preview.setVisibility(View.VISIBLE);
        _webView.setVisibility(View.VISIBLE);
        if (animate) {
            _preview.clearAnimation();
            _preview.animate().alpha(0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    _preview.setVisibility(View.GONE);
                }
            });
        } else {
            _preview.setVisibility(View.GONE);
            _webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one. findAllAsync marks every match of the text in the page.
     */
    public void highlightText(final String searchedText) {
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                _webView.highlightText(searchedText);

            }
        });
    }

    /**
     * Runs afdp.callInAction("...") with the text placed between double quotes, so callers must
     * pass text without double quotes or line breaks, as executeGenAction and sendDidSaveScore do.
     * The webview is null-checked because the element may be destroyed before the posted work
     * runs.
     */
    public void launchAveGenActionInJavascript(final String savedAction) {
        if (ReaderEngineConstants.DEBUG_WEBVIEW) {
            Log.d(LOG_TAG, this + " launchAveGenActionInJavascript: " + savedAction);
        }
        _handler.post(new Runnable() {
            public void run() {
                if (_webView != null) {
                    AQViewUtils.evaluateJavascript(_webView, "afdp.callInAction(\"" + savedAction + "\");");
                }
            }
        });
    }

    /**
     * Load the contents in the webview according to the LayoutElementDescription
     */
    @SuppressLint("NewApi")
    public void loadFromDescription() {
        // Returns at once when contents are already ready, so onUnload must clear that flag before
        // a reload can happen. A zero size defers the load to onLayout. An empty path loads
        // nothing.
        if (_contentsReady) {
            return;
        }
        if (getWidth() <= 0 || getHeight() <= 0) {
            _delayedLoad = true;
            return;
        }
        if (_layoutElementDescription != null && _webView != null && _loadingSpinner != null) {
            // ask for new content
            _contentsReady = false;

            String full_uri;
            FileSource fileSource = _layoutElementDescription.getFileSource();
            full_uri = fileSource.getAbsoluteFilePath();

            if (TextUtils.isEmpty(full_uri)) {
                return;
            }
            if (fileSource.getType() == Constants.FileSourceType.File || fileSource.getType() == Constants.FileSourceType.Folder) {
                full_uri = "file://" + full_uri;
            }

            if ((full_uri.endsWith(".pdf") || full_uri.endsWith(".doc") || full_uri.endsWith(".ppt")) && fileSource.getType() == Constants.FileSourceType.URL) {
                full_uri = GOOGLE_DOC_VIEWER + full_uri;
            }

            if (DEBUG_LOADING) {
                Log.d(LOG_TAG, this + " loading " + full_uri);
            }
            _webView.loadUrl(full_uri);
            // The spinner stays up until CustomWebViewClient.onPageFinished hides it.
            _loadingSpinner.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        if (_webView != null) {
            _webView.onPause();
        }

    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        if (_webView != null) {
            _webView.onResume();
        }

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        super.onAnimationEnd(animation);
        // The webview's animation is cleared when an animation this element listens to ends, so no
        // finished animation stays attached to it.
        _webView.clearAnimation();
    }

    @Override
    public void onAnimationStart(Animation animation) {
        super.onAnimationStart(animation);
    }

    @Override
    protected long onComputeMemorySize() {
        // A fixed 1024 × 1024 estimate, whatever page is loaded.
        return 1024 * 1024;
    }

    @Override
    public void onDestroy() {
        // Pending preload work is cancelled first so it cannot run on a destroyed webview. Views
        // are removed before destroy(), the bitmap goes back to the pool, and _webView is nulled
        // so posted runnables that check it skip their work.
        _handler.removeCallbacks(_preloadRunnable);
        removeAllViews();
        _webView.destroy();
        _preview.setImageDrawable(null);
        if (_reusable != null) {
            BitmapBin.getInstance().offer(_reusable);
        }
        _webView = null;

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Runs the load deferred by loadFromDescription once layout gives a positive width and
        // height, then clears the flag.
        if (_delayedLoad && right - left > 0 && bottom - top > 0) {
            loadFromDescription();
            _delayedLoad = false;
        }
    }

    @Override
    public void onLoad() {
        // Elements that did not preload load here, on _handler, after resuming a webview that
        // setFactorScale or onActivityPause may have paused. Preloaded elements already loaded in
        // _preloadRunnable.
        if (!_layoutElementDescription.hasRequestedPreload()) {
            _handler.post(new Runnable() {

                @Override
                public void run() {
                    if (_webView != null) {
                        _webView.onResume();
                    }
                    loadFromDescription();
                }

            });
        }
        // A search term that is active when the element loads is highlighted in this page too.
        if (!TextUtils.isEmpty(ZaveIndex.getSearchedText())) {
            highlightText(ZaveIndex.getSearchedText());
        }
    }

    /**
     * Hook for subclasses. CustomWebViewClient calls it after each page load, before the touch
     * hooks are installed and the library probe runs.
     */
    protected void onPageFinished(WebView view, String url) {
    }

    @Override
    public void onPause() {
        // With this cleared, a preloaded element that becomes ready before its next onStart keeps
        // its preview until that start.
        _isStarted = false;
    }

    @Override
    public void onPreload() {
        // The alternate image is used only when it is enabled and the whole chain from description
        // to file path is non-null. Otherwise, unless memory is low, a 512 × 512 ARGB_8888 bitmap
        // (512 × 512 × 4 = 1,048,576 bytes) is claimed for the screenshot preview.
        _hasAlternativeImage = (_layoutElementDescription.isAlternativeImageEnabled() && _layoutElementDescription.getAlternateImageDescription() != null && _layoutElementDescription.getAlternateImageDescription().getFileSource() != null && _layoutElementDescription
                .getAlternateImageDescription().getFileSource().getAbsoluteFilePath() != null);
        if (!_hasAlternativeImage && !DeviceUtils.hasLowMemory()) {
            // claim bitmap for preview screenshot
            _reusable = BitmapBin.getInstance().claim(512, 512, Bitmap.Config.ARGB_8888);
        }
        _handler.post(_preloadRunnable);
    }

    @Override
    public void onStart() {
        // Covers a preloaded page that became ready before the start. setContentLoaded stopped
        // early in that case, so this finishes the job: state Loaded, visibility pushed to the
        // page, preview hidden. A first start of a preloader hides it at once; a restart after
        // onPause fades it, because _isStarted is set only after this check.
        if (_contentsReady) {
            setLoadContentState(Status.LoadState.Loaded);
            forceDispacthVisibilityEventToDom(getVisibility() == VISIBLE);
            if (_preview.getVisibility() == View.VISIBLE) {
                hidePreview(!_layoutElementDescription.hasRequestedPreload() || _isStarted);
            }
        }
        _isStarted = true;
    }

    @Override
    public void onUnload() {
        // Pending resize work is cancelled and the page is told it is hidden. Elements that did
        // not preload clear their ready flag so the next onLoad loads the page again. Geolocation
        // requests made for this element are removed from the reader activity.
        _handler.removeCallbacks(_webViewResizerRunnable);
        dispatchVisibilityEventToDom(false);

        if (!_layoutElementDescription.hasRequestedPreload()) {
            setContentLoaded(false);
        }

        Context context = getContext();
        if (context instanceof ReaderActivity) {
            ((ReaderActivity) context).removeGeolocationRequests(this);
        }

        setLoadContentState(Status.LoadState.None); // assume a onLoad call will follow !!!
    }

    @Override
    public void sendDidSaveScore() {
        // The attributes already use single quotes, so the text passes through the double-quoted
        // script string unchanged.
        String action = "<action targetId='self' name='didSaveScore' />";
        launchAveGenActionInJavascript(action);
    }

    @Override
    public void setBounds(Constants.Rect layoutBounds) {
        // The webview is resized only on the main thread. From other threads only _bounds changes,
        // which buildUI and the resizer read later.
        super.setBounds(layoutBounds);
        if (_webView != null && Looper.myLooper() == Looper.getMainLooper())
            _webView.setLayoutParams(new FrameLayout.LayoutParams((int) _bounds.size.width, (int) _bounds.size.height));
    }

    /**
     * Called when the contents are displayable. Request visibility = View.VISIBLE;
     */
    public void setContentLoaded(boolean loaded) {
        // Always stores the flag. A preloaded element that has not started stops there and onStart
        // completes the display. Otherwise the webview is shown and the page is told it is visible
        // only when started and visible. The state becomes Loaded and the preview is hidden. A
        // call with false changes only the flag.
        if (DEBUG_LOADING) {
            Log.d(LOG_TAG, this + " setContentLoaded  " + loaded);
        }
        _contentsReady = loaded;

        // Show the actual webView
        if (_contentsReady && _webView != null) {
            if (_layoutElementDescription.hasRequestedPreload() && !_isStarted) {
                // wait for layout started to show the webview
                return;
            }
            _webView.setVisibility(View.VISIBLE);
            dispatchVisibilityEventToDom(_isStarted && getVisibility() == VISIBLE);
            setLoadContentState(Status.LoadState.Loaded);
            hidePreview(!_layoutElementDescription.hasRequestedPreload() || _isStarted);
        }
    }

    /**
     * Resizes the webview to the current bounds and makes it visible at 0.01 alpha, so it lays out
     * and draws behind the preview while barely showing. After 100 ms the preview fades out, which
     * puts the webview back to full alpha, and the paused webview resumes.
     */
    private Runnable _webViewResizerRunnable = new Runnable() {
        public void run() {
            if (_webView != null) {
                _webView.setLayoutParams(new FrameLayout.LayoutParams((int) _bounds.size.width, (int) _bounds.size.height));
                _webView.requestLayout();
                _webView.setVisibility(View.VISIBLE);
                _webView.setAlpha(0.01f);
                _handler.postDelayed(new Runnable() {
                    public void run() {
                        hidePreview(true); // Fade out the preview
                        if (_webView != null) {
                            _webView.onResume();
                        }
                    }
                }, 100);
            }
        }
    };

    @Override
    public void setFactorScale(double factorScale) {
        // Only a ready page is handled. Any pending resize is cancelled, the screenshot preview is
        // put at full alpha, and the webview pauses. The resize is scheduled 1000 ms later, so
        // repeated calls push it back. Example: calls at 0 ms and 400 ms give a single resize at
        // 1400 ms.
        if (_contentsReady) {
            _handler.removeCallbacks(_webViewResizerRunnable); // Cancel last resize
            showPreview(false); // Put preview in full alpha
            _webView.onPause();
            _handler.postDelayed(_webViewResizerRunnable, 1000); // Resize Webview
        }

        super.setFactorScale(factorScale);
    }

    @Override
    public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription) {
        // The file source is rewritten after the superclass stores the description: the folder
        // index first, then the quiz parameters.
        super.setLayoutElementDescription(layoutElementDescription);
        addIndexDotHtmlToFileSource(_layoutElementDescription.getFileSource());
        addTinCanHtmlToFileSource(_layoutElementDescription.getFileSource());
    }

    @Override
    public void setVisibility(int visibility) {
        // The page hears visibility changes only after the start and only when it passed the
        // library probe; repeated values are filtered by dispatchVisibilityEventToDom.
        super.setVisibility(visibility);
        if (_isStarted && _afdpLibCompliant) {
            dispatchVisibilityEventToDom(visibility == VISIBLE);
        }
    }

    /**
     * Show the preview
     *
     * @param animate true to animate the view Alpha going from 0f to 1f. False set the preview View to View.VISIBLE
     */
    void showPreview(boolean animate) {
        // Returns when the preview is already fully shown with no animation running. The
        // screenshot is redrawn only when no alternate image is used, the page is ready, something
        // has been redrawn since the last capture, and a bitmap was claimed. In debug mode the
        // captured image is tinted.
        if (_preview.getVisibility() == View.VISIBLE && _preview.getAnimation() == null) {
            return;
        }
        _preview.setAlpha(1f);
        _webView.setAlpha(1f);
        _preview.setVisibility(View.VISIBLE);
        _webView.setVisibility(View.VISIBLE);
        if (!_hasAlternativeImage && _contentsReady && _needsPreviewUpdate && _reusable != null) {
            _preview.setImageBitmap((_reusable = getSelfBitmap(_reusable)));
            if (ReaderEngineConstants.DEBUG_WEBVIEW) {
                _preview.getDrawable().setColorFilter(0x9900FFFF, PorterDuff.Mode.SRC_ATOP);
            }
            _needsPreviewUpdate = false;
        }
        // During the 250 ms fade-in the live webview stays visible under the preview, and it is
        // hidden only at the end, so nothing blank shows through.
        if (animate) {
            _preview.clearAnimation();
            _preview.setAlpha(0f);
            _preview.animate().alpha(1f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    _preview.setVisibility(View.VISIBLE);
                    _webView.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            _preview.setVisibility(View.VISIBLE);
            _webView.setVisibility(View.INVISIBLE);
        }
    }

    public class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Each finished page gets the touch hooks again, because a new page has lost them, and
            // the spinner is hidden.
            super.onPageFinished(view, url);

            if (DEBUG_LOADING) {
                Log.d(LOG_TAG, LEWebView.this + " finished loading, checking for AFDPlib.");
            }
            LEWebView.this.onPageFinished(view, url);
            if (_webView != null) {
                installTouchHooks();
                _loadingSpinner.setVisibility(GONE);

                // A page passes the probe when afdp.AFDPProtocolCompliant exists, the top window's
                // afdpIframeDirection allows at least one side, and either the protocol is 1 with
                // getSubLayoutScrollDirection or the protocol is above 1. hasAFDP(false) marks the
                // contents loaded right away; a page that passes the probe must later send
                // readyToDisplay.
                AQViewUtils
                        .evaluateJavascript(
                                _webView,
                                "if(window.hasOwnProperty('afdp') && typeof afdp.AFDPProtocolCompliant === 'function' && (window.top.afdpIframeDirection.left == true || window.top.afdpIframeDirection.right == true || window.top.afdpIframeDirection.top == true || window.top.afdpIframeDirection.bottom== true) &&"
                                        + "((afdp.AFDPProtocolCompliant() == 1 && typeof afdp.getSubLayoutScrollDirection === 'function')"
                                        + "|| afdp.AFDPProtocolCompliant() > 1)) WebViewJsInterface.hasAFDP(true); else WebViewJsInterface.hasAFDP(false);");

                // Preloading the scroll state of the first sublayout zone
                for (ScrollableZone zone : _layoutElementDescription.getScrollableZones()) {
                    // Only the first zone with a parent is used: its parent's scroll metrics are
                    // fetched once the page is finished.
                    if (!TextUtils.isEmpty(zone.parentId)) {
                        getScroll(zone.parentId);
                        break;
                    }
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // With an alternate image, a failed load fades that image back in over the webview.
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (ReaderEngineConstants.DEBUG_WEBVIEW) {
                Log.d(LOG_TAG, "onReceivedError " + description);
            }
            if (_hasAlternativeImage) {
                LEWebView.this.showPreview(true);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The platform WebViewClient forwards main-frame errors from this overload to the
            // older one, so the alternate image fallback above also applies here.
            super.onReceivedError(view, request, error);
            if (ReaderEngineConstants.DEBUG_WEBVIEW) {
                Log.d(LOG_TAG, "onReceivedError for request \"" + request.toString() + "\" raised error: " + error.toString());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if (ReaderEngineConstants.DEBUG_WEBVIEW) {
                Log.d(LOG_TAG, "onReceivedHttpError for request \"" + request.toString() + "\" raised error: " + errorResponse.toString());
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The platform WebViewClient cancels the request on an SSL error, so the resource is
            // not loaded; only a debug log is added.
            super.onReceivedSslError(view, handler, error);
            if (ReaderEngineConstants.DEBUG_WEBVIEW) {
                Log.d(LOG_TAG, "SSL Error: " + error.toString());
            }
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            // The first scale reported is kept as the reference zoom. Example: a first report of
            // 2.0 followed by 3.0 gives a ratio of 1.5 in canScroll. The invalidate also marks the
            // preview as out of date.
            super.onScaleChanged(view, oldScale, newScale);
            if (_webViewInitialScale == -1) {
                _webViewInitialScale = newScale;
            }
            _webViewScale = newScale;
            if (_webView != null) {
                _webView.invalidate();
            }
        }

        // Appends the motion composer script from the assets to local mzDoc.js files
        private WebResourceResponse insertJSCodeInsideMotionComposer(String url) {
            if (url.startsWith("file://") && url.contains("mzDoc.js")) {
                try {
                    // Find path from url and guess its encoding
                    int urlParameterIndex = url.indexOf('#');
                    urlParameterIndex = urlParameterIndex > 0 ? urlParameterIndex : url.length();
                    URI fileUri = new URI(url.substring(0, urlParameterIndex));
                    String encoding = guessEncoding(fileUri.getPath());

                    FileInputStream fileInputStream = new FileInputStream(fileUri.getPath());

                    InputStream injectedJSStream = null;
                    try {
                        injectedJSStream = getContext().getAssets().open("motioncomposer/mzDoc.js");
                        String str = IOUtils.toString(injectedJSStream);

                        // The asset text is already fully in memory, so the finally block can
                        // close its stream while the returned stream still reads the file lazily.
                        SequenceInputStream inputStream = new SequenceInputStream(fileInputStream, IOUtils.toInputStream(str, encoding));

                        return new WebResourceResponse("text/javascript", encoding, inputStream);
                    } catch (IOException e) {
                        // If the asset fails, the file stream would belong to no response, so it
                        // is closed before the exception reaches the outer catch.
                        IOUtils.closeQuietly(fileInputStream);
                        throw e;
                    } finally {
                        IOUtils.closeQuietly(injectedJSStream);
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse response = insertJSCodeInsideMotionComposer(url);

            // A null response lets the WebView fetch the resource itself.
            return (response == null) ? super.shouldInterceptRequest(view, url) : response;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Web links load inside this same webview; "http" also matches https URLs. Returning
            // true tells the WebView the URL was handled here.
            if (url.startsWith("http") || url.startsWith("https")) {
                view.loadUrl(url);
                return true;
            }

            if (url.startsWith("tel:")) {
                // tel: links open the dialer with the number filled in rather than starting a
                // call.
                Intent tel = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                view.getContext().startActivity(tel);
                return true;
            }
            // Any other scheme becomes a go-to-web action of the reader.
            AveActionGoToWeb goToWeb = new AveActionGoToWeb();
            goToWeb.setUrl(url);
            performOnAveAction(goToWeb);
            return DEBUG_OVERRIDE_URL;
        }
    }

    /**
     * WebView subclass that holds the per-gesture touch points: _downPoint in view coordinates,
     * _rawDownPoint in screen coordinates for the synthetic down event, and _lastMove as the last
     * move the webview accepted.
     */
    public class CustomWebView extends WebView {

        protected Paint _debugPaint = new Paint();
        protected PointF _downPoint = new PointF();
        protected PointF _lastMove = new PointF();
        protected PointF _rawDownPoint = new PointF();

        public CustomWebView(Context context) {
            super(context);
            // setWebContentsDebuggingEnabled is static, so in debug mode it enables remote
            // debugging for every WebView in the process.
            if (ReaderEngineConstants.DEBUG_WEBVIEW) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            getSettings().setJavaScriptEnabled(true);
            getSettings().setAllowFileAccess(true);
            getSettings().setSaveFormData(true);
            getSettings().setAllowContentAccess(true);
            getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // Pages loaded from files get no cross-origin access by default;
            // configureFromDescription runs later and turns universal access on only for the quiz
            // type.
            getSettings().setAllowFileAccessFromFileURLs(false);
            getSettings().setAllowUniversalAccessFromFileURLs(false);
            getSettings().setDisplayZoomControls(false);
            getSettings().setLoadWithOverviewMode(true);
            getSettings().setUseWideViewPort(true);
            // A 100 percent start scale together with a wide viewport and overview mode makes a
            // page start at its own layout width, fitted to the view.
            this.setInitialScale(100);
            getSettings().setSupportZoom(true);
            getSettings().setAppCacheEnabled(true);
            getSettings().setDomStorageEnabled(true);
            getSettings().setGeolocationEnabled(true);
            getSettings().setDatabaseEnabled(true);
        }

        /**
         * The parent layout is told to take the next event, then it receives a synthetic
         * ACTION_DOWN at the first touch's screen point with the original down time. Its gesture
         * therefore starts where the finger landed, not at the current move. Callers return false
         * afterwards so the webview gives up the move.
         */
        void askScrollInterception(MotionEvent ev) {
            EventWellLayout.getInstance(getContext()).interceptNextEvent();
            MotionEvent fakeDown = MotionEvent.obtain(ev.getDownTime(), ev.getDownTime(), MotionEvent.ACTION_DOWN, _rawDownPoint.x, _rawDownPoint.y, ev.getMetaState());
            EventWellLayout.getInstance(getContext()).onTouchEvent(fakeDown);
            fakeDown.recycle();
        }

        /**
         * Returns NONE until the page is ready. Zone bounds are fractions of the page, and the
         * touch is converted the same way. Zones nested in a scrolled parent are checked before
         * top-level zones, and the first match wins. All bounds are strict, so a point on an edge
         * is outside.
         */
        Dir canScroll(float x, float y) {
            if (!_contentsReady)
                return Dir.NONE;

            float factor = _webViewScale / _webViewInitialScale;
            // Example: width 1000, scrollX 0, x 250 and a zoom ratio of 1 give cx = 0.25.
            float cx = (getScrollX() + x) / (_webView.getWidth() * factor);
            float cy = (getScrollY() + y) / (_webView.getHeight() * factor);

            for (ScrollableZone zone : _layoutElementDescription.getScrollableZones()) {

                if (TextUtils.isEmpty(zone.parentId)) {
                    continue;
                }

                // The parent zone is looked up by elementId; a missing parent, or a touch outside
                // it, skips this nested zone.
                ScrollableZone parentZone = getScrollableZone(zone.parentId);

                if (parentZone == null || !(cx > parentZone.x1 && cx < parentZone.x2 && cy > parentZone.y1 && cy < parentZone.y2)) {
                    continue;
                }

                ScrollResult parentScroll = getScroll(zone.parentId);
                // A mismatched answer is cached under its own id, not the requested one, so the
                // retry queries the page again; after a second miss the zone is skipped.
                if (parentScroll == null || !zone.parentId.equals(parentScroll.id)) {
                    parentScroll = getScroll(zone.parentId);
                    if (parentScroll == null || !zone.parentId.equals(parentScroll.id))
                        continue;
                }

                // The parent's on-screen origin is shifted back by its scroll offset; horizontal
                // offset takes priority, and vertical offset applies only when the parent has no
                // horizontal overflow. Example: x1 0.1, width 1000, ratio 1, scales 1 and
                // scrollLeft 50 give itemX = 100 − 50 = 50.
                float itemX = parentZone.x1 * getWidth() * factor * getScaleY();
                float itemY = parentZone.y1 * getHeight() * factor * getScaleY();

                if (parentScroll.scrollWidth - parentScroll.clientWidth > 0) {
                    itemX -= (float) parentScroll.scrollLeft / (float) (parentScroll.scrollWidth - parentScroll.clientWidth) * (parentScroll.scrollWidth - parentScroll.clientWidth)
                            * _webViewScale * getScaleX();
                } else if (parentScroll.scrollHeight - parentScroll.clientHeight > 0) {
                    itemY -= (float) parentScroll.scrollTop / (float) (parentScroll.scrollHeight - parentScroll.clientHeight) * (parentScroll.scrollHeight - parentScroll.clientHeight)
                            * _webViewScale * getScaleY();
                }

                // The touch becomes a fraction of the parent's scroll content. Continuing the
                // example, x 300 and scrollWidth 2000 give cxx = (300 − 50) / 2000 = 0.125.
                float cxx = (getScrollX() + x - (itemX)) / (parentScroll.scrollWidth * _webViewScale * getScaleX());
                float cyy = (getScrollY() + y - (itemY)) / (parentScroll.scrollHeight * _webViewScale * getScaleY());

                if (cxx > zone.x1 && cxx < zone.x2 && cyy > zone.y1 && cyy < zone.y2) {
                    return zone.dir;
                }
            }

            // Top-level zones are checked against the page fractions from above, and only after no
            // nested zone matched.
            for (ScrollableZone zone : _layoutElementDescription.getScrollableZones()) {
                if (TextUtils.isEmpty(zone.parentId) && cx > zone.x1 && cx < zone.x2 && cy > zone.y1 && cy < zone.y2) {
                    return zone.dir;
                }
            }

            return Dir.NONE;
        }

        /**
         * zoomOut is called until it reports no change, at most 10 times.
         */
        public void fullyZoomOut() {
            int maxclick = 0;
            boolean zoomed = true;
            while (zoomed && maxclick < 10) {
                zoomed = zoomOut();
                maxclick += 1;
            }
        }

        @Nullable
        ScrollableZone getScrollableZone(String sublayoutId) {
            for (ScrollableZone zone : _layoutElementDescription.getScrollableZones()) {
                if (zone.elementId.equals(sublayoutId)) {
                    return zone;
                }
            }
            return null;
        }

        public void highlightText(String searchedText) {
            findAllAsync(searchedText);
        }

        @Override
        public void invalidate() {
            // Every redraw marks the screenshot as out of date, so the next showPreview captures
            // the page again.
            super.invalidate();
            _needsPreviewUpdate = true;
        }

        @Override
        public void invalidate(int l, int t, int r, int b) {
            super.invalidate(l, t, r, b);
            _needsPreviewUpdate = true;
        }

        @Override
        public void invalidate(@NonNull Rect rect) {
            super.invalidate(rect);
            _needsPreviewUpdate = true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (ReaderEngineConstants.DEBUG_WEBVIEW) {
                if (_layoutElementDescription.getScrollableZones().size() > 0) {
                    for (ScrollableZone zone : _layoutElementDescription.getScrollableZones()) {
                        float drawX1, drawX2, drawY1, drawY2;

                        float mul = (_webViewScale / _webViewInitialScale);
                        if (TextUtils.isEmpty(zone.parentId)) {
                            drawX1 = (zone.x1 * this.getWidth() * mul * getScaleX());
                            drawX2 = (zone.x2 * this.getWidth() * mul * getScaleX());
                            drawY1 = (zone.y1 * this.getHeight() * mul * getScaleY());
                            drawY2 = (zone.y2 * this.getHeight() * mul * getScaleY());
                        } else {
                            if (!_contentsReady)
                                return;

                            ScrollableZone parentZone = getScrollableZone(zone.parentId);

                            ScrollResult parentScroll = getScroll(zone.parentId);
                            if (parentScroll == null || !zone.parentId.equals(parentScroll.id)) {
                                parentScroll = getScroll(zone.parentId);
                                if (parentScroll == null || !zone.parentId.equals(parentScroll.id))
                                    continue;
                            }

                            float itemX = parentZone.x1 * getWidth() * mul * getScaleY();
                            float itemY = parentZone.y1 * getHeight() * mul * getScaleY();

                            if (parentScroll.scrollWidth - parentScroll.clientWidth > 0) {
                                itemX -= (float) parentScroll.scrollLeft / (float) (parentScroll.scrollWidth - parentScroll.clientWidth) * (parentScroll.scrollWidth - parentScroll.clientWidth)
                                        * _webViewScale * getScaleX();
                            } else if (parentScroll.scrollHeight - parentScroll.clientHeight > 0) {
                                itemY -= (float) parentScroll.scrollTop / (float) (parentScroll.scrollHeight - parentScroll.clientHeight) * (parentScroll.scrollHeight - parentScroll.clientHeight)
                                        * _webViewScale * getScaleY();
                            }
                            drawX1 = itemX + (zone.x1 * parentScroll.scrollWidth * _webViewScale * getScaleX());
                            drawX2 = itemX + (zone.x2 * parentScroll.scrollWidth * _webViewScale * getScaleX());
                            drawY1 = itemY + (zone.y1 * parentScroll.scrollHeight * _webViewScale * getScaleY());
                            drawY2 = itemY + (zone.y2 * parentScroll.scrollHeight * _webViewScale * getScaleY());
                        }

                        CanvasUtils.debugRect(canvas, (int) drawX1, (int) drawY1, (int) drawX2, (int) drawY2, _debugPaint);

                        _debugPaint.setColor(Color.WHITE);
                        CanvasUtils.debugText(canvas, "ID: " + zone.elementId + ", P:" + zone.parentId + ", D:" + zone.dir.toString(), (int) drawX1, (int) (drawY1 + 15f), _debugPaint);

                    }
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float maxdiff, dx, dy, scrolldiff, scrolldiffx, scrolldiffy;
            // Touches are not consumed while interaction is off, the page is not ready, or the
            // webview is hidden, so they reach views below.
            if (!_layoutElementDescription.isUserInteractionEnable() || !_contentsReady || getVisibility() != VISIBLE) {
                return false;
            }
            // A new gesture resets the down points, the cached direction and the cached scroll
            // metrics, so nothing from the previous gesture is reused.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                _downPoint.set(event.getX(), event.getY());
                _rawDownPoint.set(event.getRawX(), event.getRawY());
                _lastMove.set(_downPoint);
                _dirCache = null;
                _scrollCache.clear();
            }

            // touch slop in px, below it the gesture is a tap
            scrolldiff = ViewConfiguration.get(getContext()).getScaledTouchSlop();

            // Distances are measured from the down point. Example: with a touch slop of 16 px, a
            // move of dx 10 and dy 5 counts as a tap, so every branch below skips it and the
            // WebView gets it.
            dx = event.getX() - _downPoint.x;
            dy = event.getY() - _downPoint.y;
            scrolldiffy = Math.abs(dy);
            scrolldiffx = Math.abs(dx);
            maxdiff = Math.max(scrolldiffx, scrolldiffy);

            final boolean tapped = maxdiff < scrolldiff;

            if (_layoutElementDescription != null) {

                // When the event well covers this element but would give this screen point to
                // another listener, every event except moves is refused.
                if (EventWellLayout.getInstance(getContext()).hasViewToReceiveEvents(getEventWellListener())) {
                    boolean dontGetEvent = EventWellLayout.getInstance(getContext()).wouldGestureBeHandled(event.getRawX(), event.getRawY()) != getEventWellListener();
                    if (dontGetEvent && event.getActionMasked() != MotionEvent.ACTION_MOVE) {
                        if (DEBUG_TOUCHES)
                            Log.d("WVTouch", "Ignoring event special case 1 (another LE ontop, or webvieweventwell not registered)");
                        return false;
                    }
                }
                // A page that scales but does not scroll gets single-finger drags directly,
                // without the zone checks.
                if (!_layoutElementDescription.canScroll() && _layoutElementDescription.canScale()
                        && event.getPointerCount() == 1 && !tapped) {
                    return super.onTouchEvent(event);
                } else if (!_layoutElementDescription.canScale() && event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() > 1 && !tapped) {
                    if (DEBUG_TOUCHES)
                        Log.d("WVTouch", "Ignoring and asking intercept because webview shouldn't handle scales");
                    // A pinch on a page that may not scale goes to the parent.
                    askScrollInterception(event);
                    return false;
                } else if (!_layoutElementDescription.canScroll() && event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                        && !tapped) {
                    if (DEBUG_TOUCHES)
                        Log.d("WVTouch", "Ignoring and asking intercept because webview shouldn't handle scrolls");
                    // A single-finger drag on a page that may not scroll goes to the parent.
                    askScrollInterception(event);
                    return false;
                }

                // User is currently manipulating this view
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !tapped) {
                    // Three ways of deciding for a drag: declared scrollable zones, the WebView's
                    // own scroll limits, or scroll directions reported by a page that passed the
                    // library probe.
                    if (_layoutElementDescription.getScrollableZones().size() > 0) {
                        Dir scrollDir = _dirCache;

                        if (scrollDir == null) {
                            // The direction is worked out once per gesture and kept, so later
                            // moves of the same drag reuse it.
                            scrollDir = canScroll(event.getX(), event.getY());
                            _dirCache = scrollDir;
                        }

                        if (Dir.NONE.equals(scrollDir)) {
                            askScrollInterception(event);
                            return false;
                        } else if (Dir.VERTICAL.equals(scrollDir) && scrolldiffx - scrolldiffy > scrolldiff) {
                            // A vertical-only zone refuses a drag that is clearly horizontal.
                            // Example: slop 16, dx 40 and dy 10 give 40 − 10 = 30 > 16, so the
                            // parent takes it; the horizontal case below mirrors this.
                            askScrollInterception(event);
                            return false;
                        } else if (Dir.HORIZONTAL.equals(scrollDir) && scrolldiffy - scrolldiffx > scrolldiff) {
                            askScrollInterception(event);
                            return false;
                        }
                        // Only moves the webview accepts update the last move point.
                        _lastMove.set(event.getX(), event.getY());
                    } else if (_layoutElementDescription.canScrollContent()) {
                        // still need to allow the intercept handler of the parent layout
                        if (scrolldiffx > scrolldiffy && !canScrollHorizontally((int) (_lastMove.x - event.getX()))
                                || scrolldiffy > scrolldiffx && !canScrollVertically((int) (_lastMove.y - event.getY()))) {
                            // the webview can't scroll any further in this direction
                            if (DEBUG_TOUCHES)
                                Log.d("WVTouch", "Ignoring and asking intercept because the contents can't scroll anymore");
                            // The delta is measured from the last accepted move, and a positive
                            // value asks about scrolling right or down. Example: a finger going
                            // from x 200 to x 180 asks canScrollHorizontally(20), and at the right
                            // edge the parent takes the drag.
                            askScrollInterception(event);
                            return false;
                        }
                    } else if (_afdpLibCompliant) {
                        // Touch coordinates are divided by the ratio of view height to content
                        // height before they go to the page.
                        float scaling = (float) getHeight() / (float) getContentHeight();

                        Dir scrollDir = _dirCache;
                        if (scrollDir == null) {
                            // The page answers through cb_string, which fills _dirCache. This move
                            // is given up, and the cached direction decides from the next move on.
                            canScroll2(event.getX() / scaling, event.getY() / scaling);
                            if (DEBUG_TOUCHES)
                                Log.d("WVTouch", "getSublayotuScrollDirection for " + event.getX() / scaling + ", " + event.getY() / scaling + " returned " + _dirCache + " (scale at " + scaling
                                        + ")");
                            return false;
                        }
                        // A finger moving left (dx < 0) past the slop requires the page to allow
                        // _left. The next three tests do the same for right, top and bottom, using
                        // the main axis of the drag.
                        if (scrolldiffx > scrolldiffy && dx < 0 && scrolldiffx > scrolldiff && !scrollDir._left) {
                            // refuse to consume the scroll, don't touch _lastMove, aka "return false;"
                            if (DEBUG_TOUCHES)
                                Log.d("WVTouch", "Ignoring and asking intercept because can't scroll left, but got x:" + dx + ", y: " + dy);
                            askScrollInterception(event);
                            return false;
                        } else if (scrolldiffx > scrolldiffy && dx > 0 && scrolldiffx > scrolldiff && !scrollDir._right) {
                            // refuse to consume the scroll, don't touch _lastMove, aka "return false;"
                            if (DEBUG_TOUCHES)
                                Log.d("WVTouch", "Ignoring and asking intercept because can't scroll right, but got x:" + dx + ", y: " + dy);
                            askScrollInterception(event);
                            return false;
                        } else if (scrolldiffx < scrolldiffy && dy < 0 && scrolldiffy > scrolldiff && !scrollDir._top) {
                            // refuse to consume the scroll, don't touch _lastMove, aka "return false;"
                            if (DEBUG_TOUCHES)
                                Log.d("WVTouch", "Ignoring and asking intercept because can't scroll top, but got x:" + dx + ", y: " + dy);
                            askScrollInterception(event);
                            return false;
                        } else if (scrolldiffx < scrolldiffy && dy > 0 && scrolldiffy > scrolldiff && !scrollDir._bottom) {
                            // refuse to consume the scroll, don't touch _lastMove, aka "return false;"
                            if (DEBUG_TOUCHES)
                                Log.d("WVTouch", "Ignoring and asking intercept because can't scroll bottom, but got x:" + dx + ", y: " + dy);
                            askScrollInterception(event);
                            return false;
                        } else if (Dir.NONE.equals(scrollDir)) {
                            if (DEBUG_TOUCHES)
                                Log.d("WVTouch", "Ignoring and asking intercept because scrolldir=NONE");
                            askScrollInterception(event);
                            return false;
                        }
                        // Clearing the cache after an accepted move makes the next move ask the
                        // page again.
                        _dirCache = null;
                        _lastMove.set(event.getX(), event.getY());
                    }
                }

            }
            // Taps, multi-finger gestures and accepted drags fall through to the WebView's own
            // handling.
            return super.onTouchEvent(event);
        }
    }

    public class CustomWebClient extends WebChromeClient {

        /**
         * Only a ReaderActivity host can answer. With fine location already granted, the origin is
         * allowed without being remembered. Otherwise, when no rationale is needed, the activity
         * registers the request and returns the code used to ask for the permission.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            Context context = LEWebView.this.getContext();
            if (context instanceof ReaderActivity) {
                ReaderActivity activity = (ReaderActivity) context;
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    int code = activity.askGeolocationPermissionRequest(LEWebView.this, origin, callback);
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, code);
                }
            }
        }
    }

    /**
     * Receives a value requested with getDictValue; passDictValue calls it through _handler, not
     * on the bridge thread.
     */
    public interface DictRequestListener {
        @JavascriptInterface
        void onValueRetreived(String value);
    }

    /**
     * localStorage-style store for page scripts, backed by a private SharedPreferences file named
     * from the issue id. Pages of the same issue share its contents, and the contents last beyond
     * the session. Writes use apply(), which returns before the disk write finishes. Each call is
     * synchronized on the preferences object because bridge calls arrive on a background thread.
     */
    static class AFLocalStorage {
        final SharedPreferences _prefs;

        public AFLocalStorage(Context context, String issueId) {
            _prefs = context.getSharedPreferences("WebViewAFLS_" + issueId, Context.MODE_PRIVATE);
        }

        @JavascriptInterface
        public void clear() {
            synchronized (_prefs) {
                _prefs.edit().clear().apply();
            }
        }

        @JavascriptInterface
        public String getItem(String key) {
            synchronized (_prefs) {
                // A missing key gives null, as localStorage does.
                return _prefs.getString(key, null);
            }
        }

        @JavascriptInterface
        public String key(int i) {
            synchronized (_prefs) {
                // The order is whatever the key set of getAll gives, not insertion order. An index
                // outside 0 to size() − 1 throws ArrayIndexOutOfBoundsException.
                return (String) _prefs.getAll().keySet().toArray()[i];
            }
        }

        @JavascriptInterface
        public void removeItem(String key) {
            synchronized (_prefs) {
                _prefs.edit().remove(key).apply();
            }
        }

        @JavascriptInterface
        public void setItem(String key, String value) {
            synchronized (_prefs) {
                _prefs.edit().putString(key, value).apply();
            }
        }

        @JavascriptInterface
        public int size() {
            synchronized (_prefs) {
                return _prefs.getAll().size();
            }
        }
    }

    /**
     * Registered as WebViewJsInterface; its methods are called on the WebView's bridge thread, so
     * any view work is posted to _handler.
     */
    public class WebViewJavascriptInterface {
        WebViewJavascriptInterface() {
        }

        @JavascriptInterface
        public void hasAFDP(boolean compliant) {
            if (DEBUG_LOADING) {
                Log.d(LOG_TAG, LEWebView.this + " hasAFDP = " + compliant);
            }
            // A page that fails the probe has no readyToDisplay signal to wait for, so it is
            // marked loaded once the check has run.
            if (!compliant) {
                _handler.post(new Runnable() {

                    @Override
                    public void run() {
                        setContentLoaded(true);
                    }
                });
            }
            _afdpLibCompliant = compliant;
        }

        @JavascriptInterface
        public void JsActionToAndroid(String action) {
            executeAveActionFromJavascript(action);
        }

        /**
         * The id arrives as text and is parsed back; "3" finds the listener stored by
         * getDictValue. An unknown id calls nothing, and the entry is removed after the call. Text
         * that is not a number makes Integer.valueOf throw inside the posted runnable.
         */
        @JavascriptInterface
        public void passDictValue(final String requestIdStr, final String value) {
            Runnable doPass = new Runnable() {

                @Override
                public void run() {
                    Integer requestId = Integer.valueOf(requestIdStr);
                    DictRequestListener listener;
                    synchronized (_requests) {
                        listener = _requests.get(requestId);
                    }
                    if (listener != null) {
                        listener.onValueRetreived(value);
                    }
                    synchronized (_requests) {
                        _requests.remove(requestId);
                    }
                }
            };
            _handler.post(doPass);
        }

    }

    /**
     * Registered as WebViewOptionsInterface so pages can change the webview's size and scrollbars.
     */
    protected class WebViewOptionsJavascriptInterface {
        WebViewOptionsJavascriptInterface() {
        }

        @JavascriptInterface
        public void setScaleFeatureEnabled(boolean scaleFeatureEnabled) {

            // Whatever the flag, the posted work makes the webview fill its parent instead of the
            // bounds size.
            Runnable enableZoomRunnable = new Runnable() {
                @Override
                public void run() {
                    if (_webView != null) {
                        _webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        _webView.requestLayout();
                    }
                }
            };
            _handler.post(enableZoomRunnable);
        }

        @JavascriptInterface
        public void setScrollBarEnabled(final boolean isScrollBarEnable) {
            // The page's setting applies to both scrollbars at once.
            Runnable scrollBarRunnable = new Runnable() {

                @Override
                public void run() {
                    if (_webView != null) {
                        _webView.setVerticalScrollBarEnabled(isScrollBarEnable);
                        _webView.setHorizontalScrollBarEnabled(isScrollBarEnable);
                    }

                }
            };
            _handler.post(scrollBarRunnable);
        }
    }
}
