package com.ralvavan.dp.reader.engine;

import com.ralvavan.dp.reader.model.fanga.ComicsSettings;

/**
 * Engine-wide settings of the reading session. COMICS_SETTINGS comes from the
 * {@link IReaderFactory#READER_EXTRA_COMICS_SETTINGS} extra; the mask values start from it and
 * the document may change the color (-1 means no color set).
 */
public class ReaderEngineSettings {
    public static ComicsSettings COMICS_SETTINGS = null;
    public static boolean MASK_ENABLED = true;
    public static int MASK_COLOR = -1;
}
