/*
 * Shows an image collection full screen, one image per page. onCreate reads the collection
 * description and start index from the launching intent and switches each image's caption flag to
 * its full-screen setting. It then either cancels when there are no images or builds the UI.
 * buildUI stacks the pager, a dot indicator and an event well, then posts a jump to the start
 * index. isAtIndex keeps the current index, the indicator and the event-well registration in step
 * with paging. Back press and double tap both return RESULT_OK with the current index and the
 * description.
 */
package com.ralvavan.dp.reader.layoutelements.imagescollection;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.navigation.OnPagerChangeListener;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.widget.pager.eventwell.EffectDecorator;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.exception.AQReportableActivity;
import com.ralvavan.utils.widgets.pagedview.PageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity showing the Image Collection in 'Full Screen'.
 *
 */
public class LEImagesCollectionFullScreenActivity extends AQReportableActivity implements OnPagerChangeListener{

	/**
	 * Key used in both directions: read from the launching intent as the start page, and written
	 * back into the result as the page being shown on exit.
	 */
	public static final String EXTRA_DIAPORAMA_INDEX = "ExtraDiaporamaIndex";
	public static final String EXTRA_DESCRIPTION = "ExtraDescription";

	public static final int REQUEST_CODE_LEIMAGESCOLLECTION = 4900;

	private Pager _pager;
	private PageIndicator _pagerIndicator;
	/**
	 * Item whose pan-zoom event well is registered with _eventWell; isAtIndex unregisters it
	 * before registering the next one, so only one item view receives gestures at a time.
	 */
	private ImagesCollectionItem _currentImagesColItem;
	private int _currentIndex;
	private EventWellLayout _eventWell;
	private Handler _handler;
	
	private List<LEImageDescription> _layoutElementImageDesc;
	private LEImageCollectionDescription _layoutElemImageCollDesc;

	private ImagesCollectionAdapter _pagerAdapter;
	private int _heightBottomBar;
	
	/**
	 * Start index kept apart from _currentIndex, which changes as the user pages; the runnable
	 * posted in buildUI needs the original value.
	 */
	private int _extraImagesCollectionIndex;

