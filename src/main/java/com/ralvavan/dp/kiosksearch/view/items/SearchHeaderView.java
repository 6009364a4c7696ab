/*
 * Shows the header issue: its cover, three text lines, action buttons and a download progress bar.
 * updateModel sizes the cover, moves the observer to the new IssueKiosk, fills the text and
 * refreshes the buttons, then flags the cover for loading. The next onMeasure with a positive
 * cover size requests a cover URL fitted to that size. The observer is added when the view is
 * attached to a window and removed when it is detached. onFinishInflate must run before
 * updateModel or the observer fires, because it looks up the child views they use.
 */
package com.ralvavan.dp.kiosksearch.view.items;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.items.SearchHeaderItem;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverURL;
import com.ralvavan.dp.kioskwidgets.model.utils.IssueKioskUtils;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.CacheSimpleDraweeView;
import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.detailview.SKHighlightButtonsControllerInterface;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.view.detailview.issue.BaseHighlightButtonsListener;
import com.ralvavan.storekit.view.detailview.issue.HighlightButtonView;
import com.ralvavan.storekit.view.detailview.issue.SimpleButtonView;
import com.ralvavan.utils.observer.AFIObserver;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * View used to display the content of an {@link IssueKiosk} in the search header.
 */
public class SearchHeaderView extends LinearLayout
{
	private CacheSimpleDraweeView _issueCoverImage;
	private TextView _line1;
	private TextView _line2;
	private TextView _line3;
	private HighlightButtonView _buttonContainer;
	private ProgressBar _downloadIndicator;
	private TextView _issueProgressText;
	private IssueKiosk _issueKiosk;
	/**
	 * Set by updateModel and cleared once onMeasure has requested the cover, so the image loads
	 * once per model update and not on every measure pass.
	 */
	private boolean _needUpdate;
	protected AFIObserver<IssueKiosk> _issueObserver;

	public SearchHeaderView(Context context)
	{
		super(context);

		_needUpdate = false;
		// The three constructors build identical observers. Each one refreshes the buttons from
		// the changed issue and ignores null updates.
		_issueObserver = new AFIObserver<IssueKiosk>()
		{
			@Override
			public void updateModel(IssueKiosk issue)
			{
				if (issue != null)
				{
					_buttonContainer.updateUIState(issue);
				}
			}
		};
	}

