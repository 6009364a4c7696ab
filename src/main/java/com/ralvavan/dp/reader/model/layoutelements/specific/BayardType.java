package com.ralvavan.dp.reader.model.layoutelements.specific;

import android.util.Log;

@SuppressWarnings("javadoc")
public enum BayardType {

	JL(0), MPJL(1);

	private int _value;

	private BayardType(int value) {
		_value = value;
	}

	/**
	 * For the raw xml code.
	 */
	public static BayardType decode(int xmlCode) {
		// Any code other than 0 or 1 is logged and falls back to JL, so this never returns null.
		switch (xmlCode) {
		case 0:
			return BayardType.JL;
		case 1:
			return BayardType.MPJL;
		}
		Log.d("BayardStyle", "Couldn't determine style for xmlCode : " + xmlCode);

		return BayardType.JL; // default value
	}

	/**
	 * For the xml raw code.
	 */
	public int getRawValue() {
		return _value;
	}
}
