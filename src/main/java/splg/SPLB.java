/*
 * Holds one SPLB level of a definition, built from its JSON object together with each SPLG it
 * contains. fromJSON sets the back reference to the definition first, then builds each child SPLG
 * with this object as its parent and stores it by name.
 */
package splg;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import splg.json.JsonObject;
import splg.json.JsonValue;

class SPLB {

	SplgDefinition splgDefinition;
	public int sort;
	public String name;
	public String labelDE;
	public String descriptionDE;
	public String labelFR;
	public String descriptionFR;
	Map<String, SPLG> splgs = new TreeMap<String, SPLG>();

	@Override
	public String toString() {
		return name + " " + labelDE;
	}

	static SPLB fromJSON(JsonObject jsonObject, SplgDefinition splgDefinition) {
		SPLB res = new SPLB();
		res.splgDefinition = splgDefinition;
		res.name = jsonObject.getString("name");
		// A missing sort defaults to 999.
		res.sort = jsonObject.getInt("sort", 999);
		res.labelDE = jsonObject.getString("label_de");
		res.labelFR = jsonObject.getString("label_fr");
		res.descriptionDE = jsonObject.getString("description_de");
		res.descriptionFR = jsonObject.getString("description_fr");
		List<JsonValue> splgs = jsonObject.getList("splgs");
		for (JsonValue splg : splgs) {
			SPLG s = SPLG.fromJSON(splg.asObject(), res);
			// Children are keyed by name in a TreeMap, so a duplicate name keeps only the last
			// entry, and iteration follows name order rather than sort.
			res.splgs.put(s.name, s);
		}
		return res;
	}

}
