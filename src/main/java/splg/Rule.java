package splg;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import splg.json.JsonObject;
import splg.json.JsonValue;

class Rule {

	SPLG splg;
	/** The rule's name */
	public String name;
	/** An integer with the minimum number of groups required to apply. */
	public int minGroupsRequired;
	/** A bool indicating whether HD is required. */
	public boolean hd;
	public boolean icd_only;
	/** A bool indicating whether a CHOP code is needed to apply the rule. */
	public boolean needs_chop;
	/** A bool indicating whether evaluation may continue onto higher level splgs or whether it may not. */
	public boolean stop_splg;
	/** The rule's groups, keyed by group name. */
	Map<String, Group> groups = new TreeMap<String, Group>();
	
	Group getGroup (String id) {
		for (Group group:groups.values()) {
			if (group.name.equals(id)) {
				return group;
			}
		}
		return null;
	}

	int getEffectiveGroupCount() {
		int res = 0;
		for (Group group:groups.values()) {
			if (!group.stop && !group.stopIfHD)
				res++;
		}
		return res;
	}
	
	@Override
	public String toString() {
		return name + " " + minGroupsRequired
				+ (hd ? " hd" : "")
				+ (icd_only ? " icd-only" : "")
				+ (needs_chop ? " needs-chop" : "")
				+ (stop_splg ? " stop-splg" : "")
				;
	}


	static Rule fromJSON(JsonObject jsonObject, SPLG splg) {
		Rule res = new Rule();
		res.splg = splg;
		res.name = jsonObject.getString("name");
		res.minGroupsRequired = jsonObject.getInt("min_groups_required", 1);
		res.hd = jsonObject.getBoolean("hd", false);
		res.icd_only = jsonObject.getBoolean("icd_only", false);
		res.needs_chop = jsonObject.getBoolean("needs_chop", false);
		res.stop_splg = jsonObject.getBoolean("stop_splg", false);
		List<JsonValue> groups = jsonObject.getList("groups");
		for (JsonValue group : groups) {
			Group g = Group.fromJSON(group.asObject(), res);
			res.groups.put(g.name, g);
		}
		return res;
	}


}
