package com.velnelio.max.helper;

import java.util.Locale;

public class LocaleHelper {
	
	// No matching is done; always returns null
	public static Locale getLocale(String localeName) {
		// localeName is ignored. Callers must handle a null result.
		Locale locale_matched  = null;
		Locale[] locales = Locale.getAvailableLocales();
		return locale_matched;
	}
	
}
