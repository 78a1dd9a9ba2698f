/*
 * Pairs a Rule with its GGroup entries, kept sorted by string key.
 */
package splg;

import java.util.Map;
import java.util.TreeMap;

class GRule {
	public Rule rule;
	public Map<String, GGroup> groups = new TreeMap<>();
}
