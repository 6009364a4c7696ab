/*
 * Engine-wide switches and values. The non-final debug flags, LOW_PERF and the folder names can be
 * changed at run time. The final ones are compile-time constants, so code guarded by them is fixed
 * when compiled.
 */
package com.ralvavan.dp.reader.engine;

/**
 * Define internal constants used by the Reader Engine.
 */
public class ReaderEngineConstants
{
    /** DEBUG MODE OPTIONS **/
    public static boolean DEBUG_MODE = false;
    public static boolean DEBUG_GUIDED_READING = false;
    public static boolean DEBUG_PHYSICS = false;
    public static boolean DEBUG_MASK = false;
    public static boolean DEBUG_ACTIONS = false;
    public static boolean DEBUG_WEBVIEW = false;
    public static boolean DEBUG_FORCE_MENUBAR = false;
    public static boolean DEBUG_DISABLE_COMICS_READING_NAVIGATION = false;
    public static boolean DEBUG_ENRICHMENTS_INFO = false;
    public static final boolean DEBUG_FORCE_RTL = false;

    public static final boolean DEBUG_HIERARCHY_VIEWER = false;
    public static final boolean DEBUG_STRICTMODE = false;



    public static final boolean CACHE_PDF_TILE_ENABLED = true;

    public static final boolean GENERATING_PREVIEW = true;
    /**
     * Preview size paired with GENERATING_PREVIEW.
     */
    public static final int GENERATING_PREVIEW_SIZE = 1280;

    public static final boolean SEARCH_ENABLED = true;
    public static final boolean INDEXING_ENABLED = true;

    public static final boolean MONKEYRUNNER_TEST_MODE = false;

    public static boolean LOW_PERF = false;

	/**
	 * Two folder names that differ only in letter case. Both are non-final, so they can be
	 * reassigned.
	 */
	public static String ZAVE_PART_FOLDER = ".zavePart";
	public static String ZAVE_PART_FOLDER_OLD = ".zavepart";

    public static final boolean LOW_PREVIEW_QUALITY_OPTION_ENABLED = false;
}
