package com.ralvavan.dp.kioskwidgets.view.issuepager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.ralvavan.kiosk.R;

/**
 * Customization attributes set for the {@link IssuePagerView}
 */
public class IssuePagerViewAttributesSet {
	/**
	 * If <code>true</code>, the cover's name will be visible
	 */
	private boolean _isNameVisible;

	/**
	 * If <code>true</code>, the cover's title will be visible
	 */
	private boolean _isTitleVisible;

	/**
	 * If <code>true</code>, the Date TextView will be visible
	 */
	private boolean _isDateVisible;

	/**
	 * Color of the cover's name
	 */
	private int _nameColor;

	/**
	 * Color of the cover's title
	 */
	private int _titleColor;

	/**
	 * Color of the Date TextView
	 */
	private int _dateColor;

	/**
	 * The constructor loads this and the default cover drawable from resources, so neither starts
	 * null.
	 */
	private Drawable _pagerIndicatorDrawable;

	private Drawable _defaultCoverDrawable;

	public int getDateColor() {
		return _dateColor;
	}

	public Drawable getDefaultCoverDrawable() {
		return _defaultCoverDrawable;
	}

	public int getNameColor() {
		return _nameColor;
	}

	public Drawable getPagerIndicatorDrawable() {
		return _pagerIndicatorDrawable;
	}

	public int getTitleColor() {
		return _titleColor;
	}

	public boolean isDateVisible() {
		return _isDateVisible;
	}

	public boolean isNameVisible() {
		return _isNameVisible;
	}

	public boolean isTitleVisible() {
		return _isTitleVisible;
	}

	public void setDateColor(int dateColor) {
		_dateColor = dateColor;
	}

	public void setDefaultCoverDrawable(Drawable defaultCoverDrawable){
		_defaultCoverDrawable = defaultCoverDrawable;
	}

	public void setIsDateVisible(boolean state) {
		_isDateVisible = state;
	}

	public void setIsNameVisible(boolean state) {
		_isNameVisible = state;
	}

	public void setIsTitleVisible(boolean state) {
		_isTitleVisible = state;
	}

	public void setNameColor(int color) {
		_nameColor = color;
	}

	public void setPagerIndicatorDrawable(Drawable pagerIndicatorDrawable) {
		_pagerIndicatorDrawable = pagerIndicatorDrawable;
	}

	public void setTitleColor(int titleColor) {
		_titleColor = titleColor;
	}

	/**
	 * By default all colors are black and name, title and date are hidden. IssuePagerView
	 * overwrites these from XML attributes only when it is inflated with an AttributeSet.
	 */
	public IssuePagerViewAttributesSet(Context context) {
		_pagerIndicatorDrawable = context.getResources().getDrawable(R.drawable.issue_pager_indicator);
		_defaultCoverDrawable = context.getResources().getDrawable(R.drawable.issue_pager_default_cover);
		_nameColor = Color.BLACK;
		_dateColor = Color.BLACK;
		_titleColor = Color.BLACK;
		_isDateVisible = false;
		_isNameVisible = false;
		_isTitleVisible = false;
	}

}
