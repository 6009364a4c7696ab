/*
 * Builds a reader's top menu bar as a RelativeLayout with a quit icon and caption, a clipping
 * button, a bookmark button and a table-of-contents button. Every click is forwarded to the
 * MenuBar.MenuBarImplementation given at construction, which also supplies bookmark state and the
 * bookmark adapter. The bookmark button toggles an arrow popup where the user can bookmark the
 * current page, jump to a listed bookmark, or swipe one away to remove it. update(int, int)
 * records the current article and page, then refreshes the button icon and the popup, which also
 * resizes itself and scrolls to the current page's bookmark.
 */
package com.ralvavan.dp.reader.glasspane;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.widgets.ArrowPopup;
import com.ralvavan.utils.widgets.SwipeDismissListViewTouchListener;

/**
 * There is no (Context, AttributeSet) constructor because every view needs the implementation, so
 * the lint check expecting one is silenced.
 */
@SuppressLint("ViewConstructor")
@Deprecated
public class MenuView extends RelativeLayout {
	protected BookmarkButton _bookmarkButton;
	protected BookmarksPopup _bookmarkPopup;
	protected boolean _popupNeedLayout = false;
	/**
	 * Pixel height of one bookmark row, derived from 64 dp; it also sets the thumbnail size, the
	 * check icon's minimum width and the unit used to size the list.
	 */
	protected int _bookmarkItemsHeight;
	/**
	 * Must be assigned before buildUI runs, because building the popup reads the bookmark adapter
	 * from it straight away.
	 */
	protected MenuBar.MenuBarImplementation _implementation;

	/**
	 * Zero-based position of the page being read; both stay -1 until update(int, int) is first
	 * called.
	 */
	protected int _currentPage = -1;
	protected int _currentArticle = -1;
	
	public MenuView(Context context, MenuBar.MenuBarImplementation implementation) {
		super(context);

		_implementation = implementation;
		// Assigned before buildUI because the popup's list height is computed from it during
		// construction.
		_bookmarkItemsHeight = Pixels.convertDipsToPixels(64);

		buildUI();
	}

