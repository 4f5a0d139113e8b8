package com.zalnenex.util;

/**
 * A string that grows as parts are appended to it.
 */
public class MutableString {

	private StringBuffer buffer;

	public MutableString(String s) {
		buffer = new StringBuffer(s);
	}

	public MutableString append(String s) {
		buffer.append(s);
		return this;
	}

	public MutableString append(long l) {
		buffer.append(l);
		return this;
	}

	public String toString() {
		return buffer.toString();
	}
}
