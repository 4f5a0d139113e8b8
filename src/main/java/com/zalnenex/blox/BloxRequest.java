/*
 * Declares what a request handler can read of one request: parameters, attributes, headers, body,
 * path parts, locales and the caller, plus the response, per-user context and session tied to it.
 * HttpServletBloxRequest implements it over a servlet request.
 */
package com.zalnenex.blox;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;

/**
 * The request of a Blox application, as the server hands it to its request handlers.
 */
public interface BloxRequest {

	public String getParameter(String name);
	public String[] getParameterValues(String name);
	public Enumeration getParameterNames();
	public String getCharacterEncoding();
	public Object getAttribute(String attr);
	public Enumeration getAttributeNames();
	public void setAttribute(String s, Object obj);
	public void removeAttribute(String s);
	/**
	 * Null when the request was built without a response.
	 */
	public BloxResponse getBloxResponse();
	public BloxContext getBloxContext();
	public BloxSession getBloxSession();
	public int getContentLength();
	public String getContentType();
	public String getContextPath();
	public long getDateHeader(String s);
	public String getHeader(String s);
	public Enumeration getHeaderNames();
	public Enumeration getHeaders(String s);
	public int getIntHeader(String s);
	public InputStream getInputStream() throws IOException;
	public BufferedReader getReader() throws IOException;
	public String getPathInfo();
	public String getQueryString();
	public String getRequestURI();
	public String getServletPath();
	public boolean isUserInRole(String role);
	/**
	 * An Enumeration of Locale, preferred first; BloxContext.getLocales gives them as an array
	 * instead.
	 */
	public Enumeration getLocales();
	public Locale getLocale();
	public String getSessionId();
	public String getMethod();
	public String getRemoteUser();
	public String getScheme();
	public String getServerName();
	public int getServerPort();
	public String getRemoteAddr();
	/**
	 * The name of the request's user principal, or null when there is none.
	 */
	public String getPrincipalUsername();
}
