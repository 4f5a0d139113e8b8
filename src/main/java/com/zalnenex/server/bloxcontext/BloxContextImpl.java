package com.zalnenex.server.bloxcontext;

import com.zalnenex.blox.BloxContext;
import com.zalnenex.blox.BloxRequest;
import com.zalnenex.server.session.Session;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The context of one user, kept in the user's HTTP session.
 */
public class BloxContextImpl implements BloxContext {

	private Session session;
	private Locale locale;
	private Locale[] locales;

	/**
	 * The session is named after the user the servlet container signed in, and the locales are
	 * those of the session's first request.
	 */
	public BloxContextImpl(BloxRequest request) {
		session = new Session(request.getRemoteUser());
		locale = request.getLocale();
		List list = Collections.list(request.getLocales());
		locales = (Locale[]) list.toArray(new Locale[list.size()]);
	}

	public Session getSession() {
		return session;
	}

	public Locale getLocale() {
		return locale;
	}

	public Locale[] getLocales() {
		return locales;
	}
}
