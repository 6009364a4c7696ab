package com.ralvavan.zip;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.ralvavan.framework.utils.io.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * 
 * <b>UnzipService</b> carries the unzipping task in a service.
 * <p>
 * However, you can also directly use <b>unzip(String zipPath, String targetPath, boolean deleteZip)</b>.
 * </p>
 * <p>
 * The use of this service is possible by the way of add-listener : with the static method <b>addListener</b>, with an instance of type <b>UnzipListener</b> as the
 * parameter. Extractions are queued through <b>onStartCommand</b>, which keeps the service running and the listeners updated.
 * </p>
 * 
 */
public class UnzipService extends Service
{

	public static final String ERROR_MSG_NO_SPACE_LEFT = "Not enough space on device.";
	public static final String ERROR_MSG_IO_ERROR = "I/O Error.";
	/**
	 * Returned by unzip when closing the entry stream fails.
	 */
	public static final String ERROR_MSG_ZIP_ERROR = "Close Stream Error.";
	public static final String ERROR_MSG_CANCELLED = "CANCELLED";
	public static final String ERROR_MSG_FILE_NOT_FOUND = "File Not Found Error.";
	public static final String EXTRA_TO_UNZIP_FILE_PATH = "toUnzipPath";
	public static final String EXTRA_TARGET_PATH = "targetPath";
	private static final String EXTRA_SERVICE_START_ID = "startID";
	/**
	 * This flag is static and reset only in onCreate, so a cancel stays in force until a new
	 * service instance is created.
	 */
	private static boolean cancelled = false;

	private int _nOfFileToExtract = 0;

	private static boolean DEBUG = true;

	private static UnzipService _instance = null;
	
	private static boolean isRunning = false;

	public static void cancel()
	{
		UnzipService.cancelled = true;
	}
	
	public static boolean isRunning()
	{
		return isRunning && !cancelled;
	}

	public static UnzipService getInstance()
	{
		return _instance;
	}

	/** Used to keep tracks of listeners and retrieve them to call methods */
	private static List<UnzipListener> _listeners = new CopyOnWriteArrayList<UnzipListener>();

	/** Worker thread processing the queued extractions */
	private UnzipPool _myPool;

	/** Jobs queued on the main thread and taken by the worker thread */
	private List<Bundle> _toRun;

	/**
	 * <p>
	 * Add a listener to the unzip process listeners.
	 * </p>
	 * 
	 * @param l
	 *            the instance of the listener to add, they shall implement UnzipListener interface
	 */
	public static void addListener(final UnzipListener l)
	{
		// Listeners are static and shared by every instance. Adding the same one twice has no
		// effect.
		if (_listeners == null)
		{
			_listeners = new CopyOnWriteArrayList<UnzipListener>();
		}
		if (!_listeners.contains(l))
		{
			_listeners.add(l);
		}
	}

	public class UnzipServiceBinder extends Binder {
		UnzipService getService() {
	            return UnzipService.this;
	        }
	}
	
	
	/**
	 * 
	 * This interface is used to listen to unzip notifications. Whenever an extraction process occur, you can get the update along the way by adding an implementation to
	 * the static method from UnzipService : void UnzipService.addListener(UnzipListener listener) 
	 */
	public static interface UnzipListener
	{
		/**
		 * Triggers when a new file is to be extracted
		 * @param filePath path of the file being extracted
		 */
		public void onExtractionStartPrepare(String filePath);

		
		/**
		 * Triggers when unzipping process of filePath started with the number of extracts to be made. 
		 * @param filePath
		 * @param totalNumberOfStep total number of extracts to make 
		 */
		public void onExtractionStart(String filePath, int totalNumberOfStep);
		
		/**
		 * Triggers as extraction of filePath advances
		 * @param filePath
		 * @param step current extraction step 
		 * @param totalNumberOfStep total number of extracts to make
		 */
		public void onExtractionProgress(String filePath, int step, int totalNumberOfStep);

		/**
		 * Triggers when unzipping process of filePath is finished. 
		 * @param filePath absolute path of the new file
		 * @param error return error message if exists, else null
		 */
		public void onExtractionEnd(String filePath, String error);
		
		
		/**
		 * Triggers when unzipping process of filePath is stopped/cancelled.
		 * @param filePath path of file to be unzipped
		 * @param errorMsg if errorMsg is "CANCELLED", then filePath is the path of the file to be extracted 
		 */
		public void onExtractionCancelled(String filePath, String errorMsg);
	}

	@Override
	public IBinder onBind(Intent intent){
		return binder;
	}

	private final IBinder binder = new UnzipServiceBinder();
	
	protected void onCancelled(String[] result)
	{
		for (final UnzipListener l : _listeners)
		{
			l.onExtractionCancelled(result[1], result[0]);
		}
	}

