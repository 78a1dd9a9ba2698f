/*
 * Loads a definition from a JSON document, gzip-compressed unless the file name ends in ".json",
 * and rejects it unless its "id" is "splg-definition". It fills the version, year and description
 * fields plus a name-keyed map of SPLB entries. update() then flattens every SPLB's SPLGs into a
 * second name-keyed map, which getSPLG and the list methods read, so it has to be rerun whenever
 * the SPLB map changes. The list methods hand out copies ordered by name, sort value or priority,
 * and the label methods turn them into display strings.
 */
package splg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import splg.json.JsonObject;
import splg.json.JsonParser;
import splg.json.JsonValue;

public class SplgDefinition {
	public String defVersion;
	public String baseVersion;
	public int icdYear;
	public int chopYear;
	public int adYear;
	public String descriptionDE;
	public String descriptionFR;

	/**
	 * TreeMap keeps both maps in natural name order, which sets the order of every list built from
	 * them.
	 */
	Map<String, SPLB> splbs = new TreeMap<>();
	Map<String, SPLG> splgs = new TreeMap<>();
	
	
	// Static loader and constructor
	
	public static SplgDefinition load(File file) throws IOException {		
		// Load as compressed JSON or uncompressed JSON
		if (file.getName().toLowerCase().endsWith(".json")) {			
			try (BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
				return fromJSON(new JsonParser(stream).parseObject());
			}
		} else {
			// Declaring the file stream as its own resource means it is still closed if the
			// GZIPInputStream constructor fails while reading the gzip header.
			try (FileInputStream in = new FileInputStream(file);
					BufferedReader stream = new BufferedReader(new InputStreamReader(new GZIPInputStream(in), StandardCharsets.UTF_8))) {
				return fromJSON(new JsonParser(stream).parseObject());
			}
		}
	}
	
	public static SplgDefinition load(Reader reader) throws IOException {
		return fromJSON(new JsonParser(reader).parseObject());
	}
	
	static SplgDefinition fromJSON(JsonObject json) {
		SplgDefinition def = new SplgDefinition();
		// A missing "id" yields "", which fails the check just as a wrong one does.
		String fileFormat = json.getString("id", "");
		if (!fileFormat.equals("splg-definition"))
			throw new RuntimeException("Invalid splg-definition format");
		
		// Without a default, getString yields "" for a missing key, whereas a missing baseversion
		// becomes null and a missing year becomes 0.
		def.defVersion = json.getString("defversion");
		def.baseVersion = json.getString("baseversion", null);
		def.icdYear = json.getInt("icd_year", 0);
		def.chopYear = json.getInt("chop_year", 0);
		def.adYear = json.getInt("ad_year", 0);
		def.descriptionDE = json.getString("description_de");
		def.descriptionFR = json.getString("description_fr");

		// A missing "splbs" key gives an empty list; an SPLB whose name repeats replaces the
		// earlier one.
		for (JsonValue entry : json.getList("splbs")) {
			SPLB splb = SPLB.fromJSON(entry.asObject(), def);
			def.splbs.put(splb.name, splb);
		}
		
		// Collect the SPLGs of all SPLBs so that getSPLG() can find them
		def.update();
		
		return def;
	}
	

	
	// Return an empty SplgDefinition
	SplgDefinition() {}
	
	// Return a new SplgDefinition with the given version
	SplgDefinition(String defVersion) {
		this.defVersion = defVersion;
	}
	
	
	// Rebuild the SPLG lookup from the SPLBs
	
	void update() {
		// Clearing first drops SPLGs no longer held by any SPLB; when two SPLBs hold the same SPLG
		// name, the one from the SPLB later in name order wins.
		splgs.clear();
		for (SPLB splb : splbs.values()) {
			for (SPLG splg : splb.splgs.values())
				splgs.put(splg.name, splg);
		}
	}
	
	
	// getSPLG()

	SPLG getSPLG(String name) {
		// A TreeMap with natural ordering throws on a null key, so null is answered here instead.
		if (name == null)
			return null;
		return splgs.get(name);
	}
	
	List<SPLG> getAllSPLGs() {
		// A new list is built on each call, so callers may sort it without touching the map.
		return new ArrayList<>(splgs.values());
	}
	
	List<SPLG> getSortedSPLGs() {
		List<SPLG> splgs = getAllSPLGs();
		// The sort is stable, so SPLGs with equal sort values stay in name order.
		Collections.sort(splgs, Comparator.comparingInt(splg -> splg.sort));
		return splgs;
	}
	
	List<SPLG> getPrioritizedSPLGs() {
		List<SPLG> splgs = getAllSPLGs();
		// Same as the sorted list but ordered by priority; ties likewise keep name order.
		Collections.sort(splgs, Comparator.comparingInt(splg -> splg.priority));
		return splgs;
	}
	
	
	// Return a list of SPLG display labels, "BP" always first
	
	public List<String> getSPLGNames() {
		List<String> splgNames = new ArrayList<>();
		// "BP" is placed first whatever its sort value, and any SPLG displaying "BP" is skipped
		// below so it appears only once.
		splgNames.add("BP");
		for (SPLG splg : getSortedSPLGs()) {
			if (splg.display.equals("BP")) continue;
			splgNames.add(splg.display);
		}
		
		return splgNames;
	}
	
	
	// Return a list of SPLB labels

	public List<String> getSPLBLabels(String lang) {
		List<String> labels = new ArrayList<>();
		for (SPLB splb : splbs.values()) {
			// Any language other than "fr" gets the German label; labels follow SPLB name order.
			if (lang.equals("fr"))
				labels.add(splb.labelFR);
			else
				labels.add(splb.labelDE);
		}
		return labels;
	}

	
	// Utilities
	
	@Override
	public String toString() {
		return defVersion;
	}
	
	public int getYear() {
		// Takes the second underscore-separated piece as a number, e.g. "ab_7_c" gives 7; a
		// version without an underscore or with a non-numeric piece throws.
		return Integer.parseInt(defVersion.split("_")[1]);
	}

}
