/*
 * A worker thread that sets up a thumbnails folder under the document path and computes a
 * fit-to-screen scale from the document's best layout. It then walks every article and layout,
 * handing each layout's pages to processPages, and finally reports success or failure to the
 * listener. processPages is protected, so subclasses can supply the per-page work. The callbacks
 * run on the thread executing run(), which is this worker after start(), not the UI thread.
 */
package com.ralvavan.dp.reader;

import android.content.Context;
import android.graphics.Point;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.utils.DeviceUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class PDFThumbLoaderBackgroundThread extends Thread {

	private Context _context;
	private AVEDocument _document;
	private String _thumbDirPath;
	private String _documentPath;
	private float _scaleInitial;
	private OnLoadingThumbnailsListener _onLoadingThumbnailsListener;
	private Exception _exception;
	private StringBuilder _pathBuilder;
	
	public PDFThumbLoaderBackgroundThread(Context context,
			AVEDocument document,String documentPath, OnLoadingThumbnailsListener onLoadingThumbnailsListener) {
		super();
		this._context = context;
		this._document = document;
		this._documentPath = documentPath;
		this._onLoadingThumbnailsListener = onLoadingThumbnailsListener;
		this._exception = null;
		this._pathBuilder = new StringBuilder();
	}
	
	// The methode that do the work
	@Override
	public void run() {
		
		// The trailing separator lets file names be appended directly to the folder path.
		this._thumbDirPath = this._documentPath + File.separator + "___thumbnails" + File.separator;
		
		Constants.Size docSize = _document.getBestLayout(_context).getSize();
		Point devicePoint = DeviceUtils.getDisplaySize(_context);
		double docWidth = docSize.width;
		double docHeight = docSize.height;
		double resWidth = devicePoint.x;
		double resHeight = devicePoint.y;

		// Takes the smaller of the two ratios so the whole page fits the display. Example: with a
		// 1080x1920 display and a 768x1024 document, 1080/768 = 1.40625 is less than 1920/1024 =
		// 1.875, so the scale is 1.40625.
		if(resWidth / docWidth < resHeight / docHeight)
		{
			this._scaleInitial = (float) (resWidth / docWidth);
		}
		else
		{
			this._scaleInitial = (float) (resHeight / docHeight);
		}

		// mkdirs also creates missing parent folders and leaves an existing folder as it is.
		new File(_thumbDirPath).mkdirs();
		
		Iterator<Article> articleIt = _document.getArticles().iterator();
		while(articleIt.hasNext())
		{
			List<Layout> layouts = articleIt.next().getLayouts();
			Iterator<Layout> layoutIt = layouts.iterator();
			while(layoutIt.hasNext())
			{
				processPages(layoutIt.next().getPages());
			}
		}


		// Success or failure is decided only by whether _exception is set by the time every layout
		// has been processed.
		if(this._exception == null)
		{
			this.performFinishedThumbnailsLoading();
		}
		else
		{
			this.performFailedThumbnailsLoading(this._exception);
		}
	}
	
	protected boolean processPages(List<Page> pages)
	{
		return true;
	}

	public void performFailedThumbnailsLoading(Exception ex) {
		if(_onLoadingThumbnailsListener != null)
		{
			_onLoadingThumbnailsListener.onFailedThumbnailsLoading(this,ex);
		}
	}
	
	public void performFinishedThumbnailsLoading(){
		if(_onLoadingThumbnailsListener != null)
		{
			_onLoadingThumbnailsListener.onFinishedThumbnailsLoading(this);
		}
	}
	
	/**
	 * Replaces the listener given to the constructor; a null listener silences both callbacks.
	 */
	public void setOnLoadingListener(OnLoadingThumbnailsListener onLoadingThumbnailsListener)
	{
		_onLoadingThumbnailsListener = onLoadingThumbnailsListener;
	}

	public interface OnLoadingThumbnailsListener {
		
		public void onFinishedThumbnailsLoading(Object caller);
		public void onFailedThumbnailsLoading(Object caller, Exception ex);
		
	}
}
