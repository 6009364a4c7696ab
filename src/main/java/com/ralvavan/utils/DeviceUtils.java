/*
 * Gathers device facts for the app: screen size and class, a persistent device identifier, and the
 * gap between a server clock and the local clock. The identifier comes from getOpenUDID. On first
 * use it picks one of two UDIDProvider strategies by API level and keeps it in a static field
 * shared by the whole process. The value is cached in memory and stored in the SharedPreferences
 * file PREF_NAME, so later calls, and later launches, return the same string without computing it
 * again. The clock check sends an HTTP HEAD request, synchronously or on an AsyncTask, and
 * compares the response Date header with the local time.
 */
package com.ralvavan.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.ralvavan.utils.crypto.MD5;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class DeviceUtils {
	/**
	 * Size classes derived from the smallest screen width in dp by getDeviceType; the int code
	 * only matters to toString.
	 */
	public enum DeviceType {
		NONE(-1), PHONE(0), TABLET(1), TWENNER_TABLET(2);
		private int _type;
		DeviceType(int type) {
			_type=type;
		}

		/**
		 * Maps the stored code to a label: 0 gives "Phone", 1 gives "Tablet", and every other code
		 * gives "None".
		 */
		@Override
		public String toString() {
			switch(_type) {
			case 0: return "Phone";
			case 1:	return "Tablet";
			default: return "None";
			}
		}
	}
	/**
	 * Both UDID providers share this one preferences file and differ only in the key they use, so
	 * each can clear its own entry without touching the other.
	 */
	private final static String PREF_NAME = "AFDeviceUtilsData";
	@Deprecated
	private final static String PREF_DEVICE_ID_KEY = "deviceID";
	private final static String PREF_DEVICE_UDID_KEY = "uuid";
	/**
	 * The provider and the cached id are process-wide; getOpenUDID fills both lazily, and the
	 * provider keeps the Context of the first call.
	 */
	private static UDIDProvider sUDIDProvider = null;
	private static String sUDIDCache = null;
	/**
	 * Ascending breakpoints in dp; getSmallestWidthCategory relies on this ascending order to stop
	 * at the first value above the width.
	 */
	private static int[] _smallestWidthCategoryList = { 320, 480, 600, 720 };

	/**
	 * Lifecycle of a stored id: getSaved returns null when nothing is stored, compute produces a
	 * fresh value, save persists it and clear removes it.
	 */
	private static interface UDIDProvider {

		String compute();

		void save(String uuid);

		String getSaved();

		void clear();
	}

	/**
	 * Used from Android M upward; its id depends only on the secure ANDROID_ID setting, so
	 * recomputing it gives the same value.
	 */
	private static class ReliableUDID implements UDIDProvider {

		Context _ctx;

		/**
		 * Construction
		 */
		ReliableUDID(Context ctx) {
			_ctx = ctx;
		}

		@Override
		public void clear() {
			_ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(PREF_DEVICE_UDID_KEY).apply();
		}

		@Override
		public String compute() {
			return MD5.getHashString(Settings.Secure.getString(_ctx.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
		}

		@Override
		public String getSaved() {
			return _ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_DEVICE_UDID_KEY, null);
		}

		@Override
		public void save(String uuid) {
			_ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(PREF_DEVICE_UDID_KEY, uuid).apply();
		}
	}
	/**
	 * Used below Android M; it tries the phone device id, then the Wi-Fi MAC address, and finally
	 * a random UUID.
	 */
	private static class DeprecatedUDID implements UDIDProvider {
		Context _ctx;
		/**
		 * Construction
		 */
		DeprecatedUDID(Context ctx) {
			_ctx = ctx;
		}

		@Override
		public void clear() {
			_ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(PREF_DEVICE_ID_KEY).apply();
		}

		@Override
		public String compute() {
			// Checked at run time because it is a runtime permission from M onward; without it the
			// telephony id is skipped, not requested.
			boolean hasPermission = ContextCompat.checkSelfPermission(_ctx, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
			//TelephonyManager needs READ_PHONE_STATE permission
			if (hasPermission){
				String telephonyID = getTelephonyDeviceID(_ctx);
				if (!TextUtils.isEmpty(telephonyID)){
					return MD5.getHashString(telephonyID);
				}
			}

			// Reached when permission is missing or the telephony id is null or empty.
			String macAdress = getWifiMacAdress(_ctx);
			if (!TextUtils.isEmpty(macAdress)){
				return MD5.getHashString(macAdress);
			} else {
				// A random id differs on every call, so it stays stable only because getOpenUDID
				// saves it right after computing it.
				return UUID.randomUUID().toString();
			}
		}

		@Override
		public String getSaved() {
			return _ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_DEVICE_ID_KEY, null);
		}

		@Override
		public void save(String uuid) {
			_ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(PREF_DEVICE_ID_KEY, uuid).apply();
		}
	}

	/**
	 * Force removal of the deprecated UDID
	 *
	 * @param context
	 */
	public static void clearDeprecatedUDID(Context context) {
		// Acts only after getOpenUDID has chosen the ReliableUDID provider; before that, or below
		// M, nothing is removed.
		if (sUDIDProvider instanceof ReliableUDID) {
			new DeprecatedUDID(context).clear();
		}
	}

	public static int getDensity(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	/**
	 * Retrieve the deprecated UDID
	 *
	 * @param context
	 */
	public static String getDeprecatedUDID(Context context) {
		// Returns null unless the reliable provider is active, so the old stored id is only
		// exposed once the new scheme is in use.
		if (sUDIDProvider instanceof ReliableUDID) {
			return new DeprecatedUDID(context).getSaved();
		} else {
			return null;
		}
	}

	/**
	 * Compute device's diagonal size in inches (1" = 1 inch = 2.54cm ).
	 */
	public static float getDeviceDiagonalInches(@NonNull Context context) {
		//compute device screen size in inches
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		// Dividing pixels by dots per inch gives inches. For example, 1080x1920 at 480 dpi gives
		// 2.25 and 4.0, so the diagonal is sqrt(5.0625 + 16), about 4.59.
		float scaleFactor = metrics.densityDpi;

		float widthDpi = widthPixels / scaleFactor;
		float heightDpi = heightPixels / scaleFactor;

		return (float) Math.sqrt(Math.pow(widthDpi , 2) + Math.pow(heightDpi, 2));
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static DeviceType getDeviceType(Context context) {
		DeviceType deviceType = DeviceType.PHONE;

		int smallestScreenWidhtDp = context.getResources().getConfiguration().smallestScreenWidthDp;
		// Checked from the largest threshold down: 700 dp gives TABLET, 540 gives TWENNER_TABLET,
		// and 360 stays PHONE.
		if (smallestScreenWidhtDp >= 600) {
			deviceType = DeviceType.TABLET;
		} else if (smallestScreenWidhtDp >= 480) {
			deviceType = DeviceType.TWENNER_TABLET;
		}

		return deviceType;
	}
	public static Point getDisplaySize(Context context) {
		Point displaySize = new Point();

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getSize(displaySize);

		return displaySize;
	}

	/**
	 * Check asynchronously the difference between the network date and the local date.
	 *
	 * @param callback listner called when check is done
	 */
	public static void getNetworkDateDifferenceAsync(final OnCheckDateDifferenceListener callback) {
		// The network call runs off the main thread; the callback then receives the result on the
		// UI thread.
		new AsyncTask<Void, Void, Long>() {

        /*
         * doInBackground(Void... params) Code performed on Background thread
         */

            @Override
            protected Long doInBackground(Void... params) {
                // Keeps -1 if the synchronous call throws; that method already returns -1 on its
                // own failures.
                Long result = -1L;
                try {
                    result = getNetworkDateDifferenceSync();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

        /*
         * onPostExecute(Long result) Code performed on UI thread after execution
         */

            /*
             * result : time difference between server date and local device date
             * (positive = server > local)
             */
            @Override
            protected void onPostExecute(Long result) {
                super.onPostExecute(result);
                // A null listener is allowed, in which case the result is discarded.
                if (callback != null)
                    callback.onDateDifferenceChecked(result);
            }
        }.execute();
    }

    /**
     * Use this if you don't want to do it on AsyncThread
     * @return timeDiff in milliseconds
     */
    public static Long getNetworkDateDifferenceSync() {
        // Stays -1 whenever the request, the missing header or the parsing fails, since every
        // exception is caught below.
        long timeDiff = -1L;
        // The server whose Date header is read (dp.connection.dateUrl): by default this machine, where
        // the catalogue stand-in runs.
        String url = System.getProperty("dp.connection.dateUrl", "http://127.0.0.1:8088/");
        HttpURLConnection httpCon = null;
        try {
            // HEAD is used because only the response headers are needed, not the body.
            httpCon = (HttpURLConnection) new URL(url).openConnection();
            httpCon.setRequestMethod("HEAD");
            httpCon.connect();
            // The suffix is rewritten to a numeric offset so the "z" pattern below parses it; a
            // response without a Date header throws here and the result stays -1.
            String dStr = httpCon.getHeaderField("Date").replace("GMT", "+0000");

            // Locale.US is required because the day and month names in the header are English,
            // whatever the device locale.
            DateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date netDate = sdf.parse(dStr);
            Date currTime = new Date();
            // A positive value means the server clock is ahead of the device, in milliseconds.
            timeDiff = netDate.getTime() - currTime.getTime();
            Log.d("AnnotationManager", "Received Amazon WS date, time diff: " + timeDiff + ", server: " + sdf.format(netDate) + ", local: " + sdf.format(currTime));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (httpCon != null) {
                    httpCon.disconnect();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return (Long)timeDiff;
    }

    @NonNull
	public static String getOpenUDID(Context ctx) {
		// The choice is made only once per process, so later calls keep this provider even if a
		// different Context is passed.
		if (sUDIDProvider == null) {
			sUDIDProvider = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new ReliableUDID(ctx) : new DeprecatedUDID(ctx);
		}
		// The in-memory cache avoids a preferences read on each call after the first.
		if (sUDIDCache == null) {
			sUDIDCache = sUDIDProvider.getSaved();
		}
		// Runs only when nothing was stored, and saves at once so the next launch reads the same
		// value back.
		if (sUDIDCache == null) {
			sUDIDCache = sUDIDProvider.compute();
			sUDIDProvider.save(sUDIDCache);
		}
		return sUDIDCache;
	}

	/**
	 * Get Shared preferences between applications sharing the same package prefix.<br/>
	 * For example, with a common package prefix, get shared preferences that you could share between those apps.
	 *
	 * @param context
	 * @param pkgStartWith The common prefix of package
	 * @param prefName     Name of shared preferences should be read
	 * @return SharedPreferences instance
	 */
	@SuppressWarnings("deprecation")
	public static SharedPreferences getReadableSharedPrefs(Context context, String pkgStartWith, String prefName) {
		// Let's find package for communication purpose:
		List<ApplicationInfo> applicationInfoList = context.getPackageManager().getInstalledApplications(0);
		SharedPreferences pref = null;
		// Stops at the first installed package whose name starts with the prefix and whose context
		// opens; it returns null if none qualifies.
		for (int i = 0; pref == null && i < applicationInfoList.size(); i++) {
			if (applicationInfoList.get(i).packageName.startsWith(pkgStartWith)) {
				try {
					Context otherContext = context.createPackageContext(applicationInfoList.get(i).packageName, Context.MODE_PRIVATE
							| Context.CONTEXT_INCLUDE_CODE);
					// Failures for one package are logged and the scan moves on to the next
					// matching package.
					pref = otherContext.getSharedPreferences(prefName, Context.MODE_WORLD_READABLE);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
		}
		return pref;
	}

	/**
	 * Retrieve the the pixel size of the screen of the device.
	 *
	 * @param context : the context.
	 */
	@Deprecated
	public static Rect getScreenPixelSize(Context context) {
		return new Rect(0, 0, context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
	}

	public static int getScreenPixelWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getSmallestScreenWithDP(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp;
	}

	/**
	 * Return the largest smallest-width category not above the given width,
	 * or the first category if the width is below all of them.
	 *
	 * @param smallestDPWidth : smallest width in dp
	 * @return the matching category
	 */
	public static int getSmallestWidthCategory(int smallestDPWidth) {
		// Returns the last breakpoint not above the width. For example, 500 dp passes 480 but not
		// 600, giving 480. A width of 300 never enters the loop and gets 320.
		int i = 1;
		int res = _smallestWidthCategoryList[0];
		while (i < _smallestWidthCategoryList.length && smallestDPWidth >= _smallestWidthCategoryList[i]) {
			res = _smallestWidthCategoryList[i++];
		}
		return res;
	}

	public static String getTelephonyDeviceID(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}

	public static String getWifiMacAdress(Context context) {
		return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
	}

	public static boolean hasLowMemory() {
		Runtime rt = Runtime.getRuntime();
		// True when the heap has already grown to within 5% of its limit, e.g. a 256 MB max with
		// 250 MB allocated gives 1.024.
		return rt.maxMemory() / (float) rt.totalMemory() < 1.05;
	}

	public static boolean isInPortrait(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static boolean isPhone(Context context) {
		// False for both tablet classes, including the 480 to 599 dp class.
		return getDeviceType(context) == DeviceType.PHONE;
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static boolean isTablet(Context context) {
		// True only for 600 dp and above; the 480 to 599 dp class counts as neither phone nor
		// tablet.
		return getDeviceType(context) == DeviceType.TABLET;
	}


	/**
	 * Callback interface
	 */
	public interface OnCheckDateDifferenceListener {
		/**
		 * Receives -1 when the check failed.
		 */
		void onDateDifferenceChecked(long timeDiff);
	}
}
