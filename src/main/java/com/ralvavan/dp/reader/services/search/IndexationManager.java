/*
 * Sends indexing, database-copy and delete requests to KioskSearchIntentService as intents, each
 * tagged with a priority under AFPriorityService.PRIORITY_REQUEST. Centralization goes out as HIGH
 * when optimized and as MEDIUM otherwise, while copy and delete go out as LOW. UnzipListener,
 * created by addCompleteUnzipListener, turns a completed download into an optimized centralization
 * request and a cancelled one into a delete request.
 */
package com.ralvavan.dp.reader.services.search;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.util.HashMap;

public class IndexationManager {
	private Context _context;
	private ResultReceiver _resultReceiver;

	/**
	 * Set by the first request that carries the ResultReceiver, so the receiver is attached to
	 * that one intent only.
	 */
	private boolean _resultReceiverBind = false;

    static {
        // The native library of the SQLite bindings loads when the class is initialised. The
        // search databases go through the framework's SQLite, so a missing library is only logged.
        try {
            System.loadLibrary("sqliteX");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }
	
	public IndexationManager(Context context) {
        _context = context;
    }
	
	public IndexationManager(Context context, ResultReceiver resultReceiver) {
		_context = context;
		_resultReceiver = resultReceiver;
	}
	
	public ZaveDownloadManager.ZaveDownloadManagerListener addCompleteUnzipListener(String cacheFolder) {
		final ZaveDownloadManager.ZaveDownloadManagerListener unzipListener = new UnzipListener(cacheFolder);
		return unzipListener;
	}
	
	/**
	 * Clears the context that the request methods build their intents from, so they must not be
	 * called after this.
	 */
	public void release() {
		_context = null;
		_resultReceiver = null;
	}
	
	public void requestCentralization(String avePath, boolean optimized) {
		Intent i = new Intent(_context,KioskSearchIntentService.class);
		if (_resultReceiver != null && !_resultReceiverBind)
		{
			i.putExtra("AndroidRalvavan.SearchRequest_ResultReceiver", _resultReceiver);
			_resultReceiverBind = true;
		}
		
		i.putExtra("AndroidRalvavan.SearchRequestIN", "AndroidRalvavan.SearchRequest_Centralization");

		if (optimized) {
			i.putExtra(AFPriorityService.PRIORITY_REQUEST, AFPriorityService.PRIORITY_HIGH);
			i.putExtra("AndroidRalvavan.SearchRequest_CompleteIndex", 1);
		} else {
			i.putExtra(AFPriorityService.PRIORITY_REQUEST, AFPriorityService.PRIORITY_MEDIUM);
			i.putExtra("AndroidRalvavan.SearchRequest_CompleteIndex", 0);
		}

		i.putExtra("AndroidRalvavan.SearchRequest_AveDocumentPath", avePath);

		// Each call delivers a separate intent to the running service's onStartCommand.
		_context.startService(i);
	}
	
	public void requestDBCopy(String issuesFolder) {
		Intent i = new Intent(_context,KioskSearchIntentService.class);
		i.putExtra("AndroidRalvavan.SearchRequestIN", "AndroidRalvavan.SearchRequest_CopyIndex");
		i.putExtra("AndroidRalvavan.SearchRequest_CachePath", issuesFolder);
		i.putExtra(AFPriorityService.PRIORITY_REQUEST, AFPriorityService.PRIORITY_LOW);
		_context.startService(i);
	}
	
	public void requestDeleteIssueDB(String issueId, String issuesFolder) {
		Intent i = new Intent(_context,KioskSearchIntentService.class);
		i.putExtra("AndroidRalvavan.SearchRequestIN", "AndroidRalvavan.SearchRequest_Delete");
		i.putExtra("AndroidRalvavan.SearchRequest_IssueID", issueId);
		i.putExtra("AndroidRalvavan.SearchRequest_CachePath", issuesFolder);
		i.putExtra(AFPriorityService.PRIORITY_REQUEST, AFPriorityService.PRIORITY_LOW);
		_context.startService(i);
	}
	
	/**
	 * Inner class, so its callbacks use the enclosing manager's context and receiver; once that
	 * manager is released they can no longer send requests.
	 */
	class UnzipListener implements ZaveDownloadManager.ZaveDownloadManagerListener {
		
		private String _cacheFolder;

		public UnzipListener(String cacheFolder) {
			_cacheFolder = cacheFolder;
 		}

		@Override
		public void onCompleted(String dpID, HashMap<String, Object> extra) {
			// The path is a plain concatenation, so cacheFolder must end with a separator:
			// "/cache/" and "42" give "/cache/42".
			String avePath = _cacheFolder + dpID;
			requestCentralization(avePath, true);
		}
		
		@Override
		public void onCanceled(String dpID, HashMap<String, Object> extra) {
			// The document id is passed as the issue id, together with the same cache folder.
			requestDeleteIssueDB(dpID, _cacheFolder);
		}

		@Override
		public void onExceptionOccurred(String dpID, HashMap<String, Object> extra, Exception exception) {
			
		}

		@Override
		public void onFirstPartCompleted(String dpID, HashMap<String, Object> extra, boolean completed) {
		}

		@Override
		public void onProgressChanged(String dpID, HashMap<String, Object> extra, int progress, int total) {
		}
		
	}
}
