package com.zalnenex.net;

import com.zalnenex.blox.BloxRequest;

import java.io.IOException;

/**
 * The HttpInputStream of a servlet request. It is made once and initialized for each request.
 */
public class ServletHttpInputStream extends HttpInputStream {

	private BloxRequest request;

	public void initialize(BloxRequest request) {
		this.request = request;
	}

	/**
	 * The path after the servlet path: /ZalnenexAdmin/Studio/html/a.js gives Studio/html/a.js.
	 */
	public String getFileName() {
		String path = request.getPathInfo();
		if (path == null) {
			return "";
		}
		return path.startsWith("/") ? path.substring(1) : path;
	}

	public int read() throws IOException {
		return request.getInputStream().read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return request.getInputStream().read(b, off, len);
	}
}
