/*
 * Holds one SPLG entry of a definition, read from JSON with defaults for the optional fields,
 * together with its excludes and its rules keyed by name. Each Rule is built with this object as
 * its parent, so a rule can reach its SPLG and, through splb, its SPLB.
 */
package splg;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import splg.json.JsonObject;
import splg.json.JsonValue;

class SPLG {

	SPLB splb;
	public int sort;
	public String name;
	public String display;
	public int priority;
	public int mfz_spital;
	public int mfz_operateur;
	public int min_alter;
	public int max_alter;
	public boolean icd_only;
	public boolean quer;
	public boolean avs;
	public String labelDE;
	public String notesDE;
	public String labelFR;
	public String notesFR;
	public int heightDE;
	public int heightFR;
	public String validFrom;
	public String validTo;
	public Set<String> excludes = new TreeSet<String>();
	Map<String, Rule> rules = new TreeMap<String, Rule>();
	
	/**
	 * Linear scan on rule.name; because rules are keyed by that same name, it finds what a map
	 * lookup would, and returns null when no rule matches.
	 */
	Rule getRule(String ruleID) {
		for (Rule rule:rules.values()) {
			if (rule.name.equals(ruleID)) {
				return rule;
			}
		}
		return null;
	}
	
	@Override
	public String toString() {
		// Pads the name with spaces to ten characters so that labels line up, e.g. 'ABC' gets
		// seven spaces before labelDE; longer names are not shortened.
		StringBuilder name = new StringBuilder(this.name);
		while (name.length() < 10) {
			name.append(' ');
		}
		name.append(labelDE);
		return name.toString();
	}

	static SPLG fromJSON(JsonObject jsonObject, SPLB splb) {
		SPLG res = new SPLG();
		res.splb = splb;
		res.name = jsonObject.getString("name");
		// display falls back to the name when absent.
		res.display = jsonObject.getString("display", res.name);
		res.sort = jsonObject.getInt("sort", 999);
		res.priority = jsonObject.getInt("priority", 999);
		res.mfz_spital = jsonObject.getInt("mfzs", 0);
		res.mfz_operateur = jsonObject.getInt("mfzo", 0);
		res.icd_only = jsonObject.getBoolean("icd_only", false);
		res.quer = jsonObject.getBoolean("quer", false);
		// -1 is stored when no age bound is given.
		res.min_alter = jsonObject.getInt("min_alter", -1);
		res.max_alter = jsonObject.getInt("max_alter", -1);
		res.labelDE = jsonObject.getString("label_de");
		res.labelFR = jsonObject.getString("label_fr");
		res.notesDE = jsonObject.getString("notes_de");
		res.notesFR = jsonObject.getString("notes_fr");
		res.heightDE = jsonObject.getInt("height_de", -1);
		res.heightFR = jsonObject.getInt("height_fr", -1);
		res.validFrom = jsonObject.getString("valid_from", "0101");
		res.validTo = jsonObject.getString("valid_to", "1231");
		res.avs = jsonObject.getBoolean("avs", false);
		// excludes is read only when the entry exists, while rules is read without such a check.
		if (jsonObject.hasEntry("excludes")) {
			for (JsonValue exclude : jsonObject.getList("excludes")) {
				res.excludes.add(exclude.asString().value);
			}
		}
		List<JsonValue> rules = jsonObject.getList("rules");
		for (JsonValue r : rules) {
			Rule rule = Rule.fromJSON(r.asObject(), res);
			// A duplicate rule name replaces the earlier rule.
			res.rules.put(rule.name, rule);
		}
		return res;
	}


}