	/**
	 * Runs on double tap and takes the same exit as onBackPressed. setResult comes before finish
	 * so the caller receives the index; the exit uses a fade-out and no enter animation.
	 */
	private Runnable finishActivityRunnable = new Runnable() {
		
		@Override
		public void run() {
			setResult();
			
			finish();
			
			overridePendingTransition(0, android.R.anim.fade_out);
		}
	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_layoutElementImageDesc = new ArrayList<LEImageDescription>();
		_heightBottomBar = Pixels.convertPixelsToDips(30);

		_currentIndex = 0;
		
		_handler = SafeHandler.getInstance().createHandler();

		Intent receivedIntent = getIntent();
		Bundle b = null;

		if (receivedIntent != null) {
			b = receivedIntent.getExtras();
		}

		if (b != null) {
			
			_layoutElemImageCollDesc = (LEImageCollectionDescription) receivedIntent.getSerializableExtra(EXTRA_DESCRIPTION);
			
			if (_layoutElemImageCollDesc != null) {
				// Defaults to 0 when the extra is missing.
				_currentIndex = _extraImagesCollectionIndex = receivedIntent.getIntExtra(EXTRA_DIAPORAMA_INDEX, 0);
				for (LEImageDescription description : _layoutElemImageCollDesc.getLayoutElementsImageDescription()) {
					// Changes the descriptions in place, so the caption flags read by the adapter,
					// and the description sent back in setResult, reflect the full-screen setting.
					description.setShowedCaption(description.isShowedCaptionFullScreen());
				}

				_layoutElementImageDesc.addAll(_layoutElemImageCollDesc.getLayoutElementsImageDescription());
			}
		}

		// The list is empty when there are no extras, no description, or a description without
		// images. buildUI is then never called, so _pager stays null for onDestroy, and buildUI
		// may assume _layoutElemImageCollDesc is non-null.
		if (_layoutElementImageDesc.size() == 0) {
			Log.e("FullScreenImageCollectionActivity", "IMAGE_PATH Parameter : load error. finishing fullscreen activity");
			setResult(RESULT_CANCELED);
			finish();
		} else {
			buildUI();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		// The pager is not built when the activity finished early in onCreate
		if (_pager != null) {
			// Only pages currently attached as pager children are destroyed here.
			for (int i = 0; i < _pager.getChildCount(); i++) {

				View tmpView = _pager.getChildAt(i);

				if (tmpView instanceof ImagesCollectionItem) {

					ImagesCollectionItem backgroundLayout = (ImagesCollectionItem) tmpView;

					backgroundLayout.destroy();
				}
			}
		}

		super.onDestroy();
	}

	/**
	 * Creates and attaches the Pager and PagerAdapter to this Activity.
	 */
	protected void buildUI() {
		FrameLayout relativeLayout = new FrameLayout(this);
		relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		_eventWell = new EventWellLayout(this);
		_eventWell.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		_pager = new Pager(this, AVEDocument.NavigationModeType.SCROLL);
		_pager.addEffect(EffectDecorator.EffectType.ELLASTIC);
		_pager.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		_pager.setBackgroundColor(_layoutElemImageCollDesc.getCellBackgroundColor());

		_pager.addOnPagerChangeListener(this);
		_pager.setActionOnDoubleClick(finishActivityRunnable);
		
		_pagerIndicator = new PageIndicator(this);
		
		FrameLayout.LayoutParams fpeLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		fpeLayoutParams.gravity = Gravity.BOTTOM;
		_pagerIndicator.setLayoutParams(fpeLayoutParams);
		_pagerIndicator.setBackgroundColor(Color.argb(150, 50, 50, 50));
		int greyMargins = Pixels.convertPixelsToDips(8);
		_pagerIndicator.setPadding(0, greyMargins, 0, greyMargins);
		_pagerIndicator.setDotCount(_layoutElementImageDesc.size());
		
		if (_layoutElemImageCollDesc.isShowPageControlFullScreen()) {
			_pagerIndicator.setVisibility(View.VISIBLE);
		} else {
			_pagerIndicator.setVisibility(View.GONE);
		}
		
		_pagerAdapter = new ImagesCollectionAdapter(this, _layoutElementImageDesc, LEImage.LEImageType.PanZoom, true);
		// Captions are raised by the bar height only when both captions and the page indicator are
		// shown, so they are not hidden behind the indicator; otherwise the adapter gets -1.
		_pagerAdapter.setOffsetForCaption(_layoutElemImageCollDesc.hasCaptionShowed() && _layoutElemImageCollDesc.isShowPageControlFullScreen() ? _heightBottomBar : -1);
		_pager.setAdapter(_pagerAdapter, false);

		// The event well forwards swipe gestures to the pager only when full-screen scrolling is
		// allowed; otherwise the user cannot page by swiping.
		if (_layoutElemImageCollDesc.isCanScrollFullScreen()) {
			_eventWell.addViewToReceiveEvents(_pager.getPagerLayoutEventWell());
		}

		// Children are drawn in order, so the event well, added last, lies on top of the pager and
		// indicator and intercepts touches first.
		relativeLayout.addView(_pager);
		relativeLayout.addView(_pagerIndicator);
		relativeLayout.addView(_eventWell);

		setContentView(relativeLayout);
		
		// Posted rather than called directly so the jump happens on a later pass of the message
		// loop, after setContentView has attached the pager; the null check covers a pager
		// released in the meantime.
		_handler.post(new Runnable() {
			
			@Override
			public void run() {
				if (_pager != null) {
					_pager.goToArticle(_extraImagesCollectionIndex, false);
				}
			}
		});
	}

	@Override
	public void isAtIndex(Pager pager, int index, ITouchEventWell touchEventWell) {
		_currentIndex = index;
		_pagerIndicator.setActiveDot(_currentIndex);
		
		// Each change of page moves event-well registration from the previous item's pan-zoom view
		// to the new one, so pinch and pan act on the visible image only.
		if(_layoutElemImageCollDesc.isCanScrollFullScreen()) {
			if (_currentImagesColItem != null) {
				_eventWell.removeViewToReceiveEvents(_currentImagesColItem.getPanZoomImageViewEventWell());
			}

			// Assumes the pager's current layout is always an ImagesCollectionItem, as the adapter
			// provides.
			_currentImagesColItem = (ImagesCollectionItem) pager.getCurrentLayoutPager();
			_eventWell.addViewToReceiveEvents(_currentImagesColItem.getPanZoomImageViewEventWell());
		}
	}
	
	private void setResult() {
		Intent backIntent = new Intent();
		backIntent.putExtra(EXTRA_DIAPORAMA_INDEX, _currentIndex);
		backIntent.putExtra(EXTRA_DESCRIPTION, _layoutElemImageCollDesc);
		
		setResult(RESULT_OK, backIntent);
	}
	
	@Override
	public void onBackPressed() {
		// Must run before super.onBackPressed, which finishes the activity; a result set
		// afterwards would not reach the caller.
		setResult();
		
		super.onBackPressed();
		
		overridePendingTransition(0, android.R.anim.fade_out);
	}
}
