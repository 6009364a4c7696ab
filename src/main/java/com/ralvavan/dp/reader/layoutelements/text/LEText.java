package com.ralvavan.dp.reader.layoutelements.text;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.layoutelements.GenActionDataParser;
import com.ralvavan.dp.reader.layoutelements.IGenActionExecutor;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.webview.WebViewConfiguration;
import com.ralvavan.dp.reader.layoutelements.webview.WebViewTouch;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LETextDescription;
import com.ralvavan.utils.SafeHandler;

import java.util.List;
import java.util.Map;

/**
 * LEText for display a text layout element without image
 * for reflow
 */

@SuppressLint("NewApi")
public class LEText extends LayoutElement<LETextDescription> implements IGenActionExecutor<Map<String, String>> {
    /**
     * Action names are compared exactly and case-sensitively.
     */
    public static final String GEN_ACTION_TYPE_SETTEXT = "setText";

    /**
     * Flag indique si le LE doit être en pause (utile pour les contenus html)
     */
    protected boolean _isPaused = false;

    /**
     * Le web view pour l'affichage du texte.
     */
    private WebViewTouch _webView = null;

    /**
     * Gestionnaire de gestrure pour la web view
     */
    protected LETextEventWellListener _gestureDetector = new LETextEventWellListener(this);

    /**
     * The last text passed to displayText, or the content text from the description, is replayed
     * when the scale changes.
     */
    private String _currentBodyText;

    /**
     * Stays 1 until the first HTML build reads the screen fit scale.
     */
    private double _scaleRef = 1;

    /**
     * Le handler pour lancer une execution dans le thread UI.
     */
    protected Handler _handler = SafeHandler.getInstance().createHandler();

    /**
     * Creates a new instance of LEText.
     *
     * @param context Context of the application.
     */
    public LEText(Context context) {
        // call constructor of the base class.
        super(context);

        // set up the base UI.
        this.buildUI();

    }

    /**
     * Makes the layout element background transparent.
     */
    public void buildUI() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Configure the LayoutElement from the LayoutElementDescription.
     */
    @SuppressLint("NewApi")
    protected void configureFromDescription() {

        // include or not the layout element event.
        if (!_layoutElementDescription.isUserInteractionEnable()) {
            // _webView must already exist; onStart calls createWebView before this.
            _webView.setGestureEnable(false);
        } else {
            _webView.setGestureEnable(true);
        }

        _webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Set le background Color
        _webView.setBackgroundColor(_layoutElementDescription.getBackgroundColor());

    }

    /**
     * Creates the webview and register the webView callback.
     */
    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    public void createWebView() {
        // create the web view here
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout's root view must be a WebViewTouch, or this cast fails.
        _webView = (WebViewTouch) inflater.inflate(R.layout.afdpreaderengine_webview, null);

        // set the layout parameters
        _webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Set the layout element reference.
        _webView.setLayoutElementEventWellRef(_gestureDetector);

        WebViewConfiguration.applyHTML5Configuration(_webView);

        // Desactive le zoom de la webview
        _webView.getSettings().setSupportZoom(false);
        _webView.setInitialScale(1);

        // register callback
        _webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // The web view is made visible once the page has finished loading.
                _webView.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        // js callback for viewport, size, etc
        _webView.setWebChromeClient(new WebChromeClient());

        // scroll bar on the right of the view.
        _webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        _webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // add the web view to the layout element (important!)
        addView(_webView);

    }

    /**
     * Display a text in the webview.
     *
     * @param textToDisplay : The text to display.
     */
    public void displayText(String textToDisplay) {

        // Without a container parent the call is ignored entirely, and the text is not even saved
        // for later rescaling.
        if (getLayoutContainerParent() != null) {

            // save current text.
            _currentBodyText = textToDisplay;

            String htmlContent = getHTMLContentWithStyleFromDescription(_currentBodyText);

            // The web view may have been removed by loadFromDescription for empty content, so it
            // is attached again before loading.
            if (_webView.getParent() == null) {
                addView(_webView);
            }

            _webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
        }

    }

    @Override
    public void executeGenAction(View v, AveGenAction genericAction) {
        executeGenAction(genericAction);
    }

