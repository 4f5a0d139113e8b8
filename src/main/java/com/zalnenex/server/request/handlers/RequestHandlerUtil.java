package com.zalnenex.server.request.handlers;

import com.zalnenex.resource.ZalneNex;

/**
 * Helpers shared by the request handlers.
 */
public class RequestHandlerUtil {

	public static String getString(String key) {
		return ZalneNex.getDefaultString(key);
	}
}
