/*
 * Serves the file a request's handler names: HTML is decoded in the server charset and has its
 * page variables filled in by that handler, while other files go out as raw bytes.
 */
package com.zalnenex.server.request.page;

import com.zalnenex.server.Server;
import com.zalnenex.server.request.IRequestHandler;
import com.zalnenex.server.request.Request;
import com.zalnenex.util.NotAvailableException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Files;

/**
 * Writes the file that the request's handler names. An HTML page has its page variables,
 * written as &lt;%=name%&gt;, replaced by the handler's values first.
 */
public class PageRequest {

	private static final String VAR_START = "<%=";
	private static final String VAR_END = "%>";

	private Request request;

	public PageRequest(Request request) {
		this.request = request;
	}

	public void handleRequest() throws IOException, NotAvailableException {
		IRequestHandler prh = request.getRequestHandler();
		String path = prh.handleRequest(request);
		// No path, or a path that is missing or a directory, gives a not-found response.
		if (path == null || !new File(path).isFile()) {
			request.returnNotFoundResponse();
			return;
		}
		String mimeType = request.getMIMEType(path);
		byte[] bytes = Files.readAllBytes(new File(path).toPath());
		if (mimeType.startsWith("text/html")) {
			String encoding = Server.getServer().getServerCharacterEncoding();
			request.getResponse().setContentType(mimeType + "; charset=" + encoding);
			request.setPageText(resolvePageVariables(prh, new String(bytes, encoding)));
			Writer writer = request.getResponseWriter();
			writer.write(request.getPageText());
			writer.flush();
		} else {
			request.getResponse().setContentType(mimeType);
			OutputStream out = request.getHttpOutputStream();
			out.write(bytes);
			out.flush();
		}
	}

	/**
	 * A variable the handler has no value for stays as it stands.
	 */
	private String resolvePageVariables(IRequestHandler prh, String text) {
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int varStart;
		// For "a<%= x %>b", with the handler giving "1" for x, the result is "a1b"; the name is
		// trimmed before the look-up.
		while ((varStart = text.indexOf(VAR_START, start)) >= 0) {
			int varEnd = text.indexOf(VAR_END, varStart);
			if (varEnd < 0) {
				// A start marker with no end leaves it and the rest of the text to be copied as
				// they stand.
				break;
			}
			String value = prh.resolvePageVariable(request, text.substring(varStart + VAR_START.length(), varEnd).trim());
			sb.append(text.substring(start, varStart));
			sb.append((value == null) ? text.substring(varStart, varEnd + VAR_END.length()) : value);
			// Scanning resumes after the end marker, so markers inside a substituted value are not
			// expanded.
			start = varEnd + VAR_END.length();
		}
		return sb.append(text.substring(start)).toString();
	}
}