	public SearchHeaderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		_needUpdate = false;
		_issueObserver = new AFIObserver<IssueKiosk>()
		{
			@Override
			public void updateModel(IssueKiosk issue)
			{
				if (issue != null)
				{
					_buttonContainer.updateUIState(issue);
				}
			}
		};
	}

	public SearchHeaderView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		_needUpdate = false;
		_issueObserver = new AFIObserver<IssueKiosk>()
		{
			@Override
			public void updateModel(IssueKiosk issue)
			{
				if (issue != null)
				{
					_buttonContainer.updateUIState(issue);
				}
			}
		};
	}

	private void internalUpdateModel(SearchHeaderItem item, final IssueKiosk issue)
	{
		// Removing the observer from the previous issue first stops that issue from driving this
		// view's buttons.
		if (_issueKiosk != null)
		{
			_issueKiosk.removeObserver(_issueObserver);
		}

		_issueKiosk = issue;
		// issue must not be null, because it is dereferenced here.
		_issueKiosk.addObserver(_issueObserver);

		// Passes the publication date in milliseconds.
		SearchViewUtils.setLines(_issueKiosk.getName(), _issueKiosk.getTitleName(), _issueKiosk.getPublicationDate().getTime(), _line1, _line2, _line3);

		_buttonContainer.updateUIState(_issueKiosk);

		// Calls setupTransitions, whose body is empty in this class.
		setupTransitions(_issueKiosk.getId());
	}

	private void setCoverRatio(float ratio)
	{
		ViewGroup.LayoutParams coverLayoutParams = _issueCoverImage.getLayoutParams();
		// The height is fixed by the dimension, and the width is the height times the ratio,
		// capped at the height. With a height of 300 px, ratio 0.75 gives a width of 225, and
		// ratio 1.5 gives min(300, 450) = 300, so the cover is never wider than it is tall.
		coverLayoutParams.height = getResources().getDimensionPixelOffset(R.dimen.search_page_header_height);
		coverLayoutParams.width = (int) Math.min(coverLayoutParams.height, coverLayoutParams.height * ratio);
		_issueCoverImage.setLayoutParams(coverLayoutParams);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// Registers again on attach, because the observer is removed on detach. This restores
		// button updates when the view comes back to a window.
		if (_issueKiosk != null)
		{
			_issueKiosk.addObserver(_issueObserver);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		if (_issueKiosk != null)
		{
			_issueKiosk.removeObserver(_issueObserver);
		}
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// In the layout editor the view skips child lookups and StoreKitApplication calls, leaving
		// the fields null.
		if (isInEditMode())
		{
			return;
		}

		_issueCoverImage = (CacheSimpleDraweeView) findViewById(R.id.sk_search_coverdrawee);

		GenericDraweeHierarchy hierarchy = _issueCoverImage.getHierarchy();
		hierarchy.setPlaceholderImage(new ScaleTypeDrawable(StoreKitApplication.getInstance().getItemPlaceHolderView(), ScalingUtils.ScaleType.FIT_CENTER));

		_issueCoverImage.setControllerListener(new BaseControllerListener<ImageInfo>()
		{
			@Override
			public void onFinalImageSet(String id, final ImageInfo imageInfo, Animatable animatable)
			{
				super.onFinalImageSet(id, imageInfo, animatable);
			}
		});

		_line1 = (TextView) findViewById(R.id.sk_search_line1);
		_line2 = (TextView) findViewById(R.id.sk_search_line2);
		_line3 = (TextView) findViewById(R.id.sk_search_line3);

		// MANAGING OF THE DOWNLOAD
		_downloadIndicator = (ProgressBar) findViewById(R.id.sk_issue_progress);
		_issueProgressText = (TextView) findViewById(R.id.sk_issue_progress_text);
		_buttonContainer = (HighlightButtonView) findViewById(R.id.sk_search_button_container);

		// A click opens the detail activity with the issue id and the Issue class as extras. It
		// does nothing while no issue is set.
		_issueCoverImage.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (_issueKiosk != null)
				{
					String issueId = _issueKiosk.getId();

					Intent intentToDetailActivity = StoreKitApplication.getInstance().getIntentFactory().getDetailActivityIntent(getContext());
					intentToDetailActivity.putExtra("EXTRA_ITEM_ID", issueId);
					intentToDetailActivity.putExtra("EXTRA_ITEM_CLASS", Issue.class);

					((AppCompatActivity) getContext()).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					getContext().startActivity(intentToDetailActivity);
				}
			}
		});

		// MANAGING OF THE BUTTONS
		SimpleButtonView primButton = (SimpleButtonView) findViewById(R.id.sk_issue_button_prim);
		SimpleButtonView secButton1 = (SimpleButtonView) findViewById(R.id.sk_issue_button_sec_1);
		SimpleButtonView secButton2 = (SimpleButtonView) findViewById(R.id.sk_issue_button_sec_2);

		// text size of the primary button
		int textSize = (int) primButton.getTextView().getTextSize();
		int colorPrim = ContextCompat.getColor(getContext(), R.color.app_solid_primary_color);
		// The secondary buttons use the same base color as the primary button.
		int colorSecondary = colorPrim;

		// Define the text color depending on the foreground color
		int primaryColor = AQColorUtils.getForegroundTextColor(Color.WHITE, Color.BLACK,
				colorPrim, textSize);

		// Define the text color depending on the secondary color
		int secondaryColor = AQColorUtils.getForegroundTextColor(colorSecondary, Color.BLACK,
				Color.WHITE, textSize);

		// The primary text color is chosen for this fill, which the buttons' layout does not give.
		primButton.setBackgroundColor(colorPrim);
		primButton.getTextView().setTextColor(primaryColor);
		secButton1.getTextView().setTextColor(secondaryColor);
		secButton2.getTextView().setTextColor(secondaryColor);

		//Get HighlightButtonsController
		SKHighlightButtonsControllerInterface highlightListener = StoreKitApplication.getInstance().getStoreKitControllerFactory().getHighlightButtonsController();

		//Set the colorFilter of the progressBar
		StoreKitViewUtil.setProgressBarColorFilter(getContext(), _downloadIndicator);

		// Initialisation of the button view
		_buttonContainer.initialize(this, new SearchButtonsListener(), highlightListener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Returns early, keeping _needUpdate set, until the view is outside the editor, an issue
		// is present and the cover is measured with a positive width and height. A later measure
		// pass then retries.
		if (isInEditMode() || !_needUpdate || _issueKiosk == null || _issueCoverImage.getMeasuredHeight() <= 0 || _issueCoverImage.getMeasuredWidth() <= 0)
		{
			return;
		}

		_needUpdate = false;

		Point size = new Point();
		size.set(_issueCoverImage.getMeasuredWidth(), _issueCoverImage.getMeasuredHeight());

		// Asks for a cover URL suited to the measured cover size, then loads the cached URL
		// together with the requested URL.
		CoverURL coverURLFromBestSource = IssueKioskUtils.getCoverURLFromBestSource(getContext(), _issueKiosk, size);
		_issueCoverImage.setImageUrl(coverURLFromBestSource.getCachedURL(), coverURLFromBestSource.getRequestedURL());
	}

	public void setupTransitions(String issueId)
	{
	}

	public void updateModel(SearchHeaderItem item)
	{
		// The flag is set before the layout params change, so the measure pass that change
		// schedules finds it set and loads the cover.
		_needUpdate = true;
		setCoverRatio(item.getRatio());
		internalUpdateModel(item, item.getIssueKiosk());
	}

	protected class SearchButtonsListener extends BaseHighlightButtonsListener
	{
		@Override
		public void onCancel()
		{
			// Clears the text and both progress values and hides the bar, so the next download
			// starts from an empty display.
			_issueProgressText.setText("");
			_downloadIndicator.setProgress(0);
			_downloadIndicator.setSecondaryProgress(0);
			_downloadIndicator.setVisibility(View.GONE);
		}

		@Override
		public void onUpdateDownloadState(SourceKiosk source)
		{
			// While a download is running the cover gets a translucent grey tint and the bar is
			// shown. Otherwise the tint and text are cleared and the bar is hidden.
			if (source != null && source.isDownloading())
			{
				_issueCoverImage.setColorFilter(ContextCompat.getColor(SearchHeaderView.this.getContext(), R.color.grey_light_transparent), PorterDuff.Mode.SRC_ATOP);

				_downloadIndicator.setVisibility(View.VISIBLE);
				_downloadIndicator.setEnabled(true);
			}
			else
			{
				_issueCoverImage.setColorFilter(null);
				_issueProgressText.setText("");
				_downloadIndicator.setVisibility(View.GONE);
			}

			// Progress is written only during a download in which either progress value is
			// positive. For example, global 40 and first part 100 set the progress to 40, the
			// secondary progress to 100 and the text to the formatted 40 followed by " %".
			if (source != null && source.isDownloading() && (source.getGlobalDownloadProgress() > 0 || source.getFirstPartDownloadProgress() > 0))
			{
				_downloadIndicator.setProgress(source.getGlobalDownloadProgress());

				// A first-part value of -1 or less leaves the secondary progress unchanged.
				if (source.getFirstPartDownloadProgress() > -1)
				{
					_downloadIndicator.setSecondaryProgress(source.getFirstPartDownloadProgress());
				}

				String text = SearchHeaderView.this.getResources().getString(R.string.issue_detail_progress_text, source.getGlobalDownloadProgress());
				_issueProgressText.setText(text + " %");

			}
		}
	}
}
