package com.zalnenex.server.adapter;

/**
 * The adapter to a WebSphere host. The server runs on another host, so none is in use.
 */
public interface IWASAdapter {

	/**
	 * The character set the host decodes request parameters in.
	 */
	public String getServletEncoding();
}
