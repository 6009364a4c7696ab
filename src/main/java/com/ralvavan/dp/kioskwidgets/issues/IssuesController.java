/*
 * Abstract kiosk controller that keeps an in-memory list of IssueKiosk items in step with the
 * database and with ZaveDownloadManager, and turns user actions (buy, download, read, delete,
 * cancel) into purchase, download and delete work. Subclasses supply the raw issues and the
 * download TaskInfo. updateIssuesKioskFromDB loads and wraps them in an asynchronous task,
 * bindIssues rebuilds each source's download flags from the download manager, and the result
 * replaces _issuesList. Download callbacks find the issue and source again through ids stored in
 * the task metadata, update the SourceKiosk flags, then notify the issue's observers and the
 * registered IssuesControllerListeners. initialize runs before onResume, which registers receivers
 * and listeners that onPause removes.
 */
package com.ralvavan.dp.kioskwidgets.issues;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo.SourceKind;
import com.ralvavan.dp.connection.model.SourceInfo.SourceType;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskwidgets.dal.SettingsManager;
import com.ralvavan.dp.kioskwidgets.issues.IssueController.OnDeletedListener;
import com.ralvavan.dp.kioskwidgets.kiosk.ComplexReaderActionListener;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.kiosk.ReaderActionListener;
import com.ralvavan.dp.kioskwidgets.memory.MemoryController;
import com.ralvavan.dp.kioskwidgets.memory.MemoryUpdateListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.restore.RestoreManager;
import com.ralvavan.dp.kioskwidgets.restore.RestoreManager.RestoreListener;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.kiosk.R;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.ralvavan.utils.zave.ZaveDownloadManager.ZaveType;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

@Deprecated
public abstract class IssuesController extends KioskController implements KioskKitControllerListener, IssuesActionListener, ZaveDownloadManager.ZaveDownloadManagerListener, MemoryUpdateListener {

    private static final String TAG = "IssuesController";

	/**
	 * True while the SD card receiver is registered, so register and unregister each act once per
	 * pair; initialize clears it.
	 */
	protected boolean _registerSDCard;
	/**
	 * True while the connectivity receiver is registered; it plays the same role as
	 * _registerSDCard.
	 */
	protected boolean _registerConnectivity;
	/**
	 * Created lazily on registration and dropped after a successful unregister.
	 */
	protected BroadcastReceiver _connectivityReceiver;
	protected BroadcastReceiver _sdCardReceiver;
	
	/**
	 * Shared by all instances; deleteOldData posts the issue save to it once the background delete
	 * has finished.
	 */
	protected static final Handler sHandler = SafeHandler.getInstance().createHandler();
	
	/**
	 * Minimum gap in milliseconds between listener notifications in onProgressChanged.
	 */
	private static long REFRESH_MIN_DELAY = 2000L;
    /**
     * Time of the last throttled notification. It starts at 0, so the first progress event always
     * notifies. Example: events at t, t+1500 and t+2100 notify at t and t+2100 only.
     */
    private long refreshFrequenceTimer = 0L;
	
	protected boolean _isInitialized = false;
	/**
	 * Set by initialize so the next onResume skips rebinding and refreshing, since initialize has
	 * just done both; onResume then clears it.
	 */
	protected boolean _isIssuesUpdated = false;
	/**
	 * Replaced as a whole in updateIssuesKioskFromDB; getIssueForID searches it and listeners
	 * receive it.
	 */
	protected List<IssueKiosk> _issuesList = new ArrayList<IssueKiosk>();
	/**
	 * Copy-on-write, so a listener can add or remove listeners while performIssuesUpdated or
	 * performIssuesErrorOccurred is iterating without a ConcurrentModificationException.
	 */
	protected CopyOnWriteArrayList<IssuesControllerListener> _issuesLayoutlistener = new CopyOnWriteArrayList<IssuesControllerListener>();
	
	/**
	 * Default reader target, used by the short read overloads and as the fallback when a null
	 * listener is passed.
	 */
	protected ReaderActionListener _readerActionListener = null;
	/**
	 * Id of the issue being bought; onError uses it to clear the buying flag, and both onError and
	 * onPurchaseSuccess reset it to null.
	 */
	protected String _currentIssue;
	
	protected SettingsManager _settings;

    /**
     * Metadata keys put on every download task in performDownload and read back in each download
     * callback to find the issue and source.
     */
    protected static final String METADATAS_KEY_ISSUE_ID = "IssueId";
    protected static final String METADATAS_KEY_SOURCE_ID = "SourceId";
    /**
     * Appended to the issue id for preview sources, so the preview and the content of one issue
     * get distinct zave ids.
     */
    protected static final String SUFFIX_PREVIEW_ID = "-preview";
    /**
     * Shared across instances: the first NoConnectionError login failure sets it, and a
     * connectivity broadcast reporting a connection clears it.
     */
    protected static boolean IKNOW_IM_OFFLINE = false;
	
	/**
	 * Default constructor.
	 */
	public IssuesController(Context context) {
		super(context);
		// Kept so onPause can save settings.
		_settings = SettingsManager.getInstance(_context);
	}

    /**
     * Unpacks id and type from the Source so the type lookup below is skipped; a null source
     * yields the bare issue id.
     */
    public static String getZaveId(IssueKiosk issueKiosk, Source source) {
        String sourceId = null;
        SourceType sourceType = null;
        if (source != null) {
            sourceId = source.getId();
            sourceType = source.getType();
        }

        return getZaveId(issueKiosk, sourceId, sourceType);
    }

    public static String getZaveId(IssueKiosk issueKiosk, String sourceId) {
        // A null type makes the three-argument overload look the type up in the issue's own
        // SourceKiosk.
        return getZaveId(issueKiosk, sourceId, null);
    }

    /**
     * Builds the download manager key for one source: the issue id, plus SUFFIX_PREVIEW_ID for a
     * preview. Example: issue "42" with a PREVIEW source gives "42-preview"; a CONTENT source or
     * an empty sourceId gives "42". A null issue gives null.
     */
    public static String getZaveId(IssueKiosk issueKiosk, String sourceId, SourceType sourceType) {
        if (issueKiosk == null) {
            return null;
        }

        String result = issueKiosk.getId();

        if (!TextUtils.isEmpty(result) && !TextUtils.isEmpty(sourceId)) {
            if (sourceType == null) {
                // An unknown source id leaves the type null, so no suffix is added.
                SourceKiosk sourceKiosk = issueKiosk.getSourceKiosk(sourceId);
                if (sourceKiosk != null) {
                    sourceType = sourceKiosk.getType();
                }
            }

            if (sourceType == SourceType.PREVIEW) {
                result += SUFFIX_PREVIEW_ID;
            }
        }

        return result;
    }

	
    /**
     * Tells whether the issue folder exists on the storage.
     *  @return true if the issue folder exists
     */
    public static boolean isIssueDownloaded(Context context, Issue issue) {
    	// Only the folder's presence is tested, so an empty or partly written folder also returns
    	// true; issue must not be null.
    	String folderSource = KioskConstants.buildIssueFilePath(context, issue.getId());
    	File file = new File(folderSource);
    	if(file.exists()){
    		return true;
    	}
    	return false;
    }

