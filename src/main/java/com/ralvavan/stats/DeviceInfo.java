/*
 * Collects screen, locale, OS, device and client-id values once into a map held by a lazily
 * created singleton. Each toDictionary call refreshes the connection entry under cn before
 * returning that map, and the stat upload merges it into its payload.
 */
package com.ralvavan.stats;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.net.ConnectionType;
import com.ralvavan.utils.net.NetworkUtils;

import java.util.HashMap;
import java.util.Locale;

public class DeviceInfo {
	/**
	 * Created on the first getInstance call and kept, so the context and screen size from that
	 * first call serve every later caller.
	 */
	private static DeviceInfo _deviceInfo;

	private Context _context;
    private int _displayHeight;
    private int _displayWidth;
    private String _screenSize;
	HashMap<String, Object> _deviceInfoDictionary;
	/**
	 *
	 * @param context The context
	 * @return the default instance
	 */
	public static DeviceInfo getInstance(Context context) {
		if(_deviceInfo == null) {
			_deviceInfo = new DeviceInfo(context);
		}
		return _deviceInfo;
	}

	private DeviceInfo(Context context) {
		this._context = context;
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        _displayHeight = displayMetrics.heightPixels;
        _displayWidth = displayMetrics.widthPixels;
        // Width comes first; for example, a 1080 by 1920 display gives 1080x1920.
        _screenSize = new StringBuilder().append(_displayWidth).append("x").append(_displayHeight).toString();

		_deviceInfoDictionary = new HashMap<String, Object>();

        _deviceInfoDictionary.put("screenSize", _screenSize);
		_deviceInfoDictionary.put("lng", Locale.getDefault().getDisplayLanguage());
		_deviceInfoDictionary.put("os", Build.VERSION.SDK_INT);
		DeviceUtils.DeviceType deviceType = DeviceUtils.getDeviceType(_context);
		_deviceInfoDictionary.put("deviceType", deviceType.toString());
		_deviceInfoDictionary.put("idclient", DeviceUtils.getOpenUDID(_context));
		_deviceInfoDictionary.put("mdl", Build.DEVICE);
		_deviceInfoDictionary.put("manufact", Build.MANUFACTURER);
	}

    /**
     * Each available connection adds its name and a semicolon, and the last semicolon is cut off
     * afterwards. For example, wifi plus mobile gives wifi;gsm, and no connection gives offline.
     * Types not listed in the switch add nothing.
     */
    private void computeAvailableConnection() {
		String tmp = "";
		for(ConnectionType type : NetworkUtils.getAvailableConnection(_context)) {
			switch (type) {
			case WIFI:
				tmp += "wifi;";
				break;

			case MOBILE:
				tmp += "gsm;";
				break;

			case ETHERNET:
				tmp += "ethernet;";
				break;

			case WIMAX:
				tmp += "wimax;";
				break;
			}
		}

		if(tmp.equals(""))
			tmp = "offline";
		else
			tmp = tmp.substring(0,tmp.length()-1);

		_deviceInfoDictionary.put("cn", tmp);
	}


	/**
	 * Returns the same map instance on every call, with only cn recomputed.
	 */
	public HashMap<String, Object> toDictionary() {
		computeAvailableConnection();
		return _deviceInfoDictionary;
	}
}
