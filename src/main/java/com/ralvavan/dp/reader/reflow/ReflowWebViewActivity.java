package com.ralvavan.dp.reader.reflow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.JsonExplorer;
import com.ralvavan.utils.share.DefaultShare;
import com.ralvavan.utils.share.ShareServiceFactory;
import com.ralvavan.utils.widgets.webview.WebViewHTML5Configuration;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class loads the reflow internal html web engine.
 *
 * @see ReflowWebViewActivity#setResult() setResult(Activity.Result_OK) is done
 */
public class ReflowWebViewActivity extends Activity {
	protected static final String REFLOW_WEBVIEW_TAG = "ReflowWebViewActivity";

	/** Extra value with registered target id when reflow is launched **/
	public static final String EXTRA_TARGET_ID = "ExtraTargetId";

	/** Extra value with registered last scene id viewed in DP when reflow is launched **/
	public static final String EXTRA_SCENE_ID = "ExtraSceneId";

	/** Extra json file path. Absolute path to file : /.../data.json **/
	public static final String EXTRA_ISSUE_FILE_PATH = "ExtraIssueFilePath";

	/** Extra reader folder path. Absolute path to folder : /.../reader **/
	public static final String EXTRA_ISSUE_FOLDER_PATH = "ExtraIssueFolderPath";

	/** Extra templates folder path. Absolute path to folder : /.../templates **/
	public static final String EXTRA_TEMPLATES_FOLDER_PATH = "ExtraTemplateFolderPath";

	/** Extra enginePath. Absolute path to folder : /.../engine **/
	public static final String EXTRA_ENGINE_FOLDER_PATH = "EnginePath";

	/** Extra value for using custom html engine **/
	public static final String EXTRA_ENGINE_TYPE = "EngineType";

    /** Extra value for using custom share class **/
    public static final String EXTRA_CUSTOM_SHARE = "ExtraCustomShare";

	/**
	 * Shared preference flag, true once the html engine zip unziping has ended
	 **/
	private static final String PREF_UNZIP_ENDED = "UnzipEnded";

	/** Flag used to get shared preference content, true if we are currently doing the zip unziping **/
	public static final String PREF_UNZIP_STARTED = "UnzipStarted";

	/** The version name of the Html engine, used to check if we need to unzip a new html engine version **/
	public static final String HTML_ENGINE_VERSION = "0";

	/** The name of the shared preference **/
	public static final String PREF_NAME = "ReaderReflowEnginePref";

	/** The name of the html engine version shared preference value **/
	public static final String PREF_HTML_ENGINE_VERSION = "prefHTMLEngineVersion";

	/** Request code of the reflow activity */
	public static final int REQUEST_CODE = 7000;

	/** Reflow target ID **/
	private String _reflowTargetId;

	private String _sceneId;
	private String _jsonPath;
	private String _folderPath;
	private String _templatePath;
	private String _enginePath;
	private int _engineType;
	private String _customShareClass;

	private ReflowWebJavascriptInterface _reflowWebJavascriptInterface;

	private WebView _reflowWebView;

	/** Contains the loading progress bar **/
	private FrameLayout _spinnerFL;

	/** Thread used to unzip the html engine **/
	private UnzipThread _unzipThread;

	/** Runnable launched by the html engine zip unziping thread **/
	private Runnable _unzipRunnable;

	/** The complete html engine path **/
	private static String HTML_ENGINE_PATH = null;

	public ReflowWebViewActivity() {

	}

	/**
	 * Build the loading spinner
	 */
	private void buildSpinner() {
		// Building the label
		TextView labelText = new TextView(this);

		labelText.setText("Please wait! loading contents is in progress...");
		labelText.setTextColor(Color.BLACK);
		labelText.setPadding(20, 20, 20, 20);
		labelText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		LayoutParams label_lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		label_lp.gravity = Gravity.CENTER;

		labelText.setLayoutParams(label_lp);

		// the progressBar
		ProgressBar pb = new ProgressBar(this);

		LayoutParams pb_lp = new LayoutParams(Pixels.convertDipsToPixels(55), Pixels.convertDipsToPixels(55));

		pb_lp.gravity = Gravity.CENTER;

		pb.setLayoutParams(pb_lp);

		LinearLayout content = new LinearLayout(this);

		content.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams ll_lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ll_lp.gravity = Gravity.CENTER;

		content.setLayoutParams(ll_lp);

		content.addView(labelText);
		content.addView(pb);

		_spinnerFL = new FrameLayout(this);

		FrameLayout.LayoutParams fl_lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);

