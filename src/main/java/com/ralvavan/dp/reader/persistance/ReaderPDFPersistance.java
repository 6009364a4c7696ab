/*
 * A singleton that keeps PDF reader settings as strings inside one map entry of a Persistor whose
 * file lives in the app's files directory. Setters convert values with String.valueOf into that
 * entry. Getters read them back through Persistor.getEntry, which picks the conversion from the
 * class of the supplied default. save(ReaderSettings) changes only memory; the file is written
 * when releaseInstance calls save(). restore copies stored values, or defaults, into a
 * ReaderSettings.
 */
package com.ralvavan.dp.reader.persistance;

import android.content.Context;

import com.ralvavan.dp.reader.model.Constants.PageDisplay;
import com.ralvavan.dp.reader.model.ReaderSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Reader Persistance class.
 */
public class ReaderPDFPersistance {

    /**
     * Name of the single Persistor entry that holds every setting below.
     */
    private static final String PREFIX_PDF_SETTINGS = "AFPDFSettings_";

    /*
     * Properties keys
     */
    public static final String MODE_2D_KEY = "2DModeActivated";
    public static final String CONTENT_MODE_KEY = "ContentMode";
    public static final String GUIDED_NAVIGATION_KEY = "GuidedNavigationActivated";
    public static final String READ_REVERSED_KEY = "ReadInversedActivated";
    public static final String ZOOM_MAX_KEY = "ZoomMax";
    public static final String SHOW_RMBAR_AUTO_KEY = "ShowRMBarAuto";
    public static final String SNAP_KEY = "SnapActivated";


    /*
     * Default values
     */
    public static final boolean MODE_2D_DEFAULT_KEY = true;
    /**
     * Stored as the result of getValue() and mapped back by PageDisplay.getPageDisplay in
     * getPageDisplay.
     */
    public static final PageDisplay CONTENT_MODE_DEFAULT_KEY = PageDisplay.PageDisplayDefault;
    public static final boolean GUIDED_NAVIGATION_DEFAULT_KEY = true;
    public static final boolean READ_REVERSED_DEFAULT_KEY = false;
    public static final float ZOOM_MAX_DEFAULT_KEY = 1.0f;
    public final static boolean SHOW_RMBAR_AUTO_DEFAULT_KEY = true;
    public final static boolean SNAP_DEFAULT_KEY = true;

    // Properties
    private static ReaderPDFPersistance _instance;

    private Persistor _persistor;

    /**
     * initialize loads .readerpersistence from the files directory, or starts with no entries when
     * that file is absent.
     */
    private ReaderPDFPersistance(Context context) {
        _persistor = new Persistor();
        _persistor.initialize(context.getFilesDir().getAbsolutePath());
    }

    /**
     * The entry map is created and registered on the first write, so later puts land directly in
     * the Persistor's map.
     */
    private void addEntry(String pref, Object value) {
        Map<String, String> readerMap = _persistor.getEntry(PREFIX_PDF_SETTINGS);
        if (readerMap == null) {
            readerMap = new HashMap<String, String>();
            _persistor.addEntry(PREFIX_PDF_SETTINGS, readerMap);
        }
        // For example true is stored as "true" and 1.0f as "1.0", which the Persistor's Boolean
        // and Float converters parse back.
        readerMap.put(pref, String.valueOf(value));
    }

    /**
     * The default's class decides the conversion. With the Float default 1.0f, a stored "2.5"
     * yields 2.5f, while unparsable text yields the default.
     */
    private <T> T getEntry(String pref, T defaultPref) {
        return _persistor.getEntry(PREFIX_PDF_SETTINGS, pref, defaultPref);
    }

    /**
     * The context is used only on the first call; later calls return the existing instance.
     */
    public static ReaderPDFPersistance getInstance(Context context) {
        if (_instance == null) {
            _instance = new ReaderPDFPersistance(context);
        }
        return _instance;
    }

    /**
     * Writes the file before dropping the singleton, so the next getInstance reloads what was
     * saved.
     */
    public static void releaseInstance() {
        if (_instance != null) {
            _instance.save();
        }
        _instance = null;
    }

    private void setShowRMBarAuto(boolean value) {
        addEntry(SHOW_RMBAR_AUTO_KEY, value);
    }

    private void setSnapActivated(boolean value) {
        addEntry(SNAP_KEY, value);
    }

    private void setZoomMaxValue(float nZoomValue) {
        addEntry(ZOOM_MAX_KEY, nZoomValue);
    }

    public PageDisplay getPageDisplay() {
        return PageDisplay.getPageDisplay(getEntry(CONTENT_MODE_KEY, CONTENT_MODE_DEFAULT_KEY.getValue()));
    }

    public float getZoomMaxValue() {
        return getEntry(ZOOM_MAX_KEY, ZOOM_MAX_DEFAULT_KEY);
    }

    public boolean is2DMode() {
        return getEntry(MODE_2D_KEY, MODE_2D_DEFAULT_KEY);
    }

    public boolean isGuidedNavigationActivated() {
        return getEntry(GUIDED_NAVIGATION_KEY, GUIDED_NAVIGATION_DEFAULT_KEY);
    }

    public boolean isReadInversed() {
        return getEntry(READ_REVERSED_KEY, READ_REVERSED_DEFAULT_KEY);
    }

    public boolean isShowRMBarAuto() {
        return getEntry(SHOW_RMBAR_AUTO_KEY, SHOW_RMBAR_AUTO_DEFAULT_KEY);
    }

    public boolean isSnapActivated() {
        return getEntry(SNAP_KEY, SNAP_DEFAULT_KEY);
    }

    public void restore(ReaderSettings settings) {

        settings.setZoomMax(getZoomMaxValue());
        PageDisplay pageDisplay = getPageDisplay();
        // The default display is not copied, so the settings keep their own page display in that
        // case.
        if (pageDisplay != null && pageDisplay != PageDisplay.PageDisplayDefault) {
            settings.setPageDisplay(getPageDisplay());
        }
        // Only zoom, page display, snap, guided navigation and the RM bar flag are copied; 2D mode
        // and reversed reading are not.
        settings.setSnapActivated(isSnapActivated());
        settings.setGuidedNavigationActivated(isGuidedNavigationActivated());
        settings.setRMDetectorActivated(isShowRMBarAuto());
    }

    /**
     * Writes the whole Persistor file, including any entries other than the settings entry.
     */
    protected void save() {
        _persistor.save();
    }

    /**
     * Updates only the in-memory entry; nothing reaches disk until releaseInstance calls save().
     */
    public void save(ReaderSettings settings) {
        setZoomMaxValue(settings.getZoomMax());
        setPageDisplay(settings.getPageDisplay());
        setSnapActivated(settings.isSnapActivated());
        setGuidedNavigationActivated(settings.isGuidedNavigationActivated());
        setShowRMBarAuto(settings.isRMDetectorActivated());
    }

    public void setGuidedNavigationActivated(boolean nActivated) {
        addEntry(GUIDED_NAVIGATION_KEY, nActivated);
    }

    public void setPageDisplay(PageDisplay nPageMode) {
        // nPageMode must be non-null, since getValue() is called on it.
        addEntry(CONTENT_MODE_KEY, nPageMode.getValue());
    }
}
