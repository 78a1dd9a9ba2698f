/*
 * Pairs a Group with its GCode entries, kept sorted by their string key.
 */
package splg;

import java.util.Map;
import java.util.TreeMap;

class GGroup {
	public Group group;
	public Map<String,GCode> codes = new TreeMap<>();
}