    @Override
    public void executeGenAction(final AveGenAction genericAction) {
        if (genericAction.getActionName().equals(GEN_ACTION_TYPE_SETTEXT)) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    GenActionDataParser genDataParser = new GenActionDataParser(genericAction);
                    genDataParser.setIGenActionExecutor(LEText.this);
                    genDataParser.execute();
                }
            };
            // Parsing is posted to the handler instead of running in the caller's thread.
            _handler.post(runnable);
        }
    }

    @Override
    public void executeGenericParserResult(AveGenAction genericAction, List<Map<String, String>> response) {
        if (genericAction.getActionName().equals(GEN_ACTION_TYPE_SETTEXT)) {
            // Only the "text" entry of the first result map is used. A null or empty response, an
            // empty map or a missing key leaves the current text unchanged.
            if (response != null && response.size() > 0) {
                Map<String, String> dataReceived = response.get(0);
                if (dataReceived != null && dataReceived.size() > 0) {
                    String text = dataReceived.get("text");
                    if (text != null) {
                        displayText(text);
                    }
                }
            }
        }
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return null;
    }

    /**
     * Returns the HTML content of the description with its style, viewport and body text filled in.
     *
     * @param body the text to put in the body.
     * @return the HTML content to display.
     */
    public String getHTMLContentWithStyleFromDescription(String body) {

        // Needs an attached container parent, which displayText checks before calling. The margins
        // are multiplied by _parentScale as doubles, so with a scale of 2 they come out as 4.0px
        // left, 24.0px right and 4.0px bottom.
        _scaleRef = getLayoutContainerParent().getScreenFitScale();

        // Sizes are in unscaled page units. For example, a width of 600 with _parentScale 2 and
        // _scaleRef 1.5 gives 200, and the int cast drops any fraction. The same width goes into
        // the viewport meta tag and the body style.
        int parentWidth = (int) (_bounds.size.width / _parentScale / _scaleRef);
        int parentHeight =
                (int) (_bounds.size.height / _parentScale / _scaleRef);

        // On retourne le style tel quel.
        return _layoutElementDescription
                .getHTMLContentWithStyle()
                .replace(
                        "--adfptextstylecss--",
                        (_layoutElementDescription.getTextStyle() != null ? _layoutElementDescription.getTextStyle()
                                .toCSSAttibute("") : ""))
                .replace("--afdpaddviewport--", "<meta name=\"viewport\" content=\"width=" + parentWidth + "\" />")
                .replace(
                        "--afdpbodystyle--",
                        "width:" + parentWidth + "px;" + "height:" + parentHeight + "px;" + "margin-left:" + 2
                                * _parentScale + "px;margin-top:" + 0 + "px;" + "margin-right:" + 12
                                * _parentScale + "px;" + "margin-bottom:" + 2 * _parentScale + "px;").replace("--afdpbodytext--",
                body);
    }

    /**
     * Reload the layout element content.
     * <p/>
     * This method is called from onStart() on the handler.
     */
    protected void loadFromDescription() {
        // load text or html content here.
        if (_layoutElementDescription.getHTMLContentWithStyle() != null) {
            // save current text.
            _currentBodyText = _layoutElementDescription.getContentText();
            String htmlContent = "";
            String styleToDisplay = "";
            if (_layoutElementDescription.getTextStyle() != null) {
                styleToDisplay = _layoutElementDescription.getTextStyle().toHtmlStyleAttibute("");
            }

            // The HTML style placeholder is filled inside the body text before the page template
            // is built.
            _currentBodyText = _currentBodyText.replace("--adfptextstylehtml--", styleToDisplay);
            htmlContent = getHTMLContentWithStyleFromDescription(_currentBodyText);


            // When the raw content is empty, the web view is removed and the element paints the
            // description background itself. displayText adds the view back later if needed.
            if (!TextUtils.isEmpty(_layoutElementDescription.getBrutContent())) {
                // load data inside the webview.
                _webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
            } else {
                removeView(_webView);
                setBackgroundColor(_layoutElementDescription.getBackgroundColor());
            }
        }

    }

    @Override
    protected long onComputeMemorySize() {
        return 0;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onLoad() {

    }

    @Override
    public void onPause() {

    }

    /**
     * Text needs no preloading, so the element is marked loaded at once.
     */
    @Override
    public void onPreload() {

        // text are never preloaded.
        setLoadContentState(Status.LoadState.Loaded);
    }

    @Override
    public void onStart() {

        // Create the web view
        createWebView();

        // config web view
        configureFromDescription();

        // Loading is posted so it runs after this method returns, once the web view has been
        // created, configured and attached.
        _handler.post(new Runnable() {
            public void run() {
                loadFromDescription();
            }
        });
    }

    @Override
    public void onUnload() {
        // remove the web view
        removeWebView();
    }

    /**
     * Remove the web view.
     */
    protected void removeWebView() {
        // Teardown errors are logged and swallowed so that unloading continues.
        try {
            if (_webView != null) {
                _webView.stopLoading();
                removeView(_webView);
                _webView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setFactorScale(double factorScale) {
        // redefine super method for reflow text layout element.
        super.setFactorScale(factorScale);
        // Rewrite html in the new scale.
        if (_layoutElementDescription != null) {
            // Only text that has already been shown is rebuilt. The style scale is synced to the
            // new _parentScale first so the CSS is regenerated at that scale.
            if (!TextUtils.isEmpty(_currentBodyText)) {
                if (_layoutElementDescription.getTextStyle() != null) {
                    _layoutElementDescription.getTextStyle().setTextScale(_parentScale);
                }
                displayText(_currentBodyText);
            }
        }
    }
}
