/*
 * Produces language tags such as en-US from a given locale, or from the JVM default locale, via
 * Locale.toLanguageTag.
 */
package com.ralvavan.library.tincan;

import java.util.Locale;

public class TincanLocaleUtils {
	/**
	 * Get the default language.
	 */
	public static String makeDefaultLanguageTag() {
		final Locale locale = Locale.getDefault();
		return makeLanguageTag(locale);
	}

	/**
	 * Format the language.
	 */
	public static String makeLanguageTag(final Locale locale) {
		return locale.toLanguageTag();
	}
}
