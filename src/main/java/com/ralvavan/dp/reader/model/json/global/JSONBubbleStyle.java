package com.ralvavan.dp.reader.model.json.global;

import com.google.gson.JsonObject;

/**
 * A bubble style, parsed from JSON.
 */
public class JSONBubbleStyle extends Style {
	/**
	 * Colors and type are kept as the raw JSON strings; nothing here converts or checks them.
	 */
	private String backgroundColor; 
	private String backgroundType;
	private String textColor;
	private boolean shadow;
	
	
	/**
	 * Constructor
	 */
	public JSONBubbleStyle(){
		this.backgroundColor = null;
		this.backgroundType = null;
		this.textColor = null;
		this.shadow = false;
	}
	
	/**
	 * Constructor
	 * @param backgroundColor Background color.
	 * @param backgroundType Background type.
	 * @param textColor Text color.
	 * @param shadow If <code>true</code>, then shadow should be displayed around the bubble.
	 */
	public JSONBubbleStyle(String backgroundColor, String backgroundType, String textColor, boolean shadow){
		this.backgroundColor = backgroundColor; 
		this.backgroundType = backgroundType;
		this.textColor = textColor;
		this.shadow = shadow;
	}

	/**
	 * @return the background color.
	 */
	public String getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * @return the background type.
	 */
	public String getBackgroundType() {
		return backgroundType;
	}

	/**
	 * @return <code>true</code> if a shadow should be displayed around the bubble.
	 */
	public boolean getShadow() {
		return shadow;
	}

	/**
	 * @return the text color.
	 */
	public String getTextColor() {
		return textColor;
	}

	/**
	 * Overwrites all four fields from jsonParent, and a null object leaves them unchanged. Every
	 * key must be present: Gson's get returns null for a missing member, and the getAs call after
	 * it then throws.
	 */
	public void parse(JsonObject jsonParent) {
		if(jsonParent != null){
			backgroundColor = jsonParent.get("backgroundColor").getAsString();
			backgroundType = jsonParent.get("backgroundType").getAsString();
			textColor = jsonParent.get("textColor").getAsString();
			shadow = jsonParent.get("shadow").getAsBoolean();
			
		}
	}

	/**
	 * Sets the background color.
	 * @param backgroundColor Background color.
	 */
	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * @param backgroundType Background type.
	 */
	public void setBackgroundType(String backgroundType) {
		this.backgroundType = backgroundType;
	}

	/**
	 * @param shadow If <code>true</code>, then shadow should be displayed around the bubble.
	 */
	public void setShadow(boolean shadow) {
		this.shadow = shadow;
	}

	/**
	 * @param textColor Text color.
	 */
	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}

	@Override
	public String toString() {
		// The hash code is appended straight after the class name, so separate instances print
		// differently.
		String toReturn = "JSONBubbleStyle" + hashCode();
		toReturn += "\n\tBackground color : " + backgroundColor;
		toReturn += "\n\tBackground type : " + backgroundType;
		toReturn += "\n\tText color : " + textColor;
		toReturn += "\n\tShadow : " + shadow;

		return toReturn;
	}
}