	/** publish notification to listeners *
	 */
	protected void onProgressUpdate(int progress, String file)
	{
		if (DEBUG) Log.i("UnzipService", " progress : "+progress); 
		if (_listeners.isEmpty()) return;
		if (progress == 0)
		{
			for (final UnzipListener l : _listeners)
			{
				l.onExtractionStart(file, _nOfFileToExtract);
			}
		}
		else
		{
			// Throttles progress events. The first one after a reset (lastPercent -1) always goes
			// out; later ones go out only when the fraction done grows by more than 0.05. With 200
			// entries last reported at 20 (0.10), entry 25 (0.125) is skipped and entry 40 (0.20)
			// is reported.
			if (lastPercent <= 0 || (progress*1.0F/_nOfFileToExtract) > lastPercent+0.05)
			{
				for (final UnzipListener l : _listeners)
				{	
					l.onExtractionProgress(file, progress, _nOfFileToExtract );
				}
				lastPercent = (progress*1.0F/_nOfFileToExtract);
			}
		}
	}
	
	float lastPercent = -1;

	@Override
	public void onCreate()
	{
		_toRun = new CopyOnWriteArrayList<Bundle>();

		_myPool = new UnzipPool();
		// One below Thread.NORM_PRIORITY (5).
		_myPool.setPriority(4);
		cancelled = false;
		_instance = this;
		if (DEBUG) Log.i("UnzipService", " service created");	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		isRunning = true;
		String toUnzipPath = null;
		if (intent != null && intent.getExtras() != null)
		{
			toUnzipPath = intent.getExtras().getString(EXTRA_TO_UNZIP_FILE_PATH);
		} else
		{
			return START_STICKY;
		}
	
		if (toUnzipPath == null)
		{
			return START_STICKY;
		}

		// The start id travels with the job so the worker can pass it to stopSelfResult. The
		// service stops only when the job holding the latest start id finishes.
		intent.putExtra(EXTRA_SERVICE_START_ID, startId);
		_toRun.add(intent.getExtras());

		// The worker thread starts once, and again if it ended on an empty list before this job
		// came. Later commands only enqueue, and the running loop picks them up.
		if (_myPool.getState() == Thread.State.TERMINATED)
		{
			_myPool = new UnzipPool();
			_myPool.setPriority(4);
		}
		if (_myPool.getState() == Thread.State.NEW)
		{
			if (DEBUG) Log.i("UnzipService", " service stating new Thread");			
			_myPool.start();
		}

		return START_STICKY;
	}

	/**
	 * 
	 * <p>
	 * Unzips a zipfile at the given location to a given target file
	 * </p>
	 * <b>Note</b> : Deletes the zip file only if deleteZip is true and the extraction was not cancelled
	 * 
	 * @param zipPath
	 * @param targetFilePath
	 * @param deleteZip
	 * @return the extraction path if success, else ERROR_MSG_ZIP_ERROR or ERROR_MSG_CANCELLED.
	 * @throws IOException
	 */

	public String unzip(String zipPath, String targetFilePath, boolean deleteZip) throws IOException
	{
		_nOfFileToExtract = 0;

		int progress = 0;
		int DEFAULT_BUFFER_SIZE = 16384;

		// The entry count is read from the central directory before streaming. It is the
		// denominator for all progress reports.
		ZipFile precount = new ZipFile(zipPath);
		_nOfFileToExtract = precount.size();
		precount.close();

		ZipInputStream stream = new ZipInputStream(new FileInputStream(zipPath));

		String npath = targetFilePath;

		String path = null;

		// Without a target, the zip path minus its extension is used: "/sdcard/a.zip" gives
		// "/sdcard/a". A path with no dot gets "_extr" appended.
		if (npath == null)
		{
			path = zipPath;
			if (path.lastIndexOf(".") != -1)
			{
				npath = path.substring(0, path.lastIndexOf("."));
			}
			else
			{
				npath = path + "_extr";
			}
		}

		final File unziped = new File(npath);
		if (!unziped.exists())
		{
			unziped.mkdir();
		}

		// .nomedia keeps the Android media scanner out of the extracted folder. Failing to create
		// it is only logged.
		File noMedia = new File(unziped.getAbsolutePath(), ".nomedia");
		try
		{
			noMedia.createNewFile();
		}
		catch (IOException e)
		{
			Log.w("UnzipActivity", "Failed creating .nomedia file");
		}

		onProgressUpdate(progress, zipPath);
		// Cancellation is checked between entries only, so an entry being written is finished
		// first.
		while (!cancelled)
		{
			ZipEntry zipedFile = stream.getNextEntry();
			if (zipedFile == null)
			{
				break;
			}

			File dstFile = new File(unziped.getAbsolutePath(), zipedFile.getName());
			// skip entries that would be written outside of the target directory
			if (!dstFile.getCanonicalPath().startsWith(unziped.getCanonicalPath() + File.separator))
			{
				// A skipped entry still counts as a step, so progress can reach the total.
				onProgressUpdate(progress, zipPath);
				progress++;
				continue;
			}
			dstFile.getParentFile().mkdirs();
			if (zipedFile.isDirectory())
			{
				dstFile.mkdirs();
			}
			else
			{
				// Nothing is written for files that already exist. An entry's size may be unknown
				// (-1 when the local header omits it); its data is read to its end all the same.
				if (dstFile.createNewFile())
				{
					FileOutputStream fileWriter = new FileOutputStream(dstFile, true);
					byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
					BufferedOutputStream writer = new BufferedOutputStream(fileWriter, DEFAULT_BUFFER_SIZE);
					int len = 0;
					while ((len = stream.read(buffer, 0, buffer.length)) != -1)
					{
						writer.write(buffer, 0, len);
					}
					writer.flush();
					writer.close();
				}
			}

			onProgressUpdate(progress, zipPath);
			progress++;
		}

		try
		{
			stream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return ERROR_MSG_ZIP_ERROR;
		}

		// On cancel the whole target directory is deleted, including anything it held before. The
		// CANCELLED sentinel replaces the path.
		if (cancelled)
		{
			_nOfFileToExtract = 0;
			if (DEBUG)
			{
				Log.v("UnzipService", " cancelled");
			}
			FileUtils.deleteDirectory(npath);
			npath = ERROR_MSG_CANCELLED;
		}
		else
		{
			if (deleteZip)
			{
				File toDelete = new File(zipPath);
				toDelete.delete();
			}
		}

		// On success this reports the total as the last step. After a cancel the count is zero, so
		// it arrives as progress 0 and reaches listeners as onExtractionStart.
		onProgressUpdate(_nOfFileToExtract, zipPath);
		return npath;
	}
	
	
	@Override
	public void onDestroy()
	{
		// Registrations do not outlive the service, so listeners must be added again for the next
		// run.
		_listeners.clear();
		super.onDestroy();
	}



