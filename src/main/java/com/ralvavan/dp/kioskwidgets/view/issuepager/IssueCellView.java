/*
 * Renders one issue as a clickable cell: a cover image and an optional publication date line. The
 * cover is loaded from a URL built for the cover view's current pixel size. The constructor stores
 * the attributes before buildUI reads them. updateModel stores the issue, sets the cover URL
 * either at once or after the next layout pass when the cell has no height yet, and fills the date
 * text. A click forwards the stored issue to every listener last handed over through
 * addRootActionListener.
 */
package com.ralvavan.dp.kioskwidgets.view.issuepager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.kiosk.R;
import com.ralvavan.utils.widgets.AsyncAnimImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IssueCellView extends LinearLayout implements View.OnClickListener {

	/**
	 * Customization attributes set
	 */
	protected IssuePagerViewAttributesSet	_attributes;

	/**
	 * The {@link IssueKiosk} candidate for rendering
	 */
	protected IssueKiosk					_currentIssue;

	/**
	 * Date {@link TextView} component for displaying the {@link IssueKiosk}'s publication {@link Date}
	 */
	protected TextView								_dateTextView;

	/**
	 * Cover {@link AsyncAnimImageView} component for displaying the cover of the {@link IssueKiosk}
	 */
	protected AsyncAnimImageView					_coverView;

	/**
	 * Replaced as a whole by addRootActionListener; because it is a copy-on-write list, onClick
	 * iterates over a snapshot even if the list is replaced during the loop.
	 */
	private CopyOnWriteArrayList<IssuePagerListener>	_rootActionListeners;

	public IssueCellView(Context context) {
		this(context, new IssuePagerViewAttributesSet(context));
	}

	public IssueCellView(Context context, IssuePagerViewAttributesSet attributes) {
		super(context);
		_attributes = attributes;
		_rootActionListeners = new CopyOnWriteArrayList<IssuePagerListener>();
		buildUI();
	}

	/**
	 * A null issue gets the fixed URL "-" instead of a built one. A non-null issue asks for an
	 * image sized to the cover view's current width and height, so this must run after layout or
	 * the size would be 0x0.
	 */
	private void setIssueCoverUrl(IssueKiosk issue) {
		if (issue == null) {
			_coverView.setUrl("-");
		} else {
			String coverURL = CoverManager.getInstance(getContext()).getUrlProvider()
                    .setIds(issue.getCoverIdList())
		                    .setSize(new Point(_coverView.getWidth(), _coverView.getHeight()))
		                    .setVersion(issue.getVersion())
		                    .getImageURL();
			_coverView.setUrl(coverURL);
		}
	}

	/**
	 * Replaces rather than appends: the old listeners are cleared and the given list is copied in
	 * as is, duplicates included.
	 */
	public void addRootActionListener(List<IssuePagerListener> listeners) {
		_rootActionListeners.clear();
		_rootActionListeners.addAll(listeners);
	}

	protected void buildUI() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.issue_cellview, this);
		// The whole cell is the click target, and clicks are routed to onClick.
		setOnClickListener(this);
		
		_coverView = (AsyncAnimImageView) findViewById(R.id.issue_pager_cellview_cover_asyncanimimageview);
		// Both the loaded image and the default image keep their aspect ratio when scaled.
		_coverView.getAsyncImageView().setAdjustViewBounds(true);
		_coverView.getDefaultImageView().setAdjustViewBounds(true);
		_coverView.setDefaultImageDrawable(_attributes.getDefaultCoverDrawable());

		_dateTextView = (TextView) findViewById(R.id.issue_pager_cellview_date_textview);
		_dateTextView.setText("");
		// GONE removes the date line from the layout when dates are disabled; updateModel only
		// toggles its visibility when dates are enabled.
		_dateTextView.setVisibility(_attributes.isDateVisible() ? View.VISIBLE : View.GONE);
		_dateTextView.setTextColor(_attributes.getDateColor());
	}

	/**
	 * Gets the {@link IssueKiosk} candidate for rendering
	 * 
	 * @return Returns the {@link IssueKiosk} candidate for rendering
	 */
	public IssueKiosk getModel() {
		return _currentIssue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		// Clicks on a cell with no bound issue reach no listener.
		if (_currentIssue != null)
			for (IssuePagerListener actionListener : _rootActionListeners) {
				actionListener.onIssuesSelected(_currentIssue);
			}
	}

	/**
	 * Updates the "cell" with the associated {@link IssueKiosk}
	 * 
	 * @param issue
	 *            The {@link IssueKiosk} object
	 */
	public void updateModel(final IssueKiosk issue) {
		_currentIssue = issue;

		// A height of 0 means the cell has not been laid out, so the URL would request a 0x0
		// image. The work is deferred to the first global layout, and the listener then removes
		// itself so it runs only once.
		if (getHeight() == 0) {
			// Wait for the layout so the cover size is known
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {
					setIssueCoverUrl(issue);
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

			});
		} else {
			setIssueCoverUrl(issue);
		}

		if (issue != null) {
			Date publicationDate = issue.getPublicationDate();
			// The pattern uses the device locale, so an English locale gives text like "05 March
			// 2014".
			String dateString = new SimpleDateFormat("dd MMMM yyyy", getResources().getConfiguration().locale).format(publicationDate);
			_dateTextView.setText(dateString);
		}

		// INVISIBLE for a null issue keeps the date line's space, so an empty cell keeps the same
		// height as a filled one.
		if (_attributes.isDateVisible())
			_dateTextView.setVisibility(issue != null ? View.VISIBLE : View.INVISIBLE);
	}

}
