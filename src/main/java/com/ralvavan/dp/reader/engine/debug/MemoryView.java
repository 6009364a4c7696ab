/*
 * Overlays memory figures on a document view: the page the user is on in the center, its four
 * neighbours at the edges, and totals in the bottom-right corner. The constructor builds the six
 * text views, then attaches two listeners to the PageStatus of every page in every article and
 * layout. When a page becomes current, or a page's memory changes, the listeners store the current
 * page and derive its neighbours in initAllPagesFromCurrentPage. They then rewrite the labels in
 * updateMemoryTextView. The five page fields are the state the listeners and the update share.
 */
package com.ralvavan.dp.reader.engine.debug;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageStatus;
import com.ralvavan.utils.cache.BitmapCache;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

@SuppressLint("ViewConstructor")
public class MemoryView extends FrameLayout {
	
	private TextView _memoryTxtView;
	
	private TextView _topMemoryTxtView;
	private TextView _leftMemoryTxtView;
	private TextView _rightMemoryTxtView;
	private TextView _bottomMemoryTxtView;
	private TextView _rightBottomMemoryTxtView;
	
	/**
	 * Neighbours of _currentPage: top and bottom are the previous and next page of the same
	 * article, and left and right are the pages currently shown in the adjacent articles. Left and
	 * right are null when there is no adjacent article.
	 */
	private Page _topPage;
	private Page _leftPage;
	private Page _rightPage;
	private Page _bottomPage;
	
	/**
	 * Null until a listener reports a current page; until then updateMemoryTextView skips the
	 * center label.
	 */
	private Page _currentPage;
	
	private AVEDocument _aveDocument;

	public MemoryView(Context context, AVEDocument aveDocument) {
		super(context);
		
		_aveDocument = aveDocument;

		buildUI();
		// The listeners write into the text views, so buildUI must create them first.
		registerMemoryChangedListeners();
	}
	
	/***
	 * Retrieve the pages around the current page (top, bottom, left, right)
	 */
	private void initAllPagesFromCurrentPage() {
		
	    // The current page's article index picks the article. getArticle results are null-checked
	    // for the side pages, while top and bottom are stored exactly as getPage returns them.
	    Context ctx = getContext();
		
		Article article = _aveDocument.getArticles().get(_currentPage.getArticleIndex());
		int articlePos = _currentPage.getArticleIndex();
		int pagePos = _currentPage.getIndexInArticle();
		
		_topPage = article.getPage(ctx, pagePos - 1);
		_bottomPage = article.getPage(ctx, pagePos + 1);
		
		Article leftArticle = _aveDocument.getArticle(articlePos - 1);
		if (leftArticle != null) {
			_leftPage = leftArticle.getCurrentPage(ctx);
		} else {
			_leftPage = null;
		}
		
		Article rightArticle = _aveDocument.getArticle(articlePos + 1);
		if (rightArticle != null) {
			_rightPage = rightArticle.getCurrentPage(ctx);
		} else {
			_rightPage = null;
		}
		
		
	}
	
	protected void buildUI() {
		
		Context context = getContext();
				
		_memoryTxtView = new TextView(context);
		LayoutParams layoutParams =  new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		_memoryTxtView.setLayoutParams(layoutParams);
		
		// An alpha of 150 out of 255 leaves the red labels partly see-through, so the page beneath
		// stays visible.
		_memoryTxtView.setBackgroundColor(Color.argb(150, 255, 0, 0));
		addView(_memoryTxtView);
		
		
		///////////////
		// LEFT
		///////////////
		_leftMemoryTxtView = new TextView(context);
		LayoutParams layoutParamsLeft =  new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParamsLeft.gravity = Gravity.LEFT | Gravity.CENTER;
		_leftMemoryTxtView.setLayoutParams(layoutParamsLeft);
		
		_leftMemoryTxtView.setBackgroundColor(Color.argb(150, 255, 0, 0));
		addView(_leftMemoryTxtView);
		
		
		///////////////
		// TOP
		///////////////
		_topMemoryTxtView = new TextView(context);
		LayoutParams layoutParamsTop =  new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParamsTop.gravity = Gravity.TOP | Gravity.CENTER;
		_topMemoryTxtView.setLayoutParams(layoutParamsTop);
		
		_topMemoryTxtView.setBackgroundColor(Color.argb(150, 255, 0, 0));
		addView(_topMemoryTxtView);
		
		
		///////////////
		// RIGHT
		///////////////
		_rightMemoryTxtView = new TextView(context);
		LayoutParams layoutParamsRight =  new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParamsRight.gravity = Gravity.RIGHT | Gravity.CENTER;
		_rightMemoryTxtView.setLayoutParams(layoutParamsRight);
		
		_rightMemoryTxtView.setBackgroundColor(Color.argb(150, 255, 0, 0));
		addView(_rightMemoryTxtView);
		
		
		//RIGHT BOTTOM SIZE
		_rightBottomMemoryTxtView = new TextView(context);
		LayoutParams layoutParamsRightBottom =  new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParamsRightBottom.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		_rightBottomMemoryTxtView.setLayoutParams(layoutParamsRightBottom);
		
		// The summary label is green with black text to set it apart from the five red per-page
		// labels.
		_rightBottomMemoryTxtView.setBackgroundColor(Color.argb(150, 0, 255, 0));
		_rightBottomMemoryTxtView.setTextColor(Color.BLACK);
		addView(_rightBottomMemoryTxtView);
		
		
		///////////////
		// BOTTOM
		///////////////
		_bottomMemoryTxtView = new TextView(context);
		LayoutParams layoutParamsBottom =  new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParamsBottom.gravity = Gravity.BOTTOM | Gravity.CENTER;
		_bottomMemoryTxtView.setLayoutParams(layoutParamsBottom);
		
		_bottomMemoryTxtView.setBackgroundColor(Color.argb(150, 255, 0, 0));
		addView(_bottomMemoryTxtView);
	}
	
