/*
 * Runs a web-view layout element whose text zoom is changed by zoom-in and zoom-out actions in
 * steps of 0.1 and pushed into the page through the page's setSize function. Each change is stored
 * per channel. Non-persistent elements store it in a static map shared by every instance in the
 * process, and persistent ones store it in LEPersistance under a channel-suffixed key.
 * onRestoreLEState reads the stored value back, and every finished page load applies the current
 * zoom again.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import android.content.Context;
import android.util.SparseArray;
import android.webkit.WebView;

import com.ralvavan.dp.reader.layoutelements.LEPersistance;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.framework.utils.view.AQViewUtils;

public class LETextResizable extends LEWebView {

	/**
	 * Static, so all instances on the same channel share one zoom for the life of the process;
	 * holds only non-persistent elements' values.
	 */
	public static SparseArray<Float> _zoomsChannels = new SparseArray<Float>();

	/**
	 * Zoom-in applies only below 3 and zoom-out only above 0.1, so the value stays roughly between
	 * 0.1 and 3, apart from float rounding.
	 */
	public float _currentZoom = 1;
	
	/**
	 * The channel number is appended, for example channel 4 gives the key ending "channel4".
	 */
	public final String PERSITANCE_KEY = "LETextResizable.class" + "-" + "channel";
	
	public LETextResizable(Context context) {
		super(context);
	}
	
	private void setTextSize(float delta) {
		if(_webView != null) {
			// Passes the absolute zoom, for example setSize(1.1) after one zoom-in from 1. Does
			// nothing until _webView exists.
			AQViewUtils.evaluateJavascript(_webView, "setSize(" + delta +")");

			// Every application, including the one after a page load, also stores the value.
			saveZoom();
		}
	}

    @Override
    public void executeAveActionFromJavascript(String actionXml) {

        super.executeAveActionFromJavascript(actionXml);
    }

    @Override
	public void executeGenAction(AveGenAction action) {

		super.executeGenAction(action);
		
		// The base action handling runs first, then zoom-in and zoom-out adjust the zoom.
		if (action.getTypeId().equals("action.zoomInText") && _currentZoom < 3) {
			_currentZoom += 0.1;
			setTextSize(_currentZoom);
		} else if (action.getTypeId().equals("action.zoomOutText") && _currentZoom > 0.1) {
			_currentZoom -= 0.1;
			setTextSize(_currentZoom);
		}

	}
	
	@Override
	protected void onPageFinished(WebView webview, String url) {
		super.onPageFinished(webview, url);
		// Each newly loaded page gets the current zoom.
		setTextSize(_currentZoom);
	}
	
	@Override
	protected void onRestoreLEState() {
		super.onRestoreLEState();

		Float zoom;
		// Non-persistent: if the channel has no entry yet, the current zoom is kept.
		if(!_layoutElementDescription.isPersistent()) {
			zoom = _zoomsChannels.get(getLayoutElementDescription().getChannel());

			if (zoom != null) {
				_currentZoom = zoom;
			}
		} else {
			// Persistent: the current zoom is the default when no entry is stored.
			zoom = LEPersistance.getInstance().getLEEntry(PERSITANCE_KEY+getLayoutElementDescription().getChannel(), "scale", Float.valueOf(_currentZoom));
			_currentZoom = zoom;
		}
		// Applied in a later message rather than right away.
		post(new Runnable() {
			
			@Override
			public void run() {
				setTextSize(_currentZoom);
			}
		});
	}

	@Override
	protected boolean onSaveLEState() {
		return super.onSaveLEState();
	}
	
	protected void saveZoom() {
		if(_layoutElementDescription.isPersistent()) {
			LEPersistance.getInstance().addLEEntry(PERSITANCE_KEY+getLayoutElementDescription().getChannel(), "scale", _currentZoom);
		} else {
			_zoomsChannels.put(getLayoutElementDescription().getChannel(), _currentZoom);
		}
	}
	
}
