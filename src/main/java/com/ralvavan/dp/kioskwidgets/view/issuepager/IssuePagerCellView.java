/*
 * Lays out one pager page as four equal-width IssueCellViews in a row, separated by empty
 * fixed-width spacer views. updateModel maps up to four issues of a FourIssuesItem onto the cells
 * in order and hides the cells left without an issue; an empty item clears all four cells instead.
 * Listener lists given to the page are copied and passed on to each of the four cells.
 */
package com.ralvavan.dp.kioskwidgets.view.issuepager;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.widgets.viewpager.PagerItemListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IssuePagerCellView extends LinearLayout implements PagerItemListener<FourIssuesItem> {

	/**
	 * Width of each spacer in dp; IssuePagerView also uses it as the gap between pages.
	 */
	public static int MARGIN_BETWEEN_CELLS_IN_DP = 15;

	private FourIssuesItem _recentIssues;

	/*
	 * UI components:
	 */

	/**
	 * _cellView1
	 */
	private IssueCellView _cellView1;

	/**
	 * _cellView2
	 */
	private IssueCellView _cellView2;

	/**
	 * _cellView3
	 */
	private IssueCellView _cellView3;

	/**
	 * _cellView4
	 */
	private IssueCellView _cellView4;

	private CopyOnWriteArrayList<IssuePagerListener> _rootActionListeners = new CopyOnWriteArrayList<IssuePagerListener>();

	public IssuePagerCellView(Context context, IssuePagerViewAttributesSet attributes) {
		super(context);

		buildUI(attributes);
	}

	/**
	 * Each cell copies this page's list into its own, so later changes reach the cells only
	 * through another call here.
	 */
	public void addRootActionListener(List<IssuePagerListener> listeners) {
		_rootActionListeners.clear();
		_rootActionListeners.addAll(listeners);
		_cellView1.addRootActionListener(_rootActionListeners);
		_cellView2.addRootActionListener(_rootActionListeners);
		_cellView3.addRootActionListener(_rootActionListeners);
		_cellView4.addRootActionListener(_rootActionListeners);
	}

	/**
	 * Sets the layout, instantiates all base components and assigns their respective actions
	 */
	public void buildUI(IssuePagerViewAttributesSet attributes) {
		setOrientation(HORIZONTAL);
		setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));

		// Width 0 with weight 1 splits the space left after the spacers equally: at density 2, the
		// three 15 dp spacers take 90 px, so a 1000 px row leaves 910 px, about 303 px per cell.
		LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);

		// One params object is shared by all three spacers.
		LinearLayout.LayoutParams cellDividerLayoutParams = new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(MARGIN_BETWEEN_CELLS_IN_DP), LayoutParams.MATCH_PARENT);

		/**
		 * _cellView1
		 */
		_cellView1 = instantiateIssueCellView(getContext(), attributes);
		_cellView1.setLayoutParams(cellLayoutParams);

		View divider1 = new View(getContext());
		divider1.setLayoutParams(cellDividerLayoutParams);

		/**
		 * _cellView2
		 */
		_cellView2 = instantiateIssueCellView(getContext(), attributes);
		_cellView2.setLayoutParams(cellLayoutParams);

		/**
		 * cellView3
		 */
		View divider2 = new View(getContext());
		divider2.setLayoutParams(cellDividerLayoutParams);

		_cellView3 = instantiateIssueCellView(getContext(), attributes);
		_cellView3.setLayoutParams(cellLayoutParams);

		/**
		 * cellView4
		 */
		View divider3 = new View(getContext());
		divider3.setLayoutParams(cellDividerLayoutParams);

		_cellView4 = instantiateIssueCellView(getContext(), attributes);
		_cellView4.setLayoutParams(cellLayoutParams);

		// Children are added in the order cell, spacer, cell, spacer, cell, spacer, cell.
		addView(_cellView1);
		addView(divider1);
		addView(_cellView2);
		addView(divider2);
		addView(_cellView3);
		addView(divider3);
		addView(_cellView4);
	}

	/**
	 * Overridable hook for supplying a different IssueCellView subtype for all four slots.
	 */
	protected IssueCellView instantiateIssueCellView(Context context, IssuePagerViewAttributesSet attributes) {
		IssueCellView issueCellView = new IssueCellView(getContext(), attributes);
		return issueCellView;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateModel(FourIssuesItem issues) {
		// Example with three issues: cells 1 to 3 get issues 0 to 2, and cell 4 is not updated and
		// is set INVISIBLE below.
		_recentIssues = issues;
		if (_recentIssues.getIssues().size() > 0) {
			_cellView1.updateModel(_recentIssues.getIssues().get(0));
		}
		if (_recentIssues.getIssues().size() > 1) {
			_cellView2.updateModel(_recentIssues.getIssues().get(1));
		}
		if (_recentIssues.getIssues().size() > 2) {
			_cellView3.updateModel(_recentIssues.getIssues().get(2));
		}
		if (_recentIssues.getIssues().size() > 3) {
			_cellView4.updateModel(_recentIssues.getIssues().get(3));
		}
		
		// INVISIBLE rather than GONE keeps the width of the empty slots, so cells on a short last
		// page stay the same size as on a full page.
		if(issues.getIssues().size() != 0){
			_cellView4.setVisibility(issues.getIssues().size() > 3 ? View.VISIBLE : View.INVISIBLE);
			_cellView3.setVisibility(issues.getIssues().size() > 2 ? View.VISIBLE : View.INVISIBLE);
			_cellView2.setVisibility(issues.getIssues().size() > 1 ? View.VISIBLE : View.INVISIBLE);
		}else{
			// On an empty page every cell is given null, which clears its cover and, when dates
			// are shown, hides its date; the cells themselves stay visible.
			_cellView1.updateModel(null);
			_cellView2.updateModel(null);
			_cellView3.updateModel(null);
			_cellView4.updateModel(null);
		}
	}

}
