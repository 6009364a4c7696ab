package com.ralvavan.dp.reader.model.fanga;

import android.graphics.Typeface;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Paneling, translation, locale and font settings. Each file path is checked on disk when built
 * and set to null if the file is not found, so a non-null path was found on this device.
 */
public class ComicsSettings implements Parcelable
{

    private static final String LOG_TAG = "FangaSettings";

    /* Masks */
    public boolean MASK_ENABLED = true;
    public int MASK_COLOR = 0x000000;

    /**
     * Declares a file path for the paneling description file.
     */
    public String PANELING_FILE_PATH = null;

    /**
     * Declares a file path for the available locales file.
     */
    public String LOCALES_FILE_PATH = null;

    /**
     * Declares a file path for the translation description file.
     */
    public String TRANSLATION_FILE_PATH = null;

    /**
     * Declares a language id for the translation to display.
     */
    public String TRANSLATION_LANGUAGE_ID = null;

    /**
     * The font file paths, by font name.
     */
    public Map<String, String> FONT_FILES_PATH = null;

    /**
     * The list of typefaces available.
     */
    public Map<String, Typeface> FONT_FILES = null;

    /**
     * Sets the settings for the paneling.
     * @param localesFilePath
     *        The file path to the available locales file.
     * @param panelingFilePath
     *        The file path to the panelization description file. Cannot be {@code null}.
     * @param translationFilePath
     *        The file path to the translations description file.
     * @param translationLanguageId
     *        The id of the language to display for the translation.
     * @param fontFilesPath
     *        The font file paths, by font name.
     */
    public ComicsSettings(@NonNull String localesFilePath, @NonNull String panelingFilePath, @Nullable String translationFilePath, @NonNull String translationLanguageId, @NonNull Map<String, String> fontFilesPath) {

        // Each init stores its argument before checking it, so a path whose file does not exist
        // ends up null rather than keeping the caller's value.
        initLocalesFile(localesFilePath);
        initPanelingFile(panelingFilePath);
        initTranslationFile(translationFilePath);
        initCurrentLanguage(translationLanguageId);
        initFonts(fontFilesPath);

    }

    private void initCurrentLanguage(String translationLanguageId)
    {
        TRANSLATION_LANGUAGE_ID = translationLanguageId;
    }

    private void initFonts(@NonNull Map<String, String> fontFilesPath)
    {
        // A null or empty map leaves both FONT_FILES_PATH and FONT_FILES null, not empty, so
        // readers must check for null.
        if(fontFilesPath == null || fontFilesPath.isEmpty())
        {
            return;
        }

        // The caller's map is kept as is, with every name, including those whose file is missing.
        // FONT_FILES only gets names whose file exists.
        FONT_FILES_PATH = fontFilesPath;
        FONT_FILES = new HashMap<String, Typeface>();
        for (String fontName : fontFilesPath.keySet())
        {
            checkFont(fontName, fontFilesPath.get(fontName));
        }

    }

    /**
     * A missing file only logs and puts no entry, so FONT_FILES.get returns null for that name.
     */
    private void checkFont(String fontName, String fontFilePath)
    {
        Log.i(LOG_TAG, "Checking file " + fontFilePath + " as font file...");
        File file = new File(fontFilePath);
        if (!file.exists())
        {
            Log.i(LOG_TAG, "File " + fontFilePath + " not found as font file, setting null value.");
        }
        else
        {
            Log.i(LOG_TAG, "File " + fontFilePath + " found as font file (" + file + ").");
            FONT_FILES.put(fontName, Typeface.createFromFile(fontFilePath));
        }
    }

    private void initLocalesFile(@NonNull String localesFilePath)
    {
        String localesFP = Environment.getExternalStorageDirectory() + "/FangaAssets/locales.json";
        LOCALES_FILE_PATH = localesFilePath;

        // The null check is needed despite the annotation, since the parcel constructor passes
        // whatever readString returned, which may be null.
        if(LOCALES_FILE_PATH != null)
        {
            Log.i(LOG_TAG, "Checking file " + LOCALES_FILE_PATH + " as available locales file...");
            File file = new File(LOCALES_FILE_PATH);
            if (!file.exists())
            {
                Log.i(LOG_TAG, "File " + LOCALES_FILE_PATH + " not found as available locales file, setting null value.");
                LOCALES_FILE_PATH = null;
            }
            else
            {
                Log.i(LOG_TAG, "File " + LOCALES_FILE_PATH + " found as available locales file (" + file + ").");
            }
        }

    }

