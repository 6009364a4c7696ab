/*
 * Describes a definition element on a layout: a word, its definition text and an optional image.
 * The image's position is stored as an ImagePosition, and the element's style as a BayardType. All
 * state is set through setters after the empty constructor.
 */
package com.ralvavan.dp.reader.model.layoutelements.specific;

import android.util.Log;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

public class LEDefinitionDescription extends LayoutElementDescription {
	private static final long serialVersionUID = 6263026438866643229L;
	
	/**
	 * Each constant's raw value equals its XML code, so decode(getRawValue()) gives the same
	 * constant back.
	 */
	public enum ImagePosition {
		TOP(0),
		LEFT(1);
		private int _value;

		private ImagePosition(int value) {
			_value = value;
		}

		/**
		 * For the raw xml code.
		 */
		public static ImagePosition decode(int xmlCode) {
			switch (xmlCode) {
				case 0:
					return ImagePosition.TOP;
				case 1:
					return ImagePosition.LEFT;
			}
			// An unknown code, such as 5, is logged at debug level and read as TOP rather than
			// failing.
			Log.d("ImagePosition", "Couldn't determine position for xmlCode : " + xmlCode);

			return ImagePosition.TOP; // default value
		}

		/**
		 * For the xml raw code.
		 */
		public int getRawValue()
		{
			return _value;
		}
	}
	
	private String					_word;
	private String					_definition;
	private String					_imagePath;
	private boolean					_imageEnabled;
	private ImagePosition			_imagePosition;
	/**
	 * Exposed as getType/setType rather than under the field's own name.
	 */
	private BayardType			_style;
	
	public LEDefinitionDescription() {
		
	}
	
	public String getDefinition() {
		return _definition;
	}
	
	public String getImagePath() {
		return _imagePath;
	}

	public ImagePosition getImagePosition() {
		return _imagePosition;
	}
	
	public BayardType getType() {
		return _style;
	}

	public String getWord() {
		return _word;
    }
	
	public boolean isImageEnabled() {
		return _imageEnabled;
	}
	
	public void setDefintion(String definition) {
		_definition = definition;
	}
	
	public void setImageEnabled(boolean enabled) {
		_imageEnabled = enabled;
	}
	
	public void setImagePath(String path) {
		_imagePath = path;
	}
	
	public void setImagePosition(ImagePosition position) {
		_imagePosition = position;
	}
	
	public void setType(BayardType type) {
		_style = type;
	}
	
	public void setWord(String word) {
		_word = word;
	}
}
