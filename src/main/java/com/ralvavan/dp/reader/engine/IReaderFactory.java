package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.model.stats.StatOperationFactory;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.framework.model.ReadingHistoryData;

import java.io.FileNotFoundException;
import java.io.Serializable;

/**
 * Collects options for opening a document in the reader; start then hands the resulting Intent to
 * the listener. Objects can only be given through the Serializable or Parcelable putExtra
 * overloads.
 */
public abstract class IReaderFactory
{

	/**
	 * This key and EXTRA_OPTION_PAGE_DISPLAY lack the READER_ prefix of the others. The string
	 * values are the actual extra names, so changing one breaks any code that reads the old name.
	 */
	public static final String EXTRA_OPTION_FIT_IN_BEST_LAYOUT = "ExtraOptionFitInBestLayout";

	/**
	 * A fully qualified class name kept as a plain string, so moving or renaming that activity
	 * does not update it.
	 */
	public static final String READER_CLASS_NAME = "com.ralvavan.dp.reader.ReaderActivity";

	/**
	 * Constant names and key strings do not always match. For example,
	 * READER_EXTRA_OPTION_LOG_FILE_NAME is "ExtraOptionLogFile" and
	 * READER_EXTRA_OPTION_STATS_SETTINGS is "ExtraStatsSettings", so always refer to the constant.
	 */
	public static final String READER_EXTRA_DOC_PATH = "ExtraDocumentPath";
	public static final String READER_EXTRA_HISTORY_ENTRY = "ExtraHistoryEntry";
	public static final String READER_EXTRA_OPTION_USER_DATA = "ExtraUserData";
	public static final String READER_EXTRA_OPTION_READING_HISTORY_DATA = "ExtraOptionReadingHistoryData";
	public static final String READER_EXTRA_OPTION_DEBUG = "ExtraDebug";
	public static final String READER_EXTRA_OPTION_OVERLAY_FACTORIES = "ExtraOverlayFactories";
	public static final String READER_EXTRA_ISSUE_ID = "ExtraIssueID";
	public static final String READER_EXTRA_UNIQUE_ZAVE_ID = "ExtraUniqueZaveID";
	public static final String READER_EXTRA_DOC_TITLE = "ExtraDocTitle";
	public static final String READER_EXTRA_ANDROID_HASH = "ExtraAndroidHash";
	public static final String READER_EXTRA_DECRYPT_KEY = "ExtraDecryptKey";
	public static final String READER_EXTRA_OPTION_STATS_SETTINGS = "ExtraStatsSettings";
	public static final String READER_EXTRA_OPTION_STATS_FACTORY = "ExtraStatsFactory";
	public static final String READER_EXTRA_OPTION_ISSUE_DATA = "ExtraIssueData";
	public static final String READER_EXTRA_OPTION_FORCE_SCREEN_FRAME = "ExtraForceScreenFrame";
	public static final String READER_EXTRA_OPTION_GLASSPANE_BARS = "ExtraGlasspaneBars";
	public static final String READER_EXTRA_OPTION_LOG_ENABLE = "ExtraOptionLogEnable";
	public static final String READER_EXTRA_OPTION_LOG_FILE_NAME = "ExtraOptionLogFile";
	public static final String READER_EXTRA_OPTION_END_OF_READING_VIEW = "ExtraEndOfReadingView";
	public static final String READER_EXTRA_OPTION_LOADING= "ExtraOptionLoading";
	public static final String READER_EXTRA_OPTION_IGNORE_GUIXML= "ExtraIgnoreGUIXML";
	public static final String READER_EXTRA_DEEP_LINK_HANDLER= "ExtraDeepLinkHandler";
	public static final String READER_EXTRA_OPTION_CLIPPING_ACTIVITY = "ExtraOptionClippingActivity";
	public static final String READER_EXTRA_OPTION_CLIPPING_GESTURE_ENABLE = "ExtraOptionClippingGestureEnable";
	/**
	 * An object stored under this key must go through the Serializable or Parcelable putExtra
	 * overload. The same applies to the deep link handler, the overlay factories and the
	 * connection model keys.
	 */
	public static final String READER_EXTRA_OPTION_BACK_PRESSED_LISTENER = "ExtraOnBackPressedListener";
	/**
	 * Unlike its neighbours, this key has no "Extra" prefix and starts in lower case.
	 */
	public static final String READER_EXTRA_GO_TO_LOCATION = "readerLocation";
	public static final String READER_EXTRA_COMICS_SETTINGS = "ExtraComicsSettings";
	public static final String READER_EXTRA_OPTION_USER_SCALABLE = "ExtraOptionUserScalable";

