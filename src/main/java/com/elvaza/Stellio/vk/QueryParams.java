/*
 * Collects query parameters in a HashMap and joins them as key=value pairs separated by
 * ampersands, with URL-encoded values. Adding a key again replaces its earlier value. The output
 * order follows HashMap iteration, not the order of the add calls.
 */
package com.elvaza.Stellio.vk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class QueryParams {
	final String prefix;
	private final HashMap params = new HashMap();

	public QueryParams(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Null or empty values are not stored, so the key does not appear in the query at all.
	 */
	public void addString(String key, String value) {
		if (!(value == null || value.length() == 0)) {
			params.put(key, value);
		}
	}

	public void addLong(String key, Long value) {
		if(value!=null) params.put(key, Long.toString(value));
	}

	public void addInteger(String key, Integer value) {
		if(value!=null) params.put(key, Integer.toString(value));
	}

	/**
	 * Only values are encoded; keys are appended as they are.
	 */
	public String toQueryString() {
		StringBuilder result = new StringBuilder();
		try {
			for (Object item : params.entrySet()) {
				Map.Entry me = (Map.Entry)item;
				if (result.length() != 0) {
					result.append("&");
				}
				result.append((String) me.getKey()).append("=").append(URLEncoder.encode((String) me.getValue(), "utf-8"));
			}
		} catch (UnsupportedEncodingException e) {
		}
		return result.toString();
	}
}
