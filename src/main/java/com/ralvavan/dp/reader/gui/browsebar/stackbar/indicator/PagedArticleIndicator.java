/*
 * Draws a two-row strip. The top row is transparent and holds an arrow marker with a line on each
 * side. The bottom row holds one clickable title label per IndicatorModel, followed by a size
 * toggle button. update rebuilds the bottom row from scratch using the view's current width, so it
 * lays out correctly only after the view has been measured; it also points the arrow at the
 * segment spanning the midpoint by calling updateTopBar. Clicks on labels and on the toggle all go
 * to the StackBar controller: labels carry their article model as tag, and the toggle carries
 * ACTION_FULLSCREEN_EXPAND.
 */
package com.ralvavan.dp.reader.gui.browsebar.stackbar.indicator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.gui.browsebar.stackbar.StackBar;
import com.ralvavan.framework.utils.view.Pixels;

import java.util.List;
import java.util.Random;

@SuppressLint("ViewConstructor")
public class PagedArticleIndicator extends LinearLayout {

	static Random r = new Random();

	private FrameLayout _topBar = null;
	private FrameLayout _bottomBar = null;

	private ImageView _increaseSizeButton = null;

	/**
	 * Remembers which icon the toggle shows, so that update, which recreates the button on each
	 * call, can restore it; true selects the increase icon.
	 */
	private boolean _increaseSize = true;

	/**
	 * Tag put on the size toggle so the shared click listener can tell it apart from title labels,
	 * whose tags are article models.
	 */
	public final static String ACTION_FULLSCREEN_EXPAND = "ActionFullScreenExpand";

	/**
	 * Receives clicks from every title label and from the size toggle.
	 */
	private StackBar _controller;

	// TopBar
	private View vLeft;
	private View vCenter;
	private View vRight;

	public PagedArticleIndicator(final Context c, final StackBar controller) {

		super(c);

		this._controller = controller;
		// The toggle therefore shows the decrease icon until displayButtonSize(true) is called.
		_increaseSize = false;

		buildUI();
	}

	private void buildUI() {

		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(Color.TRANSPARENT);

		// Cadre superieur
		_topBar = new FrameLayout(getContext());
		// The top row is 27 raw pixels high, the same as the arrow's height; getHeightFixed
		// repeats this number.
		LinearLayout.LayoutParams lpTop = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 27);
		_topBar.setLayoutParams(lpTop);
		_topBar.setBackgroundColor(Color.TRANSPARENT);
		// Hidden until updateTopBar first positions the arrow; INVISIBLE rather than GONE keeps
		// the 27 pixels reserved, so the bottom row does not jump when it appears.
		_topBar.setVisibility(View.INVISIBLE);

		vLeft = new View(getContext());
		// Line widths start at 0 and are set by updateTopBar; a 2-pixel height with BOTTOM gravity
		// draws them along the lower edge of the top row.
		android.widget.FrameLayout.LayoutParams lpVLeft = new FrameLayout.LayoutParams(0, 2, Gravity.BOTTOM);
		vLeft.setLayoutParams(lpVLeft);
		vLeft.setBackgroundResource(R.drawable.afdpreader_stackbar_indicator_arrow_line);

		vCenter = new View(getContext());
		FrameLayout.LayoutParams lpVCenter = new FrameLayout.LayoutParams(51, 27, Gravity.NO_GRAVITY);
		vCenter.setLayoutParams(lpVCenter);
		vCenter.setBackgroundResource(R.drawable.afdpreader_stackbar_indicator_arrow);

		vRight = new View(getContext());
		FrameLayout.LayoutParams lpVRight = new FrameLayout.LayoutParams(0, 2, Gravity.BOTTOM);
		vRight.setLayoutParams(lpVRight);
		vRight.setBackgroundResource(R.drawable.afdpreader_stackbar_indicator_arrow_line);

		_topBar.addView(vLeft);
		_topBar.addView(vCenter);
		_topBar.addView(vRight);

