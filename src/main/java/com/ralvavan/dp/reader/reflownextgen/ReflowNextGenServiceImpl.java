package com.ralvavan.dp.reader.reflownextgen;

import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.locations.ArticleLocation;
import com.ralvavan.dp.reader.reflownextgen.dto.JsonBookmarkInfo;
import com.ralvavan.dp.reader.reflownextgen.listener.NativeRequestListener;
import com.ralvavan.dp.reader.reflownextgen.listener.OnNativeRequestListener;
import com.ralvavan.dp.reader.reflownextgen.listener.ServerListener;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.AnnotationService;
import com.ralvavan.dp.reader.sdk.Location;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.SafeHandler;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;

public class ReflowNextGenServiceImpl implements NativeRequestListener {
	public static String MIME_JSON = "application/json";

	private final static String NATIVE_URI_PREFIX = "api";
	private final static String NATIVE_URI_NAVIGATION = "goToPdf";
	private final static String NATIVE_URI_NAVIGATION_OLD_ARTICLE_ID = "id";
	private final static String NATIVE_URI_NAVIGATION_ARTICLE_ID = "articleId";
	private final static String NATIVE_URI_IS_AT_ARTICLE = "isArticle";
	private final static String NATIVE_URI_IS_AT_ARTICLE_ARTICLE_ID = "id";
	private final static String NATIVE_URI_BOOKMARK = "bookmarks";
	private final static String NATIVE_URI_BOOKMARK_TITLE_DATA_PARAMETER = "title";

	private static final String REFLOW_SCHEME = "http";
	private static final String REFLOW_INDEX_HTML_FILE = "index.html#";
	private static final String REFLOW_DEFAULT_LANGUAGE = "en";

	private static final String JAVASCRIPT_INTERFACE_NAME = "Android";
	private static final String JAVASCRIPT_SET_CURRENT_ARTICLE_METHOD_NAME = "aqfAppBridge.goTo";
	private static final String JAVASCRIPT_INIT_METHOD_NAME = "aqfAppBridge.init";

	private static ReflowNextGenServiceImpl _reflowNextGenService = null;

	private AtomicBoolean _reflowServerStarted = new AtomicBoolean(false);

	private WebView _webView;

	private JsReflowInterface _jsInterface;

	private SimpleWebServer _server;

	private CopyOnWriteArrayList<String> _reflowPaths = new CopyOnWriteArrayList<>();
	private CopyOnWriteArrayList<OnNativeRequestListener> _nativeRequestListeners = new CopyOnWriteArrayList<>();
	private String _reflowReaderId;
	private String _reflowLanguage;
	private AnnotationService _annotationService;
	private AnnotationsManager _manager;

	public static synchronized ReflowNextGenServiceImpl getInstance() {
		if (_reflowNextGenService == null) {
			new RuntimeException(ReflowNextGenServiceImpl.class + " cannot be got, you need to initialize it before : getInstance(Context context).").printStackTrace();
		}
		return _reflowNextGenService;
	}

	public static synchronized ReflowNextGenServiceImpl getInstance(final AVEReaderContext readerContext, String readerId, String language) {
		if (_reflowNextGenService == null) {
			_reflowNextGenService = new ReflowNextGenServiceImpl(readerContext, readerId, language);
		}
		return _reflowNextGenService;
	}

	private ReflowNextGenServiceImpl(final AVEReaderContext readerContext, String readerId, String language) {
		initialize(readerContext, readerId, language);
	}

