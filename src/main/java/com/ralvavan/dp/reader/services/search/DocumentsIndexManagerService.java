/*
 * Bound service that builds a search index for a document on request. createIndex parses the
 * document asynchronously and, only if parsing succeeds, opens a ZaveIndexDB for the parsed
 * document and creates its index.
 */
package com.ralvavan.dp.reader.services.search;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralvavan.dp.reader.engine.search.ZaveIndexDB;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.parser.AVEDocumentController;
import com.ralvavan.utils.crypto.InputStreamFactory;

public class DocumentsIndexManagerService extends Service {

	protected ISearch.Stub myRemoteServiceStub = new ISearch.Stub() {

		@Override
		public void createIndex(String avePath) {
			AVEDocumentController parser = new AVEDocumentController(DocumentsIndexManagerService.this, avePath);
			parser.setOnDocumentParsedListener(new com.ralvavan.dp.reader.parser.AVEDocumentController.OnAVEDocumentParsedListener() {
				
				@Override
				public void onAVEDocumentParsed(boolean success, AVEDocument parsedDocument) {
					if (!success) {
						return;
					}
					// Each successful parse replaces documentSearch, so the field holds only the
					// database of the most recently indexed document.
					documentSearch = new ZaveIndexDB(DocumentsIndexManagerService.this, parsedDocument);
					documentSearch.open();
					documentSearch.createIndex();
				}
			});
			parser.parseDocumentAsync();
		}

		@Override
		public void deleteIndex(String avePath) {
			
		}
	};

	ZaveIndexDB documentSearch;

	@Override
	public IBinder onBind(Intent intent) {
		return myRemoteServiceStub;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the shared stream factory when the service goes away.
		InputStreamFactory.release();
	}
}
