package com.zalnenex.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Comparators for sorting objects.
 */
public class ObjectComparator {

	/**
	 * Compares strings in the order the given locale sorts them.
	 */
	public static Comparator getStringComparator(Locale locale) {
		return Collator.getInstance(locale);
	}
}
