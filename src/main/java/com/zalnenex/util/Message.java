package com.zalnenex.util;

import com.zalnenex.resource.Messages;

/**
 * A message of the server message system. It is written as one line to standard output, the
 * server log: its level, its module and its text, which is the server message of its code, the
 * text it was given, or its exception.
 */
public class Message {

	private int level;
	private String module;
	private boolean hasCode = false;
	private int code;
	private Object[] args;
	private String text;
	private Exception exception;

	public Message(int level, String module, int code, Object[] args, Exception e) {
		this.level = level;
		this.module = module;
		this.hasCode = true;
		this.code = code;
		this.args = args;
		this.exception = e;
	}

	public Message(int level, String module, int code, Object[] args) {
		this(level, module, code, args, null);
	}

	public Message(int level, String module, int code) {
		this(level, module, code, null, null);
	}

	public Message(int level, String module, Exception e) {
		this.level = level;
		this.module = module;
		this.exception = e;
	}

	public Message(int level, String module, String text) {
		this.level = level;
		this.module = module;
		this.text = text;
	}

	public void send() {
		StringBuffer sb = new StringBuffer();
		sb.append('[').append(level).append("] ").append(module).append(": ");
		if (hasCode) {
			sb.append(Messages.getLocalizedMessage(null, code, args));
			if (exception != null) {
				sb.append(": ").append(exception);
			}
		} else if (text != null) {
			sb.append(text);
		} else {
			sb.append(exception);
		}
		System.out.println(sb.toString());
	}

	/**
	 * Sends the message, followed by the stack trace of its exception.
	 */
	public void sendTrace() {
		send();
		if (exception != null) {
			exception.printStackTrace(System.out);
		}
	}
}
