package com.zalnenex.server.session;

import com.zalnenex.blox.BloxSession;

/**
 * The server session of one user.
 */
public class Session implements BloxSession {

	private String primaryName;

	public Session(String primaryName) {
		this.primaryName = primaryName;
	}

	/**
	 * The name the user signed in with, or null when the container signed in nobody.
	 */
	public String getPrimaryName() {
		return primaryName;
	}
}
