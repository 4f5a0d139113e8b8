package com.zalnenex.resource;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The server messages, from the Messages bundle, where each text is keyed by its message code.
 */
public class Messages {

	public static final String BUNDLE = "com.zalnenex.resource.Messages";

	public static String getLocalizedMessage(Locale[] locales, int code) {
		return getLocalizedMessage(locales, code, null);
	}

	/**
	 * @param locales the locales the reader accepts, the preferred one first; null or none gives
	 * the default locale
	 * @throws java.util.MissingResourceException when the bundle has no such code
	 */
	public static String getLocalizedMessage(Locale[] locales, int code, Object[] args) {
		Locale locale = (locales == null || locales.length == 0) ? Locale.getDefault() : locales[0];
		String text = ResourceBundle.getBundle(BUNDLE, locale).getString(String.valueOf(code));
		return (args == null) ? text : MessageFormat.format(text, args);
	}
}
