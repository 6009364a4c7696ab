/*
 * Describes a bubble background: its type and kind strings, whether it has a translation, and an
 * optional polygon outline. The outline is given as BorderPoint coordinates.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.List;

public class LEBubbleBackgroundDescription extends LayoutElementDescription {
	private String _backgroundType;
	private String _kind;
	private boolean _hasTranslation;
	/**
	 * Stored by reference as passed in; null until setPolygonBorder is called.
	 */
	private List<BorderPoint> _polygonBorder;

	public String getBackgroundType() {
		return _backgroundType;
	}

	public String getKind() {
		return _kind;
	}

	public List<BorderPoint> getPolygonBorder() {
		return _polygonBorder;
	}

	public boolean hasTranslation() {
		return _hasTranslation;
	}

	public void setBackgroundType(String backgroundType) {
		_backgroundType = backgroundType;
	}

	public void setHasTranslation(boolean translation) {
		_hasTranslation = translation;
	}

	public void setKind(String kind) {
		_kind = kind;
	}

	public void setPolygonBorder(List<BorderPoint> polygonBorder) {
		_polygonBorder = polygonBorder;
	}

	/**
	 * A mutable coordinate pair with public fields and no validation.
	 */
	public static class BorderPoint {
		private static String LOG_TAG = "BorderPoint";
		public double x;
		public double y;

		/**
		 * Starts at the origin (0, 0).
		 */
		public BorderPoint() {
			x = 0;
			y = 0;
		}

		public BorderPoint(double x, double y) {
			this.x = x;
			this.y = y;
		}

		/**
		 * The output joins the tag with the identity hash code; for x=1.5, y=2 it reads
		 * "BorderPoint<hash>:: x(1.5), y(2.0)".
		 */
		@Override
		public String toString() {
			String debug = LOG_TAG + this.hashCode();
			debug += "::";
			debug += " x(" + x + ")";
			debug += ", y(" + y + ")";
			return debug;
		}
	}
}