	@SuppressLint("DefaultLocale")
	protected void buildUI() {
		// Shared by the quit icon and its caption, so tapping either one leaves the reader.
		OnClickListener quitListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				_implementation.quitReader();
			}
		};

		MenuButton quitButton = new MenuButton(getContext(), R.drawable.afdpreader_home);
		// The id must be set before the caption's RIGHT_OF rule below reads it, because rules
		// store the id value at the time they are added.
		quitButton.setId(R.id.afdpreader_menubar_quit);
		((LayoutParams) quitButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Only the left padding changes; the top, right and bottom keep the raw-pixel values set
		// by MenuButton.
		quitButton.setPadding(16, quitButton.getPaddingTop(), quitButton.getPaddingRight(), quitButton.getPaddingBottom());
		quitButton.setOnClickListener(quitListener);

		final TextView quitHelp = new TextView(getContext());
		quitHelp.setId(R.id.afdpreader_menubar_quit_help);
		quitHelp.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		((LayoutParams) quitHelp.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
		((LayoutParams) quitHelp.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, quitButton.getId());
		quitHelp.setText(getContext().getString(R.string.afdpreader_back_to_kiosk).toUpperCase());
		quitHelp.setPadding(0, 16, 0, 16);
		quitHelp.setTextColor(0xffffffff);
		quitHelp.setTypeface(null, Typeface.BOLD);
		quitHelp.setOnClickListener(quitListener);
		// Only recolours the caption, dimming it on press and restoring white on release;
		// returning false lets the click listener still receive the events.
		quitHelp.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						quitHelp.setTextColor(0x99999999);
						break;
					case MotionEvent.ACTION_UP:
						quitHelp.setTextColor(0xffffffff);
						break;
				}

				return false;
			}
		});

		MenuButton clipButton = new MenuButton(getContext(), R.drawable.afdpreader_clipping);
		clipButton.setId(R.id.afdpreader_menubar_clip);
		((LayoutParams) clipButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Gives the right-aligned clip button a 16 px gap from the parent's right edge, matching
		// the quit button on the left.
		clipButton.setPadding(clipButton.getPaddingLeft(), clipButton.getPaddingTop(), 16, quitButton.getPaddingBottom());
		clipButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_implementation.startClippingTool();
			}
		});

		// Built once and reused for every show; its construction already reads the bookmark
		// adapter.
		_bookmarkPopup = new BookmarksPopup(getContext());
		_bookmarkButton = new BookmarkButton(getContext());
		_bookmarkButton.setId(R.id.afdpreader_menubar_bookmark);
		((LayoutParams) _bookmarkButton.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, clipButton.getId());
		// Acts as a toggle: it shows the popup anchored to this button when hidden and dismisses
		// it otherwise.
		_bookmarkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!_bookmarkPopup.isShowing()) {
					_bookmarkPopup.show(_bookmarkButton);
				}
				else {
					_bookmarkPopup.dismiss();
				}
			}
		});

		MenuButton tocButton = new MenuButton(getContext(), R.drawable.afdpreader_clipping);
		tocButton.setId(R.id.afdpreader_menubar_show_toc);
		((LayoutParams) tocButton.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
		((LayoutParams) tocButton.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, _bookmarkButton.getId());
		tocButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_implementation.toggleTOC();
			}
		});
		// RelativeLayout resolves positions by id, so the order of these calls affects only
		// drawing order, not placement.
		addView(tocButton);
		
		addView(quitButton);
		addView(quitHelp);
		addView(_bookmarkButton);
		addView(clipButton);
	}

	/**
	 * Dismisses the popup now and again after 250 ms, so a popup shown during that interval is
	 * closed as well.
	 */
	public void fadeOut() {
		_bookmarkPopup.dismiss();
		postDelayed(new Runnable() {
			@Override
			public void run() {
				_bookmarkPopup.dismiss();
			}
		}, 250);
	}

	/**
	 * Invalidates the adapter and repositions the popup at its last measured size, then update()
	 * runs fixPopup to measure it again for the new configuration.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		_bookmarkPopup.onConfigurationChanged(newConfig);
		_bookmarkPopup.update(_bookmarkButton,
				_bookmarkPopup.getContentView().getMeasuredWidth(),
				_bookmarkPopup.getContentView().getMeasuredHeight());
		update();
	}

	/**
	 * Runs whether or not the popup is showing; the popup's update also resizes it and scrolls its
	 * list.
	 */
	public void update() {
		_bookmarkButton.update();
		_bookmarkPopup.update();
	}
	
	/**
	 * The position is stored before refreshing so that fixPopup, reached through update(), scrolls
	 * to the new page's bookmark.
	 */
	public void update(int currentArticle, int currentPage) {
		_currentArticle = currentArticle;
		_currentPage = currentPage;
		update();
	}
	
	/**
	 * A bookmark list row showing a square thumbnail followed by a white position label; it is
	 * refilled through reuse instead of being rebuilt.
	 */
	class BookmarkView extends LinearLayout implements BitmapWrapper.BitmapWrapperListener {
		protected TextView _positionView;
		protected ImageView _thumbView;
		protected BitmapWrapper _thumbWrapper;
		
		public BookmarkView(Context context) {
			super(context);
			setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, MeasureSpec.makeMeasureSpec(_bookmarkItemsHeight, MeasureSpec.EXACTLY)));
			setGravity(Gravity.CENTER_VERTICAL);
			
			_thumbWrapper = new BitmapWrapper(context, this);
			
			_positionView = new TextView(context);
			_positionView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			_positionView.setPadding(8,0,0,0);
			_positionView.setTextColor(0xffffffff);
			
			_thumbView = new ImageView(context);
			_thumbView.setLayoutParams(new LinearLayout.LayoutParams(
					MeasureSpec.makeMeasureSpec(_bookmarkItemsHeight, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(_bookmarkItemsHeight, MeasureSpec.EXACTLY)));
			_thumbView.setMinimumWidth(_bookmarkItemsHeight);
			_thumbView.setMinimumHeight(_bookmarkItemsHeight);
			
			addView(_thumbView);
			addView(_positionView);
		}

		@Override
		public void onValidBitmap(BitmapWrapper wrapper, Bitmap bitmap) {
			_thumbView.setImageBitmap(bitmap);
		}

		@Override
		public void onInvalidBitmap(BitmapWrapper wrapper, Throwable error) { }
		
		/**
		 * The plural form is chosen by the article's page count, and the labels are one-based:
		 * article 2, page 0 is displayed with the values 3 and 1.
		 */
		public void reuse(String filepath, int articlenumber, int page) {
			_thumbWrapper.reuse(filepath);
			_thumbWrapper.load();
			_positionView.setText(getContext().getResources().getQuantityString(R.plurals.afdpreader_article,
					_implementation.getNumPagesInArticle(articlenumber), articlenumber + 1, page + 1));
		}
	}
	
	/**
	 * Swaps between the plain and the "on" bookmark icon according to whether the current page is
	 * bookmarked.
	 */
	protected class BookmarkButton extends MenuButton {
		public BookmarkButton(Context context) {
			super(context, R.drawable.afdpreader_bookmark);
		}
		
		public void update() {
			boolean isBookmarked = _implementation.isCurrentPageBookmarked();
			updateDrawable(isBookmarked);
		}
		
		protected void updateDrawable(boolean isBookmarked) {
			_bitmapWrapper.reuse(isBookmarked ? R.drawable.afdpreader_bookmark_on : R.drawable.afdpreader_bookmark);
			_bitmapWrapper.load();
		}
	}

	/**
	 * An image button whose icon loads through BitmapWrapper; the bitmap is applied in
	 * onValidBitmap once the wrapper delivers it.
	 */
	protected class MenuButton extends ImageView implements BitmapWrapper.BitmapWrapperListener {
		protected BitmapWrapper _bitmapWrapper;

		public MenuButton(Context context, int bitmapResID) {
			super(context);
			_bitmapWrapper = new BitmapWrapper(MenuView.this.getContext(), bitmapResID, this);
			_bitmapWrapper.load();
			setPadding(8, 16, 8, 16);
			// These are RelativeLayout params, which is why buildUI can cast getLayoutParams() and
			// add positioning rules to them.
			setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}

		@Override
		public void onValidBitmap(BitmapWrapper wrapper, Bitmap bitmap) {
			setImageBitmap(bitmap);
		}

		@Override
		public void onInvalidBitmap(BitmapWrapper wrapper, Throwable error) { }

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Dim the button while it is pressed
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					setColorFilter(0x99999999);
					break;
				case MotionEvent.ACTION_UP:
					setColorFilter(null);
					break;
			}

			// The parent's handling still runs after the tint changes, so click listeners keep
			// working.
			return super.onTouchEvent(event);
		}
	}

	/**
	 * An arrow popup made of a header that toggles the current page's bookmark and a list of
	 * bookmarks: tapping a row jumps to that location and closes the popup, and swiping a row
	 * removes it.
	 */
	protected class BookmarksPopup extends ArrowPopup implements BitmapWrapper.BitmapWrapperListener {
		protected ListView _bookmarks;
		protected ImageView _bookmarkCheck;
		protected TextView _bookmarkText;
		protected BitmapWrapper _wrapper;

		public BookmarksPopup(Context context) {
			super(context);
			buildUI(context);
		}

		protected void buildUI(Context context) {
			useOpaqueDrawables();
			// Tints the popup's opaque background dark grey.
			setColorFilter(0xff202020, PorterDuff.Mode.SRC_IN);
			
			LinearLayout layoutRoot = new LinearLayout(context);
			layoutRoot.setOrientation(LinearLayout.VERTICAL);
			layoutRoot.setPadding(1,1,1,1);
			
			LinearLayout headerView = new LinearLayout(context);
			headerView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			headerView.setGravity(Gravity.CENTER_VERTICAL);
			
			OnClickListener checkListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					_implementation.toggleBookmarkForCurrentPage();
				}
			};
			
			_bookmarkCheck = new ImageView(context);
			_bookmarkCheck.setOnClickListener(checkListener);
			_bookmarkCheck.setMinimumWidth(_bookmarkItemsHeight);
			
			_bookmarkText = new TextView(context);
			_bookmarkText.setLayoutParams(new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(192), LayoutParams.WRAP_CONTENT));
			_bookmarkText.setText(R.string.afdpreader_bookmark_this_page);
			_bookmarkText.setTextColor(0xffffffff);
			_bookmarkText.setOnClickListener(checkListener);
			_bookmarkText.setGravity(Gravity.CENTER_VERTICAL);
			_bookmarkText.setPadding(16, Pixels.convertDipsToPixels(16), 0, Pixels.convertDipsToPixels(16));
			
			// Created without a resource; update() picks the checked or unchecked drawable each
			// time it runs.
			_wrapper = new BitmapWrapper(context, this);
			
			headerView.addView(_bookmarkCheck);
			headerView.addView(_bookmarkText);
			
			_bookmarks = new ListView(context);
			// Pressed rows get a solid colour and every other state is transparent, so idle rows
			// show the popup background.
			StateListDrawable listSelectorDrawable = new StateListDrawable();
			listSelectorDrawable.addState(new int[]{ android.R.attr.state_pressed }, new ColorDrawable(0xffcb384c));
			listSelectorDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(0x00000000));
			_bookmarks.setSelector(listSelectorDrawable);
			_bookmarks.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
			_bookmarks.setScrollbarFadingEnabled(false);
			_bookmarks.setFadingEdgeLength(32);
			_bookmarks.setVerticalFadingEdgeEnabled(true);
			_bookmarks.setAdapter(_implementation.getDocumentBookmarks());
			// The starting height fits every row: with 128 px rows, 2 px dividers and 5 bookmarks
			// it is (128 + 2) × 5 = 650 px; fixPopup later caps this.
			_bookmarks.setLayoutParams(new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					(_bookmarkItemsHeight + _bookmarks.getDividerHeight()) * _bookmarks.getAdapter().getCount()));
			_bookmarks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Adapter items must implement IAnnotation for this cast to succeed.
					IAnnotation item = (IAnnotation) parent.getAdapter().getItem(position);
					_implementation.goToLocation(item.getLocation());
					dismiss();
				}
			});
			// Any row may be swiped away, and the removed positions are passed to the bookmark
			// list in descending order.
			_bookmarks.setOnTouchListener(new SwipeDismissListViewTouchListener(_bookmarks, new SwipeDismissListViewTouchListener.DismissCallbacks() {
				@Override
				public boolean canDismiss(int position) {
					return true;
				}

				@Override
				public void onDismiss(ListView listView, int[] reverseSortedPositions) {
					_implementation.getDocumentBookmarks().remove(reverseSortedPositions);
				}
			}));
			
			layoutRoot.addView(headerView);
			layoutRoot.addView(_bookmarks);

			setContentView(layoutRoot);
		}
		
		/**
		 * Caps the list at three rows, measures the content without constraints and resizes the
		 * popup at the bookmark button. With 128 px rows and 2 px dividers, 5 bookmarks give 390
		 * px and 0 bookmarks give 0, so the list collapses and only the header remains.
		 */
		public void fixPopup() {
			// Show at most three bookmarks at once
			_bookmarks.getLayoutParams().height = (_bookmarkItemsHeight + _bookmarks.getDividerHeight()) * Math.min(3, _bookmarks.getAdapter().getCount());
			getContentView().measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			update(_bookmarkButton, getContentView().getMeasuredWidth(), getContentView().getMeasuredHeight());
			
			// The list scrolls to the top unless the current page has a bookmark, in which case it
			// scrolls to that row.
			int position = 0;
			
			if (_implementation.isCurrentPageBookmarked()) {
				MenuBar.BookmarkAdapter adapter = (MenuBar.BookmarkAdapter) _bookmarks.getAdapter();
				position = adapter.getAdapterPositionForDocumentPosition(_currentArticle, _currentPage);
			}
			
			_bookmarks.smoothScrollToPosition(position);
		}
		
		public void onConfigurationChanged(Configuration newConfig) {
			MenuBar.BookmarkAdapter adapter = (MenuBar.BookmarkAdapter) _bookmarks.getAdapter();
			// Invalidating the adapter forces every row to be rebuilt for the new configuration.
			adapter.notifyDataSetInvalidated();
		}

		@Override
		public void onInvalidBitmap(BitmapWrapper wrapper, Throwable error) { }

		@Override
		public void onValidBitmap(BitmapWrapper wrapper, Bitmap bitmap) {
			_bookmarkCheck.setImageBitmap(bitmap);
		}

		@Override
		public void show(View anchor) {
			// A null anchor is ignored; otherwise the popup is sized and scrolled immediately
			// after it is shown.
			if (anchor != null){
				super.show(anchor);
				fixPopup();
			}
		}

		@Override
		public void update() {
			super.update();
			boolean isPageBookmarked = _implementation.isCurrentPageBookmarked();
			_wrapper.reuse(isPageBookmarked ? R.drawable.afdpreader_check_on : R.drawable.afdpreader_check_off);
			_wrapper.load();
			_bookmarkText.setText(isPageBookmarked ? R.string.afdpreader_unbookmark_this_page : R.string.afdpreader_bookmark_this_page);
			fixPopup();
		}
	}
}
