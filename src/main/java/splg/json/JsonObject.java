/*
 * JSON object value keeping its keys in insertion order, with typed getters that return the given
 * default only when a key is absent, and a toString that writes the entries back as JSON-like
 * text.
 */
package splg.json;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class JsonObject extends JsonValue implements Iterable<String> {
	/**
	 * LinkedHashMap keeps keys in insertion order, which both iteration and toString follow.
	 */
	public Map<String, JsonValue> entries;
	
	public JsonObject() {
		entries = new LinkedHashMap<>();
	}
	
	@Override
	public boolean isObject() {
		return true;
	}
	
	public boolean hasEntry(String key) {
		return entries.containsKey(key);
	}
	

	public String getString(String key, String def) {
		if (!entries.containsKey(key))
			return def;
		return entries.get(key).asString().value;
	}
	
	public String getString(String key) {
		return getString(key, "");
	}
	
	public double getNumber(String key, double def) {
		if (!entries.containsKey(key))
			return def;
		return entries.get(key).asNumber().value;
	}
	
	public int getInt(String key, int def) {
		if (!entries.containsKey(key))
			return def;
		// The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
		return (int)entries.get(key).asNumber().value;
	}
	
	public boolean getBoolean(String key, boolean def) {
		if (!entries.containsKey(key))
			return def;
		// A present key holding false or any other non-true value yields false, not the default.
		if (entries.get(key).isTrue())
			return true;
		return false;
	}
	
	public JsonList getList(String key) {
		if (!entries.containsKey(key))
			return new JsonList();
		return entries.get(key).asList();
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("{");
		if (!entries.isEmpty()) {
			for (String key : entries.keySet()) {
				// Backslashes are doubled before quotes are escaped, so the backslash added for a
				// quote is not doubled again.
				s.append("\"" + key.replace("\\", "\\\\").replace("\"", "\\\"") + "\": ");
				s.append(entries.get(key));
				s.append(", ");
			}
			// Cuts the trailing ", " after the last entry; the empty check keeps "{}" intact.
			s.setLength(s.length()-2);
		}
		s.append("}");
		return s.toString();
	}

	@Override
	public Iterator<String> iterator() {
		return entries.keySet().iterator();
	}
}
