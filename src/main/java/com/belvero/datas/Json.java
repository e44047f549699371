/*
 * Builds JSON object text by appending quoted keys and value text as supplied, so add("a", 1)
 * followed by add("b", "[]") gives {"a":1,"b":[]}.
 */
package com.belvero.datas;

import org.json.JSONObject;

/**
 * A JSON object written member by member in the order added. A String value is taken as JSON
 * text (such as "[]") and inserted as it is.
 */
public class Json {
	private StringBuilder members = new StringBuilder();

	public void add(String key, int value) {
		add(key, Integer.toString(value));
	}

	public void add(String key, String jsonText) {
		// No comma goes before the first member.
		if (members.length() > 0) {
			members.append(',');
		}
		members.append(JSONObject.quote(key)).append(':').append(jsonText);
	}

	@Override
	public String toString() {
		return "{" + members + "}";
	}
}
