package com.zalnenex.util;

/**
 * An unchecked wrapper for a failure the server cannot go on from.
 */
public class ServerRuntimeException extends RuntimeException {

	public ServerRuntimeException(Exception e) {
		super(e);
	}
}