		// Cadre inferieur
		_bottomBar = new FrameLayout(getContext());
		LinearLayout.LayoutParams lpBottom = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
		        Pixels.convertDipsToPixels(40));
		_bottomBar.setLayoutParams(lpBottom);
		_bottomBar.setBackgroundResource(R.drawable.afdpreader_stackbar_indicator);

		// Add
		this.addView(_topBar);
		this.addView(_bottomBar);
	}

	/**
	 * Stores the state and, only if update has already created the toggle, swaps its icon; before
	 * the first update only the state is kept.
	 */
	public void displayButtonSize(boolean increase) {

		_increaseSize = increase;

		if (_increaseSizeButton != null) {

			int icon = increase ? R.drawable.afdpreader_stackbar_increase_size : R.drawable.afdpreader_stackbar_decrease_size;
			_increaseSizeButton.setImageResource(icon);
		}
	}

	public int getHeightFixed() {

		// Top row's fixed 27 pixels plus the bottom row's 40 dp; it must stay in step with the
		// heights set in buildUI.
		return 27 + Pixels.convertDipsToPixels(40);
	}

	public void update(List<IndicatorModel> models) {

		// Everything in the bottom row, including the previous toggle, is discarded and rebuilt on
		// each call.
		_bottomBar.removeAllViews();
		_bottomBar.setBackgroundResource(R.drawable.afdpreader_stackbar_indicator);

		for (IndicatorModel model : models) {

			int x = model.getX();
			int w = model.getWidth();

			// The rightmost 44 dp are reserved for the toggle, and a segment reaching into that
			// area is cut short. For example, with a width of 1000, a reserve of 88, x 850 and w
			// 100, w becomes 62.
			if (x + w >= getWidth() - Pixels.convertDipsToPixels(44)) {
				w = getWidth() - Pixels.convertDipsToPixels(44) - x;
			}

			// A segment starting at or past the reserved area would get zero or negative width, so
			// it gets no label.
			if (x < getWidth() - Pixels.convertDipsToPixels(44)) {

				TextView title = new TextView(getContext());

				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
				lp.leftMargin = x;

				title.setLayoutParams(lp);
				title.setGravity(Gravity.CENTER);
				title.setTextSize(18);
				title.setTextColor(Color.WHITE);
				title.setSingleLine();
				title.setEllipsize(TextUtils.TruncateAt.END);
				title.setText(model.getArticleTitle());

				title.setOnClickListener(_controller);
				// The label carries the segment's article model, so the controller receives it
				// with the click.
				title.setTag(model.getArticleModel());

				_bottomBar.addView(title);
			}
		}

		// Mets a jour l'indicateur TOP
		int xTOP = getWidth() / 2;
		// Looks for a segment that strictly contains the midpoint and centres the arrow on it; for
		// example, with a width of 1000 and a segment at x 400 with w 300, xTOP becomes 550. Later
		// segments are then tested against that new xTOP. If no segment matches, the top row keeps
		// its last position or stays hidden.
		for (IndicatorModel model : models) {
			if (xTOP > model.getX() && xTOP < model.getX() + model.getWidth()) {
				xTOP = model.getX() + model.getWidth() / 2;

				updateTopBar(xTOP);
			}
		}

		// Taille
		_increaseSizeButton = new ImageView(getContext());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Pixels.convertDipsToPixels(36), Pixels.convertDipsToPixels(36), Gravity.CENTER_VERTICAL);
		// Places the toggle at the start of the reserved 44 dp; the 36 dp button leaves 8 dp of it
		// spare.
		lp.leftMargin = getWidth() - Pixels.convertDipsToPixels(44);
		_increaseSizeButton.setLayoutParams(lp);
		_increaseSizeButton.setTag(ACTION_FULLSCREEN_EXPAND);
		_increaseSizeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		_increaseSizeButton.setOnClickListener(_controller);
		// Reapplies the remembered icon now that the new button exists.
		displayButtonSize(_increaseSize);
		_bottomBar.addView(_increaseSizeButton);
	}

	public void updateTopBar(final int tag) {

		this._topBar.setVisibility(View.VISIBLE); // show topBar
		// Centre
		((FrameLayout.LayoutParams) this.vCenter.getLayoutParams()).leftMargin = tag - this.vCenter.getLayoutParams().width / 2;
		vCenter.requestLayout();
		// Gauche
		((FrameLayout.LayoutParams) this.vLeft.getLayoutParams()).width = tag - this.vCenter.getLayoutParams().width / 2;
		vLeft.requestLayout();
		// Droite
		((FrameLayout.LayoutParams) this.vRight.getLayoutParams()).leftMargin = this.vCenter.getLayoutParams().width / 2 + tag;
		((FrameLayout.LayoutParams) this.vRight.getLayoutParams()).width = this.getWidth() - (tag + this.vCenter.getLayoutParams().width / 2);
		// The right line starts at tag + 25 and stretches to the view's right edge; with tag 550
		// on a 1000-pixel view it spans 575 to 1000.
		vRight.requestLayout();
	}
}
