package com.zalnenex.resource;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The server's own texts, from the ZalneNex bundle in the default locale.
 */
public class ZalneNex {

	public static final String BUNDLE = "com.zalnenex.resource.ZalneNex";

	/**
	 * @throws java.util.MissingResourceException when the bundle has no such key
	 */
	public static String getDefaultString(String key) {
		return ResourceBundle.getBundle(BUNDLE).getString(key);
	}

	public static String getDefaultString(String key, Object[] args) {
		return MessageFormat.format(getDefaultString(key), args);
	}
}
