/*
 * Adapts a servlet response to BloxResponse, handing each call unchanged to the wrapped response.
 */
package com.zalnenex.server.bloxcontext;

import com.zalnenex.blox.BloxResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

/**
 * A BloxResponse over the servlet container's response.
 */
public class HttpServletBloxResponse implements BloxResponse {

	private HttpServletResponse response;

	public HttpServletBloxResponse(HttpServletResponse response) {
		this.response = response;
	}

	public void setStatus(int status) {response.setStatus(status);}
	/**
	 * Under the servlet rules this commits the response, after which header changes are ignored.
	 */
	public void sendError(int status) throws IOException {response.sendError(status);}
	public void setHeader(String name, String value) {response.setHeader(name, value);}
	public void setContentType(String type) {response.setContentType(type);}
	public void setContentLength(int length) {response.setContentLength(length);}
	public String getCharacterEncoding() {return response.getCharacterEncoding();}
	/**
	 * A servlet response hands out either the writer or the output stream, not both; asking for
	 * the other throws IllegalStateException.
	 */
	public Writer getWriter() throws IOException {return response.getWriter();}
	public OutputStream getOutputStream() throws IOException {return response.getOutputStream();}
}