    /**
     * Checks storage first, then the network, and starts the download only when both are
     * available. A missing connection shows the no-connection dialog through
     * onConnectivityAvailable; a missing mount goes to onSDCardAvailable, whose base version does
     * nothing.
     */
    private void onDownloadAction(IssueKiosk issueKiosk, boolean downloadPreview) {
        boolean isConnectionPresent = Internet.checkInternetConnection(_context);
        boolean isSDCardPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (isSDCardPresent) {
            if (isConnectionPresent) {
                downloadShouldStart(issueKiosk, downloadPreview);
            } else {
                onConnectivityAvailable(isConnectionPresent, true);
            }
        } else {
            onSDCardAvailable(isSDCardPresent, true);
        }
    }
	
	/**
	 * Each receiver is registered only when its flag shows it is not yet registered.
	 */
	private void registerBroadcastReceivers(){
		if (!_registerSDCard)
			registerSDReceiver();
		if (!_registerConnectivity)
			registerConnectivityReceiver();
	}
	
	/**
	 * The receiver only clears IKNOW_IM_OFFLINE; nothing here sets it.
	 */
	private void registerConnectivityReceiver() {
		if (this._connectivityReceiver == null) {
			this._connectivityReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					Bundle extras = intent.getExtras();
					// Bundle.getBoolean returns false for a missing key, so extras without
					// EXTRA_NO_CONNECTIVITY count as connected; null extras leave the flag as it
					// was.
					if (extras != null && !extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
						IKNOW_IM_OFFLINE = false;
					}
				}
			};
		}
		if (!_registerConnectivity) {
			_registerConnectivity = true;
			IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			// An IllegalArgumentException is logged and not rethrown, so onResume carries on.
			try {
				this._context.registerReceiver(_connectivityReceiver, intentFilter);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Error while registering connectivity receiver", e);
			}
		}
	}
	
	/**
	 * Listens for mount, unmount and eject. The "file" data scheme is needed because these media
	 * broadcasts carry a file URI, and a filter without a scheme would not match them.
	 */
	private void registerSDReceiver() {
		if (this._sdCardReceiver == null) {
			this._sdCardReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					
				}
			};
		}
		if (!_registerSDCard) {
			_registerSDCard = true;
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			intentFilter.addDataScheme("file");
			try {
				this._context.registerReceiver(_sdCardReceiver, intentFilter);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Error while registering SD card receiver", e);
			}
		}
	}

	private void unregisterConnectivityReceiver() {
		// The flag and the reference are cleared only when unregisterReceiver succeeds, so after a
		// failure the state still allows a later attempt.
		if (this._connectivityReceiver != null && _registerConnectivity) {
			try {
				this._context.unregisterReceiver(_connectivityReceiver);
				_registerConnectivity = false;
				this._connectivityReceiver = null;
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Error while unregistering connectivity receiver", e);
			}
		}
	}
	
	private void unregisterSDCardReceiver() {
		// Same rule as the connectivity receiver: state is cleared only on a successful
		// unregister.
		if (this._sdCardReceiver != null && _registerSDCard) {
			try {
				this._context.unregisterReceiver(_sdCardReceiver);
				_registerSDCard = false;
				this._sdCardReceiver = null;
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Error while unregistering SD card receiver", e);
			}
		}
	}

	/**
	 * Rebuilds every source's flags from the download manager in three checks, where later ones
	 * override earlier ones. A finished first part makes the source readable with first part at
	 * 100. A full download marks it downloaded with both values at 100. A running task marks it
	 * started and downloading with live progress. Example: a running task at 35% global and 100%
	 * first part gives started, downloading, 35 and 100.
	 */
	public void bindIssues(List<IssueKiosk> issues) {
        for (IssueKiosk iterIssuekiosk : issues) {
            for (String iterSourceId : iterIssuekiosk.getSourcesKiosk().keySet()) {
                // All flags are reset first, so state left from an earlier binding cannot survive
                // into this one.
                iterIssuekiosk.getSourceKiosk(iterSourceId).setDownloadStarted(false);

                iterIssuekiosk.getSourceKiosk(iterSourceId).setDownloading(false);
                iterIssuekiosk.getSourceKiosk(iterSourceId).setDownloaded(false);
                iterIssuekiosk.getSourceKiosk(iterSourceId).setDownloadCancelling(false);
                iterIssuekiosk.getSourceKiosk(iterSourceId).setGlobalDownloadProgress(0);
                iterIssuekiosk.getSourceKiosk(iterSourceId).setFirstPartDownloadProgress(0);
                iterIssuekiosk.getSourceKiosk(iterSourceId).setReadable(false);

                boolean isReadable = ZaveDownloadManager.getInstance(_context).isFirstPartDownloaded(IssuesController.getZaveId(iterIssuekiosk, iterSourceId));

                if (isReadable) {
                    iterIssuekiosk.getSourceKiosk(iterSourceId).setFirstPartDownloadProgress(100);
                    iterIssuekiosk.getSourceKiosk(iterSourceId).setReadable(isReadable);
                }

                if (ZaveDownloadManager.getInstance(_context).isDownloaded(IssuesController.getZaveId(iterIssuekiosk, iterSourceId))) {
                    iterIssuekiosk.getSourceKiosk(iterSourceId).setDownloaded(true);
                    iterIssuekiosk.getSourceKiosk(iterSourceId).setReadable(true);
                    iterIssuekiosk.getSourceKiosk(iterSourceId).setFirstPartDownloadProgress(100);
                    iterIssuekiosk.getSourceKiosk(iterSourceId).setGlobalDownloadProgress(100);
                }

                if (ZaveDownloadManager.getInstance(_context).getTaskFromZaveId(IssuesController.getZaveId(iterIssuekiosk, iterSourceId)) != null) {
                    iterIssuekiosk.getSourceKiosk(iterSourceId).setDownloadStarted(true);
                    iterIssuekiosk.getSourceKiosk(iterSourceId).setDownloading(true);
                    iterIssuekiosk.getSourceKiosk(iterSourceId).setDownloadCancelling(false);
                    int globalProgress = ZaveDownloadManager.getInstance(_context).getGlobalProgress(IssuesController.getZaveId(iterIssuekiosk, iterSourceId));
                    // A value of -1 from the manager is shown as 0.
                    iterIssuekiosk.getSourceKiosk(iterSourceId).setGlobalDownloadProgress((globalProgress == -1) ? 0 : globalProgress);

                    int firstPartProgress = ZaveDownloadManager.getInstance(_context).getFirstPartProgress(IssuesController.getZaveId(iterIssuekiosk, iterSourceId));
                    iterIssuekiosk.getSourceKiosk(iterSourceId).setFirstPartDownloadProgress((firstPartProgress == -1) ? 0 : firstPartProgress);
                }
            }
        }
	}

	/**
	 * Registers for download callbacks; onResume calls it last, and removeListeners undoes it.
	 */
	public void bindResources() {
        ZaveDownloadManager.getInstance(_context).addListener(this);
	}
	
	@Override
	public void canRemoveDataForIssue(List<Issue> datas) {
		for (Issue data : datas) {
			if (data == null)
				continue;
			
			IssueKiosk issue = new IssueKiosk(data);
			removeDataForIssue(issue);
		}
	}

	protected void deleteContentForIssue(IssueKiosk issue) {
		deleteIssueFromSDCard(issue);
	}

	protected void deleteIssueFromSDCard(IssueKiosk issue) {
		deleteIssueFromSDCard(issue, null);
	}
	
	/**
	 * Marks the CONTENT source as deleting and notifies, then deletes the issue folder in
	 * AsyncTask.doInBackground on a worker thread. onPostExecute runs on the main thread, where it
	 * unlocks TouchLocker, clears the flag, notifies again and calls the optional listener.
	 */
	protected void deleteIssueFromSDCard(final IssueKiosk issue, final OnDeletedListener onDeletedListener) {
        SourceKiosk sourceKiosk = issue.getSourceKiosk(SourceType.CONTENT);
        if (sourceKiosk != null) {
            sourceKiosk.setDeleting(true);
        }

		// Listeners are notified before the delete starts so they can show the deleting state
		// while it runs.
		performIssueUpdated(issue);
		performIssuesUpdated();
		
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				
				FileUtils.deleteDirectory(KioskConstants.buildIssueFilePath(_context, issue.getId()));
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				TouchLocker.getInstance().unlock();
				SourceKiosk sourceKiosk = issue.getSourceKiosk(SourceType.CONTENT);
		        if (sourceKiosk != null) {
                    sourceKiosk.setDeleting(false);
		        }
		        performIssueUpdated(issue);
		        performIssuesUpdated();
		        
		        if (onDeletedListener != null) {
		        	onDeletedListener.onDeleted();
		        }
			}
			
		}.execute();
		

	}

    /**
     * Deletes the folder on a new thread, then posts saveIssue to sHandler so the save happens
     * only after the delete has returned. A null issue does nothing.
     */
    public void deleteOldData(final Issue newIssue){
        if(newIssue != null) {
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    FileUtils.deleteDirectory(KioskConstants.buildIssueFilePath(_context.getApplicationContext(),newIssue.getId()));
                    sHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            _kkController.saveIssue(newIssue, false);
                        }
                    });
                }
            });
            // Priority 4 is one step below Thread.NORM_PRIORITY (5).
            thread.setPriority(4);
            thread.start();
        }
    }

	/**
	 * Locks the screen and picks the PREVIEW or CONTENT source. With no such source it unlocks at
	 * once. With an empty URL it first asks the kiosk kit for the source, and on failure it
	 * unlocks. Otherwise performDownload runs and unlocks when it ends.
	 */
	protected void downloadShouldStart(IssueKiosk issue, boolean downloadPreview) {
		TouchLocker.getInstance().lock();
		
		final SourceType sourceTypeWanted;
		if (downloadPreview) {
			sourceTypeWanted = SourceType.PREVIEW;
		} else {
			sourceTypeWanted = SourceType.CONTENT;
		}
		final IssueKiosk issueKiosk = issue;
		final Source source = issue.getSourceKiosk(sourceTypeWanted);
		if (source != null) {
			// The URL is read from the kiosk's own SourceKiosk; an empty one means the source
			// details have not been fetched yet.
			String sourceUrl = issueKiosk.getSourceKiosk(source.getId()).getUrl();
	        if (TextUtils.isEmpty(sourceUrl)) {
	        	_kkController.requestSourceForIssue(issueKiosk, source.getId(), new KioskKitSourceListener() {
	        		
	        		@Override
	        		public void onSourceRetrieved(Issue issue, final Source source, ConnectionError error) {
	        			if (ConnectionError.isSuccess(error)) {
	        				// Has to update the sources
	        				issueKiosk.updateSourcesKiosk();
	        				// performDownload reads the URL from the refreshed SourceKiosk and
	        				// unlocks the screen at its end.
	        				performDownload(issueKiosk, source.getId());
        				}
        				else {
        					TouchLocker.getInstance().unlock();
        				}
	        		}
	        	});
	        }
	        else {
				performDownload(issueKiosk, source.getId());
			}
		}
		else {
			TouchLocker.getInstance().unlock();
		}
	}

	public String getCoverUrl(Issue issue) {
		// The URL is built from the issue's cover ids; the overload below also sets the image
		// size.
		return _kkController.getImageUrlBuilder().setIds(issue.getCoverIdList()).build();
	}

	public String getCoverUrl(Issue issue, Point size) {
		return _kkController.getImageUrlBuilder().setIds(issue.getCoverIdList()).setSize(size).build();
	}

	/**
	 * Linear scan in which the last match wins if ids repeat; returns null when nothing matches.
	 * issueID must not be null, because String.contentEquals throws on null.
	 */
	public IssueKiosk getIssueForID(String issueID) {
		IssueKiosk selectedIssue = null;
		for (IssueKiosk issue : _issuesList) {
			if(issue.getId().contentEquals(issueID)){
				selectedIssue = issue;
			}
		}
		return selectedIssue;
	}

    /**
     * Raw issue source; getIssuesKiosk calls it while updateIssuesKioskFromDB builds its list.
     */
    protected abstract List<Issue> getIssues();

    /**
     * Wraps each issue in an IssueKiosk. On IllegalStateException the stack trace is printed and
     * the items wrapped so far are returned, so callers get a list that is never null.
     */
    public List<IssueKiosk> getIssuesKiosk() {
        List<Issue> issues;
        List<IssueKiosk> result = new ArrayList<IssueKiosk>();
        try {
            issues = getIssues();

            for (Issue issue : issues) {
                IssueKiosk issueKiosk = new IssueKiosk(issue);
                result.add(issueKiosk);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return  result;
    }

    /**
     * downloadPreview is true when performDownload is handling a PREVIEW source.
     */
    protected abstract TaskInfo getTaskInfoDownloader(IssueKiosk issue, boolean downloadPreview);

    /**
     * Scales the bitmap to 50 dips wide and keeps its aspect ratio, using integer division for the
     * height. Example: if 50 dips are 100 px, an 800x1200 bitmap becomes 100x150. A null bitmap
     * gives null.
     */
    protected Bitmap getThumbBitmap(Context context, Bitmap bitmap) {
		if (bitmap == null)
			return null;
		
		int dipsSize = Pixels.convertDipsToPixels(50);
		
		int outWidth = dipsSize;
		int outHeight = dipsSize * bitmap.getHeight() / bitmap.getWidth();
		
		Bitmap outs = Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true);
		
		return outs;
	}

	/**
	 * Registers the layout, reader and dialog listeners, starts the database load and calls the
	 * subclass updateIssues. It also resets the receiver flags and references, so call it before
	 * onResume registers the receivers; afterwards the ones already registered could no longer be
	 * unregistered.
	 */
	public void initialize(IssuesControllerListener issuesListenerlistener, ReaderActionListener readerActionListener, KioskDialogListener dialogListener) {
		_isInitialized = false;
		setIssuesControllerListener(issuesListenerlistener);
		setReaderActionListener(readerActionListener);
		setKioskDialogListener(dialogListener);
		updateIssuesKioskFromDB();
		updateIssues();
		_isIssuesUpdated = true;
		_registerSDCard = false;
		_registerConnectivity = false;
		_connectivityReceiver = null;
		_sdCardReceiver = null;
	}
	
	public boolean isIssueDownloaded(Issue issue) {
		return isIssueDownloaded(_context, issue);
	}

	public boolean isIssuesRetrieved() {
		// An empty database result counts as not retrieved.
		return _issuesList.size() != 0;
	}
	
	public boolean isLinked() {
		return _kkController.isLinked();
	}

	/**
	 * Locks the screen and records the issue id before buying. buyIssue's return value reports
	 * errors that occur at once; in that case the screen is unlocked and the error goes to the
	 * listeners. Later results arrive through the purchase listener.
	 */
	@Override
	public void onBuyActionHappened(final View view, final IssueKiosk issue) {
		TouchLocker.getInstance().lock();
		
		_currentIssue = issue.getId();
		final ConnectionError error = _kkController.buyIssue(_context, issue, new KioskKitPurchaseListener() {
			
			@Override
			public void onPurchaseCompleted(String iabProductId, String serviceProductId) {
				onPurchaseSuccess(iabProductId, serviceProductId, issue, view);
			}
			
			@Override
			public void onPurchaseFailed(String iabProductId, ConnectionError error, boolean isComplex) {
				// Qualified with the outer instance because, inside the anonymous listener, its
				// own onPurchaseFailed hides every outer method of that name, whatever their
				// parameters.
				IssuesController.this.onPurchaseFailed(iabProductId, error, isComplex, issue, view);
			}
			
		});
		
		if(!ConnectionError.isSuccess(error)) {
			TouchLocker.getInstance().unlock();
			performIssuesErrorOccurred(error);
		}
	}

	@Override
	public void onCancelDownloadActionHappened(View view, IssueKiosk issueKiosk) {
		// Looks up the task id for the content source's zave id; performShowCancelDownloadDialog
		// then finds and cancels that task.
		if (issueKiosk != null && issueKiosk.getSourceKiosk(SourceType.CONTENT) != null) {
			String zaveId = IssuesController.getZaveId(issueKiosk, issueKiosk.getSourceKiosk(SourceType.CONTENT).getId());
			long taskId = ZaveDownloadManager.getInstance(_context).getDownloadTaskIdForZaveId(zaveId);
			performShowCancelDownloadDialog(issueKiosk, taskId);
		}
	}

	@Override
	public void onCancelDownloadPreviewActionHappened(View view, IssueKiosk issueKiosk) {
		// Same as the content case, but keyed by the preview source's zave id.
		if (issueKiosk != null && issueKiosk.getSourceKiosk(SourceType.PREVIEW) != null) {
			String zaveId = IssuesController.getZaveId(issueKiosk, issueKiosk.getSourceKiosk(SourceType.PREVIEW).getId());
			long taskId = ZaveDownloadManager.getInstance(_context).getDownloadTaskIdForZaveId(zaveId);
			performShowCancelDownloadDialog(issueKiosk, taskId);
		}
	}

    @Override
    public void onCanceled(String zaveId, HashMap<String, Object> metadatas) {
        String issueId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_ISSUE_ID, "");
        String sourceId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_SOURCE_ID, "");

        IssueKiosk issueKiosk = getIssueForID(issueId);

        if (issueKiosk != null) {
            SourceKiosk sourceKiosk = issueKiosk.getSourceKiosk(sourceId);

            if (sourceKiosk != null && sourceKiosk.getKind() == SourceKind.MULTI_PART) {
                SettingsManager.addIssueHash(_context, issueKiosk.getId(), sourceId, null);
            }
        }

        resetDownload(issueKiosk, sourceId);
    }

    @Override
    public void onCompleted(String zaveId, HashMap<String, Object> metadatas) {
        String issueId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_ISSUE_ID, "");
        String sourceId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_SOURCE_ID, "");

        IssueKiosk issueKiosk = getIssueForID(issueId);
        if (issueKiosk != null) {
            SourceKiosk sourceKiosk = issueKiosk.getSourceKiosk(sourceId);
            if (sourceKiosk != null) {
                sourceKiosk.setDownloadStarted(false);
                sourceKiosk.setDownloading(false);
                sourceKiosk.setDownloadCancelling(false);
                sourceKiosk.setFirstPartDownloadProgress(100);
                sourceKiosk.setGlobalDownloadProgress(100);
                sourceKiosk.setDownloaded(true);
                sourceKiosk.setReadable(true);
            }
        }

        performIssueUpdated(issueKiosk);
        performIssuesUpdated();
    }

	/**
	 * Shows the no-connection dialog only when offline; the tryToReconnect argument is not read
	 * here.
	 */
	protected void onConnectivityAvailable(boolean isConnectionPresent, boolean tryToReconnect) {
		if (!isConnectionPresent) {
			performShowInfoDialog(android.R.drawable.ic_dialog_alert,
								  _context.getResources().getString(R.string.no_connection), 
								  _context.getResources().getString(R.string.no_network__please_try_again),
								  null);
		}
	}

	@Override
	public void onDeleteActionHappened(View view, IssueKiosk issueKiosk) {
		// Removes the data of every source returned by getForeignSources.
		removeDataForIssue(issueKiosk);
	}

	@Override
	public void onDownloadActionHappened(View view, IssueKiosk issue) {
		// Cancels any running preview download of the issue before starting the content download.
		onCancelDownloadPreviewActionHappened(view, issue);
		onDownloadAction(issue, false);
	}

	@Override
	public void onDownloadPreviewActionHappened(View view, IssueKiosk issue) {
		onDownloadAction(issue, true);
	}

	@Override
	public void onError(KioskKitController source, ConnectionError error) {
		TouchLocker.getInstance().unlock(); // always unlock the display

		// Clears the buying flag of the issue being bought and saves it; performIssueUpdated
		// ignores a null issue.
		String issueId = _currentIssue;
		if (issueId != null) {
			IssueKiosk issue = getIssueForID(issueId);
			if (issue != null) {
				issue.setBuying(false);
				_kkController.saveIssue(issue);
			}
			performIssueUpdated(issue);
			performIssuesUpdated();
		}

		if (error != null) {
			performIssuesErrorOccurred(error);
		}
		_currentIssue = null;
	}

    @Override
    public void onExceptionOccurred(String zaveId, HashMap<String, Object> metadatas, Exception e) {
        String issueId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_ISSUE_ID, "");
        String sourceId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_SOURCE_ID, "");

        IssueKiosk issueKiosk = getIssueForID(issueId);
        if (issueKiosk != null) {
            SettingsManager.addIssueHash(_context, issueKiosk.getId(), sourceId, null);
        }

        resetDownload(issueKiosk, sourceId);

        if (e != null) {
            if (e instanceof CancellationException) {
            }
        }
    }

    @Override
    public void onFirstPartCompleted(String zaveId, HashMap<String, Object> metadatas, boolean isMultiPart) {
        String issueId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_ISSUE_ID, "");
        String sourceId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_SOURCE_ID, "");

        IssueKiosk issueKiosk = getIssueForID(issueId);
        if (issueKiosk != null) {
            SourceKiosk sourceKiosk = issueKiosk.getSourceKiosk(sourceId);
            if (sourceKiosk != null) {
                sourceKiosk.setReadable(true);
                sourceKiosk.setFirstPartDownloadProgress(100);
            }
        }

        performIssueUpdated(issueKiosk);
        performIssuesUpdated();
    }

	@Override
	public void onIssueContentUpdated(KioskKitController source, Issue issue) {

	}

	@Override
	public void onIssueListUpdated(KioskKitController kioskController) {
		updateIssuesKioskFromDB();
	}

	@Override
	public void onLoginCompleted(KioskKitController source) {

	}

	@Override
	public void onLoginFailed(KioskKitController kioskController, ConnectionError error) {
		performIssuesUpdated();
		
		if (error.getType() == ConnectionError.ConnectionErrorType.NoConnectionError
				&& !IKNOW_IM_OFFLINE) {
			IKNOW_IM_OFFLINE = true;
		} else if (IKNOW_IM_OFFLINE) {
			
			switch (error.getType()) {
			case NoConnectionError:
				
				break;

			default:
				
				break;
			}
		}

		performIssuesErrorOccurred(error);
	}

	@Override
	public void onMemoryUpdateIssue() {
		updateIssuesKioskFromDB();
	}

	@Override
	public void onPause() {
		removeListeners();
		_settings.save(_context);
		unregisterBroadcastReceivers();
	}

    @Override
    public void onProgressChanged(String zaveId, HashMap<String, Object> metadatas, int globalProgress, int firstPartProgress) {
        String issueId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_ISSUE_ID, "");
        String sourceId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_SOURCE_ID, "");

        IssueKiosk issueKiosk = getIssueForID(issueId);
        if (issueKiosk != null) {
            SourceKiosk sourceKiosk = issueKiosk.getSourceKiosk(sourceId);
            if (sourceKiosk != null) {
                sourceKiosk.setDownloadStarted(true);
                sourceKiosk.setDownloading(true);

                sourceKiosk.setDownloadStarted(true);
                sourceKiosk.setDownloading(true);

                sourceKiosk.setFirstPartDownloadProgress(firstPartProgress);
                sourceKiosk.setGlobalDownloadProgress(globalProgress);
            }
        }

        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - this.refreshFrequenceTimer > REFRESH_MIN_DELAY) {
            this.refreshFrequenceTimer = currentTimeMillis;

            performIssueUpdated(issueKiosk);
            performIssuesUpdated();
        }
    }

	/**
	 * Always unlocks first. An already-bought consumable on a plain purchase offers a retry that
	 * calls onBuyActionHappened again. An already-bought issue starts a restore and reloads the
	 * library when it finishes. Other error types only unlock. error must not be null.
	 */
	protected void onPurchaseFailed(final String iabProductId, final ConnectionError error, final boolean isComplex, final IssueKiosk connectedIssue, final View clickedView) {
		TouchLocker.getInstance().unlock();
		
		if(error.getType() == ConnectionError.ConnectionErrorType.ConsumableAlreadyBoughtError && connectedIssue != null && !isComplex) {
			String titleString = _context.getResources().getString(R.string.error);
			String text = _context.getResources().getString(R.string.an_error_occurred_during_google_play_startup__do_you_want_to_retry_);
			String yesString = _context.getResources().getString(android.R.string.yes);
			String noString = _context.getResources().getString(android.R.string.no);

			DialogUtils.showSimpleQuestionDial(_context, 0,
					titleString, text, yesString,
					noString, new DialogUtils.SimpleQuestionListener() {

						@Override
						public void dialogResponse(boolean response, Object data) {
							if (response) {
								onBuyActionHappened(clickedView, connectedIssue);
							}
						}

						@Override
						public void dialogCancelled(Object data) {
						}
					});
		} else if (error.getType() == ConnectionError.ConnectionErrorType.IssueAlreadyBoughtError) {
			TouchLocker.getInstance().lock();
			// The screen stays locked during the restore; _context must be an Activity, otherwise
			// the cast throws ClassCastException.
			RestoreManager.getInstance(_context).startRestore((Activity) _context, _context.getString(R.string.afdpkw_restore_issue_already_bought, RestoreManager.getInstance(_context).getMarketName()), new RestoreListener() {
				
				@Override
				public void onRestoreFinished() {
					TouchLocker.getInstance().unlock();
					_kkController.requestUserLibrary();
                    updateIssuesKioskFromDB();
				}
			});
		} 
	}

	/**
	 * Clears _currentIssue. A listed issue is marked acquired and saved, and its content download
	 * starts. Otherwise the download starts on a fresh wrapper after the reload; the download
	 * callbacks still find the reloaded list item by id.
	 */
	protected void onPurchaseSuccess(String iabProductId, String serviceProductId, IssueKiosk connectedIssue, View clickedView) {
		_currentIssue = null;
		
		final IssueKiosk issueLandedInKiosk = getIssueForID(connectedIssue.getId());
		if (issueLandedInKiosk != null) {
			issueLandedInKiosk.setBuying(false);
			issueLandedInKiosk.setAcquired(true);
			_kkController.saveIssue(issueLandedInKiosk);

			downloadShouldStart(issueLandedInKiosk, false);
		} else {
            final IssueKiosk issueKioskWrapper = new IssueKiosk(connectedIssue);
            // The issue is not listed yet: reload the issues from the DB, then start the download
            updateIssuesKioskFromDB(new OnIssuesUpdated() {
                public void onIssuesUpdated(List<IssueKiosk> issuesKiosk) {
                    downloadShouldStart(issueKioskWrapper, false);
                }
            });
        }
    }

	@Override
	public void onReadActionHappened(View view, IssueKiosk issueKiosk) {
		// Uses the default reader listener and no reader settings.
		onReadActionHappened(this._readerActionListener, view, issueKiosk, null);
	}

    @Override
    public void onReadActionHappened(final ReaderActionListener readerActionListener, View view, final IssueKiosk issueKiosk, final Map<String, Object> readerSettings) {
        final Source sourceKiosk = issueKiosk.getSourceKiosk(SourceType.CONTENT);
        if (!Internet.checkInternetConnection(_context)) {
            performStartReader(readerActionListener, issueKiosk, false, readerSettings);
        } else {
            TouchLocker.getInstance().lock();

            _kkController.requestSourceForIssue(issueKiosk, sourceKiosk.getId(), new KioskKitSourceListener() {

                @Override
                public void onSourceRetrieved(Issue issue, final Source source, ConnectionError error) {
                    TouchLocker.getInstance().unlock();
                    issueKiosk.updateSourcesKiosk();
                    if (ConnectionError.isSuccess(error)) {
                        String currentHash = SettingsManager.getIssueHash(_context, issue.getId(), source.getId());
                        // An empty stored hash counts as up to date. Example: stored "abc", hash
                        // "abd" and UBIH "abc" give true through the UBIH match.
                        boolean isUpToDate = TextUtils.isEmpty(currentHash)
                                || source.getHash().contentEquals(currentHash)
                                || source.getHashUBIH().contentEquals(currentHash);

                        // Test if media is updated
                        if (!isUpToDate) {
                            // The reader is not opened on this path; a "no" answer in the dialog
                            // opens it.
                            performShowDownloadAVEVersionDialog(issueKiosk, source.getId());
                            performIssueUpdated(issueKiosk);
                            performIssuesUpdated();
                            return ;
                        }

                        ((NotificationManager) _context.getSystemService(Activity.NOTIFICATION_SERVICE)).cancel(issueKiosk.getId(), 0);

                        boolean isDownlaodTaskRunning = ZaveDownloadManager.getInstance(_context).getTaskFromZaveId(getZaveId(issueKiosk, source)) != null;
                        boolean isDownloaded = ZaveDownloadManager.getInstance(_context).isDownloaded(getZaveId(issueKiosk, source));

                        boolean isMultipart = source.getKind() == SourceKind.MULTI_PART;

                        // Has to launch the download only if source is multipart, content is not already downloaded and no download is running
                        if (isMultipart && !isDownloaded && !isDownlaodTaskRunning) {
                            // onDownloadAction only starts the download; the reader is still
                            // opened below.
                            onDownloadAction(issueKiosk, false);
                        }
                    } else {
                        ((NotificationManager) _context.getSystemService(Activity.NOTIFICATION_SERVICE)).cancel(issueKiosk.getId(), 0);
                    }

                    performStartReader(readerActionListener, issueKiosk, false, readerSettings);
                }

            });
        }

    }

    @Override
	public void onReadPreviewActionHappened(View view, IssueKiosk issueKiosk) {
		// Uses the default reader listener and no reader settings.
		onReadPreviewActionHappened(this._readerActionListener, view, issueKiosk, null);
	}

    @Override
    public void onReadPreviewActionHappened(ReaderActionListener readerActionListener, View view, IssueKiosk issueKiosk, Map<String, Object> readerSettings) {
        if (issueKiosk != null && issueKiosk.getSourceKiosk(SourceType.PREVIEW) != null) {
            String zaveId = IssuesController.getZaveId(issueKiosk, issueKiosk.getSourceKiosk(SourceType.PREVIEW).getId());
            ((NotificationManager) view.getContext().getSystemService(Activity.NOTIFICATION_SERVICE)).cancel(zaveId, 0);
            performStartReader(readerActionListener, issueKiosk, true, readerSettings);
        }
    }


	@Override
	public void onResume() {
		registerBroadcastReceivers();
		_kkController.addKioskKitControllerListener(this);
		MemoryController.getInstance(_context).addMemoryUpdateListener(this);

		if (!_isIssuesUpdated) {
			bindIssues(_issuesList);
			performIssuesUpdated();
			updateIssues();
		}

		_isIssuesUpdated = false;
		
		resetBuyingStates();
		
		bindResources();
	}

	/**
	 * The base version does nothing when storage is missing.
	 */
	protected void onSDCardAvailable(boolean isSDCardPresent, boolean tryToReconnect) {
		
	}

	@Override
	public void onSelectActionHappened(View view, IssueKiosk issueKiosk) {
		
	}

	@Override
	public void onStart() {
		
	}

	@Override
	public void onStop() {
		
	}

    /**
     * Stores the source hash before downloading so a later read can spot a newer version. An
     * undownloaded source is marked started but not yet downloading until the first progress
     * event, then handed to the download manager with issue and source ids as metadata. An already
     * downloaded source is marked complete without a download. The screen is unlocked in every
     * case, even for a null issue or an unknown source.
     */
    protected void performDownload(final IssueKiosk issueKiosk, final String sourceId) {
        if (issueKiosk != null) {
            //Check if source and therefore source contrat are not null
            if (issueKiosk.getSourceKiosk(sourceId) != null) {
                final SourceKiosk sourceKiosk = issueKiosk.getSourceKiosk(sourceId);

                // An empty hash stores nothing and keeps any earlier value.
                if (!TextUtils.isEmpty(sourceKiosk.getHash())) {
                    SettingsManager.addIssueHash(_context, issueKiosk.getId(), sourceId, sourceKiosk.getHash());
                }

                ZaveDownloadManager downloadManager = ZaveDownloadManager.getInstance(_context);
                String zaveId = getZaveId(issueKiosk, sourceId);

                boolean isDownloaded = downloadManager.isDownloaded(zaveId);

                if (!isDownloaded) {
                    sourceKiosk.setDownloadStarted(true);
                    sourceKiosk.setDownloading(false);
                    sourceKiosk.setGlobalDownloadProgress(downloadManager.getGlobalProgress(zaveId));
                    sourceKiosk.setFirstPartDownloadProgress(downloadManager.getFirstPartProgress(zaveId));

                    performIssueUpdated(issueKiosk);
                    performIssuesUpdated();

                    TaskInfo taskInfo = getTaskInfoDownloader(issueKiosk, (issueKiosk.getSourceKiosk(sourceId).getType() == SourceType.PREVIEW) ? true : false);

                    HashMap<String, Object> metadatas = new HashMap<String, Object>();
                    metadatas.put(METADATAS_KEY_ISSUE_ID, issueKiosk.getId());
                    metadatas.put(METADATAS_KEY_SOURCE_ID, sourceId);

                    // The source kind chooses multi-part or single-part handling in the download
                    // manager.
                    ZaveType zaveType =  sourceKiosk.getKind() == SourceKind.MULTI_PART ? ZaveDownloadManager.ZaveType.MULTIPART : ZaveDownloadManager.ZaveType.SINGLEPART;

                    downloadManager.addListener(this);
                    downloadManager.getZave(_context, zaveId, sourceKiosk.getUrl(), taskInfo, zaveType, null, null, sourceKiosk.getParts(), metadatas);
                } else {
                    sourceKiosk.setGlobalDownloadProgress(100);
                    sourceKiosk.setFirstPartDownloadProgress(100);
                    sourceKiosk.setReadable(true);
                    sourceKiosk.setDownloadStarted(false);
                    sourceKiosk.setDownloaded(true);
                    performIssueUpdated(issueKiosk);
                    performIssuesUpdated();
                }
            }
        }

        TouchLocker.getInstance().unlock();
	}

    /**
     * Finds the source whose URL equals url, where the last match wins; with no match sourceId
     * stays null and performDownload only unlocks. The issue is a fresh wrapper, and callbacks
     * reach the listed item by id.
     */
    protected void performDownload(String url, String issueId, String hash, String name, boolean downloadPreview) {
        IssueKiosk issueKiosk = new IssueKiosk(this._kkController.getIssue(issueId));

        String sourceId = null;
        for (String iterSourceId : issueKiosk.getSourcesKiosk().keySet()) {
            if (url.contentEquals(issueKiosk.getSourceKiosk(iterSourceId).getUrl())) {
                sourceId = issueKiosk.getSourceKiosk(iterSourceId).getId();
            }
        }

        performDownload(issueKiosk, sourceId);
    }

    protected void performIssueUpdated(IssueKiosk issue) {
		// Notifies the issue's observers; a null issue is ignored.
		if(issue != null){
			issue.notifyObservers();
		}
	}

	protected void performIssuesErrorOccurred(ConnectionError error) {
		// Forwards the error to every registered layout listener.
		for (IssuesControllerListener layoutListener : _issuesLayoutlistener) {
			layoutListener.onIssuesErrorOccurred(error);
		}
	}

	protected void performIssuesUpdated() {
		// Sends the whole current list to every registered layout listener.
		for (IssuesControllerListener layoutListener : _issuesLayoutlistener) {
			layoutListener.onIssuesUpdated(_issuesList);
		}
	}

    /**
     * Finds the task asynchronously and does nothing if it is gone. Otherwise it cancels the head
     * task and marks the CONTENT source as cancelling; onCanceled then resets the flags.
     */
    protected void performShowCancelDownloadDialog(final IssueKiosk issue, long taskId) {
        TasksManagerProxy tmProxy = TasksManagerProxy.getInstance(_context);
        tmProxy.find(taskId, new TasksManagerProxy.SearchTaskRequestListener() {
            @Override
            public void onTaskRequestReturned(final Task<?, ?, ?> task) {
                if (task == null) {
                    return;
                }

                task.head().cancel(false);

                SourceKiosk sourceKiosk = issue.getSourceKiosk(SourceType.CONTENT);
                if (sourceKiosk != null) {
                    sourceKiosk.setDownloadCancelling(true);
                    sourceKiosk.setDownloading(false);
                }

                performIssueUpdated(issue);
                performIssuesUpdated();
            }
        });
    }

    /**
     * A "yes" removes the source data and downloads again only after onDeleted, so the new
     * download starts once the old files are gone. A "no" opens the reader on the content already
     * stored.
     */
    protected void performShowDownloadAVEVersionDialog(final IssueKiosk issue, final String sourceId) {
        performShowInfoDialog(android.R.drawable.ic_dialog_alert,
                _context.getResources().getString(R.string.afdpkw_dialog_title_information),
                _context.getResources().getString(R.string.a_new_version_is_now_available__would_you_like_to_update_it__),
                new DialogUtils.SimpleQuestionListener() {

                    @Override
                    public void dialogResponse(boolean response, Object data) {
                        if (response) {
                            removeDataForIssue(issue, sourceId, new OnDeletedListener() {

                                @Override
                                public void onDeleted() {
                                    performDownload(issue, sourceId);
                                }
                            });
                        } else {
                            performStartReader(issue, false);
                        }
                    }

                    @Override
                    public void dialogCancelled(Object data) {
                    }
                });
    }

	/**
	 * Resolves the CONTENT source of the issue with the given id; url, hash and name are not read.
	 */
	protected void performShowDownloadAVEVersionDialog(String url, String issueId, String hash, String name) {
        String sourceId = null;
		IssueKiosk issue = getIssueForID(issueId);
        if (issue != null && issue.getSourceKiosk(SourceType.CONTENT) != null) {
            sourceId = issue.getSourceKiosk(SourceType.CONTENT).getId();
        }

		performShowDownloadAVEVersionDialog(issue, sourceId);
	}

    /**
     * A normal read stores the read date and flag before the reader opens. Reader settings reach
     * the reader only through a ComplexReaderActionListener. A null listener falls back to
     * _readerActionListener.
     */
    public void performStartReader(ReaderActionListener readerActionListener, IssueKiosk issue, boolean isPreview, Map<String, Object> readerSettings) {
        if (readerActionListener != null) {
            if (!isPreview) {
                issue.setReadDate(new Date());
                issue.setRead(true);
                _kkController.saveIssue(issue, false);
            }

            if (readerActionListener instanceof ComplexReaderActionListener && readerSettings != null) {
                ((ComplexReaderActionListener) readerActionListener).onStartReader(this, issue, isPreview, readerSettings);
            } else {
                readerActionListener.onStartReader(this, issue, isPreview);
            }
        } else {
            performStartReader(this._readerActionListener, issue, isPreview, readerSettings);
        }
    }

    public void performStartReader(IssueKiosk issueKiosk, boolean isPreview) {
        performStartReader(this._readerActionListener, issueKiosk, isPreview, null);
    }

    public void removeDataForIssue(IssueKiosk issueKiosk) {
        for (Source source : issueKiosk.getForeignSources()) {
            removeDataForIssue(issueKiosk, source.getId());
        }
    }

    public void removeDataForIssue(IssueKiosk issueKiosk, String sourceId) {
        removeDataForIssue(issueKiosk, sourceId, null);
    }

    /**
     * Locks, marks the source as deleting and notifies, then deletes the files on a worker thread.
     * On the main thread it unlocks, clears the download flags, notifies and calls the listener. A
     * null issue or unknown source does nothing, and the listener is not called.
     */
    public void removeDataForIssue(final IssueKiosk issue, final String sourceId, final OnDeletedListener deleteListener) {
        if (issue != null) {
            SourceKiosk sourceKiosk = issue.getSourceKiosk(sourceId);

            if (sourceKiosk != null ) {
                TouchLocker.getInstance().lock();

                sourceKiosk.setDeleting(true);

                performIssueUpdated(issue);
                performIssuesUpdated();

                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {

                        // The deleted path comes from the issue id alone, not from the source id.
                        FileUtils.deleteDirectory(ZaveDownloadManager.getInstance(_context).getFinalDestPath(issue.getId()));

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);

                        TouchLocker.getInstance().unlock();

                        issue.getSourceKiosk(sourceId).setDownloaded(false);
                        issue.getSourceKiosk(sourceId).setReadable(false);
                        issue.getSourceKiosk(sourceId).setGlobalDownloadProgress(0);
                        issue.getSourceKiosk(sourceId).setFirstPartDownloadProgress(0);
                        issue.getSourceKiosk(sourceId).setDeleting(false);
                        performIssueUpdated(issue);
                        performIssuesUpdated();

                        if (deleteListener != null) {
                            deleteListener.onDeleted();
                        }
                    }

                }.execute(null, null, null);
            }
        }
    }

    /**
     * Also clears the read state and saves it before removing the CONTENT source's data.
     */
    public void removeDataForIssue(String issueId) {
        IssueKiosk issue = getIssueForID(issueId);
        if(issue != null) {
            issue.setRead(false);
            issue.setReadDate(null);
            _kkController.saveIssue(issue, false);
            if (issue.getSourceKiosk(SourceType.CONTENT) != null) {
                removeDataForIssue(issue, issue.getSourceKiosk(SourceType.CONTENT).getId());
            }
        }
    }

	/**
	 * Undoes the download, kiosk kit and memory registrations from onResume; layout listeners stay
	 * registered.
	 */
	public void removeListeners() {
        ZaveDownloadManager.getInstance(_context).removeListener(this);
		_kkController.removeKioskKitControllerListener(this);
		MemoryController.getInstance(_context).removeMemoryUpdateListener(this);
	}

	/**
	 * Detaches both directions of the link made in setIssuesControllerListener and clears the
	 * default reader listener.
	 */
	public void removeListeners(IssuesControllerListener layoutListener) {
		layoutListener.removeIssuesActionListener(this);
		if (_issuesLayoutlistener.contains(layoutListener)) {
			_issuesLayoutlistener.remove(layoutListener);
		}
		setReaderActionListener(null);
	}
	
	/**
	 * Fetches the issues that match the buying metadata filter, clears their buying flag and saves
	 * them in one batch, so no issue is left in a buying state when the controller resumes.
	 */
	public void resetBuyingStates(){
		HashMap<String, Object> metadatas = new HashMap<String, Object>();
		metadatas.put("buuyingState", Boolean.TRUE);
		List<Issue> issuesWithBuyingStatesIsTrue = _kkController.getIssues(-1L, -1L, metadatas);
		if(!issuesWithBuyingStatesIsTrue.isEmpty()) {
			List<Issue> issuesToSave = new ArrayList<Issue>();
			for (Issue issue : issuesWithBuyingStatesIsTrue) {
				issue.setBuying(false);
				issuesToSave.add(issue);
			}
			if (issuesToSave.size() > 0) {
				_kkController.saveIssues(issuesToSave);
			}
		}
	}

    /**
     * Clears the running flags of one source. A multi-part source gets its progress and readiness
     * back from the download manager, keyed by its zave id. A single-part source goes back
     * to zero and is not readable. A null issue or an empty sourceId does nothing and notifies no
     * one.
     */
    protected void resetDownload(@Nullable IssueKiosk issueKiosk, @Nullable String sourceId) {
        if (issueKiosk != null && !TextUtils.isEmpty(sourceId)) {
            SourceKiosk sourceKiosk = issueKiosk.getSourceKiosk(sourceId);
            if (sourceKiosk != null) {
                sourceKiosk.setDownloadStarted(false);
                sourceKiosk.setDownloading(false);
                sourceKiosk.setDownloadCancelling(false);

                boolean isDownloaded = false;
                boolean isReadable = false;
                if (sourceKiosk.getKind() == SourceKind.MULTI_PART) {
                    String zaveId = getZaveId(issueKiosk, sourceId);
                    sourceKiosk.setGlobalDownloadProgress(ZaveDownloadManager.getInstance(_context).getGlobalProgress(zaveId));
                    sourceKiosk.setFirstPartDownloadProgress(ZaveDownloadManager.getInstance(_context).getFirstPartProgress(zaveId));
                    isDownloaded = ZaveDownloadManager.getInstance(_context).isDownloaded(zaveId);
                    isReadable = ZaveDownloadManager.getInstance(_context).isFirstPartDownloaded(zaveId);
                } else {
                    sourceKiosk.setGlobalDownloadProgress(0);
                    sourceKiosk.setFirstPartDownloadProgress(0);
                }

                sourceKiosk.setDownloaded(isDownloaded);
                sourceKiosk.setReadable(isReadable);
            }

            // Observers are notified even when the source id matches no source.
            performIssueUpdated(issueKiosk);
            performIssuesUpdated();
        }
    }

    /**
     * Resets the download state of the content source of the issue matching the given zave id.
     * @param zaveId the zave id, possibly ending with the preview suffix
     */
    protected void resetDownload(String zaveId) {
        IssueKiosk issueKiosk = null;
        String sourceId = null;

        issueKiosk = getIssueForID(zaveId);

        if (issueKiosk == null) {
            // Example: "42-preview" splits into ["42"], and "42" is looked up again; a plain "42"
            // is already found by the first lookup.
            String [] parts = zaveId.split(SUFFIX_PREVIEW_ID);
            if (parts.length > 0) {
                zaveId = parts[0];
            }

            if (!TextUtils.isEmpty(zaveId)) {
                issueKiosk = getIssueForID(zaveId);
            }

            if (issueKiosk == null) {
                sourceId = "";
            } else {
                // The issue must have a CONTENT source, since getId is called on it; an unknown id
                // leaves "", which resetDownload ignores.
                sourceId = issueKiosk.getSourceKiosk(SourceType.CONTENT).getId();
            }
        } else {
            sourceId = issueKiosk.getSourceKiosk(SourceType.CONTENT).getId();
        }
        resetDownload(issueKiosk, sourceId);
    }
	
	/**
	 * Links both ways: the layout listener sends its actions here, and this controller notifies
	 * it. It is added at most once.
	 */
	public void setIssuesControllerListener(IssuesControllerListener layoutListener) {
		layoutListener.addIssuesActionListener(this);
		if (!_issuesLayoutlistener.contains(layoutListener)) {
			_issuesLayoutlistener.add(layoutListener);
		}
	}
	
	public void setReaderActionListener(ReaderActionListener readerActionListener) {
		this._readerActionListener = readerActionListener;
	}
	
	public void unbindResources() {
		// After this call, every method that uses _context would fail, so the controller must not
		// be used again.
		_context = null;
	}
	
	protected void unregisterBroadcastReceivers(){
		// Each unregister call ignores a receiver that is not registered.
		unregisterSDCardReceiver();
		unregisterConnectivityReceiver();
	}

    /**
     * Called by initialize and, on later resumes, by onResume.
     */
    protected abstract void updateIssues();

	protected void updateIssuesKioskFromDB() {
        // The default callback only notifies the layout listeners.
        updateIssuesKioskFromDB(new OnIssuesUpdated() {
            @Override
            public void onIssuesUpdated(List<IssueKiosk> issuesKiosk) {
                performIssuesUpdated();
            }
        });
	}

    /**
     * Receives the newly loaded list once it has replaced _issuesList.
     */
    public interface OnIssuesUpdated {
        void onIssuesUpdated(List<IssueKiosk> issuesKiosk);
    }

    /**
     * doInBackground fills and binds the task's own issuesList, and only onPostExecute replaces
     * the contents of _issuesList and calls the callback. Readers of _issuesList therefore see
     * either the old list or the fully bound new one.
     */
    protected void updateIssuesKioskFromDB(final OnIssuesUpdated onIssuesUpdated) {
        new BaseAsyncTask<Void, Void, Boolean>() {

            List<IssueKiosk> issuesList = new ArrayList<IssueKiosk>();

            @Override
            protected Boolean doInBackground(Void... params) {
                long start = SystemClock.uptimeMillis();
                List<IssueKiosk> issuesFromDB = getIssuesKiosk();
                if (issuesFromDB.size() != 0) {
                    issuesList.addAll(issuesFromDB);
                }
                long mid = SystemClock.uptimeMillis();
                bindIssues(issuesList);
                long end = SystemClock.uptimeMillis();
                // Logs the total time and the binding time. Example: start 100, mid 160 and end
                // 200 log 100ms in total and 40ms for binding.
                Log.e("KioskController", "updateIssues from DB : " + (end - start) + "ms - Binding values took " + (end - mid) + "ms");

                return null;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);

                _issuesList.clear();
                _issuesList.addAll(issuesList);

                if (onIssuesUpdated != null) {
                    onIssuesUpdated.onIssuesUpdated(issuesList);
                }
            }

        }.submit();
    }

}
