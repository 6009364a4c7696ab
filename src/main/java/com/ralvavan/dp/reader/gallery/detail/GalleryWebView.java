package com.ralvavan.dp.reader.gallery.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.webview.WebViewConfiguration;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;

/** Class for display HTML webView */
public class GalleryWebView extends FrameLayout {

	/** The Description of the image */
	private LEImageDescription _imageDescription;

	/** The html code */
	private String _imageHTMLDescription;

	/** WebView to display the description if it's multiline */
	private WebView _webView;

	/** CSS used*/
	private String _css;

	/**
	 * The XML constructors do not build the inner WebView and leave it null.
	 */
	public GalleryWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GalleryWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This constructor creates the inner WebView, using the given CSS, which may be null.
	 */
	public GalleryWebView(Context context, String css) {
		super(context);
		this._css = css;
		buildUI();
	}

	/**
	 * setLayerType needs API 11, hence the NewApi suppression.
	 */
	@SuppressLint("NewApi")
	private void buildUI() {
		_webView = new WebView(getContext());
		_webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		WebViewConfiguration.applyHTML5Configuration(_webView);

		this.setBackgroundColor(Color.TRANSPARENT);
		
		_webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		_webView.setBackgroundColor(Color.TRANSPARENT);
		_webView.setInitialScale(1);

		this.addView(_webView);
	}

	/** initialize layout's params */
	public void initLayoutParams() {
		// _webView is null when one of the XML constructors was used.
		if (_webView != null) {
			_webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	public void refresh() {
		_webView.reload();
		this.invalidate();
	}

	/** Displays the HTML caption of the image, styled with the CSS */
	public void updateModel(LEImageDescription model) {
		if (_webView == null) {
			buildUI();
		}
		_imageDescription = model;

		_imageHTMLDescription = _imageDescription.getHtmlCaption();

		// The CSS and the caption are inserted verbatim; a null CSS becomes the text "null" inside
		// the style tag. The viewport fixes the scale at 1.0 and disables user zoom.
		String html = "<html >" + "<head> " + "<style type=\"text/css\">" + _css + "</style> "
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" /> "
				+ "</head> " + "<body > " + _imageHTMLDescription + "</body></html>";

		// With a null base URL, relative references in the caption have nothing to resolve
		// against.
		_webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

		this.requestLayout();
	}
}
