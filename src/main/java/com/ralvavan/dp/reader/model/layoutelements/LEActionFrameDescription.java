package com.ralvavan.dp.reader.model.layoutelements;

/**
 * A transparent frame that is only a gesture target (actionFrame).
 */
public class LEActionFrameDescription extends LEFrameDescription {

	private static final long serialVersionUID = 1L;
}
