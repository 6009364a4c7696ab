package com.ralvavan.dp.reader.model.layoutelements.specific;

import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutDescription;

/**
 * A sub-layout shown as a scroll, with a menu over it.
 */
public class LEScrollDescription extends LESubLayoutDescription {
	private static final long serialVersionUID = 1L;
}
