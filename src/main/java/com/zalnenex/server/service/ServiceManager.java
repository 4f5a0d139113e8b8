package com.zalnenex.server.service;

import com.zalnenex.util.NotAvailableException;

import java.util.Hashtable;

/**
 * Keeps the server's services by name, so that each part can find the others.
 */
public class ServiceManager {

	public static final String SVC_REQUESTMGR = "RequestManager";

	private static Hashtable services = new Hashtable();

	public static void registerService(String name, Object service) {
		services.put(name, service);
	}

	/**
	 * @param name the service's name
	 * @param requester who asks; every service here is open to all
	 * @return the service registered under that name
	 * @throws NotAvailableException when no service is registered under that name
	 */
	public static Object getService(String name, Object requester) throws NotAvailableException {
		Object service = services.get(name);
		if (service == null) {
			throw new NotAvailableException(name);
		}
		return service;
	}
}
