/*
 * Renders translated spreads to bitmaps by driving one hidden WebView that loads a bundled HTML
 * page and answers through a JavaScript bridge. The shared instance is built once, then
 * initTranslationRender loads the page; the page's onload callback leads to loadConfiguration, and
 * its ready callback marks the view usable and notifies waiting listeners. Each displaySpread call
 * queues a task, and nextRender starts one task at a time; the task asks the page to lay out the
 * spread. The page's spreadDisplayed callback then leads to render, which draws the WebView into a
 * half-size bitmap, hands it to the task's listener and starts the next task. The in-progress
 * flags, the current spread index and the task queue are shared by these steps.
 */
package com.ralvavan.dp.reader.layoutelements.translation.render;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.utils.SafeHandler;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Renders translation from an HTML WebView.
 * <p>You need to initialize this object using {@link #getInstance(Context)} before displaying page.</p>
 * <p>To display a spread, you have to use {@link #displaySpread(RenderListener, int, int, int, String, String)}.</p>
 * <p>Once a spread is displayed, you have to release this object using {@link #release()} if you don't want to display new spread.</p>
 */
public class HtmlTranslationRenderImpl {

    private static final String LOG_TAG = "HtmlTranslationRender";
    
    /**
     * Bitmaps are made at container size divided by this, so a 1536x2048 container gives a
     * 768x1024 bitmap; the 0.5 canvas scale has to stay its inverse.
     */
    public static final int RENDER_IMAGE_DOWNSCALE_RATIO = 2;
    public static final String DEFAULT_FONT_FOLDER_URL = "file:///android_asset/fonts";
    public static final String DEFAULT_ASSET_FOLDER_URL = "file:///android_asset/";
    
	private static final String JAVASCRIPT_INTERFACE_NAME = "Android";
	private static final String HTML_TRANSLATION_RENDER_PATH = "translationrender/index.html";
	private static final String JAVASCRIPT_INIT_METHOD_NAME = "AF.init";
	private static final String JAVASCRIPT_DISPLAY_SPREAD_METHOD_NAME = "AF.displaySpread";

    /**
     * Tasks are kept only for spreads within this distance of _currentSpreadIndex; with current
     * index 5, indexes 4 to 6 are accepted.
     */
    private static final int NUMBER_OF_SPREAD_AT_LEFT_OR_RIGHT_TO_RENDER = 1;
    /**
     * Upper bound on queued tasks; nextRender removes the extra ones from the tail, which holds
     * the oldest because addTask pushes to the head.
     */
    private static final int NUMBER_OF_SIMULTANEOUS_RENDER = 3;

    /**
     * Used until setBitmapConfig changes it, and restored by release.
     */
    private Bitmap.Config DEFAULT_BITMAP_CONFIG = Bitmap.Config.RGB_565;

    /**
     * Set while the page loads after initTranslationRender and cleared by webViewReady; while it
     * is set, further init calls only register their listener.
     */
    private AtomicBoolean _initializationInProgress = new AtomicBoolean(false);
    /**
     * True from when nextRender starts a task until render delivers its bitmap or the task finds
     * the WebView not ready, so only one spread renders at a time.
     */
    private AtomicBoolean _displaySpreadInProgress = new AtomicBoolean(false);
    /**
     * -1 means no spread requested; displaySpread sets it and release resets it.
     */
    private int _currentSpreadIndex = -1;
    /**
     * Set by the page's ready notification; a task that runs before it is dropped.
     */
    private AtomicBoolean _isWebViewReady = new AtomicBoolean(false);

	private WebView _webView;
    private Handler _mainHandler;
    private CopyOnWriteArrayList<RenderListener> _renderListeners;
    /**
     * Task started most recently by nextRender; render only accepts a spreadDisplayed index
     * matching its spread, and performRendered reports to its listener.
     */
    private DisplaySpreadTask _displaySpreadTask;
    /**
     * Used as a stack: push puts new tasks at the head and poll takes the newest first.
     */
    private LinkedBlockingDeque<DisplaySpreadTask> _displaySpreadBlockingQueue;

    private Bitmap _currentBitmap;
    private Bitmap.Config _bitmapConfig;
    private Canvas _renderCanvas;

    private String _panelingUrl;
    private String _translationUrl;
    private String _fontFolderUrl;
    private float _fontScale;

    private SurfaceHolder _surfaceHolder;

	@SuppressLint("JavascriptInterface")
    @TargetApi(21)
	public HtmlTranslationRenderImpl(final Context context) {
        // All WebView work is posted to this handler; posts run in order, so the WebView created
        // below exists before the loadUrl posted by initTranslationRender runs.
        _mainHandler = SafeHandler.getInstance().createHandler();
        _bitmapConfig = DEFAULT_BITMAP_CONFIG;
        _renderListeners = new CopyOnWriteArrayList<RenderListener>();
        _renderCanvas = new Canvas();
        // Halves the drawing so a full-size WebView fits the half-size bitmap created in render.
        _renderCanvas.scale(0.5f, 0.5f);
        _displaySpreadBlockingQueue = new LinkedBlockingDeque<DisplaySpreadTask>();

        _jsInterface = new JsTranslationRenderInterface();
        // Page callbacks: onload sends the configuration, ready unlocks rendering, and
        // spreadDisplayed captures the laid-out spread.
        _jsInterface.addTranslationRenderListener(new JsTranslationRenderInterface.TranslationRenderListener() {
            @Override
            public void ready() {
                webViewReady();
            }

            @Override
            public void onLoad() {
                loadConfiguration();
            }

            @Override
            public void spreadDisplayed(int spreadIndex) {
                // A negative index is ignored and nothing is drawn.
                if (spreadIndex >= 0) {
                    render(spreadIndex);
                }
            }
        });

		_mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
                try {
                    // Must come before the WebView is created so draw() captures the whole
                    // document rather than only the visible part; it needs API 21.
                    WebView.enableSlowWholeDocumentDraw();

                    _webView = new WebView(context) {
                        {
                            setWebChromeClient(new WebChromeClient());
                            getSettings().setLoadWithOverviewMode(true);
                            getSettings().setUseWideViewPort(true);
                            getSettings().setJavaScriptEnabled(true);
                            getSettings().setDefaultTextEncodingName("UTF-8");
                            getSettings().setAllowContentAccess(true);
                            getSettings().setAllowFileAccess(true);
                            getSettings().setAllowFileAccessFromFileURLs(true);
                            getSettings().setAllowUniversalAccessFromFileURLs(true);
                            // Exposes the bridge to page script as the global Android object.
                            addJavascriptInterface(_jsInterface, JAVASCRIPT_INTERFACE_NAME);
                        }
                    };
                } catch (Exception e) {
                    // If creation fails, _webView stays null.
                    e.printStackTrace();
                }

			}
		});
	}

    /**
     * WebView ready to use.
     */
    private void webViewReady() {
        // The ready flag is set before listeners hear isReady, so a listener that calls
        // displaySpread from isReady finds the WebView usable.
        _isWebViewReady.set(true);
        _initializationInProgress.set(false);
        notifyReadyToRender();
    }

    /**
     * The WebView loaded the configuration.
     */
    private void loadConfiguration() {
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AQViewUtils.evaluateJavascript(_webView, JAVASCRIPT_INIT_METHOD_NAME + "('" + StringEscapeUtils.escapeJavaScript(_panelingUrl) + "','" + StringEscapeUtils.escapeJavaScript(_translationUrl) + "','" + StringEscapeUtils.escapeJavaScript(_fontFolderUrl) + "'," + _fontScale + ")");
            }
        });
    }

    private JsTranslationRenderInterface _jsInterface;

    private static HtmlTranslationRenderImpl _htmlTranslationRender;

    /**
     * Returns null, after printing a stack trace, until getInstance(Context) has built the
     * instance.
     */
    public static synchronized HtmlTranslationRenderImpl getInstance() {
        if (_htmlTranslationRender == null) {

            new RuntimeException(HtmlTranslationRenderImpl.class + " cannot be got, you need to initialize it before : getInstance(Context context).").printStackTrace();
        }

        return _htmlTranslationRender;
    }

    public static synchronized HtmlTranslationRenderImpl getInstance(Context context) {
        if (_htmlTranslationRender == null) {

            // The application context keeps the long-lived singleton from holding on to an
            // Activity.
            _htmlTranslationRender = new HtmlTranslationRenderImpl(context.getApplicationContext());
        }

        return _htmlTranslationRender;
    }

    public static synchronized boolean isInstanced() {
        return _htmlTranslationRender != null;
    }

    /**
     * Configure the webview to make sure it is set with a correct size.
     * @param displaySpreadParameter
     */
    private void resetWebViewConfig(DisplaySpreadParameter displaySpreadParameter) {
        _webView.setBackgroundColor(Color.TRANSPARENT);
        // Lays out the WebView only when it is unsized or sized unlike the container, so the page
        // lays out at the target size before AF.displaySpread runs; nothing in this class adds it
        // to a layout that would size it.
        if (_webView.getWidth() == 0 || _webView.getHeight() == 0
                || _webView.getWidth() != displaySpreadParameter.getContainerWidth() || _webView.getHeight() != displaySpreadParameter.getContainerHeight()) {
            _webView.layout(0, 0, displaySpreadParameter.getContainerWidth(), displaySpreadParameter.getContainerHeight());
        }
    }

    /**
     * WebView rendering finished and the result is accessible from bitmap.
     */
    private synchronized void render(int spreadIndex) {
        try {
            // Reads the shared task once so the checks and sizes below all use the same task.
            DisplaySpreadTask renderDisplaySpreadTask = _displaySpreadTask;

            if (renderDisplaySpreadTask != null) {
                DisplaySpreadParameter displaySpreadParameter = renderDisplaySpreadTask.getDisplaySpreadParameter();
                // A mismatched index means the page finished a spread other than the one awaited,
                // so nothing is drawn and the in-progress flag stays set.
                if (displaySpreadParameter != null && displaySpreadParameter.getSpreadIndex() == spreadIndex) {
                    // A new bitmap is made when none exists, when release recycled it, or when its
                    // size differs from the container; otherwise the old one is cleared and
                    // reused.
                    if (_currentBitmap == null || _currentBitmap.isRecycled() ||
                            _currentBitmap.getWidth() != displaySpreadParameter.getContainerWidth() || _currentBitmap.getHeight() != displaySpreadParameter.getContainerHeight()) {

                        _currentBitmap = Bitmap.createBitmap(displaySpreadParameter.getContainerWidth() / RENDER_IMAGE_DOWNSCALE_RATIO,
                                displaySpreadParameter.getContainerHeight() / RENDER_IMAGE_DOWNSCALE_RATIO,
                                _bitmapConfig);
                        _renderCanvas.setBitmap(_currentBitmap);
                        // Resetting to identity before scaling keeps the scale at exactly 0.5
                        // instead of compounding onto any scale already on the matrix.
                        _renderCanvas.setMatrix(null);
                        _renderCanvas.scale(0.5f, 0.5f);
                    } else {
                        _currentBitmap.eraseColor(Color.TRANSPARENT);
                    }

                    _webView.draw(_renderCanvas);

                    performRendered(_currentBitmap);
                    // The flag is cleared only after the listener returns, so nextRender can start
                    // the next queued task.
                    _displaySpreadInProgress.set(false);
                    nextRender();


                } else {
                    RuntimeException runtimeException = new RuntimeException(getClass() + " cannot display spread. Notification from webview for index (" + spreadIndex + ") don't match the index we are waiting for render (" + displaySpreadParameter.getSpreadIndex() + ").");
                    runtimeException.printStackTrace();
                }
            } else {
                RuntimeException runtimeException = new RuntimeException(getClass() + " cannot display spread. Renderer task for index (" + spreadIndex + ") is null.");
                runtimeException.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void addTask(DisplaySpreadTask displaySpreadTask) {
        // Out-of-range tasks are logged and dropped. displaySpread always passes, since it sets
        // _currentSpreadIndex to the task's own index first.
        if (displaySpreadTask.getDisplaySpreadParameter().getSpreadIndex() <= _currentSpreadIndex + NUMBER_OF_SPREAD_AT_LEFT_OR_RIGHT_TO_RENDER
                && displaySpreadTask.getDisplaySpreadParameter().getSpreadIndex() >= _currentSpreadIndex - NUMBER_OF_SPREAD_AT_LEFT_OR_RIGHT_TO_RENDER) {
            _displaySpreadBlockingQueue.push(displaySpreadTask);
        } else {
            Log.d(LOG_TAG, "Spread with index  (" + displaySpreadTask.getDisplaySpreadParameter().getSpreadIndex() + ") is too far from current spread to be render.");
        }
    }

    private synchronized void nextRender() {
        Log.d(LOG_TAG, "_displaySpreadBlockingQueue size : " + _displaySpreadBlockingQueue.size());

        if (_displaySpreadBlockingQueue.size() > NUMBER_OF_SIMULTANEOUS_RENDER) {
            for (int i = 0; i < _displaySpreadBlockingQueue.size() - NUMBER_OF_SIMULTANEOUS_RENDER; i++) {
                _displaySpreadBlockingQueue.removeLast();
            }
        }

        // While a task is in progress only the trimming above happens; render calls this again
        // when the task finishes.
        if (!_displaySpreadInProgress.get()) {
            _displaySpreadTask = _displaySpreadBlockingQueue.poll();

            if (_displaySpreadTask != null) {
                Log.d(LOG_TAG, "_displaySpreadTask : " + _displaySpreadTask + " for index (" + _displaySpreadTask.getDisplaySpreadParameter().getSpreadIndex() + ")");

                // The range is checked again because _currentSpreadIndex may have moved since
                // queuing; a stale task is discarded and the method recurses to try the next,
                // ending when the queue is empty.
                if (_displaySpreadTask.getDisplaySpreadParameter().getSpreadIndex() <= _currentSpreadIndex + NUMBER_OF_SPREAD_AT_LEFT_OR_RIGHT_TO_RENDER
                        && _displaySpreadTask.getDisplaySpreadParameter().getSpreadIndex() >= _currentSpreadIndex - NUMBER_OF_SPREAD_AT_LEFT_OR_RIGHT_TO_RENDER) {
                    _displaySpreadInProgress.set(true);
                    _displaySpreadTask.run();
                } else {
                    nextRender();
                }
            } else {
                Log.d(LOG_TAG, "_displaySpreadTask null.");
            }
        }
    }

    /**
     * Display again the last requested page
     */
    public synchronized void displayLastSpreadAgain() {
        // Re-queues the last started task; it runs only on the next nextRender call, and addTask
        // drops it if the current spread has moved more than one away.
        if (_displaySpreadTask != null) {
            addTask(_displaySpreadTask);
        }
    }
    /**
     * <p>Render the spread with the given informations.</p> 
     * <p>This is an asynchronous method.</p>
     * @param renderListener Listener that will be notified.
     * @param containerWidth
     * @param containerHeight
     * @param spreadIndex
     * @param leftPageUrl URL of the left page to render.
     * @param rightPageUrl URL of the right page to render, can be empty if there is only the left one.
     */
    public synchronized void displaySpread(RenderListener renderListener, int containerWidth, int containerHeight, int spreadIndex, String leftPageUrl, String rightPageUrl) {
        // Set before queuing so this spread passes addTask's range check and older far-away tasks
        // are skipped by nextRender.
        _currentSpreadIndex = spreadIndex;

        final DisplaySpreadParameter displaySpreadParameter = new DisplaySpreadParameter(containerWidth, containerHeight, spreadIndex, leftPageUrl, rightPageUrl);
        addTask(new DisplaySpreadTask(displaySpreadParameter, renderListener) {
            @Override
            public Void doInBackground() {

                // Only asks the page to draw; the bitmap arrives later through spreadDisplayed and
                // render.
                if (_isWebViewReady.get()) {
                    //The WebView notifies spreadDisplayed, which calls render()
                    checkParametersForDisplay(displaySpreadParameter);
                    _mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            resetWebViewConfig(displaySpreadParameter);

                            // Builds AF.displaySpread(index,width,height,[urls]); spread 4 in a
                            // 1536x2048 container with two pages becomes
                            // AF.displaySpread(4,1536,2048,['l','r']), while an empty right URL
                            // sends a one-element array.
                            if (StringUtils.isNotEmpty(displaySpreadParameter.getRightPageUrl())) {
                                AQViewUtils.evaluateJavascript(_webView, JAVASCRIPT_DISPLAY_SPREAD_METHOD_NAME + "(" + displaySpreadParameter.getSpreadIndex() + "," + displaySpreadParameter.getContainerWidth()
                                        + "," + displaySpreadParameter.getContainerHeight() + ",['" + StringEscapeUtils.escapeJavaScript(displaySpreadParameter.getLeftPageUrl()) + "','" + StringEscapeUtils.escapeJavaScript(displaySpreadParameter.getRightPageUrl()) + "'])");
                            } else {
                                AQViewUtils.evaluateJavascript(_webView, JAVASCRIPT_DISPLAY_SPREAD_METHOD_NAME + "(" + displaySpreadParameter.getSpreadIndex() + "," + displaySpreadParameter.getContainerWidth()
                                        + "," + displaySpreadParameter.getContainerHeight() + ",['" + StringEscapeUtils.escapeJavaScript(displaySpreadParameter.getLeftPageUrl()) + "'])");
                            }
                        }
                    });
                } else {
                    Log.d(LOG_TAG, "Cannot display spread. Call initTranslationRender() before, and wait for isReady() notification.");
                    // Clears the flag so later displaySpread calls can start, but the queue is not
                    // advanced here; waiting tasks stay until the next nextRender.
                    _displaySpreadInProgress.set(false);
                }

                return null;
            }

            @Override
            public void postExecute(Void aVoid) {
                super.postExecute(aVoid);
            }
        });

        // Starts this task now unless another one is rendering.
        nextRender();
    }

    private void checkParametersForDisplay(DisplaySpreadParameter displaySpreadParameter) {
        // Logs and never stops the display; an index of 0 or an empty right page URL also triggers
        // the log.
        if (StringUtils.isEmpty(_panelingUrl) ||
                StringUtils.isEmpty(_translationUrl) ||
                StringUtils.isEmpty(_fontFolderUrl) ||
                !(_fontScale > 0) ||
                displaySpreadParameter.getContainerWidth() <= 0 ||
                displaySpreadParameter.getContainerHeight() <= 0 ||
                displaySpreadParameter.getSpreadIndex() <= 0 ||
                StringUtils.isEmpty(displaySpreadParameter.getLeftPageUrl()) ||
                StringUtils.isEmpty(displaySpreadParameter.getRightPageUrl())) {
            Log.d(LOG_TAG, "Check null parameters" +
                    "panelingUrl: " + _panelingUrl +
                    ", translationUrl: " + _translationUrl +
                    ", fontFolderUrl: " + _fontFolderUrl +
                    ", fontScale: " + _fontScale +
                    ", containerWidth: " + displaySpreadParameter.getContainerWidth() +
                    ", containerHeight: " + displaySpreadParameter.getContainerHeight() +
                    ", spreadIndex: " + displaySpreadParameter.getSpreadIndex() +
                    ", leftPageUrl: " + displaySpreadParameter.getLeftPageUrl() +
                    ", rightPageUrl: " + displaySpreadParameter.getRightPageUrl() + ".");
        }
    }

    private void checkParametersForInit() {
        if (StringUtils.isEmpty(_panelingUrl) ||
                StringUtils.isEmpty(_translationUrl) ||
                StringUtils.isEmpty(_fontFolderUrl) ||
                !(_fontScale > 0)) {
            Log.d(LOG_TAG, "Check null parameters" +
                    "panelingUrl: " + _panelingUrl +
                    ", translationUrl: " + _translationUrl +
                    ", fontFolderUrl: " + _fontFolderUrl +
                    ", fontScale: " + _fontScale + ".");
        }
    }

    public Bitmap.Config getBitmapConfig() {
        return _bitmapConfig;
    }

    public void setBitmapConfig(Bitmap.Config bitmapConfig) {
        _bitmapConfig = bitmapConfig;
    }

    /**
     * <p>Initialize the HTML renderer, with the following parameters.</p>
     * <p>This is an asynchronous method.</p>
     * @param renderListener Listener that will be notified. (can be null)
     * @param panelingUrl
     * @param translationUrl
     * @param fontFolderUrl
     * @param fontScale
     */
    public synchronized void initTranslationRender(RenderListener renderListener, String panelingUrl, String translationUrl, String fontFolderUrl, float fontScale) {
        // A listener is added once even if passed repeatedly; notifyReadyToRender clears the list
        // after notifying.
        if (renderListener != null && !_renderListeners.contains(renderListener)) {
            _renderListeners.add(renderListener);
        }

        // While a load is in progress, new parameters are ignored.
        if (!_initializationInProgress.get()) {
            _initializationInProgress.set(true);

            _panelingUrl = panelingUrl;
            _translationUrl = translationUrl;
            // A null or empty font folder falls back to the bundled asset fonts.
            _fontFolderUrl = StringUtils.isEmpty(fontFolderUrl) ? DEFAULT_FONT_FOLDER_URL : fontFolderUrl;
            _fontScale = fontScale;

            checkParametersForInit();

            _mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Load WebView
                    _webView.loadUrl("file:///android_asset/" + HTML_TRANSLATION_RENDER_PATH);
                }
            });
        }
    }

    protected void performRendered(Bitmap bitmap) {
        // Reports to the listener of the task being rendered; render calls this before clearing
        // the in-progress flag.
        if (_displaySpreadTask != null) {
            _displaySpreadTask.getRenderListener().onRender(bitmap);
        }
    }
    
    protected void notifyReadyToRender(){
        if (_renderListeners != null) {
            for (RenderListener renderListener : _renderListeners) {
                renderListener.isReady();
            }
            // Listeners are notified once and dropped, so each must register again through
            // initTranslationRender to hear a later ready.
            _renderListeners.clear();
        }
    }

    /**
     * Reset current configuration and remove all tasks queue.
     * This will not release WebView object.
     */
    public void release() {
        // Keeps the singleton, the WebView, its ready flag and the loaded configuration; only
        // render state and the queue are reset, so displaySpread can be called again without
        // reinitializing.
        if (_htmlTranslationRender != null) {
            _currentSpreadIndex = -1;
            _bitmapConfig = DEFAULT_BITMAP_CONFIG;
            if (_currentBitmap != null) {
                // Frees the pixels; render sees the null field and allocates a new bitmap next
                // time.
                _currentBitmap.recycle();
                _currentBitmap = null;
            }

            if (_renderListeners != null) {
                _renderListeners.clear();
            }

            if (_displaySpreadBlockingQueue != null) {
                _displaySpreadBlockingQueue.clear();
            }

            _displaySpreadInProgress.set(false);
            // With no task, a late spreadDisplayed from the page takes render's null-task branch
            // and draws nothing.
            _displaySpreadTask = null;
        }
    }
}
