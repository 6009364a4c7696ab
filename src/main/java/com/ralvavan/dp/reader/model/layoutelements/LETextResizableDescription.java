package com.ralvavan.dp.reader.model.layoutelements;

/**
 * A web view whose text the reader can zoom (textResizable).
 */
public class LETextResizableDescription extends LEWebViewDescription {

	private static final long serialVersionUID = 1L;
}
