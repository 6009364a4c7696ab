/*
 * Describes a device profile as a name, a device id and a Size. It also keeps static, process-wide
 * screen state that other classes read, such as AFAvePage reading screenRatio. The two iPhone
 * profiles are built by initialize, which each accessor calls first.
 */
package com.ralvavan.xml.zave;

public class AFAveDevice {
	
	public static final String AFAveDeviceID_iPhoneLandscape = "iPhone-H";

	public static final String AFAveDeviceID_iPhonePortrait = "iPhone-V";

	public static final String AFAveDeviceID_AndroidLandscape = "android-H";

	public static final String AFAveDeviceID_AndroidPortrait = "android-V";
	
	private String _name;
	private String _deviceID;
	private Size _size;
	
	static AFAveDevice _iPhoneLandscape;
	static AFAveDevice _iPhonePortrait;
	/**
	 * Mutable static default; it holds the same string as the iPhone landscape constant.
	 */
	public static String deviceID = "iPhone-H";
	
	public static int DeviceOrientation = 0;
	
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	/**
	 * Stays at -1 until both screen dimensions are set to nonzero values. While it is -1, any
	 * positive height/width comparison in AFAvePage takes the height branch.
	 */
	public static float screenRatio = -1.0f;
	
	public AFAveDevice(String name, String deviceID, Size size) {
		super();
		_name = name;
		_deviceID = deviceID;
		_size = size;
	}
	
	public static AFAveDevice iPhoneLandscape() {		
		// initialize runs on every call, so each call replaces both static profiles with new
		// objects.
		AFAveDevice.initialize();
		return _iPhoneLandscape;
	}
	   
	public static AFAveDevice iPhonePortrait() {		
		AFAveDevice.initialize();
		return _iPhonePortrait;
	}

	public static void initialize() {
		Size s = new Size(480.0f, 320.0f);	
		_iPhoneLandscape = new AFAveDevice("iPhone-H", "iPhone-H", s);
		
		Size s2 = new Size(320.0f, 480.0f);	
		_iPhonePortrait = new AFAveDevice("iPhone-V", "iPhone-V", s2);
	}
	
	public String getDeviceID() {
		return _deviceID;
	}
	
	public String getName() {
		return _name;
	}
	
	public Size getSize() {
		return _size;
	}
	
	public static void setScreenHeight(int value) {
		screenHeight = value;
		if (screenWidth !=0 && screenHeight != 0) {
			// Height divided by width: for a width of 1080 and a height of 1920 the ratio is about
			// 1.78. The check on both dimensions keeps it from being recomputed as a division by
			// zero.
			screenRatio = ((float)screenHeight*1.0f)/(float)screenWidth*1.0f;
		}
	}
	
	public static void setScreenWidth(int value) {
		screenWidth = value;
		if (screenWidth !=0 && screenHeight != 0) {
			screenRatio = (float)screenHeight*1.0f/(float)screenWidth*1.0f;
		}
	}
	
}
