/*
 * Shows one article of the reader either as a single page view or as a nested pager of its pages;
 * updateModel makes the choice from the page count of the document's best layout. Most lifecycle
 * calls (load, start, pause, resume, preload, unload, destroy, refresh) go to whichever of the two
 * views is active, as tracked by _isMultiplePages. On each screen switch, the nested pager writes
 * the shown page back into the article as its current page. unload and updateModel pick the page
 * an article opens on from the paging mode, reading direction, custom paging flag and saved
 * session.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.ITouchEventWell.GestureDirection;
import com.ralvavan.dp.reader.engine.ITouchEventWell.GestureType;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.AVEDocument.NavigationModeType;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.persistance.ReaderPersistance;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;
import com.ralvavan.dp.reader.widget.pager.PagerLayout.OnScreenSwitchListener;
import com.ralvavan.dp.reader.widget.pager.adapter.PagerAdapterPage;
import com.ralvavan.dp.reader.widget.pager.eventwell.EffectDecorator.EffectType;
import com.ralvavan.dp.reader.widget.pager.eventwell.PagerLayoutEventWell;
import com.ralvavan.dp.reader.widget.pager.eventwell.PagerLayoutEventWell.CustomHandledScroll;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.adapter.AFIGenItem;

@SuppressLint("ViewConstructor")
public class LayoutPagerArticle extends FrameLayout implements AFIGenItem<Article>, ILayoutPager {
	
	private Article _model;
	private AVEDocument _aveDocument;
	private PagerAdapterPage _readerAdapter;
	
	private LayoutPagerPage _layoutPagerPage;
	/**
	 * Built once in buildUI and reused for every article model passed to updateModel, so its
	 * listeners and settings carry over between models.
	 */
	private Pager _pagerForPages;
	private int _pagerIndex;

	/**
	 * Set by updateModel when the best layout has more than one page; it selects which child view
	 * the forwarding methods use.
	 */
	private boolean _isMultiplePages;
	/**
	 * Makes the outer listeners get added to the inner pager only on the first multi-page load
	 * after each updateModel, which resets it to true after removing them.
	 */
	private boolean _isFirstMultiplePagesLoad;
	private SnapDirectionType _snapDirection;

	/**
	 * Current page of the inner pager captured in unload and destroy, reused in vertical mode when
	 * the article session is saved.
	 */
	private int _savedPageInPagerBeginUnload;
	/**
	 * Set by updateModelNavigationPosition; when false in non-custom horizontal paging,
	 * updateModel opens the article on its last page.
	 */
	private boolean _navigationPositionForward;
	private OnPagerChangeListener _onPagerChangeListener;
	private OnScreenSwitchListener _onScreenSwitchListener;

	public LayoutPagerArticle(Context context, AVEDocument aveDocument, OnPagerChangeListener onPagerChangeListener, OnScreenSwitchListener onScreenSwitchListener) {
		super(context);
		_aveDocument = aveDocument;
		_isMultiplePages = false;
		_isFirstMultiplePagesLoad = true;
		_snapDirection = SnapDirectionType.LEFT;
		_savedPageInPagerBeginUnload = 0;
		_navigationPositionForward = true;
		
		_onPagerChangeListener = onPagerChangeListener;
		_onScreenSwitchListener = onScreenSwitchListener;
		
		buildUI();
	}
	
	public void buildUI(){
		_layoutPagerPage = new LayoutPagerPage(getContext());
		_layoutPagerPage.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// With swipe disabled, the pager gets NONE whatever article navigation the document
		// declares.
		NavigationModeType arcticleNavigationMode = _aveDocument.getArticleNavigation();
		if(!_aveDocument.isSwipeEnabled())
			arcticleNavigationMode = NavigationModeType.NONE;

		_pagerForPages = new Pager(getContext(), arcticleNavigationMode);
		
		// paging mode 0: vertical, 1: horizontal
		if (_aveDocument.getPagingMode() == 0){
			// The elastic effect is added only in vertical paging.
			_pagerForPages.addEffect(EffectType.ELLASTIC);
		}		
		
		_pagerForPages.setPagerType(PagerType.PagerPages);
		_pagerForPages.setForceClearEventWell(true);
		
		if (_aveDocument.isCustomPagingMode() && _aveDocument.getPagingMode() == 1) {
			PagerLayoutEventWell pagerLayoutEventWell = _pagerForPages.getPagerLayoutEventWell();
			// The handler is installed only for custom horizontal paging.
			pagerLayoutEventWell.setCustomHandledScroll(new CustomHandledScroll() {
				
				@Override
				public boolean isHandledScroll(PagerLayout pagerLayout, GestureType gestureType, GestureDirection gestureDirection) {
					
					// Returns false on screen 0 for any gesture and on screen 1 for a rightward
					// gesture, true otherwise; for example screen 2 with a left gesture gives
					// true.
					if ((pagerLayout.getCurrentScreen() == 1) && (gestureDirection == GestureDirection.Right)) {
						return false;
					}
					if (pagerLayout.getCurrentScreen() == 0) {
						return false;
					}
					
					return true;
				}
			});
		}
		
		// The 12 is passed through Pixels.convertPixelsToDips and set as the margin between page
		// views.
		int extraLeftRight = 12;
		_pagerForPages.setMarginViews(Pixels.convertPixelsToDips(extraLeftRight));
		_pagerForPages.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		_pagerForPages.addOnScreenSwitchListener(new OnScreenSwitchListener() {
			
			@Override
			public void onScreenReturnToCurrent(PagerLayout pagerLayout,
					int whichScreen, ITouchEventWell eventWell) {
				
			}
			
			@Override
			public boolean onScreenScrolled(PagerLayout pagerLayout,
					int whichScreen, ITouchEventWell eventWell, float value) {
				return true;
			}
			
			@Override
			public void onScreenSwitched(PagerLayout pagerLayout,
					int whichScreen, ITouchEventWell eventWell) {
				// A switch can arrive before updateModel has set the model, so the write-back is
				// skipped while it is null.
				if(_model != null){
					_model.setCurrentPage(getContext(), _model.getPage(getContext(), whichScreen));				
				}
			}
			
			@Override
			public boolean onScreenFlinged(float velocityX, float velocityY) {
				return true;
			}
			
			@Override
			public void onScreenBeginSwitching(PagerLayout pagerLayout,
					int whichScreen, ITouchEventWell eventWell) {
				
			}

			@Override
			public void onHorizontalScrollFinished() {
				
			}
		});
	}
	
	@Override
	public void destroy() {
		// If the single page view is null, control falls into the pager branch even in single-page
		// mode.
		if(!_isMultiplePages && _layoutPagerPage != null){
			_layoutPagerPage.destroy();
		}else if(_pagerForPages != null){
			// Saved before the cells are destroyed, since the pager's current page is read from
			// the live pager.
			_savedPageInPagerBeginUnload = _pagerForPages.getCurrentPage();

			_pagerForPages.destroy(-1);
			_pagerForPages.destroy(0);
			_pagerForPages.destroy(1);

			// After destroy the pager is reset to its first index, not to the saved page.
			_pagerForPages.prepareReuseCellForFirstIndex();
		}
	}
	
	@Override
	public ComponentStateType getComponentStateType() {
		// Falls back to the single page view when the pager has no current layout pager, even in
		// multi-page mode; it is null only if both are unavailable.
		if(_isMultiplePages && _pagerForPages != null && _pagerForPages.getCurrentLayoutPager() != null){
			return _pagerForPages.getCurrentLayoutPager().getComponentStateType();
		}else  if(_layoutPagerPage != null){
			return _layoutPagerPage.getComponentStateType();
		}else{
			return null;
		}
	}

	@Override
	public LayoutContainer getLayoutContainer() {
		if(!_isMultiplePages){
			return _layoutPagerPage.getLayoutContainer();
		}else{
			// Returns null while the inner pager has no current layout pager, which onPagerScroll
			// checks for.
			if(_pagerForPages.getCurrentLayoutPager() != null){
				return _pagerForPages.getCurrentLayoutPager().getLayoutContainer();
			}else{
				return null;
			}
		}
	}

	@Override
	public Pager getPager() {
		// Null in single-page mode lets callers tell the two modes apart.
		if(_isMultiplePages){
			return _pagerForPages;
		}
		
		return null;
	}

	@Override
	public int getPagerIndex() {
		return _pagerIndex;
	}

	@Override
	public void initBounds(Constants.Rect rect) {
	}

	@Override
	public void load() {
		if(!_isMultiplePages){
			_layoutPagerPage.load();
		}else{
			_pagerForPages.preload();
			// Registers the pager's event well with the shared EventWellLayout so it receives
			// touch events; unload removes it again.
			EventWellLayout.getInstance(getContext()).addViewToReceiveEvents(_pagerForPages.getPagerLayoutEventWell());
			_pagerForPages.load();
			
			if(_isFirstMultiplePagesLoad){
				_isFirstMultiplePagesLoad = false;
				_pagerForPages.addOnScreenSwitchListener(_onScreenSwitchListener);
				_pagerForPages.addOnPagerChangeListener(_onPagerChangeListener);
			}
		}
	}

	@Override
	public boolean next(boolean onPager) {
		// Always goes to the single page view, including in multi-page mode.
		return _layoutPagerPage.next(onPager);
	}
	
	@Override
	public void onPageTransitionStart(){
		if(!_isMultiplePages){
			_layoutPagerPage.onPageTransitionStart();
		}else{
			_pagerForPages.onPageTransitionStart();
		}
	}

	@Override
	public void onPagerScroll(Pager pager, int left, int top, int oldl,	int oldt, int scrollX, int scrollY, int scrollDeltaX) {
		// Forwards to the container of the active view, or does nothing when there is none.
		LayoutContainer layoutContainer = getLayoutContainer();
		
		if(layoutContainer != null)
			layoutContainer.onPagerScroll(pager, left, top, oldl, oldt, scrollX, scrollY, scrollDeltaX);
	}
	
	@Override
	public void onPause() {
		if(!_isMultiplePages){
			_layoutPagerPage.onPause();
		}else{
			_pagerForPages.onPause();
		}
	}

	@Override
	public void onResume() {
		if(!_isMultiplePages){
			_layoutPagerPage.onResume();
		}else{
			_pagerForPages.onResume();
		}
	}
	
	@Override
	public void preload(SnapDirectionType snapDirection) {
		// Records the direction before either preload path runs; in multi-page mode the pager is
		// preloaded with 0 and the direction.
		_snapDirection = snapDirection;
		
		if(!_isMultiplePages){
			_layoutPagerPage.preload(snapDirection);
		}else{
			_pagerForPages.preload(0, snapDirection);
		}
	}

	@Override
	public boolean previous(boolean onPager) {
		return _layoutPagerPage.previous(onPager);
	}

	@Override
	public void refresh() {
		
		
		if(_isMultiplePages){
			// indexOf gives -1 if this model is not in the document's article list.
			int articleIndex = _aveDocument.getArticles().indexOf(_model);
			int currentPage = _pagerForPages.getCurrentPage();
			
			_readerAdapter = new PagerAdapterPage(getContext(), _aveDocument, articleIndex);
			// A fresh adapter is built for this article, and the pager is then put back on the
			// page it showed before.
			_pagerForPages.setAdapter(_readerAdapter, false);

			_pagerForPages.setCurrentScreen(currentPage, false);
			_pagerForPages.unload();
			_pagerForPages.prepareReuseCell(currentPage);

			removeView(_pagerForPages);
			// Removing before re-adding avoids the exception Android throws when adding a view
			// that already has a parent.
			addView(_pagerForPages);
		}else{
			LayoutDescription best = _aveDocument.getBestLayout(getContext());
			// In single-page mode only the first page of the best layout is reloaded, followed by
			// a bounds recalculation.
			Page page = _model.getLayout(best).getPages().get(0);
			
			_layoutPagerPage.updateModel(page);
			_layoutPagerPage.reinitBounds();
		}
	}
	
	@Override
	public void setFactorScale(double factorScale) {
		// A null single page view in single-page mode sends the scale to the pager instead.
		if(!_isMultiplePages && _layoutPagerPage != null){
			_layoutPagerPage.setFactorScale(factorScale);
		}else if(_pagerForPages != null){
			_pagerForPages.setFactorScale(factorScale);
		}
	}

	@Override
	public void setLayoutPagerLoadListener(LayoutPagerLoadListener layoutPagerLoadListener) {
		if(!_isMultiplePages && _layoutPagerPage != null){
			_layoutPagerPage.setLayoutPagerLoadListener(layoutPagerLoadListener);
		}else if(_pagerForPages != null && _pagerForPages.getCurrentLayoutPager() != null){
			// In multi-page mode only the current layout pager gets the listener; other pages
			// loaded later do not.
			_pagerForPages.getCurrentLayoutPager().setLayoutPagerLoadListener(layoutPagerLoadListener);
		}
	}
	
	@Override
	public void setPagerIndex(int pagerIndex) {
		_pagerIndex = pagerIndex;
	}

	@Override
	public void start() {
		if(!_isMultiplePages){
			_layoutPagerPage.start();
		}else{
			_pagerForPages.start();
		}
	}

	@Override
	public void unload(SnapDirectionType snapDirection) {
		if(!_isMultiplePages){
			_layoutPagerPage.unload(snapDirection);
		}else{
			// Saved before unload so the vertical, session-saved path can reopen the same page.
			_savedPageInPagerBeginUnload = _pagerForPages.getCurrentPage();
			
			_pagerForPages.unload();
			// Cells -1 and 1 are destroyed here; unlike destroy, cell 0 is kept.
			_pagerForPages.destroy(-1);
			_pagerForPages.destroy(1);
			
			Page eventPage = null;
			
			if(_aveDocument.getPagingMode() == 1){
				// Horizontal example: snap RIGHT without custom paging readies the last index and
				// last page; any other direction or custom paging readies the first.
				if(snapDirection == SnapDirectionType.RIGHT && !_aveDocument.isCustomPagingMode()){
					_pagerForPages.prepareReuseCellForLastIndex();
					eventPage = _model.getLastPage(getContext());
				}else{
					_pagerForPages.prepareReuseCellForFirstIndex();
					eventPage = _model.getFirstPage(getContext());
				}
				
			}else{
				// In vertical paging a saved session reopens the page captured above; otherwise
				// the first page is used.
				if(_aveDocument.isArticleSessionSaved()){
					_pagerForPages.prepareReuseCell(_savedPageInPagerBeginUnload);
					eventPage = _model.getPage(getContext(), _savedPageInPagerBeginUnload);
				}else{
					_pagerForPages.prepareReuseCellForFirstIndex();
					eventPage = _model.getFirstPage(getContext());
				}
			}
			
			// The model's current page matches the pager cell that was just prepared.
			_model.setCurrentPage(getContext(), eventPage);
			
			EventWellLayout eventWellLayout = EventWellLayout.getInstance(getContext());
			eventWellLayout.removeViewToReceiveEvents(_pagerForPages.getPagerLayoutEventWell());
		}
	}

	@Override
	public void updateModel(Article model) {

		_model = model;
		
		// On nettoie notre vue.
		removeAllViews();
		
		// The cast requires the view's context to be an Activity, or it throws ClassCastException.
		LayoutDescription best = _aveDocument.getBestLayout((Activity) getContext());
		
		View viewToAdd = null;
		
		// Si on a plus d'une page
		if(_model.getLayout(best).getPages().size() > 1){
			
			// On indique que notre article possede plus d'une page.
			_isMultiplePages = true;
			// Used by the adapter and by the persistence lookup; it is -1 if the article is
			// missing from the list.
			int articleIndex = _aveDocument.getArticles().indexOf(_model);
			
			if(_aveDocument.getPagingMode() == 0){
				_pagerForPages.setOrientation(LinearLayout.VERTICAL);
				_pagerForPages.setInversedReading(false);
			}else{
				_pagerForPages.setOrientation(LinearLayout.HORIZONTAL);
				_pagerForPages.showScrollBars(false);
				
				if(_aveDocument.isRightToLeftMode()){
					// Right-to-left horizontal reading inverts the pager and forces snapping to
					// the end direction.
					_pagerForPages.setInversedReading(true);
					_pagerForPages.setForceSnapEndDirection(true);
				}else{
					_pagerForPages.setInversedReading(false);
				}
			}
			
			// Listeners come off and the flag is reset so the next load adds them exactly once for
			// this model.
			_pagerForPages.removeOnScreenSwitchListener(_onScreenSwitchListener);
			_pagerForPages.removeOnPagerChangeListener(_onPagerChangeListener);
			_isFirstMultiplePagesLoad = true;
			
			_readerAdapter = new PagerAdapterPage(getContext(), _aveDocument, articleIndex);
			_pagerForPages.setAdapter(_readerAdapter, false);
			_pagerForPages.unload();

			int currentPage = 0;
			if(_aveDocument.getPagingMode() == 1){
				// Example: horizontal paging reached by navigating backward, not custom, with 5
				// pages, gives currentPage 4.
				if(!_navigationPositionForward && !_aveDocument.isCustomPagingMode()){
					currentPage = _model.getLayout(best).getPages().size()-1;
				}else{
					currentPage = 0;
				}
			}else{
				if(_aveDocument.isArticleSessionSaved()){
					ReaderPersistance readerPersistance = ReaderPersistance.getInstance();
					// Without a persistence instance the article opens on page 0.
					if(readerPersistance != null)
						currentPage = readerPersistance.getPageIndexForArticle(articleIndex);
					else
						currentPage = 0;
				}else{
					currentPage = 0;
				}
			}

			// The current page is set on the model before the pager scrolls to it.
			Page eventPage = _model.getPage(getContext(), currentPage);
			_model.setCurrentPage(getContext(), eventPage);
			
	        // Update the scroller to go to the page
			_pagerForPages.setCurrentScreen(currentPage, false);
			// Puts the pager's reusable cells around the chosen page.
			_pagerForPages.prepareReuseCell(currentPage);
			
			viewToAdd = _pagerForPages;
		}else{
			
			// Single-page articles always show page 0 of the best layout.
			Page page = _model.getLayout(best).getPages().get(0);
			_model.setCurrentPage(getContext(), page);
			
			// On indique que notre article ne possede qu'une seule page.
			_isMultiplePages = false;
			_layoutPagerPage.updateModel(_model.getLayout(best).getPages().get(0));
			
			viewToAdd = _layoutPagerPage;
			
		}
		
		// On ajoute juste la bonne vue.
		addView(viewToAdd);
		
	}
	
	/**
	 * Takes effect only at the next updateModel, which reads it when choosing the opening page in
	 * horizontal paging.
	 */
	public void updateModelNavigationPosition(boolean forward){
		_navigationPositionForward = forward;
	}

}
