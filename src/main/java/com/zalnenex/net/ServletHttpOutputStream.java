package com.zalnenex.net;

import com.zalnenex.blox.BloxResponse;

import java.io.IOException;

/**
 * The HttpOutputStream of a servlet response. It is made once and initialized for each request.
 */
public class ServletHttpOutputStream extends HttpOutputStream {

	private BloxResponse response;

	public void initialize(BloxResponse response) {
		this.response = response;
	}

	public void write(int b) throws IOException {
		response.getOutputStream().write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		response.getOutputStream().write(b, off, len);
	}

	public void flush() throws IOException {
		response.getOutputStream().flush();
	}
}