    private void initPanelingFile(@NonNull String panelingFilePath)
    {
        String panelingFP = Environment.getExternalStorageDirectory() + "/FangaAssets/paneling.json";
        PANELING_FILE_PATH = panelingFilePath;

        if(PANELING_FILE_PATH != null)
        {
            Log.i(LOG_TAG, "Checking file " + PANELING_FILE_PATH + " as paneling file...");
            File file = new File(PANELING_FILE_PATH);
            if (!file.exists())
            {
                Log.i(LOG_TAG, "File " + PANELING_FILE_PATH + " not found as paneling file, setting null value.");
                PANELING_FILE_PATH = null;
            }
            else
            {
                Log.i(LOG_TAG, "File " + PANELING_FILE_PATH + " found as paneling file (" + file + ").");
            }
        }
    }

    private void initTranslationFile(@Nullable String translationFilePath)
    {
        TRANSLATION_FILE_PATH = translationFilePath;

        // This path may be null, and null skips the check and stays null.
        if(TRANSLATION_FILE_PATH != null)
        {
            Log.i(LOG_TAG, "Checking file " + TRANSLATION_FILE_PATH + " as translation file...");
            File file = new File(TRANSLATION_FILE_PATH);
            if (!file.exists())
            {
                Log.i(LOG_TAG, "File " + TRANSLATION_FILE_PATH + " not found as translation file, setting null value.");
                TRANSLATION_FILE_PATH = null;
            }
            else
            {
                Log.i(LOG_TAG, "File " + TRANSLATION_FILE_PATH + " found as translation file (" + file + ").");
            }
        }

    }

    /**
     * Reconstructs a {@code ComicsSettings} from a {@code Parcel}.
     * @param in
     *        The {@code Parcel} to read.
     */
    public ComicsSettings(@NonNull Parcel in) {
        // Read order must match writeToParcel: locales, paneling, translation, language, then the
        // font map, then the mask fields.
        LOCALES_FILE_PATH = in.readString();
        PANELING_FILE_PATH = in.readString();
        TRANSLATION_FILE_PATH = in.readString();
        TRANSLATION_LANGUAGE_ID = in.readString();
        // readMap fills the given map, so it must not be null
        Map<String, String> fontFilesPath = new HashMap<String, String>();
        in.readMap(fontFilesPath, String.class.getClassLoader());
        MASK_ENABLED = in.readInt() != 0;
        MASK_COLOR = in.readInt();

        // Values read back are checked again against the receiving side's file system, so a path
        // that existed when written may come back null. Typefaces are rebuilt here from the font
        // paths.
        initLocalesFile(LOCALES_FILE_PATH);
        initPanelingFile(PANELING_FILE_PATH);
        initTranslationFile(TRANSLATION_FILE_PATH);
        initCurrentLanguage(TRANSLATION_LANGUAGE_ID);
        initFonts(fontFilesPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(LOCALES_FILE_PATH);
        dest.writeString(PANELING_FILE_PATH);
        dest.writeString(TRANSLATION_FILE_PATH);
        dest.writeString(TRANSLATION_LANGUAGE_ID);
        // Only the font paths cross the parcel, never the Typeface objects.
        dest.writeMap(FONT_FILES_PATH);
        dest.writeInt(MASK_ENABLED ? 1 : 0);
        dest.writeInt(MASK_COLOR);
    }
    
    public static final Creator<ComicsSettings> CREATOR = new Creator<ComicsSettings>() {
        @Override
        public ComicsSettings createFromParcel(Parcel in) {
            return new ComicsSettings(in);
        }

        @Override
        public ComicsSettings[] newArray(int size) {
            return new ComicsSettings[size];
        }
    };
}
