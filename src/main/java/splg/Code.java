/*
 * Holds one catalog entry of a Group, built by fromJSON from its flags, its age limits and, for AD
 * entries, a value range read from the name. Entries are ordered and compared by catalog type and
 * then name, so the same name in two catalogs stays distinct.
 */
package splg;

import splg.json.JsonObject;

class Code implements Comparable<Code> {
	Group group;
	public CatalogType catalogType;
	public String name;
	public boolean lc;
	public boolean mfzo;
	public boolean mfzs;
	public boolean nnb;
	public int min_alter;
	public int max_alter;
	/**
	 * These stay -1 except for AD entries, where fromJSON fills them from the name.
	 */
	public int min_value = -1;
	public int max_value = -1;
	public String notes = "";
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(catalogType);
		while (b.length()<4) b.append(' ');
		b.append(' ');
		b.append(name);
		while (b.length()<15) b.append(' ');
		if (mfzs) b.append(" mfzs");
		if (mfzo) b.append(" mfzo");
		if (lc) b.append(" lc");
		if (nnb) b.append(" nnb");
		return b.toString();
	}
	
	static Code fromJSON(JsonObject json, Group group) {
		Code c = new Code();
		c.group = group;
		c.catalogType = CatalogType.valueOf(json.getString("catalog"));
		c.name = json.getString("name");
		c.lc = json.getBoolean("lc", false);
		c.mfzo = json.getBoolean("mfzo", false);
		c.mfzs = json.getBoolean("mfzs", false);
		c.nnb = json.getBoolean("nnb", false);
		c.min_alter = json.getInt("min_alter", -1);
		c.max_alter = json.getInt("max_alter", -1);
		if (c.catalogType==CatalogType.AD) {
			// Name hat die Form X.min.max oder X.min (dann max = min + 1)
			String[] values = c.name.split("\\.");
			if (values.length>=3) {
				// Parts past the third are ignored, so X.3.7.9 still gives 3 and 7.
				c.min_value = Integer.parseInt(values[1]);
				c.max_value = Integer.parseInt(values[2]);				
			} else {
				c.min_value = Integer.parseInt(values[1]);
				c.max_value = c.min_value + 1;
			}
		}
		c.notes = json.getString("notes", "");
		return c;
	}

	@Override
	public int compareTo(Code o) {
		// Orders first by enum declaration order (CHOP, then ICD, then AD) and then by name.
		int c = Integer.compare(this.catalogType.ordinal(), o.catalogType.ordinal());
		if (c!=0) return c;
		return this.name.compareTo(o.name);
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Code)) return false;
		Code c = (Code)o;
		return this.catalogType==c.catalogType && this.name.equals(c.name);
	}
}
