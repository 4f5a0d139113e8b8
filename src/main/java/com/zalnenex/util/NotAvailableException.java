package com.zalnenex.util;

/**
 * Thrown when a service or resource that is asked for is not there.
 */
public class NotAvailableException extends Exception {

	public NotAvailableException(String what) {
		super(what);
	}
}
