package com.zalnenex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * A map of named string values that reads and writes the properties file format.
 */
public class PropertyMap {

	private Properties properties = new Properties();

	public void put(String key, String value) {
		properties.put(key, value);
	}

	public String get(String key) {
		return properties.getProperty(key);
	}

	public void readFromStream(InputStream in) throws IOException {
		readFromStream(in, null);
	}

	/**
	 * @param encoding the character set of the stream, or null for ISO-8859-1 with the other
	 * characters as \\u escapes
	 */
	public void readFromStream(InputStream in, String encoding) throws IOException {
		if (encoding == null) {
			properties.load(in);
		} else {
			properties.load(new InputStreamReader(in, encoding));
		}
	}

	/**
	 * Writes the keys in sorted order and no date, so the same content always gives the same
	 * bytes. The stream is flushed, not closed.
	 * @param encoding the character set to write, or null for ISO-8859-1 with the other
	 * characters as \\u escapes
	 */
	public void writeToStream(OutputStream out, String encoding) throws IOException {
		Writer writer = new OutputStreamWriter(out, (encoding == null) ? "ISO-8859-1" : encoding);
		Iterator entries = new TreeMap(properties).entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			StringBuffer line = new StringBuffer();
			escape(line, (String) entry.getKey(), true, encoding == null);
			line.append('=');
			escape(line, (String) entry.getValue(), false, encoding == null);
			writer.write(line.append('\n').toString());
		}
		writer.flush();
	}

	private static void escape(StringBuffer sb, String s, boolean isKey, boolean ascii) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\t': sb.append("\\t"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\f': sb.append("\\f"); break;
			case '=': case ':': case '#': case '!':
				sb.append('\\').append(c);
				break;
			case ' ':
				// a key ends at a space, and a value's leading spaces are dropped on reading
				if (isKey || i == 0) {
					sb.append('\\');
				}
				sb.append(c);
				break;
			default:
				if (ascii && (c < 0x20 || c > 0x7e)) {
					sb.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
				} else {
					sb.append(c);
				}
			}
		}
	}

	public boolean equals(Object obj) {
		return (obj instanceof PropertyMap) && properties.equals(((PropertyMap) obj).properties);
	}

	public int hashCode() {
		return properties.hashCode();
	}
}
