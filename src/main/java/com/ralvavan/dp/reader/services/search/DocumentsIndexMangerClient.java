/*
 * Process-wide singleton that binds to DocumentsIndexManagerService and forwards createIndex and
 * deleteIndex to it through ISearch. Calls made before a connection exists are held as one pending
 * request, which runs once onServiceConnected supplies the interface. A dropped connection
 * triggers a rebind, up to three times between successful connections.
 */
package com.ralvavan.dp.reader.services.search;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

public class DocumentsIndexMangerClient {
	private ISearch _search;
	Context _context;

	/**
	 * Counts disconnects since the last connection: rebinds happen while it is 0, 1 or 2, so the
	 * fourth disconnect in a row is not followed by one.
	 */
	int _retryConnection = 0;

	private static DocumentsIndexMangerClient _instance;

	interface AsyncRequest {
		public void process(ISearch search);
	}

	/**
	 * Only one request is kept, so a second call while disconnected replaces the first. For
	 * example, createIndex followed by deleteIndex leaves only deleteIndex to run.
	 */
	AsyncRequest _pendingRequest;

	ServiceConnection _connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			_retryConnection = 0;
			_search = ISearch.Stub.asInterface(service);
			if (_pendingRequest != null) {
				AsyncRequest request = _pendingRequest;
				_pendingRequest = null;
				request.process(_search);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			_search = null;

			if (_retryConnection < 3) {
				bindService();
			}
			_retryConnection++;
		}
	};

	private DocumentsIndexMangerClient(Context applicationContext) {
		_context = applicationContext;
		bindService();
	}

	private void bindService() {
		// isBound checks for a live connection, not for a binding, so a call made while an earlier
		// bind is still waiting for onServiceConnected binds again.
		if (!isBound()) {
			Intent i = new Intent(_context, DocumentsIndexManagerService.class);
			_context.bindService(i, _connection, Context.BIND_AUTO_CREATE);
		}
	}

	public static DocumentsIndexMangerClient getInstance(Context applicationContext) {
		// The context is used only on the first call; later calls return the existing instance
		// whatever context they pass.
		if (_instance == null) {
			_instance = new DocumentsIndexMangerClient(applicationContext);
		}
		return _instance;
	}

	public void createIndex(final String avePath) {
		try {
			if (_search != null) {
				_search.createIndex(avePath);
			} else {
				_pendingRequest = new AsyncRequest() {
					@Override
					public void process(ISearch search) {
						try {
							search.createIndex(avePath);
						} catch (RemoteException ex) {
							ex.printStackTrace();
						}
					}
				};
			}
		} catch (RemoteException ex) {
			ex.printStackTrace();
		}
	}

	public void deleteIndex(final String indexIdentifier) {
		try {
			if (_search != null) {
				_search.deleteIndex(indexIdentifier);
			} else {
				_pendingRequest = new AsyncRequest() {
					@Override
					public void process(ISearch search) {
						try {
							search.deleteIndex(indexIdentifier);
						} catch (RemoteException ex) {
							ex.printStackTrace();
						}
					}
				};
			}
		} catch (RemoteException ex) {
			ex.printStackTrace();
		}
	}

	public boolean isBound() {
		return _search != null;
	}

	public void release() {
		try {
			_context.unbindService(_connection);
			// If unbindService throws, the exception is ignored and _instance stays set.
			_instance = null;
		} catch (Exception ex) {

		}
	}
}
