/*
 * Keeps per-issue search indexes and a centralized search database up to date, running one intent
 * at a time and choosing the work from the request string. A centralization request opens the
 * issue's own index and can mark it complete. If the issue is not yet indexed, it parses the
 * document asynchronously, indexes it, and sends start and end codes to the caller's
 * ResultReceiver. A delete request removes one issue from the centralized database. A copy request
 * scans the cache folder and copies every local index it finds into that database. The inherited
 * _highRequestReceived flag halts indexing or copying when set and is reset afterwards.
 */
package com.ralvavan.dp.reader.services.search;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.engine.search.CentralizedIndexDB;
import com.ralvavan.dp.reader.engine.search.ZaveIndex;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.parser.AVEDocumentController;
import com.ralvavan.dp.reader.services.search.listeners.PriorityListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class KioskSearchIntentService extends AFPriorityService {
	
	// *************************** //
	//		DEBUG
	// *************************** //
	private final static String DEBUG_NAME = "search_debug"; 
	/**
	 * Not final, so all debug logging in this class can be switched on at runtime by changing this
	 * one field.
	 */
	private boolean LOG_ENABLED = false;
	
	// *************************** //
	//		REQUEST FIELDS
	// *************************** //
	public final static String REQUEST_IN = "AndroidRalvavan.SearchRequestIN";
	public final static String REQUEST_RESULT_RECEIVER = "AndroidRalvavan.SearchRequest_ResultReceiver";
	/**
	 * The extra holds INDEX_COMPLETE or INDEX_NO_COMPLETE; when the extra is missing, it is read
	 * as INDEX_NO_COMPLETE.
	 */
	public final static String COMPLETE_REQUEST = "AndroidRalvavan.SearchRequest_CompleteIndex";
	
	public final static String DOC_PATH = "AndroidRalvavan.SearchRequest_AveDocumentPath";
	
	public final static String CACHE_PATH = "AndroidRalvavan.SearchRequest_CachePath";
	public final static String ISSUE_ID = "AndroidRalvavan.SearchRequest_IssueID";
	
	public final static String CENTRALIZED_INDEX = "AndroidRalvavan.SearchRequest_Centralization";
	public final static String COPY_INDEX = "AndroidRalvavan.SearchRequest_CopyIndex";
	public final static String DELETE_INDEX = "AndroidRalvavan.SearchRequest_Delete";
	
	/**
	 * The per-issue index file name that hasIndexDB looks for directly inside each issue folder.
	 */
	public final static String localSearchDB = ".search.db";
	public final static String searchDB = "search.db";
	
	public final static int INDEX_NO_COMPLETE = 0;
	public final static int INDEX_COMPLETE = 1;
	
	// *************************** //
	//		RESULT FIELDS
	// *************************** //
	public static final String IN_PROGRESS_VALUE_KEY = "AndroidRalvavan.IndexationInProgress";
	
	/**
	 * Result codes for the ResultReceiver; this service itself only sends START_INDEXATION and
	 * END_INDEXATION.
	 */
	public static final int END_INDEXATION = 1;
	public static final int START_INDEXATION = 2;
	public static final int INDEXATION_ALREADY_IN_PROGRESS = 3;
	public static final int INDEXATION_IN_PROGRESS = 4;
	
	
	// *************************** //
	//		NDK
	// *************************** //
	static {
	    // Runs when the class is first loaded. The search databases go through the framework's
	    // SQLite, so a missing library of the SQLite bindings is only logged.
	    try {
	        System.loadLibrary("sqliteX");
	    } catch (UnsatisfiedLinkError e) {
	        e.printStackTrace();
	    }
	}
	
	// *************************** //
	//		INSTANCES
	// *************************** //
	private ResultReceiver _searchResultReceiver;
	/**
	 * Set only by a COPY_INDEX request and then read by initService, so initService depends on
	 * that request having run first.
	 */
	private String _cacheFolderPath;
	
	private CentralizedIndexDB _centralizedIndexDB;
	
	public KioskSearchIntentService() {
		super("KioskSearchIntentService");
	}
	
	/**
	 * Adds an entry only when the folder holds a local index, keyed by the index path with the
	 * folder name as the value.
	 */
	public void hasBeenIndexed(String folderPath, String a_folderName) {
		String indexPath = hasIndexDB(folderPath);
		if (!TextUtils.isEmpty(indexPath)) {
			_infoIndexedIssues.put(indexPath, a_folderName);
		}
		return;
	}
	
	/**
	 * Nothing here clears this map, so entries from earlier copy requests stay in it and are
	 * copied again.
	 */
	public Map<String, String> _infoIndexedIssues = new HashMap<String, String>();
	
	/**
	 * Returns the path of the local index database of the folder, or null if there is none.
	 */
	public String hasIndexDB(String folderPath) {
		String localIndexPath = folderPath + File.separator + localSearchDB;
		File file = new File(localIndexPath);
		if (file.exists()) {
			return localIndexPath;
		}
		return null;
	}
	
	
	/**
	 * Example: a cache folder holding "1234" and "1234.zip" yields only "1234", and only if
	 * "1234/.search.db" exists; the database is opened before the copies and closed after them.
	 */
	public void initService() {
		_centralizedIndexDB = CentralizedIndexDB.getInstance(this, _cacheFolderPath);
		_centralizedIndexDB.openDatabase();
		
		File extractedFolder = new File(_cacheFolderPath);
		if (extractedFolder.exists() && extractedFolder.isDirectory()) {
			if (LOG_ENABLED)
				Log.d(DEBUG_NAME, "Extracted folder exists");
			File[] cachedIssueFiles = extractedFolder.listFiles();
			for (File file : cachedIssueFiles) {
				String folderName = file.getName();
				if (file.isDirectory() && isCorrect(folderName)) {
					hasBeenIndexed(_cacheFolderPath + File.separator + folderName, folderName);
				}
			}
			if (_infoIndexedIssues != null && _infoIndexedIssues.size() > 0) {
				for (Map.Entry<String, String> entry : _infoIndexedIssues.entrySet()) {
					// Once the flag is set, copying stops and the flag is cleared, so later
					// requests start unflagged; the remaining entries are not copied.
					if (!_highRequestReceived) {
						_centralizedIndexDB.copyIndexIssue(entry.getKey(), entry.getValue());
					} else {
						_highRequestReceived = false;
						break;
					}
				}
			}
		}
		_centralizedIndexDB.closeDatabase();
	}
	
	/**
	 * Any dot rejects the name, so ".search.db" or "issue.zip" are not treated as issue folders.
	 */
	public boolean isCorrect(String a_folderName) {
		if (a_folderName.indexOf(".") >= 0) {
			return false;
		}
		return true;
	}
	
	@Override
	protected void onHandleIntent(Intent aIntent) {
		
		// An empty or missing request type returns without calling addMessageInQueue.
		String requestType = aIntent.getStringExtra(REQUEST_IN);
		if (TextUtils.isEmpty(requestType)) {
			return;
		}
		if (LOG_ENABLED)
			Log.d(DEBUG_NAME, "Search Request : " + requestType);
			
		if (requestType.equals(CENTRALIZED_INDEX)) {
			// The receiver may be null, so every send below is guarded.
			_searchResultReceiver = aIntent.getParcelableExtra(REQUEST_RESULT_RECEIVER);
			int completeIndex = aIntent.getIntExtra(COMPLETE_REQUEST, INDEX_NO_COMPLETE);
			String docPath = aIntent.getStringExtra(DOC_PATH);
			if (TextUtils.isEmpty(docPath)) {
				return;
			}
			
			// This first index is used only to mark completion and read the indexed state, and it
			// is closed before any parsing starts.
			ZaveIndex zaveIndex = new ZaveIndex(this, docPath);
			zaveIndex.open();
			
			if (completeIndex == INDEX_COMPLETE) {
				if (LOG_ENABLED)
					Log.d(DEBUG_NAME, "Index completed");
				zaveIndex.setIndexIssueCompleted();
			}
				
			boolean alreadyIndexed = zaveIndex.isAlreadyIndexed();
			zaveIndex.close();
			
			// When the issue is already indexed, control falls through to the addMessageInQueue
			// call at the end.
			if (!alreadyIndexed) {
				if (LOG_ENABLED)
					Log.d(DEBUG_NAME, "Zave must be indexed (Path : " + docPath + ")");
				
				if (_searchResultReceiver != null) {
					Bundle resultData = new Bundle();
					resultData.putString(DOC_PATH, docPath);
					_searchResultReceiver.send(START_INDEXATION, resultData); 
				}
				
				AVEDocumentController documentController = new AVEDocumentController(this, docPath);
				// This branch returns right after starting the parse, so the listener calls
				// addMessageInQueue itself on both the failure and the success path.
				documentController.setOnDocumentParsedListener(new AVEDocumentController.OnAVEDocumentParsedListener() {
					
					@Override
					public void onAVEDocumentParsed(boolean succeed, AVEDocument document) {
						// On a failed parse, no END_INDEXATION is sent, but the flag is still
						// cleared and the queue still advances.
						if (!succeed || document == null) {
							_highRequestReceived = false;
							addMessageInQueue();
							return;
						}
						ZaveIndex zaveIndex = new ZaveIndex(KioskSearchIntentService.this, document);
						zaveIndex.open();
						
						// The listener gives indexIssue the receiver for progress and the stop
						// flag to poll while it works.
						zaveIndex.setPriorityListener(new PriorityListener() {
							@Override
							public ResultReceiver getResultReceiver() {
								return _searchResultReceiver;
							}
							
							@Override
							public boolean stopIndexation() {
								return _highRequestReceived;
							}
						});
						if (LOG_ENABLED)
							Log.d(DEBUG_NAME, "Launch indexation");
						zaveIndex.indexIssue();
						zaveIndex.close();
						
						// END_INDEXATION is sent only when no stop was requested; the flag is then
						// cleared whatever happened.
						if (!_highRequestReceived) {
							if (_searchResultReceiver != null) {
								Bundle resultData = new Bundle();
								resultData.putString(DOC_PATH, docPath);
								_searchResultReceiver.send(END_INDEXATION, resultData); 
							}
						}
						_highRequestReceived = false;
						addMessageInQueue();
					}
				});
				
				documentController.parseDocumentAsync();
				return;
			}
		} else if (requestType.equals(DELETE_INDEX)) {
			
			String issueID = aIntent.getStringExtra(ISSUE_ID);
			String cachePath = aIntent.getStringExtra(CACHE_PATH);
			
			if (!TextUtils.isEmpty(issueID) && !TextUtils.isEmpty(cachePath)) {
				// Uses the cache path from this intent, not _cacheFolderPath, so a delete does not
				// need a prior copy request.
				CentralizedIndexDB centralizedIndexDB = CentralizedIndexDB.getInstance(this, cachePath);
				centralizedIndexDB.openDatabase();
				centralizedIndexDB.deleteIndexedIssueById(issueID);
				centralizedIndexDB.closeDatabase();
			}
			
		} else if (requestType.equals(COPY_INDEX)) {
			_cacheFolderPath = aIntent.getStringExtra(CACHE_PATH);
			if (!TextUtils.isEmpty(_cacheFolderPath)) {
				initService();
			}
		} else {
			return;
		}
		// Reached after a delete, after a copy, or for an issue that was already indexed.
		addMessageInQueue();
	}

}