	protected void registerMemoryChangedListeners() {
		
		// Only pages that exist at construction get listeners; a page added to a layout later is
		// not watched.
		for (Article article : _aveDocument.getArticles()) {
			for (Layout layout : article.getLayouts()) {
				for (final Page page : layout.getPages()) {
					
					// update Memory data when the page becomes the current page (user sees the page)
					PageStatus pageStatus = page.getStatus();
					pageStatus.addPropertyChangeListener(PageStatus.Properties.CURRENTPAGE.toString(), new PropertyChangeListener() {
						@Override
						public void propertyChange(PropertyChangeEvent evt)	{
							// The cast expects the event source to be the Page itself, whose
							// status is then read.
							Page currentPageInEvent = (Page) evt.getSource();
							// The page losing current status fires too, and is ignored here, so
							// only the new current page moves the neighbours.
							if (currentPageInEvent.getStatus().isCurrentPage()) {
								_currentPage = currentPageInEvent;
								initAllPagesFromCurrentPage();
								updateMemoryTextView();
							}
						}
					});
					
					// update Memory data when the page memory changes
					pageStatus.addPropertyChangeListener(PageStatus.Properties.MEMORY.toString(), new PropertyChangeListener() {
						@Override
						public void propertyChange(PropertyChangeEvent evt)	{
							Page currentPageInEvent = (Page) evt.getSource();
							if (currentPageInEvent.getStatus().isCurrentPage()) {
								// Neighbours are recomputed only when the current page changed, so
								// a memory event on the same page just refreshes the text.
								if (_currentPage != currentPageInEvent) {
									_currentPage = currentPageInEvent;
									initAllPagesFromCurrentPage();
								}
							}
							// Runs even when the event page is not current, since a neighbour's
							// memory change still alters its label and the sum.
							updateMemoryTextView();
						}
					});
				}
			}
		}
	}
	
	public void updateMemoryTextView() {

		// The pattern "@@##" keeps two to four significant digits: 3.14159 prints as 3.142, and
		// 0.5 as 0.50.
		final java.text.DecimalFormat twoDForm = new java.text.DecimalFormat("@@##");
		
		float totalMemory = 0;
		
		// center page
		if (_currentPage != null) {
			// getMemorySize is divided by 1024*1024, so 3145728 gives 3.0 MB.
			float currentPageMemory = (float) _currentPage.getStatus().getMemorySize()/(1024f*1024f);
			// Each page adds its memory in MB, fractions included:
			// 2.7 adds 2.7.
			totalMemory += currentPageMemory;
			// Uses a new DecimalFormat with the same pattern as twoDForm. With no current page
			// this label is not cleared and keeps its previous text.
			_memoryTxtView.setText(new java.text.DecimalFormat("@@##").format(currentPageMemory) + " MB");
		}
		
		// top page 
		if (_topPage != null) {
			float topPageMemory = (float) _topPage.getStatus().getMemorySize()/(1024f*1024f);
			totalMemory += topPageMemory;
			_topMemoryTxtView.setText(twoDForm.format(topPageMemory) + " MB");
		} else {
			// An empty string blanks the label when there is no neighbour in that direction.
			_topMemoryTxtView.setText("");
		}
		
		// left page 
		if (_leftPage != null) {
			float leftPageMemory = (float) _leftPage.getStatus().getMemorySize()/(1024f*1024f);
			totalMemory += leftPageMemory;
			_leftMemoryTxtView.setText(twoDForm.format(leftPageMemory) + " MB");
		} else {
			_leftMemoryTxtView.setText("");
		}
		
		// bottom page 
		if (_bottomPage != null) {
			float bottomPageMemory = (float) _bottomPage.getStatus().getMemorySize()/(1024f*1024f);
			totalMemory += bottomPageMemory;
			_bottomMemoryTxtView.setText(twoDForm.format(bottomPageMemory) + " MB");
		} else {
			_bottomMemoryTxtView.setText("");
		}
		
		// right page 
		if (_rightPage != null) {
			float rightPageMemory = (float) _rightPage.getStatus().getMemorySize()/(1024f*1024f);
			totalMemory += rightPageMemory;
			_rightMemoryTxtView.setText(twoDForm.format(rightPageMemory) + " MB");
		} else {
			_rightMemoryTxtView.setText("");
		}
		
		//TOTAL
		float total = (float) Runtime.getRuntime().totalMemory() / (1024f*1024f);
		float allocated = (float) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024f*1024f);
		float free = (float) Runtime.getRuntime().freeMemory() / (1024f*1024f);
		float max = (float) Runtime.getRuntime().maxMemory() / (1024f*1024f);
		
		// The unlabelled first line is totalMemory, the sum of the up to five page sizes shown
		// above. The BitmapCache size goes through the same 1024*1024 divisor.
		_rightBottomMemoryTxtView.setText(twoDForm.format(totalMemory) + " MB" + 
				"\nTotal: " + twoDForm.format(total) + " MB" +
				"\nFree: " + twoDForm.format(free) + " MB" +
				"\nAllocated: " + twoDForm.format(allocated) + " MB" + 
				"\nMax:" + twoDForm.format(max) + " MB" +
				"\nBitmapCache:" + twoDForm.format((float) BitmapCache.getInstance(getContext()).size()/(1024f*1024f)) + " MB");
	}
}