	private void initialize(final AVEReaderContext readerContext, String readerId, String language) {

		_reflowReaderId = readerId;
		_reflowLanguage = language;
		// 7 is the annotation service
		_annotationService = (AnnotationService) readerContext.getReaderService(7);
		ReaderActivity readerActivity = (ReaderActivity) readerContext;
		_manager = readerActivity.getAveDocument().getAnnotationsManager();

		WebView.setWebContentsDebuggingEnabled((readerActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

		WebView.enableSlowWholeDocumentDraw();

		_webView = new WebView(readerContext);
		WebSettings webViewSettings = _webView.getSettings();
		webViewSettings.setJavaScriptEnabled(true);
		webViewSettings.setLoadWithOverviewMode(true);
		webViewSettings.setUseWideViewPort(true);
		webViewSettings.setDefaultTextEncodingName("UTF-8");
		webViewSettings.setAllowContentAccess(true);
		webViewSettings.setAllowFileAccess(true);
		webViewSettings.setAllowFileAccessFromFileURLs(false);
		webViewSettings.setAllowUniversalAccessFromFileURLs(false);
		webViewSettings.setDomStorageEnabled(true);
		_webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		webViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		_webView.setWebViewClient(new WebViewClient() {
		});

		_jsInterface = new JsReflowInterface();

		// add listener on javascript interface
		JsReflowInterface.ReflowListener reflowJsListener = new JsReflowInterface.ReflowListener() {
			@Override
			public void onSetCurrentArticleOk() {

			}
		};

		_jsInterface.addReflowListener(reflowJsListener);
		// set all aqfAppBridge method callable by js
		_webView.addJavascriptInterface(_jsInterface, JAVASCRIPT_INTERFACE_NAME);
	}

	/**
	 * Notify the listeners of a native request from the server, return an adapted server response
	 *
	 * @param method The method of the request
	 * @param uri The uri of the request
	 * @param dataType The mime-type of the data
	 * @param data The data of the request
	 * @return The server response
	 */
	private NanoHTTPD.Response notifyNativeRequest(final NanoHTTPD.Method method, String uri, final String dataType, final String data) {

		NanoHTTPD.Response response = null;

		if (_nativeRequestListeners != null) {
			String[] uriParams = uri.split("/", 4);

			String param;

			// Called when user [navigate | go to] to correct coordinate in PDF from Reflow Nextgen.
			if (NATIVE_URI_NAVIGATION.equals(uriParams[2])) {
				param = uriParams.length > 3 ? uriParams[3] : "";
				return manageNavigationRequest(method, param, dataType, data);
			} else if (NATIVE_URI_IS_AT_ARTICLE.equals(uriParams[2])) {// Called when reflow reports the article it is at
				param = uriParams.length > 3 ? uriParams[3] : "";
				return manageIsAtArticleRequest(method, param, dataType, data);
			} else if (NATIVE_URI_BOOKMARK.equals(uriParams[2])) {// Called when user do bookmark actions : add, remove, get (needing dataType, data)
				param = uriParams.length > 3 ? uriParams[3] : "";
				return manageBookmarkRequest(method, param, dataType, data);
			}

		}

		if (response == null) {
			response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain", null, 0);
		}
		return response;
	}

	private NanoHTTPD.Response manageNavigationRequest(final NanoHTTPD.Method method, String uri, final String dataType, final String data) {
		Runnable dispatchRunnable = null;
		if (data != null && !data.isEmpty()) {
			dispatchRunnable = new Runnable() {
				@Override
				public void run() {
					String articleId = null;
					boolean callNavigation = false;
					Map proceededData = JSONUtils.dictionaryWithJSONString(data);
					if (proceededData != null && proceededData.containsKey(NATIVE_URI_NAVIGATION_ARTICLE_ID)) {
						callNavigation = true;
						articleId = proceededData.get(NATIVE_URI_NAVIGATION_ARTICLE_ID).toString();
					} else if (proceededData != null && proceededData.containsKey(NATIVE_URI_NAVIGATION_OLD_ARTICLE_ID)) {
						callNavigation = true;
						articleId = proceededData.get(NATIVE_URI_NAVIGATION_OLD_ARTICLE_ID).toString();
					}
					if (callNavigation) {
						// notify to all listeners that reflow are [navigate | go to] to a given articleId
						for (OnNativeRequestListener onNativeRequestListener : _nativeRequestListeners) {
							onNativeRequestListener.onGoToPdf(articleId);
						}
					}
				}
			};
		}

		// Run this Runnable on UI Thread
		if (dispatchRunnable != null && _nativeRequestListeners != null) {
			SafeHandler.getInstance().createUIHandler().post(dispatchRunnable);
		}

		return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain", null, 0);
	}

	private NanoHTTPD.Response manageIsAtArticleRequest(final NanoHTTPD.Method method, String uri, final String dataType, final String data) {
		Runnable dispatchRunnable = null;
		if (data != null && !data.isEmpty()) {
			dispatchRunnable = new Runnable() {
				@Override
				public void run() {
					Map proceededData = JSONUtils.dictionaryWithJSONString(data);
					if (proceededData != null && proceededData.containsKey(NATIVE_URI_IS_AT_ARTICLE_ARTICLE_ID)) {
						String articleId = proceededData.get(NATIVE_URI_IS_AT_ARTICLE_ARTICLE_ID).toString();

						// notify to all listeners that reflow are at articleId
						for (OnNativeRequestListener onNativeRequestListener : _nativeRequestListeners) {
							onNativeRequestListener.isAtArticle(articleId);
						}
					}

				}
			};
		}

		// Run this Runnable on UI Thread
		if (dispatchRunnable != null && _nativeRequestListeners != null) {
			SafeHandler.getInstance().createUIHandler().post(dispatchRunnable);
		}

		return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain", null, 0);
	}

	private NanoHTTPD.Response manageBookmarkRequest(final NanoHTTPD.Method method, final String params, final String dataType, final String data) {
		Runnable dispatchRunnable = null;
		NanoHTTPD.Response response = null;
		if (_nativeRequestListeners != null) {

			if (method.equals(NanoHTTPD.Method.GET)) {

				Collection<AnnotationService.Annotation> bookmarkAnnotations = _annotationService.getAnnotationsByReader(_reflowReaderId);
				JsonBookmarkInfo jsonBookmarkInfo = new JsonBookmarkInfo();
				jsonBookmarkInfo.setContents(new ArrayList<JsonBookmarkInfo.JsonArticleInfo>());

				// keep bookmarks (type 4) located on an article (location type 4)
				for (AnnotationService.Annotation bookmarkAnnotation : bookmarkAnnotations) {
					if (bookmarkAnnotation != null && bookmarkAnnotation.getType() == 4 && bookmarkAnnotation.getLocation() != null && bookmarkAnnotation.getLocation().getType() == 4) {

						jsonBookmarkInfo.getContents().add(new JsonBookmarkInfo.JsonArticleInfo(((Location.ArticleLocation) bookmarkAnnotation.getLocation()).getArticle()));
					}
				}

				response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, MIME_JSON, JsonBookmarkInfo.parseObject(jsonBookmarkInfo));

				dispatchRunnable = new Runnable() {
					@Override
					public void run() {
						for (OnNativeRequestListener onNativeRequestListener : _nativeRequestListeners) {
							onNativeRequestListener.onGetBookmarks();
						}
					}
				};
			} else if (method.equals(NanoHTTPD.Method.POST)) {
				dispatchRunnable = new Runnable() {
					@Override
					public void run() {
						if (StringUtils.isNotEmpty(params)) {
							ArticleLocation location = new ArticleLocation(_reflowReaderId, params);
							String title = null;
							if (data != null) {
								Map proceededData = JSONUtils.dictionaryWithJSONString(data);
								if (proceededData != null && proceededData.containsKey(NATIVE_URI_BOOKMARK_TITLE_DATA_PARAMETER)) {
									title = proceededData.get(NATIVE_URI_BOOKMARK_TITLE_DATA_PARAMETER).toString();
								}
							}
							IAnnotation bookmark = _manager.createBookmark(location, title, null);
							_manager.save(bookmark);
						}
						for (OnNativeRequestListener onNativeRequestListener : _nativeRequestListeners) {
							onNativeRequestListener.onAddBookmark(params);
						}
					}
				};
			} else if (method.equals(NanoHTTPD.Method.DELETE)) {
				dispatchRunnable = new Runnable() {
					@Override
					public void run() {
						if (StringUtils.isNotEmpty(params)) {
							ArticleLocation location = new ArticleLocation(_reflowReaderId, params);
							IAnnotation bookmark = _manager.getBookmark(location);
							_manager.delete(bookmark);
						}
						for (OnNativeRequestListener onNativeRequestListener : _nativeRequestListeners) {
							onNativeRequestListener.onDeleteBookmark(params);
						}
					}
				};
			}

			if (dispatchRunnable != null) {
				SafeHandler.getInstance().createUIHandler().post(dispatchRunnable);
			}
		}

		if (response == null) {
			response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain", null, 0);
		}

		return response;
	}

	@Override
	public NanoHTTPD.Response onNativeRequest(NanoHTTPD.Method method, String uri, String dataType, String data) {
		Log.d("ReflowNextGenLayout", "Native Request (" + method.name() + ") got from server web with uri : " + uri + ", dataType : " + dataType + ", data : " + data);

		return notifyNativeRequest(method, uri, dataType, data);
	}

	/**
	 * Add a native listener
	 *
	 * @param nativeRequestListener
	 */
	public synchronized void addOnNativeRequestListener(OnNativeRequestListener nativeRequestListener) {
		if (nativeRequestListener != null && !_nativeRequestListeners.contains(nativeRequestListener)) {
			_nativeRequestListeners.add(nativeRequestListener);
		}
	}

	/**
	 * Remove a native listener
	 *
	 * @param nativeRequestListener
	 */
	public synchronized void removeOnNativeRequestListener(OnNativeRequestListener nativeRequestListener) {
		if (nativeRequestListener != null && _nativeRequestListeners.contains(nativeRequestListener)) {
			_nativeRequestListeners.remove(nativeRequestListener);
		}
	}

	/**
	 * Ask the reflow to display the given article
	 *
	 * @param id Id of the article
	 */
	public synchronized void goToReflowArticle(String id) {
		// escape the id so it stays inside the javascript string literal
		String escapedId = id != null ? id.replace("\\", "\\\\").replace("'", "\\'") : null;
		AQViewUtils.evaluateJavascript(_webView, JAVASCRIPT_SET_CURRENT_ARTICLE_METHOD_NAME + "('" + escapedId + "')");
	}

	/**
	 * Start the reflow Server in background thread
	 * Reflow webpage = data to display
	 */
	public synchronized void initReflowNextgenService() {
		initReflowNextgenService(null);
	}

	/**
	 * Start the reflow Server in background thread
	 * Reflow webpage = data to display
	 *
	 * @param nextArticleId Id of the next article to select when the server is ready
	 */
	public synchronized void initReflowNextgenService(final String nextArticleId) {
		Thread websiteServer = new Thread(new Runnable() {

			@Override
			public void run() {
				// add every parameter needed to start server
				SimpleWebServer.addNativeUri(NATIVE_URI_PREFIX);


				// To get native requests from reflow server
				SimpleWebServer.addListener(ReflowNextGenServiceImpl.this);

				// Start server
				SimpleWebServer.start(null, new ServerListener() {
					@Override
					public void serverStarted(SimpleWebServer simpleWebServer) {
						synchronized (ReflowNextGenServiceImpl.this) {
							if (_webView == null) {
								// the service was released before the server was ready
								simpleWebServer.stop();
								return;
							}
							_server = simpleWebServer;

							_reflowServerStarted.set(true);
						}
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								// load reflow
								if (_webView == null) {
									return;
								}

								_webView.loadUrl(REFLOW_SCHEME + "://localhost:8888/" + REFLOW_INDEX_HTML_FILE +
									"/" + (!TextUtils.isEmpty(_reflowLanguage) ? _reflowLanguage : REFLOW_DEFAULT_LANGUAGE) + "/" + (nextArticleId != null ? nextArticleId : ""));
							}
						};
						SafeHandler.getInstance().createUIHandler().post(runnable);
					}
				});
			}
		});

