package com.ralvavan.dp.reader.model.json.global;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A text style, parsed from JSON.
 */
public class JSONTextStyle extends Style {
	private String fontFamily; 
	private int fontSize;
	private String horizontalAlign;
	private String verticalAlign;
	
	/**
	 * Constructor
	 * @param jsonParent JsonElement defining the style.
	 */
	public JSONTextStyle(JsonElement jsonParent){
		// With a null element, the style keeps font size 0 and null strings.
		fontSize = 0;
		
		if(jsonParent != null){
			// The element must be a JSON object, or Gson throws here. All four keys are required,
			// because a missing member gives null from get and the getAs call then throws.
			JsonObject jsonObjectParent = jsonParent.getAsJsonObject();
			
			fontFamily = jsonObjectParent.get("fontFamily").getAsString();
			fontSize = jsonObjectParent.get("fontSize").getAsInt();
			horizontalAlign = jsonObjectParent.get("horizontalAlign").getAsString();
			verticalAlign = jsonObjectParent.get("verticalAlign").getAsString();
		}
	}
	
	/**
	 * Constructor
	 * @param fontFamily Font family.
	 * @param fontSize Font size.
	 * @param horizontalAlign Horizontal align.
	 * @param verticalAlign Vertical align.
	 */
	public JSONTextStyle(String fontFamily, int fontSize, String horizontalAlign, String verticalAlign){
		this.fontFamily = fontFamily; 
		this.fontSize = fontSize;
		this.horizontalAlign = horizontalAlign;
		this.verticalAlign = verticalAlign;
	}

	/**
	 * @return the font family.
	 */
	public String getFontFamily() {
		return fontFamily;
	}

	/**
	 * @return the font size.
	 */
	public int getFontSize() {
		return fontSize;
	}

	/**
	 * @return the horizontal align.
	 */
	public String getHorizontalAlign() {
		return horizontalAlign;
	}

	/**
	 * @return the vertical align.
	 */
	public String getVerticalAlign() {
		return verticalAlign;
	}

	/**
	 * Sets the font family.
	 * @param fontFamily Font family.
	 */
	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	/**
	 * Sets the font size.
	 * @param fontSize Font size.
	 */
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	/**
	 * @param horizontalAlign Horizontal align.
	 */
	public void setHorizontalAlign(String horizontalAlign) {
		this.horizontalAlign = horizontalAlign;
	}

	/**
	 * @param verticalAlign Vertical align.
	 */
	public void setVerticalAlign(String verticalAlign) {
		this.verticalAlign = verticalAlign;
	}

	@Override
	public String toString() {
		String toReturn = "JSONTextStyle" + hashCode();
		toReturn += "\n\tFont family(" + fontFamily + "), Font size(" + fontSize + "), horizontal align(" + horizontalAlign + "), vertical align(" + verticalAlign + ")";

		return toReturn;
	}
}
