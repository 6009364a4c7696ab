/*
 * Gathers device and app facts once, at construction: the default display's pixel size, the
 * package version name and code, two flags from private shared preferences, and two device
 * identifiers from DeviceUtils. asMap turns these into a string map, and it adds the app fields
 * only when the package lookup succeeded. The two setters update the field and the stored
 * preference together, and they write nothing when the value is unchanged. The newsstand flag is
 * stored as a string and the tester flag as a boolean, so each key must be read with the matching
 * getter.
 */
package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ralvavan.utils.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfo
{
    private static final String SHARED_PREFERENCES_NAME = "DPConnectionSharedPreferences";
    private static final String NEWSSTAND_COMPATIBLE_PREF_KEY = "isNewsstandCompatible";
    private static final String TESTER_PREF_KEY = "isTester";

    private final Context _context;
    private String _deprecatedUDID;
    private String _openUDID;

    private int _width;
    private int _height;

    private boolean _hasPackageInfo;
    private String _appVersion;
    private int _appBuild;

    private boolean _newsstandCompatible;

    private boolean _tester;

    DeviceInfo(Context context)
    {
        _context = context;

        // Initialize initial screen size metrics
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // Width and height are read only here, so asMap keeps reporting the size from construction
        // time even if the orientation changes later.
        display.getMetrics(metrics);

        _width = metrics.widthPixels;
        _height = metrics.heightPixels;

        // Initialize application info
        try
        {
            // The flag is set before the lookup and reset in the catch, so after a
            // NameNotFoundException _appVersion stays null, _appBuild stays 0 and asMap leaves out
            // both app keys.
            _hasPackageInfo = true;

            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            _appVersion = info.versionName;
            _appBuild = info.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            _hasPackageInfo = false;
            e.printStackTrace();
        }

        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // setNewsstandCompatible writes this key with putString, so it is read as a string and
        // parsed: only "true" (in any case) gives true. Reading it with getBoolean would throw a
        // ClassCastException on a stored string.
        _newsstandCompatible = Boolean.parseBoolean(sp.getString(NEWSSTAND_COMPATIBLE_PREF_KEY, "false"));
        _tester = sp.getBoolean(TESTER_PREF_KEY, false);

        _openUDID = DeviceUtils.getOpenUDID(context);
        _deprecatedUDID = DeviceUtils.getDeprecatedUDID(context);
    }

    /**
     * Builds a new map on each call. For example, a 1080x1920 display gives "screenSize" =
     * "1080x1920", and the newsstand flag is written as "true" or "false".
     */
    Map<String, String> asMap()
    {
        Map<String, String> map = new HashMap<String, String>();

        String screenSize = _width + "x" + _height;
        map.put("os", "Android");
        map.put("version", getAndroidVersion());
        map.put("modele", getModel());
        map.put("screenSize", screenSize);
        map.put("newsstand_compatible", String.valueOf(_newsstandCompatible));

        if (_hasPackageInfo)
        {
            map.put("appVersion", _appVersion);
            map.put("appBuild", String.valueOf(_appBuild));
        }

        return map;
    }

    /**
     * Clears the stored value through DeviceUtils and also nulls the cached field, so
     * getDeprecatedUDID returns null from then on.
     */
    void clearDeprecatedUDID()
    {
        DeviceUtils.clearDeprecatedUDID(_context);
        _deprecatedUDID = null;
    }

    public String getDeprecatedUDID()
    {
        return _deprecatedUDID;
    }

    public String getOpenUDID()
    {
        return _openUDID;
    }

    public String getPackageName()
    {
        return _context.getPackageName();
    }

    public boolean isNewsstandCompatible()
    {
        return _newsstandCompatible;
    }

    public boolean isTester()
    {
        return _tester;
    }

    /**
     * Returns early when the value is unchanged, which avoids a preferences write. Otherwise it
     * stores the value as the string "true" or "false", the form the constructor parses.
     */
    void setNewsstandCompatible(boolean isNewsstandCompatible)
    {
        if (_newsstandCompatible == isNewsstandCompatible)
        {
            return;
        }

        _newsstandCompatible = isNewsstandCompatible;

        SharedPreferences sp = _context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(NEWSSTAND_COMPATIBLE_PREF_KEY, "" + _newsstandCompatible);
        editor.apply();
    }

    /**
     * Same early return as the newsstand setter, but this key is stored with putBoolean, matching
     * the getBoolean read in the constructor.
     */
    void setTester(boolean isTester)
    {
        if (_tester == isTester)
        {
            return;
        }

        _tester = isTester;

        SharedPreferences sp = _context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(TESTER_PREF_KEY, _tester);
        editor.apply();
    }

    public static String getAndroidVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public static String getModel()
    {
        return Build.MODEL;
    }
}
