package com.zalnenex.blox;

import java.util.Locale;

/**
 * The context a Blox application runs in for one user.
 */
public interface BloxContext {

	/**
	 * The locales the user accepts, the preferred one first.
	 */
	public Locale[] getLocales();
}
