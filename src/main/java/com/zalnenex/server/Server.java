package com.zalnenex.server;

import com.zalnenex.blox.BloxRequest;
import com.zalnenex.server.adapter.IWASAdapter;
import com.zalnenex.util.Message;
import com.zalnenex.util.PropertyMap;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;

/**
 * The server's settings and its servlet context. The settings come from WEB-INF/Server.properties
 * once the start hands in the context; until then the defaults hold.
 */
public class Server {

	private static final String SETTINGS = "/WEB-INF/Server.properties";

	private static Server server = new Server();

	private ServletContext context;
	private PropertyMap settings = new PropertyMap();

	public static Server getServer() {
		return server;
	}

	public void setServerContext(ServletContext context) {
		this.context = context;
		PropertyMap map = new PropertyMap();
		InputStream in = context.getResourceAsStream(SETTINGS);
		if (in != null) {
			try {
				map.readFromStream(in);
				in.close();
			} catch (IOException e) {
				new Message(6, "Server", e).send();
			}
		}
		settings = map;
	}

	public ServletContext getServerContext() {
		return context;
	}

	public String getServerCharacterEncoding() {
		return getSetting("ServerCharacterEncoding", "UTF-8");
	}

	public boolean isZalneNexSecurityModelEnabled() {
		return "true".equalsIgnoreCase(getSetting("ZalneNexSecurityModelEnabled", "false"));
	}

	/**
	 * This host is no WebSphere, so there is no adapter.
	 */
	public IWASAdapter getWASAdapter() {
		return null;
	}

	public String getMIMEType(String path) {
		return (context == null) ? null : context.getMimeType(path);
	}

	/**
	 * The application is named by the servlet path, e.g. "/ZalnenexAdmin" gives "ZalnenexAdmin".
	 */
	public String getApplicationName(BloxRequest request) {
		String path = request.getServletPath();
		return path.startsWith("/") ? path.substring(1) : path;
	}

	private String getSetting(String name, String defaultValue) {
		String value = settings.get(name);
		return (value == null) ? defaultValue : value.trim();
	}
}
