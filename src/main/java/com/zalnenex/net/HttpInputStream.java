package com.zalnenex.net;

import java.io.InputStream;

/**
 * The body of an HTTP request, and the file the request asks for.
 */
public abstract class HttpInputStream extends InputStream {

	/**
	 * The requested path within the application, without a leading slash.
	 */
	public abstract String getFileName();
}
