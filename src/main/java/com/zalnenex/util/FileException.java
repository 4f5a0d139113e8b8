package com.zalnenex.util;

import com.zalnenex.resource.Messages;

/**
 * A failure of a file operation, with its text from the server messages.
 */
public class FileException extends Exception {

	public FileException(int code, Object[] args) {
		super(Messages.getLocalizedMessage(null, code, args));
	}

	public FileException(Exception e) {
		super(e);
	}
}
