package com.zalnenex.net;

/**
 * Builds the link to a path of a server application: application "ZalnenexAdmin" and path
 * "Studio" give /ZalnenexAdmin/Studio.
 */
public class URLFactory {

	private static final String ADMIN_APPLICATION = "ZalnenexAdmin";

	private String application;
	private String path;

	public URLFactory(String application, String path) {
		this.application = application;
		setPath(path);
	}

	/**
	 * A factory for the admin application, with an empty path.
	 */
	public static URLFactory getAdminContext() {
		return new URLFactory(ADMIN_APPLICATION, "");
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * The link in double quotes, to be written straight after HREF= or SRC=.
	 */
	public String toLink() {
		return "\"" + toExternalForm() + "\"";
	}

	public String toExternalForm() {
		return "/" + application + (path.startsWith("/") ? "" : "/") + path;
	}
}