		websiteServer.start();
	}

	public synchronized WebView getWebView() {
		return _webView;
	}

	/**
	 * Remove the webview
	 */
	private synchronized void removeWebView() {
		if (_webView != null) {
			ViewParent webViewParent = _webView.getParent();
			if (webViewParent != null) {
				((ViewGroup) webViewParent).removeView(_webView);
			}
		}
	}

	/**
	 * call all resources cleaning methods on this service
	 * and this service itself
	 * <p> After this method, do NOT reuse this instance, it IS remove
	 */
	public synchronized void release() {
		// Remove the Listener
		SimpleWebServer.removeListener(this);

		// Remove the native uri
		SimpleWebServer.removeNativeUri(NATIVE_URI_PREFIX);

		// Remove the path to host
		removeReflowPaths(_reflowPaths);

		if (_reflowServerStarted != null) {
			_reflowServerStarted.set(false);
		}

		// Stop the server
		if (_server != null) {
			_server.stop();
		}

		// remove the web view from its parent view
		// destroy the web view
		removeWebView();
		if (_webView != null) {
			_webView.destroy();
			_webView = null;
		}

		// clear the service instance
		_reflowNextGenService = null;
	}

	/**
	 * Add a reflow path managed by this service
	 *
	 * @param reflowFolderPath
	 */
	public synchronized void addReflowPath(String reflowFolderPath) {
		if (_reflowServerStarted.get()) {
			new RuntimeException(ReflowNextGenServiceImpl.class + " cannot add reflow to manage, do it before call of initReflowNextgenService.").printStackTrace();
		} else {
			// save the reflow path to remove when the service is destroyed
			if (reflowFolderPath != null && !_reflowPaths.contains(reflowFolderPath)) {
				_reflowPaths.add(reflowFolderPath);
			}

			// add path to server to server assets to webview
			SimpleWebServer.addPathToHost(reflowFolderPath);
		}
	}

	/**
	 * Add reflow paths managed by this service
	 *
	 * @param reflowsFolderPath
	 */
	public synchronized void addReflowPaths(List<String> reflowsFolderPath) {
		if (_reflowServerStarted.get()) {
			new RuntimeException(ReflowNextGenServiceImpl.class + " cannot add reflows to manage, do it before call of initReflowNextgenService.").printStackTrace();
		} else {
			for (String reflowFolderPath : reflowsFolderPath) {
				// save the reflow path to remove when the service is destroyed
				if (reflowFolderPath != null && !_reflowPaths.contains(reflowFolderPath)) {
					_reflowPaths.add(reflowFolderPath);
				}
			}

			// add path to server to server assets to webview
			SimpleWebServer.addPathsToHost(reflowsFolderPath);
		}
	}

	/**
	 * Remove a reflow path managed by this service
	 *
	 * @param reflowFolderPath
	 */
	public synchronized void removeReflowPath(String reflowFolderPath) {
		// forget the saved reflow path
		if (reflowFolderPath != null && _reflowPaths.contains(reflowFolderPath)) {
			_reflowPaths.remove(reflowFolderPath);
		}

		// remove path from server
		SimpleWebServer.removePathToHost(reflowFolderPath);
	}

	/**
	 * Remove reflow paths managed by this service
	 *
	 * @param reflowsFolderPath
	 */
	public synchronized void removeReflowPaths(List<String> reflowsFolderPath) {
		for (String reflowFolderPath : reflowsFolderPath) {
			removeReflowPath(reflowFolderPath);
		}
	}

}
