/*
 * Tracks how much storage downloaded issues use and deletes issues once a limit kept in
 * SharedPreferences is exceeded. A finished download reaches onCompleted, which looks the issue up
 * in the background and then queues checkMemoryAfterDownload on a single-thread executor. That
 * check picks deletion candidates, either from the listener or from a default read-state order,
 * and drops the issue just downloaded. It then recomputes sizes and either lets the listener show
 * its own dialog or calls removeIssuesAfterCheckMemory at once. The fields holding the candidates,
 * sizes, running total and current identifier are shared between these steps and threads, and each
 * removal pass clears them afterwards; the cleanIssues variants instead delete directories in an
 * AsyncTask guarded by _isCleaning.
 */
package com.ralvavan.dp.kioskwidgets.memory;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.os.IExecutor;
import com.ralvavan.utils.os.SingleThreadExecutor;
import com.ralvavan.utils.os.Task;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MemoryController extends KioskController implements
		ZaveDownloadManager.ZaveDownloadListener {

	private static final String LOG_TAG = "MemoryController";

	protected static MemoryController _instance = null;

	/**
	 * Running total of the positive sizes reported by ZaveDownloadManager.getSize for downloaded
	 * issues; removeIssuesAfterCheckMemory lowers it as it deletes.
	 */
	protected float _memoryDownlodedIssues;
	/**
	 * Id of the issue whose download just finished; checkMemoryAfterDownload keeps that issue off
	 * the candidate list, and every pass resets this to null.
	 */
	protected String _issueIdentifier;
	protected ZaveDownloadManager _zaveDownloadManager;
	/**
	 * Issue id to size, filled by checkMemoryAfterDownload and read by
	 * removeIssuesAfterCheckMemory to lower the running total.
	 */
	protected HashMap<String, Float> _issuesSizeDictionary;
	protected List<MemoryUpdateListener> _memoryUpdateListeners;
	protected MemoryControllerListener _memoryControllerListener;
	/**
	 * Deletion candidates in the order they will be removed, kept between the check and a later
	 * removeIssuesAfterCheckMemory call.
	 */
	protected List<Issue> _issuesAfterDownloadArray;

	private static final String MEMORY_CONTROLLER_PREFERENCES = "KioskMemoryPreferences";
	private static String MAX_MEMORY_KEY = "KioskMemoryMaxLimit";

	/**
	 * Static and single-threaded, so memory checks queued by checkMemoryWithIdentifier run one at
	 * a time, in order.
	 */
	protected static IExecutor _executor = new SingleThreadExecutor();

	private Comparator<Issue> _publicationDateIssueComparator;
	/**
	 * Set on the calling thread and cleared in onPostExecute; a cleanIssues call made while it is
	 * set returns at once and reports no deletions.
	 */
	private boolean _isCleaning = false;

	protected Task<Void, Void> _task;

	/**
	 * Lazily creates the singleton without synchronization. The application context is stored, so
	 * the instance does not keep the caller's own context.
	 */
	public static MemoryController getInstance(Context context) {

		if (_instance == null) {
			_instance = new MemoryController(context.getApplicationContext());
		}

		return _instance;
	}

	protected MemoryController(Context context) {
		super(context);

		_zaveDownloadManager = ZaveDownloadManager.getInstance(_context);
		_zaveDownloadManager.addListener(this);

		_issuesAfterDownloadArray = new ArrayList<Issue>();
		_issuesSizeDictionary = new HashMap<String, Float>();
		_memoryUpdateListeners = new ArrayList<MemoryUpdateListener>();

		// Orders by publication date, oldest first. It never returns 0, so issues with equal dates
		// stay separate keys in a TreeMap, with the first argument ranked lower.
		_publicationDateIssueComparator = new Comparator<Issue>() {

			@Override
			public int compare(Issue o1, Issue o2) {

				long diff = o1.getPublicationDate().getTime()
						- o2.getPublicationDate().getTime();
				return (diff > 0) ? 1 : -1;
			}
		};
	}

	private void performOnIssuesDeleted(List<Issue> deletedIssues) {
		if (_memoryControllerListener != null) {
			_memoryControllerListener.onIssuesDeleted(deletedIssues);
		}
	}

	public void addMemoryUpdateListener(MemoryUpdateListener listener) {

		if (!_memoryUpdateListeners.contains(listener)) {
			_memoryUpdateListeners.add(listener);
		}
	}

	/**
	 * Recomputes only the running total from issues currently on disk; sizes of 0 or less are left
	 * out, and an empty or null lookup sets the total to 0.
	 */
	public void checkDownloadIssueSize() {

		List<String> issueIdDownloaded = ZaveDownloadManager.getInstance(
				_context).getDownloadedZaves(KioskConstants.PATH_DIR);

		List<Issue> downloadedIssueList;

		Set<String> issuesId = new HashSet<String>();
		issuesId.addAll(issueIdDownloaded);
		downloadedIssueList = _kkController.getIssuesWithIds(issuesId);

		if (downloadedIssueList != null && downloadedIssueList.size() > 0) {

			HashMap<String, Float> issueSizeDictionary = new HashMap<String, Float>();
			float totalSize = 0;

			for (Issue issue : downloadedIssueList) {

				float size = ZaveDownloadManager.getInstance(_context).getSize(
						issue.getId());

				if (size > 0) {

					issueSizeDictionary.put(issue.getId(), size);
					totalSize += size;
				}
			}
			_memoryDownlodedIssues = totalSize;
		} else {
			_memoryDownlodedIssues = 0;
		}
	}

	/**
	 * Runs on the executor thread. The listener callbacks go through SafeHandler.postAndWaitInUI,
	 * and the lines after each call read the lists those runnables fill, so this relies on that
	 * call returning only after the runnable has run.
	 */
	public void checkMemoryAfterDownload() {

		final long memory = getMaxMemory();

		// getMaxMemory returns -1 when no limit was ever stored; a limit of 0 or less skips the
		// whole check and only clears the identifier.
		if (memory > 0) {

			final List<Issue> removeIssues = new ArrayList<Issue>();

			List<Issue> issuesArray = new ArrayList<Issue>();
			if (_memoryControllerListener != null) {

				final List<Issue> issuesArrayTmp = issuesArray;
				SafeHandler.getInstance().postAndWaitInUI(new Runnable() {

					@Override
					public void run() {

						issuesArrayTmp.addAll(_memoryControllerListener
								.eligibleIssuesForCleanup());

					}
				});
			}

			// An empty listener answer, or no listener at all, falls back to
			// defaultArrayForCleanup.
			removeIssues
					.addAll((issuesArray.size() <= 0) ? defaultArrayForCleanup()
							: issuesArray);

			if (removeIssues.size() > 0) {

				final Issue downloadedIssue = _kkController
						.getIssue(_issueIdentifier);

				// Iterating a copy lets the loop remove entries from removeIssues without changing
				// the list it walks.
				final List<Issue> checkValidateRemoveIssues = new ArrayList<Issue>();
				checkValidateRemoveIssues.addAll(removeIssues);

				SafeHandler.getInstance().postAndWaitInUI(new Runnable() {

					@Override
					public void run() {

						// A candidate stays in removeIssues only if it is not the downloaded issue
						// (or that issue was not found, or it is the sole candidate) and the
						// listener is absent or allows it. Example: candidates A and B, downloaded
						// B, listener allows both, so only A remains.
						for (Issue actualIssue : checkValidateRemoveIssues) {

							if (downloadedIssue == null
									|| (downloadedIssue != null && !downloadedIssue
											.getId().equalsIgnoreCase(
													actualIssue.getId()))
									|| checkValidateRemoveIssues.size() == 1) {

								if (_memoryControllerListener == null
										|| (_memoryControllerListener != null && _memoryControllerListener
												.canSuppressIssue(actualIssue))) {

									continue;
								}
							}

							removeIssues.remove(actualIssue);
						}
					}
				});

				// The snapshot is kept in fields because removeIssuesAfterCheckMemory may run
				// later, outside this method.
				_issuesAfterDownloadArray.clear();
				_issuesAfterDownloadArray.addAll(removeIssues);
				_issueIdentifier = null;

				List<String> issueIdDownloaded = ZaveDownloadManager
						.getInstance(_context).getDownloadedZaves(
								KioskConstants.PATH_DIR);
				List<Issue> downloadedIssueList;

				Set<String> issuesId = new HashSet<String>();
				issuesId.addAll(issueIdDownloaded);
				downloadedIssueList = _kkController.getIssuesWithIds(issuesId);

				if (downloadedIssueList != null
						&& downloadedIssueList.size() > 0) {

					HashMap<String, Float> issueSizeDictionary = new HashMap<String, Float>();

					float totalSize = 0;

					for (Issue selectedIssue : downloadedIssueList) {

						float size = ZaveDownloadManager.getInstance(_context)
								.getSize(selectedIssue.getId());

						if (size > 0) {

							issueSizeDictionary.put(selectedIssue.getId(),
									size);
							totalSize += size;
						}
					}
					// Sizes are refreshed after candidate selection, so the total reflects the
					// download that just completed.
					_issuesSizeDictionary.clear();
					_issuesSizeDictionary.putAll(issueSizeDictionary);
					_memoryDownlodedIssues = totalSize;

					SafeHandler.getInstance().postAndWaitInUI(new Runnable() {

						@Override
						public void run() {

							// When the listener wants to ask, its dialog is shown only if there
							// are candidates and the total is over the limit; otherwise nothing is
							// removed here. No listener, or a false answer, removes at once.
							if (_memoryControllerListener != null
									&& _memoryControllerListener
											.askPermissionToRemoveOldIssues()) {

								if (_issuesAfterDownloadArray.size() > 0) {

									if (_memoryDownlodedIssues > memory) {
										_memoryControllerListener
												.askRemoveWithOwnDialog();
									}
								}

							} else {
								removeIssuesAfterCheckMemory();
							}
						}
					});

				}

			}
		} else {

			_issueIdentifier = null;
		}
	}

	/**
	 * Sets the identifier inside the background task, so it is in place when
	 * checkMemoryAfterDownload reads it; postExecute clears it again.
	 */
	protected void checkMemoryWithIdentifier(final String identifier) {

		_task = new Task<Void, Void>(null) {

			@Override
			public Void doInBackground() {

				_issueIdentifier = identifier;
				checkMemoryAfterDownload();
				return null;
			}

			@Override
			public void postExecute(Void result) {

				_issueIdentifier = null;
			}
		};

		_task.executeOnExecutor(_executor);
	}

	public void cleanIssues(String pathSrc) {
		cleanIssues(pathSrc, _publicationDateIssueComparator);
	}

	/**
	 * Deletes every downloaded issue the filter accepts, walking them oldest first, and reports
	 * only directories whose deletion succeeded. A null filter deletes nothing but still fires
	 * onIssuesDeleted with an empty list.
	 */
	public void cleanIssues(String pathSrc, IssueFilter filter) {

		if (_isCleaning) {
			return;
		}

		_isCleaning = true;

		new AsyncTask<Void, Void, Void>() {

			private List<Issue> _deletedIssues;

			@Override
			protected Void doInBackground(Void... params) {

				_deletedIssues = new ArrayList<Issue>();

				if (filter != null) {

					TreeMap<Issue, Long> sortedIssueMap = getDownloadedIssuesAndSizes(
							pathSrc, _publicationDateIssueComparator);

					Log.v(LOG_TAG,
							"--- deleting ------------------------");

					for (Map.Entry<Issue, Long> entrySet : sortedIssueMap
							.entrySet()) {

						if (filter.accept(entrySet.getKey())) {

							if (!FileUtils.deleteDirectory(ZaveDownloadManager
									.getInstance(_context).getFinalDestPath(
											entrySet.getKey().getId()))) {
								Log.w(LOG_TAG,
										"error when deleting issue : "
												+ entrySet.getKey().getId());
							} else {
								_deletedIssues.add(entrySet.getKey());

								Log.v(LOG_TAG,
										"issue deleted : "
												+ entrySet.getKey().getId());
							}
						} else {

							Log.v(LOG_TAG,
									"issue ignored : "
											+ entrySet.getKey().getId());
						}
					}

					Log.v(LOG_TAG,
							"-------------------------------------");
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				_isCleaning = false;

				performOnIssuesDeleted(_deletedIssues);
			}

		}.execute();

	}

	/**
	 * Walks issues in comparator order, adding each size to a running sum that includes already
	 * deleted issues, so every entry after the first overflow is deleted. Example: limit 100,
	 * sizes 40, 70, 10 give sums 40, 110, 120, so the last two go even though 10 alone would fit.
	 */
	public void cleanIssues(String pathSrc, Comparator<Issue> comparator) {

		if (_isCleaning) {
			return;
		}

		_isCleaning = true;

		new AsyncTask<Void, Void, Void>() {

			private List<Issue> _deletedIssues;

			@Override
			protected Void doInBackground(Void... params) {

				long memory = getMaxMemory();

				_deletedIssues = new ArrayList<Issue>();

				if (memory > 0) {

					TreeMap<Issue, Long> sortedIssueMap = getDownloadedIssuesAndSizes(
							pathSrc, comparator);

					long sizeOfIssuesKept = 0L;

					for (Map.Entry<Issue, Long> entrySet : sortedIssueMap
							.entrySet()) {

						sizeOfIssuesKept += entrySet.getValue();

						if (sizeOfIssuesKept > memory) {

							// Unlike the filter variant, the result of deleteDirectory is not
							// checked, so the issue is reported as deleted either way.
							FileUtils.deleteDirectory(KioskConstants
									.buildIssueFilePath(_context, entrySet
											.getKey().getId()));

							_deletedIssues.add(entrySet.getKey());
						}
					}

				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				_isCleaning = false;

				performOnIssuesDeleted(_deletedIssues);
			}

		}.execute();
	}

	/**
	 * Orders candidates as read issues first, then unread issues with a read date, then unread
	 * issues without one; inside each group the readDate order of the query is kept.
	 */
	protected List<Issue> defaultArrayForCleanup() {

		List<String> issueIdDownloaded = ZaveDownloadManager.getInstance(
				_context).getDownloadedZaves(KioskConstants.PATH_DIR);

		List<Issue> downloadedIssueList;

		Set<String> issuesId = new HashSet<String>();
		issuesId.addAll(issueIdDownloaded);

		HashMap<String, Boolean> ordersBy = new HashMap<String, Boolean>();
		ordersBy.put("readDate", true);

		downloadedIssueList = _kkController.getIssuesWithIds(issuesId, ordersBy);

		List<Issue> readIssue = new ArrayList<Issue>();
		List<Issue> notReadIssue = new ArrayList<Issue>();
		List<Issue> notReadHaventDateIssue = new ArrayList<Issue>();

		if (downloadedIssueList != null && downloadedIssueList.size() > 0) {

			for (Issue selectedIssue : downloadedIssueList) {

				if (selectedIssue.isRead()) {

					readIssue.add(selectedIssue);

				} else if (!selectedIssue.isRead()
						&& selectedIssue.getReadDate() != null) {

					notReadIssue.add(selectedIssue);

				} else if (!selectedIssue.isRead()
						&& selectedIssue.getReadDate() == null) {

					notReadHaventDateIssue.add(selectedIssue);
				}
			}
		}

		List<Issue> eligibleIssuesForCleanup = new ArrayList<Issue>();
		eligibleIssuesForCleanup.addAll(readIssue);
		eligibleIssuesForCleanup.addAll(notReadIssue);
		eligibleIssuesForCleanup.addAll(notReadHaventDateIssue);

		return eligibleIssuesForCleanup;
	}

	/**
	 * Maps each downloaded issue under pathSrc to the size of its destination directory. A null
	 * comparator always returns 1, so each new key goes after all others and the map keeps
	 * insertion order.
	 */
	public TreeMap<Issue, Long> getDownloadedIssuesAndSizes(String pathSrc,
			Comparator<Issue> comparator) {

		Comparator<Issue> comparatorTmp = comparator != null ? comparator
				: new Comparator<Issue>() {

					@Override
					public int compare(Issue lhs, Issue rhs) {
						return 1;
					}
				};

		TreeMap<Issue, Long> sortedIssueMap = new TreeMap<Issue, Long>(
				comparatorTmp);

		Set<String> issuesId = new HashSet<String>(ZaveDownloadManager
				.getInstance(_context).getDownloadedZaves(pathSrc));

		List<Issue> downloadedIssues = _kkController
				.getIssuesWithIds(issuesId);

		for (Issue issue : downloadedIssues) {

			sortedIssueMap.put(
					issue,
					FileUtils
							.dirSize(new File(
									ZaveDownloadManager.getInstance(_context)
											.getFinalDestPath(issue.getId()))));
		}

		Log.v(LOG_TAG,
				"--- issues --------------------------");

		for (Map.Entry<Issue, Long> entry : sortedIssueMap.entrySet()) {
			Log.v(LOG_TAG,
					"  * "
							+ entry.getKey().getId()
							+ " "
							+ new SimpleDateFormat("dd-MM-yyyy",
									Locale.FRENCH).format(entry.getKey()
									.getPublicationDate()) + " :  "
							+ entry.getValue() + " bit");
		}

		Log.v(LOG_TAG, "");

		return sortedIssueMap;

	}

	/**
	 * Returns -1 until setMaxMemory has been called; the same value is compared against both the
	 * float total and the directory-size sums.
	 */
	public long getMaxMemory() {

		SharedPreferences sharedPreferences = _context.getSharedPreferences(
				MEMORY_CONTROLLER_PREFERENCES, Context.MODE_PRIVATE);

		long maxMemory = sharedPreferences.getLong(MAX_MEMORY_KEY, -1);

		return maxMemory;
	}

	public float getMemoryDownlodedIssues() {
		return _memoryDownlodedIssues;
	}

	@Override
	public void onCanceled(String currentId) {
	}

	@Override
	public void onCompleted(final String issueID) {

		new AsyncTask<Void, Void, Void>() {
			Issue _issue;

			@Override
			protected Void doInBackground(Void... params) {

				_issue = _kkController.getIssue(issueID);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				if (_issue != null) {
					checkMemoryWithIdentifier(issueID);
				}
			}
		}.execute(null, null, null);
	}

	@Override
	public void onExceptionOccurred(String currentId, Exception exception) {
	}

	@Override
	public void onFirstPartCompleted(String currentId, boolean isCompleted) {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onProgressChanged(String currentId, int progress, int total) {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onStart() {
		ZaveDownloadManager.getInstance(_context).addListener(this);
	}

	@Override
	public void onStop() {
		ZaveDownloadManager.getInstance(_context).removeListener(this);
	}

	protected void performUpdateIssueAfterCheckMemory() {

		for (MemoryUpdateListener selectedListener : _memoryUpdateListeners) {

			selectedListener.onMemoryUpdateIssue();
		}
	}

	/**
	 * Fire-and-forget deletion on a new thread at priority 4, just below Thread.NORM_PRIORITY; the
	 * delete result is ignored, so callers go on before the files are gone.
	 */
	protected void removeDataForIssue(final Issue issue) {

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				FileUtils.deleteDirectory(KioskConstants.buildIssueFilePath(
						_context.getApplicationContext(), issue.getId()));
			}
		});

		thread.setPriority(4);

		thread.start();

	}

	/**
	 * Supresss old issue on device depend of MaxSize.
	 */
	public void removeIssuesAfterCheckMemory() {

		// The limit is read again here. If none is stored it is -1, so any total of 0 or more
		// exceeds it and every candidate is removed.
		long memory = getMaxMemory();

		List<Issue> deletedIssue = new ArrayList<Issue>();

		// Removes candidates in list order until the total falls to the limit. Example: limit 100,
		// total 130, candidates A(20), B(25), C(10): after A 110, after B 85, so C is kept.
		for (int i = 0; i < _issuesAfterDownloadArray.size()
				&& _memoryDownlodedIssues > memory; i++) {

			Issue issue = _issuesAfterDownloadArray.get(i);
			removeDataForIssue(issue);

			Float issueSize = _issuesSizeDictionary.get(issue.getId());
			// A candidate missing from the size map is still deleted but does not lower the total,
			// so the loop goes on to the next one.
			if (issueSize != null) {
				_memoryDownlodedIssues -= issueSize;
			}

			deletedIssue.add(issue);
		}

		// Listeners hear of deletions before the background deletion threads have necessarily
		// finished.
		performOnIssuesDeleted(deletedIssue);

		performUpdateIssueAfterCheckMemory();

		// Resetting the shared state ensures a later call without a new check removes nothing.
		_issueIdentifier = null;
		_issuesSizeDictionary.clear();
		_issuesAfterDownloadArray.clear();
	}

	public void removeMemoryUpdateListener(MemoryUpdateListener listener) {

		// Only the first entry equal to the listener is removed, which matches
		// addMemoryUpdateListener never adding duplicates.
		if (_memoryUpdateListeners.contains(listener)) {

			_memoryUpdateListeners.remove(listener);
		}

	}

	public void setMaxMemory(long memory) {

		SharedPreferences sharedPreferences = _context.getSharedPreferences(
				MEMORY_CONTROLLER_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();

		edit.putLong(MAX_MEMORY_KEY, memory);

		// commit writes synchronously, so a following getMaxMemory call sees the new value.
		edit.commit();
	}

	/**
	 * Returning true marks an issue for deletion in cleanIssues(String, IssueFilter).
	 */
	public static interface IssueFilter {

		public boolean accept(Issue issue);
	}

	public void setMemoryControllerListener(
			MemoryControllerListener memoryControllerListener) {
		this._memoryControllerListener = memoryControllerListener;
	}

}
