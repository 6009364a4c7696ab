package com.ralvavan.utils.zave;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.SimpleEvent;
import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.tasks.GlobalProgress;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerNotifView;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.web.DownloadUrlTask;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZaveDownloadManager {

	// //////////////////////////
	// PUBLIC INNER CLASS
	// /////////////////////////

	public enum ZaveType {
		/**
		 * SINGLEPART is one download followed by the marker file. MULTIPART is a first-part
		 * download followed by a builder for the remaining parts.
		 */
		SINGLEPART, MULTIPART
	}

	@Deprecated
	public interface ZaveDownloadListener {
		@Deprecated
		void onFirstPartCompleted(String issueId, boolean linkedTaskOngoing);

		@Deprecated
		void onProgressChanged(String issueId, int percentGlobalProgress, int percentFirstPartProgress);

		@Deprecated
		void onCompleted(String issueId);

		@Deprecated
		void onCanceled(String issueId);

		@Deprecated
		void onExceptionOccurred(String issueId, Exception e);
	}

	public interface ZaveDownloadManagerListener {
		/**
		 * Called when the process of the Zave is done and the downloaded zave is available on the phone.
		 * 
		 * @param issueId
		 *            the issueId id of the Zave.
		 * @param metadatas
		 *            the metadatas object passed in
		 *            {@link ZaveDownloadManager#getZave(Context, String, String, String, TaskInfo, ZaveType, String, Task, List, HashMap)}
		 */
		void onCompleted(String issueId, HashMap<String, Object> metadatas);

		/**
		 * Called when the process of the Zave is canceled
		 * 
		 * @param issueId
		 *            the issueId id of the Zave.
		 * @param metadatas
		 *            the metadatas object passed in
		 *            {@link ZaveDownloadManager#getZave(Context, String, String, String, TaskInfo, ZaveType, String, Task, List, HashMap)}
		 */
		void onCanceled(String issueId, HashMap<String, Object> metadatas);

		/**
		 * Called when the process of the Zave is fail.
		 * 
		 * @param issueId
		 *            the issueId id of the Zave.
		 * @param metadatas
		 *            the metadatas object passed in
		 *            {@link ZaveDownloadManager#getZave(Context, String, String, String, TaskInfo, ZaveType, String, Task, List, HashMap)}
		 * @param e
		 *            the exception that occurred
		 */
		void onExceptionOccurred(String issueId, HashMap<String, Object> metadatas, Exception e);

		/**
		 * Called when the progress changed.
		 * 
		 * @param issueId
		 *            the issueId id of the Zave.
		 * @param metadatas
		 *            the metadatas object passed in
		 *            {@link ZaveDownloadManager#getZave(Context, String, String, String, TaskInfo, ZaveType, String, Task, List, HashMap)}
		 * @param percentGlobalProgress
		 *            the percentage (between 0 and 100) of the global progression of the zave on the phone.
		 * @param percentFirstPartProgress
		 *            the percentage (between 0 and 100) of the first part progression of the zave on the phone.
		 */
		void onProgressChanged(String issueId, HashMap<String, Object> metadatas, int percentGlobalProgress, int percentFirstPartProgress);

		/**
		 * Called when the first part of the Zave is downloaded.
		 * 
		 * @param issueId
		 *            the issueId id of the Zave.
		 * @param metadatas
		 *            the metadatas object passed in
		 *            {@link ZaveDownloadManager#getZave(Context, String, String, String, TaskInfo, ZaveType, String, Task, List, HashMap)}
		 * @param linkedTaskOngoing
		 *            true if a task is still linked after the first part, false otherwise
		 */
		void onFirstPartCompleted(String issueId, HashMap<String, Object> metadatas, boolean linkedTaskOngoing);
	}

	public interface ZaveDestinationPathBuilder {
		String buildPathFromId(Context context, String issueId);
	}

	public interface TasksListener {
		void onAllTasksBinded(List<String> issueIdsBindedTasks);
	}

	public static final int PROGRESS_REFRESH_MIN_DELAY = 500;

	public static final String ZAVE_PART_FOLDER = ".zavePart";
	@Deprecated
	public static final String ZAVE_PART_FOLDER_OLD = ".zavepart";

	private static ZaveDownloadManager _instance;
	private static File _cacheDir = null;

	// //////////////////////////
	// PRIVATE VARS
	// /////////////////////////
	private static final String LOG_TAG = "ZaveDownloadManager";
	private static final String TAG_KEY_METADATAS = "KeyMatadatas";
	private static final String TAG_KEY_TASK_ID = "KeyId";
	public static final String TAG_KEY_ISSUE_ID = "KeyIssueID";
	private static final String TAG_KEY_TASK_INFO = TaskInfo.class.getName();
	private static final String TAG_KEY_IS_READABLE = "KeyIsReadable";
	private static final String TAG_KEY_FIRST_PART_PROGRESS_ID = "KeyFirstPartProgressID";
	private static final String TAG_KEY_GLOBAL_PROGRESS_ID = "KeyGlobalProgressID";

	private SimpleEvent _cancelListener = new SimpleEvent() {

		@Override
		public void performed(Object sender) {
			@SuppressWarnings("unchecked")
			Task<?, ?, ?> task = (Task<?, ?, ?>) sender;

			@SuppressWarnings("unchecked")
			HashMap<String, Object> someTag = (HashMap<String, Object>) task.head().getTag();

			String issueId = (String) someTag.get(TAG_KEY_TASK_ID);
			HashMap<String, Object> metadatas = (HashMap<String, Object>) someTag.get(TAG_KEY_METADATAS);

			// The entry is removed before listeners run, so a listener that calls getZave again
			// starts a new task instead of reordering the finished one.
			_idToFirstLinkedTasksRunning.remove(issueId);

			performCanceled(issueId, metadatas);
		}
	};

	private GenericEvent<Exception> _exceptionListener = new GenericEvent<Exception>() {

		@Override
		public void performed(Object sender, EventArgs<Exception> e) {
			@SuppressWarnings("unchecked")
			Task<?, ?, ?> task = (Task<?, ?, ?>) sender;

			@SuppressWarnings("unchecked")
			HashMap<String, Object> someTag = (HashMap<String, Object>) task.head().getTag();

			String issueId = (String) someTag.get(TAG_KEY_TASK_ID);

			HashMap<String, Object> metadatas = (HashMap<String, Object>) someTag.get(TAG_KEY_METADATAS);

			_idToFirstLinkedTasksRunning.remove(issueId);

			performException(issueId, metadatas, e.getValue1());
		}

	};

	GenericEvent<GlobalProgress> _globalProgressListener = new GenericEvent<GlobalProgress>() {

		@Override
		public void performed(Object sender, EventArgs<GlobalProgress> e) {
			GlobalProgress globalProgress = e.getValue1();
			@SuppressWarnings("unchecked")
			Task<?, ?, ?> task = (Task<?, ?, ?>) sender;

			int percentGlobal = getGlobalProgress(task, globalProgress);
			int percentFirstPart = getFirstPartProgress(task, globalProgress);

			// -1 means the task was cancelled or its progress is not a SimpleProgress. In that
			// case no listener is called and the stored values stay as they were.
			if (percentGlobal != -1) {
				task = task.head();
				// We only have one tag
				@SuppressWarnings("unchecked")
				HashMap<String, Object> someTag = (HashMap<String, Object>) task.getTag();
				if (someTag != null) {
					String issueId = (String) someTag.get(TAG_KEY_TASK_ID);
					HashMap<String, Object> metadatas = (HashMap<String, Object>) someTag.get(TAG_KEY_METADATAS);

					// These stored values are what getGlobalProgress(String) and
					// getFirstPartProgress(String) return while the zave is tracked.
					someTag.put(TAG_KEY_GLOBAL_PROGRESS_ID, percentGlobal);
					someTag.put(TAG_KEY_FIRST_PART_PROGRESS_ID, percentFirstPart);

					performProgress(issueId, metadatas, percentGlobal, percentFirstPart);
				}
			}

		}
	};

	SimpleEvent _allTasksCompletedListener = new SimpleEvent() {

		@Override
		public void performed(Object sender) {
			Task<?, ?, ?> task = (Task<?, ?, ?>) sender;
			// We only have one tag

			@SuppressWarnings("unchecked")
			HashMap<String, Object> someTag = (HashMap<String, Object>) task.head().getTag();

			String issueId = (String) someTag.get(TAG_KEY_TASK_ID);
			HashMap<String, Object> metadatas = (HashMap<String, Object>) someTag.get(TAG_KEY_METADATAS);

			_idToFirstLinkedTasksRunning.remove(issueId);

			performCompleted(issueId, metadatas);
		}
	};

	GenericEvent<String> _firstPartCompleteEvent = new GenericEvent<String>() {
		@Override
		public void performed(Object sender, EventArgs<String> e) {
			@SuppressWarnings("unchecked")
			Task<?, ?, ?> task = (Task<?, ?, ?>) sender;

			@SuppressWarnings("unchecked")
			HashMap<String, Object> someTag = (HashMap<String, Object>) task.head().getTag();

			String issueId = (String) someTag.get(TAG_KEY_TASK_ID);
			HashMap<String, Object> metadatas = (HashMap<String, Object>) someTag.get(TAG_KEY_METADATAS);

			// Marks the head's tag as readable once the first part is built.
			someTag.put(TAG_KEY_IS_READABLE, true);

			// A linked task means more work follows the first part.
			boolean condition = task.getLinkedTask() != null;
			performFirstPartCompleted(issueId, metadatas, condition);
		}
	};

	@Deprecated
	private List<ZaveDownloadListener> _deprecatedListeners;
	private List<ZaveDownloadManagerListener> _listeners;
	/**
	 * Maps an issue id to the first task of its chain. An entry is added when a chain is posted
	 * and removed only on cancel, exception or completion of all tasks, not when the first part
	 * completes.
	 */
	private HashMap<String, Task<?, ?, ?>> _idToFirstLinkedTasksRunning;
	private TasksManagerProxy _taskManagerProxy;
	private ZaveDestinationPathBuilder _pathBuilder;
	private Context _context;

	// //////////////////////////
	// INITIALIZATION
	// /////////////////////////
	private ZaveDownloadManager(Context context, ZaveDestinationPathBuilder pathBuilder) {
		// The cache directory is static and set from the first context only. getExternalCacheDir
		// returns null when external storage is unavailable.
		if (_cacheDir == null) {
			// TODO Check if this cache directory is in cache directory on the external device or on the memory of phone
			_cacheDir = context.getApplicationContext().getExternalCacheDir();
		}

		_context = context.getApplicationContext();
		_idToFirstLinkedTasksRunning = new HashMap<String, Task<?, ?, ?>>();
		_deprecatedListeners = new CopyOnWriteArrayList<ZaveDownloadListener>();
		_listeners = new CopyOnWriteArrayList<ZaveDownloadManagerListener>();
		_taskManagerProxy = TasksManagerProxy.getInstance(context);
		_pathBuilder = pathBuilder;
	}

	/**
	 * Lazily created singleton. The context passed on later calls is ignored.
	 */
	public static ZaveDownloadManager getInstance(Context context) {

		if (_instance == null) {
			_instance = new ZaveDownloadManager(context, new ZaveDestinationPathBuilder() {
				@Override
				public String buildPathFromId(Context context, String issueId) {
					// Default destination is the cache directory plus the issue id, or an empty
					// string when there is no cache directory. isDownloaded returns false for an
					// empty path.
					return ((_cacheDir != null) ? _cacheDir + File.separator + issueId : "");
				}
			});
		}
		return _instance;

	}

	// //////////////////////////
	// INSTANCE METHODS
	// /////////////////////////

	/**
	 * Set the notif view
	 * 
	 * @param tasksManagerNotifView
	 *            the view to set
	 */
	public void setTasksManagerNotifView(TasksManagerNotifView tasksManagerNotifView) {
		_taskManagerProxy.setNotifView(tasksManagerNotifView);
	}

	/**
	 * Set the path builder
	 * 
	 * @param zaveDestinationPathBuilder
	 *            {@link ZaveDestinationPathBuilder}
	 */
	public void setZaveDestinationPathBuilder(ZaveDestinationPathBuilder zaveDestinationPathBuilder) {
		// Affects every later path lookup. Chains already posted keep the path they were built
		// with.
		_pathBuilder = zaveDestinationPathBuilder;
	}

	/**
	 * Add a listener to this downlaod manager
	 * 
	 * @param listener
	 *            {@link ZaveDownloadListener} The listener to add
	 */
	@Deprecated
	public void addListener(ZaveDownloadListener listener) {
		// Duplicates are ignored. The copy-on-write lists let listeners add or remove themselves
		// while an event is being dispatched.
		if (!_deprecatedListeners.contains(listener)) {
			_deprecatedListeners.add(listener);
		}
	}

	/**
	 * Add a listener to this downlaod manager
	 * 
	 * @param listener
	 *            {@link ZaveDownloadManagerListener} The listener to add
	 */
	public void addListener(ZaveDownloadManagerListener listener) {
		if (!_listeners.contains(listener)) {
			_listeners.add(listener);
		}
	}

	/**
	 * Remove the listener
	 * 
	 * @param listener
	 *            {@link ZaveDownloadListener} the listener to remove
	 */
	@Deprecated
	public void removeListener(ZaveDownloadListener listener) {
		if (_deprecatedListeners.contains(listener)) {
			_deprecatedListeners.remove(listener);
		}
	}

	/**
	 * Remove the listener
	 * 
	 * @param listener
	 *            {@link ZaveDownloadManagerListener} the listener to remove
	 */
	public void removeListener(ZaveDownloadManagerListener listener) {
		if (_listeners.contains(listener)) {
			_listeners.remove(listener);
		}
	}

	@Deprecated
	public void getZave(Context context, String issueId, String url, TaskInfo taskInfo, ZaveType zaveType, String firstDownloadedPart, Task<?, ?, ?> linkedTask, List<ZavePart> zaves) {
		// Uses no part file url and an empty metadatas map.
		getZave(context, issueId, url, null, taskInfo, zaveType, firstDownloadedPart, linkedTask, zaves, new HashMap<String, Object>());
	}

	/**
	 * Get the zave
	 * 
	 * @param issueId
	 *            the id of the zave
	 * @param url
	 *            the url to the downlaod one zave part or the zave multipart xml
	 * @param taskInfo
	 *            the info of the final zave
	 * @param zaveType
	 *            the final type of the zave
	 * @param firstDownlaodedPart
	 *            if we downlaod the zave multipart xml, the zave part to start with
	 * @param linkedTask
	 *            a task run before donwload the zave
	 * @param zaves
	 *            a list of zave multi part in order to compute the size of the zave
	 */
	public void getZave(Context context, String issueId, String url, TaskInfo taskInfo, ZaveType zaveType, String firstDownlaodedPart, Task<?, ?, ?> linkedTask, List<ZavePart> zaves,
			HashMap<String, Object> metadatas) {
		getZave(context, issueId, url, null, taskInfo, zaveType, firstDownlaodedPart, linkedTask, zaves, metadatas);
	}

	/**
	 * Get the zave
	 * 
	 * @param context
	 *            The context
	 * @param issueId
	 *            the id of the zave
	 * @param zavePartXmlUrl
	 *            the url to the downlaod one zave part or the zave multipart xml
	 * @param zavePartFileUrl
	 *            the url of zave part file
	 * @param taskInfo
	 *            the info of the final zave
	 * @param zaveType
	 *            the final type of the zave
	 * @param firstDownlaodedPart
	 *            if we downlaod the zave multipart xml, the zave part to start with
	 * @param linkedTask
	 *            a task run before donwload the zave
	 * @param zaves
	 *            a list of zave multi part in order to compute the size of the zave
	 * @param metadatas
	 *            a {@link HashMap} containing custom metadatas
	 */
	public void getZave(Context context, String issueId, String zavePartXmlUrl, String zavePartFileUrl, TaskInfo taskInfo, ZaveType zaveType, String firstDownlaodedPart, Task<?, ?, ?> linkedTask,
			List<ZavePart> zaves, HashMap<String, Object> metadatas) {

		// A null map is replaced so listeners always receive a non-null metadatas.
		if (metadatas == null) {
			metadatas = new HashMap<String, Object>();
		}

		// If a task is already tracked for this id, the new arguments, metadatas included, are
		// ignored and only the queue order changes.
		Task<?, ?, ?> linkedTaskRunning = _idToFirstLinkedTasksRunning.get(issueId);

		if (linkedTaskRunning == null) {
			// build path
			createNewTask(context, issueId, zavePartXmlUrl, zavePartFileUrl, taskInfo, zaveType, firstDownlaodedPart, linkedTask, zaves, metadatas);
		} else {

			// move the running task to the front of the queue
			_taskManagerProxy.putFirst(linkedTaskRunning);

		}
	}

	private void createNewTask(Context context, String issueId, String zavePartXmlUrl, String zavePartFileUrl, TaskInfo taskInfo, ZaveType zaveType, String firstDownlaodedPart,
			Task<?, ?, ?> linkedTask, List<ZavePart> zaves, HashMap<String, Object> metadatas) {

		@SuppressWarnings({ "rawtypes", "unchecked" })
		Task<?, ?, ?> cancelLastTaskFound = null;

		String finalPathString = _pathBuilder.buildPathFromId(_context, issueId);

		if (linkedTask != null) {
			cancelLastTaskFound = linkedTask;
		}

		try {
			final File finalPathFile = new File(finalPathString);
			final String finalPath = finalPathString;
			final TaskInfo taskInfoTmp = taskInfo;
			final String issueIdTmp = issueId;
			final HashMap<String, Object> metadatasTmp = metadatas;

			// Every task of a chain carries this map. The listeners read the id under
			// TAG_KEY_TASK_ID and the metadatas from the head task's copy.
			HashMap<String, Object> someTag = new HashMap<String, Object>() {
				private static final long serialVersionUID = 8011043291339396960L;
				{
					put(TAG_KEY_TASK_INFO, taskInfoTmp);
					put(TAG_KEY_ISSUE_ID, issueIdTmp);
					put(TAG_KEY_METADATAS, metadatasTmp);
					put(TAG_KEY_TASK_ID, issueIdTmp);
				}
			};

			// If the destination does not exist yet, the first part is downloaded. Otherwise it is
			// already on disk, so a multipart zave goes straight to building its remaining parts
			// and a single-part zave is reported complete.
			if (!finalPathFile.exists()) {

				DownloadUrlTask downloadUrlTask = new DownloadUrlTask(context, zavePartXmlUrl, finalPath);
				downloadUrlTask.setTag(someTag);

				if (zaveType.equals(ZaveType.MULTIPART)) {

					ZavePartBuilderTask zavePartBuilderTask = new ZavePartBuilderTask(context, finalPath, zavePartXmlUrl, zavePartFileUrl);
					// The builder gets its own shallow copy of the tag. Entries written later into
					// one map are not seen in the other, but both share the same metadatas object.
					zavePartBuilderTask.setTag(someTag.clone());

					if (!TextUtils.isEmpty(firstDownlaodedPart)) {
						zavePartBuilderTask.setFirstDownloadedPart(firstDownlaodedPart);
					}

					downloadUrlTask.linkedTo(zavePartBuilderTask, true);
					zavePartBuilderTask.addWeakCompleteListener(_firstPartCompleteEvent);

					if (zaves != null) {
						List<ZavePart> partList = new ArrayList<ZavePart>(zaves);
						ZavePart firstPart = partList.remove(0);

						// This also writes the total size into every part of the caller's list,
						// the first part included.
						long totalSize = computeZaveMultiPartSize(zaves);

						// Share of the whole zave taken by the first part, in percent. Example: a
						// 20 MB first part in 100 MB total gives 20.0, so the download weighs
						// 19.8, the builder 0.2, and the remaining parts get a total of 80. The
						// list must not be empty: remove(0) then throws, and the catch below
						// reports it through performException.
						double globalPercent = firstPart.getZavePartSize() * 100L / (totalSize * 1.0f);
						zavePartBuilderTask.setParts(partList);

						downloadUrlTask.setFileSize(firstPart.getZavePartSize());

						// the download takes 99% of the first part share, the builder 1%
						downloadUrlTask.setProgressWeight(0.99 * globalPercent);
						zavePartBuilderTask.setProgressWeight(0.01 * globalPercent);
						// the remaining parts fill the rest of the total
						zavePartBuilderTask.setTotalProgress((int) (100.0 - globalPercent));

					} else {
						// No part sizes known: the first part is given 15% of the total
						downloadUrlTask.setProgressWeight(14.0);
						zavePartBuilderTask.setProgressWeight(1.0);
						zavePartBuilderTask.setTotalProgress(85); // the remaining parts add a total of 85%
					}

				} else {

					downloadUrlTask.setProgressWeight(100.0);

					// Follow-up task that writes the ".downloaded" marker. isDownloaded checks
					// this marker before anything else.
					Task<String, SimpleProgress, String[]> bidoule = new Task<String, SimpleProgress, String[]>() {

						@Override
						protected String[] process(String sender) throws IOException {
							File readableFile = new File(finalPath + File.separator + ".downloaded");

							if (!readableFile.exists()) {
								readableFile.createNewFile();

							}

							return null;
						}
					};
					bidoule.setProgressWeight(0.1);

					if (cancelLastTaskFound != null) {
						// Only the single-part path chains the caller's linkedTask. In the
						// multipart path it is not used.
						bidoule.linkedTo((Task<String[], ?, ?>) cancelLastTaskFound, true);
					}

					downloadUrlTask.linkedTo(bidoule, true);

				}

				// With a size of 100, the weights and the progress formula work directly in
				// percent.
				downloadUrlTask.getGlobalProgress().setSize(100);
				// Listeners are attached to the chain head before the task is posted, so the first
				// events are not missed.
				bindTask(downloadUrlTask);
				_idToFirstLinkedTasksRunning.put(issueId, downloadUrlTask);

				_taskManagerProxy.postSerial(downloadUrlTask);
				// postSerial queues the chain, and putFirst then moves it to the front.
				_taskManagerProxy.putFirst(downloadUrlTask);

			} else {
				if (zaveType.equals(ZaveType.MULTIPART)) {

					ZavePartBuilderTask bouse = new ZavePartBuilderTask(context, finalPath, zavePartXmlUrl, zavePartFileUrl);
					bouse.getGlobalProgress().setSize(100);

					if (zaves != null) {
						List<ZavePart> partList = new ArrayList<ZavePart>(zaves);
						ZavePart firstPart = partList.remove(0);
						long totalSize = computeZaveMultiPartSize(zaves);

						double globalPercent = firstPart.getZavePartSize() * 100L / (totalSize * 1.0f);
						bouse.setParts(partList);
						// The first part is already on disk, so its share counts as done from the
						// start. Example: 20 of 100 MB gives 20.
						bouse.getGlobalProgress().addGlobalProgress(globalPercent);

					} else {
						bouse.setTotalProgress(85);
						// Same 15/85 split as a fresh download whose part sizes are unknown.
						bouse.getGlobalProgress().addGlobalProgress(15.0);
					}
					bindTask(bouse);
					bouse.setTag(someTag.clone());

					if (!TextUtils.isEmpty(firstDownlaodedPart)) {
						bouse.setFirstDownloadedPart(firstDownlaodedPart);
					}
					_idToFirstLinkedTasksRunning.put(issueId, bouse);

					_taskManagerProxy.postSerial(bouse);
					_taskManagerProxy.putFirst(bouse);

					// linkedTaskOngoing is true because the builder for the remaining parts has
					// just been queued.
					performFirstPartCompleted(issueId, metadatas, true);
				} else {
					// Listeners are notified before the marker file is written. A failure to
					// create the marker reaches performException after onCompleted has already
					// fired.
					performCompleted(issueId, metadatas);
					File readableFile = new File(finalPath + File.separator + ".downloaded");

					if (!readableFile.exists()) {
						readableFile.createNewFile();
					}
				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			performException(issueId, metadatas, e);
		} catch (Exception e) {
			e.printStackTrace();
			performException(issueId, metadatas, e);
		}
	}

	/**
	 * Return, if exist, the task that download the zave
	 * 
	 * @param issueId
	 *            the id of the zave to get the downlaoding task
	 * @return the task associated to the download or <code>null</code>
	 */
	@Deprecated
	public Task<?, ?, ?> getTaskFromIssueId(String issueId) {
		return getTaskFromZaveId(issueId);
	}

	/**
	 * Return, if exist, the task that download the zave
	 * 
	 * @param zaveId
	 *            the id of the zave to get the downlaoding task
	 * @return the task associated to the download or <code>null</code>
	 */
	public Task<?, ?, ?> getTaskFromZaveId(String zaveId) {
		return _idToFirstLinkedTasksRunning.get(zaveId);
	}

	/**
	 * Check if the zave is correctly downloaded on the phone
	 * 
	 * @param zaveId
	 *            the id of the zave
	 * @return <code>true</code> if the zave is present on the phone, <code>false</code> otherwise
	 */
	public boolean isDownloaded(String zaveId) {
		String currentPath = _pathBuilder.buildPathFromId(_context, zaveId);
		return isDownloaded(zaveId, currentPath, null);
	}

	/**
	 * Check if the zave is correctly downloaded on the phone
	 * 
	 * @param zaveId
	 *            the id of the zave
	 * @param zavePartUrl
	 *            the url to the zave parts or the zave multipart xml
	 * @return <code>true</code> if the zave is present on the phone, <code>false</code> otherwise
	 */
	public boolean isDownloaded(String zaveId, String zavePartUrl) {
		String currentPath = _pathBuilder.buildPathFromId(_context, zaveId);
		return isDownloaded(zaveId, currentPath, zavePartUrl);
	}

	/**
	 * Check if the zave is correctly downloaded on the phone
	 * 
	 * @param zaveId
	 *            the id of the zave
	 * @param currentPath
	 *            the final path of the zave
	 * @param zavePartUrl
	 *            the url to the zave parts or the zave multipart xml, maybe the id of the zave
	 * @return <code>true</code> if the zave is present on the phone, <code>false</code> otherwise
	 */
	public boolean isDownloaded(String zaveId, String currentPath, String zavePartUrl) {

		// An empty id or an empty path is never reported as downloaded.
		if (TextUtils.isEmpty(zaveId) || TextUtils.isEmpty(currentPath)) {
			return false;
		}
		if (TextUtils.isEmpty(currentPath)) {
			return false;
		}
		// The marker file is a fast path. Without it, the persisted part list is checked against
		// the files in the part folder.
		File readableFile = new File(currentPath + File.separator + ".downloaded");
		boolean markedAsOK = readableFile.exists();

		if (!markedAsOK) {
			List<ZavePart> zaveParts = ZavePartPersistor.getParts(currentPath, zavePartUrl);
			// A null part list means there is no part information, and the zave stays not
			// downloaded.
			if (zaveParts != null) {
				File currentFile = new File(currentPath);

				if (currentFile.exists()) {
					if (zaveParts.size() == 0) {
						// No part listed: nothing left to download
						markedAsOK = true;
					} else {
						File zavePartDir = new File(currentPath + File.separator + ZAVE_PART_FOLDER + File.separator);

						// list() returns null when the path is not a readable directory. That case
						// is treated as not downloaded.
						if (zavePartDir.exists() && zavePartDir.list() != null) {

							List<String> zavePartList = new ArrayList<String>(Arrays.asList(zavePartDir.list()));

							boolean atLeastOneNotDownloaded = false;

							// This reverses the returned list in place. The order only decides
							// which missing part ends the loop first.
							Collections.reverse(zaveParts);
							for (ZavePart zavePartResolver : zaveParts) {

								if (!zavePartList.contains(zavePartResolver.getId())) {
									atLeastOneNotDownloaded = true;
									break;
								}
							}

							// Every part is present in the part folder
							if (!atLeastOneNotDownloaded) {
								markedAsOK = true;
							}
						}
					}
				}
			}

			// Once verified, the marker is written so later calls take the fast path. If writing
			// fails, it is only logged and the result stays true.
			if (markedAsOK) {
				try {
					readableFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return markedAsOK;

	}

	/**
	 * Check if we have the first part of the zave
	 * 
	 * @param zaveId
	 *            the id of the zave to get
	 * @return <code>true</code> if the zave part has been download, <code>false</code> otherwise.
	 */
	public boolean isFirstPartDownloaded(String zaveId) {

		// True as soon as the destination folder exists, whatever it contains.
		final String currentPath = _pathBuilder.buildPathFromId(_context, zaveId);

		return new File(currentPath).exists();
	}

	/**
	 * Check if the zave is valid
	 * 
	 * @param zaveId
	 *            The id of the zave
	 * @return <code>true</code> if the zave is valid, <code>false</code> if not
	 */
	public boolean isValid(String zaveId) {
		String currentPath = _pathBuilder.buildPathFromId(_context, zaveId);
		File zaveFolder = new File(currentPath);
		return ZaveMemoryService.isValid(zaveFolder);
	}

	/**
	 * Bind a crached task to the zave manager listener
	 * 
	 * @param task
	 *            the task to bind
	 */
	public void bindTask(Task<?, ?, ?> task) {

		// Listeners go on the head of the chain. Removing them first keeps a repeated bindTask on
		// the same chain from registering each one twice.
		Task<?, ?, ?> firstParent = task.head();

		firstParent.removeWeakCancelListener(_cancelListener);
		firstParent.removeWeakExceptionListener(_exceptionListener);
		firstParent.removeWeakGlobalProgressListener(_globalProgressListener);
		firstParent.removeWeakAllTasksCompleteListener(_allTasksCompletedListener);

		firstParent.addWeakCancelListener(_cancelListener);
		firstParent.addWeakExceptionListener(_exceptionListener);
		firstParent.addWeakGlobalProgressListener(_globalProgressListener);
		firstParent.addWeakAllTasksCompleteListener(_allTasksCompletedListener);
	}

	/**
	 * Return the ids of the zaves whose download task is running
	 * 
	 * @return a list of zave ids
	 */
	public List<String> getBindedIssues() {
		// Returns a copy, so callers cannot change the tracking map.
		List<String> bindedIssues = new ArrayList<String>();
		bindedIssues.addAll(_idToFirstLinkedTasksRunning.keySet());
		return bindedIssues;
	}

	/**
	 * Return the list of currently running tasks of download
	 * 
	 * @return a list of task
	 */
	public Iterator<Task<?, ?, ?>> getTasks() {

		return _taskManagerProxy.getTasks();
	}

	private long computeZaveMultiPartSize(final List<ZavePart> zavePartsList) {
		long totalSize = getTotalSize(zavePartsList);

		for (ZavePart zavePart : zavePartsList) {
			zavePart.setZaveSize(totalSize);
		}

		return totalSize;
	}

	/**
	 * An empty list gives 0.
	 */
	private long getTotalSize(List<ZavePart> zaveParts) {
		long totalPartSize = 0;

		for (ZavePart zaveResolver : zaveParts) {
			totalPartSize += zaveResolver.getZavePartSize();
		}

		return totalPartSize;
	}

	private int getGlobalProgress(Task<?, ?, ?> task, GlobalProgress globalProgress) {
		int percentGlobal = -1;
		if (task.isCancelled()) {
			return percentGlobal;
		}

		if (globalProgress.getProgress() instanceof SimpleProgress) {
			SimpleProgress p = (SimpleProgress) globalProgress.getProgress();

			int prog = p.getProgress().intValue();

			// When the size is 100, as set on every chain built here, this is the accumulated
			// global progress plus this task's weight times its own progress over 100. Example:
			// accumulated 20, weight 19.8, progress 50 gives 20 + 9.9 = 29.9.
			double globalProgressValue = (100 / globalProgress.size()) * (globalProgress.getGlobalProgress()) + ((task.getProgressWeight() * prog) / globalProgress.size());
			// Adding 0.5 before the int cast rounds to the nearest percent (29.9 becomes 30). The
			// value is capped at 100.
			globalProgressValue = Math.min(100.0, globalProgressValue + 0.5);

			percentGlobal = (int) globalProgressValue;
		}

		return percentGlobal;
	}

	private int getFirstPartProgress(Task<?, ?, ?> task, GlobalProgress globalProgress) {
		int percentFirstPart = -1;
		if (task.isCancelled()) {
			return percentFirstPart;
		}

		if (globalProgress.getProgress() instanceof SimpleProgress) {
			SimpleProgress p = (SimpleProgress) globalProgress.getProgress();
			int prog = p.getProgress().intValue();

			// Position 1 is the first task of the chain, so its own progress is the first part's
			// progress. Any later task runs after the first part is done, so it reports 100.
			if (task.getPosition() - 1 == 0) {
				percentFirstPart = prog;
			} else {
				percentFirstPart = 100;
			}

			percentFirstPart = Math.min(100, percentFirstPart);
		}

		return percentFirstPart;
	}

	private void performProgress(String issueId, HashMap<String, Object> metadatas, int percentGlobal, int percentFirstPart) {

		for (ZaveDownloadListener listener : _deprecatedListeners) {
			listener.onProgressChanged(issueId, percentGlobal, percentFirstPart);
		}

		for (ZaveDownloadManagerListener listener : _listeners) {
			listener.onProgressChanged(issueId, metadatas, percentGlobal, percentFirstPart);
		}
	}

	private void performCompleted(String issueId, HashMap<String, Object> metadatas) {
		for (ZaveDownloadListener listener : _deprecatedListeners) {
			listener.onCompleted(issueId);
		}

		for (ZaveDownloadManagerListener listener : _listeners) {
			listener.onCompleted(issueId, metadatas);
		}
	}

	private void performCanceled(String issueId, HashMap<String, Object> metadatas) {
		for (ZaveDownloadListener listener : _deprecatedListeners) {
			listener.onCanceled(issueId);
		}

		for (ZaveDownloadManagerListener listener : _listeners) {
			listener.onCanceled(issueId, metadatas);
		}
	}

	private void performException(String issueId, HashMap<String, Object> metadatas, Exception e) {
		for (ZaveDownloadListener listener : _deprecatedListeners) {
			listener.onExceptionOccurred(issueId, e);
		}

		for (ZaveDownloadManagerListener listener : _listeners) {
			listener.onExceptionOccurred(issueId, metadatas, e);
		}
	}

	private void performFirstPartCompleted(String issueId, HashMap<String, Object> metadatas, boolean linkedTaskOngoinaaag) {
		for (ZaveDownloadListener listener : _deprecatedListeners) {
			listener.onFirstPartCompleted(issueId, linkedTaskOngoinaaag);
		}

		for (ZaveDownloadManagerListener listener : _listeners) {
			listener.onFirstPartCompleted(issueId, metadatas, linkedTaskOngoinaaag);
		}
	}

	@Deprecated
	public long getDownloadTaskIDForIssueID(String issueId) {
		return getDownloadTaskIdForZaveId(issueId);
	}

	/**
	 * Return the id of the task downloading the zave
	 * 
	 * @param zaveId
	 *            the id of the zave to retrieve the task downloading
	 * @return the id of the task or <code>-1</code> if there is no downloading task
	 */
	public long getDownloadTaskIdForZaveId(String zaveId) {
		// -1 when no task is tracked for the id.
		long taskId = -1;

		Task<?, ?, ?> task = _idToFirstLinkedTasksRunning.get(zaveId);

		if (task != null) {
			taskId = task.getId();
		}

		return taskId;
	}

	/**
	 * Compute the global progress of the download in the range [0, 100]
	 * 
	 * @param zaveId
	 *            the id of the zave to check
	 * @return the percentage of donwload already done
	 */
	public int getGlobalProgress(String zaveId) {

		int progress = 0;

		// A tracked zave returns the last value stored by the progress listener, or 0 before the
		// first event.
		Task<?, ?, ?> firstLinkedTask = _idToFirstLinkedTasksRunning.get(zaveId);
		if (firstLinkedTask != null) {
			HashMap<String, Object> someTag = (HashMap<String, Object>) firstLinkedTask.head().getTag();
			if (someTag != null) {
				Integer tmp = (Integer) someTag.get(TAG_KEY_GLOBAL_PROGRESS_ID);
				if (tmp != null) {
					progress = tmp;
				}
			}
		} else {
			String currentPath = _pathBuilder.buildPathFromId(_context, zaveId);
			List<ZavePart> zaveParts = null;

			// Default split when part sizes are unknown: 15% for the first part and 85% for the
			// rest, as in createNewTask.
			double percentForMultiPart = 85.0;
			double percentForMonoPart = 100.0 - percentForMultiPart;

			double completionPercent = percentForMonoPart;

			File zaveFolder = new File(currentPath);
			boolean zaveFolderExists = zaveFolder.exists();
			if (zaveFolderExists) {
				zaveParts = ZavePartPersistor.getParts(currentPath, null);
				if (zaveParts != null && zaveParts.size() > 0) {

					// The listed parts' share of the zave size stored on the first of them.
					// Example: parts summing to 80 of 100 give 80 for the parts, and the other 20
					// counts as done.
					double size = getTotalSize(zaveParts) * 100L / (zaveParts.get(0).getZaveSize() * 1.0f);

					percentForMultiPart = size;
					percentForMonoPart = 100.0 - size;
					completionPercent = percentForMonoPart;
				}

				// A builder built only to read how much of the given parts share is already
				// complete on disk. It is never posted.
				ZavePartBuilderTask fakeTask = new ZavePartBuilderTask(null, currentPath, "", null);
				fakeTask.setTotalProgress((int) percentForMultiPart);

				double completionPercentMultiPart = fakeTask.getCompletionPercent();
				completionPercent = completionPercent + completionPercentMultiPart;

				// Adding 0.5 rounds to the nearest percent. A missing folder leaves 0.
				progress = (int) (completionPercent + 0.5);
			}
		}

		return progress;
	}

	/**
	 * Compute the first part progress of the download in the range [0, 100]
	 * 
	 * @param zaveId
	 *            the id of the zave to check
	 * @return the percentage of donwload already done of the first part
	 */
	public int getFirstPartProgress(String zaveId) {

		int progress = 0;

		Task<?, ?, ?> firstLinkedTask = _idToFirstLinkedTasksRunning.get(zaveId);

		if (firstLinkedTask != null) {
			HashMap<String, Object> someTag = (HashMap<String, Object>) firstLinkedTask.head().getTag();
			if (someTag != null) {
				Integer tmp = (Integer) someTag.get(TAG_KEY_FIRST_PART_PROGRESS_ID);
				if (tmp != null) {
					progress = tmp;
				}
			}
		} else {
			String currentPath = _pathBuilder.buildPathFromId(_context, zaveId);
			File zaveFolder = new File(currentPath);
			boolean zaveFolderExists = zaveFolder.exists();
			// An untracked zave whose folder exists has its first part complete.
			if (zaveFolderExists) {
				progress = 100;
			}
		}

		return progress;
	}

	/**
	 * Return the final destination path of the fodler with the zave
	 * 
	 * @param zaveId
	 *            The id of the zave
	 * @return the path where the zave id or will be
	 */
	public String getFinalDestPath(String zaveId) {
		return _pathBuilder.buildPathFromId(_context, zaveId);
	}

	/**
	 * Return a list of downloaded zaves in folder
	 * 
	 * @param folderPath
	 *            the path to the zave folder
	 * @return list of downloaded zaves
	 */
	public List<String> getDownloadedZaves(String folderPath) {

		List<String> indexDownloadedList = new ArrayList<String>();

		// An empty path gives an empty list rather than null.
		if (TextUtils.isEmpty(folderPath)) {
			return indexDownloadedList;
		}

		File parttDownloadedFile = new File(folderPath);
		if (parttDownloadedFile.exists()) {
			String[] zavesDownloaded = parttDownloadedFile.list();

			if (zavesDownloaded != null) {
				List<String> indexDownloadedListTmp = new ArrayList<String>(Arrays.asList(zavesDownloaded));

				// For all index downloaded
				for (String index : indexDownloadedListTmp) {

					if (!TextUtils.isEmpty(index)) {
						// Test existence of metadata file
						File metadataFile = new File(folderPath + File.separator + index + File.separator + "documentInfo.proj");
						if (!metadataFile.exists()) {
							metadataFile = new File(folderPath + File.separator + index + File.separator + "documentInfo.xml");
						}

						if (metadataFile.exists()) {
							if (isDownloaded(index)) {
								indexDownloadedList.add(index);
							}
						}
					}
				}
			}
		}

		return indexDownloadedList;
	}

	/**
	 * Return the size of the zave
	 * 
	 * @param zaveId
	 *            The id of the zave
	 * 
	 * @return the size of the zave
	 */
	public long getSize(String zaveId) {
		String finalPath = _pathBuilder.buildPathFromId(_context, zaveId);
		return FileUtils.dirSize(new File(finalPath));
	}

	/**
	 * Rename the old .zavepart folder to .zavePart, create it if missing and return its path
	 */
	public static String createZavePartFolder(String parentPath) {
		File zaveDirNewXml = new File(parentPath + File.separator + ZAVE_PART_FOLDER_OLD + File.separator);
		File zaveDir = new File(parentPath + File.separator + ZAVE_PART_FOLDER + File.separator);

		// The old folder is renamed only when the new one is absent. If both exist, the old one is
		// left in place. The result of renameTo is not checked.
		if (zaveDirNewXml.exists() && !zaveDir.exists()) {
			zaveDirNewXml.renameTo(zaveDir);
		}

		if (!zaveDir.exists()) {
			// mkdir creates only the last level, so parentPath must already exist.
			zaveDir.mkdir();
		}

		return zaveDir.getAbsolutePath();
	}

}
