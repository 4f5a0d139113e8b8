/*
 * Adapts a servlet request to BloxRequest, with most methods handing the call unchanged to the
 * wrapped request. The additions are the optional response given at construction and a per-user
 * BloxContextImpl kept as an HTTP session attribute and made on first use. getBloxSession reaches
 * the Session through that context, so it, getBloxContext and getSessionId all create the HTTP
 * session if it is missing.
 */
package com.zalnenex.server.bloxcontext;

import com.zalnenex.blox.BloxContext;
import com.zalnenex.blox.BloxRequest;
import com.zalnenex.blox.BloxResponse;
import com.zalnenex.blox.BloxSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A BloxRequest over the servlet container's request.
 */
public class HttpServletBloxRequest implements BloxRequest {

	/**
	 * The session attribute under which the user's BloxContextImpl is stored.
	 */
	private static final String BLOX_CONTEXT = "aas.bloxcontext";

	private HttpServletRequest request;
	private BloxResponse response;

	public HttpServletBloxRequest(HttpServletRequest request) {
		// Without a response, getBloxResponse returns null.
		this(request, null);
	}

	public HttpServletBloxRequest(HttpServletRequest request, BloxResponse response) {
		this.request = request;
		this.response = response;
	}

	public BloxResponse getBloxResponse() {
		return response;
	}

	/**
	 * The context lives in the HTTP session, so there is one for each user; it is made on the
	 * session's first request.
	 */
	public BloxContext getBloxContext() {
		// Passing true creates the HTTP session if the client has none, so a context is always
		// found or made.
		HttpSession session = request.getSession(true);
		// Locking the session makes the look-up and the store one step, so two concurrent requests
		// that share this session object build a single context.
		synchronized (session) {
			BloxContextImpl ctx = (BloxContextImpl) session.getAttribute(BLOX_CONTEXT);
			if (ctx == null) {
				// The new context takes its user name and locales from this request, the first of
				// the session to ask for it.
				ctx = new BloxContextImpl(this);
				session.setAttribute(BLOX_CONTEXT, ctx);
			}
			return ctx;
		}
	}

	public BloxSession getBloxSession() {
		// Casts back to the implementation that getBloxContext stores, to reach its Session.
		return ((BloxContextImpl) getBloxContext()).getSession();
	}

	public String getSessionId() {
		// Like getBloxContext, this creates the HTTP session when there is none.
		return request.getSession(true).getId();
	}

	public String getPrincipalUsername() {
		Principal principal = request.getUserPrincipal();
		return (principal == null) ? null : principal.getName();
	}

	/**
	 * The rest delegate one to one to the servlet request.
	 */
	public String getParameter(String name) {return request.getParameter(name);}
	public String[] getParameterValues(String name) {return request.getParameterValues(name);}
	public Enumeration getParameterNames() {return request.getParameterNames();}
	public String getCharacterEncoding() {return request.getCharacterEncoding();}
	public Object getAttribute(String attr) {return request.getAttribute(attr);}
	public Enumeration getAttributeNames() {return request.getAttributeNames();}
	public void setAttribute(String s, Object obj) {request.setAttribute(s, obj);}
	public void removeAttribute(String s) {request.removeAttribute(s);}
	public int getContentLength() {return request.getContentLength();}
	public String getContentType() {return request.getContentType();}
	public String getContextPath() {return request.getContextPath();}
	public long getDateHeader(String s) {return request.getDateHeader(s);}
	public String getHeader(String s) {return request.getHeader(s);}
	public Enumeration getHeaderNames() {return request.getHeaderNames();}
	public Enumeration getHeaders(String s) {return request.getHeaders(s);}
	public int getIntHeader(String s) {return request.getIntHeader(s);}
	public InputStream getInputStream() throws IOException {return request.getInputStream();}
	public BufferedReader getReader() throws IOException {return request.getReader();}
	public String getPathInfo() {return request.getPathInfo();}
	public String getQueryString() {return request.getQueryString();}
	public String getRequestURI() {return request.getRequestURI();}
	public String getServletPath() {return request.getServletPath();}
	public boolean isUserInRole(String role) {return request.isUserInRole(role);}
	public Enumeration getLocales() {return request.getLocales();}
	public Locale getLocale() {return request.getLocale();}
	public String getMethod() {return request.getMethod();}
	public String getRemoteUser() {return request.getRemoteUser();}
	public String getScheme() {return request.getScheme();}
	public String getServerName() {return request.getServerName();}
	public int getServerPort() {return request.getServerPort();}
	public String getRemoteAddr() {return request.getRemoteAddr();}
}