	/**
	 * The thread which unzips
	 */
	private class UnzipPool extends Thread
	{
		/**
		 * Called during the thread running
		 */
		public void run()
		{
			super.run();

			while (!cancelled && !_toRun.isEmpty())
			{
				Bundle data = _toRun.remove(0);
				String toUnzipPath = data.getString(EXTRA_TO_UNZIP_FILE_PATH);
				String targetPath = data.getString(EXTRA_TARGET_PATH);
				// Slot 0 holds an error message and slot 1 a path. Slot 1 starts as the requested
				// target so failures still report it.
				String[] returnString = new String[2];
				if (targetPath != null) {
					returnString[1] = targetPath;
				}
				try
				{
					String unzipedPath = unzip(toUnzipPath, targetPath, false);
					if (unzipedPath.contentEquals(ERROR_MSG_CANCELLED) || unzipedPath.contentEquals(ERROR_MSG_ZIP_ERROR))
					{
						returnString[0] = unzipedPath;
					}
					else
					{
						returnString[1] = unzipedPath;
					}

				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
					returnString[0] = ERROR_MSG_FILE_NOT_FOUND;
				}

				catch (IOException e)
				{
					e.printStackTrace();
					// Running out of space is recognised only by the exception text.
					if ((e.toString()).toLowerCase().contains("no space left on device"))
					{
						returnString[0] = ERROR_MSG_NO_SPACE_LEFT;
					}
					else
					{
						returnString[0] = ERROR_MSG_IO_ERROR;
					}
				}

				
				// A cancel overrides any result. Listeners get the source zip path, not the
				// extraction path.
				if (cancelled)
				{
					returnString[0] = "CANCELLED";
					
					for (final UnzipListener l : _listeners)
					{
						l.onExtractionCancelled(toUnzipPath, returnString[0]);
					}
				}
				else
				{
					for (final UnzipListener l : _listeners)
					{
						l.onExtractionEnd(returnString[1], returnString[0]);
					}
				}
				// stopSelfResult succeeds only for the most recent start id, and then the static
				// listeners and state are reset. Otherwise lastPercent is reset so the next job's
				// first update is reported.
				if (UnzipService.this.stopSelfResult(data.getInt(EXTRA_SERVICE_START_ID)))
				{
					_listeners.clear();
					UnzipService.isRunning = false;
					_instance = null;
					if (DEBUG) Log.i("UnzipService", " service STOP");
				} else {
					lastPercent = -1;
					if (DEBUG) Log.i("UnzipService", " service task done, " +_toRun.size()+" left.");
				}
			}
			// Jobs still queued at cancel are each reported as cancelled with their zip path, and
			// then the service stops.
			if (cancelled)
			{
				if (!_toRun.isEmpty()){
					for (Bundle data : _toRun)
					{
						if (DEBUG) Log.i("UnzipService", " service task cancelled.");
						for (final UnzipListener l : _listeners)
						{
							l.onExtractionCancelled(data.getString(EXTRA_TO_UNZIP_FILE_PATH), ERROR_MSG_CANCELLED);
						}
						
					}
					_toRun.clear();
					UnzipService.this.stopSelf();
					if (DEBUG) Log.i("UnzipService", " service CANCELLED => STOP");
				}
			}
		}
	}
}
