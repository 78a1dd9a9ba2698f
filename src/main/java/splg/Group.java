/*
 * Builds a group of codes from JSON, linking each Code back to the group and the group to its
 * Rule. Codes are kept in a TreeMap, so iteration is alphabetical by name.
 */
package splg;

import java.util.Map;
import java.util.TreeMap;

import splg.json.JsonObject;
import splg.json.JsonValue;

class Group {
	Rule rule;
	public String name;
	public boolean stop;
	public boolean stopIfHD;
	public int minCodesRequired;
	public boolean needsBilateral;
	public boolean hdGroup; // ob eine HD-Definition
	public boolean mustGroup; // ob eine must-Definition
	Map<String,Code> codes = new TreeMap<>();
	
	@Override
	public String toString() {
		return name + " " + minCodesRequired + (stop ? " stop" : "") + (stopIfHD ? " stop-if-hd" : "") + (mustGroup ? " must-group" : "")+ (hdGroup ? " hd-group" : "") + (needsBilateral ? " bilateral" : "");
	}
	
	static Group fromJSON(JsonObject json, Rule rule) {
		Group g = new Group();
		g.rule = rule;
		g.name = json.getString("name");
		// A missing min_codes_required defaults to 1, while every boolean option defaults to
		// false.
		g.minCodesRequired = json.getInt("min_codes_required", 1);
		g.stop = json.getBoolean("stop", false);
		g.stopIfHD = json.getBoolean("stop_if_hd", false);
		// The JSON key is need_bilateral, not needs_bilateral.
		g.needsBilateral = json.getBoolean("need_bilateral", false);
		g.hdGroup = json.getBoolean("hd_group", false);
		g.mustGroup = json.getBoolean("must_group", false);
		for (JsonValue val : json.getList("codes")) {
			Code c = Code.fromJSON(val.asObject(), g);
			// Keys ignore catalogType, so a later code with the same name replaces an earlier one
			// even when their catalogs differ.
			g.codes.put(c.name, c);
		}
		return g;
	}
}