		_spinnerFL.setLayoutParams(fl_lp);

		_spinnerFL.setBackgroundColor(Color.argb(100, 0x57, 0x57, 0x57));

		_spinnerFL.addView(content);
	}

	/**
	 * Build the html web engine
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void buildWebView() {
		_reflowWebView = new WebView(this);
		setContentView(_reflowWebView);

		_reflowWebJavascriptInterface = new ReflowWebJavascriptInterface(this);
		_reflowWebView.addJavascriptInterface(_reflowWebJavascriptInterface, "Android");
		WebViewHTML5Configuration.applyHTML5Configuration(_reflowWebView);

		_reflowWebView.getSettings().setJavaScriptEnabled(true);
		_reflowWebView.getSettings().setAllowFileAccess(true);
		_reflowWebView.getSettings().setAllowFileAccessFromFileURLs(true);
		_reflowWebView.setWebChromeClient(new WebChromeClient() {
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.d(REFLOW_WEBVIEW_TAG, cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
				return true;
			}
		});
	}

	/**
	 * Close the web engine
	 */
	private void exitReflow() {
		final String exitSession = "AF.reader.execute('exitReader')";

		AQViewUtils.evaluateJavascript(_reflowWebView, exitSession);
	}

	/**
	 * Unzip the html engine
	 */
	private void unzipHtmlEngine() {
		HTML_ENGINE_PATH = getApplicationContext().getFilesDir() + "/htmlengine/";

		_reflowWebView.addView(_spinnerFL);
		SharedPreferences prefs = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		final boolean isUnzipStarted = prefs.getBoolean(PREF_UNZIP_STARTED, false) && UnzipThread._unzipRunning.get();
		Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean(PREF_UNZIP_ENDED, false);
		prefsEditor.putBoolean(PREF_UNZIP_STARTED, isUnzipStarted);
		prefsEditor.commit();

		_unzipRunnable = new Runnable() {

			@Override
			public void run() {
				while (!_unzipThread.isStopped()) {
					if (_unzipThread.checkUnzipServerFiles()) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
                                if (!isUnzipStarted) {

                                    _reflowWebView.removeView(_spinnerFL);
                                    _reflowWebView.loadUrl("file:///" + HTML_ENGINE_PATH + "reader.html");
                                }
							}
						});
					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
                                if (getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(PREF_UNZIP_ENDED, false)) {
                                    _reflowWebView.removeView(_spinnerFL);
                                    onBackPressed();
                                }
							}
						});
					}
					_unzipThread.stopThread();
				}
			}
		};

		_unzipThread = new UnzipThread(_unzipRunnable, this);
		_unzipThread.startThread();
	}

	/**
	 * Get reflow target id
	 *
	 * @return Gives the target id of the reflow which was registered, returns null otherwise
	 */
	public String getReflowTargetId() {
		return _reflowTargetId;
	}

	/**
	 * Launch the reflow method
	 */
	public void loadReflow() {
		String method = "AF.reader.execute('loadIssue'," + toJsString(_jsonPath) + " , " + toJsString(_templatePath) + " , " + toJsString(_reflowTargetId) + ")";

		AQViewUtils.evaluateJavascript(_reflowWebView, method);
	}

	/**
	 * Build a JavaScript string literal for the given value
	 *
	 * @param value The value to quote
	 * @return The quoted and escaped string literal
	 */
	private static String toJsString(String value) {
		return new Gson().toJson(String.valueOf(value));
	}

	@Override
	public void onBackPressed() {
		if (_reflowWebJavascriptInterface.getNotification() != null) {
			if (!_reflowWebJavascriptInterface.getNotification().equalsIgnoreCase("exit")) {
				exitReflow();
			}
		}

		if (_reflowTargetId != null) {
			setResult();
		}

		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent extras = getIntent();
		if (extras != null) {
			_reflowTargetId = extras.getStringExtra(EXTRA_TARGET_ID);
			_sceneId = extras.getStringExtra(EXTRA_SCENE_ID);
			_jsonPath = extras.getStringExtra(EXTRA_ISSUE_FILE_PATH);
			_folderPath = extras.getStringExtra(EXTRA_ISSUE_FOLDER_PATH);
			_templatePath = extras.getStringExtra(EXTRA_TEMPLATES_FOLDER_PATH);
			_enginePath = extras.getStringExtra(EXTRA_ENGINE_FOLDER_PATH);
			_engineType = extras.getIntExtra(EXTRA_ENGINE_TYPE, 0);
            _customShareClass = extras.getStringExtra(EXTRA_CUSTOM_SHARE);
		}

		// Build the html engine
		buildWebView();

		// build the loading spinner
		buildSpinner();

		// Unzip the html engine
		if (_engineType == 0) {
			unzipHtmlEngine();
		} else {
			_reflowWebView.loadUrl("file:///" + _enginePath);
		}
	}

	/**
	 * Set reflow target id
	 *
	 * @param id The reflow target id to set
	 */
	public void setReflowTargetId(String id) {
		_reflowTargetId = id;
	}

	/**
	 * Set result to activity parent
	 */
	public void setResult() {
		if (_reflowWebJavascriptInterface != null) {
			_reflowTargetId = _reflowWebJavascriptInterface.getReflowTarget();
			Intent data = new Intent();
			data.putExtra(ReflowWebViewActivity.EXTRA_TARGET_ID, _reflowTargetId);
			setResult(RESULT_OK, data);
		}
	}

	/**
	 * Share the content with the given service
	 *
	 * @param shareType The share service to use {twitter, facebook, mail}
	 * @param parameters The share parameters {Map, Json}
	 */
	public void shareContent(String shareType, Object parameters) {
		String subject = "";
		String image = "";
		String url = "";
		String body = "";
        String params = "";

		if (parameters instanceof String) {
            params = (String) parameters;
			JsonElement jsonParams = null;
			try {
				JsonParser parser = new JsonParser();
				jsonParams = parser.parse((String) parameters);
			} catch (Exception e) {
				e.printStackTrace();
			}

			subject = new JsonExplorer(jsonParams).optString("subject", subject);
			body = new JsonExplorer(jsonParams).optString("body", body);
			url = new JsonExplorer(jsonParams).optString("url", url);
			image = new JsonExplorer(jsonParams).optString("image", image);

		} else if (parameters instanceof Map) {
			Map shareParams = (Map) parameters;
			if (shareParams.containsKey("subject")) {
				subject = (String) shareParams.get("subject");
			}
			if (shareParams.containsKey("body")) {
				body = (String) shareParams.get("body");
			}
			if (shareParams.containsKey("url")) {
				url = (String) shareParams.get("url");
			}
			if (shareParams.containsKey("image")) {
				image = (String) shareParams.get("image");
			}

            params = new Gson().toJson(shareParams);
		}

        boolean customShareFlag = false;
		if (!TextUtils.isEmpty(_customShareClass)) {
			try {
				Class<?> clazz = Class.forName(_customShareClass);
				CustomShare customShare = (CustomShare) clazz.getDeclaredConstructor().newInstance();
				customShareFlag = customShare.onShareEvent(this, shareType, params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (!customShareFlag) {
			if (!TextUtils.isEmpty(body) || !TextUtils.isEmpty(subject) || !TextUtils.isEmpty(url) || !TextUtils.isEmpty(image)) {
				DefaultShare share = new DefaultShare(this);

				if (shareType.equalsIgnoreCase("facebook")) {
					if (shareType.equalsIgnoreCase("facebook") && !TextUtils.isEmpty(url)) {
						image = "";
					}
					share.addShareService(ShareServiceFactory.ShareServiceEnum.FACEBOOK);
					share.post(Html.fromHtml(body), Html.fromHtml(subject), url, Uri.parse(image), null);
				} else if (shareType.equalsIgnoreCase("twitter")) {
					share.addShareService(ShareServiceFactory.ShareServiceEnum.TWITTER);
					share.post(Html.fromHtml(body).toString(), Html.fromHtml(subject).toString(), url, Uri.parse(image), null);
				} else if (shareType.equalsIgnoreCase("mail")) {
					share.addShareService(ShareServiceFactory.ShareServiceEnum.GMAIL);
					share.post(Html.fromHtml(body), Html.fromHtml(subject), url, Uri.parse(image), null);
				}
			}
		}
	}

	/**
	 * The html engine zip unzip thread to check and unzip the html engine if necessary on a Thread
	 */
	public static class UnzipThread extends Thread {

		/** Flag used to stop the unziping thread **/
		private AtomicBoolean _stopUnzipThread;

		/** The context **/
		private Context _context;

		/** True while an unziping is running in this process **/
		private static final AtomicBoolean _unzipRunning = new AtomicBoolean(false);

		public UnzipThread(final Runnable runnable, final Context context) {
			super(runnable);
			_context = context;
			_stopUnzipThread = new AtomicBoolean(true);
		}

		/**
		 * deletes a directory
		 *
		 * @param path the directory to delete
		 * @return true if success false otherwise
		 */
		public static boolean deleteDirectory(String path) {
			boolean result = false;

			result = deleteDirectoryContent(path);
			if (result) {
				File rootDirectory = new File(path);
				if (rootDirectory.exists()) {
					result = result && (rootDirectory.delete());
				}
			}
			return result;
		}

		/**
		 * delete the content of a directory
		 *
		 * @param path the directory to delete the content
		 * @return true if success false otherwise
		 */
		public static boolean deleteDirectoryContent(String path) {
			boolean result = true;
			File directory = new File(path);
			if (directory.isDirectory()) {
				for (File child : directory.listFiles()) {
					boolean isDirectory = child.isDirectory();
					if (isDirectory)
						result &= deleteDirectoryContent(child.getAbsolutePath());
					result &= child.delete();
				}
			}
			return result;
		}

		/**
		 * Method to unzip the server files on a Thread check if the current version is the last one, and if it is the
		 * file did not yet exist then it will unzip it otherwise it will deleting the last version open the latest one
		 * and unzip it
		 *
		 * @return false if the unziping failed, true otherwise
		 */
		public boolean checkUnzipServerFiles() {
			boolean resultUnzip = true;
			SharedPreferences prefs = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			String htmlEngineVersion = prefs.getString(PREF_HTML_ENGINE_VERSION, "-1");
			final boolean isUnzipStarted = prefs.getBoolean(PREF_UNZIP_STARTED, false);
			boolean isUnzipEnded = prefs.getBoolean(PREF_UNZIP_ENDED, false);

			Editor prefsEditor = prefs.edit();

			boolean htmlEngineExists = new File(HTML_ENGINE_PATH).exists();
			if ((!htmlEngineExists || !htmlEngineVersion.equals(HTML_ENGINE_VERSION)) && !isUnzipEnded && !isUnzipStarted) {
				try {
					_unzipRunning.set(true);
					prefsEditor.putBoolean(PREF_UNZIP_STARTED, true);
					prefsEditor.putBoolean(PREF_UNZIP_ENDED, false);
					prefsEditor.commit();

					if (new File(HTML_ENGINE_PATH).exists()) {
						FileUtils.deleteDirectory(HTML_ENGINE_PATH);
					}

					InputStream is = _context.getClassLoader().getResourceAsStream("com/ralvavan/dp/reader/htmlengine/htmlengine.zip");
					ZipInputStream zis = new ZipInputStream(is);
					ZipEntry ze;

					int size;
					byte[] buffer = new byte[8192];

					while ((ze = zis.getNextEntry()) != null) {
						if (ze.isDirectory()) {
							File pathDirectory = new File(HTML_ENGINE_PATH + ze.getName());
							if (!pathDirectory.isDirectory()) {
								pathDirectory.mkdirs();
							}
						} else {
							FileOutputStream fout = new FileOutputStream(HTML_ENGINE_PATH + ze.getName());

							while ((size = zis.read(buffer)) > 0) {
								fout.write(buffer, 0, size);
							}

							zis.closeEntry();
							fout.close();
						}
					}

					zis.close();

					prefsEditor.putString(PREF_HTML_ENGINE_VERSION, HTML_ENGINE_VERSION);
					prefsEditor.putBoolean(PREF_UNZIP_STARTED, false);
					prefsEditor.putBoolean(PREF_UNZIP_ENDED, true);
					prefsEditor.commit();
					_unzipRunning.set(false);
				} catch (Exception e) {
					e.printStackTrace();
					resultUnzip = false;
					prefsEditor.putBoolean(PREF_UNZIP_STARTED, false);
					prefsEditor.putBoolean(PREF_UNZIP_ENDED, true);
					prefsEditor.commit();
					_unzipRunning.set(false);
					if (new File(HTML_ENGINE_PATH).exists()) {
						deleteDirectory(HTML_ENGINE_PATH);
					}
				}
			}

			return resultUnzip;
		}

		/**
		 * Get current status of the thread
		 *
		 * @return true if stopped false otherwise
		 */
		public boolean isStopped() {
			return _stopUnzipThread.get();
		}

		/**
		 * Start the thread
		 */
		public void startThread() {
			_stopUnzipThread.set(false);
			start();
		}

		/**
		 * Stop the thread
		 */
		public void stopThread() {
			_stopUnzipThread.set(true);
		}
	}
}
