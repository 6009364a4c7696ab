package com.ralvavan.dp.reader.model.actions;

/**
 * An action that can be handed as XML to a layout element's script.
 */
public interface IAveActionXML
{
	String getXML();
}
