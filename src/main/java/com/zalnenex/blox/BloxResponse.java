/*
 * Declares what a handler can set on its response, with the body taken as a writer or as a byte
 * stream; HttpServletBloxResponse passes each call to a servlet response.
 */
package com.zalnenex.blox;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * The response of a Blox application.
 */
public interface BloxResponse {

	public void setStatus(int status);
	public void sendError(int status) throws IOException;
	public void setHeader(String name, String value);
	public void setContentType(String type);
	public void setContentLength(int length);
	public String getCharacterEncoding();
	public Writer getWriter() throws IOException;
	public OutputStream getOutputStream() throws IOException;
}