	public static final String READER_EXTRA_OPTION_QUIZZ_CONNECTION_MODEL = "ExtraQuizzConnectionModel";
	public static final String READER_EXTRA_OPTION_ANNOTATION_CONNECTION_MODEL = "ExtraAnnotationConnectionModel";
    public static final String READER_EXTRA_OPTION_QUIZZ_REQUEST_CONTROLLER = "ExtraQuizzRequestController";

    /** Extra setting the page display **/
	public static final String EXTRA_OPTION_PAGE_DISPLAY = "ExtraOptionPageDisplay";

    public abstract void putExtraIntegrityInfo(String key, String value);

	/**
	 * Registers the custom stats to the reader.
	 * 
	 * @param customStatOperationsFactory
	 *            The factory that creates custom actions
	 * @param settings
	 *            The custom stats settings
	 */
	public abstract void registerCustomStats(StatOperationFactory customStatOperationsFactory, StatSettings settings);

	/**
	 * Determines the type of reader for a document.
	 * 
	 * @param context
	 *            the context
	 * @param docPath
	 *            the path to the document to open
	 * @param listener
	 *            results callback.
	 */
	public abstract void getReaderForDocumentPath(Context context, String docPath, final EventsListener<Reader> listener);

	/**
	 * Start the reader.<br>
	 * 
	 * @param listener
	 *            results callback
	 */
	public abstract void start(EventsListener<Intent> listener);

	/**
	 * Enable the Glasspane.
	 */
	public abstract void enableGlasspane();

	/**
	 * @param documentHistoryEntry
	 *            an instance that describes how to restore the Reader View for an issue.
	 */
	public abstract void putExtraHistoryEntry(DocumentHistoryEntry documentHistoryEntry);

	/**
	 * Change the behavior of the Reader.
	 * 
	 * @param stringValue
	 *            The key of the extra
	 * @param value
	 *            The associated integer value
	 */
    public abstract void putExtra(String stringValue, int value);

	/**
	 * Change the behavior of the Reader, as the other {@link #putExtra(String, int)} method.
	 * 
	 * @param stringValue
	 *            The key of the extra
	 * @param value
	 *            The associated string value
	 */
    public abstract void putExtra(String stringValue, String value);

	/**
	 * @param stringValue
	 *            The key of the extra
	 * @param value
	 *            The associated double value
	 */
    public abstract void putExtra(String stringValue, double value);

	/**
	 * @param stringValue
	 *            The key of the extra
	 * @param value
	 *            The associated boolean value
	 */
    public abstract void putExtra(String stringValue, boolean value);

	/**
	 * @param stringValue
	 *            The key of the extra
	 * @param value
	 *            The associated long value
	 */
    public abstract void putExtra(String stringValue, long value);

	/**
	 * @param stringValue
	 *            The key of the extra
	 * @param value
	 *            The associated Serializable value
	 */
    public abstract void putExtra(String stringValue, Serializable value);


	/**
	 * @param stringValue
	 *            The key of the extra
	 * @param value
	 *            The associated Parcelable value
	 */
	public abstract void putExtra(String stringValue, Parcelable value);

	/** Sets the debug option **/
    public abstract void putExtraDebug(String value);

	/** To define a location to go to **/
    public abstract void putExtraLocation(ReaderLocation location);

	/**
	 * Callback interface
	 */
	public interface EventsListener<T>
	{
		/**
		 * Called when the reader or the reader intent have been determined
		 * 
		 * @param reader
		 *            the result
		 */
		public void onDocTypeDetermined(T reader);

		/**
		 * Called when the document type could not be determined.
		 * 
		 * @param e
		 *            the error
		 */
		public abstract void onDocTypeDeterminationException(Exception e);
	}

	/**
	 * Reader kinds delivered by getReaderForDocumentPath. getType gives fixed codes 1 to 3, which
	 * are not the ordinals: COMICS_ANIME has ordinal 1 but type 2.
	 */
	public enum Reader
	{
		/**
		 * Adding or reordering constants changes ordinal() and the order of values(). It does not
		 * change getType, which always returns the number given here.
		 */
		COMICS_SCREEN(1), COMICS_ANIME(2), MAGAZINES(3);
		private int _type;

		private Reader(int type)
		{
			_type = type;
		}

		public int getType()
		{
			return _type;
		};
	}

    /**
     * Method to return an object of type {@link Reader}
     *
     * @return The reader object of type {@link Reader}
     * @throws FileNotFoundException When the file cannot be found, accessed, ...
     */
    protected abstract Reader getReaderForDocumentPathSynchronous(Context context, String docPath) throws FileNotFoundException;

	/** To feed the factory with reading history data **/
	public abstract void putReadingHistoryData(@NonNull ReadingHistoryData data);

}
