/*
 * Plain mutable holder for one title segment of the indicator: a title, a horizontal start
 * position and width in pixels, and the article model attached as the segment's click tag. Fields
 * start as an empty string, zero and null.
 */
package com.ralvavan.dp.reader.gui.browsebar.stackbar.indicator;

import com.ralvavan.dp.reader.gui.browsebar.stackbar.StackBarArticleModel;

public class IndicatorModel {

	private String _articleTitle = "";
	private int _x = 0;
	private int _width = 0;
	private StackBarArticleModel _articleModel = null;
	
	public IndicatorModel() {
		
	}
	
	public StackBarArticleModel getArticleModel() {
		return _articleModel;
	}
	public String getArticleTitle() {
		return _articleTitle;
	}
	public int getWidth() {
		return _width;
	}
	public int getX() {
		return _x;
	}
	public void setArticleModel(StackBarArticleModel articleModel) {
		this._articleModel = articleModel;
	}
	public void setArticleTitle(String articleTitle) {
		this._articleTitle = articleTitle;
	}
	public void setWidth(int width) {
		this._width = width;
	}
	public void setX(int x) {
		this._x = x;
	}
	
}
