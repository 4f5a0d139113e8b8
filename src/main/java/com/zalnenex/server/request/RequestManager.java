package com.zalnenex.server.request;

import com.zalnenex.blox.BloxRequest;
import com.zalnenex.server.Server;
import com.zalnenex.server.bloxcontext.HttpServletBloxRequest;
import com.zalnenex.server.bloxcontext.HttpServletBloxResponse;
import com.zalnenex.server.request.handlers.StudioPage;
import com.zalnenex.server.service.ServiceManager;

import java.io.IOException;
import java.util.Stack;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The start of the server: the servlet that takes every request of the admin application, picks
 * its handler by the first segment of the path and has a Request service it.
 */
public class RequestManager extends HttpServlet {

	private IRequestHandler[] handlers = new IRequestHandler[] { new StudioPage() };

	// recycled requests, kept for reuse
	private Stack pool = new Stack();
	private long requestCount = 0;

	public void init() throws ServletException {
		Server.getServer().setServerContext(getServletContext());
		// Jetty decodes request parameters as UTF-8 unless the request names another encoding.
		DecodedServletRequest.setServletEncoding("UTF-8");
		ServiceManager.registerService(ServiceManager.SVC_REQUESTMGR, this);
	}

	public ServletContext getServletContext(BloxRequest request) {
		return getServletContext();
	}

	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		IRequestHandler prh = getRequestHandler(req.getPathInfo());
		if (prh == null) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		req.setAttribute("aas.prh", prh);
		HttpServletBloxResponse response = new HttpServletBloxResponse(res);
		Request request = getRequest();
		try {
			request.initialize(new HttpServletBloxRequest(req, response), response, nextRequestId());
			request.handlePageRequest();
		} finally {
			request.recycle();
			pool.push(request);
		}
	}

	/**
	 * The handler whose prefix is the first segment of the path, e.g. "Studio" for /Studio/html/a.js.
	 */
	private IRequestHandler getRequestHandler(String path) {
		if (path == null) {
			return null;
		}
		String prefix = path.startsWith("/") ? path.substring(1) : path;
		int slash = prefix.indexOf('/');
		if (slash >= 0) {
			prefix = prefix.substring(0, slash);
		}
		for (int i = 0; i < handlers.length; i++) {
			if (handlers[i].getPrefix().equalsIgnoreCase(prefix)) {
				return handlers[i];
			}
		}
		return null;
	}

	private Request getRequest() {
		synchronized (pool) {
			return pool.isEmpty() ? new Request() : (Request) pool.pop();
		}
	}

	private synchronized long nextRequestId() {
		return ++requestCount;
	}
}
