package com.zalnenex.server.user;

/**
 * A user of the server. Sign-in is the servlet container's; callers hand in the user they know.
 */
public class User {

	private String name;
	private boolean administrator;

	public User(String name, boolean administrator) {
		this.name = name;
		this.administrator = administrator;
	}

	public String getName() {
		return name;
	}

	public boolean isAdministrator() {
		return administrator;
	}
}
